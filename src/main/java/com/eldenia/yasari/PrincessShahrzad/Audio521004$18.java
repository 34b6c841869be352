package com.eldenia.yasari.PrincessShahrzad;

final class Audio521004$18 implements
		Runnable {
	final Audio521004 audio;

	final AudioItem item;

	Audio521004$18(
			Audio521004 activity, final AudioItem audioItem) {
		audio = activity;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		// Fallback path that shows the track dialog with only the item's title and description and
		// no fetched details.
		audio.removeDialog(3);
		Audio521004.access$5300(audio);
		Audio521004.access$5500(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio521004.access$5100(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
