/*
 * Passes metadata fetched for one item to the activity's showTrackInfo; on error, only codes -1
 * and -3 keep the error text in lastBadHtml.
 */
package com.eldenia.yasari.PrincessShahrzad;

final class Audio521004_TrackMetadataListener implements MetadataFetcher.PlaybackListener {
	final Audio521004 audio;
	
	final AudioItem item;

	Audio521004_TrackMetadataListener(
			Audio521004 activity, AudioItem audioItem) {
		audio = activity;
		item = audioItem;
	}

	@Override
	public final void onResult(final StreamMetadata metadata) {
		audio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(final String errorText, final int errorCode) {
		switch (errorCode) {

		case -3:
			/* Fall through */
		case -1:
			audio.lastBadHtml = errorText;
			break;

		// Code -2 and every other code leave the activity unchanged.
		case -2:
		default:
			break;
		}
	}
}
