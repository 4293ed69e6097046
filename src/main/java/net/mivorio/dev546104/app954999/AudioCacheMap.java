package net.mivorio.dev546104.app954999;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The index of one cache file: a CacheItem for each source uri. Every map keeps its files in the
 * one cache directory. Past its capacity, a new entry pushes out the oldest one and deletes that
 * one's file. The service changes a map on the main thread while a worker saves it, so every
 * access is synchronized.
 */
public class AudioCacheMap {
    /** Never filled; AudioCacheService replaces it when it finds it current. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    interface CacheMapListener {
        void onFileDeleted(String fromUri, String toPath, boolean wasDeleted);
    }

    /** Told every change of an entry, so the service can broadcast it and save the map later. */
    CacheObserver.StatusListener statusListener;
    CacheMapListener deleteListener;

    private final int capacity;
    /** In the order the entries came in, oldest first. */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    AudioCacheMap(int capacity, CacheMapListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    public synchronized boolean isCached(String key) {
        return getItem(key).pinned;
    }

    /** The entry's file name, or "" when it has none. */
    public synchronized String getName(String key) {
        return getItem(key).fileName;
    }

    /** The full path of the entry's file, or "" when it has none. */
    public synchronized String getPath(String key) {
        String name = getItem(key).fileName;
        return name.length() > 0 ? new File(getDirectory(), name).getPath() : "";
    }

    /** The app's folder on the external storage, which needs no permission; see CachePrefs. */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/net.mivorio.dev546104.app954999/cache/audio").getPath();
    }

    /** The uri's own file name, after a hash of the uri, so two uris never share a file. */
    public String createFilename(String fromUri) {
        return Integer.toHexString(fromUri.hashCode()) + "_" + URLUtil.guessFileName(fromUri, null, null);
    }

    public synchronized void setFilename(String fromUri, String filename) {
        CacheItem item = entry(fromUri);
        if (!filename.equals(item.fileName)) {
            item.fileName = filename;
            changed(fromUri, item);
        }
    }

    public synchronized void setCached(String key, boolean cached) {
        CacheItem item = entry(key);
        if (item.pinned != cached) {
            item.pinned = cached;
            changed(key, item);
        }
    }

    public synchronized void setState(String key, CacheItem.CacheState state) {
        CacheItem item = entry(key);
        if (item.state != state) {
            item.state = state;
            changed(key, item);
        }
    }

    public synchronized void setSize(String key, int size) {
        CacheItem item = entry(key);
        if (item.size != size) {
            item.size = size;
            changed(key, item);
        }
    }

    public synchronized void setSizeAndState(String key, int size, CacheItem.CacheState state) {
        CacheItem item = entry(key);
        if (item.size != size || item.state != state) {
            item.size = size;
            item.state = state;
            changed(key, item);
        }
    }

    /** The entries of other come in, and replace those here under the same uri: they are newer. */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> entries;
        synchronized (other) {
            entries = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
                put(entry.getKey(), entry.getValue());
            }
        }
    }

    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            put(key, item);
        }
        return item;
    }

    private void put(String key, CacheItem item) {
        items.remove(key);
        items.put(key, item);
        if (items.size() > capacity) {
            String oldest = items.keySet().iterator().next();
            String name = items.remove(oldest).fileName;
            File file = new File(getDirectory(), name);
            if (name.length() > 0 && file.exists()) {
                boolean deleted = file.delete();
                if (deleteListener != null) {
                    deleteListener.onFileDeleted(oldest, file.getPath(), deleted);
                }
            }
        }
    }

    private void changed(String key, CacheItem item) {
        if (statusListener != null) {
            statusListener.onStatusChanged(key, item.state);
        }
    }

    /**
     * Writes the index: a line for each entry, oldest first, of its uri, file name, pinned flag,
     * state name and size, split by tabs. Neither a uri nor a file name holds a tab or line break.
     */
    synchronized void save(File file) throws IOException {
        Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.write(entry.getKey() + "\t" + item.fileName + "\t" + item.pinned + "\t"
                        + item.state.name() + "\t" + item.size + "\n");
            }
        } finally {
            out.close();
        }
    }

    /** Reads an index that save wrote into this map. A missing file is a FileNotFoundException. */
    synchronized void load(File file) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
        try {
            String line;
            while ((line = in.readLine()) != null) {
                String[] fields = line.split("\t", -1);
                if (fields.length != 5) {
                    throw new IOException("Damaged cache index " + file);
                }
                CacheItem item = new CacheItem();
                item.fileName = fields[1];
                item.pinned = Boolean.parseBoolean(fields[2]);
                item.state = CacheItem.CacheState.valueOf(fields[3]);
                item.size = Integer.parseInt(fields[4]);
                put(fields[0], item);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Damaged cache index " + file, e);
        } finally {
            in.close();
        }
    }
}
