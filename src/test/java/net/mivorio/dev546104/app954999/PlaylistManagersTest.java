/*
 * Runs one set of checks against each of thirteen playlist manager services, each an IntentService
 * found by reflection from a screen name, driven the way a screen drives it. Each request is an
 * action intent under that screen's prefix, handed straight to onHandleIntent (or onStartCommand
 * for CANCEL). The manager's answers are read from the local broadcasts it sends, caught in order
 * by a receiver set up before each test, and from the status it stores in shared preferences. The
 * manager's current playlist is static state, read and written by reflection, and setUp clears it
 * so that one test's list never reaches the next.
 */
package net.mivorio.dev546104.app954999;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** Drives each playlist manager as a screen does: its intents, its broadcasts, its stored status. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Extra keys share one prefix for every manager, while actions and broadcasts carry the
     * per-screen prefix.
     */
    private static final String EXTRA = "net.mivorio.dev546104.app954999.PlaylistManager.extra.";
    /**
     * One file in the app's private files, used by load, save and expand alike, so a saved list is
     * what the next load reads.
     */
    private static final String FILE = "test_playlist.json";

    /**
     * The name pattern puts the screen name, such as Audio515969, into each test's name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        List<Object[]> managers = new ArrayList<Object[]>();
        // Thirteen names; each becomes the class
        // net.mivorio.dev546104.app954999.<name>_PlaylistManager and the prefix
        // net.mivorio.dev546104.app954999.<name>.PlaylistManager.
        for (String screen : "515969 516063 516072 516329 516331 516333 516336 516339 516357 516360 516368 516371 516372".split(" ")) {
            managers.add(new Object[] {"Audio" + screen});
        }
        return managers;
    }

    private final String screen;
    private final String prefix;
    private final Class<? extends IntentService> type;
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private IntentService manager;
    private Context context;

    public PlaylistManagersTest(String screen) throws ClassNotFoundException {
        this.screen = screen;
        // The prefix ends in a dot, so actions read as prefix + "action.LOAD", and storedStatus
        // drops that dot to get the preferences name.
        prefix = "net.mivorio.dev546104.app954999." + screen + ".PlaylistManager.";
        // A missing manager class makes the constructor throw ClassNotFoundException, and one that
        // is not an IntentService makes asSubclass throw ClassCastException.
        type = Class.forName("net.mivorio.dev546104.app954999." + screen + "_PlaylistManager").asSubclass(IntentService.class);
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // All five broadcasts a manager answers with, so that each request's last broadcast can be
        // found whatever its outcome.
        for (String action : Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR")) {
            filter.addAction(prefix + "broadcast." + action);
        }
        // With the default category in the filter, broadcasts that carry it still match; an
        // intent's categories must all be in the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Keeps every broadcast in arrival order; anything posted to the main looper arrives only
        // when request idles it.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // create() runs onCreate only; each request then calls into this one instance, so state
        // kept between jobs, such as a pending cancel, carries over.
        manager = Robolectric.buildIntentService(type).create().get();
        // Clears the static current playlist before each test.
        setCurrentPlaylist(null);
    }

    /**
     * Calls each declared method whose name starts with "set" and takes exactly one Playlist, with
     * a null receiver, so such methods must be static; if none matches, nothing is set.
     */
    private void setCurrentPlaylist(Playlist playlist) throws Exception {
        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().startsWith("set") && Arrays.equals(method.getParameterTypes(), new Class<?>[] {Playlist.class})) {
                method.setAccessible(true);
                method.invoke(null, playlist);
            }
        }
    }

    /**
     * Runs one request: CANCEL through onStartCommand, as Android delivers it on the main thread;
     * the others through onHandleIntent, as the service's worker thread runs them.
     */
    private Intent request(String action, Intent extras) throws Exception {
        // Cleared first so that the returned intent and the test's later checks of broadcasts
        // cover this request only.
        broadcasts.clear();
        Intent intent = new Intent(prefix + "action." + action).setClass(context, type);
        if (extras != null) {
            intent.putExtras(extras);
        }
        // CANCEL goes through onStartCommand and returns null, since no broadcast is awaited for
        // it.
        if (action.equals("CANCEL")) {
            manager.onStartCommand(intent, 0, 1);
            return null;
        }
        Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        // Runs the job on this thread; an exception the job throws comes back wrapped in
        // InvocationTargetException.
        handle.invoke(manager, intent);
        // Delivers the broadcasts the job posted before they are read.
        ShadowLooper.idleMainLooper();
        // Gives the last broadcast; earlier ones stay in the list, so an expand that saves returns
        // PLAYLIST_SAVED while PLAYLIST_EXPANDED sits at index 0.
        return broadcasts.isEmpty() ? null : broadcasts.get(broadcasts.size() - 1);
    }

    private Intent load(long maxAge) throws Exception {
        // maxAge is in milliseconds; load(86400000L) allows one day.
        return request("LOAD", new Intent().putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
    }

    private String storedStatus() {
        // Preferences named after the prefix without its trailing dot; null when no STATUS has
        // been stored.
        return context.getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE).getString("STATUS", null);
    }

    private Intent expand() throws Exception {
        // Every manager is given the same track arrays, which belong to Audio516329.
        return request("EXPAND", new Intent()
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio516329_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio516329_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio516329_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio516329_track_types)
                .putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    /**
     * A list with an id, folder and repeat mode but no tracks added here; the expand request fills
     * in its tracks.
     */
    private static Playlist shell() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        expander.id = "owner";
        expander.folder = "Audio516329/playlist_3";
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        return expander.build();
    }

    @Test
    public void expandSavesAndLoadGivesTheSameTracksBack() throws Exception {
        // The shell must be current before expanding; with no current list, expanding is an error.
        setCurrentPlaylist(shell());
        Intent expanded = expand();
        assertEquals(prefix + "broadcast.PLAYLIST_SAVED", expanded.getAction());
        // broadcasts.get(0) is the first broadcast of the request, before the save.
        assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals("owner", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("SAVED", storedStatus());

        // Clearing the current list makes the following load read the file rather than reuse the
        // list in memory.
        setCurrentPlaylist(null);
        Intent loaded = load(0);
        assertEquals(prefix + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals("FRESH", storedStatus());
        Playlist playlist = currentPlaylist();
        String[] files = context.getResources().getStringArray(R.array.Audio516329_track_files);
        assertEquals(files.length, playlist.size());
        assertEquals(files[1], playlist.getItem(1).uri);
        // Track 2 is typed as a live stream in the Audio516329 track types.
        assertTrue(playlist.getItem(2).type.isLiveStream());
        assertEquals("owner", playlist.id);
        assertEquals("Audio516329/playlist_3", playlist.folder);

        // A screen sets its modes and current track, and saves the list through the manager.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Index 2 is set so that the reload can show the current track was saved with the list.
        playlist.setCurrentIndex(2);
        setCurrentPlaylist(playlist);
        assertEquals(prefix + "broadcast.PLAYLIST_SAVED", request("SAVE", new Intent().putExtra(EXTRA + "FILENAME", FILE)).getAction());
        setCurrentPlaylist(null);
        // The load's broadcast is not checked here; the list it made current is read back instead.
        load(0);
        playlist = currentPlaylist();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        assertEquals(2, playlist.getCurrentIndex());
    }

    /**
     * Returns the first declared method with no parameters that returns a Playlist, invoked
     * statically; getDeclaredMethods has no fixed order, and null comes back when none matches.
     */
    private Playlist currentPlaylist() throws Exception {
        for (Method method : type.getDeclaredMethods()) {
            if (method.getReturnType() == Playlist.class && method.getParameterTypes().length == 0) {
                method.setAccessible(true);
                return (Playlist) method.invoke(null);
            }
        }
        return null;
    }

    @Test
    public void loadReportsMissingStaleAndUnnamedFiles() throws Exception {
        // Removes the file so that the first load finds nothing.
        context.deleteFile(FILE);
        Intent missing = load(0);
        assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", missing.getAction());
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

        // Writes a real saved list, then rewrites its timestamp to 90000000 ms, that is 25 hours,
        // in the past.
        new Playlist.PlaylistLoader(shell()).save(context, FILE);
        JSONObject old = new JSONObject(new String(java.nio.file.Files.readAllBytes(context.getFileStreamPath(FILE).toPath()), "UTF-8"));
        old.put("timestamp", System.currentTimeMillis() - 90000000L);
        FileOutputStream out = context.openFileOutput(FILE, Context.MODE_PRIVATE);
        out.write(old.toString().getBytes("UTF-8"));
        out.close();
        // The limit is 86400000 ms, 24 hours; the file is 25 hours old, so the load reports STALE.
        Intent stale = load(86400000L);
        assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));

        // An empty file name is reported as an ERROR broadcast with ERROR_LOADING, not as
        // PLAYLIST_NOT_LOADED.
        Intent unnamed = request("LOAD", new Intent().putExtra(EXTRA + "FILENAME", ""));
        assertEquals(prefix + "broadcast.ERROR", unnamed.getAction());
        assertEquals("ERROR_LOADING", unnamed.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void savingNoPlaylistAndExpandingNoneAreErrors() throws Exception {
        // setUp cleared the current list, so there is nothing to save.
        Intent save = request("SAVE", new Intent().putExtra(EXTRA + "FILENAME", FILE));
        assertEquals(prefix + "broadcast.ERROR", save.getAction());
        assertEquals("ERROR_SAVING", save.getStringExtra(EXTRA + "STATUS"));

        // Only the status is checked here, not which broadcast action carried it.
        Intent expand = expand();
        assertEquals("ERROR_EXPANDING", expand.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelEndsTheNextJobAsCancelled() throws Exception {
        // With a current list and a saved file in place, both the expand and the load would
        // succeed without the cancel.
        setCurrentPlaylist(shell());
        new Playlist.PlaylistLoader(shell()).save(context, FILE);
        request("CANCEL", null);

        // The cancelled expansion is reported once, and stays cancelled.
        expand();
        // Exactly one broadcast: the cancelled expansion sends no PLAYLIST_SAVED even though
        // saving after expanding was asked for.
        assertEquals(1, broadcasts.size());
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("CANCELLED_EXPANDING", storedStatus());
        // The next job, a load, also ends cancelled, reported as an ERROR with CANCELLED_LOADING.
        Intent load = load(0);
        assertEquals(prefix + "broadcast.ERROR", load.getAction());
        assertEquals("CANCELLED_LOADING", load.getStringExtra(EXTRA + "STATUS"));
    }
}
