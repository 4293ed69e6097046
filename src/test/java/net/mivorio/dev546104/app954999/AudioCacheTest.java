/*
 * Tests the audio cache end to end. Each test binds a service, selects an index file, asks for
 * downloads or deletes, then calls settle(), so the worker services run one after another on the
 * test thread. Results are read from three places: the service's item states, the files and index
 * text on disk, and the local broadcasts collected by the receiver that setUp registers. An HTTP
 * handler serves an in-memory map and can hold a transfer half-way on two latches, so a cancel can
 * arrive mid-download. setUp resets the shared static registry and broadcast manager, and tearDown
 * releases them.
 */
package net.mivorio.dev546104.app954999;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Drives AudioCacheService as the screens do, through its binder and its intents, and runs the
 * services it starts as Android runs an IntentService. A local server stands in for the tracks'
 * server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Every action, extra and broadcast name below is built by appending to this prefix, for
     * example PKG + "AudioCache.broadcast.SAVED".
     */
    private static final String PKG = "net.mivorio.dev546104.app954999.";
    private static final String EXTRA = PKG + "extra.";
    /**
     * The index most tests select. OLD_INDEX is only written and merged by the test for older
     * index files.
     */
    private static final String INDEX = "audio_cache.dat";
    private static final String OLD_INDEX = "Audio515969_cache.dat";
    /**
     * Body served at /track.mp3; the download test compares the cached file with it byte for byte.
     */
    private static final byte[] TRACK = "ID3 a short track".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Request path to response body. A test may add an entry before requesting it, as the cancel
     * test does for /long.mp3, and any path not in the map gets a 404.
     */
    private final Map<String, byte[]> files = new HashMap<String, byte[]>();
    /**
     * Every broadcast the filter lets through, in arrival order; broadcast() and states() read it,
     * and a test may clear it to count only later events.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    /**
     * Each service bind() creates, so tearDown can destroy all of them.
     */
    private final List<AudioCacheService> services = new ArrayList<AudioCacheService>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * Released by the server thread once the first half of /long.mp3 is flushed, so the test knows
     * the download is under way.
     */
    private final CountDownLatch halfSent = new CountDownLatch(1);
    /**
     * Released by the test, or at the latest by tearDown, to let the server send the second half.
     */
    private final CountDownLatch resume = new CountDownLatch(1);
    private HttpServer server;
    /**
     * Root URL ending in a slash, with the port the system picked for the server.
     */
    private String base;
    /**
     * settle() and the cancel tests hand intents to this one instance, so a cancel passed to
     * onStartCommand and a download running in onHandleIntent reach the same object.
     */
    private FileDownloader downloader;

    @Before
    public void setUp() throws IOException {
        // With storage mounted the cache accepts downloads; the storage test later removes it to
        // see requests refused.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Any AsyncTask started by the code under test runs inline on the calling thread, so its
        // result is ready by the time the looper is next idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The registry lives as long as the process; each test starts a fresh one.
        for (String name : Arrays.asList(INDEX, OLD_INDEX, "a.dat", "b.dat")) {
            AudioCacheService.registerCache(name, null);
        }
        files.put("/track.mp3", TRACK);
        files.put("/page.html", "<html></html>".getBytes());
        // Port 0 lets the system pick a free loopback port, and a backlog of 0 takes the system
        // default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = files.get(path);
            // The header must be added before sendResponseHeaders; the error test expects the
            // text/html type in its message.
            if (path.endsWith(".html")) {
                exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            }
            if (body == null) {
                // Length -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else if (path.equals("/long.mp3")) {
                // Half is sent, then the rest once the test has cancelled.
                exchange.sendResponseHeaders(200, body.length);
                // Writes and flushes the first half before blocking, so the client has really
                // received data when halfSent opens.
                OutputStream out = exchange.getResponseBody();
                try {
                    out.write(body, 0, body.length / 2);
                    out.flush();
                    halfSent.countDown();
                    // The wait is bounded at 10 seconds, so a test that never releases the latch
                    // cannot hold the handler for ever.
                    resume.await(10, TimeUnit.SECONDS);
                    // With the 4 MiB body each half is 2 MiB; if the client has gone, the write
                    // throws and the catch below ends the handler.
                    out.write(body, body.length / 2, body.length / 2);
                } catch (IOException | InterruptedException e) {
                    // The client has gone.
                }
            } else {
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            // Closing the exchange ends the response on every branch, including the 404 one.
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

        IntentFilter filter = new IntentFilter();
        // Eight broadcast actions, all under PKG + "AudioCache.broadcast.".
        for (String action : "STATUS_CHANGE DOWNLOADING DOWNLOADED ALREADY_IN_CACHE DELETED LOADED SAVED ERROR".split(" ")) {
            filter.addAction(PKG + "AudioCache.broadcast." + action);
        }
        // An intent is delivered only if all of its categories are in the filter, so this lets
        // broadcasts that carry the default category match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Created once per test and reused by settle() and by the tests that drive the downloader
        // themselves.
        downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
    }

    @After
    public void tearDown() {
        // The broadcast manager outlives the test: what listens to it goes.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Destroying every bound service ends the work each one holds before the next test starts.
        for (AudioCacheService service : services) {
            service.onDestroy();
        }
        // Frees any handler still parked on the resume latch before the server stops.
        resume.countDown();
        server.stop(0);
    }

    /** A new cache service, reached as the screens reach it: through its binder. */
    @SuppressWarnings("unchecked")
    private AudioCacheService bind() {
        // Created through Robolectric so its lifecycle starts as on a device, and recorded so
        // tearDown destroys it.
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        services.add(service);
        // The binder is a ServiceBinder whose serviceRef holds the service; the cast cannot be
        // checked, hence the suppressed warning.
        return ((ServiceBinder<AudioCacheService>) service.onBind(new Intent(app, AudioCacheService.class))).serviceRef.get();
    }

    private static void handle(IntentService service, Intent intent) throws Exception {
        // onHandleIntent is not public, so it is reached by reflection and runs on the calling
        // thread instead of on the IntentService's worker thread. Exceptions come back wrapped in
        // InvocationTargetException.
        Method method = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
        method.setAccessible(true);
        method.invoke(service, intent);
    }

    /**
     * Delivers the broadcasts and runs the cache's worker services until nothing is left. The
     * service tells unsaved changes by the clock, to the millisecond, so one then passes, as between
     * two taps. Returns the other services started.
     */
    private List<Intent> settle() throws Exception {
        List<Intent> others = new ArrayList<Intent>();
        boolean ran;
        do {
            // Idling first delivers any broadcasts and posted work, which may start more services.
            ShadowLooper.idleMainLooper();
            ran = false;
            Intent intent;
            // Drains the queue of started services; a handled intent may start more, so the outer
            // loop runs again until a pass starts nothing.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                Class<?> type = Class.forName(intent.getComponent().getClassName());
                if (type == FileDownloader.class) {
                    handle(downloader, intent);
                } else if (IntentService.class.isAssignableFrom(type)) {
                    // Every other IntentService gets a fresh instance, built with the intent and
                    // created before it is handled.
                    handle(Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().get(), intent);
                } else {
                    // Services that are not IntentServices, such as a play request, are not run;
                    // they are returned so a test can check them.
                    others.add(intent);
                }
                ran = true;
            }
        } while (ran);
        // Sleeping 2 ms makes sure at least one whole millisecond passes.
        Thread.sleep(2);
        return others;
    }

    /**
     * Values of one extra across every broadcast of one action, in arrival order, with null for a
     * broadcast that lacks it.
     */
    private List<String> broadcast(String action, String extra) {
        List<String> values = new ArrayList<String>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(PKG + "AudioCache.broadcast." + action)) {
                values.add(intent.getStringExtra(EXTRA + extra));
            }
        }
        return values;
    }

    /** The states broadcast for uri, each change once. */
    private List<String> states(String uri) {
        List<String> states = new ArrayList<String>();
        for (Intent intent : broadcasts) {
            String state = intent.getStringExtra(EXTRA + "STATUS");
            // A state is added only when it differs from the last one kept, so QUEUED, QUEUED,
            // DOWNLOADING, DOWNLOADED for one uri gives [QUEUED, DOWNLOADING, DOWNLOADED].
            if (uri.equals(intent.getStringExtra(EXTRA + "FILE")) && !state.equals(states.isEmpty() ? null : states.get(states.size() - 1))) {
                states.add(state);
            }
        }
        return states;
    }

    private AudioCacheService cacheWithTrack() throws Exception {
        // Selects INDEX and settles so the index load finishes before the download is queued. The
        // second settle runs the download and the save it leads to.
        AudioCacheService cache = bind();
        cache.selectFile(INDEX);
        settle();
        assertTrue(cache.downloadFile(base + "track.mp3"));
        settle();
        return cache;
    }

    private String index(String name) throws IOException {
        // Reads an index file from the app's private files directory as UTF-8 text.
        return new String(Files.readAllBytes(app.getFileStreamPath(name).toPath()), "UTF-8");
    }

    private Intent cacheIntent(String action, String uri) {
        // An explicit intent to AudioCacheService, for tests that call onStartCommand the way
        // another component would start it.
        return new Intent(PKG + "AudioCache.action." + action, null, app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", uri);
    }

    @Test
    public void downloadPutsTheTrackInTheCacheAndSavesTheIndex() throws Exception {
        String uri = base + "track.mp3";
        AudioCacheService cache = cacheWithTrack();
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), states(uri));
        CacheItem item = cache.getItem(uri);
        assertTrue(item.pinned);
        assertArrayEquals(TRACK, Files.readAllBytes(new File(cache.getItemPath(uri)).toPath()));
        assertEquals(Arrays.asList(INDEX), broadcast("SAVED", "FILENAME"));
        // One line per item: uri, file name, pinned flag, state and a trailing 0, tab-separated
        // and ending in a newline.
        assertEquals(uri + "\t" + item.fileName + "\ttrue\tDOWNLOADED\t0\n", index(INDEX));
    }

    @Test
    public void aSecondServiceLoadsTheIndexBack() throws Exception {
        String uri = base + "track.mp3";
        AudioCacheService first = cacheWithTrack();
        String path = first.getItemPath(uri);
        // A new process: the first service is gone, and so is the registry.
        first.onDestroy();
        AudioCacheService.registerCache(INDEX, null);

        AudioCacheService cache = bind();
        cache.selectFile(INDEX);
        settle();
        assertEquals(Arrays.asList(INDEX), broadcast("LOADED", "FILENAME"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(uri).state);
        assertTrue(cache.isItemCached(uri));
        // After reloading, the item resolves to the same file as before the first service was
        // destroyed.
        assertEquals(path, cache.getItemPath(uri));
    }

    @Test
    public void deleteRemovesTheFileAndItsCachedMark() throws Exception {
        String uri = base + "track.mp3";
        AudioCacheService cache = cacheWithTrack();
        String path = cache.getItemPath(uri);
        cache.onStartCommand(cacheIntent("DELETE", uri), 0, 1);
        settle();
        assertFalse(new File(path).exists());
        assertFalse(cache.isItemCached(uri));
        assertEquals(CacheItem.CacheState.READY, cache.getItem(uri).state);
        assertEquals(Arrays.asList(path), broadcast("DELETED", "TO_PATH"));

        // A delete that ends once the service has gone still ends well.
        assertTrue(cache.downloadFile(uri));
        settle();
        path = cache.getItemPath(uri);
        // The delete is only queued here; the service is destroyed before settle() runs the worker
        // that removes the file.
        assertTrue(cache.deleteCachedFile(uri));
        cache.onDestroy();
        settle();
        assertFalse(new File(path).exists());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String uri = base + "long.mp3";
        // Adding /long.mp3 sends its requests down the server's half-then-wait branch; 4 MiB of
        // zeros splits evenly.
        files.put("/long.mp3", new byte[4 * 1024 * 1024]);
        AudioCacheService cache = bind();
        cache.selectFile(INDEX);
        settle();
        cache.downloadFile(uri);
        // The download is taken from the queue by hand and run on its own thread, because the
        // handler blocks half-way through the body.
        final Intent download = shadowOf(app).getNextStartedService();
        Thread worker = new Thread(() -> {
            try {
                handle(downloader, download);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        worker.start();
        assertTrue(halfSent.await(10, TimeUnit.SECONDS));
        // Delivers the progress broadcasts, so the service's item already shows DOWNLOADING.
        ShadowLooper.idleMainLooper();
        assertEquals(CacheItem.CacheState.DOWNLOADING, cache.getItem(uri).state);

        cache.cancelDownload(uri);
        // The cancel goes through onStartCommand, not onHandleIntent, so it reaches the downloader
        // while the worker thread is still inside the download.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        resume.countDown();
        // Release the rest of the body and wait up to 10 seconds for the worker to end before
        // settling.
        worker.join(10000);
        settle();
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(uri).state);
        assertFalse(cache.isItemCached(uri));
        assertFalse(new File(cache.getItemPath(uri)).exists());
    }

    @Test
    public void aMissingFileOrAnHtmlPageEndsAsErrorWithTheMessage() throws Exception {
        AudioCacheService cache = bind();
        cache.selectFile(INDEX);
        settle();
        // Drops the broadcasts from loading the index, so what follows comes only from the two
        // downloads.
        broadcasts.clear();
        for (String name : Arrays.asList("missing.mp3", "page.html")) {
            cache.downloadFile(base + name);
            settle();
            assertEquals(CacheItem.CacheState.ERROR, cache.getItem(base + name).state);
            assertFalse(new File(cache.getItemPath(base + name)).exists());
        }
        assertEquals(Arrays.asList(base + "missing.mp3", base + "page.html"), broadcast("ERROR", "FILE"));
        List<String> messages = broadcast("ERROR", "ERROR_MESSAGE");
        assertEquals(2, messages.size());
        // The message is also passed as the assertion text, so a failure shows what was broadcast.
        assertTrue(messages.get(0), messages.get(0).contains("HTTP 404"));
        assertTrue(messages.get(1), messages.get(1).contains("text/html"));
    }

    @Test
    public void pinningAndStateChangesAreKept() throws Exception {
        String uri = base + "track.mp3";
        AudioCacheService cache = cacheWithTrack();
        cache.setItemPinned(uri, false);
        cache.setItemState(uri, CacheItem.CacheState.PAUSED);
        // Destroying and settling lets the queued save run; the registry is then reset as a new
        // process would find it.
        cache.onDestroy();
        settle();
        AudioCacheService.registerCache(INDEX, null);

        cache = bind();
        cache.selectFile(INDEX);
        settle();
        // The reloaded index must hold both the unpinning and the PAUSED state.
        assertFalse(cache.isItemCached(uri));
        assertEquals(CacheItem.CacheState.PAUSED, cache.getItem(uri).state);
    }

    @Test
    public void aStateSetBeforeTheFirstIndexIsSelectedIsKept() throws Exception {
        String uri = base + "track.mp3";
        AudioCacheService cache = bind();
        // The state is set before any index is chosen, and must still be there once INDEX is
        // selected and loaded.
        cache.setItemState(uri, CacheItem.CacheState.PAUSED);
        cache.selectFile(INDEX);
        settle();
        assertEquals(CacheItem.CacheState.PAUSED, cache.getItem(uri).state);
    }

    @Test
    public void downloadAndPlaySendsThePlayIntentOnceTheFileIsCached() throws Exception {
        String uri = base + "track.mp3";
        AudioCacheService cache = bind();
        cache.selectFile(INDEX);
        settle();
        Intent play = new Intent(PKG + "audio.action.PLAY", null, app, AudioService.class).putExtra(EXTRA + "TRACK_INDEX", 3);
        // The play request targets AudioService with track 3. Wrapped as an immutable
        // PendingIntent, it goes in the DOWNLOAD intent, so the cache starts it once the file is
        // in place.
        PendingIntent autoplay = PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE);
        cache.onStartCommand(cacheIntent("DOWNLOAD", uri)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay), 0, 1);
        // settle() returns only non-IntentService starts, so the play request is expected to be
        // the single one.
        List<Intent> started = settle();
        assertEquals(1, started.size());
        assertEquals(PKG + "audio.action.PLAY", started.get(0).getAction());
        assertEquals(3, started.get(0).getIntExtra(EXTRA + "TRACK_INDEX", 0));
        assertTrue(new File(cache.getItemPath(uri)).exists());
    }

    @Test
    public void aCachedFileIsNotFetchedAgainAndNothingIsDoneWithoutStorage() throws Exception {
        String uri = base + "track.mp3";
        AudioCacheService cache = cacheWithTrack();
        assertTrue(cache.downloadFile(uri));
        // Nothing is fetched: the request only saves the item's new state, and the notification goes.
        assertEquals(AudioCacheSaver.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(cache).isForegroundStopped());
        settle();
        assertEquals(Arrays.asList(uri), broadcast("ALREADY_IN_CACHE", "FROM_URI"));
        assertEquals(CacheItem.CacheState.READY, cache.getItem(uri).state);

        // With storage removed, a new download is refused and never added as an item. A delete is
        // refused too, so the cached file stays on disk.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(cache.downloadFile(base + "other.mp3"));
        assertFalse(cache.isItemPresent(base + "other.mp3"));
        assertFalse(cache.deleteCachedFile(uri));
        assertTrue(new File(cache.getItemPath(uri)).exists());
    }

    @Test
    public void aCancelThatFindsNoRunningDownloadLeavesItToFinish() throws Exception {
        String uri = base + "track.mp3";
        AudioCacheService cache = bind();
        cache.selectFile(INDEX);
        settle();
        broadcasts.clear();
        cache.downloadFile(uri);
        // The cancel is queued right after the download, so both intents sit in the
        // started-service queue, download first.
        cache.cancelDownload(uri);
        Intent download = shadowOf(app).getNextStartedService();
        Intent cancel = shadowOf(app).getNextStartedService();
        // The cancel comes before the worker starts the download, and is queued behind it.
        downloader.onStartCommand(cancel, 0, 2);
        handle(downloader, download);
        handle(downloader, cancel);
        settle();
        // The download is expected to finish normally and send no ERROR broadcast.
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(uri).state);
        assertEquals(Arrays.asList(), broadcast("ERROR", "FILE"));
    }

    @Test
    public void anOldScreenIndexIsMergedDeletedAndNeverLoadedAgain() throws Exception {
        // An index in the older format: default capacity, no delete listener, one DOWNLOADED
        // entry, saved under OLD_INDEX.
        AudioCacheMap old = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        old.setFilename("http://old/a.mp3", "a.mp3");
        old.setState("http://old/a.mp3", CacheItem.CacheState.DOWNLOADED);
        old.save(app.getFileStreamPath(OLD_INDEX));
        AudioCacheService cache = cacheWithTrack();

        // Merging must add the old entry, keep the track already cached and delete the old file.
        cache.mergeAndDelete(OLD_INDEX);
        settle();
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem("http://old/a.mp3").state);
        assertTrue(cache.isItemCached(base + "track.mp3"));
        assertFalse(app.getFileStreamPath(OLD_INDEX).exists());
        // Writing the old file again and merging once more must start no service, so the old name
        // is not loaded a second time.
        old.save(app.getFileStreamPath(OLD_INDEX));
        cache.mergeAndDelete(OLD_INDEX);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aDownloadForAnotherIndexIsRecordedThereByTheUpdater() throws Exception {
        String uri = base + "track.mp3";
        AudioCacheService cache = bind();
        cache.selectFile("a.dat");
        settle();
        cache.downloadFile(uri);
        // The download is queued while a.dat is selected, but the worker runs only after b.dat has
        // been selected.
        Intent download = shadowOf(app).getNextStartedService();
        cache.selectFile("b.dat");
        settle();
        handle(downloader, download);
        settle();
        // The result lands in a.dat, both in the registry and in its index file, while b.dat never
        // sees the uri.
        assertFalse(cache.isItemPresent(uri));
        assertTrue(AudioCacheService.getCache("a.dat").isCached(uri));
        assertTrue(index("a.dat").contains(uri + "\t"));
        assertEquals(Arrays.asList(uri), broadcast("DOWNLOADED", "FROM_URI"));
    }

    @Test
    public void aFullMapPushesOutItsOldestEntryAndDeletesItsFile() throws Exception {
        final List<String> deleted = new ArrayList<String>();
        // Capacity 1; the listener records "uri wasDeleted" for each entry pushed out.
        AudioCacheMap map = new AudioCacheMap(1, (fromUri, toPath, wasDeleted) -> deleted.add(fromUri + " " + wasDeleted));
        map.setFilename("u1", "f1.mp3");
        // The directory and file are created so the deletion can be seen on disk.
        new File(map.getDirectory()).mkdirs();
        File file = new File(map.getPath("u1"));
        Files.write(file.toPath(), TRACK);
        // Adding a second uri to the full map pushes u1 out, and its file goes with it.
        map.setState("u2", CacheItem.CacheState.QUEUED);
        assertFalse(map.contains("u1"));
        assertFalse(file.exists());
        assertEquals(Arrays.asList("u1 true"), deleted);
    }
}
