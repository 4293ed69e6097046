/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome through local broadcasts. onHandleIntent dispatches on the intent
 * action to loadPlaylist, the expand branch or savePlaylist, and a successful load or expand keeps
 * its result in the static currentPlaylist that other code in the package reads. Every step goes
 * through setStatus, which writes the status to the volatile field and to private shared
 * preferences, so the static getStatus helpers work without a service instance. onStartCommand
 * handles cancel before the intent is queued, setting flags and cancelling the loader and expander
 * that the worker checks after it loads or expands.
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

public class Audio516372_PlaylistManager extends IntentService {
    /**
     * Actions and broadcast names share this prefix, but the extra keys below use a different one,
     * so receivers must use these constants rather than build names from the prefix.
     */
    public static final String ACTION_PREFIX = "net.mivorio.dev546104.app954999.Audio516372.PlaylistManager.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String PLAYLIST_LOADED_BCAST = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED_BCAST = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED_BCAST = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED_BCAST = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String ERROR_BCAST = ACTION_PREFIX + "broadcast.ERROR";
    public static final String EXTRA_FILENAME = "net.mivorio.dev546104.app954999.PlaylistManager.extra.FILENAME";
    /**
     * Read as a long in milliseconds; a load intent without it defaults to one day, while
     * createLoadIntent puts 0, which accepts any age.
     */
    public static final String EXTRA_MAX_AGE = "net.mivorio.dev546104.app954999.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "net.mivorio.dev546104.app954999.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev546104.app954999.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev546104.app954999.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev546104.app954999.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev546104.app954999.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "net.mivorio.dev546104.app954999.PlaylistManager.extra.STATUS";
    /**
     * Boolean extra for ACTION_EXPAND; when true and EXTRA_FILENAME is not the empty string, the
     * expanded playlist is then saved to that file.
     */
    public static final String SAVE_AFTER_EXPANDING = "net.mivorio.dev546104.app954999.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String PREF_TAG = "net.mivorio.dev546104.app954999.Audio516372.PlaylistManager";
    public static final String STATUS_KEY = "STATUS";

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on another thread; it
     * holds the last value passed to setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set when a cancel intent arrives; the load and expand branches check it after their work.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load and save, and kept in a field so that cancel and onDestroy can mark it
     * CANCELLED.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Static, so the playlist outlives this service instance; it is replaced only after a load or
     * expand succeeds.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Set in onCreate; all broadcasts stay within the app process.
     */
    private LocalBroadcastManager broadcaster;

    public Audio516372_PlaylistManager() {
        // The name is used for the worker thread that runs onHandleIntent.
        super("Audio516372_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist thePlaylist) {
        currentPlaylist = thePlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Get an instance of the broadcast manager.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Clean up in-progress activities.
        // Do not interrupt a save in progress.
        if ((status != PlaylistStatus.SAVING) && (playlistStore != null)) {
            if (playlistStore.isLoading() ||
                    playlistStore.isSaving()) {
                playlistStore.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        // The expander is cancelled only while it is pending or running.
        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // React to cancel action.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistStore != null)
                playlistStore.state = Playlist.PlaylistLoader.State.CANCELLED;
            if (playlistExpander != null)
                playlistExpander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // Load a playlist from a file.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 3600000 * 24 is 86,400,000 ms, which fits in an int, so the product does not
                // overflow before widening to long.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 3600000 * 24); //Default is 1 day
                // A null or empty filename skips loading and reports ERROR_LOADING.
                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked first, so a playlist read before the cancel arrived
                    // is dropped and not made current; a cancelled expander from an earlier expand
                    // also counts here.
                    if (cancelled ||
                            ((playlistStore != null) && playlistStore.isCancelled()) ||
                            ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        // Loading was cancelled.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // Broadcast success with the PlaylistLoaded action, and keep the playlist as current.
                        Intent bcast = new Intent();
                        bcast.setAction(PLAYLIST_LOADED_BCAST);
                        bcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast is sent so receivers that call
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = playlist;
                        bcast.putExtra(EXTRA_FILENAME, filename);
                        bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(bcast);
                    } else {
                        // Broadcast failure with the PlaylistNotLoaded action.
                        Intent bcast = new Intent();
                        bcast.setAction(PLAYLIST_NOT_LOADED_BCAST);
                        bcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status says why: STALE, NOT_FOUND or ERROR_LOADING from
                        // loadPlaylist, or still LOADING when the loader reported an error without
                        // throwing.
                        bcast.putExtra(EXTRA_STATUS, status.name());
                        bcast.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(bcast);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else
                // Expand the current playlist with the tracks from the resource arrays.
            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    // Kept so error broadcasts can name the playlist that was being expanded.
                    String oldPlaylistId = playlist.id;
                    // Each id must name a string-array resource; an absent extra gives 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // With no filename extra the string is null, so this part is true; if the flag
                    // is also set, savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before this point returns without building anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander starts from the current playlist's id and title and
                            // copies its metadata, so the result keeps them and adds tracks from
                            // the four parallel arrays.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                String files[] = res.getStringArray(filesResId);
                                String titles[] = res.getStringArray(titlesResId);
                                String descriptions[] = res.getStringArray(descResId);
                                String trackTypes[] = res.getStringArray(typesResId);
                                playlistExpander.title = playlist.title;
                                playlistExpander.author = playlist.author;
                                playlistExpander.description = playlist.description;
                                playlistExpander.artwork = playlist.artwork;
                                playlistExpander.folder = playlist.folder;
                                expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a playlist built before the
                    // cancel was seen is dropped.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist as it was before expansion; the
                        // expanded one becomes current just below.
                        AudioService.onPlaylistExpanded(playlist);
                        // Broadcast the expanded playlist, and keep it as current.
                        Intent bcast = new Intent();
                        bcast.setAction(PLAYLIST_EXPANDED_BCAST);
                        bcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        bcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(bcast);
                        // The save runs after the expansion broadcast, so listeners learn of the
                        // expansion even if the save then fails; status then moves to SAVING and
                        // SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                } else {
                    // There is no current playlist to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else
                // Save the current playlist to a file.
            if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist reports ERROR_SAVING itself when there is no current playlist or no
                // filename.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else
            if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Loads a playlist from a file.
     *
     * @param filename the name of the playlist file.
     * @param maxAge the maximum age in milliseconds of the stored playlist; zero or less accepts any age.
     * @return the loaded playlist, or null if it is stale, missing, cancelled or could not be read.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // A new loader for each load, stored in the field so cancel and onDestroy can reach it.
        playlistStore = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (playlistStore != null) {
            try {
                // Taken before reading, so the time spent loading does not count toward the age.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                // If the loader was cancelled or flagged an error, status stays LOADING and null
                // is returned.
                if (!playlistStore.isCancelled() &&
                        !playlistStore.hasError()) {
                    long age = now - playlistStore.timestamp;
                    // Example: a timestamp 1,000 ms before now with the default 86,400,000 gives
                    // age 1,000, so the playlist is fresh; a timestamp later than now gives a
                    // negative age and is stale unless maxAge is zero or less.
                    if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
                        playlist = playlistStore.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else
                        setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null or empty filename, or an IOException all fall through to the
        // error report below; only success returns early.
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader wraps the playlist to write it; onDestroy leaves it alone because status
            // is SAVING.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore == null)
                return;
            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent bcast = new Intent();
        bcast.setAction(PLAYLIST_SAVED_BCAST);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(bcast);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent bcast = new Intent();
        bcast.setAction(ERROR_BCAST);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers which step failed; filename and id are added only when
        // non-null.
        bcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            bcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            bcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(bcast);
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(STATUS_KEY, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPref = getSharedPreferences(PREF_TAG, MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the stored status is
                // current before the following broadcast is sent.
                editor.commit();
            }
        }
    }

    /**
     * Reads the stored value rather than the field, so it works with no running service; it gives
     * UNKNOWN when nothing has been stored.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPref = contextWrapper.getSharedPreferences(PREF_TAG, MODE_PRIVATE);
		if ((sharedPref != null) && sharedPref.contains(STATUS_KEY))
			status = PlaylistStatus.valueOf(sharedPref.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

    /**
     * Both of these helpers read the stored status, so they reflect the last step the service
     * recorded, even after it has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING);
	}

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING);
	}
	
    static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
    /**
     * Max age 0 makes loadPlaylist accept the stored playlist whatever its age.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Audio516372_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Lets callers get the action prefix without referencing the constant.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
