package com.renrevia.djtemollaremixfullbassofflineterbarubonus;

/**
 * Copies the track's metadata into the activity's info fields, then shows dialog 2.
 */
final class TrackLoadedCallback implements TrackInfoListener {
   final AudioplayerActivity outer;
   final AudioItem newAudioItem;

   TrackLoadedCallback(AudioplayerActivity outer, AudioItem newAudioItem) {
      this.outer = outer;
      this.newAudioItem = newAudioItem;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.outer.removeDialog(3);
      AudioplayerActivity.access$5300(this.outer);
      this.outer.infoTitle = this.newAudioItem.title;
      // With no metadata, artist, album and year are set to empty strings, so values from the
      // previous track are not shown.
      if(trackInfo != null) {
         this.outer.infoArtist = trackInfo.artist;
         this.outer.infoAlbum = trackInfo.album;
         this.outer.infoYear = trackInfo.year;
      } else {
         this.outer.infoArtist = "";
         this.outer.infoAlbum = "";
         this.outer.infoYear = "";
      }

      this.outer.infoComment = "";
      this.outer.infoFile = this.newAudioItem.file;
      AudioplayerActivity.access$5100(this.outer);
      this.outer.trackInfoReady = true;
      AudioplayerActivity.access$5500(this.outer);
      this.outer.showDialog(2);
   }
}
