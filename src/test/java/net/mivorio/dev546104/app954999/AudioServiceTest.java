/*
 * Drives AudioService through its binder and onStartCommand, using three-track playlists whose
 * media are registered with the shadow media player. It checks track order and repeat modes, error
 * reports, loading of playlists the service does not hold, and the ringtone service. Errors and
 * ringtone results come back as local broadcasts, recorded in events. Playback time is moved on by
 * idling the main looper for a given span.
 */
package net.mivorio.dev546104.app954999;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String PREFIX = "net.mivorio.dev546104.app954999.";
    /**
     * One entry per broadcast: the error message when the intent carries one, else the last
     * dot-separated part of the action, for example "ERROR" or "RINGTONE_SET".
     */
    private final List<String> events = new ArrayList<String>();
    private Context context;
    private AudioService service;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        filter.addAction(PREFIX + "broadcast.ERROR");
        filter.addAction(PREFIX + "SetRingtoneService.RINGTONE_SET");
        filter.addAction(PREFIX + "SetRingtoneService.ERROR");
        // An intent is delivered only if all of its categories are in the filter, so this lets
        // broadcasts that carry the default category match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String event = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                if (intent.hasExtra(PREFIX + "extra.ERROR_MESSAGE")) {
                    event = intent.getStringExtra(PREFIX + "extra.ERROR_MESSAGE");
                }
                events.add(event);
            }
        }, filter);
        // Tracks 0.mp3 to 2.mp3 each last 1000 ms and prepare with no delay, so idling 1100 ms
        // takes a playing track past its end.
        for (int i = 0; i < 3; i++) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8089/" + i + ".mp3"),
                    new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        // Binds with the START action and unwraps the service from the ServiceBinder's serviceRef.
        service = (AudioService) ((ServiceBinder<?>) Robolectric.buildService(AudioService.class).create().get()
                .onBind(new Intent(PREFIX + "audio.action.START"))).serviceRef.get();
    }

    /**
     * Three tracks titled A, B and C at the registered URLs, all of type "remote", with the given
     * id and repeat mode.
     */
    private static Playlist playlist(String id, Playlist.RepeatMode repeat) {
        String[] files = new String[3];
        for (int i = 0; i < files.length; i++) {
            files[i] = "http://localhost:8089/" + i + ".mp3";
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, null);
        expander.repeatMode = repeat;
        return expander.addTracks(files, new String[] {"A", "B", "C"}, new String[3], new String[] {"remote", "remote", "remote"}).build();
    }

    private void send(String action, int index) {
        // Sends the action with a TRACK_INDEX extra and start id 1, then idles so the work posted
        // to the main looper runs.
        service.onStartCommand(new Intent(action).putExtra(PREFIX + "extra.TRACK_INDEX", index), 0, 1);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void whileATrackPlaysItsNotificationOpensThePlaylistsScreen() {
        // The playlist id is the Audio516331 class name; the notification's content intent is
        // expected to open that class with fromNotification set.
        service.setPlaylist(playlist(Audio516331.class.getName(), Playlist.RepeatMode.OFF));
        send(service.getPlayAction(), 1);
        Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Audio516331.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void nextPreviousAndTheEndOfATrackFollowThePlaylistModes() {
        Playlist playlist = playlist("p", Playlist.RepeatMode.OFF);
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 0);
        // Next from track 0 gives B, and previous goes back to index 0.
        send(service.getNextAction(), 0);
        assertEquals("B", service.getCurrentItem().title);
        send(service.getPreviousAction(), 0);
        assertEquals(0, playlist.getCurrentIndex());

        // Track A ends after 1000 ms; with repeat off, playback moves on to B.
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        assertEquals("B", service.getCurrentItem().title);
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // With ONE_TRACK, B ends and starts again, so the title stays B.
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        assertEquals("B", service.getCurrentItem().title);
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With repeat off, the last track ending stops the service.
        send(service.getPlayAction(), 2);
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        assertTrue(service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS, the end of the last track wraps round to A.
        send(service.getPlayAction(), 2);
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        assertEquals("A", service.getCurrentItem().title);
    }

    @Test
    public void aTrackThatCannotBePlayedEndsInAnError() {
        // bad.mp3 fails as soon as it is set as the data source. broken.mp3 loads but raises a
        // player error 5 ms into playback, which the 10 ms idle below passes.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8089/bad.mp3"), new IOException("gone"));
        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(1000, 0);
        broken.scheduleErrorAtOffset(5, 1, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8089/broken.mp3"), broken);
        Playlist playlist = new Playlist.PlaylistExpander("p", null).addTracks(
                new String[] {"http://localhost:8089/bad.mp3", "http://localhost:8089/broken.mp3"},
                new String[] {"Bad", "Broken"}, new String[2], new String[] {"remote", "stream"}).build();
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 0);
        assertTrue(events.toString(), events.contains("Unable to play Bad"));
        send(service.getPlayAction(), 1);
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        assertTrue(events.toString(), events.contains("Unable to play Broken"));
        // After the failed stream the service is expected to be stopped.
        assertTrue(service.isStopped());
    }

    @Test
    public void aPlayForAnAbsentPlaylistWaitsForItsManagerToLoadIt() throws Exception {
        Playlist shown = playlist("other", Playlist.RepeatMode.OFF);
        service.setPlaylist(shown);
        Intent load = new Intent(PREFIX + "Audio516331.PlaylistManager.action.LOAD").setClass(context, Audio516331_PlaylistManager.class);
        // The PLAY names playlist "p" while "other" is held, and carries a pending LOAD intent for
        // Audio516331_PlaylistManager.
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(PREFIX + "extra.TRACK_INDEX", 2)
                .putExtra(PREFIX + "extra.PLAYLIST_ID", "p")
                .putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, 0)), 0, 1);
        // The service is expected to send the LOAD intent and stay stopped until the playlist
        // arrives.
        assertEquals(load.getAction(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
        assertTrue(service.isStopped());

        Playlist loaded = playlist("p", Playlist.RepeatMode.OFF);
        // onPlaylistLoaded is static, so a manager can report a playlist without a service
        // reference. The waiting PLAY then plays index 2, track C.
        AudioService.onPlaylistLoaded(loaded);
        ShadowLooper.idleMainLooper();
        assertSame(loaded, service.getPlaylist());
        assertEquals("C", service.getCurrentItem().title);

        // A reloaded copy of the playing list keeps the track that plays.
        Playlist copy = playlist("p", Playlist.RepeatMode.OFF);
        AudioService.onPlaylistLoaded(copy);
        ShadowLooper.idleMainLooper();
        assertSame(copy, service.getPlaylist());
        assertEquals(2, copy.getCurrentIndex());
        assertTrue(service.isPlaying());

        // Expanded, the list is loaded again by the manager that its PLAY named; a list handed over without one is not.
        AudioService.onPlaylistExpanded(copy);
        ShadowLooper.idleMainLooper();
        assertEquals(load.getAction(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
        Playlist handed = playlist("q", Playlist.RepeatMode.OFF);
        service.setPlaylist(handed);
        AudioService.onPlaylistExpanded(handed);
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void anUnreadableTrackSetAsASoundIsReported() throws Exception {
        // The ASSET item names a file that is not there, so the service must broadcast ERROR.
        runRingtone(new AudioItem("missing.wav", "Missing", null, null, null, null, AudioItem.Type.ASSET), RingtoneManager.TYPE_ALARM);
        assertEquals(Arrays.asList("ERROR"), events);

        // So is a track that the media store takes no entry for.
        Robolectric.setupContentProvider(RefusingMediaStore.class, MediaStore.AUTHORITY);
        runRingtone(new AudioItem("silence.wav", "Silence", null, null, null, null, AudioItem.Type.ASSET), RingtoneManager.TYPE_RINGTONE);
        assertEquals(Arrays.asList("ERROR", "ERROR"), events);
    }

    /** A media store that takes no new entry, as one does for a file that it holds already. */
    public static class RefusingMediaStore extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] arguments) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
            return 0;
        }
    }

    /**
     * Runs SetRingtoneService synchronously through its onHandleIntent, with the item, folder and
     * sound type as extras. It then idles so the service's broadcasts reach the events list.
     */
    private void runRingtone(AudioItem item, int type) throws Exception {
        SetRingtoneService ringtone = Robolectric.buildIntentService(SetRingtoneService.class).create().get();
        java.lang.reflect.Method handle = SetRingtoneService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(ringtone, new Intent(context, SetRingtoneService.class)
                .putExtra(PREFIX + "SetRingtoneService.AUDIO_ITEM", item)
                .putExtra(PREFIX + "SetRingtoneService.AUDIO_FOLDER", "Audio516331/playlist_4")
                .putExtra(PREFIX + "SetRingtoneService.RINGTONE_TYPE", type));
        ShadowLooper.idleMainLooper();
    }
}
