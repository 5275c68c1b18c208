/*
 * Keeps an in-memory map of downloaded audio entries for one current cache file, starts downloads,
 * loads and saves that map through helper services, and reports results to the app over local
 * broadcasts. Public calls such as download, deleteCached and the onStartCommand actions start
 * work in other services. Four inner receivers react to those services' broadcasts by updating the
 * map, a set of pending URLs and a counter of active downloads. When the counter falls back to
 * zero, the map is saved if it changed since the last completed save, and the service leaves the
 * foreground. Maps pass between services by filename through a static registry (putCache and
 * getCache), and the loading and saving filename fields stop a second request for the same file
 * while one is in flight.
 */
package com.IxsaVan.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheEventListener
{
    /**
     * Static registry from cache filename to map, shared by every instance of the service.
     * putCache creates it on first use, so it is null until a map is first registered, and
     * getCache returns null in that case. startSave registers the map here before starting the
     * saver, which is sent only the filename.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Name of the cache file that the map in cache belongs to. The downloader receiver compares it
     * with each broadcast's AUDIO_CACHE_FILENAME extra to decide whether the event concerns this
     * map. It is empty until setCurrentFile runs.
     */
    String currentFile = "";

    android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Set by every status change in statusCallback; isCacheStale compares it with lastSaveTime.
     */
    private long lastAccessTime;
    /**
     * Set only when the saver reports SAVED for the file being saved.
     */
    private long lastSaveTime;

    /**
     * Incremented once for each download that download() actually starts. Each terminal handler
     * decrements it, clamps it at zero, and at zero saves a stale map and removes the foreground
     * notification.
     */
    private int activeDownloads;
    /**
     * Filename of the load in flight, or empty. load() refuses a second request for the same name
     * until a loader broadcast clears it.
     */
    private String loadingFilename;
    /**
     * Filename of the save in flight, or empty. startSave drops a request for the same name, and
     * the saver receiver acts only on broadcasts that match it.
     */
    private String savingFilename;
    /**
     * Loaded by the saver receiver once the save in flight ends, whether it succeeded, was
     * cancelled or failed. It is then cleared.
     */
    private String queuedFilename = "";
    /**
     * URIs whose downloads are in progress, kept as null rather than an empty set. Every removal
     * sets it to null after the last element goes, addPendingUrl recreates it, and isPending
     * treats null as empty.
     */
    private Set<String> pendingUrls;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Installed on every map this service adopts, so a deletion done inside the map becomes a
     * DELETED broadcast or an error broadcast that carries the localized message with the path.
     */
    private AudioCacheMap.CacheDeleteCallback deleteCallback = new AudioCacheMap.CacheDeleteCallback() {
        @Override
        public final void onDeleted(String key, String path, boolean deleted) {
            if (deleted) {
                AudioCacheService.this.broadcastDeleted(key, path);
            } else {
                AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }

        }
    };

    /**
     * Starting map for a new instance. onCreate attaches statusCallback to it, and setCurrentFile
     * or mergeCache may replace it.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteCallback);

    /**
     * Handles results from AudioCacheUpdater, which the downloader receiver starts to record a
     * download into a cache file other than the current one. A URI that is pending here was
     * counted in activeDownloads, so its terminal event must also lower the counter.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.music.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.example.music.extra.KEY");
                boolean hasUri = uri != null && uri.length() > 0;
                if (hasUri) {
                    String path = intent.getStringExtra("com.example.music.extra.PATH");
                    // The autoplay intent is fired whether or not the URI is pending. A cancelled
                    // PendingIntent is ignored, and the rest of the handler still runs.
                    if (intent.getBooleanExtra("com.example.music.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.music.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {

                            }
                        }
                    }
                    // Only a pending download was counted, so only it lowers the counter. A
                    // non-pending URI still gets a DOWNLOADED broadcast, so listeners learn that
                    // the file exists.
                    if (AudioCacheService.this.isPending(uri)) {
                        if (AudioCacheService.this.pendingUrls != null) {
                            AudioCacheService.this.pendingUrls.remove(uri);
                            if (AudioCacheService.this.pendingUrls.isEmpty())
                                AudioCacheService.this.pendingUrls = null;
                        }
                        AudioCacheService.this.broadcastDownloaded(uri, path);
                        --AudioCacheService.this.activeDownloads;
                        // Example: with one download running, the counter goes from 1 to 0, a
                        // stale map is saved, and stopForeground(true) also removes the progress
                        // notification.
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveCurrent();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        AudioCacheService.this.broadcastDownloaded(uri, path);
                    }
                }
            } else if ("com.example.music.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.example.music.extra.KEY");
                boolean hasUri = uri != null && uri.length() > 0;
                // A cancelled update only releases the pending slot; no broadcast is sent for it.
                if (hasUri && AudioCacheService.this.isPending(uri)) {
                    if (AudioCacheService.this.pendingUrls != null) {
                        AudioCacheService.this.pendingUrls.remove(uri);
                        if (AudioCacheService.this.pendingUrls.isEmpty())
                            AudioCacheService.this.pendingUrls = null;
                    }
                    --AudioCacheService.this.activeDownloads;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveCurrent();
                        AudioCacheService.this.stopForeground(true);
                    }
                }

            } else if ("com.example.music.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.example.music.extra.KEY");
                boolean hasUri = uri != null && uri.length() > 0;
                if (hasUri && AudioCacheService.this.isPending(uri)) {
                    if (AudioCacheService.this.pendingUrls != null) {
                        AudioCacheService.this.pendingUrls.remove(uri);
                        if (AudioCacheService.this.pendingUrls.isEmpty())
                            AudioCacheService.this.pendingUrls = null;
                    }
                    --AudioCacheService.this.activeDownloads;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveCurrent();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Handles FileDownloader events. An event is taken when its AUDIO_CACHE_FILENAME extra names
     * the current file, or when its URI is already a key in the current map. The branches below
     * are separate ifs, but an action string matches at most one of them.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String filename = intent.getStringExtra("com.example.music.extra.AUDIO_CACHE_FILENAME");
            // A null extra makes isCurrent false, so the event is then judged only by whether the
            // current map holds the URI.
            boolean isCurrent = filename != null && filename.equals(currentFile);

            if ("com.example.music.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.music.extra.FROM_URI");
                boolean hasFromUri = fromUri != null && fromUri.length() > 0;
                // Marks the URI pending and DOWNLOADING, so a later terminal event for it passes
                // the isPending checks.
                if (hasFromUri && (isCurrent || cache.contains(fromUri))) {
                    String to = intent.getStringExtra("com.example.music.extra.TO_PATH");
                    cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    addPendingUrl(fromUri);
                    broadcastDownloading(fromUri, to);
                }
            }
            if ("com.example.music.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.music.extra.FROM_URI");
                boolean hasFromUri = fromUri != null && fromUri.length() > 0;
                if (hasFromUri) {
                    if (isCurrent || cache.contains(fromUri)) {

                        String to = intent.getStringExtra("com.example.music.extra.TO_PATH");
                        // The cached flag is set before the status. The status change goes through
                        // statusCallback, so the map also becomes stale.
                        cache.setCached(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                        if (intent.getBooleanExtra("com.example.music.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.music.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {

                                }
                            }
                        }
                        // Computed before the URI is removed from pendingUrls, because after the
                        // removal isPending would report false and the counter would not drop.
                        boolean isActiveDownload = isCurrent || isPending(fromUri);

                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        broadcastDownloaded(fromUri, to);
                        if (isActiveDownload) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs even when the block above also handled the event, because the current
                    // map can hold a URI whose download was started for another cache file.
                    if (!isCurrent) {
                        // The download belongs to another cache file: let the updater record it there
                        String to = intent.getStringExtra("com.example.music.extra.TO_PATH");
                        // The updater needs all three values to record the download, so an event
                        // missing any of them is dropped.
                        boolean validUris = filename != null && !filename.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() &&
                                to != null && !to.isEmpty();
                        if (validUris) {
                            // Copies every extra of the original broadcast, including the autoplay
                            // values, and then sets the three keys the updater reads. It is
                            // started as a foreground service.
                            Intent updateIntent = new Intent("com.example.music.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra("com.example.music.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.example.music.extra.KEY", fromUri);
                            updateIntent.putExtra("com.example.music.extra.PATH", to);
                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            if ("com.example.music.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.example.music.extra.FROM_URI");
                boolean hasUri = uri != null && uri.length() > 0;
                if (hasUri && (isCurrent || cache.contains(uri))) {
                    // Missing byte counts default to 0. The values are cast to int for the
                    // progress bar; for example, 512 of 2048 bytes shows a bar a quarter full.
                    long progress = intent.getLongExtra("com.example.music.extra.PROGRESS_BYTES", 0L);
                    long total = intent.getLongExtra("com.example.music.extra.TOTAL_BYTES", 0L);
                    String path = intent.getStringExtra("com.example.music.extra.TO_PATH");
                    // Only the last path segment is shown, so "/data/music/song.mp3" appears as
                    // "song.mp3".
                    if (path != null)
                        path = fileName(path);
                    else
                        path = "";
                    Notification notification = getNotificationBuilder()
                            .setContentText(path)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    // Uses the same notification id that download passes to startForeground, so it
                    // updates the foreground notification instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("com.example.music.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.example.music.extra.FROM_URI");
                boolean hasUri = uri != null && uri.length() > 0;
                if (hasUri && (isCurrent || cache.contains(uri))) {
                    cache.setStatus(uri, CacheItem.CacheState.CANCELLED);
                    // A download for the current file counts as active even when it is not
                    // pending, so the counter still drops for it; the clamp keeps it at zero or
                    // above.
                    if (isCurrent || isPending(uri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(uri);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.example.music.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.example.music.extra.FROM_URI");
                boolean hasUri = uri != null && uri.length() > 0;
                if (hasUri && (isCurrent || cache.contains(uri))) {
                    cache.setStatus(uri, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.example.music.extra.ERROR_MESSAGE");
                    // Listeners get the downloader's message when there is one; otherwise they get
                    // a plain error broadcast with an empty FILE extra.
                    if (errorMessage != null && errorMessage.length() > 0)
                        broadcastErrorMessage(errorMessage);
                    else
                        broadcastError();
                    if (isCurrent || isPending(uri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(uri);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Handles saver results. A broadcast for a file other than savingFilename is ignored, so a
     * stale result cannot end the current save. Each outcome clears savingFilename before a queued
     * file is loaded.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.music.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.example.music.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Marks the time of the save, so isCacheStale stays false until the next
                    // status change.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        // load clears queuedFilename itself when the names match; the assignment
                        // after it covers the case where load skipped the request because the file
                        // was already loading.
                        load(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.example.music.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.music.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        load(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.example.music.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.music.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        load(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Handles loader results. A result with MERGE_AND_DELETE set is folded into the current map by
     * mergeCache. Any other result is adopted only when it is for the current file, and a result
     * for a file that is no longer current just clears the loading marker.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.music.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.example.music.extra.FILENAME");
                boolean hasFilename = filename != null && filename.length() > 0;
                if (hasFilename) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.example.music.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // mergeCache refuses the current file, and it refuses a name with no
                        // registered map; in either case no LOADED broadcast is sent.
                        if (mergeCache(AudioCacheService.this, filename)) {
                            lastAccessTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFile)) {
                        // Looks up the loaded map under this name and merges the in-memory entries
                        // into it. If no map is registered, setCurrentFile calls load again, but
                        // loadingFilename still equals filename at that point, so the repeat is
                        // skipped and no loop forms.
                        setCurrentFile(filename, true);
                        if (filename.equals(queuedFilename))
                            queuedFilename = "";
                        lastAccessTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Cleared only after setCurrentFile, for the reason traced above.
                        loadingFilename = "";
                    } else if (filename.equals(loadingFilename)) {
                        loadingFilename = "";
                    }
                }
            } else if ("com.example.music.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.music.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.example.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.example.music.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.music.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // With MERGE_AND_DELETE set, the missing file is remembered in preferences, so
                    // isNotFound reports it later. loadingFilename is left untouched in this case.
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.example.music.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.music.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.music.extra.MERGE_AND_DELETE", false);
                // Errors from a merge load are ignored; only a failed plain load of the file being
                // loaded is reported.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * A null map removes the entry for that name, and a null or empty filename is ignored.
     */
    public static void putCache(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Reads the flag that markNotFound writes under the key "notfound_" plus the filename, in this
     * service's private preferences. An empty name always reports false.
     */
    static boolean isNotFound(Context context, String filename) {
        boolean notFound = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null)
                notFound = prefs.getBoolean("notfound_" + filename, false);
        }
        return notFound;
    }

    /**
     * Installed on every adopted map. Each status change marks the map stale, sends a
     * STATUS_CHANGE broadcast with the status name and key, and is passed on to statusListener
     * when one is set.
     */
    private CacheEventListener.CacheStatusListener statusCallback = new CacheEventListener.CacheStatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState status) {
            lastAccessTime = System.currentTimeMillis();

            Intent broadcast = new Intent();
            broadcast.setAction("com.example.music.AudioCache.broadcast.STATUS_CHANGE");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.example.music.extra.STATUS", status.name());
            broadcast.putExtra("com.example.music.extra.FILE", key);
            broadcastManager.sendBroadcast(broadcast);
            if (statusListener != null)
                statusListener.onStatusChanged(key, status);
        }
    };
    private CacheEventListener.CacheStatusListener statusListener;

    /**
     * Sets the flag that isNotFound reads. A null or empty name writes nothing, and apply stores
     * the value asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null) {
            if (filename.length() > 0) {
                SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null) {
                    SharedPreferences.Editor editor = prefs.edit();
                    if (editor != null) {
                        editor.putBoolean("notfound_" + filename, true);
                        editor.apply();
                    }
                }
            }
        }
    }

    private boolean isCacheStale() {
        // Both times start at 0, so a new service has nothing stale to save until the first status
        // change after its last completed save.
        return lastAccessTime > lastSaveTime;
    }

    // Takes over a cache loaded from another file, merges the current entries into it and deletes that file
    private static boolean mergeCache(AudioCacheService audioService, String fileMerge) {
        // The current file is excluded because this method deletes the file it merges, which would
        // remove the file backing the current map.
        boolean isMergeable = fileMerge != null && fileMerge.length() > 0 && !fileMerge.equals(audioService.currentFile);
        if (isMergeable) {
            AudioCacheMap merge = getCache(fileMerge);
            if (merge != null) {
                if (merge != null) {
                    // The adopted map takes this service's callbacks, so its later deletions and
                    // status changes reach this service.
                    merge.deleteCallback = audioService.deleteCallback;
                    merge.statusCallback = audioService.statusCallback;
                    if (merge != audioService.cache && audioService.cache != null)
                        merge.merge(audioService.cache);
                    audioService.cache = merge;
                    AudioCacheService.putCache(audioService.currentFile, audioService.cache);
                }
                // getFileStreamPath resolves the name inside the app's private files directory.
                // The delete runs asynchronously and its result is not used.
                File mergeFile = audioService.getFileStreamPath(fileMerge);
                String path = mergeFile.getAbsolutePath();
                if (mergeFile.exists()) {
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onResult(boolean isSuccess) {}
                    });
                    deleteTask.execute(path);
                }
                // Flags the merged name as not found and drops it from the registry, so later
                // lookups of that name return null.
                markNotFound(audioService, fileMerge);
                if (fileMerge != null && fileMerge.length() > 0 && cacheMaps != null)
                    cacheMaps.remove(fileMerge);
                return true;
            }
        }
        return false;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused for the download notification and every progress update, so
        // download resets the content text to clear a previous file name. setOnlyAlertOnce keeps
        // the many progress updates from alerting again. The "audio_cache" channel is created in
        // onCreate.
        if (notificationBuilder == null) {
            String channelId = "audio_cache";
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), channelId)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    private void addPendingUrl(String uri) {
        // ArraySet ignores duplicates, so a URI marked pending twice is removed by a single
        // terminal event.
        if (pendingUrls == null)
            pendingUrls = new android.support.v4.util.ArraySet<>();
        pendingUrls.add(uri);
    }

    final void broadcastCancelled(String filename) {
        // Each broadcast helper sends through LocalBroadcastManager, so only receivers inside this
        // app process get it, and each adds CATEGORY_DEFAULT.
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.music.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.music.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.music.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Marks an error that is not tied to one key.
        broadcast.putExtra("com.example.music.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDeleted(String key, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.music.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.music.extra.FROM_URI", key);
        broadcast.putExtra("com.example.music.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDownloaded(String key, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.music.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.music.extra.FROM_URI", key);
        broadcast.putExtra("com.example.music.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDownloading(String key, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.music.AudioCache.broadcast.DOWNLOADING");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.music.extra.FROM_URI", key);
        broadcast.putExtra("com.example.music.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastErrorMessage(String key, String message) {
        // Variant that also names the key the error belongs to; the one-argument overload below
        // omits the FILE extra.
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.music.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.music.extra.ERROR_MESSAGE", message);
        broadcast.putExtra("com.example.music.extra.FILE", key);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastErrorMessage(String message) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.music.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.music.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.music.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.music.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.music.AudioCache.broadcast.SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.music.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    // Last path segment, split on '/' or else '\'
    private static String fileName(String path) {
        if (path != null) {
            int lastSlash = path.lastIndexOf('/');
            if (lastSlash < 0)
                lastSlash = path.lastIndexOf('\\');
            // '/' is tried first and '\' only when there is no '/'. "C:\music\a.mp3" gives
            // "a.mp3", a path with no separator is returned unchanged, and null gives "".
            if (lastSlash >= 0)
                return path.substring(lastSlash + 1);
        } else {
            return "";
        }
        return path;
    }

    final boolean isPending(String uri) {
        return pendingUrls != null && uri != null && pendingUrls.contains(uri);
    }

    final void load(String filename) {
        // Skipped when the same file is already loading. Loading a different file replaces
        // loadingFilename, and a loader result for the older name is then handled as a file that
        // is no longer current.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.example.music.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(queuedFilename))
                queuedFilename = "";
        }
    }

    final void save(String filename) {
        // Saves the current map under whatever name is given, which does not have to be
        // currentFile.
        startSave(filename, cache);
    }

    private void saveCurrent() {
        // Saves only when a status change came after the last completed save, so the terminal
        // download handlers and onDestroy do not start needless saves.
        if (isCacheStale()) {
            startSave(currentFile, cache);
        }
    }

    private void startSave(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (map != null) {
                // A second save of the same name while one is in flight is dropped rather than
                // queued, and savingFilename is cleared only by the saver receiver.
                if (!filename.equals(savingFilename)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    // Registered before the saver starts, because the intent carries only the
                    // filename.
                    putCache(filename, map);
                    intent.putExtra("com.example.music.extra.FILENAME", filename);
                    savingFilename = filename;
                    android.support.v4.content.ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    final void setCurrentFile(String fileCurrent, boolean isDefaultCache) {
        // When no map is registered under the name, the current entries are replaced by a fresh
        // map that is registered, and a load is requested. Otherwise the registered map is
        // adopted, and with isDefaultCache the previous entries are merged into it first.
        AudioCacheMap current = getCache(fileCurrent);
        if (current == null) {
            cache = new AudioCacheMap(deleteCallback);
            cache.statusCallback = statusCallback;
            AudioCacheService.putCache(fileCurrent, cache);
            load(fileCurrent);
        } else {
            current.deleteCallback = deleteCallback;
            current.statusCallback = statusCallback;
            if (isDefaultCache && cache != null)
                if (current != cache)
                    current.merge(cache);
            cache = current;
        }
        // Set last; the loader answers with a broadcast, which is handled after this method
        // returns, so its LOADED result already finds the new currentFile.
        currentFile = fileCurrent;
    }

    public final void updateProgress(String file, int progress) {
        // No-op once onDestroy has set cache to null; markCached and setStatus below do the same.
        if (cache != null)
            cache.setProgress(file, progress);
    }

    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null)
            return cacheMaps.get(filename);
        return null;
    }

    public final void markCached(String file, boolean isCached) {
        if (cache != null)
            cache.setCached(file, isCached);
    }

    /**
     * Returns true when the URI is already pending, when a cached copy exists on disk (marked
     * READY and announced with ALREADY_IN_CACHE), or when a download was started. Returns false
     * when there is no map, the URI is empty, or the device is offline. A cached flag whose file
     * is missing falls through to a new download.
     */
    public final boolean download(String from, boolean isRedownload, boolean isAutoplay, PendingIntent autoplayIntent) {
        if (isPending(from))
            return true;

        if (cache != null && from != null && from.length() > 0) {
            if (!isRedownload && cache.isCached(from)) {
                String downloadPath = cache.getPath(from);
                File cachedFile = new File(downloadPath);
                if (cachedFile.exists()) {
                    cache.setStatus(from, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(from, downloadPath);
                    return true;
                }
            }
            boolean isOnline = ConnectivityUtils.isOnline();
            if (isOnline) {
                // The counter rises and the foreground notification starts only for a download
                // that is started; its terminal event lowers the counter again.
                Notification notification = getNotificationBuilder().setContentText("")
                        .build();
                ++activeDownloads;
                startForeground(R.id.audio_download_notification, notification);
                File cacheDir;
                // The QUEUED status goes through statusCallback, so the map becomes stale and
                // listeners get a STATUS_CHANGE broadcast.
                cache.setStatus(from, CacheItem.CacheState.QUEUED);
                cacheDir = new File(cache.getDirectory());
                // The result of mkdirs is not checked; it returns false when the directory already
                // exists.
                cacheDir.mkdirs();
                String tempPath = cache.getTempPath(from);
                cache.setTempPath(from,tempPath);

                Intent downloaderIntent = new Intent(this, FileDownloader.class);
                downloaderIntent.putExtra("com.example.music.extra.FROM_URI", from);
                downloaderIntent.putExtra("com.example.music.extra.TO_PATH", cache.getPath(from));
                downloaderIntent.putExtra("com.example.music.extra.ACCEPT_HEADER", "audio/*");
                downloaderIntent.putExtra("com.example.music.extra.AUTOPLAY", isAutoplay);
                // Stamps the download with the file it was started for. If currentFile changes
                // before the download finishes, the receiver can pass the result to the updater
                // for that older file.
                downloaderIntent.putExtra("com.example.music.extra.AUDIO_CACHE_FILENAME", currentFile);
                downloaderIntent.putExtra("com.example.music.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    downloaderIntent.putExtra("com.example.music.extra.AUTOPLAY_INTENT", autoplayIntent);
                // Always false; isRedownload only skips the cache check above.
                downloaderIntent.putExtra("com.example.music.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                // Asks the downloader to refuse responses typed text/html.
                unacceptableMimeTypes.add("text/html");
                downloaderIntent.putStringArrayListExtra("com.example.music.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(downloaderIntent);
                // Added after the service starts. The downloader's broadcasts arrive through the
                // main looper later, so the URI is pending by the time they are handled.
                addPendingUrl(from);
                return true;
            }
        }
        return false;
    }

    public final boolean startDownload(String from) {
        return download(from, false, false, null);
    }

    public final boolean deleteCached(final String key) {
        // Requires a connection as well as a cached entry; otherwise it returns false and changes
        // nothing.
        if (cache != null && key != null && key.length() > 0) {
            final boolean isOnline = ConnectivityUtils.isOnline();
            if (isOnline && cache.isCached(key)) {
                final String path = cache.getPath(key);
                if (path != null && path.length() > 0) {
                    File cachedFile = new File(path);
                    if (cachedFile.exists()) {
                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public final void onResult(boolean isSuccess) {
                                // Runs when the asynchronous delete ends; only a successful delete
                                // clears the cached flag and announces the deletion.
                                if (isSuccess) {
                                    cache.setCached(key, false);
                                    cache.setStatus(key, CacheItem.CacheState.READY);
                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        deleteTask.execute(path);
                        // Returns true once the delete is started; its outcome arrives later as a
                        // DELETED or ERROR broadcast.
                        return true;
                    } else {
                        // The file is already gone, so the flags are reset at once without a
                        // broadcast.
                        cache.setCached(key, false);
                        cache.setStatus(key, CacheItem.CacheState.READY);
                    }
                }
                // Also reached when the cached entry has no path; in that case nothing changes,
                // but the call still reports true.
                return true;
            }
        }
        return false;
    }

    final void broadcastAlreadyInCache(String uri, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.music.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.music.extra.FROM_URI", uri);
        broadcast.putExtra("com.example.music.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Hands out a new ServiceBinder on each call. Because onUnbind returns true, Android calls
        // onRebind for clients that bind again later.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O on, and the foreground notification's
        // "audio_cache" channel must exist there before startForeground uses it. Low importance
        // keeps it silent, and secret lock-screen visibility hides it on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "audio_cache";
            CharSequence channelName = getString(R.string.audio_manager_notification_channel);

            int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A missing map, or the shared EMPTY map, is replaced with a fresh map that can take this
        // instance's callbacks.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(deleteCallback);

        this.cache.statusCallback = statusCallback;

        // Each receiver is registered once, guarded by its field. The loading and saving markers
        // are reset when their receivers register, so they start empty.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.example.music.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.example.music.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.example.music.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.example.music.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.example.music.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.example.music.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.example.music.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.example.music.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.example.music.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.example.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.example.music.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.example.music.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.example.music.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.example.music.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.example.music.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The receivers are already unregistered, so the saver's result goes unheard, but a stale
        // map is still sent to the saver.
        saveCurrent();
        if (cache != null) {
            // The map can stay in the static registry after this service is gone, so its callbacks
            // are detached to stop it from calling into the destroyed service.
            cache.statusCallback = null;
            cache.deleteCallback = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every call is expected to carry an action. START and SET_ITEM do nothing beyond starting
        // the service.
        String action = intent.getAction();
        if (action.equals("com.example.music.AudioCache.action.START")) {

        } else if (action.equals("com.example.music.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.example.music.extra.FILENAME");
            // An empty FILENAME extra falls back to the current file.
            if (filename == null || filename.length() == 0)
                if (currentFile != null && currentFile.length() > 0)
                    filename = currentFile;
            boolean onlyIfChanged = intent.getBooleanExtra("com.example.music.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save runs only when the map is stale.
            if (!onlyIfChanged || isCacheStale())
                save(filename);
        } else if (action.equals("com.example.music.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.example.music.extra.FILENAME");
            if (filename == null || filename.length() == 0)
                if (currentFile != null && currentFile.length() > 0)
                    filename = currentFile;
            load(filename);
        } else if (action.equals("com.example.music.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.example.music.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.example.music.extra.FROM_URI");
            boolean isRedownload = intent.getBooleanExtra("com.example.music.extra.OVERWRITE", false);
            boolean isAutoplay = intent.getBooleanExtra("com.example.music.extra.AUTOPLAY", false);
            // OVERWRITE here becomes isRedownload, which skips the cached-file check.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.music.extra.AUTOPLAY_INTENT");
            download(url, isRedownload, isAutoplay, autoplayIntent);
        } else if (action.equals("com.example.music.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.example.music.extra.FROM_URI");
            deleteCached(uri);
        }
        // START_NOT_STICKY stops Android from recreating the service after its process is killed.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    public final boolean hasItem(String key) {
        return cache != null && cache.contains(key);
    }

    public final boolean isCached(String key) {
        return cache != null && cache.isCached(key);
    }

    public final CacheItem getItem(String key) {
        // Callers get an empty item rather than null once the map is gone; getCachePath likewise
        // returns an empty path.
        return cache != null ? cache.getItem(key) : CacheItem.empty();
    }

    public final String getCachePath(String key) {
        return cache != null ? cache.getPath(key) : "";
    }

    public final void setStatus(String key, CacheItem.CacheState status) {
        if (cache != null)
            cache.setStatus(key, status);
    }
}
