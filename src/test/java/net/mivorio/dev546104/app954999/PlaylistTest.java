/*
 * Checks Playlist and its expander against a loopback LocalServer, which is started on a free port
 * before each test and stopped after it and serves one small RSS feed. Expansion turns a podcast
 * entry into one track per episode that has an enclosure, and fails for a feed that can't be read
 * or after a cancel. Shuffle must visit every track exactly once, starting from the current one.
 * The comparisons tell the same instance, the same playlist and the same order apart.
 */
package net.mivorio.dev546104.app954999;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Three items: the first carries every tag, the second only a title, and the third has no
     * enclosure, so expansion should make no track from it.
     */
    private static final String FEED = "<rss><channel><title>Show</title>"
            + "<item><title>One</title><description>First</description><author>Ann</author>"
            + "<pubDate>Mon, 01 Jun 2020 10:00:00 GMT</pubDate><enclosure url=\"http://x/1.mp3\"/></item>"
            + "<item><title>Two</title><enclosure url=\"http://x/2.mp3\"/></item>"
            + "<item><title>No audio</title></item></channel></rss>";
    private LocalServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        // Port 0 takes any free port, so parallel runs do not clash.
        server = new LocalServer(0);
        server.pages.put("/feed.xml", FEED);
        base = server.base();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds a list of size asset tracks named t0.wav, t1.wav and so on, using each file name as
     * its title and description too, with track 0 current.
     */
    private static Playlist list(int size, Playlist.ShuffleMode shuffle, Playlist.RepeatMode repeat) {
        String[] files = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "t" + i + ".wav";
            types[i] = "asset";
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "title");
        expander.shuffleMode = shuffle;
        expander.repeatMode = repeat;
        Playlist playlist = expander.addTracks(files, files, files, types).build();
        playlist.setCurrentIndex(0);
        return playlist;
    }

    @Test
    public void expandingReadsAPodcastFeedsEpisodes() {
        // One asset plus the feed gives 3 tracks: a.wav, then episodes One and Two; "No audio"
        // adds none.
        Playlist playlist = new Playlist.PlaylistExpander("id", "title").addTracks(
                new String[] {"a.wav", base + "/feed.xml"}, new String[] {"A", "Feed"},
                new String[] {"", ""}, new String[] {"asset", "podcast"}).build();
        assertEquals(3, playlist.size());
        AudioItem one = playlist.getItem(1);
        assertEquals("http://x/1.mp3", one.uri);
        assertEquals("One", one.title);
        assertEquals("First", one.description);
        assertEquals("Show", one.album);
        assertEquals("Ann", one.artist);
        // The year comes from the pubDate, Mon, 01 Jun 2020.
        assertEquals("2020", one.year);
        assertTrue(one.isCacheable());
        assertEquals("http://x/2.mp3", playlist.getItem(2).uri);

        // A feed that can't be read fails the expansion, and so does a cancel.
        assertNull(new Playlist.PlaylistExpander("id", "title").addTracks(new String[] {base + "/gone.xml"},
                new String[] {""}, new String[] {""}, new String[] {"podcast"}).build());
        Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("id", "title");
        // A cancel made before any track is added still makes build() return null.
        cancelled.cancel();
        assertTrue(cancelled.isCancelled());
        assertNull(cancelled.addTracks(new String[] {"a.wav"}, new String[] {""}, new String[] {""}, new String[] {"asset"}).build());
    }

    @Test
    public void shufflePlaysEveryTrackOnceFromTheCurrentOne() {
        Playlist playlist = list(20, Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.OFF);
        // Starting at index 5, a shuffled order must reach tracks both before and after the start.
        playlist.setCurrentIndex(5);
        playlist.shuffle();
        Set<Integer> played = new HashSet<Integer>();
        boolean inListOrder = true;
        // Advances until the current index is no longer valid, which with repeat off happens once
        // the order is used up.
        for (int previous = 5; playlist.isValidIndex(playlist.getCurrentIndex()); ) {
            // add returns false for an index seen before, failing on any track played twice.
            assertTrue(played.add(playlist.getCurrentIndex()));
            playlist.advance(Playlist.AdvanceMode.AUTOMATIC);
            // Stays true only while each step goes to previous + 1 or to -1, the end; a single
            // jump makes it false.
            inListOrder &= playlist.getCurrentIndex() == previous + 1 || playlist.getCurrentIndex() == -1;
            previous = playlist.getCurrentIndex();
        }
        // All 20 tracks, 0 to 19, are played, not only those from index 5 on.
        assertEquals(20, played.size());
        assertFalse(inListOrder);
    }

    @Test
    public void comparisonsTellInstanceSamePlaylistAndSameOrder() {
        Playlist a = list(3, Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.OFF);
        Playlist b = list(3, Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.OFF);
        assertTrue(a.matches(a));
        // Two lists built alike are different instances, so matches is false, yet isSameAs treats
        // them as the same playlist.
        assertFalse(a.matches(b));
        assertTrue(a.isSameAs(b));
        assertFalse(a.isSameAs(null));
        assertTrue(a.hasSameOrder(a));
        b.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        b.shuffle();
        // order is set directly, while b's sequential shuffle gives it a different order.
        a.order = new int[] {0, 2, 1};
        assertFalse(a.hasSameOrder(b));
        // Item 1 is t1.wav in both lists, so the items count as the same though they belong to
        // different lists.
        assertTrue(AudioItem.areSame(a.getItem(1), b.getItem(1)));
        assertFalse(AudioItem.areSame(null, b.getItem(1)));
        assertFalse(a.getItem(0).matches(AudioItem.empty()));
    }
}
