package com.renrevia.djtemollaremixfullbassofflineterbarubonus;

/**
 * Passes the resolved result to the activity together with the item it was created for.
 */
final class TrackResultCallback implements AudioItemResolver.Listener {
   final AudioplayerActivity outer;
   final AudioItem newAudioItem;

   TrackResultCallback(AudioplayerActivity outer, AudioItem newAudioItem) {
      this.outer = outer;
      this.newAudioItem = newAudioItem;
   }

   @Override
   public final void onResolved(ResolvedAudioItem result) {
      AudioplayerActivity.access$3300(outer, this.newAudioItem, result);
   }

   @Override
   public final void onMessage(String playlistTitle, int count) {
      // Only these two counts update the playlist title. Any other count is ignored.
      if(count == -3 || count == -1) {
         outer.playlistTitle = playlistTitle;
      }
   }
}
