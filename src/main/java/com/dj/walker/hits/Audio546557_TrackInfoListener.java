/*
 * Receives the tag lookup result for one item on the Audio546557 screen. It closes dialog 3,
 * rebuilds the screen's track-info fields from the item and the TrackInfo, refreshes the views and
 * opens dialog 2. A null TrackInfo still opens the dialog.
 */
package com.dj.walker.hits;

/**
 * On load, replaces dialog 3 with dialog 2 filled from the item and the loaded track info.
 */
final class Audio546557_TrackInfoListener implements TrackInfoCallback
{
	final Audio546557 outer;
	final AudioItem item;

	Audio546557_TrackInfoListener(Audio546557 audio, AudioItem item) 
	{
		this.outer = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is removed first, so it is gone by the time dialog 2 opens at the end.
		this.outer.removeDialog(3);

		// Reset first so no field keeps a value from an earlier track.
		this.outer.resetTrackInfoState();

		// The title and the description always come from the item, never from the tags.
		this.outer.trackInfoTitle = this.item.title;

		// A null result leaves artist, album and year empty rather than null.
		if (trackInfo != null)
		{
			this.outer.trackInfoArtist = trackInfo.artist;
			this.outer.trackInfoAlbum = trackInfo.album;
			this.outer.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		// The Shoutcast text is blank on this path whatever the result.
		this.outer.trackInfoShoutcast = "";

		this.outer.trackInfoDescription = this.item.description;

		this.outer.updateTrackInfoViews();

		// The flag and views are prepared before showDialog(2), so the dialog opens with these
		// values.
		this.outer.showingTrackInfo = true;
		this.outer.prepareTrackInfoViews();
		this.outer.showDialog(2);
	}
}
