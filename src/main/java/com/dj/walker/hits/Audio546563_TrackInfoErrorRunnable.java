/*
 * Handles a failed track-info lookup on the Audio546563 screen: it closes dialog 3 and shows a
 * long toast, leaving all track-info fields unchanged.
 */
package com.dj.walker.hits;

import android.widget.Toast;

final class Audio546563_TrackInfoErrorRunnable
  implements Runnable
{
  final Audio546563 outer;
  
  Audio546563_TrackInfoErrorRunnable(Audio546563 activity)
  {
    this.outer = activity;
  }
  
  @Override
  public final void run()
  {
    // Drops dialog 3 before telling the user the lookup failed.
    this.outer.removeDialog(3);
    // LENGTH_LONG keeps the message up longer than a short toast.
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
