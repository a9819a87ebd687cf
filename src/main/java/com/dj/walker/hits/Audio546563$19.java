package com.dj.walker.hits;

import android.widget.Toast;

final class Audio546563$19
  implements Runnable
{
  final Audio546563 outer;
  
  Audio546563$19(Audio546563 paramAudio546563)
  {
    this.outer = paramAudio546563;
  }
  
  @Override
  public final void run()
  {
    // Drops dialog 3 before telling the user the lookup failed.
    this.outer.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
  }
}
