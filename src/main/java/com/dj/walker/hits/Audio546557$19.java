package com.dj.walker.hits;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a long toast.
 */
final class Audio546557$19 implements Runnable
{
	final Audio546557 this$0;

	Audio546557$19(Audio546557 audio) 
	{
		this.this$0 = audio;
	}

	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);

		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
