/*
 * Drives the main screen from local broadcasts and a bound service. onCreate registers a receiver,
 * binds AudioCacheService and asks the playlist manager to load PLAYLIST_FILE. The receiver then
 * either builds the built-in playlist when none was saved or copies the loaded or expanded
 * playlist into the grid. Selecting a row loads its artwork when the track is cached. Track info
 * runs a metadata lookup on a background thread, and its result comes back to the main thread
 * through the static filler classes, which set the info fields and show a managed dialog. Every
 * cache call waits for the service connection.
 */
package com.renrevia.djtemollaremixfullbassofflineterbarubonus;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: the playlist's tracks in a grid, the selected track's artwork, and a menu to read
 * its info and to download, cancel or delete its cached file through the bound AudioCacheService.
 */
public class Audioplayer_1616032494_05fac6d298 extends AppCompatActivity {
    /**
     * onCreate loads this file, and the built-in playlist is written to it after expansion.
     */
    static final String PLAYLIST_FILE = "playlist.json";
    static final String CACHE_FILE = "audio_cache.json";
    private static final String PREFIX = "com.renrevia.djtemollaremixfullbassofflineterbarubonus.";
    private static final String PLAYLIST_EXTRA = PREFIX + "PlaylistManager.extra.";
    /**
     * Ids for the managed dialogs of showDialog and onCreateDialog; the activity keeps a created
     * dialog per id until removeDialog drops it.
     */
    static final int DIALOG_INFO = 2;
    static final int DIALOG_PROGRESS = 3;

    String lastImageError;
    /**
     * Set by the filler classes on the main thread and joined into infoText by buildInfoText
     * before the info dialog is created.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoLocation;
    /** The info dialog is built only while this is set; its dismissal clears it. */
    boolean infoDialogShown;
    private String infoText = "";
    /**
     * The background metadata lookup; showTrackInfo starts no new one while this thread is alive.
     */
    private Thread infoLookup;
    /**
     * Null until onServiceConnected and again after a disconnect, so every use checks it first.
     */
    private AudioCacheApi cache;
    /**
     * Compared by reference in the adapter and in showArtwork.
     */
    private AudioItem selected;
    private ImageView artwork;
    private final List<AudioItem> tracks = new ArrayList<>();
    private final TrackAdapter adapter = new TrackAdapter();

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The actions are rebuilt from the manager's prefix, matching the filter that onCreate
            // registered.
            String playlistBroadcast = AudioplayerPlaylistManager.getActionPrefix() + "broadcast.";
            if ((playlistBroadcast + "PLAYLIST_NOT_LOADED").equals(action)) {
                expandBuiltInPlaylist();
            } else if ((playlistBroadcast + "PLAYLIST_LOADED").equals(action)
                    || (playlistBroadcast + "PLAYLIST_EXPANDED").equals(action)) {
                showPlaylist(AudioplayerPlaylistManager.getCurrentPlaylist());
            } else {
                // Only the AudioCache ERROR action reaches this branch; a missing or empty message
                // shows nothing.
                String message = intent.getStringExtra(PREFIX + "extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Audioplayer_1616032494_05fac6d298.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast unchecked to ServiceBinder, and its service is used only through
            // AudioCacheApi. The cache file is chosen at once, so later calls act on CACHE_FILE.
            cache = ((ServiceBinder<AudioCacheService>) service).getService();
            cache.switchCacheFile(CACHE_FILE);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        artwork = findViewById(R.id.artwork);
        RecyclerView list = findViewById(R.id.tracks);
        list.setLayoutManager(new ColumnGridLayoutManager(this, getResources().getInteger(R.integer.grid_columns)));
        list.setAdapter(adapter);
        String playlistBroadcast = AudioplayerPlaylistManager.getActionPrefix() + "broadcast.";
        // The receiver is registered before the load is started, so the load's result broadcast
        // has somewhere to go.
        IntentFilter filter = new IntentFilter(playlistBroadcast + "PLAYLIST_LOADED");
        filter.addAction(playlistBroadcast + "PLAYLIST_NOT_LOADED");
        filter.addAction(playlistBroadcast + "PLAYLIST_EXPANDED");
        filter.addAction(PREFIX + "AudioCache.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        // Binding is asynchronous: cache stays null until the connection reports in, so menu
        // actions and artwork loads before then are skipped.
        bindService(new Intent(this, AudioCacheService.class), connection, BIND_AUTO_CREATE);
        startService(AudioplayerPlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        // Undoes the registration and the binding made in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        unbindService(connection);
        super.onDestroy();
    }

    /** First run: the built-in playlist is made from the string arrays and saved. */
    private void expandBuiltInPlaylist() {
        // An empty playlist with the resource id and title is made current before the expansion is
        // requested. The manager gets the four string-array ids, PLAYLIST_FILE and
        // SAVE_AFTER_EXPANDING set to true, and its PLAYLIST_EXPANDED broadcast brings the result
        // back through the receiver.
        AudioplayerPlaylistManager.setCurrentPlaylist(new Playlist(getString(R.string.playlist_id), getString(R.string.playlist_title)));
        Intent intent = new Intent(AudioplayerPlaylistManager.getActionPrefix() + "action.EXPAND", null, this, AudioplayerPlaylistManager.class);
        intent.putExtra(PLAYLIST_EXTRA + "FILES_RES_ID", R.array.audio_files);
        intent.putExtra(PLAYLIST_EXTRA + "TITLES_RES_ID", R.array.audio_titles);
        intent.putExtra(PLAYLIST_EXTRA + "DESCRIPTIONS_RES_ID", R.array.audio_descriptions);
        intent.putExtra(PLAYLIST_EXTRA + "TRACK_TYPES_RES_ID", R.array.audio_track_types);
        intent.putExtra(PLAYLIST_EXTRA + "FILENAME", PLAYLIST_FILE);
        intent.putExtra(PLAYLIST_EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void showPlaylist(Playlist playlist) {
        // The tracks are copied into this activity's own list; a null playlist empties the grid.
        tracks.clear();
        if (playlist != null) {
            tracks.addAll(playlist.tracks);
        }
        adapter.notifyDataSetChanged();
    }

    private void select(AudioItem item) {
        selected = item;
        // Redraws every row so the highlight moves to the new selection.
        adapter.notifyDataSetChanged();
        // The old artwork is cleared at once, so a track that is uncached, or selected before the
        // service connects, shows an empty picture.
        artwork.setImageDrawable(null);
        if (cache != null && cache.isInCache(item.location)) {
            new ImageLoader(cache.getCachedPath(item.location), new ArtworkListener(this, item)).start();
        }
    }

    /** Shows the loaded picture if its item is still the selected one. */
    static void showArtwork(Audioplayer_1616032494_05fac6d298 activity, AudioItem item, LoadedImage image) {
        if (item == activity.selected) {
            activity.artwork.setImageBitmap(image.bitmap);
        }
    }

    /** Builds the info dialog's text from the info fields. */
    static void buildInfoText(Audioplayer_1616032494_05fac6d298 activity) {
        // Passes the six fields as format arguments in this order: title, artist, album, genre,
        // comment, location.
        activity.infoText = activity.getString(R.string.track_info_text, activity.infoTitle, activity.infoArtist,
                activity.infoAlbum, activity.infoGenre, activity.infoComment, activity.infoLocation);
    }

    /** Removes the previous info dialog so that it is built anew. */
    static void removeInfoDialog(Audioplayer_1616032494_05fac6d298 activity) {
        // Without this the activity would show its kept dialog with the previous track's title and
        // text, because the AlertDialog captures them when it is built.
        activity.removeDialog(DIALOG_INFO);
    }

    /** Marks the info lookup finished, so that another may start. */
    static void endInfoLookup(Audioplayer_1616032494_05fac6d298 activity) {
        activity.infoLookup = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        if (id == R.id.settings) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else if (id == R.id.track_info) {
            showTrackInfo(selected);
        } else if (id == R.id.download || id == R.id.cancel_download || id == R.id.delete_download) {
            // With no selection or no bound service, download, cancel and delete do nothing, yet
            // the item is still reported as handled; the boolean results of download and
            // deleteCachedFile are not used.
            if (selected != null && cache != null) {
                if (id == R.id.download) {
                    cache.download(selected.location);
                } else if (id == R.id.cancel_download) {
                    cache.cancelDownload(selected.location);
                } else {
                    cache.deleteCachedFile(selected.location);
                }
            }
        } else {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    private void showTrackInfo(final AudioItem item) {
        // Evaluated as item == null || (infoLookup != null && infoLookup.isAlive()), so a null
        // selection or a lookup still running does nothing.
        if (item == null || infoLookup != null && infoLookup.isAlive()) {
            return;
        }
        // The progress dialog is shown first; each of the three outcome runnables removes it.
        showDialog(DIALOG_PROGRESS);
        // The cached path is looked up on the main thread before the lookup thread starts; null
        // sends that thread down the uncached branch.
        final String path = cache != null && cache.isInCache(item.location) ? cache.getCachedPath(item.location) : null;
        infoLookup = new Thread(() -> readTrackInfo(item, path), "TrackInfo");
        infoLookup.start();
    }

    /** Runs off the main thread; a null path means the track has no cached file. */
    private void readTrackInfo(AudioItem item, String path) {
        if (path == null) {
            // Every result is posted with runOnUiThread, because the info fields and dialogs are
            // used on the main thread.
            runOnUiThread(new UncachedInfoFiller(this, item));
            return;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            // Example: a file tagged only with an artist yields TrackInfo(artist, "", ""); a file
            // with none of the three tags yields null, which InfoDialogFiller shows as blanks.
            final TrackInfo info = artist == null && album == null && genre == null ? null
                    : new TrackInfo(orEmpty(artist), orEmpty(album), orEmpty(genre));
            runOnUiThread(() -> new InfoDialogFiller(this, item).onTrackInfo(info));
        } catch (RuntimeException e) {
            runOnUiThread(new InfoErrorToast(this));
        } finally {
            try {
                // Runs on every path to free the retriever; the IOException that release declares
                // is ignored.
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    private static String orEmpty(String value) {
        return value != null ? value : "";
    }

    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        // Called only the first time an id is shown after the activity creates it or after
        // removeDialog.
        if (id == DIALOG_PROGRESS) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setIndeterminate(true);
            progress.setMessage(getString(R.string.loading_track_info));
            return progress;
        }
        // While the flag is clear, the info id falls through to super and no info dialog is built.
        if (id == DIALOG_INFO && infoDialogShown) {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(infoTitle)
                    .setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            dialog.setOnDismissListener(shown -> infoDialogShown = false);
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(getLayoutInflater().inflate(R.layout.track_item, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            // Rows read the activity's track list directly, so that list is changed only right
            // before notifyDataSetChanged, as showPlaylist does.
            final AudioItem item = tracks.get(position);
            TextView title = (TextView) holder.itemView;
            title.setText(item.title);
            // The highlight compares by reference, so only the selected AudioItem instance is
            // tinted.
            title.setBackgroundColor(item == selected
                    ? ContextCompat.getColor(Audioplayer_1616032494_05fac6d298.this, R.color.track_selected) : Color.TRANSPARENT);
            // Each bind installs a fresh click listener for the item now at that position.
            title.setOnClickListener(view -> select(item));
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    private static final class TrackHolder extends RecyclerView.ViewHolder {
        TrackHolder(View view) {
            super(view);
        }
    }

    /** Shows the artwork loaded for the selected track and keeps the errors -1 and -3. */
    static final class ArtworkListener implements ImageLoader.Listener {
        /**
         * Each listener keeps the item it was created for, so showArtwork can discard a result
         * that arrives after another row is selected.
         */
        final Audioplayer_1616032494_05fac6d298 outer;
        final AudioItem item;

        ArtworkListener(Audioplayer_1616032494_05fac6d298 outer, AudioItem audioItem) {
            this.outer = outer;
            item = audioItem;
        }

        @Override
        public final void onLoaded(LoadedImage image) {
            Audioplayer_1616032494_05fac6d298.showArtwork( outer, item, image );
        }

        @Override
        public final void onError(String message, int code) {
            // Only error codes -3 and -1 are recorded. Any other code leaves lastImageError unchanged.
            if ( code == ImageLoader.UNREADABLE || code == ImageLoader.NO_PICTURE ) {
                outer.lastImageError = message;
            }
        }
    }

    /** Fills the info fields from the cached file's tags and shows the info dialog. */
    static final class InfoDialogFiller implements TrackInfoCallback {
        final Audioplayer_1616032494_05fac6d298 outer;
        final AudioItem item;

        InfoDialogFiller(Audioplayer_1616032494_05fac6d298 outer, AudioItem audioItem) {
            this.outer = outer;
            item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // The progress dialog is removed before the info fields are filled and the info dialog
            // is shown.
            outer.removeDialog(DIALOG_PROGRESS);
            Audioplayer_1616032494_05fac6d298.removeInfoDialog( outer );
            outer.infoTitle = item.title;
            if ( trackInfo != null ) {
                // A null trackInfo means none of artist, album or genre was tagged.
                outer.infoArtist = trackInfo.artist;
                outer.infoAlbum = trackInfo.album;
                outer.infoGenre = trackInfo.genre;
            } else {
                outer.infoArtist = "";
                outer.infoAlbum = "";
                outer.infoGenre = "";
            }
            outer.infoComment = "";
            // The location shown is the track's URL, not the path of the cached file the tags were
            // read from.
            outer.infoLocation = item.location;
            Audioplayer_1616032494_05fac6d298.buildInfoText( outer );
            // Set before showDialog so the flag is already true while the dialog is being created.
            outer.infoDialogShown = true;
            // Cleared before the dialog is shown, so a new lookup may start at once.
            Audioplayer_1616032494_05fac6d298.endInfoLookup( outer );
            outer.showDialog(DIALOG_INFO);
        }
    }

    /** Shows the info dialog with only the title and location of a track with no cached file. */
    static final class UncachedInfoFiller implements Runnable {
        final Audioplayer_1616032494_05fac6d298 outer;
        final AudioItem item;

        UncachedInfoFiller(Audioplayer_1616032494_05fac6d298 outer, AudioItem audioItem) {
            this.outer = outer;
            item = audioItem;
        }

        @Override
        public final void run() {
            // Same sequence as the track-info callback, but artist, album and genre are always blank
            // here.
            outer.removeDialog(DIALOG_PROGRESS);
            Audioplayer_1616032494_05fac6d298.removeInfoDialog( outer );
            Audioplayer_1616032494_05fac6d298.endInfoLookup( outer );
            // Title and location come from the item itself, so they are filled even without track
            // info.
            outer.infoTitle = item.title;
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
            outer.infoComment = "";
            outer.infoLocation = item.location;
            Audioplayer_1616032494_05fac6d298.buildInfoText( outer );
            outer.infoDialogShown = true;
            outer.showDialog(DIALOG_INFO);
        }
    }

    /** Reports that the track info could not be read. */
    static final class InfoErrorToast implements Runnable {
        final Audioplayer_1616032494_05fac6d298 outer;

        InfoErrorToast(Audioplayer_1616032494_05fac6d298 outer) {
            this.outer = outer;
        }

        @Override
        public final void run() {
            // Removes the progress dialog and shows only a toast. The info fields and the info
            // dialog are left untouched.
            outer.removeDialog( DIALOG_PROGRESS );
            // infoLookup is not cleared here, but its thread has ended, so the isAlive check in
            // showTrackInfo still lets the next lookup start.
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
