package com.dj.walker.hits;

/**
 * Shows dialog 2 with only the item's title and description; the other fields are blank.
 */
final class Audio546557$18 implements Runnable
{
	final Audio546557 this$0;
	final AudioItem item;

	Audio546557$18(Audio546557 audio, AudioItem item) 
	{
		this.this$0 = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.resetTrackInfoState();
		this.this$0.prepareTrackInfoViews();

		this.this$0.trackInfoTitle = this.item.title;

		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";

		this.this$0.trackInfoDescription = this.item.description;

		this.this$0.updateTrackInfoViews();

		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
