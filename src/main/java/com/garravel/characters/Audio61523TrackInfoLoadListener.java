/*
 * Load callback for one item: a loaded StreamInfo goes straight to showTrackInfo together with
 * that item.
 */
package com.garravel.characters;

final class Audio61523TrackInfoLoadListener implements LoaderListener.LoadCallback {
   final Audio61523 activity;
   final AudioItem item;

   Audio61523TrackInfoLoadListener(Audio61523 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onLoaded(StreamInfo result) {
      this.activity.showTrackInfo(this.item, result);
   }

   @Override
   public final void onError(String lastBadHtml, int errorCode) {
      // Only these two error codes update lastBadHtml with the string argument; all others are
      // dropped.
      if(errorCode == StreamInfoTask.ERROR_NOT_STATUS || errorCode == StreamInfoTask.ERROR_BAD_URL) {
         this.activity.lastBadHtml = lastBadHtml;
      }

   }
}
