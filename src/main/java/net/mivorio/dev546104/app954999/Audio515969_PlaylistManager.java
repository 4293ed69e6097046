/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread. It reports each outcome as a local broadcast whose action starts with the manager
 * prefix. Each status change through setStatus is kept both in the volatile status field and in
 * private shared preferences, and the static getStatus helpers read it back from there. The loaded
 * or expanded playlist lives in the static currentPlaylist, which EXPAND and SAVE work on, so a
 * successful LOAD or a setCurrentPlaylist call must come first. A CANCEL intent is acted on in
 * onStartCommand on the main thread, where it flags the running loader or expander.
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

public class Audio515969_PlaylistManager
        extends IntentService {
    // Defines the actions with values
    private static final String PLAYLIST_MANAGER_PREFIX = "net.mivorio.dev546104.app954999.Audio515969.PlaylistManager.";
    /**
     * These are suffixes: every action and broadcast name is used as PLAYLIST_MANAGER_PREFIX plus
     * the suffix, so receivers must match the full string.
     */
    private static final String LOAD = "action.LOAD";
    private static final String SAVE = "action.SAVE";
    private static final String EXPAND = "action.EXPAND";
    private static final String CANCEL = "action.CANCEL";
    private static final String PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
    private static final String ERROR = "broadcast.ERROR";
    /**
     * Extra keys carry their own full names and are not built from PLAYLIST_MANAGER_PREFIX.
     */
    private static final String PLAYLIST_ID_EXTRA = "net.mivorio.dev546104.app954999.PlaylistManager.extra.PLAYLIST_ID";
    private static final String FILENAME_EXTRA = "net.mivorio.dev546104.app954999.PlaylistManager.extra.FILENAME";
    private static final String STATUS_EXTRA = "net.mivorio.dev546104.app954999.PlaylistManager.extra.STATUS";
    private static final String FILES_RES_ID_EXTRA = "net.mivorio.dev546104.app954999.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA = "net.mivorio.dev546104.app954999.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA = "net.mivorio.dev546104.app954999.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA = "net.mivorio.dev546104.app954999.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING = "net.mivorio.dev546104.app954999.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * When LOAD has no such extra it uses a one-day default of 86,400,000 ms, while
     * buildLoadIntent puts 0, which turns the age check off.
     */
    private static final String MAX_AGE_MILLISECS = "net.mivorio.dev546104.app954999.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Preference key under which the last status name is stored in the PREFS_KEY file.
     */
    private static final String STATE_KEY = "STATUS";
    private static final String PREFS_KEY = "net.mivorio.dev546104.app954999.Audio515969.PlaylistManager";
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The current loader and expander are kept in fields so that onStartCommand and onDestroy, on
     * the main thread, can cancel work running on the worker thread; volatile makes those writes
     * visible across threads.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never cleared, so for the rest of this instance's life every
     * LOAD and EXPAND reports cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives each service instance and is shared with callers of the static
     * accessors.
     */
    private static Playlist currentPlaylist;

    /**
     * Creates manager.
     */
    public Audio515969_PlaylistManager() {
        // The name labels the IntentService worker thread.
        super("Audio515969_PlaylistManager");
    }

    /**
     * Builds an intent that asks this service to load the playlist stored in fileName,
     * without a maximum age.
     *
     * @param context the context to create the intent.
     * @param fileName the name of the file that contains the playlist.
     * @return the load intent.
     */
    static Intent buildLoadIntent(final Context context, final String fileName) {
        // The component is set explicitly, so the intent is delivered to this service.
        Intent intent = new Intent(PLAYLIST_MANAGER_PREFIX + LOAD, null, context, Audio515969_PlaylistManager.class);

        intent.putExtra(FILENAME_EXTRA, fileName);
        intent.putExtra(MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Reports the playlist manager's broadcast action prefix.
     */
    public static String getActionPrefix() {
        return PLAYLIST_MANAGER_PREFIX;
    }

    /**
     * Returns the parsed playlist only when the load succeeds and the file is not stale, and null
     * otherwise. A load that reports cancelled or hasError sets no status, so the status stays
     * LOADING from onHandleIntent.
     */
    private Playlist loadPlaylistFile(final String fileName, final long maxAge) {
        Playlist result = null;

        // Stored in the field before load so that a CANCEL arriving meanwhile can mark this
        // loader.
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
            try {
                // The start time is taken before loading, so time spent reading the file does not
                // count toward the age.
                final long startTime = System.currentTimeMillis();

                loader.load(this, fileName);

                // The file is parsed only when the loader reports neither cancelled nor failed.
                // Otherwise the result stays null.
                if (!loader.isCancelled() && !loader.hasError()) {
                    // Age is measured from the time the file was saved to the start of this
                    // call. A negative age, such as after a clock change, also counts as stale.
                    // For example, with maxAge 86,400,000 ms, an age of 90,000,000 ms gives STALE.
                    long age = startTime - loader.timestamp;

                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // FRESH is set only after readPlaylist returns, so an IOException thrown
                        // while reading ends as ERROR_LOADING, and AudioService is told only about
                        // a playlist that was read.
                        result = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (final FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so catching it first is what
                // reports NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        return result;
    }

    /**
     * The broadcast carries the current status name, so setStatus must run before this; file name
     * and id extras are added only when non-null.
     */
    private void broadcastError(String fileName, final String id) {
        final Intent intent = new Intent();

        intent.setAction(PLAYLIST_MANAGER_PREFIX + ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS_EXTRA, status.name());
        if (fileName != null)
            intent.putExtra(FILENAME_EXTRA, fileName);
        if (id != null)
            intent.putExtra(PLAYLIST_ID_EXTRA, id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(final String fileName) {
        final Intent intent = new Intent();

        intent.setAction(PLAYLIST_MANAGER_PREFIX + PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME_EXTRA, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Needs a non-null playlist and a non-empty file name; a missing input or an IOException ends
     * in ERROR_SAVING plus an error broadcast, and PLAYLIST_SAVED is sent only after the status is
     * SAVED.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        boolean success = false;

        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the shared loader field; onDestroy skips cancelling it while the status is
            // SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    success = true;
                    broadcastPlaylistSaved(fileName);
                }
                catch (final IOException e) {
                    e.printStackTrace();
                }
        }
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    private void putStatus(final String key, final PlaylistStatus _status) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_KEY, MODE_PRIVATE);

        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();

            if (edit != null) {
                edit.putString(key, _status.name());
                // commit writes synchronously, so getStatus sees the new value as soon as this
                // returns.
                edit.commit();
            }
        }
    }

    /**
     * Status changes go through here so that the field and the stored copy stay equal.
     */
    private void setStatus(final PlaylistStatus newValue) {
        status = newValue;
        putStatus(STATE_KEY, newValue);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader still loading, or still saving while the status is not SAVING, is marked
        // cancelled, and a running or pending expander is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // LOAD sends PLAYLIST_LOADED with the file name and playlist id when a playlist was
            // read, and an error broadcast when the name is missing or the run was cancelled.
            // Otherwise it sends PLAYLIST_NOT_LOADED carrying the status, such as STALE or
            // NOT_FOUND.
            if ((PLAYLIST_MANAGER_PREFIX + LOAD).equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(FILENAME_EXTRA);
                final long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);

                if (fileName != null && !"".equals(fileName)) {
                    final Playlist playlist = loadPlaylistFile(fileName, maxAge);

                    // Cancellation is checked after loading, through the CANCEL flag or the
                    // loader's or expander's own state; an expander left cancelled by an earlier
                    // EXPAND on this instance also counts.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            final Intent playlistLoadedIntent = new Intent();

                            playlistLoadedIntent.setAction(PLAYLIST_MANAGER_PREFIX + PLAYLIST_LOADED);
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist changes only on success, so a failed load keeps the
                            // previous playlist for EXPAND and SAVE.
                            currentPlaylist = playlist;
                            playlistLoadedIntent.putExtra(FILENAME_EXTRA, fileName);
                            playlistLoadedIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                            broadcastManager.sendBroadcast(playlistLoadedIntent);
                            return;
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                // Reached only when the load was not cancelled but returned null.
                final Intent playlistNotLoadedIntent = new Intent();

                playlistNotLoadedIntent.setAction(PLAYLIST_MANAGER_PREFIX + PLAYLIST_NOT_LOADED);
                playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                playlistNotLoadedIntent.putExtra(STATUS_EXTRA, status.name());
                playlistNotLoadedIntent.putExtra(FILENAME_EXTRA, fileName);
                broadcastManager.sendBroadcast(playlistNotLoadedIntent);
            } else if ((PLAYLIST_MANAGER_PREFIX + EXPAND).equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;

                if (playlist != null) {
                    final String oldId = playlist.id;
                    // The ids default to 0, and getStringArray throws Resources.NotFoundException
                    // for an id it cannot find, so callers must supply all four.
                    final int filesResourceId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    final int titlesResourceId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    final int descriptionsResourceId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                    final int trackTypesResourceId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                    final String fileName = intent.getStringExtra(FILENAME_EXTRA);
                    // A null file name passes this test because "".equals(null) is false;
                    // savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfter = !"".equals(fileName) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
                    Playlist newPlaylist = null;

                    if (!cancelled) {
                        if (playlist != null) {
                            final Resources resources = getResources();

                            if (resources != null) {
                                // Stored in the field before use so that a CANCEL can reach it; it
                                // starts from the old playlist's id and title and copies its
                                // folder, base name, extension and recursive setting.
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                                if (expander != null) {
                                    final String[] files = resources.getStringArray(filesResourceId);
                                    final String[] titles = resources.getStringArray(titlesResourceId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResourceId);

                                    expander.folder = playlist.folder;
                                    expander.baseName = playlist.baseName;
                                    expander.extension = playlist.extension;
                                    expander.recursive = playlist.recursive;
                                    newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    // A cancel that reached the expander during addTracks or build wins over any
                    // result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldId);
                        return;
                    }
                    // EXPANDED is set and broadcast before any save, so SAVED or ERROR_SAVING
                    // follows it on the same thread.
                    if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);

                        final Intent playlistExpandedIntent = new Intent();

                        playlistExpandedIntent.setAction(PLAYLIST_MANAGER_PREFIX + PLAYLIST_EXPANDED);
                        playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // From here on, SAVE and later EXPAND requests use the expanded playlist.
                        currentPlaylist = newPlaylist;
                        playlistExpandedIntent.putExtra(PLAYLIST_ID_EXTRA, newPlaylist.id);
                        broadcastManager.sendBroadcast(playlistExpandedIntent);
                        if (saveAfter) {
                            savePlaylist(newPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((PLAYLIST_MANAGER_PREFIX + SAVE).equals(action)) {
                // SAVE writes whatever currentPlaylist holds; a null playlist or an empty name
                // ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String fileName = intent.getStringExtra(FILENAME_EXTRA);

                savePlaylist(playlist, fileName);
            } else if ((PLAYLIST_MANAGER_PREFIX + CANCEL).equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // onStartCommand runs on the main thread as soon as the intent arrives, while
            // onHandleIntent would see it only after the request in progress ends, so cancelling
            // here can stop the running loader or expander.
            if ((PLAYLIST_MANAGER_PREFIX + CANCEL).equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }

        // The super call still queues every intent, CANCEL included, for onHandleIntent, where
        // CANCEL does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns UNKNOWN when no status has been stored; valueOf throws IllegalArgumentException if
     * the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_KEY, MODE_PRIVATE);

        if (prefs != null && prefs.contains(STATE_KEY)) {
            result = PlaylistStatus.valueOf(prefs.getString(STATE_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * These helpers read the stored status, not the instance field, so they need no running
     * service instance.
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Sets the playlist that later EXPAND and SAVE requests work on.
     */
    static void setCurrentPlaylist(Playlist newValue) {
        currentPlaylist = newValue;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
}
