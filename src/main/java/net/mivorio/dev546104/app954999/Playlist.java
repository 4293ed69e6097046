package net.mivorio.dev546104.app954999;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A list of tracks with the track being played, and the order and repeat rule that playback moves
 * through it by. Playlists are made by a PlaylistExpander or read back by a PlaylistLoader.
 */
public class Playlist {
    /** Track type of a podcast feed entry: it is expanded into the feed's episodes. */
    static final String TYPE_PODCAST = "podcast";

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** MANUAL is a user's next; AUTOMATIC is the end of a track, which ONE_TRACK repeats. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    public enum ExpandMode { AUTOMATIC }

    /** The owner screen's class name; it tells two playlists of one screen as the same. */
    public String id;
    public String title;
    /** Asset folder that the assets' uris are relative to. */
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    // Metadata that each playlist manager carries over from a playlist to its expanded form.
    public String description;
    public String author;
    public String artwork;
    public String imageUrl;
    public String image;
    public String genre;
    public String album;
    public String artist;
    public String link;
    public String category;
    public String copyright;
    public String version;
    public String creator;
    public String info;
    public String baseUrl;
    public String defaultTitle;
    public String defaultArtist;
    public String defaultAlbum;
    public String titlesRoot;
    public String descriptionsRoot;
    public String trackTypesRoot;
    public String baseName;
    public String extension;
    public boolean recursive;
    public String updateDate;
    public long cacheDurationMillis;
    public String expiryDate;
    public String albumArtFilename;

    int currentIndex = -1;
    transient List<AudioItem> items = new ArrayList<AudioItem>();
    /** Play order: the indices of items in the order that next and previous walk. */
    transient int[] order = new int[0];
    private static final Random random = new Random();

    /** True when a podcast entry in the types has a feed in the files, so the list is expanded. */
    public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesResId);
        String[] files = resources.getStringArray(trackFilesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TYPE_PODCAST.equals(types[i]) && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /** Called before a screen compares its playlist with the player's; nothing needs setting up. */
    public static void prepare() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The cache key of the item at index: its uri. */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** The very same instance. */
    public boolean matches(Object other) {
        return this == other;
    }

    /** The same playlist, as the screen that owns it tells it; false when other is missing. */
    public boolean isSameAs(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** The same tracks in the same play order, so the other needs no new shuffle. */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size() || !Arrays.equals(order, other.order)) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.areSame(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * A new play order: random when shuffleMode is SHUFFLE, with the current track first so that
     * it plays on; the list order otherwise.
     */
    public void shuffle() {
        List<Integer> indices = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex || shuffleMode != ShuffleMode.SHUFFLE) {
                indices.add(i);
            }
        }
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            Collections.shuffle(indices, random);
        }
        if (shuffleMode == ShuffleMode.SHUFFLE && isValidIndex(currentIndex)) {
            indices.add(0, currentIndex);
        }
        order = new int[indices.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = indices.get(i);
        }
    }

    private int orderPosition() {
        // A list that is not shuffled walks its own order, also once shuffle is turned off again.
        if (order.length != items.size() || shuffleMode != ShuffleMode.SHUFFLE) {
            shuffle();
        }
        for (int i = 0; i < order.length; i++) {
            if (order[i] == currentIndex) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in play order. ONE_TRACK repeats the track at its end; past the last
     * track the list starts over with ALL_TRACKS or on a user's next, and ends (-1) otherwise.
     */
    public void advance(AdvanceMode mode) {
        if (items.isEmpty() || (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))) {
            return;
        }
        int position = orderPosition() + 1;
        if (position < order.length) {
            currentIndex = order[position];
        } else if (repeatMode == RepeatMode.ALL_TRACKS || mode == AdvanceMode.MANUAL) {
            currentIndex = order[0];
        } else {
            currentIndex = -1;
        }
    }

    /** Moves to the previous track in play order; before the first, to the last only with ALL_TRACKS. */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        int position = orderPosition() - 1;
        if (position >= 0) {
            currentIndex = order[position];
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order[order.length - 1];
        } else {
            currentIndex = order[0];
        }
    }

    private static List<Field> fields() {
        List<Field> fields = new ArrayList<Field>();
        for (Field field : Playlist.class.getDeclaredFields()) {
            if ((field.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0) {
                fields.add(field);
            }
        }
        return fields;
    }

    /**
     * Builds a playlist. A screen sets its folder, id and modes, and adds the tracks of its
     * resource arrays unless the list is expanded by its playlist manager; the manager makes one
     * from the id and title of the current playlist, copies its metadata, and adds the tracks of
     * the arrays, reading each podcast feed for its episodes.
     */
    public static class PlaylistExpander extends Playlist {
        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        public ExpandMode expandMode;
        private volatile State state = State.PENDING;
        private boolean failed;
        private volatile HttpURLConnection connection;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
        }

        /** Adds one track for each entry, or each episode of a podcast feed entry. */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            for (int i = 0; i < files.length && state == State.RUNNING; i++) {
                if (TYPE_PODCAST.equals(trackTypes[i])) {
                    try {
                        readFeed(files[i]);
                    } catch (IOException e) {
                        e.printStackTrace();
                        failed = true;
                    } catch (XmlPullParserException e) {
                        e.printStackTrace();
                        failed = true;
                    }
                } else {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], null, null, null,
                            AudioItem.Type.valueOf(trackTypes[i].toUpperCase())));
                }
            }
            return this;
        }

        /** The playlist, or null when a feed could not be read or the expander was cancelled. */
        public Playlist build() {
            if (state == State.CANCELLED || failed) {
                return null;
            }
            state = State.DONE;
            Playlist playlist = new Playlist();
            try {
                for (Field field : fields()) {
                    field.set(playlist, field.get(this));
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            playlist.items = new ArrayList<AudioItem>(items);
            playlist.shuffle();
            return playlist;
        }

        public void cancel() {
            state = State.CANCELLED;
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean hasError() {
            return failed;
        }

        /**
         * Reads an RSS feed: each item with an enclosure becomes a remote track, titled and
         * described by the item, with the feed's title as album, the item's author as artist and
         * the year of its date.
         */
        private void readFeed(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection c = (HttpURLConnection) new URL(feedUrl).openConnection();
            connection = c;
            try {
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException(feedUrl + ": HTTP " + c.getResponseCode());
                }
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(c.getInputStream(), null);
                String channelTitle = null;
                String[] episode = null; // uri, title, description, artist, year
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && state == State.RUNNING; event = parser.next()) {
                    String name = parser.getName();
                    if (event == XmlPullParser.START_TAG && "item".equals(name)) {
                        episode = new String[5];
                    } else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                        if (episode[0] != null) {
                            items.add(new AudioItem(episode[0], episode[1], episode[2], channelTitle, episode[3],
                                    episode[4], AudioItem.Type.REMOTE));
                        }
                        episode = null;
                    } else if (event == XmlPullParser.START_TAG && "enclosure".equals(name) && episode != null) {
                        episode[0] = parser.getAttributeValue(null, "url");
                    } else if (event == XmlPullParser.START_TAG && "title".equals(name)) {
                        String text = parser.nextText().trim();
                        if (episode != null) {
                            episode[1] = text;
                        } else if (channelTitle == null) {
                            channelTitle = text;
                        }
                    } else if (event == XmlPullParser.START_TAG && "description".equals(name) && episode != null) {
                        episode[2] = parser.nextText().trim();
                    } else if (event == XmlPullParser.START_TAG && "author".equals(name) && episode != null) {
                        episode[3] = parser.nextText().trim();
                    } else if (event == XmlPullParser.START_TAG && "pubDate".equals(name) && episode != null) {
                        Matcher year = Pattern.compile("\\b\\d{4}\\b").matcher(parser.nextText());
                        episode[4] = year.find() ? year.group() : null;
                    }
                }
            } finally {
                connection = null;
                c.disconnect();
            }
        }
    }

    /**
     * Reads and writes a playlist file in the app's files folder: JSON holding the save time and
     * the playlist. load reads the file and its time; readPlaylist then gives the playlist.
     */
    public static class PlaylistLoader {
        public enum State { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /** Set to CANCELLED from another thread to stop a load. */
        public volatile State state = State.IDLE;
        /** When the loaded file was saved, in wall-clock milliseconds. */
        public long timestamp;
        private final Playlist playlist;
        private JSONObject content;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isLoading() {
            return state == State.LOADING;
        }

        public boolean isSaving() {
            return state == State.SAVING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasError() {
            return state == State.FAILED;
        }

        private void setState(State newState) {
            if (state != State.CANCELLED) {
                state = newState;
            }
        }

        /** Reads the file; a missing one is a FileNotFoundException. */
        public void load(Context context, String fileName) throws IOException {
            setState(State.LOADING);
            try {
                InputStream in = context.openFileInput(fileName);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                content = new JSONObject(bytes.toString("UTF-8"));
                timestamp = content.getLong("timestamp");
                setState(State.DONE);
            } catch (JSONException e) {
                setState(State.FAILED);
                throw new IOException(fileName + " is not a playlist file", e);
            } catch (IOException e) {
                setState(State.FAILED);
                throw e;
            }
        }

        /** The playlist of the file that load read. */
        public Playlist readPlaylist(Context context) throws IOException {
            try {
                JSONObject json = content.getJSONObject("playlist");
                Playlist result = new Playlist();
                for (Field field : fields()) {
                    if (json.has(field.getName())) {
                        Object value = json.get(field.getName());
                        if (field.getType().isEnum()) {
                            value = Enum.valueOf(field.getType().asSubclass(Enum.class), (String) value);
                        } else if (field.getType() == long.class) {
                            value = json.getLong(field.getName());
                        }
                        field.set(result, value);
                    }
                }
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    result.items.add(new AudioItem(track.getString("uri"), track.optString("title", null),
                            track.optString("description", null), track.optString("album", null),
                            track.optString("artist", null), track.optString("year", null),
                            AudioItem.Type.valueOf(track.getString("type"))));
                }
                result.shuffle();
                return result;
            } catch (JSONException e) {
                throw new IOException("Not a playlist", e);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            } catch (IllegalArgumentException e) {
                throw new IOException("Not a playlist", e);
            }
        }

        /** Writes the playlist with the time of saving. */
        public void save(Context context, String fileName) throws IOException {
            setState(State.SAVING);
            try {
                JSONObject json = new JSONObject();
                for (Field field : fields()) {
                    Object value = field.get(playlist);
                    json.put(field.getName(), value instanceof Enum ? ((Enum<?>) value).name() : value);
                }
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("album", item.album)
                            .put("artist", item.artist).put("year", item.year).put("type", item.type.name()));
                }
                json.put("tracks", tracks);
                String text = new JSONObject().put("timestamp", System.currentTimeMillis()).put("playlist", json).toString();
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(text.getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                setState(State.DONE);
            } catch (JSONException e) {
                setState(State.FAILED);
                throw new IOException(e);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            } catch (IOException e) {
                setState(State.FAILED);
                throw e;
            }
        }
    }
}
