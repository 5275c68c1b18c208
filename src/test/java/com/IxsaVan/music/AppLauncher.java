/*
 * Runs the app from end to end in one JVM. It creates a fresh host and an activity taken through
 * its full start-up lifecycle, then runs host rounds until the track list has rows. It then prints
 * the playlist title and each row's title and cache status.
 */
package com.IxsaVan.music;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app with Robolectric as its host (README: the start command), waits until the
 * playlist is listed and prints the rows that the screen shows. Surefire runs it only by name.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        Audio540877 activity = Robolectric.buildActivity(Audio540877.class).setup().get();
        final ListView tracks = (ListView) activity.findViewById(R.id.tracks);
        // runUntil drives the services the activity starts, and fails after 10 s if no row
        // appears.
        host.runUntil(() -> tracks.getCount() > 0);
        System.out.println(((TextView) activity.findViewById(R.id.playlist_title)).getText());
        for (int i = 0; i < tracks.getCount(); i++) {
            // getView with a null convertView builds a fresh row for each position, whether or not
            // the list has laid it out.
            android.view.View row = tracks.getAdapter().getView(i, null, tracks);
            System.out.println("  " + ((TextView) row.findViewById(R.id.track_title)).getText()
                    + " | " + ((TextView) row.findViewById(R.id.track_status)).getText());
        }
    }
}
