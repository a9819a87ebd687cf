/*
 * Returns the stream-info lookup for one item to the Audio546563 screen. A result goes to
 * displayTrackInfo with that item; an error changes at most lastBadHtml.
 */
package com.dj.walker.hits;

/**
 * Built per lookup with the item it concerns, so one instance answers exactly one request.
 */
final class Audio546563_StreamInfoListener
  implements StreamInfoTask.ResultListener
{
  final Audio546563 outer;
  final AudioItem item;
  
  Audio546563_StreamInfoListener(Audio546563 activity, AudioItem item)
  {
    this.outer = activity;
    this.item = item;
  }
  
  /**
   * Returns the lookup result to the outer activity as track info for this item.
   */
  @Override
  public final void onResult(MetadataResult info)
  {
    // The stored item ties the result to the item that started the lookup.
    this.outer.displayTrackInfo(this.item, info);
  }
  
  @Override
  public final void onError(String url, int errorCode)
  {
    // Only ERROR_BAD_STATUS and ERROR_NO_STATUS_PAGE keep the url in lastBadHtml; all other error
    // codes are ignored.
    if ((errorCode == StreamInfoTask.ERROR_BAD_STATUS) || (errorCode == StreamInfoTask.ERROR_NO_STATUS_PAGE)) {
      this.outer.lastBadHtml = url;
    }
  }
}
