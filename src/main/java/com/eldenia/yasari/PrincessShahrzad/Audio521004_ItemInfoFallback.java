/*
 * Runnable that fills the activity's track-info fields from the item alone, leaving artist, album,
 * year and stream text blank, after closing dialog 3 and clearing the pending task and item, then
 * opens dialog 2.
 */
package com.eldenia.yasari.PrincessShahrzad;

final class Audio521004_ItemInfoFallback implements
		Runnable {
	final Audio521004 audio;

	final AudioItem item;

	Audio521004_ItemInfoFallback(
			Audio521004 activity, final AudioItem audioItem) {
		audio = activity;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.currentInfoTask = null;
		audio.pendingInfoItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
