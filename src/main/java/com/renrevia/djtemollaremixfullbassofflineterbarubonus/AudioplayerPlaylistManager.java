/*
 * Loads, expands and saves one shared playlist on the IntentService worker thread, one queued
 * intent at a time, and reports each result as a local broadcast. Each step records a
 * PlaylistStatus both in a field and in private SharedPreferences under "STATUS", so other
 * components can poll it through the static is* helpers. LOAD reads a file through a
 * PlaylistLoader and checks its age. EXPAND builds a larger playlist from string-array resources
 * and can then save it, while SAVE writes the current playlist. CANCEL is handled in
 * onStartCommand on the main thread, which flags the loader and expander that the worker checks
 * after its blocking calls.
 */
package com.renrevia.djtemollaremixfullbassofflineterbarubonus;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioplayerPlaylistManager extends IntentService {
   /**
    * Static, so it outlives any one service instance; set by a successful LOAD or EXPAND and read
    * by EXPAND and SAVE.
    */
   private static Playlist currentPlaylist;
   /**
    * Volatile because onDestroy reads it on the main thread while the worker writes it.
    */
   private volatile PlaylistStatus status;
   private LocalBroadcastManager localBroadcastManager;
   /**
    * Both loader and expander are touched from the main thread by onStartCommand and onDestroy
    * while the worker uses them, hence volatile.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander expander;
   /**
    * Set by CANCEL and never reset, so every later intent handled by this instance also reports a
    * cancellation.
    */
   private volatile boolean cancelled;

   public static String getActionPrefix() {
      return "com.renrevia.djtemollaremixfullbassofflineterbarubonus.Audioplayer_1616032494_05fac6d298.PlaylistManager.";
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   /**
    * Returns UNKNOWN when nothing is stored; the stored text comes from name() in writeStatus, so
    * valueOf maps it back to the same constant.
    */
   static PlaylistStatus readStatus(ContextWrapper context) {
      PlaylistStatus result = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = context.getSharedPreferences("com.renrevia.djtemollaremixfullbassofflineterbarubonus.Audioplayer_1616032494_05fac6d298.PlaylistManager", Context.MODE_PRIVATE);
      if(prefs != null && prefs.contains("STATUS")) {
         result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }

      return result;
   }

   /**
    * EXPANDING counts as loading here and as saving in isSaving, since an EXPAND request can end
    * in a save.
    */
   static boolean isLoading(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isExpanding(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.EXPANDING;
   }

   static boolean isSaving(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   public AudioplayerPlaylistManager() {
      super("Audioplayer_1616032494_05fac6d298_PlaylistManager");
      this.status = PlaylistStatus.UNKNOWN;
   }

   /**
    * A max age of 0 switches off the staleness check in loadPlaylist, so a saved file of any age
    * is accepted.
    */
   static Intent createLoadIntent(Context context, String filename) {
      Intent intent = new Intent("com.renrevia.djtemollaremixfullbassofflineterbarubonus.Audioplayer_1616032494_05fac6d298.PlaylistManager.action.LOAD", null, context, AudioplayerPlaylistManager.class);
      intent.putExtra("com.renrevia.djtemollaremixfullbassofflineterbarubonus.PlaylistManager.extra.FILENAME", filename);
      intent.putExtra("com.renrevia.djtemollaremixfullbassofflineterbarubonus.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      // Obtained here so it exists before any intent reaches onHandleIntent; broadcasts stay
      // inside this process.
      this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // only cancel the loader if not currently saving
      if( this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning()) ) {
         this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
      }

      // Unlike the loader, the expander is cancelled whatever the current status is.
      if(this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
         this.expander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         String action = intent.getAction();
         String filename;
         Intent broadcastIntent;
         if("com.renrevia.djtemollaremixfullbassofflineterbarubonus.Audioplayer_1616032494_05fac6d298.PlaylistManager.action.LOAD".equals(action)) {
            // Stored before anything else so isLoading is already true while the extras are
            // checked.
            this.setStatus(PlaylistStatus.LOADING);
            filename = intent.getStringExtra("com.renrevia.djtemollaremixfullbassofflineterbarubonus.PlaylistManager.extra.FILENAME");
            // Without the extra, a cached playlist older than a day is stale.
            long maxAgeMillisecs = intent.getLongExtra("com.renrevia.djtemollaremixfullbassofflineterbarubonus.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            // A null or empty name gives ERROR_LOADING; a null name means the error broadcast
            // carries no FILENAME extra.
            if(filename == null || "".equals(filename)) {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               this.broadcastError(filename, null);
               return;
            }

            Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);
            // A cancel wins even over a playlist that did load; a cancelled expander left over
            // from an earlier EXPAND also counts.
            if(this.cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
               this.setStatus(PlaylistStatus.CANCELLED_LOADING);
               this.broadcastError(filename, null);
               return;
            }

            if(playlist != null) {
               broadcastIntent = new Intent();
               broadcastIntent.setAction("com.renrevia.djtemollaremixfullbassofflineterbarubonus.Audioplayer_1616032494_05fac6d298.PlaylistManager.broadcast.PLAYLIST_LOADED");
               broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
               // Replaced before the broadcast so a receiver calling getCurrentPlaylist already
               // sees the new playlist.
               currentPlaylist = playlist;
               broadcastIntent.putExtra("com.renrevia.djtemollaremixfullbassofflineterbarubonus.PlaylistManager.extra.FILENAME", filename);
               broadcastIntent.putExtra("com.renrevia.djtemollaremixfullbassofflineterbarubonus.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
               this.localBroadcastManager.sendBroadcast(broadcastIntent);
            } else {
               // A null result covers STALE, NOT_FOUND and ERROR_LOADING, also when the loader
               // failed without throwing. The STATUS extra carries whichever status was set.
               broadcastIntent = new Intent();
               broadcastIntent.setAction("com.renrevia.djtemollaremixfullbassofflineterbarubonus.Audioplayer_1616032494_05fac6d298.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
               broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
               broadcastIntent.putExtra("com.renrevia.djtemollaremixfullbassofflineterbarubonus.PlaylistManager.extra.STATUS", this.status.name());
               broadcastIntent.putExtra("com.renrevia.djtemollaremixfullbassofflineterbarubonus.PlaylistManager.extra.FILENAME", filename);
               this.localBroadcastManager.sendBroadcast(broadcastIntent);
            }
         } else if("com.renrevia.djtemollaremixfullbassofflineterbarubonus.Audioplayer_1616032494_05fac6d298.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // Local copy, so the checks and the expander below all work on one playlist even if
            // the static field changes.
            Playlist current = currentPlaylist;
            if(current == null) {
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError(null, null);
               return;
            }

            String playlistId = current.id;
            // All four extras must name string-array resources; a missing extra leaves 0, which is
            // not a valid resource id.
            int filesResId = intent.getIntExtra("com.renrevia.djtemollaremixfullbassofflineterbarubonus.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.renrevia.djtemollaremixfullbassofflineterbarubonus.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.renrevia.djtemollaremixfullbassofflineterbarubonus.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.renrevia.djtemollaremixfullbassofflineterbarubonus.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String saveFilename = intent.getStringExtra("com.renrevia.djtemollaremixfullbassofflineterbarubonus.PlaylistManager.extra.FILENAME");
            // An empty name turns the save off, but a null name passes this test; savePlaylist
            // then rejects it, so the run ends with ERROR_SAVING after EXPANDED was broadcast.
            boolean saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra("com.renrevia.djtemollaremixfullbassofflineterbarubonus.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            Playlist expanded;
            // Checked before the resource reads so a cancel that came first skips the whole build.
            if(this.cancelled) {
               this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               this.broadcastError(null, current.id);
               return;
            } else {
               Resources resources = this.getResources();
               if(resources != null) {
                  // The expander starts from the current id and title, and the metadata copied
                  // below keeps the expanded playlist's description, album, artist and artwork.
                  this.expander = new Playlist.PlaylistExpander(current.id, current.title);
                  String[] files = resources.getStringArray(filesResId);
                  String[] titles = resources.getStringArray(titlesResId);
                  String[] descriptions = resources.getStringArray(descriptionsResId);
                  String[] trackTypes = resources.getStringArray(trackTypesResId);
                  this.expander.description = current.description;
                  this.expander.album = current.album;
                  this.expander.artist = current.artist;
                  this.expander.artwork = current.artwork;
                  expanded = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
               } else {
                  expanded = null;
               }
            }

            // A cancel during the build takes precedence over any playlist the build returned.
            if(this.expander != null && this.expander.isCancelled()) {
               this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               this.broadcastError(null, playlistId);
            } else if(expanded != null) {
               this.setStatus(PlaylistStatus.EXPANDED);
               // AudioService receives the expanded playlist, before currentPlaylist is replaced.
               AudioService.onPlaylistExpanded(expanded);
               Intent expandedIntent = new Intent();
               expandedIntent.setAction("com.renrevia.djtemollaremixfullbassofflineterbarubonus.Audioplayer_1616032494_05fac6d298.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
               expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
               // Set before the broadcast so receivers that look up the playlist by the sent id
               // find the expanded one.
               currentPlaylist = expanded;
               expandedIntent.putExtra("com.renrevia.djtemollaremixfullbassofflineterbarubonus.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
               this.localBroadcastManager.sendBroadcast(expandedIntent);

               // The save comes after the EXPANDED broadcast, so listeners get EXPANDED first and
               // then SAVED or ERROR; the status moves on to SAVING.
               if(saveAfterExpanding) {
                  this.savePlaylist(expanded, saveFilename);
               }
            } else {
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError(null, playlistId);
            }
         } else if("com.renrevia.djtemollaremixfullbassofflineterbarubonus.Audioplayer_1616032494_05fac6d298.PlaylistManager.action.SAVE".equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            filename = intent.getStringExtra("com.renrevia.djtemollaremixfullbassofflineterbarubonus.PlaylistManager.extra.FILENAME");
            // Saves whatever playlist is current; if none has been loaded, savePlaylist reports
            // ERROR_SAVING.
            this.savePlaylist(currentPlaylist, filename);
         } else if("com.renrevia.djtemollaremixfullbassofflineterbarubonus.Audioplayer_1616032494_05fac6d298.PlaylistManager.action.CANCEL".equals(action)) {
            // cancelling is handled in onStartCommand
         }
      }

   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if(intent != null) {
         String action = intent.getAction();
         // Handled here on the main thread because onHandleIntent only runs after the current job
         // finishes; this flags the running loader or expander at once.
         if("com.renrevia.djtemollaremixfullbassofflineterbarubonus.Audioplayer_1616032494_05fac6d298.PlaylistManager.action.CANCEL".equals(action)) {
            this.cancelled = true;
            if(this.loader != null) {
               this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }

            if(this.expander != null) {
               this.expander.cancel();
            }

            // Stops the service without waiting for other start ids, which leads to onDestroy and
            // its own cancellation of running jobs.
            this.stopSelf();
         }
      }

      // The CANCEL intent is still queued, but onHandleIntent does nothing with it.
      return super.onStartCommand(intent, flags, startId);
   }

   private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
      this.loader = new Playlist.PlaylistLoader();
      Playlist playlist = null;
      try {
         // Taken before the load so read time does not count toward the age. Example: max age one
         // day (86,400,000 ms), saved 25 hours ago gives age 90,000,000, which is larger, so STALE
         // and null.
         long now = System.currentTimeMillis();
         this.loader.load(this, filename);
         // A cancelled, non-failed load matches neither branch, so the status stays LOADING and
         // null is returned; onHandleIntent then reports CANCELLED_LOADING.
         if(!this.loader.isCancelled() && !this.loader.hasFailed()) {
            long age = now - this.loader.timestamp;
            // A negative age, meaning a timestamp later than now, is treated as stale too; a max
            // age of 0 or less skips this check.
            if(maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
               this.setStatus(PlaylistStatus.STALE);
               return playlist;
            }

            playlist = this.loader.getPlaylist(this);
            this.setStatus(PlaylistStatus.FRESH);
            // AudioService sees the playlist before onHandleIntent stores it in currentPlaylist.
            AudioService.onPlaylistLoaded(playlist);
         } else if(this.loader.hasFailed()) {
            this.setStatus(PlaylistStatus.ERROR_LOADING);
         }
      } catch (FileNotFoundException notFound) {
         this.setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ioException) {
         ioException.printStackTrace();
         this.setStatus(PlaylistStatus.ERROR_LOADING);
      }

      return playlist;
   }

   private void savePlaylist(Playlist playlist, String filename) {
      // A null playlist, or a null or empty filename, skips straight to ERROR_SAVING below.
      if(playlist != null && filename != null && !"".equals(filename)) {
         this.setStatus(PlaylistStatus.SAVING);
         // Replaces the load loader, so a later CANCEL or onDestroy acts on this save loader;
         // onDestroy leaves it alone while the status is SAVING.
         this.loader = new Playlist.PlaylistLoader(playlist);
         try {
            this.loader.save(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastPlaylistSaved(filename);
            // Returning here skips the error tail that every failure falls through to.
            return;
         } catch (IOException ioException) {
            ioException.printStackTrace();
         }
      }

      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(filename, null);
   }

   /**
    * The field feeds onDestroy and the STATUS broadcast extras, and the preference feeds the
    * static readers on other threads.
    */
   private void setStatus(PlaylistStatus status) {
      this.status = status;
      this.writeStatus("STATUS", status);
   }

   private void writeStatus(String key, PlaylistStatus status) {
      SharedPreferences prefs = this.getSharedPreferences("com.renrevia.djtemollaremixfullbassofflineterbarubonus.Audioplayer_1616032494_05fac6d298.PlaylistManager", Context.MODE_PRIVATE);
      if(prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null) {
            editor.putString(key, status.name());
            // commit writes synchronously on the worker thread, so once setStatus returns,
            // readStatus sees the new value.
            editor.commit();
         }
      }

   }

   private void broadcastPlaylistSaved(String filename) {
      Intent intent = new Intent();
      intent.setAction("com.renrevia.djtemollaremixfullbassofflineterbarubonus.Audioplayer_1616032494_05fac6d298.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.renrevia.djtemollaremixfullbassofflineterbarubonus.PlaylistManager.extra.FILENAME", filename);
      this.localBroadcastManager.sendBroadcast(intent);
   }

   /**
    * STATUS tells receivers which failure happened; FILENAME and PLAYLIST_ID are added only when
    * not null.
    */
   private void broadcastError(String filename, String playlistId) {
      Intent errIntent = new Intent();
      errIntent.setAction("com.renrevia.djtemollaremixfullbassofflineterbarubonus.Audioplayer_1616032494_05fac6d298.PlaylistManager.broadcast.ERROR");
      errIntent.addCategory(Intent.CATEGORY_DEFAULT);
      errIntent.putExtra("com.renrevia.djtemollaremixfullbassofflineterbarubonus.PlaylistManager.extra.STATUS", this.status.name());
      if(filename != null) {
         errIntent.putExtra("com.renrevia.djtemollaremixfullbassofflineterbarubonus.PlaylistManager.extra.FILENAME", filename);
      }

      if(playlistId != null) {
         errIntent.putExtra("com.renrevia.djtemollaremixfullbassofflineterbarubonus.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.localBroadcastManager.sendBroadcast(errIntent);
   }
}
