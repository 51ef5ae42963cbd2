/*
 * Loads, expands and saves a Playlist on the IntentService worker thread in response to action
 * intents, and reports each outcome through local broadcasts. Every step records a PlaylistStatus
 * both in a volatile field and in a private SharedPreferences file, so readStatus and the is…
 * helpers can query progress from other components. The working playlist lives in a static field
 * shared across service instances; save and expand read it, so it must be set first by a load, an
 * expand or setCurrentPlaylist, or they report an error. Cancel intents are caught in
 * onStartCommand before queueing, flagging the loader or expander the worker thread is using.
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

public class Audioplayer_1616032484_4723838a3d_PlaylistManager extends IntentService {

	private static final String PLAYLIST_MANAGER = "Audioplayer_1616032484_4723838a3d_PlaylistManager";

	private static final String SHARED_PREFS_NAME = "com.renrevia.djtemollaremixfullbassofflineterbarubonus.Audioplayer_1616032484_4723838a3d.PlaylistManager";

	// Prefix of the action and broadcast names
	private static final String PREFIX = SHARED_PREFS_NAME + ".";

	// Extras use a shorter prefix than actions and broadcasts
	private static final String EXTRA_PREFIX = "com.renrevia.djtemollaremixfullbassofflineterbarubonus.PlaylistManager.extra.";

	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	private static final String PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
			
	private static final String PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ERROR = PREFIX + "broadcast.ERROR";

	/**
	 * The only key written to the prefs file; its value is a PlaylistStatus constant name.
	 */
	private static final String STATUS_KEY = "STATUS";

	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the playlist outlives a destroyed service instance for as long as the process
	 * lives.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Replaced for each load or save and each expand; onStartCommand and onDestroy reach them from
	 * the main thread to cancel work in progress.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	/**
	 * The name is handed to IntentService, which uses it for its worker thread.
	 */
	public Audioplayer_1616032484_4723838a3d_PlaylistManager() {
		super(PLAYLIST_MANAGER);
	}

	static public String getPrefix() {
		return PREFIX;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; otherwise the stored name is mapped back
	 * with valueOf, which expects a name written by writeStatus.
	 */
	static PlaylistStatus readStatus( ContextWrapper contextWrapper ) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences statusPrefs = contextWrapper.getSharedPreferences( SHARED_PREFS_NAME, Context.MODE_PRIVATE );
		if ( statusPrefs != null && statusPrefs.contains( STATUS_KEY ) ) {
			status = PlaylistStatus.valueOf( statusPrefs.getString( STATUS_KEY, PlaylistStatus.UNKNOWN.name() ) );
		}
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist( Playlist playlist ) {
		currentPlaylist = playlist;
	}

	/**
	 * A max age of 0 makes loadPlaylist skip the freshness check; an intent without this extra
	 * falls back to one day in onHandleIntent.
	 */
	static Intent createLoadIntent( Context context, String fileName ) {
		Intent intent = new Intent( ACTION_LOAD, null, context, Audioplayer_1616032484_4723838a3d_PlaylistManager.class );
		intent.putExtra( EXTRA_FILENAME, fileName );
		intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );
		return intent;
	}

	/**
	 * Reads the persisted status, not the field, so it works from any component without a
	 * reference to the service.
	 */
	static boolean isLoadingOrExpanding( ContextWrapper contextWrapper ) {
		PlaylistStatus status = readStatus( contextWrapper );
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding( ContextWrapper contextWrapper ) {
		PlaylistStatus status = readStatus( contextWrapper );
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding( ContextWrapper contextWrapper ) {
		PlaylistStatus status = readStatus( contextWrapper );
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance( this );
	}

	@Override
	public void onDestroy() {
		// A running save is not marked cancelled, but any pending or running load is; the expander
		// is cancelled whatever the status.
		if ( status != PlaylistStatus.SAVING && loader != null ) {
			if ( loader.isPending() || loader.isRunning() ) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}

		if ( expander != null ) {
			if ( expander.isPending() || expander.isRunning() ) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if ( intent != null ) {
			final String action = intent.getAction();
			if ( ACTION_LOAD.equals( action ) ) {
				this.setStatus( PlaylistStatus.LOADING );
				final String filename = intent.getStringExtra( EXTRA_FILENAME );
				// Missing extra means a one-day limit; 0 or less disables the limit.
				final long maxAgeMillisecs = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS );
				if ( filename == null || "".equals( filename ) ) {
					this.setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation can be flagged from the main thread while loadPlaylist is
					// running, so it is checked after the load returns and takes priority over its
					// result.
					if ( cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled() ) {
						this.setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( filename, null );
					} else {
						// loadPlaylist has already set STALE, NOT_FOUND or ERROR_LOADING here, and
						// the broadcast carries that status so receivers can tell the cases apart.
						if ( playlist == null ) {
							Intent broadcast = new Intent();
							broadcast.setAction( PLAYLIST_NOT_LOADED );
							broadcast.addCategory( Intent.CATEGORY_DEFAULT );
							broadcast.putExtra( EXTRA_STATUS, this.status.name() );
							broadcast.putExtra( EXTRA_FILENAME, filename );
							broadcastManager.sendBroadcast( broadcast );
						} else {
							Intent broadcast = new Intent();
							broadcast.setAction( PLAYLIST_LOADED );
							broadcast.addCategory( Intent.CATEGORY_DEFAULT );
							// Set before broadcasting so receivers calling getCurrentPlaylist see
							// the new playlist.
							setCurrentPlaylist( playlist );
							broadcast.putExtra( EXTRA_FILENAME, filename );
							broadcast.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
							broadcastManager.sendBroadcast( broadcast );
						}
					}
				}
			} else if ( ACTION_EXPAND.equals( action ) ) {
				this.setStatus( PlaylistStatus.EXPANDING );
				Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
					Playlist expandedPlaylist = null;
					String playlistId = playlist.id;
					// Defaults of 0 are not valid resource ids, so callers must supply all four
					// array ids or getStringArray throws.
					final int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
					final int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
					final int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
					final int trackTypeResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
					final String saveAsFilename = intent.getStringExtra( EXTRA_FILENAME );
					// A missing filename is not "", so with the flag set this is true and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals( saveAsFilename ) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						this.setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, playlist.id );
						return;
					} else {
						Resources resources = getResources();
						if (resources != null) {
							// The expander starts from the current playlist's id and title; the
							// other metadata is copied before the tracks are added.
							this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypeResId);
							expander.description = playlist.description;
							expander.artwork = playlist.artwork;
							expander.artist = playlist.artist;
							expander.album = playlist.album;
							expandedPlaylist = expander.addTracks( files, titles, descriptions, trackTypes ).build();
						}
					}
					// Checked after build because a cancel can arrive from the main thread while
					// addTracks runs.
					if (this.expander != null && this.expander.isCancelled()) {
						this.setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, playlistId );
					} else {
						if (expandedPlaylist == null) {
							this.setStatus( PlaylistStatus.ERROR_EXPANDING );
							broadcastError( null, playlistId );
						} else {
							setStatus( PlaylistStatus.EXPANDED );
							AudioService.onPlaylistExpanded(expandedPlaylist);
							Intent broadcast = new Intent();
							broadcast.setAction( PLAYLIST_EXPANDED );
							broadcast.addCategory( Intent.CATEGORY_DEFAULT );
							setCurrentPlaylist( expandedPlaylist );
							broadcast.putExtra( EXTRA_PLAYLIST_ID, expandedPlaylist.id );
							broadcastManager.sendBroadcast( broadcast );
							// Runs after the EXPANDED broadcast, so status moves on to SAVING and
							// then SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, saveAsFilename);
							}
						}
					}
				} else {
					this.setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
				}

			} else if ( ACTION_SAVE.equals( action ) ) {
				this.setStatus( PlaylistStatus.SAVING );
				String filename = intent.getStringExtra( EXTRA_FILENAME );
				Playlist playlist = getCurrentPlaylist();
				// With no current playlist, savePlaylist reports ERROR_SAVING.
				savePlaylist(playlist, filename);
			} else if ( ACTION_CANCEL.equals( action ) ) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ( intent != null ){
			String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// reaches work already running on the worker thread; the queued cancel intent itself
			// does nothing in onHandleIntent.
			if (ACTION_CANCEL.equals( action )) {
				cancelled = true;
				if ( loader != null ) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if ( expander != null ) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels anything still pending.
				stopSelf();
			}
		}
		return super.onStartCommand( intent, flags, startId );
	}
        
    private void savePlaylist(Playlist playlist, String filename) {
		if ( playlist == null ) {
			this.setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
		} else {
			if ( filename == null || "".equals( filename ) ) {
				this.setStatus( PlaylistStatus.ERROR_SAVING );
				broadcastError( filename, null );
			} else {
				setStatus(PlaylistStatus.SAVING);
				// Stored in the field so onDestroy can see it; the SAVING status keeps it from
				// being cancelled there.
				this.loader = new Playlist.PlaylistLoader( playlist );
				try {
					loader.save( this, filename );
					this.setStatus( PlaylistStatus.SAVED );
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					this.setStatus( PlaylistStatus.ERROR_SAVING );
					broadcastError( filename, null );
				}
			}
		}
	}
        
    private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction( PLAYLIST_SAVED );
		broadcast.addCategory( Intent.CATEGORY_DEFAULT );
		broadcast.putExtra( EXTRA_FILENAME, filename );
		broadcastManager.sendBroadcast( broadcast );
	}

	/**
	 * Reads the status field, so callers set the final status before calling; null filename or id
	 * extras are left out of the intent.
	 */
	private void broadcastError( String filename, String playlistId ) {
		Intent broadcast = new Intent();
		broadcast.setAction( ERROR );
		broadcast.addCategory( Intent.CATEGORY_DEFAULT );
		broadcast.putExtra( EXTRA_STATUS, this.status.name() );

		if ( filename != null ) {
			broadcast.putExtra( EXTRA_FILENAME, filename );
		}
		if (playlistId != null) {
			broadcast.putExtra( EXTRA_PLAYLIST_ID, playlistId );
		}
		broadcastManager.sendBroadcast( broadcast );
	}

	/**
	 * The field serves this instance, the prefs entry serves readStatus callers.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		writeStatus(STATUS_KEY, status);
	}

	private void writeStatus( String statusKey, PlaylistStatus status ) {
		SharedPreferences statusPrefs = getSharedPreferences( SHARED_PREFS_NAME, Context.MODE_PRIVATE );
		if ( statusPrefs != null ) {
			SharedPreferences.Editor editor = statusPrefs.edit();
			if ( editor != null ) {
				editor.putString( statusKey, status.name() );
				// commit writes synchronously, so a readStatus call right after sees the new
				// status.
				editor.commit();
			}
		}
	}

	/**
	 * Returns a playlist only when the load neither failed nor was cancelled and the file is fresh
	 * enough; otherwise null, with status saying why.
	 */
	private Playlist loadPlaylist( String filename, long maxAgeMillisecs ) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		try {
			// Captured before load, so the age excludes load time. With a one-day limit
			// (86,400,000 ms) and a timestamp two hours old, age is 7,200,000 and the playlist is
			// FRESH; a future timestamp gives a negative age and STALE.
			long now = System.currentTimeMillis();
			loader.load( this, filename );
			if ( !loader.isCancelled() && !loader.hasFailed() ) {
				long age = now - loader.timestamp;
				if ( maxAgeMillisecs <= 0 || age >= 0 && age <= maxAgeMillisecs ) {
					playlist = loader.getPlaylist( this );
					this.setStatus( PlaylistStatus.FRESH );

					AudioService.onPlaylistLoaded(playlist);
				} else {
					this.setStatus( PlaylistStatus.STALE );
				}
			} else if ( loader.hasFailed() ) {
				this.setStatus( PlaylistStatus.ERROR_LOADING );
			}
		} catch (FileNotFoundException e) {
			this.setStatus( PlaylistStatus.NOT_FOUND );
		} catch (IOException e) {
			e.printStackTrace();
			this.setStatus( PlaylistStatus.ERROR_LOADING );
		}
		return playlist;
	}
}
