/*
 * An IntentService, so requests are handled one at a time on its worker thread. DOWNLOADING is
 * sent first. Then come the HTTP status and MIME checks, the copy with a PROGRESS broadcast after
 * each buffer, and DOWNLOADED with the request's autoplay extras. Every failure ends in one ERROR
 * broadcast with a formatted message. All broadcasts are built by broadcast(), so each carries the
 * request's URI, path and cache filename.
 */
package com.IxsaVan.music;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI over HTTP into TO_PATH. Reports DOWNLOADING, PROGRESS, then DOWNLOADED or ERROR
 * as local broadcasts, each tagged with the request's URI, path and cache file.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = "com.example.music.extra.";

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String from = intent.getStringExtra(EXTRA + "FROM_URI");
        String to = intent.getStringExtra(EXTRA + "TO_PATH");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        lbm.sendBroadcast(broadcast("DOWNLOADING", intent));
        HttpURLConnection connection = null;
        String error;
        try {
            // A null or malformed FROM_URI throws MalformedURLException, an IOException, so it
            // also ends as ERROR.
            connection = (HttpURLConnection) new URL(from).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // getContentType can return null, and String.valueOf turns that into "null" so split
            // cannot throw. Example: "audio/mpeg; charset=x" gives "audio/mpeg".
            String mimeType = String.valueOf(connection.getContentType()).split(";")[0].trim();
            if (code != HttpURLConnection.HTTP_OK) {
                // A non-200 reply becomes its code and message, for example "404 Not Found".
                error = code + " " + connection.getResponseMessage();
            } else if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                // The type is checked only after a 200 reply, and the rejected type itself becomes
                // the error text.
                error = mimeType;
            } else {
                // getContentLength gives -1 when the length is unknown, and that -1 is sent as
                // TOTAL_BYTES. PROGRESS_BYTES is cumulative: three full reads of 8192 bytes give
                // 24576.
                long total = connection.getContentLength();
                long progress = 0;
                byte[] buffer = new byte[8192];
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(to);
                try {
                    // read returns -1 at the end of the stream, which ends the loop.
                    for (int count; (count = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, count);
                        progress += count;
                        lbm.sendBroadcast(broadcast("PROGRESS", intent)
                                .putExtra(EXTRA + "PROGRESS_BYTES", progress)
                                .putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                } finally {
                    // Both streams are closed even when the copy throws; that IOException then
                    // goes to the catch below and is reported as ERROR.
                    out.close();
                    in.close();
                }
                lbm.sendBroadcast(broadcast("DOWNLOADED", intent)
                        .putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false))
                        .putExtra(EXTRA + "AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT")));
                // Returning skips the ERROR broadcast below, while the finally block still
                // disconnects.
                return;
            }
        } catch (IOException e) {
            // Covers connection, reading and writing failures, including FileNotFoundException
            // when TO_PATH cannot be opened.
            error = e.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        lbm.sendBroadcast(broadcast("ERROR", intent)
                .putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.unable_to_download, from, error)));
    }

    /**
     * Copies the request's identifying extras, so receivers can match any event to its download
     * and cache file.
     */
    private static Intent broadcast(String event, Intent request) {
        Intent broadcast = new Intent("com.example.music.FileDownloader.broadcast." + event);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        broadcast.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
        broadcast.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        return broadcast;
    }
}
