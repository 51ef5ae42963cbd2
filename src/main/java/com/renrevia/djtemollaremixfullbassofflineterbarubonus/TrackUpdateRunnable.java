/*
 * Runs with an item for which nothing beyond its own fields is known, replacing any progress or
 * earlier info dialog with a fresh info dialog.
 */
package com.renrevia.djtemollaremixfullbassofflineterbarubonus;

/**
 * Used when no metadata is available. Only title and location are filled and the other fields are
 * cleared.
 */
final class TrackUpdateRunnable implements Runnable {
   final Audioplayer_1616032494_05fac6d298 outer;
   final AudioItem newAudioItem;

   TrackUpdateRunnable(Audioplayer_1616032494_05fac6d298 outer, AudioItem newAudioItem) {
      this.outer = outer;
      this.newAudioItem = newAudioItem;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(Audioplayer_1616032494_05fac6d298.DIALOG_PROGRESS);
      Audioplayer_1616032494_05fac6d298.removeInfoDialog(this.outer);
      // Unlike TrackLoadedCallback, the lookup is ended before the fields are filled.
      Audioplayer_1616032494_05fac6d298.endInfoLookup(this.outer);
      this.outer.infoTitle = this.newAudioItem.title;
      this.outer.infoArtist = "";
      this.outer.infoAlbum = "";
      this.outer.infoGenre = "";
      this.outer.infoComment = "";
      this.outer.infoLocation = this.newAudioItem.location;
      // Called only after every info field is set for this item.
      Audioplayer_1616032494_05fac6d298.buildInfoText(this.outer);
      // Set before showDialog, so the flag is already true when the dialog appears.
      this.outer.infoDialogShown = true;
      this.outer.showDialog(Audioplayer_1616032494_05fac6d298.DIALOG_INFO);
   }
}
