package net.mivorio.dev546104.app954999;

import android.os.AsyncTask;

/**
 * A task behind a screen's track-info dialog: it reads one track's info in the background and
 * hands it to the screen's listener on the main thread. A screen keeps its running task as a
 * TrackInfoTask to cancel it when the progress dialog is cancelled or the screen goes. A
 * cancelled task calls no listener, so a late result cannot open a dialog that the user left.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Hears the result of the track-info tasks. A screen overrides what it shows: the stream's
     * status, the file's tags, or, with one listener for all its tasks, only the status.
     */
    public interface Listener {
        /**
         * A live stream's status from StreamInfoTask. It is StreamInfo.empty() when the status
         * page could not be read or was not in its form, so a screen can remember the stream
         * (its "LastBad7Html") and not ask again.
         */
        default void onStreamInfo(StreamInfo info) {
        }

        /**
         * A file's tags from AssetInfoTask or RemoteInfoTask, each null when the file lacks it,
         * all null when the file cannot be read. A listener that shows no tags hears the end of
         * a file's task here as StreamInfo.empty(): a file has no stream status.
         */
        default void onTrackInfo(String title, String album, String artist, String year) {
            onStreamInfo(StreamInfo.empty());
        }
    }

    final Listener listener;

    TrackInfoTask(Listener listener) {
        this.listener = listener;
    }
}
