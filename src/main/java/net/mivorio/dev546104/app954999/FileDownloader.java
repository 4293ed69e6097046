/*
 * Downloads files on the IntentService worker thread, one request intent at a time, and reports
 * each step as a local broadcast. onHandleIntent reads the request extras and calls downloadFile.
 * downloadFile resolves the target file, holds a Wi-Fi lock, broadcasts DOWNLOADING and hands the
 * transfer to HttpDownloader.download with a DownloadProgressListener. That listener broadcasts
 * PROGRESS and returns the cancel flag. Cancel intents are acted on in onStartCommand on the main
 * thread, which shares currentUri, timestamp, cancelled and listener with the worker through
 * volatile fields. Each broadcast copies the request's extras and then sets its own FROM_URI and
 * result extras.
 */
package net.mivorio.dev546104.app954999;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Service used to automate the process of downloading files on a background
 * thread via an Intent with a few required extras. An Intent broadcast reports
 * completion or failure of the download operation. This service will likely
 * only be useful if used in combination with a BroadcastReceiver.
 */
public class FileDownloader extends IntentService {
    /**
     * Keys read from request intents; TIMESTAMP defaults to 0 when absent, and 0 matches any
     * cancel request in onStartCommand.
     */
    public static final String EXTRA_FROM_URI = "net.mivorio.dev546104.app954999.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "net.mivorio.dev546104.app954999.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "net.mivorio.dev546104.app954999.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "net.mivorio.dev546104.app954999.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_TIMESTAMP = "net.mivorio.dev546104.app954999.extra.TIMESTAMP";

    /**
     * onHandleIntent defaults this to true, so an existing file is replaced unless the request
     * sets it to false.
     */
    public static final String EXTRA_OVERWRITE = "net.mivorio.dev546104.app954999.extra.OVERWRITE";

    /**
     * PROGRESS carries the byte count passed to reportProgress and the last value given to
     * setTotalBytes, which is 0 until that is called.
     */
    public static final String EXTRA_PROGRESS_BYTES = "net.mivorio.dev546104.app954999.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "net.mivorio.dev546104.app954999.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "net.mivorio.dev546104.app954999.extra.ERROR_MESSAGE";

    /**
     * Sent only through LocalBroadcastManager, so only receivers registered with the local manager
     * in this process receive them.
     */
    public static final String ACTION_DOWNLOADING = "net.mivorio.dev546104.app954999.FileDownloader.broadcast.DOWNLOADING";
    public static final String ACTION_PROGRESS = "net.mivorio.dev546104.app954999.FileDownloader.broadcast.PROGRESS";
    public static final String ACTION_DOWNLOADED = "net.mivorio.dev546104.app954999.FileDownloader.broadcast.DOWNLOADED";
    public static final String ACTION_CANCELLED = "net.mivorio.dev546104.app954999.FileDownloader.broadcast.CANCELLED";
    public static final String ACTION_ERROR = "net.mivorio.dev546104.app954999.FileDownloader.broadcast.ERROR";

    public static final String ACTION_CANCEL = "net.mivorio.dev546104.app954999.FileDownloader.action.CANCEL";

    // Use "volatile" qualifier here because two or more threads may communicate via these values
    private volatile String currentUri;
    /**
     * Timestamp of the running request, written by the worker thread and compared in
     * onStartCommand to decide whether a cancel applies.
     */
    private volatile long timestamp;
    /**
     * Set by a matching cancel or by onDestroy; onHandleIntent checks it after the download
     * returns.
     */
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate, which runs before onStartCommand and onHandleIntent, so every
     * broadcast finds it set.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Replaced for each download on the worker thread and read on the main thread to pass on a
     * cancel.
     */
    volatile DownloadProgressListener listener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Downloads sourceUri to the target path. An existing file is kept as it is unless overwrite is set.
     * Returns null if the parameters are missing or the download failed.
     */
    private File downloadFile(String sourceUri, String targetPathOrFilename, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        if ((sourceUri == null) || (targetPathOrFilename == null)) {
            return null;
        }

        File toFile = new File(targetPathOrFilename);

        if (toFile.isDirectory()) {
            String filename = URLUtil.guessFileName(sourceUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            toFile = new File(toFile, filename);
        }

        if (overwrite || !toFile.exists()) {
            // Download unless the file already exists and overwriting is off.
            WifiManager.WifiLock wifiLock = ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

            try {
                if (wifiLock != null) {
                    // Without reference counting, the single release in the finally block frees
                    // the lock however often it was acquired.
                    wifiLock.setReferenceCounted(false);

                    try {
                        // If acquiring fails, the error is printed and the download goes on
                        // without the lock.
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException unsuppOpEx) {
                        unsuppOpEx.printStackTrace();
                    }
                }

                final String localFilename = toFile.getAbsolutePath();
                Intent broadcastIntent = new Intent();

                broadcastIntent.setAction(ACTION_DOWNLOADING);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                if (intent != null) {
                    Bundle extras = intent.getExtras();
                    if (extras != null) {
                        // Request extras go in first so FROM_URI and TO_PATH below override them
                        // with the URI and the resolved absolute path.
                        broadcastIntent.putExtras(extras);
                    }
                }

                broadcastIntent.putExtra(EXTRA_FROM_URI, sourceUri);
                broadcastIntent.putExtra(EXTRA_TO_PATH, localFilename);
                localBroadcastManager.sendBroadcast(broadcastIntent);

                // Stored in the field before the transfer starts so a cancel from the main thread
                // can reach the listener of the running download.
                listener = new DownloadProgressListener(sourceUri, new Intent(intent));
                HttpDownloader.download(sourceUri, toFile, acceptHeader, unacceptableMimeTypes, listener);

                // The file is returned even if the transfer was cancelled; onHandleIntent checks
                // the cancelled flag before using it.
                return toFile;
            } catch (IOException ioEx) {
                ioEx.printStackTrace();
                // Reports the failure, then falls through to return null.
                broadcastError(sourceUri, ioEx.getMessage(), intent);
            } finally {
                // Runs on every exit, including the return above; isHeld covers the case where
                // acquire failed.
                if ((wifiLock != null) && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        } else {
            // The file already exists and must not be overwritten.
            return toFile;
        }

        // Reached only after an IOException.
        return null;
    }

    private void broadcastCancelled(String sourceUri, Intent intent) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(ACTION_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                broadcastIntent.putExtras(extras);
            }
        }

        broadcastIntent.putExtra(EXTRA_FROM_URI, sourceUri);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String sourceUri, String errorMessage, Intent intent) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                broadcastIntent.putExtras(extras);
            }
        }

        broadcastIntent.putExtra(EXTRA_FROM_URI, sourceUri);
        // getMessage may be null, so receivers can get a null error message.
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags the running transfer so its next progress report returns true.
        cancelled = true;

        if (listener != null) {
            listener.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // onStartCommand has handled a CANCEL; queued behind the downloads, it is a no-op here.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // Written on the worker thread and read by onStartCommand on the main thread.
        currentUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if ((currentUri == null) || (toPath == null)) {
            // FROM_URI may be null in this ERROR broadcast.
            broadcastError(currentUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File downloadResult = downloadFile(currentUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // Checked before the result because downloadFile returns the file even when a cancel
        // stopped the transfer.
        if (cancelled) {
            broadcastCancelled(currentUri, intent);
            return;
        }

        // A null result without a cancel means an ERROR was already broadcast or the parameters
        // were missing.
        if (downloadResult != null) {
            String fromUri = currentUri;
            String toFilename = downloadResult.getAbsolutePath();

            Intent broadcastIntent = new Intent();

            broadcastIntent.setAction(ACTION_DOWNLOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            if (intent != null) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    broadcastIntent.putExtras(extras);
                }
            }

            broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
            // Differs from the requested TO_PATH when the request named a directory.
            broadcastIntent.putExtra(EXTRA_TO_PATH, toFilename);
            localBroadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancels are handled here because intents queue behind the running download and
            // onHandleIntent would see this one only after it finishes.
            if ((action != null) && action.equals(ACTION_CANCEL)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                final long otherTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // With a running request at timestamp 100, a cancel stamped 150 applies and one
                // stamped 50 does not; a 0 on either side always applies.
                final boolean cancelAll = (otherTimestamp == 0) || (timestamp == 0) || (otherTimestamp >= timestamp);

                // A cancel request without a URI cancels whatever is running
                if ((fromUri == null) || ((fromUri.length() > 0) && fromUri.equals(currentUri) && cancelAll)) {
                    cancelled = true;

                    if (listener != null) {
                        listener.cancelled = true;
                    }

                    // Carries the cancel intent's extras and currentUri, which is null if no
                    // request has run; onHandleIntent also broadcasts CANCELLED when the running
                    // download returns.
                    broadcastCancelled(currentUri, intent);
                    // Stopping the service runs onDestroy, which sets the flags again.
                    stopSelf();
                }
            }
        }

        // Every intent, cancels included, is still queued for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    final class DownloadProgressListener implements HttpDownloader.ProgressListener {
        private String fromUri;
        private Intent originalIntent;
        private long totalBytes;
        /**
         * Written from the main thread while the worker reads it in reportProgress.
         */
        volatile boolean cancelled;

        DownloadProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getBufferSize() {
            // Five percent of the total, at least 2 MiB: 100,000,000 bytes gives 5,000,000;
            // 10,000,000 gives 500,000, so 2,097,152 is used; an unknown total of 0 also gives
            // 2,097,152.
            return Math.max((int)(0.05 * totalBytes), 2 * 1024 * 1024);
        }

        @Override
        public final boolean reportProgress(long progressBytes) {
            // Once cancelled, no more PROGRESS broadcasts are sent.
            if (!cancelled) {
                Intent broadcastIntent = new Intent();

                broadcastIntent.setAction(ACTION_PROGRESS);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                if (originalIntent != null) {
                    broadcastIntent.putExtras(originalIntent.getExtras());
                }

                broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
                broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                localBroadcastManager.sendBroadcast(broadcastIntent);
            }

            // Returns true once cancelled, which hands the cancel to HttpDownloader.download.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Called by HttpDownloader; it sets the buffer size and the TOTAL_BYTES sent with each
            // progress broadcast.
            this.totalBytes = totalBytes;
        }
    }
}
