package com.renrevia.djtemollaremixfullbassofflineterbarubonus;

/**
 * Copies the track's metadata into the activity's info fields, then shows the info dialog.
 */
final class TrackLoadedCallback implements TrackInfoCallback {
   final Audioplayer_1616032494_05fac6d298 outer;
   final AudioItem newAudioItem;

   TrackLoadedCallback(Audioplayer_1616032494_05fac6d298 outer, AudioItem newAudioItem) {
      this.outer = outer;
      this.newAudioItem = newAudioItem;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.outer.removeDialog(Audioplayer_1616032494_05fac6d298.DIALOG_PROGRESS);
      Audioplayer_1616032494_05fac6d298.removeInfoDialog(this.outer);
      this.outer.infoTitle = this.newAudioItem.title;
      // With no metadata, artist, album and genre are set to empty strings, so values from the
      // previous track are not shown.
      if(trackInfo != null) {
         this.outer.infoArtist = trackInfo.artist;
         this.outer.infoAlbum = trackInfo.album;
         this.outer.infoGenre = trackInfo.genre;
      } else {
         this.outer.infoArtist = "";
         this.outer.infoAlbum = "";
         this.outer.infoGenre = "";
      }

      this.outer.infoComment = "";
      this.outer.infoLocation = this.newAudioItem.location;
      Audioplayer_1616032494_05fac6d298.buildInfoText(this.outer);
      this.outer.infoDialogShown = true;
      Audioplayer_1616032494_05fac6d298.endInfoLookup(this.outer);
      this.outer.showDialog(Audioplayer_1616032494_05fac6d298.DIALOG_INFO);
   }
}
