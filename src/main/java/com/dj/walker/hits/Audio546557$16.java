package com.dj.walker.hits;

/**
 * Stream-info result for one item; success shows that item's track info.
 */
final class Audio546557$16 implements StreamInfoTask.ResultListener
{
	final Audio546557 this$0;
	final AudioItem item;

	Audio546557$16(Audio546557 audio, AudioItem item) 
	{
		this.this$0 = audio;
		this.item = item;
	}

	@Override
	public final void onResult(MetadataResult si)
	{
		this.this$0.showTrackInfo(this.item, si);
	}

	@Override
	public final void onError(String error, int errorCode)
	{
		// Only these two codes store the error text; all others are ignored.
		if (errorCode == -3 || errorCode == -1)
		{
			// keep the reported text for these error codes
			this.this$0.lastBadHtml = error;
		}
	}
}
