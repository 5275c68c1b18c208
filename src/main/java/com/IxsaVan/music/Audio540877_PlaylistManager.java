/*
 * Runs playlist work requests one at a time on the IntentService worker thread and reports each
 * outcome as a local broadcast. LOAD reads a stored playlist through Playlist.Store and rejects it
 * if it is too old. EXPAND builds a new playlist from the last playlist plus string-array
 * resources through Playlist.Expander. SAVE writes the last playlist to a private file. The static
 * lastPlaylist carries results between requests, so EXPAND and SAVE need an earlier successful
 * LOAD or EXPAND, or a setLastPlaylist call. Every status change is also stored in
 * SharedPreferences, which lets other components query it through the static helpers.
 */
package com.IxsaVan.music;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio540877_PlaylistManager extends IntentService {
    /**
     * The preferences file and key where setStatus persists the state and getStatus reads it.
     */
    private static final String PREFS_NAME = "com.ExampleArtist.music.Audio540877.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";
    /**
     * Being static, it is shared by every instance and by callers of getLastPlaylist and
     * setLastPlaylist, and it outlives a stopped service while the process lives.
     */
    private static Playlist lastPlaylist = null;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread, while
     * onHandleIntent reads and writes the same fields on the worker thread.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager lbm;
    private volatile Playlist.Expander playlistExpander;
    private volatile Playlist.Store playlistStore;
    /**
     * Holds the last value passed to setStatus; each new instance starts at UNKNOWN until it first
     * sets a status.
     */
    private volatile PlaylistState status = PlaylistState.UNKNOWN;

    public Audio540877_PlaylistManager() {
        super(Audio540877_PlaylistManager.class.getSimpleName());
    }

    static Intent createLoadIntent(Context callingContext, String filename) {
        Intent intent = new Intent("com.ExampleArtist.music.Audio540877.PlaylistManager.action.LOAD", null, callingContext,
                Audio540877_PlaylistManager.class);
        intent.putExtra("com.ExampleArtist.music.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of 0 turns off the staleness test in loadPlaylist, so a stored playlist of
        // any age is accepted.
        intent.putExtra("com.ExampleArtist.music.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.lbm = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, a running save is left to finish. Otherwise a load or save
        // still in progress is marked cancelled.
        if (!(this.status == PlaylistState.SAVING || this.playlistStore == null)) {
            if (this.playlistStore.state == Playlist.Store.State.LOADING || this.playlistStore.state == Playlist.Store.State.SAVING) {
                this.playlistStore.state = Playlist.Store.State.CANCELLED;
            }
        }
        // The expander is cancelled only while it is STARTED or EXPANDING.
        if (!(this.playlistExpander == null || (this.playlistExpander.state != Playlist.Expander.State.STARTED && this.playlistExpander.state != Playlist.Expander.State.EXPANDING))) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here, on arrival, because queued intents reach onHandleIntent only
        // after the current request ends. The work in progress is flagged and the service is asked
        // to stop. The intent is still queued, and onHandleIntent does nothing with it.
        if (intent != null && "com.ExampleArtist.music.Audio540877.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistStore != null) {
                this.playlistStore.state = Playlist.Store.State.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            String filename;
            if ("com.ExampleArtist.music.Audio540877.PlaylistManager.action.LOAD".equals(action)) {
                Playlist playlist;
                setStatus(PlaylistState.LOADING);
                filename = intent.getStringExtra("com.ExampleArtist.music.PlaylistManager.extra.FILENAME");
                // defaults to one day
                long maxAgeMillisecs = intent.getLongExtra("com.ExampleArtist.music.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // For a null filename the error broadcast carries no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistState.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked after the load returns, because the main thread may
                    // flag the store while loading runs. A cancelled request reports an error even
                    // if a playlist was read.
                    if (this.cancelled || ((this.playlistStore != null && this.playlistStore.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled()))) {
                        setStatus(PlaylistState.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.ExampleArtist.music.Audio540877.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // lastPlaylist is set before the broadcast goes out, so receivers
                            // calling getLastPlaylist see the new playlist.
                            lastPlaylist = playlist;
                            broadcastIntent.putExtra("com.ExampleArtist.music.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.ExampleArtist.music.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.lbm.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.ExampleArtist.music.Audio540877.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is the one loadPlaylist set (STALE, NOT_FOUND or
                        // ERROR_LOADING), so receivers can tell why nothing loaded.
                        broadcastIntent.putExtra("com.ExampleArtist.music.PlaylistManager.extra.STATUS", this.status.name());
                        broadcastIntent.putExtra("com.ExampleArtist.music.PlaylistManager.extra.FILENAME", filename);
                        this.lbm.sendBroadcast(broadcastIntent);
                    }
                }
            } else if ("com.ExampleArtist.music.Audio540877.PlaylistManager.action.EXPAND".equals(action)) {
                Playlist playlist;
                setStatus(PlaylistState.EXPANDING);
                // The playlist is read once into a local, so a concurrent setLastPlaylist cannot
                // change what this request expands.
                Playlist unexpanded = lastPlaylist;
                if (unexpanded != null) {
                    String unexpandedId = unexpanded.id;
                    // These are ids of string-array resources that supply the files, titles,
                    // descriptions and track types given to the expander.
                    int filesResId = intent.getIntExtra("com.ExampleArtist.music.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.ExampleArtist.music.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.ExampleArtist.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.ExampleArtist.music.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.ExampleArtist.music.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test when the flag is set; savePlaylist then
                    // reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.ExampleArtist.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (this.cancelled) {
                        setStatus(PlaylistState.CANCELLED_EXPANDING);
                        playlist = null;
                        broadcastError(null, unexpanded.id);
                    } else {
                        playlist = null;
                        if (unexpanded != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // The expander is stored in the field before it runs, so
                                // onStartCommand and onDestroy can cancel it.
                                this.playlistExpander = new Playlist.Expander(unexpanded.id, unexpanded.title);
                                if (this.playlistExpander != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    // Metadata is copied from the source playlist; only the tracks
                                    // come from the resources.
                                    this.playlistExpander.description = unexpanded.description;
                                    this.playlistExpander.category = unexpanded.category;
                                    this.playlistExpander.author = unexpanded.author;
                                    this.playlistExpander.artwork = unexpanded.artwork;
                                    playlist = this.playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // A cancelled expander takes precedence over any playlist it built.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        setStatus(PlaylistState.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedId);
                    } else if (playlist != null) {
                        setStatus(PlaylistState.EXPANDED);
                        // AudioService receives the playlist as it was before expansion.
                        AudioService.onPlaylistExpanded(unexpanded);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.ExampleArtist.music.Audio540877.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            lastPlaylist = playlist;
                            broadcastIntent.putExtra("com.ExampleArtist.music.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.lbm.sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the EXPANDED broadcast. Its SAVING, then SAVED or
                        // ERROR_SAVING status replaces EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistState.ERROR_EXPANDING);
                        broadcastError(null, unexpandedId);
                    }
                } else {
                    // Without a last playlist there is nothing to expand, so the error broadcast
                    // carries neither a filename nor an id.
                    setStatus(PlaylistState.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.ExampleArtist.music.Audio540877.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistState.SAVING);
                // Saves whatever lastPlaylist holds; a null playlist or filename ends in
                // ERROR_SAVING.
                savePlaylist(lastPlaylist, intent.getStringExtra("com.ExampleArtist.music.PlaylistManager.extra.FILENAME"));
            } else if ("com.ExampleArtist.music.Audio540877.PlaylistManager.action.CANCEL".equals(action)) {
            }
        }
    }

    /**
     * Returns a playlist only when it was read and is fresh; otherwise it returns null and leaves
     * the reason in the status. The store is kept in the field so cancellation can reach it during
     * load.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        PlaylistState loadingFlag = null;
        this.playlistStore = new Playlist.Store();
        if (this.playlistStore != null) {
            try {
                // The clock is read before loading, so the time spent reading does not count
                // toward the playlist's age.
                long now = System.currentTimeMillis();
                this.playlistStore.load(this, filename);
                if (!(this.playlistStore.isCancelled() || this.playlistStore.state == Playlist.Store.State.FAILED)) {
                    // Example: with a one-day limit, a timestamp 25 hours old gives an age above
                    // the limit, so the result is STALE and null. A timestamp in the future gives
                    // a negative age, which is also stale.
                    long age = now - this.playlistStore.timestamp;
                    // a stored playlist older than the allowed age, or dated in the future, is stale
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        loadingFlag = PlaylistState.STALE;
                    } else {
                        playlist = new Playlist(this.playlistStore, this);
                        setStatus(PlaylistState.FRESH);
                        // AudioService is notified here, before onHandleIntent checks for a cancel
                        // that arrived during the load.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (this.playlistStore.state == Playlist.Store.State.FAILED) {
                    loadingFlag = PlaylistState.ERROR_LOADING;
                }
            } catch (FileNotFoundException ex) {
                // A missing file gets its own NOT_FOUND status; any other I/O error becomes
                // ERROR_LOADING.
                loadingFlag = PlaylistState.NOT_FOUND;
            } catch (IOException ex2) {
                ex2.printStackTrace();
                loadingFlag = PlaylistState.ERROR_LOADING;
            }
            // On success the status is already FRESH. A cancelled store sets no flag and leaves
            // the status as it was.
            if (loadingFlag != null) {
                setStatus(loadingFlag);
            }
        }
        return playlist;
    }

    /**
     * Each call sends exactly one broadcast: either PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistState.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistState.SAVING);
        // The store is placed in the field, but onDestroy leaves it alone while the status is
        // SAVING.
        playlistStore = new Playlist.Store(playlist);
        if (playlistStore == null) {
            return;
        }

        try {
            DataOutputStream output = null;
            playlistStore.state = Playlist.Store.State.SAVING;
            try {
                // openFileOutput with MODE_PRIVATE writes to the app's private files directory and
                // replaces any existing file of that name.
                output = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
                this.playlistStore.write(output);
                playlistStore.state = Playlist.Store.State.DONE;
            } catch (IOException ex) {
                // The store is marked FAILED, and the exception is rethrown so the outer catch
                // reports ERROR_SAVING after the stream is closed.
                playlistStore.state = Playlist.Store.State.FAILED;
                throw ex;
            } finally {
                if (output != null) {
                    try {
                        // Close runs even if flush throws. An IOException from either one also
                        // reaches the outer catch.
                        output.flush();
                    } finally {
                        output.close();
                    }
                }
            }

            // The success path returns here, so the error reporting at the end of the method runs
            // only after a caught IOException.
            setStatus(PlaylistState.SAVED);
            Intent bi = new Intent();
            bi.setAction("com.ExampleArtist.music.Audio540877.PlaylistManager.broadcast.PLAYLIST_SAVED");
            bi.addCategory(Intent.CATEGORY_DEFAULT);
            bi.putExtra("com.ExampleArtist.music.PlaylistManager.extra.FILENAME", filename);
            this.lbm.sendBroadcast(bi);
            return;
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        setStatus(PlaylistState.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The STATUS extra is taken from the field, so callers set the status first. The filename and
     * id extras are left out when null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent bi = new Intent();
        bi.setAction("com.ExampleArtist.music.Audio540877.PlaylistManager.broadcast.ERROR");
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra("com.ExampleArtist.music.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            bi.putExtra("com.ExampleArtist.music.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            bi.putExtra("com.ExampleArtist.music.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.lbm.sendBroadcast(bi);
    }

    /**
     * This can be called from any component. It returns UNKNOWN when no status has been stored
     * yet.
     */
    static PlaylistState getStatus(ContextWrapper cw) {
        PlaylistState playlistStatus = PlaylistState.UNKNOWN;
        SharedPreferences settings = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(PREFS_STATUS)) {
            playlistStatus = PlaylistState.valueOf(settings.getString(PREFS_STATUS, PlaylistState.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    /**
     * commit writes synchronously on the calling thread, so the stored status is in place before
     * the next step runs.
     */
    private void setStatus(PlaylistState status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * EXPANDING counts as loading here and as busy in isBusy.
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistState status = getStatus(cw);
        if (status == PlaylistState.LOADING || status == PlaylistState.EXPANDING) {
            return true;
        }
        return false;
    }

    static boolean isBusy(ContextWrapper cw) {
        PlaylistState status = getStatus(cw);
        if (status == PlaylistState.SAVING || status == PlaylistState.EXPANDING) {
            return true;
        }
        return false;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return getStatus(cw) == PlaylistState.EXPANDING;
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    /**
     * Lets callers supply the playlist that a later EXPAND or SAVE works on.
     */
    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * The action and broadcast names in this class start with this prefix; the extra keys use a
     * different one.
     */
    public static String getActionPrefix() {
        return "com.ExampleArtist.music.Audio540877.PlaylistManager.";
    }
}
