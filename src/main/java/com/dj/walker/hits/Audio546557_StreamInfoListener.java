/*
 * Routes the stream-info lookup for a single item back to the Audio546557 screen. A result goes to
 * showTrackInfo together with that item; an error changes only lastBadHtml.
 */
package com.dj.walker.hits;

/**
 * Stream-info result for one item; success shows that item's track info.
 */
final class Audio546557_StreamInfoListener implements StreamInfoTask.ResultListener
{
	final Audio546557 outer;
	final AudioItem item;

	Audio546557_StreamInfoListener(Audio546557 audio, AudioItem item) 
	{
		this.outer = audio;
		this.item = item;
	}

	@Override
	public final void onResult(MetadataResult info)
	{
		// The item stored at construction ties the result to the item that started the lookup.
		this.outer.showTrackInfo(this.item, info);
	}

	@Override
	public final void onError(String url, int errorCode)
	{
		// Only these two codes store the url; all others are ignored.
		if (errorCode == StreamInfoTask.ERROR_BAD_STATUS || errorCode == StreamInfoTask.ERROR_NO_STATUS_PAGE)
		{
			// keep the url for these error codes
			this.outer.lastBadHtml = url;
		}
	}
}
