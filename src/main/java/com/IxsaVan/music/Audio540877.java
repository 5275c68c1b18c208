/*
 * Drives the screen from local broadcasts and one bound service. onCreate sets up the list,
 * registers two receivers, starts and binds AudioCacheService, and only then asks
 * Audio540877_PlaylistManager to load the saved playlist, so the result finds a receiver waiting.
 * If no playlist can be loaded, the playlist receiver builds one from resources and asks the
 * manager to expand it; the manager's later broadcasts bring the playlist to the list. Cache
 * broadcasts and the service connection only redraw rows, which read their status from the service
 * each time. The trackInfo fields are shared state: the static helpers and the listener classes
 * set them, then copy them into the dialog 2 view.
 */
package com.IxsaVan.music;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * Lists the artist's playlist with each track's cache status. A long press downloads a track into
 * the cache, or deletes its cached copy; a tap shows the track's info in dialog 2, with dialog 3
 * showing while it is fetched.
 */
public class Audio540877 extends Activity {
    /**
     * PLAYLIST_FILE names the private file that is loaded at start and written after expanding.
     * CACHE_FILE is passed to the cache service once it connects.
     */
    static final String PLAYLIST_FILE = "playlist";
    static final String CACHE_FILE = "audio_cache";
    /**
     * These prefixes are joined to event names to make exact action strings. A receiver only sees
     * actions that match these strings letter for letter.
     */
    private static final String MANAGER = "com.ExampleArtist.music.Audio540877.PlaylistManager.";
    private static final String MANAGER_EXTRA = "com.ExampleArtist.music.PlaylistManager.extra.";
    private static final String CACHE_BROADCAST = "com.example.music.AudioCache.broadcast.";

    /** The status page of the last stream whose metadata could not be read. */
    String lastBadHtml;
    /**
     * The text of dialog 2. Each field starts empty, not null, so an unset line shows blank after
     * its label. Setting a field does not change the screen until updateTrackInfoViews copies the
     * fields into the views.
     */
    String trackInfoTitle = "";
    String trackInfoArtist = "";
    String trackInfoAlbum = "";
    String trackInfoYear = "";
    String trackInfoShoutcast = "";
    String trackInfoDescription = "";
    boolean showingTrackInfo;
    /**
     * Inflated once and kept, so the dialog built by onCreateDialog and every later refill use the
     * same views.
     */
    private View trackInfoView;
    /**
     * Null until onServiceConnected and again after a disconnect. Every use checks for null; until
     * then rows show an empty status and long presses are ignored.
     */
    private AudioCacheService cacheService;
    private ArrayAdapter<AudioItem> adapter;
    /**
     * Created with the activity on the main thread. Work posted here from the worker thread in
     * getTrackInfo therefore runs where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Assumes the binder is the ServiceBinder that AudioCacheService returns from binding;
            // getService gives the running instance.
            cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
            cacheService.setCurrentFile(CACHE_FILE, true);
            // Rows drawn before the connection showed an empty status; redrawing them now fills it
            // in.
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    /**
     * A playlist that is not loaded is expanded from the resources and saved, so that the next
     * start loads it.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only PLAYLIST_NOT_LOADED starts an expansion. PLAYLIST_LOADED and PLAYLIST_EXPANDED
            // both show whatever the manager holds as its last playlist.
            if ((MANAGER + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                expandPlaylist();
            } else {
                showPlaylist(Audio540877_PlaylistManager.getLastPlaylist());
            }
        }
    };

    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("com.example.music.extra.ERROR_MESSAGE");
            // Only an ERROR that carries a message shows a toast. Every cache broadcast still
            // redraws the rows, since any of them can change a track's status.
            if ((CACHE_BROADCAST + "ERROR").equals(intent.getAction()) && message != null) {
                Toast.makeText(Audio540877.this, message, Toast.LENGTH_LONG).show();
            }
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // getView reuses convertView when the list offers one and inflates R.layout.track
        // otherwise. Title and status are set every time, because a recycled row still holds
        // another track's text.
        adapter = new ArrayAdapter<AudioItem>(this, R.layout.track) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.track, parent, false);
                AudioItem item = getItem(position);
                ((TextView) row.findViewById(R.id.track_title)).setText(item.title);
                ((TextView) row.findViewById(R.id.track_status)).setText(cacheStatus(item));
                return row;
            }
        };
        ListView tracks = (ListView) findViewById(R.id.tracks);
        tracks.setAdapter(adapter);
        tracks.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                getTrackInfo(adapter.getItem(position));
            }
        });
        tracks.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning false leaves the long press unhandled, so nothing is toggled before
                // the service connects.
                if (cacheService == null) {
                    return false;
                }
                String file = adapter.getItem(position).file;
                if (cacheService.isCached(file)) {
                    cacheService.deleteCached(file);
                } else {
                    cacheService.startDownload(file);
                }
                // Redraws at once so the row shows the status that the delete or download request
                // has just set.
                adapter.notifyDataSetChanged();
                return true;
            }
        });
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        // Each filter matches prefix plus event for each listed event. For example, the cache
        // filter accepts five actions that all start with CACHE_BROADCAST.
        lbm.registerReceiver(playlistReceiver, filter(MANAGER + "broadcast.", "PLAYLIST_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_NOT_LOADED"));
        lbm.registerReceiver(cacheReceiver, filter(CACHE_BROADCAST, "STATUS_CHANGE", "DOWNLOADED", "DELETED", "LOADED", "ERROR"));
        // The service is started as well as bound, so it keeps running after unbindService in
        // onDestroy; binding gives the instance that cacheService holds.
        startService(new Intent("com.example.music.AudioCache.action.START", null, this, AudioCacheService.class));
        bindService(new Intent(this, AudioCacheService.class), connection, BIND_AUTO_CREATE);
        startService(Audio540877_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        // Undoes onCreate's registrations and binding, so no receiver or connection callback
        // reaches a destroyed activity.
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        lbm.unregisterReceiver(playlistReceiver);
        lbm.unregisterReceiver(cacheReceiver);
        unbindService(connection);
        super.onDestroy();
    }

    /**
     * Adds CATEGORY_DEFAULT because the shown senders add it to their broadcasts, and an intent
     * only matches a filter that holds all of its categories.
     */
    static IntentFilter filter(String prefix, String... events) {
        IntentFilter filter = new IntentFilter();
        for (String event : events) {
            filter.addAction(prefix + event);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    /**
     * Picks an entry of R.array.cache_states by CacheState ordinal, so the array must list one
     * label per state in enum order. A cached item shows DOWNLOADED whatever its status. Example:
     * an uncached item in QUEUED has ordinal 1 and gets the second entry. A file the service does
     * not know gets a blank item, which is READY and shows the first entry.
     */
    private String cacheStatus(AudioItem item) {
        if (cacheService == null) {
            return "";
        }
        CacheItem cacheItem = cacheService.getItem(item.file);
        CacheItem.CacheState state = cacheItem.cached ? CacheItem.CacheState.DOWNLOADED : cacheItem.status;
        return getResources().getStringArray(R.array.cache_states)[state.ordinal()];
    }

    private void expandPlaylist() {
        // The header is built from string resources and set as the last playlist before any tracks
        // exist. The four array ids below list the tracks index by index.
        Playlist.Expander header = new Playlist.Expander(getString(R.string.playlist_id), getString(R.string.playlist_title));
        header.description = getString(R.string.playlist_description);
        header.category = getString(R.string.playlist_category);
        header.author = getString(R.string.playlist_author);
        header.artwork = getString(R.string.playlist_artwork);
        Audio540877_PlaylistManager.setLastPlaylist(header.build());
        Intent expand = new Intent(MANAGER + "action.EXPAND", null, this, Audio540877_PlaylistManager.class);
        expand.putExtra(MANAGER_EXTRA + "FILES_RES_ID", R.array.playlist_files);
        expand.putExtra(MANAGER_EXTRA + "TITLES_RES_ID", R.array.playlist_titles);
        expand.putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
        expand.putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
        // The file written after expanding is the same PLAYLIST_FILE that onCreate asks to load.
        expand.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE);
        expand.putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(expand);
    }

    private void showPlaylist(Playlist playlist) {
        ((TextView) findViewById(R.id.playlist_title)).setText(playlist.title);
        ((ImageView) findViewById(R.id.artwork)).setImageResource(
                getResources().getIdentifier(playlist.artwork, "drawable", getPackageName()));
        // Clearing and adding replace every row; the adapter notifies the list itself.
        adapter.clear();
        adapter.addAll(playlist.items);
    }

    /**
     * A stream's song comes from its server's status page, a cached file's artist, album and year
     * from its ID3v1 tag; a file that is not cached shows its title and description only.
     */
    private void getTrackInfo(final AudioItem item) {
        // Dialog 3 is shown first. On the cached path, CachedTrackInfoListener removes it before
        // showing dialog 2; showTrackInfo does the same.
        showDialog(3);
        // The track type is checked before the cache, so a track of type shoutcast is never read
        // from a cached file.
        if ("shoutcast".equals(item.type)) {
            new TrackMetadataLoader(new ShoutcastInfoListener(this, item)).load(item.file);
        } else if (cacheService != null && cacheService.isCached(item.file)) {
            final String path = cacheService.getCachePath(item.file);
            final SongInfoListener listener = new CachedTrackInfoListener(this, item);
            // SongInfo.read does file I/O, so it runs on a new thread. The path is read from the
            // service on the main thread before the thread starts. Both the result and an
            // IOException are posted back to the handler, so the listener and the error runnable
            // run on the main thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final SongInfo songInfo = SongInfo.read(path);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onSongInfo(songInfo);
                            }
                        });
                    } catch (IOException e) {
                        handler.post(new ShowTrackInfoError(Audio540877.this));
                    }
                }
            }).start();
        } else {
            // Posted instead of run at once, so it runs after this tap's handling, which has
            // already shown dialog 3.
            handler.post(new ShowUncachedTrackInfo(this, item));
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The activity calls onCreateDialog only the first time an id is shown after a
        // removeDialog. Dialog 2 is filled before it is created, and later showings reuse it,
        // which is why every path refills the views before showDialog(2). Dialog 3 is removed
        // after each use, so it is built again for each tap.
        if (id == 2) {
            fillTrackInfoViews(this);
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Used for streams. Title and description come from the audio item and the stream line from
     * the metadata's song title. Artist, album and year stay blank after the clear.
     */
    static void showTrackInfo(Audio540877 activity, AudioItem audioItem, TrackMetadata trackMetadata) {
        activity.removeDialog(3);
        clearTrackInfo(activity);
        activity.trackInfoTitle = audioItem.title;
        activity.trackInfoShoutcast = trackMetadata.songTitle;
        activity.trackInfoDescription = audioItem.description;
        activity.showingTrackInfo = true;
        fillTrackInfoViews(activity);
        activity.showDialog(2);
    }

    /**
     * Resets all six fields, so nothing from the previous track appears in the next dialog.
     */
    static void clearTrackInfo(Audio540877 activity) {
        activity.trackInfoTitle = "";
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = "";
    }

    /**
     * Makes the track-info views when there are none, then fills them from the fields.
     */
    static void fillTrackInfoViews(Audio540877 activity) {
        if (activity.trackInfoView == null) {
            // Inflated with no parent because the view becomes the dialog's content through
            // setView.
            activity.trackInfoView = activity.getLayoutInflater().inflate(R.layout.track_info, null);
        }
        updateTrackInfoViews(activity);
    }

    /**
     * Does nothing until the view exists. Each line except the description is formatted through
     * its string resource with the field as its argument.
     */
    static void updateTrackInfoViews(Audio540877 activity) {
        View view = activity.trackInfoView;
        if (view != null) {
            ((TextView) view.findViewById(R.id.info_title)).setText(activity.getString(R.string.info_title, activity.trackInfoTitle));
            ((TextView) view.findViewById(R.id.info_artist)).setText(activity.getString(R.string.info_artist, activity.trackInfoArtist));
            ((TextView) view.findViewById(R.id.info_album)).setText(activity.getString(R.string.info_album, activity.trackInfoAlbum));
            ((TextView) view.findViewById(R.id.info_year)).setText(activity.getString(R.string.info_year, activity.trackInfoYear));
            ((TextView) view.findViewById(R.id.info_shoutcast)).setText(activity.getString(R.string.info_shoutcast, activity.trackInfoShoutcast));
            ((TextView) view.findViewById(R.id.info_description)).setText(activity.trackInfoDescription);
        }
    }
}
