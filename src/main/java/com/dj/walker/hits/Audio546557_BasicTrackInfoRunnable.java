/*
 * Posted as a Runnable to show an item on the Audio546557 screen without any tag data. It closes
 * dialog 3, clears and prepares the screen's track-info state, writes the item's title and
 * description, refreshes the views and opens dialog 2.
 */
package com.dj.walker.hits;

/**
 * Shows dialog 2 with only the item's title and description; the other fields are blank.
 */
final class Audio546557_BasicTrackInfoRunnable implements Runnable
{
	final Audio546557 outer;
	final AudioItem item;

	Audio546557_BasicTrackInfoRunnable(Audio546557 audio, AudioItem item) 
	{
		this.outer = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		// Reset before any field is written, so nothing from an earlier track stays visible.
		this.outer.resetTrackInfoState();
		this.outer.prepareTrackInfoViews();

		this.outer.trackInfoTitle = this.item.title;

		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";

		this.outer.trackInfoDescription = this.item.description;

		this.outer.updateTrackInfoViews();

		// The flag is set before showDialog(2), so it already holds while dialog 2 is being
		// opened.
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
