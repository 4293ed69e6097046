package net.mivorio.dev546104.app954999;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a file on a server: executed with its URL, which the retriever reads over
 * the network.
 */
public class RemoteInfoTask extends TagInfoTask<String> {

    public RemoteInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String url) {
        // The form with headers is the one that takes a URL rather than a local path.
        retriever.setDataSource(url, new HashMap<String, String>());
    }
}
