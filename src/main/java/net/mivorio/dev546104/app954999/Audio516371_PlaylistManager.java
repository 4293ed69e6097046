/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. A load reads a playlist file, rejects it as stale
 * by age, and makes it the static current playlist. An expand builds a fuller playlist from that
 * one plus four string-array resources and may then save it. A save writes the current playlist to
 * a file. Every status change goes both to a field and to shared preferences, which the static is*
 * helpers read. Cancel requests act in onStartCommand, ahead of the queue.
 */
package net.mivorio.dev546104.app954999;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio516371_PlaylistManager extends IntentService {

    /** Caller requests that audio playlist be loaded */
    private static final String ACTION_LOAD =
        "net.mivorio.dev546104.app954999.Audio516371.PlaylistManager.action.LOAD";
    /** Caller requests that already loaded audio playlist entries be expanded into complete list */
    private static final String ACTION_EXPAND =
        "net.mivorio.dev546104.app954999.Audio516371.PlaylistManager.action.EXPAND";
    /** Caller requests that already loaded and expanded audio playlist entries be saved to a file */
    private static final String ACTION_SAVE =
        "net.mivorio.dev546104.app954999.Audio516371.PlaylistManager.action.SAVE";
    /** Caller requests that operation be cancelled */
    private static final String ACTION_CANCEL =
        "net.mivorio.dev546104.app954999.Audio516371.PlaylistManager.action.CANCEL";

    /**
     * Shared start of every ACTION_ string, so a receiver or filter can recognise all of this
     * service's actions by prefix.
     */
    private static final String ACTION_PREFIX =
        "net.mivorio.dev546104.app954999.Audio516371.PlaylistManager.";

    /** Name of the shared preferences holding the stored status */
    private static final String PREFS_NAME =
        "net.mivorio.dev546104.app954999.Audio516371.PlaylistManager";

    // Broadcast status achieved (success or failure)
    private static final String BROADCAST_PREFIX =
        "net.mivorio.dev546104.app954999.Audio516371.PlaylistManager.broadcast.";
    /**
     * Same text as Intent.CATEGORY_DEFAULT, so error broadcasts carry the same category as the
     * other broadcasts, which add that constant directly.
     */
    private static final String BROADCAST_CATEGORY =
        "android.intent.category.DEFAULT";
    /** Broadcast status of operation */
    static final String BROADCAST_ERROR =
        BROADCAST_PREFIX + "ERROR";
    /** Broadcast successful loading of playlist */
    static final String BROADCAST_PLAYLIST_LOADED =
        BROADCAST_PREFIX + "PLAYLIST_LOADED";
    /** Broadcast unsuccessful loading of playlist */
    static final String BROADCAST_PLAYLIST_NOT_LOADED =
        BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    /**
     * Sent after expansion succeeds; carries the expanded playlist's ID.
     */
    static final String BROADCAST_PLAYLIST_EXPANDED =
        BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    /**
     * Sent after a save succeeds; carries the filename.
     */
    static final String BROADCAST_PLAYLIST_SAVED =
        BROADCAST_PREFIX + "PLAYLIST_SAVED";


    private static final String EXTRA_PREFIX =
        "net.mivorio.dev546104.app954999.PlaylistManager.extra.";
    /** Parameter for a filename, either as name of existing playlist file or filename to save it to */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /** Parameter for flag to save playlist after expanding it */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /** Parameter for maximum age allowed for loaded playlist data */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /** Parameter for resource ID for array of file paths */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    /** Parameter for resource ID for array of file titles */
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    /** Parameter for resource ID for array of file descriptions */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    /** Parameter for resource ID for array of file types */
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /** Parameter with status of requested operation */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    /** Parameter for playlist ID of loaded playlist */
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";


    /** Default time to allow when loading local playlist */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 24L * 60L * 60L;


    /** Cancellation flag set when ACTION_CANCEL received */
    private volatile boolean cancelled;
    /** Playlist loader used for loading and saving */
    private volatile Playlist.PlaylistLoader loader;
    /** Playlist expander as set up by ACTION_EXPAND intent */
    private volatile Playlist.PlaylistExpander expander;
    /** Current playlist as set up by ACTION_LOAD or ACTION_EXPAND intent */
    private static Playlist currentPlaylist;
    /** Current status of operation for comparing with requested operation */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set in onCreate; every broadcast goes through it, so only receivers registered with
     * LocalBroadcastManager in this process see the results.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * Exposes the shared action prefix so callers can match this service's actions without the
     * private constants.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Builds a load request with a max age of 0, which turns off the staleness check in
     * loadPlaylist, so a readable file is accepted however old. Without this extra, the one-day
     * default of 1000 × 24 × 60 × 60 = 86,400,000 ms would apply.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio516371_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * IntentService needs a name for its worker thread, and the platform instantiates services
     * through this no-argument constructor.
     */
    public Audio516371_PlaylistManager() {
        super("Audio516371_PlaylistManager");
    }

    /**
     * Reads the status persisted by setStatus and returns UNKNOWN when there is no STATUS key.
     * Values are written with name(), so valueOf maps them back; a stored string that is not a
     * PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
            PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String value = prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(value);
        }
        return status;
    }

    /**
     * These helpers read the persisted status rather than the instance field, so another component
     * can ask about progress even when no service instance exists.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStoredStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING satisfies both this check and isLoadingOrExpanding.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The playlist lives in a static field, so it outlives each service instance and is shared
     * with callers that set or read it directly.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Updates the field first, then persists it. sendErrorBroadcast and the NOT_LOADED broadcast
     * read the field, so the status must be set before they are sent.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus("STATUS", status);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here because onCreate runs before any intent reaches onHandleIntent, which
        // needs the broadcaster.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left alone, so a save under way is not marked
        // cancelled on destroy. A load or save still in progress under any other status is marked
        // cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        // A pending or running expansion is always cancelled on destroy.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one intent at a time in arrival order, so a load, expand and
        // save queued in that order see each other's results through currentPlaylist.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Status is recorded before the work so that getStoredStatus reports LOADING while
                // the file is read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the one-day default applies; createLoadIntent always
                // passes 0 instead.
                long maxAgeMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty filename never reaches the loader and ends in ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a playlist read just before a
                    // cancel arrived is discarded and never made current.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Only a successfully read playlist becomes current; its ID and
                            // filename go out in the LOADED broadcast.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Reached for STALE, NOT_FOUND and ERROR_LOADING results. It is also
                        // reached when the loader reports an error without throwing, and then the
                        // status is still LOADING. The status name lets receivers tell these cases
                        // apart.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever a load or an earlier expand left in currentPlaylist.
                // With none, it fails with ERROR_EXPANDING and no playlist ID.
                Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    String playlistId = playlist.id;
                    boolean saveAfterExpanding = false;
                    // All four resource IDs default to 0, which is not a valid resource ID. The
                    // caller must supply each one, since getStringArray throws
                    // Resources.NotFoundException for an unknown ID.
                    final int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typeResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename leaves saveAfterExpanding false. A null filename still
                    // reads the flag, and savePlaylist then rejects it with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding =
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before this point stops the request before any
                    // expander is built. The flag stays set for the rest of this service instance,
                    // so later queued requests see it too.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Kept in a field so that onStartCommand and onDestroy can cancel it
                            // while addTracks and build run.
                            expander = new Playlist.PlaylistExpander(
                                    playlist.id, playlist.title);
                            if (expander != null) {
                                String[] mediaUrls;
                                String[] titles = null;
                                String[] descriptions = null;
                                String[] trackTypes = null;
                                mediaUrls = resources.getStringArray(fileResId);
                                titles = resources.getStringArray(titleResId);
                                descriptions = resources.getStringArray(descriptionResId);
                                trackTypes = resources.getStringArray(typeResId);
                                expander.baseUrl = playlist.baseUrl;
                                expander.titlesRoot = playlist.titlesRoot;
                                expander.descriptionsRoot = playlist.descriptionsRoot;
                                expander.trackTypesRoot = playlist.trackTypesRoot;
                                expander.folder = playlist.folder;
                                expandedPlaylist = expander.addTracks(mediaUrls, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation takes priority over a built result, so an expansion cancelled
                    // during build is never made current.
                    if ((expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the playlist as loaded, before currentPlaylist is
                        // replaced by the expanded one.
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expandedPlaylist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // Saving happens after the EXPANDED broadcast, so receivers see the
                        // expansion before any SAVED or save-error broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever is current. A null playlist, or a null or empty filename, ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelled in onStartCommand method
            }
        }
    }

    /**
     * Shared by ACTION_SAVE and save-after-expand. It validates the inputs first, then writes
     * through a new loader stored in the field so a cancel can reach it. SAVED follows only when
     * save returns without an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    sendSavedBroadcast(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    sendErrorBroadcast(filename, null);
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Captures now before reading, then compares it with the file's saved timestamp. Example: with
     * a max age of 86,400,000 and a file written 90,000,000 ms earlier, elapsed exceeds the limit,
     * so the status becomes STALE and null is returned. A timestamp later than now gives a
     * negative elapsed and is stale too. A max age of 0 or less accepts any age.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasError()) {
                    long elapsed = now - loader.timestamp;
                    if (maxAgeMillisecs > 0 && (elapsed < 0 || elapsed > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught ahead of the IOException handler because it is a subclass of IOException,
                // so a missing file becomes NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * commit writes synchronously, so the value is stored before the broadcasts that follow are
     * sent.
     */
    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;
        prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    private void sendSavedBroadcast(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Carries the current status name so receivers can tell which step failed or was cancelled.
     * The filename and playlist ID are added only when they are not null.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(BROADCAST_CATEGORY);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }
}
