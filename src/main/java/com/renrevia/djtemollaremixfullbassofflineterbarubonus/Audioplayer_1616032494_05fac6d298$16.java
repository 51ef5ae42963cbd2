package com.renrevia.djtemollaremixfullbassofflineterbarubonus;

final class Audioplayer_1616032494_05fac6d298$16 implements ImageLoader.Listener {
	final Audioplayer_1616032494_05fac6d298 outer;
	final AudioItem item;

	Audioplayer_1616032494_05fac6d298$16(Audioplayer_1616032494_05fac6d298 outer, AudioItem audioItem) {
		this.outer = outer;
		item = audioItem;
	}

	@Override
	public final void onLoaded(LoadedImage image) {
		Audioplayer_1616032494_05fac6d298.access$3300( outer, item, image );
	}

	@Override
	public final void onError(String s, int i) {
		// Only error codes -3 and -1 are recorded. Any other code leaves lastImageError unchanged.
		if ( i == -3 || i == -1 ) {
			outer.lastImageError = s;
		}
	}
}
