package com.renrevia.djtemollaremixfullbassofflineterbarubonus;

/**
 * Passes the loaded image to the activity together with the item it was created for.
 */
final class TrackResultCallback implements ImageLoader.Listener {
   final Audioplayer_1616032494_05fac6d298 outer;
   final AudioItem newAudioItem;

   TrackResultCallback(Audioplayer_1616032494_05fac6d298 outer, AudioItem newAudioItem) {
      this.outer = outer;
      this.newAudioItem = newAudioItem;
   }

   @Override
   public final void onLoaded(LoadedImage result) {
      Audioplayer_1616032494_05fac6d298.showArtwork(outer, this.newAudioItem, result);
   }

   @Override
   public final void onError(String message, int code) {
      // Only these two codes update lastImageError. Any other code is ignored.
      if(code == ImageLoader.UNREADABLE || code == ImageLoader.NO_PICTURE) {
         outer.lastImageError = message;
      }
   }
}
