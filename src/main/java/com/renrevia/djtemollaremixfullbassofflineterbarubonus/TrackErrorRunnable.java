package com.renrevia.djtemollaremixfullbassofflineterbarubonus;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast when track info cannot be fetched.
 */
final class TrackErrorRunnable implements Runnable {
   final AudioplayerActivity outer;

   TrackErrorRunnable(AudioplayerActivity outer) {
      this.outer = outer;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
   }
}
