package com.dj.walker.hits;

final class Audio546563$16
  implements StreamInfoTask.ResultListener
{
  final Audio546563 outer;
  final AudioItem item;
  
  Audio546563$16(Audio546563 paramAudio546563, AudioItem paramAudioItem)
  {
    this.outer = paramAudio546563;
    this.item =   paramAudioItem;
  }
  
  /**
   * Returns the lookup result to the outer activity as track info for this item.
   */
  @Override
  public final void  onResult(   MetadataResult paramShoutcastInfo)
  {
    this.outer.displayTrackInfo(this.item, paramShoutcastInfo);
  }
  
  @Override
  public final void  onError(   String paramString,    int paramInt)
  {
    // Only codes -3 and -1 keep the raw text in lastBadHtml; all other error codes are ignored.
    if (( paramInt == -3) ||  ( paramInt == -1)) {
      this.outer.lastBadHtml = paramString;
    }
  }
}
