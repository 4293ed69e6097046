package net.mivorio.dev546104.app954999;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A live stream's status as its SHOUTcast-style server reports it on its status page "7.html":
 * the page body is one line of seven comma-separated fields, current listeners, stream status,
 * peak listeners, max listeners, unique listeners, bitrate and song title. A status of 0 means
 * the stream is off the air.
 */
public class StreamInfo {
    private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public final int currentListeners;
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    private StreamInfo(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners,
            int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * The one "no status" value. Screens compare a result with it by identity: it stands for a
     * status page that could not be read, so they show the track without station lines.
     */
    public static StreamInfo empty() {
        return EMPTY;
    }

    /** The song on the air, "" when the server names none. */
    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads a status page. The song title is the last field and keeps any commas of its own.
     *
     * @throws IllegalArgumentException for a page without a body of seven fields with numbers
     *         in the first six (NumberFormatException is one)
     */
    static StreamInfo parse(String page) {
        Matcher body = BODY.matcher(page);
        if (!body.find()) {
            throw new IllegalArgumentException("No body in status page: " + page);
        }
        String[] fields = body.group(1).trim().split(",", 7);
        if (fields.length < 7) {
            throw new IllegalArgumentException("Not seven fields: " + body.group(1));
        }
        return new StreamInfo(Integer.parseInt(fields[0]), Integer.parseInt(fields[1]), Integer.parseInt(fields[2]),
                Integer.parseInt(fields[3]), Integer.parseInt(fields[4]), Integer.parseInt(fields[5]), fields[6]);
    }
}
