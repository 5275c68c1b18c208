/*
 * Robolectric tests that drive the playlist manager service with intents and check what it does:
 * the broadcasts it sends back, the last playlist it keeps, the files it writes and the status it
 * stores in shared preferences. Each test sets up state with setLastPlaylist or a SAVE intent,
 * then calls send, and compares the summary that received builds. The host and the broadcast list
 * come from setUp and are shared by every helper. received only reports what the latest send
 * produced, because send clears the list first.
 */
package com.IxsaVan.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String ACTION = "com.ExampleArtist.music.Audio540877.PlaylistManager.action.";
    private static final String EXTRA = "com.ExampleArtist.music.PlaylistManager.extra.";
    private AppHost host;
    private List<Intent> broadcasts;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        // The broadcast list is filled only with actions made from this prefix plus one of the
        // five listed words.
        broadcasts = host.record("com.ExampleArtist.music.Audio540877.PlaylistManager.broadcast.",
                "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR");
    }

    /**
     * Clearing before the start means each assertion sees only the broadcasts from this one
     * command. The host runs only after the service has been started.
     */
    private void send(Intent intent) {
        broadcasts.clear();
        host.app.startService(intent);
        host.run();
    }

    /**
     * The intent names the service class directly, and it always carries FILENAME, even when
     * filename is null.
     */
    private Intent intent(String action, String filename) {
        return new Intent(ACTION + action, null, host.app, Audio540877_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", filename);
    }

    /** The broadcasts' last action words, each with its STATUS extra when it has one. */
    private String received() {
        StringBuilder events = new StringBuilder();
        for (Intent broadcast : broadcasts) {
            String action = broadcast.getAction();
            String status = broadcast.getStringExtra(EXTRA + "STATUS");
            // For example, an action ending in ".ERROR" with STATUS "ERROR_SAVING" appends
            // "ERROR/ERROR_SAVING ". A broadcast with no status appends only its last word.
            events.append(action.substring(action.lastIndexOf('.') + 1)).append(status != null ? "/" + status : "").append(' ');
        }
        // Trimming drops the trailing space. The result is empty when nothing was broadcast.
        return events.toString().trim();
    }

    /**
     * The four arrays are parallel, so index 0 of each gives the fields of the playlist's single
     * item.
     */
    private static Playlist playlist() {
        Playlist.Expander expander = new Playlist.Expander("id", "Title");
        expander.description = "Description";
        expander.category = "Category";
        expander.author = "Author";
        expander.artwork = "artwork";
        return expander.expand(new String[] {"http://localhost/a.mp3"}, new String[] {"A"}, new String[] {"About A"},
                new String[] {"file"}).build();
    }

    @Test
    public void expandAddsOneItemPerArrayIndexAndSaves() {
        Playlist unexpanded = playlist();
        // Expanding works on the last playlist, so one must be set first. SAVE_AFTER_EXPANDING is
        // why a PLAYLIST_SAVED broadcast follows PLAYLIST_EXPANDED.
        Audio540877_PlaylistManager.setLastPlaylist(unexpanded);
        send(intent("EXPAND", "expanded")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

        assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED", received());
        assertEquals("id", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        // AudioService keeps the unexpanded instance, while getLastPlaylist returns a new playlist
        // that still carries the same header fields.
        assertSame(unexpanded, AudioService.expandedPlaylist);
        Playlist expanded = Audio540877_PlaylistManager.getLastPlaylist();
        assertEquals("Title|Description|Category|Author|artwork", expanded.title + "|" + expanded.description + "|"
                + expanded.category + "|" + expanded.author + "|" + expanded.artwork);
        String[] files = host.app.getResources().getStringArray(R.array.playlist_files);
        // The item count equals the length of the files array alone, so the original one-item list
        // is not carried over. Each index supplies one item from the four resource arrays.
        assertEquals(files.length, expanded.items.size());
        AudioItem last = expanded.items.get(files.length - 1);
        assertEquals(files[files.length - 1] + "|Live Stream|The artist's stream|shoutcast",
                last.file + "|" + last.title + "|" + last.description + "|" + last.type);
        assertTrue(host.app.getFileStreamPath("expanded").exists());
        assertEquals(PlaylistState.SAVED, Audio540877_PlaylistManager.getStatus(host.app));
    }

    @Test
    public void expandWithoutALastPlaylistIsAnError() {
        // This test never calls setLastPlaylist, so there is nothing to expand, and the result is
        // a single ERROR broadcast.
        send(intent("EXPAND", "expanded").putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files));
        assertEquals("ERROR/ERROR_EXPANDING", received());
    }

    @Test
    public void loadGivesBackTheSavedPlaylist() {
        Audio540877_PlaylistManager.setLastPlaylist(playlist());
        send(intent("SAVE", "saved"));
        assertEquals("PLAYLIST_SAVED", received());

        // Clearing the last playlist ensures the checked playlist came from the saved file, not
        // from memory.
        Audio540877_PlaylistManager.setLastPlaylist(null);
        send(Audio540877_PlaylistManager.createLoadIntent(host.app, "saved"));
        assertEquals("PLAYLIST_LOADED", received());
        Playlist loaded = Audio540877_PlaylistManager.getLastPlaylist();
        assertSame(loaded, AudioService.loadedPlaylist);
        assertEquals("id|Title|Description|Category|Author|artwork", loaded.id + "|" + loaded.title + "|"
                + loaded.description + "|" + loaded.category + "|" + loaded.author + "|" + loaded.artwork);
        AudioItem item = loaded.items.get(0);
        assertEquals(1, loaded.items.size());
        assertEquals("http://localhost/a.mp3|A|About A|file", item.file + "|" + item.title + "|" + item.description + "|" + item.type);
        // A successful load leaves the status FRESH, whereas a save leaves it SAVED.
        assertEquals(PlaylistState.FRESH, Audio540877_PlaylistManager.getStatus(host.app));
    }

    @Test
    public void loadReportsMissingStaleEmptyAndDamagedFiles() throws Exception {
        send(Audio540877_PlaylistManager.createLoadIntent(host.app, "missing"));
        assertEquals("PLAYLIST_NOT_LOADED/NOT_FOUND", received());

        // An empty filename is reported as ERROR/ERROR_LOADING, not as a missing file.
        send(Audio540877_PlaylistManager.createLoadIntent(host.app, ""));
        assertEquals("ERROR/ERROR_LOADING", received());

        Audio540877_PlaylistManager.setLastPlaylist(playlist());
        send(intent("SAVE", "old"));
        // Sleeping 20 ms before loading with a 10 ms MAX_AGE_MILLISECS makes the file older than
        // the limit, so it is reported as STALE.
        Thread.sleep(20);
        send(intent("LOAD", "old").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertEquals("PLAYLIST_NOT_LOADED/STALE", received());

        // These three bytes are written as a file that the loader cannot read as a playlist, which
        // gives NOT_LOADED with ERROR_LOADING.
        FileOutputStream damaged = host.app.openFileOutput("damaged", Context.MODE_PRIVATE);
        damaged.write(new byte[] {0, 0, 1});
        damaged.close();
        send(Audio540877_PlaylistManager.createLoadIntent(host.app, "damaged"));
        assertEquals("PLAYLIST_NOT_LOADED/ERROR_LOADING", received());
    }

    @Test
    public void saveWithoutAPlaylistOrAFilenameIsAnError() {
        send(intent("SAVE", "nothing"));
        assertEquals("ERROR/ERROR_SAVING", received());
        // A failed save must not leave a file behind.
        assertFalse(host.app.getFileStreamPath("nothing").exists());

        Audio540877_PlaylistManager.setLastPlaylist(playlist());
        // A playlist is present here but the FILENAME extra is null, and that alone must fail the
        // save.
        send(intent("SAVE", null));
        assertEquals("ERROR/ERROR_SAVING", received());
    }

    @Test
    public void cancelEndsTheLoadWithoutReplacingTheLastPlaylist() {
        Playlist last = playlist();
        Audio540877_PlaylistManager.setLastPlaylist(last);
        send(intent("SAVE", "saved"));

        Audio540877_PlaylistManager manager = host.service(Audio540877_PlaylistManager.class);
        // The cancel command goes straight to the service's onStartCommand with startId 2,
        // bypassing send, so the following load runs after the cancel and reports
        // CANCELLED_LOADING.
        manager.onStartCommand(new Intent(ACTION + "CANCEL", null, host.app, Audio540877_PlaylistManager.class), 0, 2);
        send(Audio540877_PlaylistManager.createLoadIntent(host.app, "saved"));
        assertEquals("ERROR/CANCELLED_LOADING", received());
        // A cancelled load keeps the previous last playlist in place.
        assertSame(last, Audio540877_PlaylistManager.getLastPlaylist());
    }

    @Test
    public void statusQueriesAnswerFromTheStoredStatus() {
        assertEquals(PlaylistState.UNKNOWN, Audio540877_PlaylistManager.getStatus(host.app));
        String[] states = {"LOADING", "EXPANDING", "SAVING", "FRESH"};
        // Each answer matches the state at the same index. For example, EXPANDING gives all three
        // flags, and FRESH gives none.
        String[] answers = {"loading", "loading busy expanding", "busy", ""};
        for (int i = 0; i < states.length; i++) {
            // The STATUS key is written directly with commit, so the static queries read the new
            // value straight away.
            host.app.getSharedPreferences("com.ExampleArtist.music.Audio540877.PlaylistManager", Context.MODE_PRIVATE).edit()
                    .putString("STATUS", states[i]).commit();
            String answer = (Audio540877_PlaylistManager.isLoading(host.app) ? "loading " : "")
                    + (Audio540877_PlaylistManager.isBusy(host.app) ? "busy " : "")
                    + (Audio540877_PlaylistManager.isExpanding(host.app) ? "expanding" : "");
            // Passing the state as the assertion message identifies which state failed.
            assertEquals(states[i], answers[i], answer.trim());
        }
    }
}
