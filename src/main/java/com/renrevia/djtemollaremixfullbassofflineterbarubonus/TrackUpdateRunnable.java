package com.renrevia.djtemollaremixfullbassofflineterbarubonus;

/**
 * Used when no metadata is available. Only title and file are filled and the other fields are
 * cleared.
 */
final class TrackUpdateRunnable implements Runnable {
   final AudioplayerActivity outer;
   final AudioItem newAudioItem;

   TrackUpdateRunnable(AudioplayerActivity outer, AudioItem newAudioItem) {
      this.outer = outer;
      this.newAudioItem = newAudioItem;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      AudioplayerActivity.access$5300(this.outer);
      AudioplayerActivity.access$5500(this.outer);
      this.outer.infoTitle = this.newAudioItem.title;
      this.outer.infoArtist = "";
      this.outer.infoAlbum = "";
      this.outer.infoYear = "";
      this.outer.infoComment = "";
      this.outer.infoFile = this.newAudioItem.file;
      AudioplayerActivity.access$5100(this.outer);
      // The ready flag is set before the dialog is shown.
      this.outer.trackInfoReady = true;
      this.outer.showDialog(2);
   }
}
