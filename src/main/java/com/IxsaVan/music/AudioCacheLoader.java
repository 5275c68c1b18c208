/*
 * Runs on the IntentService worker thread, one request at a time. putCache is only called when the
 * whole file reads without error, so a failed load never registers a partial map.
 */
package com.IxsaVan.music;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME and registers its map with AudioCacheService. Reports LOADED,
 * FILE_NOT_FOUND or ERROR with the filename and the MERGE_AND_DELETE flag it was started with.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.example.music.extra.FILENAME");
        String result = "LOADED";
        try {
            AudioCacheService.putCache(filename, AudioCacheMap.read(this, filename));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.example.music.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.music.extra.FILENAME", filename);
        // Passed back unchanged, false when absent, so the receiver of the result can act on what
        // the request asked for.
        broadcast.putExtra("com.example.music.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.example.music.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
