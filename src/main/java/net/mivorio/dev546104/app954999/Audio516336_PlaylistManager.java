/*
 * Runs queued playlist requests (load, expand, save) one at a time on the IntentService worker
 * thread, and keeps the latest loaded or expanded playlist in a static field that other classes
 * read and write through static accessors. Each step records a PlaylistStatus in a volatile field
 * and in private shared preferences, so other components can check progress through readStatus and
 * the is… helpers without binding. Results go out as local broadcasts for loaded, not loaded,
 * expanded, saved or error, with extras for the status, filename and playlist id. Cancel intents
 * are caught in onStartCommand on the main thread, which flags the cancelled field and the active
 * loader or expander so the worker sees the cancellation. Expanding and saving act on the current
 * playlist, so a load or setCurrentPlaylist must come first.
 */
package net.mivorio.dev546104.app954999;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for managing Audio516336 playlists.
 */
public class Audio516336_PlaylistManager extends IntentService {
    /**
     * Common prefix for every action and broadcast name. getActionPrefix exposes it so receivers
     * can build matching filters.
     */
    private static final String ACTION_PREFIX = "net.mivorio.dev546104.app954999.Audio516336.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    /**
     * The broadcasts are sent through LocalBroadcastManager, so only receivers registered in this
     * process get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    // Parameter names
    private static final String FILENAME = "net.mivorio.dev546104.app954999.PlaylistManager.extra.FILENAME";

    /**
     * Extra that carries status.name(), the enum constant name of the status at the moment of the
     * broadcast.
     */
    private static final String STATUS = "net.mivorio.dev546104.app954999.PlaylistManager.extra.STATUS";

    private static final String PLAYLIST_ID = "net.mivorio.dev546104.app954999.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * A value of zero or less turns off the age check in loadPlaylist. When the extra is missing,
     * onHandleIntent uses 86400000 ms instead.
     */
    private static final String MAX_AGE_MILLISECS = "net.mivorio.dev546104.app954999.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Preference file where setStatus stores the current status under the key SHARED_PREFS_STATUS.
     */
    private static final String SHARED_PREFS_FILENAME = "net.mivorio.dev546104.app954999.Audio516336.PlaylistManager";

    private static final String SHARED_PREFS_STATUS = "STATUS";

    /**
     * Static, so it outlives a single service instance between requests and is shared with
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread writes it, while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set to true by a cancel intent on the main thread and never cleared in this class, so it
     * stays set for this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Replaced on every load and save. Holding it in a field lets onStartCommand and onDestroy
     * cancel the one in flight.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Created per expand and held so that a cancel intent or onDestroy can call cancel() on it.
     */
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;


    public Audio516336_PlaylistManager() {
        super("Audio516336_PlaylistManager");
    }

    /**
     * Builds an explicit load intent. A max age of 0 makes loadPlaylist accept the stored playlist
     * whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio516336_PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        intent.putExtra(MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast helper uses this manager. The service lifecycle runs onCreate before any
        // intent reaches onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is marked cancelled only when the status is not SAVING, so a running save is
        // not flagged. An expander that is pending or running is cancelled.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) {
            return;
        }
        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored first so that isLoading reports true while the file is being read.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(FILENAME);
            final long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS, 86400000L);

            // A null or empty filename skips loading and reports ERROR_LOADING through an error
            // broadcast.
            if (filename != null && !"".equals(filename)) {
                final Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);

                // If cancelled, invalidate the playlist
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    // Cancellation is checked after loading and wins even when a playlist was
                    // read, so currentPlaylist stays unchanged. An expander left over from an
                    // earlier expand in this instance also counts if it was cancelled.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (newPlaylist != null) {
                    doUpdatePlaylist(newPlaylist, filename);
                } else {
                    // No playlist and no cancellation. The status is the one loadPlaylist left:
                    // STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when the loader reported
                    // an error.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(STATUS, status.name());
                    broadcastIntent.putExtra(FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Copied to a local so a concurrent setCurrentPlaylist cannot change which playlist
            // this request expands.
            final Playlist playlist = currentPlaylist;

            if (playlist != null) {
                final String playlistId = playlist.id;
                // All four ids must be supplied. A missing extra gives 0, which is no valid
                // resource, and getStringArray throws Resources.NotFoundException for it.
                final int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(FILENAME);
                // An empty filename turns the save off. A null filename passes this test, and
                // savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;

                // Returns before creating an expander, so the current playlist is left as it is.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();

                    if (resources != null) {
                        // The expander is stored in the field before use so a cancel intent
                        // arriving mid-build can reach it. The metadata below is copied over from
                        // the source playlist.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            Playlist.PlaylistExpander playlistExpander = expander;
                            playlistExpander.description = playlist.description;
                            playlistExpander.imageUrl = playlist.imageUrl;
                            playlistExpander.author = playlist.author;
                            playlistExpander.link = playlist.link;
                            playlistExpander.folder = playlist.folder;

                            expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // As with loading, a cancelled expander wins over a playlist that was built
                // anyway.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(playlist);

                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Update the playlist
                        currentPlaylist = expandedPlaylist;

                        // currentPlaylist is assigned just above, before the broadcast is sent, so
                        // a receiver that calls getCurrentPlaylist already sees the expanded
                        // playlist.
                        broadcastIntent.putExtra(PLAYLIST_ID, expandedPlaylist.id);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // The status then moves from EXPANDED to SAVING, and on to SAVED or
                    // ERROR_SAVING, with a broadcast for either outcome.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    // Reached when getResources() returned null, so no expanded playlist was
                    // built.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                // There was no current playlist to expand.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // A null current playlist, or a null or empty filename, ends in ERROR_SAVING and an
            // error broadcast.
            savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    /**
     * Returns the playlist only when loading succeeded and the data is fresh enough. Otherwise it
     * returns null, and the status explains why.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {

            try {

                // The time is taken before load(), so the age is measured from the start of the
                // request.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (loader.isCancelled() || loader.hasError()) {
                    // Return result == null
                } else {
                    final long ageMillisecs = now - loader.timestamp;
                    // Example: with a max age of 86400000 and a timestamp 3600000 ms before now,
                    // the age 3600000 is within the limit, giving FRESH. A negative age, from a
                    // timestamp later than now, counts as STALE unless the age check is off.
                    if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
                        result = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told only about fresh playlists that were actually read.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        // The data is not read, so null is returned and onHandleIntent sends the
                        // not-loaded broadcast with STALE.
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch(FileNotFoundException ex) {
                // This catch must come before IOException, because FileNotFoundException is a
                // subclass of it and would otherwise be caught there.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Stores the new playlist as current and broadcasts LOADED with the filename and id. The
     * status stays FRESH, as set by loadPlaylist.
     */
    private void doUpdatePlaylist(Playlist newPlaylist, String filename) {
        // Notify the loading finished
        if (newPlaylist != null) {

            if (newPlaylist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // Update the playlist
                currentPlaylist = newPlaylist;

                broadcastIntent.putExtra(FILENAME, filename);
                broadcastIntent.putExtra(PLAYLIST_ID, newPlaylist.id);

                broadcastManager.sendBroadcast(broadcastIntent);
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other code set the playlist that later expand and save requests act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Every status change goes through here, so the field and the stored preference stay in step.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatusPreference(SHARED_PREFS_STATUS, newStatus);
    }

    private void saveStatusPreference(String name, PlaylistStatus newStatus) {
        SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS_FILENAME, MODE_PRIVATE);

        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();

            if (editor != null) {
                editor.putString(name, newStatus.name());
                // commit() writes synchronously, so a readStatus from another component sees the
                // new value as soon as this returns.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. Otherwise it turns the stored enum name
     * back into a constant with valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(SHARED_PREFS_FILENAME, MODE_PRIVATE);

        if (sharedPrefs != null) {
            if (sharedPrefs.contains(SHARED_PREFS_STATUS)) {
                String statusStr = sharedPrefs.getString(SHARED_PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(statusStr);
            }
        }
        return result;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING also counts as loading here.
        return status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING;

    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect at once
     * instead of waiting behind the running request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() without a start id asks the service to stop even with requests still
                // queued. onDestroy then cancels any loader or expander still active.
                stopSelf();
            }
        }

        // The cancel intent is still passed on and queued, but onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    /**
     * Extras holding the resource ids of the four string arrays that the expander receives in
     * addTracks.
     */
    private static final String FILES_RES_ID = "net.mivorio.dev546104.app954999.PlaylistManager.extra.FILES_RES_ID";

    private static final String TITLES_RES_ID = "net.mivorio.dev546104.app954999.PlaylistManager.extra.TITLES_RES_ID";

    private static final String DESCRIPTIONS_RES_ID = "net.mivorio.dev546104.app954999.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String TRACK_TYPES_RES_ID = "net.mivorio.dev546104.app954999.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Boolean extra. It is ignored when the filename extra is empty.
     */
    private static final String SAVE_AFTER_EXPANDING = "net.mivorio.dev546104.app954999.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Each path other than a successful save falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null) {
            if (filename != null && !"".equals(filename)) { setStatus(PlaylistStatus.SAVING);
                // A new loader wraps the playlist to be written and replaces the field, so a
                // cancel intent or onDestroy acts on this save.
                loader = new Playlist.PlaylistLoader(playlist);

                if (loader == null) {
                    return;
                }
                try {
                    loader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        // Reached for a null playlist, a null or empty filename, or an IOException while saving.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status is always included. The filename and playlist id are added only when non-null, so
     * receivers should expect those extras to be missing.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS, status.name());
        if (filename != null) {
            intent.putExtra(FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }
}
