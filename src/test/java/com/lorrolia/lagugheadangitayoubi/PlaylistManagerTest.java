/*
 * Drives the playlist service by calling onHandleIntent directly, then idles the main looper so
 * the local broadcasts it sends reach a receiver that records them in order. Each test sends
 * intents whose actions are the service's prefix plus "action." and a name, with extras keyed
 * under EXTRA. It then checks the broadcast action, the STATUS extra, and the static current
 * playlist and status. setUp resets the shared static current playlist to an empty "favourites"
 * playlist, so tests that save, expand or cancel all start from the same list.
 */
package com.lorrolia.lagugheadangitayoubi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Taken from the service so the action and broadcast names used here follow whatever prefix it
     * uses.
     */
    private static final String PREFIX = Audioplayer_1600589117_5d49fc18b4_PlaylistManager.getActionPrefix();
    private static final String EXTRA = "com.lorrolia.lagugheadangitayoubi.PlaylistManager.extra.";

    private Application app;
    private Audioplayer_1600589117_5d49fc18b4_PlaylistManager manager;
    /**
     * Filled on the main thread by the receiver; it only sees broadcasts after the looper is
     * idled.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        manager = Robolectric.buildService(Audioplayer_1600589117_5d49fc18b4_PlaylistManager.class).create().get();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED",
                "PLAYLIST_NOT_LOADED", "ERROR"})
            filter.addAction(PREFIX + "broadcast." + action);
        // An IntentFilter with a category still matches intents that carry no category, and it
        // also accepts broadcasts that carry the default one.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Four empty arrays give a playlist with no tracks and no author, which later tests save,
        // expand into or compare against.
        Audioplayer_1600589117_5d49fc18b4_PlaylistManager.setCurrentPlaylist(
                new Playlist.PlaylistExpander("favourites", "Favourites")
                        .withTracks(new String[0], new String[0], new String[0], new String[0]).build());
    }

    @After
    public void tearDown() {
        // Unregistering stops this test's receiver from collecting broadcasts after the test ends.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    // Runs the intent as the service's worker thread would, then delivers its broadcasts.
    private Intent handle(Intent intent) {
        broadcasts.clear();
        manager.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        // Requiring exactly one broadcast means handle cannot be used for an expand that also
        // saves, since that sends two.
        assertEquals(1, broadcasts.size());
        return broadcasts.get(0);
    }

    private Intent action(String name) {
        return new Intent(PREFIX + "action." + name);
    }

    private static String status(Intent broadcast) {
        return broadcast.getStringExtra(EXTRA + "STATUS");
    }

    /**
     * Each extra is a string-array resource id: files, titles, descriptions and track types, in
     * that order.
     */
    private Intent expand() {
        return action("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
    }

    /**
     * Joins the four fields of each track with "|", so comparing the lists checks every field and
     * the track order at once.
     */
    private static List<String> tracks(Playlist playlist) {
        List<String> tracks = new ArrayList<>();
        for (Playlist.Track track : playlist.tracks)
            tracks.add(track.file + "|" + track.title + "|" + track.description + "|" + track.type);
        return tracks;
    }

    @Test
    public void expandFillsTheCurrentPlaylistAndSaves() {
        // This is done by hand instead of through handle, because expanding with
        // SAVE_AFTER_EXPANDING sends PLAYLIST_EXPANDED and then PLAYLIST_SAVED.
        broadcasts.clear();
        manager.onHandleIntent(expand().putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILENAME", "expanded.json"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals("favourites", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", broadcasts.get(1).getAction());
        Playlist playlist = Audioplayer_1600589117_5d49fc18b4_PlaylistManager.getCurrentPlaylist();
        assertEquals("favourites", playlist.id);
        assertEquals("Favourites", playlist.name);
        // The expanded playlist must be the very object the audio service holds, not a copy.
        assertSame(playlist, AudioService.playlist);
        String[] titles = app.getResources().getStringArray(R.array.playlist_titles);
        assertEquals(titles.length, playlist.tracks.size());
        assertEquals(titles[1], playlist.tracks.get(1).title);
        // The FILENAME extra names a file in the app's private files directory.
        assertTrue(app.getFileStreamPath("expanded.json").exists());
    }

    @Test
    public void expandWithArraysOfDifferentLengthsIsAnError() {
        // Putting TITLES_RES_ID again overwrites the extra with a platform array. The service must
        // then fail with ERROR_EXPANDING rather than build the playlist.
        Intent error = handle(expand().putExtra(EXTRA + "TITLES_RES_ID", android.R.array.emailAddressTypes));
        assertEquals("ERROR_EXPANDING", status(error));
    }

    @Test
    public void savedPlaylistLoadsBackWhole() {
        // Without SAVE_AFTER_EXPANDING, expanding sends a single broadcast, as handle requires.
        handle(expand());
        Playlist expanded = Audioplayer_1600589117_5d49fc18b4_PlaylistManager.getCurrentPlaylist();
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED",
                handle(action("SAVE").putExtra(EXTRA + "FILENAME", "list.json")).getAction());
        // Clearing the current playlist means the assertions below can only pass if the load
        // restores it from the file.
        Audioplayer_1600589117_5d49fc18b4_PlaylistManager.setCurrentPlaylist(null);

        Intent loaded = handle(Audioplayer_1600589117_5d49fc18b4_PlaylistManager.createLoadIntent(app, "list.json"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals("favourites", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist playlist = Audioplayer_1600589117_5d49fc18b4_PlaylistManager.getCurrentPlaylist();
        assertEquals("Favourites", playlist.name);
        // The setUp playlist has no author, and the round trip must keep that as null, not an
        // empty string.
        assertNull(playlist.author);
        assertEquals(tracks(expanded), tracks(playlist));
        // After a successful load the status reads FRESH.
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1600589117_5d49fc18b4_PlaylistManager.getStatus(app));
    }

    @Test
    public void saveWithoutAPlaylistIsAnError() {
        Audioplayer_1600589117_5d49fc18b4_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("ERROR_SAVING", status(handle(action("SAVE").putExtra(EXTRA + "FILENAME", "list.json"))));
    }

    @Test
    public void loadReportsStaleMissingAndUnnamedFiles() throws Exception {
        // Saves the empty setUp playlist so that there is a file to age.
        handle(action("SAVE").putExtra(EXTRA + "FILENAME", "old.json"));
        // After 20 ms the file is older than the 10 ms MAX_AGE_MILLISECS below, so the load must
        // report STALE.
        Thread.sleep(20);
        Intent stale = handle(action("LOAD").putExtra(EXTRA + "FILENAME", "old.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", status(stale));

        // A file that does not exist is not an error: it comes back as PLAYLIST_NOT_LOADED with
        // NOT_FOUND. An empty name, by contrast, produces an ERROR broadcast.
        Intent missing = handle(action("LOAD").putExtra(EXTRA + "FILENAME", "none.json"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", missing.getAction());
        assertEquals("NOT_FOUND", status(missing));

        Intent unnamed = handle(action("LOAD").putExtra(EXTRA + "FILENAME", ""));
        assertEquals(PREFIX + "broadcast.ERROR", unnamed.getAction());
        assertEquals("ERROR_LOADING", status(unnamed));
    }

    @Test
    public void fileThatIsNotAPlaylistIsNotLoadedAndLeavesTheStatusLoading() throws Exception {
        // Writes valid JSON that has none of a playlist's fields.
        try (OutputStream out = app.openFileOutput("notes.json", Context.MODE_PRIVATE)) {
            out.write("{\"note\": 1}".getBytes("UTF-8"));
        }
        Intent notLoaded = handle(action("LOAD").putExtra(EXTRA + "FILENAME", "notes.json"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", notLoaded.getAction());
        // Even though nothing was loaded, the status is left at LOADING. The flags below reflect
        // it: loading-or-expanding is true, while expanding and saving-or-expanding are false.
        assertEquals(PlaylistStatus.LOADING, Audioplayer_1600589117_5d49fc18b4_PlaylistManager.getStatus(app));
        assertTrue(Audioplayer_1600589117_5d49fc18b4_PlaylistManager.isLoadingOrExpanding(app));
        assertFalse(Audioplayer_1600589117_5d49fc18b4_PlaylistManager.isExpanding(app));
        assertFalse(Audioplayer_1600589117_5d49fc18b4_PlaylistManager.isSavingOrExpanding(app));
    }

    @Test
    public void cancelledLoadAndExpandReportCancellation() {
        handle(action("SAVE").putExtra(EXTRA + "FILENAME", "list.json"));
        // The cancel goes through onStartCommand, not onHandleIntent. It must affect both of the
        // later intents: the load and then the expand.
        manager.onStartCommand(action("CANCEL"), 0, 1);
        Intent load = handle(Audioplayer_1600589117_5d49fc18b4_PlaylistManager.createLoadIntent(app, "list.json"));
        assertEquals(PREFIX + "broadcast.ERROR", load.getAction());
        assertEquals("CANCELLED_LOADING", status(load));

        Intent expand = handle(expand());
        assertEquals(PREFIX + "broadcast.ERROR", expand.getAction());
        assertEquals("CANCELLED_EXPANDING", status(expand));
        // A cancelled expand still names the playlist it was expanding.
        assertEquals("favourites", expand.getStringExtra(EXTRA + "PLAYLIST_ID"));
    }
}
