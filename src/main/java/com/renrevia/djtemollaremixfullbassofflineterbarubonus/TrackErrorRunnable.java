package com.renrevia.djtemollaremixfullbassofflineterbarubonus;

import android.widget.Toast;

/**
 * Removes the progress dialog and shows a long toast when track info cannot be fetched.
 */
final class TrackErrorRunnable implements Runnable {
   final Audioplayer_1616032494_05fac6d298 outer;

   TrackErrorRunnable(Audioplayer_1616032494_05fac6d298 outer) {
      this.outer = outer;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(Audioplayer_1616032494_05fac6d298.DIALOG_PROGRESS);
      Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
