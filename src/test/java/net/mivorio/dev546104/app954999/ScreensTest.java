/*
 * Opens each of ten audio screens through the start screen and uses it as a user would: tapping
 * rows, pressing buttons, choosing menu and context items. A LocalServer on port 8089 serves a
 * stream status page, a podcast feed and a track file, MediaPlayer reports every source as 2000 ms
 * long, and AsyncTasks run on the calling thread. Host stands in for Android: install binds the
 * screens to one player instance, and run carries out every service that has been started. The
 * helpers call Host.run after each action so that assertions see the finished work. tearDown
 * closes the screen, the player and the server in turn.
 */
package net.mivorio.dev546104.app954999;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import android.app.AppOpsManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;

/**
 * Each audio screen in the build, opened from the start screen and used as a user does, with the
 * player and playlist services run as Android runs them and a local server on port 8089 standing
 * in for the network that the screens' tracks name.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {
    /** Each screen, and whether its list is expandable: it holds a podcast feed. */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Ten screens, five of them expandable.
        return Arrays.asList(new Object[][] {
                {"Audio516329", false},
                {"Audio516331", true},
                {"Audio515969", false},
                {"Audio516063", true},
                {"Audio516333", false},
                {"Audio516339", true},
                {"Audio516360", false},
                {"Audio516368", true},
                {"Audio516371", false},
                {"Audio516372", true},
        });
    }

    /** Screens whose track-info dialog shows a file's tags, and none for a file without any. */
    private static final Collection<String> SHOWING_TAGS = Arrays.asList("Audio516339");
    /** Screens that show a toast for a file with no tags. */
    private static final Collection<String> NO_TAGS_TOAST = Arrays.asList("Audio516368");

    /**
     * Served at /7.html as the live stream's status page; the track info shows "Band - Song" and
     * the 128 field as "Bitrate: 128 kbit/s".
     */
    private static final String STATUS_PAGE = "<html><body>5,1,9,50,4,128,Band - Song</body></html>";
    /**
     * One episode in the feed makes an expandable list 4 tracks long, the 3 fixed ones plus 1.
     */
    private static final String EPISODE = "<item><title>Episode</title><enclosure url=\"http://localhost:8089/episode.mp3\"/></item>";
    private final String screen;
    private final boolean expandable;
    private final String base;
    private LocalServer server;
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    public ScreensTest(String screen, boolean expandable) {
        this.screen = screen;
        this.expandable = expandable;
        // The folder that this screen's tracks name on the server; it must match the data source
        // given to the metadata retriever.
        base = "http://localhost:8089/" + screen + "/";
    }

    @Before
    public void setUp() throws Exception {
        // Code that checks the storage state sees external storage as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A fixed port, because the screens' tracks name localhost:8089; LocalServer keeps
        // retrying for a while if another run holds the port.
        server = new LocalServer(8089);
        server.pages.put("/7.html", STATUS_PAGE);
        server.pages.put("/" + screen + "/feed.xml", "<rss><channel><title>Show</title>" + EPISODE + "</channel></rss>");
        server.pages.put("/" + screen + "/track.mp3", "ID3");
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // Every source is 2000 ms long, which gives "0:02" as the total time and 2000 as
                // the seek bar's maximum.
                return new ShadowMediaPlayer.MediaInfo(2000, 0);
            }
        });
        // AsyncTasks then run at once on the calling thread, so their results are in place when
        // the call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Must come before open, so that the screen's bind reaches the player.
        Host.install();
        open();
    }

    /** The screen and the player go, so that their receivers hear no later test. */
    @After
    public void tearDown() {
        // Going through pause, stop and destroy in order lets the screen unregister what it
        // registered.
        controller.pause().stop().destroy();
        Host.player.onDestroy();
        server.stop();
    }

    /** Opens the screen by tapping it in the start screen. */
    private void open() throws Exception {
        Launcher000 launcher = Robolectric.buildActivity(Launcher000.class).setup().get();
        // The screen's position in the launcher's list; indexOf gives -1 for a screen the launcher
        // lacks.
        int position = launcher.screens.indexOf(getClass().getPackage().getName() + "." + screen);
        ((ListView) launcher.findViewById(R.id.list)).performItemClick(null, position, position);
        // The launcher's tap only records the started intent; the screen is then built from that
        // same intent.
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        activity = controller.get();
        // Runs the services that the screen started while it was created, such as loading its
        // list.
        Host.run();
        // Rows have view holders only once the list has been measured and laid out.
        layOut();
    }

    private void layOut() {
        View root = activity.getWindow().getDecorView();
        // 480 by 4000 pixels, tall enough for every row to be laid out.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 4000);
    }

    private RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        Host.run();
    }

    private void tapRow(int position) throws Exception {
        // Laid out again because a refresh may have changed the rows; a row without a holder would
        // make the next line throw.
        layOut();
        list().findViewHolderForAdapterPosition(position).itemView.performClick();
        Host.run();
    }

    private void contextItem(int group, int position) throws Exception {
        // The item id is the row position and the group picks the action: 1 ringtone, 2
        // notification, 3 alarm, 4 share, 6 track info.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        Host.run();
    }

    private boolean visible(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void opensWithItsTracks() {
        RecyclerView.Adapter<?> adapter = list().getAdapter();
        // The 3 fixed tracks, plus one episode when the list holds a feed.
        int tracks = expandable ? 4 : 3;
        assertEquals(tracks, adapter.getItemCount());
        assertEquals("Silence", ((AudioItem) ((PlaylistAdapter) adapter).getItem(0)).title);
        assertEquals("Live stream", ((AudioItem) ((PlaylistAdapter) adapter).getItem(2)).title);
        // Nothing plays until a row is tapped.
        assertEquals("No track", text(R.id.track_title));
    }

    @Test
    public void anExpandableListIsSavedReadBackAndRefreshedFromItsFeed() throws Exception {
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        if (!expandable) {
            assertNull(menu.findItem(R.id.refresh));
            return;
        }
        // The feed now holds two episodes, but the reopened screen still shows 4 tracks, since it
        // reads back its saved list rather than the feed.
        server.pages.put("/" + screen + "/feed.xml", "<rss><channel><title>Show</title>" + EPISODE + EPISODE + "</channel></rss>");
        controller.pause().stop().destroy();
        open();
        assertEquals(4, list().getAdapter().getItemCount());

        menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(R.id.refresh));
        // The refresh item shows an action view while the refresh is under way.
        assertNotNull(menu.findItem(R.id.refresh).getActionView());
        Host.run();
        // 3 fixed tracks plus the feed's 2 episodes.
        assertEquals(5, list().getAdapter().getItemCount());
        assertNull(menu.findItem(R.id.refresh).getActionView());
    }

    @Test
    public void aTappedTrackPlaysAndTheControlsFollowThePlayer() throws Exception {
        // Row 0 is the Silence asset, so it plays without streaming.
        tapRow(0);
        assertTrue(Host.player.isPlaying());
        assertFalse(Host.player.isStreaming());
        assertEquals("Silence", text(R.id.track_title));

        tapRow(1);
        assertTrue(Host.player.isPlaying());
        assertEquals("Remote track", text(R.id.track_title));
        // 2000 ms shows as "0:02".
        assertEquals("0:02", text(R.id.time_total));
        assertEquals(2000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        assertTrue(visible(R.id.pause));

        click(R.id.pause);
        assertTrue(Host.player.isPaused());
        assertTrue(visible(R.id.play));
        click(R.id.play);
        assertTrue(Host.player.isPlaying());
        click(R.id.next);
        assertEquals("Live stream", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Remote track", text(R.id.track_title));

        click(R.id.pause);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // fromUser is true, as when the user drags; 1000 ms shows as "0:01".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1000, true);
        ShadowLooper.idleMainLooper();
        assertEquals(1000, Host.player.getPosition());
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenuAreKept() throws Exception {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // The repeat button goes from off to one track, then to all tracks; the menu then sets it
        // back to one track.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));

        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        // onPrepareOptionsMenu sets the checks from the screen's current modes.
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode).getSubMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode).getSubMenu().findItem(R.id.repeat_mode_single).isChecked());

        // A new screen reads the modes back and hands them to the player with its list.
        controller.pause().stop().destroy();
        // A new screen has to read the modes back from where the old one stored them.
        open();
        tapRow(0);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, Host.player.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, Host.player.getRepeatMode());
    }

    /**
     * With shuffle off the tracks play in list order: once shuffle is turned off again (each round
     * a shuffled order would pass at odds of one in two), and when a new screen reads its list
     * back while the player is on one of its tracks.
     */
    @Test
    public void withShuffleOffNextFollowsTheListOrder() throws Exception {
        // Six rounds, so a shuffled order gets through with odds of one in 64.
        for (int round = 0; round < 6; round++) {
            // Turned on, then off again.
            click(R.id.indicator_shuffle);
            click(R.id.indicator_shuffle);
            tapRow(0);
            click(R.id.next);
            assertEquals("Remote track", text(R.id.track_title));
        }
        controller.pause().stop().destroy();
        open();
        // The player is still on Remote track from the last round, so next goes to Live stream.
        click(R.id.next);
        assertEquals("Live stream", text(R.id.track_title));
    }

    private View showTrackInfo(int position) throws Exception {
        // Group 6 is track info, which opens a dialog holding a scroll view.
        contextItem(6, position);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.findViewById(R.id.scrollview);
    }

    /**
     * Dismisses the info dialog and drops it, as Robolectric prepares a managed dialog only when
     * it first creates it.
     */
    private void closeTrackInfo() {
        ShadowDialog.getLatestDialog().dismiss();
        // 2 is the info dialog's id, and 3 is the progress dialog's id.
        activity.removeDialog(2);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void trackInfoForAnAssetARemoteTrackAndALiveStream() throws Exception {
        // Registers the artist tag for the remote track's URL, with no headers, the way the
        // retriever is expected to be asked.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(base + "track.mp3", new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        View remote = showTrackInfo(1);
        boolean tags = SHOWING_TAGS.contains(screen);
        assertEquals(tags ? "Band" : "Remote track", text(remote, tags ? R.id.artist_text : R.id.title_text));
        assertEquals("A track on a server.", text(remote, R.id.description_text));
        // Once shown, the info is not read again when the screen is recreated.
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        // No info request is left pending once the dialog is shown.
        assertFalse(state.containsKey("GettingTrackInfo"));
        closeTrackInfo();

        View stream = showTrackInfo(2);
        assertTrue(text(stream, R.id.title_text).contains("Band - Song"));
        // The 128 field of the status page.
        assertTrue(text(stream, R.id.shoutcast_text).contains("Bitrate: 128 kbit/s"));
        closeTrackInfo();

        contextItem(6, 0);
        if (tags) {
            // silence.wav has no tags: the progress dialog goes and no info dialog opens.
            assertNull(shadowOf(activity).getDialogById(3));
            assertNull(shadowOf(activity).getDialogById(2));
        } else if (NO_TAGS_TOAST.contains(screen)) {
            // A file with no tags counts as one whose info cannot be had.
            assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
        } else {
            View asset = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
            assertEquals("Silence", text(asset, R.id.title_text));
            closeTrackInfo();
        }

        // A status page that can't be had leaves the stream's info empty, and is not asked for again.
        server.pages.remove("/7.html");
        View offline = showTrackInfo(2);
        assertEquals("Live stream", text(offline, R.id.title_text));
        assertFalse(offline.findViewById(R.id.shoutcast_text).getVisibility() == View.VISIBLE);
        closeTrackInfo();
        server.pages.put("/7.html", STATUS_PAGE);
        // After one failure the page is not asked for again, even once it is served again.
        assertFalse(showTrackInfo(2).findViewById(R.id.shoutcast_text).getVisibility() == View.VISIBLE);
    }

    @Test
    public void sharesFromTheMenuAndTheContextMenu() throws Exception {
        contextItem(4, 1);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Remote track"));

        tapRow(2);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        share = shadowOf(activity).getNextStartedActivity();
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Live stream"));
    }

    /** The right to change system settings, which the user grants in the system's settings screen. */
    private void allowWriteSettings(boolean allowed) {
        // Sets the write-settings app op for this app's uid and package, allowed or refused.
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode("android:write_settings", android.os.Process.myUid(),
                activity.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void setsATrackAsEachSoundThroughThePermissionsAndRefusesAStream() throws Exception {
        // Without the write-settings right the screen asks for it, and goes on when it comes back.
        allowWriteSettings(false);
        // Group 1, row 0: set Silence as the ringtone.
        contextItem(1, 0);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The screen opened the system's write-settings screen and waits for its result.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        allowWriteSettings(true);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        // Then the storage permission is asked for, and the sound is set once it is granted.
        String[] requested = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, requested[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // 0 is PackageManager.PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                requested, new int[] {0});
        // Runs the service that the granted request started to set the sound.
        Host.run();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));

        contextItem(2, 0);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
        contextItem(3, 1);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));

        // Row 2 is the live stream, which cannot be an alarm.
        contextItem(3, 2);
        assertEquals("A live stream cannot be set as the alarm sound.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void stopGoToCurrentTrackAndUp() throws Exception {
        tapRow(1);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        Host.run();
        // The stop item ends playback through the player service.
        assertTrue(Host.player.isStopped());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        // After the stop, no track is current.
        assertEquals("No track is playing.", ShadowToast.getTextOfLatestToast());

        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        // Up goes to the start screen and finishes this one.
        assertEquals(Launcher000.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
