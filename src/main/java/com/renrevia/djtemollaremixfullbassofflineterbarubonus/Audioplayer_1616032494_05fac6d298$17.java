package com.renrevia.djtemollaremixfullbassofflineterbarubonus;

final class Audioplayer_1616032494_05fac6d298$17 implements TrackInfoCallback {
	final Audioplayer_1616032494_05fac6d298 this$0;
	final AudioItem val$newAudioItem;

	Audioplayer_1616032494_05fac6d298$17(Audioplayer_1616032494_05fac6d298 outer, AudioItem audioItem) {
		this$0 = outer;
		val$newAudioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
		this$0.removeDialog(3);
		Audioplayer_1616032494_05fac6d298.access$5300( this$0 );
		this$0.infoTitle = val$newAudioItem.title;
		if ( trackInfo != null ) {
			this$0.infoArtist = trackInfo.artist;
			this$0.infoAlbum = trackInfo.album;
			this$0.infoGenre = trackInfo.genre;
		} else {
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoGenre = "";
		}
		this$0.infoComment = "";
		this$0.infoLocation = val$newAudioItem.location;
		Audioplayer_1616032494_05fac6d298.access$5100( this$0 );
		// Set before showDialog so the flag is already true while the dialog is being created.
		this$0.infoDialogShown = true;
		Audioplayer_1616032494_05fac6d298.access$5500( this$0 );
		this$0.showDialog(2);
	}
}
