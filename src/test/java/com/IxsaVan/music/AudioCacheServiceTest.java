/*
 * Exercises AudioCacheService through started intents, broadcasts and direct calls, with a local
 * server for downloads. setUp gives each test a host, the host's single service, a server with one
 * track and one HTML page, and cache as the current file. start delivers one intent after clearing
 * earlier broadcasts. received reduces what arrived to words for a single comparison. tearDown
 * clears the static caches of both file names so no test sees another's.
 */
package com.IxsaVan.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String ACTION = "com.example.music.AudioCache.action.";
    private static final String EXTRA = "com.example.music.extra.";
    private static final byte[] TRACK = "a track's bytes".getBytes();
    private AppHost host;
    private AudioCacheService service;
    private List<Intent> broadcasts;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        service = host.service(AudioCacheService.class);
        Map<String, byte[]> files = new HashMap<String, byte[]>();
        files.put("/track.mp3", TRACK);
        files.put("/page.html", TRACK);
        server = AppHost.serve(files);
        base = AppHost.base(server);
        // Recording starts only after this run, so broadcasts caused by setting the current file
        // stay out of the list.
        service.setCurrentFile("cache", true);
        host.run();
        broadcasts = host.record("com.example.music.AudioCache.broadcast.", "STATUS_CHANGE", "DOWNLOADED", "DOWNLOADING",
                "ALREADY_IN_CACHE", "ERROR", "DELETED", "LOADED", "SAVED");
    }

    @After
    public void tearDown() {
        server.stop(0);
        for (String file : new String[] {"cache", "other"}) {
            AudioCacheService.putCache(file, null);
        }
    }

    private void start(Intent intent) {
        // The first run finishes leftover work, so clear() drops only earlier broadcasts and the
        // list holds just this intent's.
        host.run();
        broadcasts.clear();
        host.app.startService(intent);
        host.run();
    }

    private Intent intent(String action) {
        return new Intent(ACTION + action, null, host.app, AudioCacheService.class);
    }

    /** The broadcasts' last action words, a STATUS_CHANGE as its status. */
    private String received() {
        StringBuilder events = new StringBuilder();
        for (Intent broadcast : broadcasts) {
            String action = broadcast.getAction();
            String status = broadcast.getStringExtra(EXTRA + "STATUS");
            // A STATUS_CHANGE shows as its STATUS extra and any other broadcast as the word after
            // the last dot, so an action ending .SAVED gives SAVED.
            events.append(status != null ? status : action.substring(action.lastIndexOf('.') + 1)).append(' ');
        }
        return events.toString().trim();
    }

    @Test
    public void downloadCachesTheFileAndSavesTheCache() throws Exception {
        final List<Notification> progress = new ArrayList<Notification>();
        final NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Captures the download notification at each PROGRESS broadcast, so the last progress
        // value can be checked.
        android.support.v4.content.LocalBroadcastManager.getInstance(host.app).registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progress.add(shadowOf(notifications).getNotification(R.id.audio_download_notification));
            }
        }, Audio540877.filter("com.example.music.FileDownloader.broadcast.", "PROGRESS"));
        PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("PLAY"), PendingIntent.FLAG_IMMUTABLE);
        String uri = base + "track.mp3";

        start(intent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri).putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", play));

        // Status changes show as their status and events by name, so DOWNLOADING and DOWNLOADED
        // each appear twice before the cache is saved.
        assertEquals("QUEUED DOWNLOADING DOWNLOADING DOWNLOADED DOWNLOADED SAVED", received());
        assertArrayEquals(TRACK, Files.readAllBytes(new File(service.getCachePath(uri)).toPath()));
        assertTrue(service.isCached(uri));
        // The last progress notification reports every byte of the track.
        assertEquals(TRACK.length, progress.get(progress.size() - 1).extras.getInt(Notification.EXTRA_PROGRESS));
        // With AUTOPLAY set, the given pending intent is sent once the file is cached.
        assertEquals("PLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        // Reading the file back shows the saved cache holds the entry.
        assertTrue(AudioCacheMap.read(host.app, "cache").isCached(uri));

        start(intent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri));
        // A second download of a cached URI reports READY and ALREADY_IN_CACHE and leaves no
        // foreground notification.
        assertEquals("READY ALREADY_IN_CACHE", received());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void htmlOrAFailedRequestEndsInError() {
        // One page is served as text/html and the other gets a 404; both end the download in
        // ERROR.
        for (String uri : new String[] {base + "page.html", base + "missing.mp3"}) {
            start(intent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri));
            assertEquals(CacheItem.CacheState.ERROR, service.getItem(uri).status);
            assertTrue(received().startsWith("QUEUED DOWNLOADING DOWNLOADING ERROR ERROR"));
            // Index 4 is the second ERROR broadcast, which carries the message.
            String message = broadcasts.get(4).getStringExtra(EXTRA + "ERROR_MESSAGE");
            assertTrue(message, message.startsWith("Unable to download " + uri + ": "));
            assertFalse(service.isCached(uri));
        }
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        final String uri = base + "track.mp3";
        File file = new File(service.getCachePath(uri));
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        // Marks the URI as cached without downloading it, so DELETE has both a file and an entry
        // to remove.
        service.markCached(uri, true);

        start(intent("DELETE").putExtra(EXTRA + "FROM_URI", uri));
        // runUntil, not a single run, because the deletion may finish on another thread after the
        // first round.
        host.runUntil(() -> !service.isCached(uri));
        assertEquals("DELETED", received());
        assertFalse(file.exists());
    }

    @Test
    public void savedCacheLoadsBackInANewService() throws Exception {
        service.markCached("cached", true);
        service.setStatus("queued", CacheItem.CacheState.QUEUED);
        start(intent("SAVE_CACHE"));
        assertEquals("SAVED", received());
        // Nothing has changed since the save, so ONLY_IF_CHANGED sends no broadcast.
        start(intent("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        assertEquals("", received());
        String path = service.getCachePath("cached");
        // The first service is destroyed before the new host is built, as it would be when a
        // process ends.
        service.onDestroy();

        host = new AppHost();
        AudioCacheService loaded = host.service(AudioCacheService.class);
        broadcasts = host.record("com.example.music.AudioCache.broadcast.", "LOADED", "ERROR");
        // A new host clears only the app's own cache file name, so the cache entry is cleared here
        // to force a read from disk.
        AudioCacheService.putCache("cache", null);
        loaded.setCurrentFile("cache", true);
        host.run();
        assertEquals("LOADED", received());
        assertTrue(loaded.isCached("cached"));
        // The queued item comes back as an entry but not as cached.
        assertTrue(loaded.hasItem("queued") && !loaded.isCached("queued"));
        // A key maps to the same cache path in a new service.
        assertEquals(path, loaded.getCachePath("cached"));

        // Loading an absent file broadcasts ERROR.
        start(intent("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "missing"));
        assertEquals("ERROR", received());
    }

    @Test
    public void mergeAndDeleteAddsAnotherFilesCache() throws Exception {
        service.markCached("current", true);
        AudioCacheMap other = new AudioCacheMap(null);
        other.setCached("other", true);
        other.write(host.app, "other");

        // The intent merges the file named other into the current cache, then deletes it. The wait
        // ends when the file is gone.
        start(new Intent(host.app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "other")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        host.runUntil(() -> !host.app.getFileStreamPath("other").exists());
        assertEquals("LOADED", received());
        assertTrue(service.isCached("current") && service.isCached("other"));
        // After the merge, the other file counts as not found.
        assertTrue(AudioCacheService.isNotFound(host.app, "other"));
    }

    @Test
    public void downloadForAnEarlierCacheFileIsRecordedThere() throws Exception {
        String uri = base + "track.mp3";
        // The download starts while cache is current, and other becomes current before the run
        // finishes it.
        service.startDownload(uri);
        service.setCurrentFile("other", true);
        broadcasts.clear();
        host.run();
        assertTrue(received().contains("DOWNLOADED"));
        // The result is written to the file that was current when the download began, not to the
        // service's current cache.
        assertTrue(AudioCacheMap.read(host.app, "cache").isCached(uri));
        assertFalse(service.isCached(uri));
    }

    @Test
    public void boundCallerGetsTheService() {
        final List<IBinder> bound = new ArrayList<IBinder>();
        // Robolectric answers this call with the binder AppHost registered for AudioCacheService.
        host.app.bindService(new Intent(host.app, AudioCacheService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound.add(binder);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        host.run();
        AudioCacheService boundService = (AudioCacheService) ((ServiceBinder<?>) bound.get(0)).getService();
        // The binder hands out the host's single service, not a second instance.
        assertSame(service, boundService);

        // A status set by a direct call still broadcasts, with the key in the FILE extra.
        boundService.setStatus("key", CacheItem.CacheState.QUEUED);
        host.run();
        assertEquals("QUEUED", received());
        assertEquals("key", broadcasts.get(0).getStringExtra(EXTRA + "FILE"));
        assertTrue(boundService.hasItem("key"));
        assertEquals(CacheItem.CacheState.QUEUED, boundService.getItem("key").status);
        // A key's cache path is that key used as a file name inside the cache directory.
        assertEquals(new File(boundService.cache.getDirectory(), "key").getPath(), boundService.getCachePath("key"));
    }
}
