/*
 * Loads stream metadata across two threads. load starts a background thread that fetches the page
 * and catches every IOException. answer then posts the raw text to the main looper, where it is
 * parsed and one listener method is called. A failed fetch reaches the parser as null, so network
 * errors and non-200 replies both become ERROR_REQUEST. Malformed pages and a stream that is down
 * are reported with the page text.
 */
package com.IxsaVan.music;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a Shoutcast stream server's status page, 7.html, whose body reads "listeners, status,
 * peak, max, unique, bitrate, song title", and answers its listener on the main thread.
 */
public class TrackMetadataLoader {
    /** The page is not in that form. */
    static final int ERROR_FORMAT = -1;
    /** The request failed. */
    static final int ERROR_REQUEST = -2;
    /** The stream is down: its status is not 1. */
    static final int ERROR_STREAM_DOWN = -3;

    public interface Listener {
        void onMetadataLoaded(TrackMetadata trackMetadata);

        void onError(String html, int code);
    }

    private final Listener listener;
    /**
     * The handler is bound to the main looper rather than the caller's thread, so listener methods
     * run on the UI thread wherever load was called from.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    TrackMetadataLoader(Listener listener) {
        this.listener = listener;
    }

    void load(final String streamUrl) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String html = null;
                try {
                    html = fetch(new URL(new URL(streamUrl), "/7.html"));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Runs whether or not the fetch threw, so the listener hears back either way; html
                // is null on any failure.
                answer(html);
            }
        }).start();
    }

    private static String fetch(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            // a Shoutcast server sends its status page to browsers and its stream to anything else
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any non-200 reply returns null, which answer reports as ERROR_REQUEST, the same as
            // an exception.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int count; (count = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, count);
            }
            in.close();
            // ISO-8859-1 turns each byte into one char, so decoding never fails whatever charset
            // the server uses.
            return out.toString("ISO-8859-1");
        } finally {
            connection.disconnect();
        }
    }

    private void answer(final String html) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (html == null) {
                    listener.onError(null, ERROR_REQUEST);
                    return;
                }
                int start = html.indexOf("<body>");
                int end = html.indexOf("</body>");
                // A split limit of 7 keeps commas inside the title in the last field. For example,
                // "3,1,5,32,2,128,A, B" gives fields[6] = "A, B". A missing <body>, or a </body>
                // that comes before it, gives no fields.
                String[] fields = start < 0 || end < start ? new String[0]
                        : html.substring(start + "<body>".length(), end).split(",", 7);
                // Fewer than seven fields means the page is not a status page. fields[1] is the
                // stream status, and only "1" counts as up.
                if (fields.length < 7) {
                    listener.onError(html, ERROR_FORMAT);
                } else if (!"1".equals(fields[1].trim())) {
                    listener.onError(html, ERROR_STREAM_DOWN);
                } else {
                    listener.onMetadataLoaded(new TrackMetadata(fields[6].trim()));
                }
            }
        });
    }
}
