package com.renrevia.djtemollaremixfullbassofflineterbarubonus;

import android.widget.Toast;

final class Audioplayer_1616032494_05fac6d298$19 implements Runnable {
	final Audioplayer_1616032494_05fac6d298 outer;

	Audioplayer_1616032494_05fac6d298$19(Audioplayer_1616032494_05fac6d298 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		// Removes dialog 3 and shows only a toast. The info fields and dialog 2 are left
		// untouched.
		outer.removeDialog( 3 );
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
