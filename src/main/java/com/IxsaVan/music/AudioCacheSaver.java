/*
 * Looks up the map that AudioCacheService holds for FILENAME and writes it with
 * AudioCacheMap.write. A name with no registered map is reported as ERROR without touching the
 * file. The notification builder is static so AudioCacheUpdater can go to the foreground with the
 * same notification.
 */
package com.IxsaVan.music;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that cache file and reports SAVED or ERROR. It is
 * started with startForegroundService, so it goes to the foreground first.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    /**
     * The foreground notification of the saver and the updater, on AudioCacheService's channel.
     */
    static Notification savingNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Called before any work because a service started with startForegroundService must call
        // startForeground within a short time or the system stops it. Saver and updater share the
        // notification id, so they use one notification slot.
        startForeground(R.id.audio_cache_notification, savingNotification(this));
        String filename = intent.getStringExtra("com.example.music.extra.FILENAME");
        // Stays ERROR unless a write finishes, so a missing map and an IOException report the same
        // way.
        String result = "ERROR";
        AudioCacheMap map = AudioCacheService.getCache(filename);
        if (map != null) {
            try {
                map.write(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.example.music.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // FILENAME is echoed, so a receiver can tell which cache file the result is about.
        broadcast.putExtra("com.example.music.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
