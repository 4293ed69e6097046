package net.mivorio.dev546104.app954999;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a file over HTTP into a local file, in chunks, reporting progress after each one.
 */
final class HttpDownloader {
    interface ProgressListener {
        /** Bytes to read between two progress reports; asked once the total is known. */
        int getBufferSize();

        /** Returns true to stop the download. */
        boolean reportProgress(long progressBytes);

        /** 0 when the server does not say. */
        void setTotalBytes(long totalBytes);
    }

    private HttpDownloader() {
    }

    /**
     * A failed request or a response of an unacceptable type is an IOException whose message tells
     * what went wrong. The file is only left behind when it came in whole: a
     * part left after an error or a stop would later pass for a cached file.
     */
    static void download(String sourceUri, File toFile, String acceptHeader,
                         Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(sourceUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                throw new IOException(sourceUri + ": HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null
                    && unacceptableMimeTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException(sourceUri + ": unacceptable content type " + type);
            }
            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
            byte[] buffer = new byte[listener.getBufferSize()];
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(toFile);
            boolean whole = false;
            try {
                long done = 0;
                while (true) {
                    int filled = 0;
                    int count;
                    while (filled < buffer.length && (count = in.read(buffer, filled, buffer.length - filled)) > 0) {
                        filled += count;
                    }
                    out.write(buffer, 0, filled);
                    done += filled;
                    if (listener.reportProgress(done)) {
                        break;
                    }
                    if (filled < buffer.length) {
                        whole = true;
                        break;
                    }
                }
            } finally {
                in.close();
                out.close();
                if (!whole) {
                    toFile.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
