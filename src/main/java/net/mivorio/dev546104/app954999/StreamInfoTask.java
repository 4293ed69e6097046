package net.mivorio.dev546104.app954999;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status: executed with the stream's URL, it fetches the status page
 * "7.html" at the root of the stream's server and gives the listener its StreamInfo, or
 * StreamInfo.empty() when the page cannot be fetched or read.
 */
public class StreamInfoTask extends TrackInfoTask<String, StreamInfo> {

    public StreamInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamInfo doInBackground(String... streamUrls) {
        try {
            // The page sits at the server's root whatever the stream's own path, for example
            // "http://host:8000/;stream.mp3" gives "http://host:8000/7.html".
            URL page = new URL(new URL(streamUrls[0]), "/7.html");
            HttpURLConnection c = (HttpURLConnection) page.openConnection();
            // A SHOUTcast server sends the page only to browsers; other clients get the stream.
            c.setRequestProperty("User-Agent", "Mozilla");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                InputStream in = c.getInputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
                in.close();
            } finally {
                c.disconnect();
            }
            return StreamInfo.parse(bytes.toString("UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
            return StreamInfo.empty();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return StreamInfo.empty();
        }
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        listener.onStreamInfo(info);
    }
}
