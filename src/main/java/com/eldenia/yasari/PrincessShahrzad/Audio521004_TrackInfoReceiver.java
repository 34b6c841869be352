package com.eldenia.yasari.PrincessShahrzad;

final class Audio521004_TrackInfoReceiver implements
		TrackInfoCallback {
	final Audio521004 audio;

	final AudioItem item;

	Audio521004_TrackInfoReceiver(
			Audio521004 activity, AudioItem audioItem) {
		audio = activity;
		item = audioItem;
	}

	/**
	 * trackInfo is null when the lookup failed.
	 */
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dismisses dialog 3 before filling in and showing dialog 2 with the fetched details.
		audio.removeDialog(3);
		audio.currentInfoTask = null;

		// The title is always the item's, never the fetched one.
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

		// The stream field is always empty on this path.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		// The flag is set before pendingInfoItem is cleared here, whereas the Runnable variant clears
		// it before the fields are filled; keep this order in mind when changing either path.
		audio.showingTrackInfo = true;
		audio.pendingInfoItem = null;
		audio.showDialog(2);
	}
}
