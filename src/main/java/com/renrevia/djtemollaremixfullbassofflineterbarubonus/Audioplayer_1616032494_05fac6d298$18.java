package com.renrevia.djtemollaremixfullbassofflineterbarubonus;

final class Audioplayer_1616032494_05fac6d298$18 implements Runnable {
	final Audioplayer_1616032494_05fac6d298 outer;
	final AudioItem item;

	Audioplayer_1616032494_05fac6d298$18(Audioplayer_1616032494_05fac6d298 outer, AudioItem audioItem) {
		this.outer = outer;
		item = audioItem;
	}

	@Override
	public final void run() {
		// Same sequence as the track-info callback, but artist, album and genre are always blank
		// here.
		outer.removeDialog(3);
		Audioplayer_1616032494_05fac6d298.access$5300( outer );
		Audioplayer_1616032494_05fac6d298.access$5500( outer );
		// Title and location come from the item itself, so they are filled even without track
		// info.
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoComment = "";
		outer.infoLocation = item.location;
		Audioplayer_1616032494_05fac6d298.access$5100( outer );
		outer.infoDialogShown = true;
		outer.showDialog(2);
	}
}
