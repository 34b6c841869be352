package com.eldenia.yasari.PrincessShahrzad;

final class Audio521004$17 implements
		TrackInfoCallback {
	final Audio521004 audio;

	final AudioItem item;

	Audio521004$17(
			Audio521004 activity, AudioItem audioItem) {
		audio = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dismisses dialog 3 before filling in and showing dialog 2 with the fetched details.
		audio.removeDialog(3);
		Audio521004.access$5300(audio);

		audio.trackInfoTitle = item.title;

		// A null result still opens the dialog, with empty artist, album and year fields and the
		// item's own title and description.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}

		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio521004.access$5100(audio);
		// The flag is set before access$5500 runs here, whereas the Runnable variant calls it
		// before the fields are filled; keep this order in mind when changing either path.
		audio.showingTrackInfo = true;
		Audio521004.access$5500(audio);
		audio.showDialog(2);
	}
}
