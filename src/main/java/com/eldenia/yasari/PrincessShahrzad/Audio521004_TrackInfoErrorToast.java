package com.eldenia.yasari.PrincessShahrzad;

import android.widget.Toast;

final class Audio521004_TrackInfoErrorToast implements
		Runnable {
	final Audio521004 audio;

	Audio521004_TrackInfoErrorToast(
			final Audio521004 activity) {
		audio = activity;
	}

	@Override
	public final void run() {
		// Dismisses dialog 3 and shows a long toast instead of the track dialog.
		audio.removeDialog(3);
		// Nothing else changes here; currentInfoTask and pendingInfoItem keep their values.
		Toast.makeText(audio,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
