/*
 * Posted as a Runnable to show an item on the Audio546563 screen with no tag data. It removes
 * dialog 3, clears and prepares the track-info state, writes the item's title and description with
 * the other fields blank, refreshes the views and opens dialog 2.
 */
package com.dj.walker.hits;

/**
 * Holds the screen and the item, so the work can be posted now and run later.
 */
final class Audio546563_BasicTrackInfoRunnable
  implements Runnable
{
  final Audio546563 outer;
  final AudioItem item;
  
  Audio546563_BasicTrackInfoRunnable(Audio546563 activity, AudioItem item)
  {
    this.outer = activity;
    this.item = item;
  }
  
  /**
   * Opens the track-info dialog with only the item's title and description; every other field is
   * blank.
   */
  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    // Cleared before the fields are written, so no value from an earlier track survives.
    this.outer.resetTrackInfoState();
    this.outer.prepareTrackInfoViews();
    this.outer.trackInfoTitle = this.item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.updateTrackInfoViews();
    // Set before showDialog(2), so the flag already holds while the dialog opens.
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
