/*
 * The map is chosen in this order: the one AudioCacheService holds for the filename, else the one
 * read from the file, else a new one. It is written to the file before being registered with
 * putCache, so a failed write leaves the registry unchanged. The broadcast starts as ERROR and is
 * replaced with SAVED only after both steps succeed; SAVED carries the request's path and autoplay
 * extras.
 */
package com.IxsaVan.music;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that belongs to a cache file other than AudioCacheService's current one:
 * KEY is marked cached at PATH in the map of AUDIO_CACHE_FILENAME (the registered one, else the
 * file's, else a new one), which is written to that file and registered. Reports SAVED or ERROR.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "com.example.music.extra.";

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Goes to the foreground before checking the action, as the saver does; another action
        // then returns without sending a broadcast.
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.savingNotification(this));
        if (!"com.example.music.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        Intent broadcast = new Intent("com.example.music.AudioCacheUpdater.broadcast.ERROR");
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.read(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            // Must come before getItem: setCached stores the item through put, so getItem returns
            // that stored item and the path sticks. In the other order, getItem on an unknown key
            // returns a throwaway blank item and the path would be lost.
            map.setCached(key, true);
            map.getItem(key).path = path;
            map.write(this, filename);
            AudioCacheService.putCache(filename, map);
            broadcast = new Intent("com.example.music.AudioCacheUpdater.broadcast.SAVED")
                    .putExtra(EXTRA + "PATH", path)
                    .putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false))
                    .putExtra(EXTRA + "AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Category and KEY are added to both outcomes, so receivers can match either result to its
        // track.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
