package com.dj.walker.hits;

/**
 * On load, replaces dialog 3 with dialog 2 filled from the item and the loaded track info.
 */
final class Audio546557$17 implements TrackInfoCallback
{
	final Audio546557 this$0;
	final AudioItem item;

	Audio546557$17(Audio546557 audio, AudioItem item) 
	{
		this.this$0 = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.this$0.removeDialog(3);

		// Reset first so no field keeps a value from an earlier track.
		this.this$0.resetTrackInfoState();

		this.this$0.trackInfoTitle = this.item.title;

		// A null result leaves artist, album and year empty rather than null.
		if (trackInfo != null)
		{
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";

		this.this$0.trackInfoDescription = this.item.description;

		this.this$0.updateTrackInfoViews();

		// The flag and views are prepared before showDialog(2), so the dialog opens with these
		// values.
		this.this$0.showingTrackInfo = true;
		this.this$0.prepareTrackInfoViews();
		this.this$0.showDialog(2);
	}
}
