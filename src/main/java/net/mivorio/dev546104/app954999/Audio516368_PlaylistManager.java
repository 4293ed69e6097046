/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread and
 * reports each outcome through LocalBroadcastManager broadcasts. Each job first writes a
 * PlaylistStatus both to a volatile field and to private SharedPreferences, so static helpers such
 * as isLoading can read progress from any ContextWrapper. Loading and expanding publish their
 * result in the static sharedPlaylist, which a later EXPAND or SAVE intent then reads, so those
 * actions need a prior load or setSharedPlaylist call. CANCEL is acted on in onStartCommand on the
 * main thread, where it flags the running loader or expander instead of waiting in the queue
 * behind it.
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

public class Audio516368_PlaylistManager extends IntentService {

    static final String ACTION_PREFIX = "net.mivorio.dev546104.app954999.Audio516368.PlaylistManager.";
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Extra keys use their own prefix, which lacks the Audio516368 segment found in the action
     * prefix, so senders must use these constants rather than build keys from ACTION_PREFIX.
     */
    static final String NAME_PREFIX = "net.mivorio.dev546104.app954999.PlaylistManager.extra.";
    static final String PLAYLIST_ID = NAME_PREFIX + "PLAYLIST_ID";
    static final String FILENAME = NAME_PREFIX + "FILENAME";
    static final String MAX_AGE_MILLISECS = NAME_PREFIX + "MAX_AGE_MILLISECS";
    static final String FILES_RES_ID = NAME_PREFIX + "FILES_RES_ID";
    static final String TITLES_RES_ID = NAME_PREFIX + "TITLES_RES_ID";
    static final String DESCRIPTIONS_RES_ID = NAME_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String TRACK_TYPES_RES_ID = NAME_PREFIX + "TRACK_TYPES_RES_ID";
    static final String EXTRA_STATUS = NAME_PREFIX + "STATUS";

    static final String SAVE_AFTER_EXPANDING = NAME_PREFIX + "SAVE_AFTER_EXPANDING";

    public static String getActionPrefix() {
        return Audio516368_PlaylistManager.ACTION_PREFIX;
    }

    private static final String PREFS = "net.mivorio.dev546104.app954999.Audio516368.PlaylistManager";
    private static final String STATUS = "STATUS";

    /**
     * Volatile because the worker thread writes it while onStartCommand and onDestroy read it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so the playlist outlives this service instance and is reachable from other classes
     * through the getter and setter; EXPAND and SAVE work on whatever it holds.
     */
    private static Playlist sharedPlaylist;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Each job replaces these with a new object, and the cancel paths on the main thread flag
     * whichever one is current.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    public Audio516368_PlaylistManager() {
        super("Audio516368_PlaylistManager");
    }

    /**
     * Builds a LOAD intent whose max age of 0 turns off the freshness check in loadPlaylist,
     * whereas an intent without that extra gets the one-day default.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio516368_PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        intent.putExtra(MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Uses commit rather than apply, so the status is written before the worker goes on; a null
     * prefs or editor just skips the write.
     */
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when the key was never written; a stored name that matches no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS)) {
                String statusName = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, so during an expansion both
     * helpers report true.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Keeps the field, which broadcastError and onDestroy read, in step with the stored
     * preference; call it before any broadcast so the broadcast carries the new status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS, status);
    }

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (Audio516368_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // Checked after a load finishes and at the start of expand.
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

    @Override
    public void onDestroy() {
        // A loader is not cancelled while status is SAVING, so a save under way is left to finish
        // rather than marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Status goes to LOADING before the filename is checked, so isLoading is true from
                // the moment the job starts.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(FILENAME);
                // Without the extra, the data may be at most 86,400,000 ms old.
                long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS, 86400000L); // default is 1 day

                // A null filename gives an error broadcast with no FILENAME extra; an empty one
                // carries the empty string.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAge);
                // A cancel from any of the three sources overrides a playlist that did load, so no
                // LOADED broadcast goes out after a cancel.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        // broadcast result
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // Published before sending, so a receiver that calls getSharedPlaylist on
                        // this broadcast finds the new playlist.
                        sharedPlaylist = playlist;

                        broadcast.putExtra(FILENAME, filename);
                        broadcast.putExtra(PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // Carries whatever status loadPlaylist left, such as STALE, NOT_FOUND or
                    // ERROR_LOADING, so receivers can tell why nothing was loaded.
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(FILENAME, filename);

                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on the playlist left by a previous load, expand or setSharedPlaylist; with
                // none, the job ends in ERROR_EXPANDING with neither filename nor id in the
                // broadcast.
                Playlist source = sharedPlaylist;
                boolean saveAfterExpanding = false;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                String filename = null;
                String playlistId = source != null ? source.id : null;

                if (source != null) {
                    // All four ids must name string array resources, because getStringArray throws
                    // Resources.NotFoundException for the default 0.
                    filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(FILENAME);
                    // A null filename passes the empty-string test, so with the flag set
                    // savePlaylist is still called and then reports ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                Playlist expanded = expand(source, filesResId, titlesResId, descriptionsResId, trackTypesResId);

                // A cancel that came before the expansion began has been reported by expand.
                if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                    return;
                }
                // Catches a cancel that reached the expander while it was building.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(source);

                    if (expanded != null) {
                        // broadcast result
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // Replaces the shared playlist with the expanded one, so a following SAVE
                        // writes the expanded tracks.
                        sharedPlaylist = expanded;

                        broadcast.putExtra(PLAYLIST_ID, expanded.id);

                        broadcastManager.sendBroadcast(broadcast);
                    }

                    // Saving comes after the EXPANDED broadcast, so receivers see EXPANDED and
                    // then SAVED or an error for the same job.
                    if (saveAfterExpanding) {
                        savePlaylist(expanded, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (Audio516368_PlaylistManager.ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever sharedPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(sharedPlaylist, intent.getStringExtra(FILENAME));
            } else if (Audio516368_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * The success path returns early, so the error status and broadcast at the end run only for a
     * null playlist, a null or empty filename, or an IOException from save.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the shared field so onStartCommand can cancel it, while onDestroy leaves
            // it alone because the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(FILENAME, filename);

        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        // Reads the in-memory status, so callers set it first; the filename and id extras are
        // added only when non-null.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcast);
    }

    private Playlist loadPlaylist(String fromFilename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the load so the time spent reading does not count toward the data's
                // age.
                long timeNow = System.currentTimeMillis();

                loader.load(this, fromFilename);

                // A cancelled or failed loader sets no status here, so it stays LOADING and null
                // is returned.
                if (!loader.isCancelled() && !loader.hasError()) {

                    // only use the data if it is fresh enough
                    long dataAgeMillis = timeNow - loader.timestamp;
                    // With maxAgeMillis 0, any age passes. With the one-day default, data stamped
                    // 10 hours ago has an age of 36,000,000 ms and is FRESH; 25 hours gives
                    // 90,000,000 ms and is STALE. A timestamp later than timeNow makes the age
                    // negative, which is STALE unless the limit is off.
                    if (maxAgeMillis <= 0 || (dataAgeMillis >= 0 && dataAgeMillis <= maxAgeMillis)) {

                        playlist = loader.readPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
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

    private Playlist expand(Playlist playlist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {

        Playlist result = null;

        String playlistId = playlist != null ? playlist.id : null;

        // Reports the cancel itself and returns null; onHandleIntent then sees CANCELLED_EXPANDING
        // and returns without a second broadcast.
        if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
        } else if (playlist != null) {

            Resources res = getResources();
            if (res != null) {
                // Assigned to the field before building so a cancel arriving mid-build reaches it;
                // a null Resources leaves result null, which ends in ERROR_EXPANDING.
                expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                if (expander != null) {
                    String[] files = res.getStringArray(filesResId);
                    String[] titles = res.getStringArray(titlesResId);
                    String[] descriptions = res.getStringArray(descriptionsResId);
                    String[] types = res.getStringArray(trackTypesResId);

                    Playlist.PlaylistExpander builder = expander;
                    // Copies the source's dates, cache settings, album art and folder so the
                    // expanded playlist keeps them; only the track list comes from the resources.
                    builder.updateDate = playlist.updateDate;
                    builder.cacheDurationMillis = playlist.cacheDurationMillis;
                    builder.expiryDate = playlist.expiryDate;
                    builder.albumArtFilename = playlist.albumArtFilename;
                    builder.folder = playlist.folder;
                    result = builder
                                .addTracks(files, titles, descriptions, types)
                                .build();
                }
            }
        }

        return result;
    }

}
