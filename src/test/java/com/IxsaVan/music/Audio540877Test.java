/*
 * Drives the main activity through Robolectric against a local server that serves a tagged file,
 * an untagged file and a stream status page. Each test gets a new host and server. savePlaylist
 * stores a four-item playlist of those URLs through the manager's SAVE, and start builds the
 * activity and waits for rows. longPress and trackInfo act on one row and wait through the host
 * for its result. Tests then read row texts, the track-info dialog, toasts and the cache files.
 */
package com.IxsaVan.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class Audio540877Test {
    /**
     * The page has seven fields with status 1, so the loader reports the stream as up with the
     * title Stream Song.
     */
    private static final String STREAM_PAGE = "<html><body>3,1,5,32,2,128,Stream Song</body></html>";
    private final Map<String, byte[]> files = new HashMap<String, byte[]>();
    private AppHost host;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        // The tag is 3 + 30 + 30 + 30 + 4 = 97 chars, which track pads with NULs to 128. SongInfo
        // trims the fields back to Artist, Album and 1999.
        files.put("/tagged.mp3", track("TAG" + field("Tagged", 30) + field("Artist", 30) + field("Album", 30) + "1999"));
        // With an empty tag the file is 200 NUL bytes, so its last 128 bytes hold no marker and
        // SongInfo.read returns null.
        files.put("/plain.mp3", track(""));
        // Served at the root path, which the loader resolves from any stream URL on this server.
        files.put("/7.html", STREAM_PAGE.getBytes(StandardCharsets.ISO_8859_1));
        server = AppHost.serve(files);
        base = AppHost.base(server);
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server at once and frees its port before the next test.
        server.stop(0);
    }

    /** Some audio bytes, then the tag, in 128 bytes when there is one. */
    private static byte[] track(String tag) {
        // new String(new char[200]) is 200 NUL chars, so a file is 328 bytes with a tag and 200
        // without.
        return (new String(new char[200]) + field(tag, tag.isEmpty() ? 0 : 128)).getBytes(StandardCharsets.ISO_8859_1);
    }

    private static String field(String text, int length) {
        // Pads with NULs, then cuts to length; for example, field("Tagged", 30) is Tagged followed
        // by 24 NULs.
        return (text + new String(new char[length])).substring(0, length);
    }

    /** Saves a playlist of the test server's tracks and stream, which the activity then loads. */
    private void savePlaylist() {
        Playlist.Expander expander = new Playlist.Expander("test", "Test Playlist");
        // Four parallel arrays with one entry per item: URL, title, description and kind.
        // missing.mp3 is not in files and gets a 404, and the bare base URL serves as the stream.
        Audio540877_PlaylistManager.setLastPlaylist(expander.expand(
                new String[] {base + "tagged.mp3", base + "plain.mp3", base + "missing.mp3", base},
                new String[] {"Tagged", "Plain", "Missing", "Stream"},
                new String[] {"Has a tag", "Has none", "Is not served", "Is live"},
                new String[] {"file", "file", "file", "shoutcast"}).build());
        // SAVE writes the playlist held by setLastPlaylist to the file the activity loads.
        // host.run delivers it before any activity starts.
        host.app.startService(new Intent("com.ExampleArtist.music.Audio540877.PlaylistManager.action.SAVE", null, host.app,
                Audio540877_PlaylistManager.class).putExtra("com.ExampleArtist.music.PlaylistManager.extra.FILENAME",
                Audio540877.PLAYLIST_FILE));
        host.run();
    }

    private ActivityController<Audio540877> start() throws InterruptedException {
        final ActivityController<Audio540877> controller = Robolectric.buildActivity(Audio540877.class).setup();
        // Rows appear only once the playlist load has gone through the host's services, so the
        // list count serves as the signal that it is done.
        host.runUntil(() -> tracks(controller.get()).getCount() > 0);
        return controller;
    }

    private static ListView tracks(Audio540877 activity) {
        return (ListView) activity.findViewById(R.id.tracks);
    }

    private static String row(Audio540877 activity, int position) {
        View row = tracks(activity).getAdapter().getView(position, null, tracks(activity));
        return ((TextView) row.findViewById(R.id.track_title)).getText() + " | "
                + ((TextView) row.findViewById(R.id.track_status)).getText();
    }

    private void longPress(final Audio540877 activity, final int position, final String status) throws InterruptedException {
        ListView tracks = tracks(activity);
        // Calls the long-click listener directly with a null view, passing the position as the id
        // as well.
        tracks.getOnItemLongClickListener().onItemLongClick(tracks, null, position, position);
        // A long press on a cached row deletes its copy and on an uncached row downloads it, so
        // callers pass the status the row should reach.
        host.runUntil(() -> row(activity, position).endsWith("| " + status));
    }

    /** Taps the track, which shows dialog 3 until dialog 2 shows the track's info, and closes dialog 2. */
    private String trackInfo(final Audio540877 activity, int position) throws InterruptedException {
        tracks(activity).performItemClick(null, position, position);
        // Dialog 3 has to show at once on the tap, before any host round runs.
        assertNotNull(shadowOf(activity).getDialogById(3));
        // Both conditions are needed: dialog 3 is gone and dialog 2 is showing.
        host.runUntil(() -> shadowOf(activity).getDialogById(3) == null && shadowOf(activity).getDialogById(2).isShowing());
        Dialog info = shadowOf(activity).getDialogById(2);
        StringBuilder text = new StringBuilder();
        for (int id : new int[] {R.id.info_title, R.id.info_artist, R.id.info_album, R.id.info_year, R.id.info_shoutcast,
                R.id.info_description}) {
            text.append(((TextView) info.findViewById(id)).getText()).append('\n');
        }
        // Dismissing lets the next call's wait tell a newly shown dialog 2 from this one.
        info.dismiss();
        return text.toString().trim();
    }

    @Test
    public void firstStartExpandsAndSavesThePlaylistWhichTheNextStartLoads() throws Exception {
        ActivityController<Audio540877> first = start();
        Audio540877 activity = first.get();
        assertEquals("The Artist's Playlist", ((TextView) activity.findViewById(R.id.playlist_title)).getText());
        assertNotNull(((ImageView) activity.findViewById(R.id.artwork)).getDrawable());
        // The new host holds no playlist, so the activity expands its own three-item playlist and
        // saves it.
        assertEquals(3, tracks(activity).getCount());
        assertEquals("First Track | Not cached", row(activity, 0));
        assertEquals(PlaylistState.SAVED, Audio540877_PlaylistManager.getStatus(activity));
        first.pause().stop().destroy();

        // A new host clears the static playlist and cache as a new process would, so the second
        // start has to read the saved file, which ends in FRESH.
        host = new AppHost();
        Audio540877 next = start().get();
        assertEquals(PlaylistState.FRESH, Audio540877_PlaylistManager.getStatus(next));
        assertEquals("Live Stream | Not cached", row(next, 2));
    }

    @Test
    public void longPressDownloadsATrackThenDeletesItsCachedCopy() throws Exception {
        savePlaylist();
        Audio540877 activity = start().get();
        longPress(activity, 0, "Cached");
        File cached = new File(host.service(AudioCacheService.class).getCachePath(base + "tagged.mp3"));
        assertTrue(cached.exists());
        longPress(activity, 0, "Not cached");
        assertFalse(cached.exists());
    }

    @Test
    public void failedDownloadShowsItsMessage() throws Exception {
        savePlaylist();
        Audio540877 activity = start().get();
        longPress(activity, 2, "Error");
        // The toast carries the failed URL and the server's 404 status line.
        assertEquals("Unable to download " + base + "missing.mp3: 404 Not Found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoShowsWhatEachKindOfTrackHas() throws Exception {
        savePlaylist();
        Audio540877 activity = start().get();
        // Only the cached tagged file gives a tag. The uncached plain file shows only the item's
        // own fields, and the stream shows its page's title under Now playing.
        longPress(activity, 0, "Cached");
        assertEquals("Title: Tagged\nArtist: Artist\nAlbum: Album\nYear: 1999\nNow playing: \nHas a tag", trackInfo(activity, 0));
        assertEquals("Title: Plain\nArtist: \nAlbum: \nYear: \nNow playing: \nHas none", trackInfo(activity, 1));
        assertEquals("Title: Stream\nArtist: \nAlbum: \nYear: \nNow playing: Stream Song\nIs live", trackInfo(activity, 3));
    }

    @Test
    public void trackInfoOfAnUntaggedOrUnreadableFileOrABadStreamPage() throws Exception {
        savePlaylist();
        final Audio540877 activity = start().get();
        // Even a cached file shows empty artist, album and year when it has no tag.
        longPress(activity, 1, "Cached");
        assertEquals("Title: Plain\nArtist: \nAlbum: \nYear: \nNow playing: \nHas none", trackInfo(activity, 1));

        longPress(activity, 0, "Cached");
        // The cache still marks the file as cached, but its copy is gone, so reading it fails and
        // the lookup ends in the error toast.
        new File(host.service(AudioCacheService.class).getCachePath(base + "tagged.mp3")).delete();
        tracks(activity).performItemClick(null, 0, 0);
        // This waits only for dialog 3 to go, since no dialog 2 follows the error.
        host.runUntil(() -> shadowOf(activity).getDialogById(3) == null);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());

        // The first page has no body, a format error. The second has status 0, stream down. Both
        // leave their text in lastBadHtml.
        for (String page : new String[] {"<html>no status</html>", "<html><body>0,0,5,32,2,128,</body></html>"}) {
            // The server reads from this same map, so replacing the entry changes the page it
            // serves.
            files.put("/7.html", page.getBytes(StandardCharsets.ISO_8859_1));
            // Reset so the wait below can only be ended by this page's result.
            activity.lastBadHtml = null;
            tracks(activity).performItemClick(null, 3, 3);
            host.runUntil(() -> activity.lastBadHtml != null);
            assertEquals(page, activity.lastBadHtml);
        }
    }
}
