/*
 * Tests the track-info tasks against a LocalServer. StreamInfoTask reads a status page that the
 * test serves at /7.html on the stream's server. AssetInfoTask and RemoteInfoTask read tags that
 * the tests seed through Robolectric's MediaMetadataRetriever shadow. Every test goes through run,
 * which expects exactly one listener call. Because setUp makes background work synchronous, only
 * result delivery waits for the main looper, and that gap is where the cancel test cancels.
 */
package net.mivorio.dev546104.app954999;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;

/** Runs the track-info tasks as a screen does: execute with a listener, then the main looper. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * A new server is created for each test in setUp and stopped in tearDown.
     */
    private LocalServer server;
    /**
     * URL prefix that the tests add paths to, such as /7.html or /broken.mp3.
     */
    private String base;
    /** What the listener heard: a StreamInfo, or the list of four tags. */
    private final List<Object> heard = new ArrayList<Object>();
    /**
     * Records every callback in heard. Tags go in as a four-item list in the order title, album,
     * artist, year, so a missing tag shows as null in its slot.
     */
    private final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
        @Override
        public void onStreamInfo(StreamInfo info) {
            heard.add(info);
        }

        @Override
        public void onTrackInfo(String title, String album, String artist, String year) {
            heard.add(Arrays.asList(title, album, artist, year));
        }
    };

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, so parallel or repeated runs don't collide.
        server = new LocalServer(0);
        base = server.base();
        // The tasks' background work runs at execute; their results wait for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                // Runs the work on the calling test thread before execute returns.
                command.run();
            }
        });
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs a task as the screens do, with an array of one track, and returns what it gave. */
    @SuppressWarnings("unchecked")
    private Object run(TrackInfoTask task, Object[] track) {
        // The array is passed as the task's varargs. Idling the main looper delivers the result,
        // and asserting a size of 1 catches both a missing and a doubled callback. Removing the
        // entry leaves heard empty for a second run in the same test.
        task.execute(track);
        ShadowLooper.idleMainLooper();
        assertEquals(1, heard.size());
        return heard.remove(0);
    }

    private StreamInfo status(String statusPage) {
        server.pages.put("/7.html", statusPage);
        // Only the server matters to the stream URL here: the status page is read from /7.html on
        // the same base.
        return (StreamInfo) run(new StreamInfoTask(listener), new String[] {base + "/;stream.mp3"});
    }

    @Test
    public void liveStreamGivesTheStatusPageFields() {
        // The first six comma-separated fields map, in order, to current, status, peak, max,
        // unique and bitrate. Everything after them becomes the title, comma included.
        StreamInfo info = status("<html><body>12,1,40,100,9,128,Band - Song, live</body></html>");
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(40, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Band - Song, live", info.getSongTitle());
    }

    @Test
    public void unreadableStatusPageGivesEmpty() throws IOException {
        // "forty" is not a number. assertSame requires the shared empty instance, not an equal
        // copy.
        assertSame(StreamInfo.empty(), status("<body>12,1,forty,100,9,128,Song</body>"));

        // Binding a loopback socket on port 0 and closing it gives a port with nothing listening,
        // without touching any outside network.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        String unreachable = "http://127.0.0.1:" + closed.getLocalPort() + "/stream";
        assertSame(StreamInfo.empty(), run(new StreamInfoTask(listener), new String[] {unreachable}));
    }

    @Test
    public void assetTagsReachTheListener() throws IOException {
        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd("Audio516331/playlist_4/silence.wav");
        // The source is built from the same descriptor, offset and length as the asset, so the
        // seeded tags match that file.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Quiet");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Rests");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        // No artist was seeded, so the third slot is null.
        assertEquals(Arrays.asList("Quiet", "Rests", null, "1999"), run(new AssetInfoTask(listener), new AssetFileDescriptor[] {asset}));
    }

    @Test
    public void unreadableFileGivesNoTags() {
        String url = base + "/broken.mp3";
        // Setting the source to this URL with empty headers throws. The task still reports four
        // null tags instead of failing.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url, new HashMap<String, String>()),
                new IllegalArgumentException("setDataSource failed"));
        assertEquals(Arrays.asList(null, null, null, null), run(new RemoteInfoTask(listener), new String[] {url}));
    }

    @Test
    public void listenerWithoutTagsHearsAFileAsNoStreamStatus() {
        // This listener overrides only onStreamInfo. The test shows that a file URL then reaches
        // it as StreamInfo.empty().
        TrackInfoTask.Listener statusOnly = new TrackInfoTask.Listener() {
            @Override
            public void onStreamInfo(StreamInfo info) {
                heard.add(info);
            }
        };
        assertSame(StreamInfo.empty(), run(new RemoteInfoTask(statusOnly), new String[] {base + "/track.mp3"}));
    }

    @Test
    public void cancelledTaskCallsNoListener() {
        server.pages.put("/7.html", "<body>12,1,40,100,9,128,Song</body>");
        TrackInfoTask task = new StreamInfoTask(listener);
        // Because of the synchronous executor, the page has already been read when execute
        // returns.
        task.execute(new String[] {base + "/stream"});
        // Its result is waiting for the main looper, as when a user cancels the progress dialog.
        task.cancel(true);
        // Nothing reaches heard here, so a cancelled task delivers no result even though the
        // result was ready.
        ShadowLooper.idleMainLooper();
        assertTrue(heard.isEmpty());
    }
}
