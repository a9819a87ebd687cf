/*
 * Handles a failed track-info lookup on the Audio546557 screen by closing dialog 3 and showing a
 * long error toast; no track-info field is changed.
 */
package com.dj.walker.hits;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a long toast.
 */
final class Audio546557_TrackInfoErrorRunnable implements Runnable
{
	final Audio546557 outer;

	Audio546557_TrackInfoErrorRunnable(Audio546557 audio) 
	{
		this.outer = audio;
	}

	@Override
	public final void run()
	{
		// removeDialog also discards the dialog's saved state, so a later showDialog(3) builds it
		// anew.
		this.outer.removeDialog(3);

		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
