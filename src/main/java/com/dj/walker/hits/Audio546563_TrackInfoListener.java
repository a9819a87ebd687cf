/*
 * Receives the tag lookup result for one item on the Audio546563 screen. It closes dialog 3,
 * resets and then fills the track-info fields from the item and the TrackInfo, refreshes the views
 * and opens dialog 2.
 */
package com.dj.walker.hits;

final class Audio546563_TrackInfoListener
  implements TrackInfoCallback
{
  final Audio546563 outer;
  final AudioItem item;
  
  Audio546563_TrackInfoListener(Audio546563 activity, AudioItem item)
  {
    this.outer = activity;
    this.item = item;
  }
  
  /**
   * Fills the track-info fields from the lookup result, then opens dialog 2.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.outer.removeDialog(3);
    // Reset before filling, so no field keeps a value from an earlier track.
    this.outer.resetTrackInfoState();
    // The title and the description always come from the item, never from the tags.
    this.outer.trackInfoTitle = this.item.title;
    // A null result still opens the dialog, with artist, album and year left blank.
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
    // Shoutcast text is always blank on this path.
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.updateTrackInfoViews();
    // The flag and the view preparation both happen before showDialog(2), so the dialog opens with
    // these values.
    this.outer.showingTrackInfo = true;
    this.outer.prepareTrackInfoViews();
    this.outer.showDialog(2);
  }
}
