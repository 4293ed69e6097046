package net.mivorio.dev546104.app954999;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Base of the tasks that read a file's tags, AssetInfoTask and RemoteInfoTask: each points the
 * retriever at its file, and this reads the title, album, artist and year for the listener.
 */
abstract class TagInfoTask<Params> extends TrackInfoTask<Params, String[]> {

    TagInfoTask(Listener listener) {
        super(listener);
    }

    abstract void setDataSource(MediaMetadataRetriever retriever, Params file) throws IOException;

    /**
     * The tags, each null when the file lacks it. The retriever throws for a file that it cannot
     * read, which then has none.
     */
    @Override
    protected String[] doInBackground(Params... files) {
        String[] tags = new String[4];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setDataSource(retriever, files[0]);
            tags[0] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            tags[1] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            tags[2] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            tags[3] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return tags;
    }

    @Override
    protected void onPostExecute(String[] tags) {
        listener.onTrackInfo(tags[0], tags[1], tags[2], tags[3]);
    }
}
