/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one action
 * intent at a time, and reports each outcome through app-local broadcasts. Each step records a
 * PlaylistStatus both in a volatile field and in private shared preferences, so the static
 * readStatus, isLoading, isExpanding and isSaving helpers can check progress from any context. The
 * static currentPlaylist is set after a successful load or expansion; EXPAND builds on it and SAVE
 * writes it out, so one of these, or setCurrentPlaylist, must have set it first. Cancellation
 * arrives through onStartCommand on the main thread and marks the volatile loader, expander and
 * cancelled fields, which the worker checks after each step.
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

public class Audioplayer_1616032494_823b569a22_PlaylistManager extends IntentService {

    /**
     * Intent actions read by onHandleIntent; CANCEL is acted on in onStartCommand instead.
     */
    private static final String ACTION_LOAD =
            "com.example.audioapp.Audioplayer_1616032494_823b569a22.PlaylistManager.action.LOAD";
    private static final String EXTRA_FILENAME = "com.example.audioapp.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.example.audioapp.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String ACTION_CANCEL =
            "com.example.audioapp.Audioplayer_1616032494_823b569a22.PlaylistManager.action.CANCEL";

    /**
     * Local broadcast actions; NOT_LOADED and ERROR carry the status name under EXTRA_STATUS.
     */
    private static final String BROADCAST_LOADED =
            "com.example.audioapp.Audioplayer_1616032494_823b569a22.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED =
            "com.example.audioapp.Audioplayer_1616032494_823b569a22.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Set in onCreate, before any intent is handled, so every broadcast helper can use it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because the worker thread writes it while onStartCommand and onDestroy read and
     * cancel it on the main thread; savePlaylist also reuses it for the save loader.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Last value passed to updateStatus; onDestroy and the NOT_LOADED and ERROR broadcasts read
     * it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by a CANCEL intent and not cleared in this class, so for the rest of this instance's
     * life LOAD results are reported as cancelled and EXPAND stops before building.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives a single service instance; written by broadcastLoaded,
     * broadcastExpanded and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1616032494_823b569a22_PlaylistManager() {
        super("Audioplayer_1616032494_823b569a22_PlaylistManager");
    }

    /**
     * Builds the explicit intent to pass to startService; an intent lacking the max-age extra
     * would default to one day in onHandleIntent, while 0 here makes loadPlaylist accept a stored
     * playlist of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1616032494_823b569a22_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // by default, never ignore existing file

        return intent;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader field holds the save loader, so it is not cancelled
        // and the write can finish.
        if (status != PlaylistStatus.SAVING &&
                loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            updateStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            // A null or empty filename is rejected as ERROR_LOADING without touching the loader.
            if (filename != null && !"".equals(filename)) {
                Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                // Any of the three cancel sources wins over the result: even a loaded playlist is
                // then reported as CANCELLED_LOADING through the ERROR broadcast.
                if (!cancelled && (loader == null || !loader.isCancelled()) &&
                        (expander == null || !expander.isCancelled())) {
                    if (newPlaylist != null) {
                        broadcastLoaded(filename, newPlaylist);
                    } else {
                        // A null result means loadPlaylist has already set STALE, NOT_FOUND or
                        // ERROR_LOADING, and broadcastNotLoaded sends that status along.
                        broadcastNotLoaded(filename);
                    }
                } else {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else {
                updateStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            updateStatus(PlaylistStatus.EXPANDING);

            Playlist newPlaylist = null;
            // Read once into a local so the rest of this branch uses one playlist even if the
            // static field changes meanwhile.
            final Playlist basePlaylist = currentPlaylist;
            if (basePlaylist != null) {
                final String playlistId = basePlaylist.id;
                // All four resource IDs default to 0 when absent, so callers must supply each of
                // them for getStringArray to find an array.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag and a non-empty filename; a null filename still passes
                // this test but savePlaylist then rejects it with ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylist.id);
                    return;
                } else {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field before building so a CANCEL handled on the main
                        // thread can call expander.cancel() while tracks are added.
                        expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
                        final String[] audioFiles = resources.getStringArray(filesResId);
                        final String[] audioTitles = resources.getStringArray(titlesResId);
                        final String[] audioDescs = resources.getStringArray(descsResId);
                        final String[] audioTrackTypes = resources.getStringArray(trackTypesResId);

                        // The new playlist keeps the base playlist's id and title from the
                        // constructor plus these metadata fields, with the tracks from the four
                        // arrays added.
                        expander.description = basePlaylist.description;
                        expander.artwork = basePlaylist.artwork;
                        expander.artist = basePlaylist.artist;
                        expander.album = basePlaylist.album;
                        newPlaylist = expander.addTracks(
                                audioFiles, audioTitles, audioDescs, audioTrackTypes).build();
                    }
                }
                // A cancel during the build is checked before the result, so a built playlist is
                // dropped and reported as CANCELLED_EXPANDING.
                if (expander != null && expander.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (newPlaylist != null) {
                    updateStatus(PlaylistStatus.EXPANDED);

                    // AudioService gets the new playlist. broadcastExpanded then makes it current
                    // before any save starts.
                    AudioService.onPlaylistExpanded(newPlaylist);
                    broadcastExpanded(newPlaylist);
                    if (saveAfterExpanding) {
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                // With no base playlist there is neither filename nor playlist id to put in the
                // error broadcast.
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // SAVE writes whatever currentPlaylist holds; savePlaylist itself reports ERROR_SAVING
            // when that is null or the filename is missing.
            updateStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final Playlist playlistToSave = currentPlaylist;
            savePlaylist(playlistToSave, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the playlist only when the load was neither cancelled nor failed and its stored
     * timestamp is recent enough; every other path returns null after setting the status that
     * explains why.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Stored in the field before load() so a cancel arriving during the read can reach it.
        loader = new Playlist.PlaylistLoader();

        Playlist loadedPlaylist = null;
        try {
            // Taken before load() so the age is measured from when the load started, not after
            // the file was read.
            long start = System.currentTimeMillis();
            loader.load(this, filename);

            // A cancelled load that did not fail leaves status at LOADING here; onHandleIntent
            // then sees loader.isCancelled() and reports CANCELLED_LOADING.
            if (!loader.isCancelled() && !loader.hasFailed()) {
                // Example: start 10,000 and timestamp 4,000 give age 6,000, accepted for a max of
                // 86,400,000; a timestamp after start gives a negative age, accepted only when the
                // max is 0 or less.
                long age = start - loader.timestamp;

                if ((maxAgeMillisecs <= 0) ||
                        (age >= 0 && age <= maxAgeMillisecs)) {
                    loadedPlaylist = loader.getPlaylist(this);
                    updateStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(loadedPlaylist);
                } else {
                    // Returns null, so the caller sends NOT_LOADED carrying STALE. A failed
                    // load gives ERROR_LOADING and also returns null.
                    updateStatus(PlaylistStatus.STALE);
                }
            } else if (loader.hasFailed()) {
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException fne) {
            // Caught before IOException because FileNotFoundException is its subclass; swapping
            // the two catches would not compile.
            updateStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_LOADING);
        }

        return loadedPlaylist;
    }

    /**
     * Sets currentPlaylist before sending, so a receiver calling getCurrentPlaylist sees the new
     * playlist.
     */
    private void broadcastLoaded(String filename, Playlist newPlaylist) {
        if (newPlaylist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = newPlaylist;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastNotLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carrying the status name lets receivers tell STALE apart from NOT_FOUND or
        // ERROR_LOADING.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Reads the status persisted by updateStatus, giving UNKNOWN when none is stored; valueOf
     * throws IllegalArgumentException if the stored text names no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * True while loading or expanding.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus current = readStatus(contextWrapper);
        return current == PlaylistStatus.LOADING ||
                current == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * True while saving, and also while expanding.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus current = readStatus(contextWrapper);
        return current == PlaylistStatus.SAVING ||
                current == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private static final String ACTION_SAVE =
            "com.example.audioapp.Audioplayer_1616032494_823b569a22.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND =
            "com.example.audioapp.Audioplayer_1616032494_823b569a22.PlaylistManager.action.EXPAND";

    /**
     * Volatile for the same cross-thread reason as loader; set only in the EXPAND branch.
     */
    private volatile Playlist.PlaylistExpander expander;

    private static final String BROADCAST_SAVED =
            "com.example.audioapp.Audioplayer_1616032494_823b569a22.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_EXPANDED =
            "com.example.audioapp.Audioplayer_1616032494_823b569a22.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR =
            "com.example.audioapp.Audioplayer_1616032494_823b569a22.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_STATUS = "com.example.audioapp.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.example.audioapp.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Key for the status inside the shared-preferences file named PREFS_NAME.
     */
    private static final String STATUS_KEY = "STATUS";

    private static final String PREFS_NAME =
            "com.example.audioapp.Audioplayer_1616032494_823b569a22.PlaylistManager";

    private static final String EXTRA_FILES_RES_ID =
            "com.example.audioapp.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.example.audioapp.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.example.audioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.example.audioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.example.audioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Lets other code open the same preferences file, for example to watch the status key.
     */
    public static String getPrefsName() {
        return PREFS_NAME;
    }

    /**
     * Wraps the playlist in a new loader stored in the loader field, replacing any load loader,
     * then writes it and broadcasts SAVED or ERROR.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        if (playlistToSave == null ||
                filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            updateStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlistToSave);
            try {
                loader.save(this, filename);
                updateStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Keeps the field and the persisted copy in step, so the static readers and this instance
     * agree.
     */
    private void updateStatus(PlaylistStatus newStatus) {
        status = newStatus;
        persistStatus(STATUS_KEY, status);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences(
                PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the new status is stored
                // before the following broadcast goes out.
                editor.commit();
            }
        }
    }

    private void broadcastExpanded(Playlist newPlaylist) {
        if (newPlaylist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = newPlaylist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Filename and playlist id are added only when non-null, so receivers must check whether each
     * extra is present.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
