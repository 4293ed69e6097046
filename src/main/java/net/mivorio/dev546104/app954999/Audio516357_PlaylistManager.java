/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to the app through local broadcasts. Every step records a
 * PlaylistStatus in a volatile field and in a private SharedPreferences file, so the static
 * isLoading, isExpanding and isSaving helpers can check progress from other components. The
 * playlist from the last successful LOAD or EXPAND sits in a static field, which later EXPAND and
 * SAVE requests work on, so a LOAD has to succeed before either of them has anything to use. A
 * CANCEL request is acted on in onStartCommand. There it sets flags that the worker checks after
 * each task.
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

public class Audio516357_PlaylistManager extends IntentService {
    /**
     * Both readStatus and writeStatus use this key in the same prefs file, so there is only ever
     * one stored status.
     */
    static final String STATUS = "STATUS";                  // Key used when writing status to prefs
    // Extra keys use a prefix without the "Audio516357." part
    private static final String EXTRA_PREFIX = "net.mivorio.dev546104.app954999.PlaylistManager.extra.";
    /**
     * Created in onCreate. Every broadcast from this service goes through it, so only receivers
     * registered with the local manager in this app hear them.
     */
    private LocalBroadcastManager broadcaster;              // Used for sending broadcasts
    /**
     * This field is static, so it outlives a single service instance. setCurrentPlaylist writes it
     * after a successful LOAD or EXPAND, and EXPAND and SAVE read it.
     */
    private static Playlist           currentPlaylist;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread by
     * onHandleIntent, hence volatile. Nothing shown resets it to false for the life of this
     * instance.
     */
    private volatile boolean          cancelled;
    /**
     * Replaced on each EXPAND so that onStartCommand and onDestroy, on the main thread, can cancel
     * whichever expansion is running.
     */
    private volatile Playlist.PlaylistExpander expandTask;
    /**
     * In-memory copy of the last status written to prefs. broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast send this value, so it must be set before they run.
     */
    private volatile PlaylistStatus   status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on each load or save so that a cancel from the main thread reaches the task in
     * progress.
     */
    private volatile Playlist.PlaylistLoader   playlistTask;

 /**
  * Sends a maximum age of 0, which turns off the staleness check in loadPlaylist, since that check
  * only applies when maxAge is above 0.
  */
 static Intent createLoadIntent(Context context, String filename) {

     Intent i = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio516357_PlaylistManager.class);
     i.putExtra(EXTRA_PREFIX + "FILENAME", filename);
     i.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
     return i;
 }

 /**
  * Unlike EXTRA_PREFIX, this prefix includes the "Audio516357." part. Receivers must build action
  * names from this method for them to match.
  */
 public static String getActionPrefix() {
     return "net.mivorio.dev546104.app954999.Audio516357.PlaylistManager.";
 }

 public Audio516357_PlaylistManager() {
     // IntentService uses this name for its worker thread.
     super(Audio516357_PlaylistManager.class.getSimpleName());
 }

 /**
  * Returns null when the load is cancelled, the loader reports an error, the file is stale or
  * missing, or an IOException occurs. Only the fresh path reads the playlist, sets FRESH and
  * passes it to AudioService.
  */
 private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        playlistTask = new Playlist.PlaylistLoader();
        if (playlistTask != null) {
            try {
                // Taken before load starts, so the age is measured from when loading began.
                long loadTime = System.currentTimeMillis();
                playlistTask.load(this, filename);
                if (!playlistTask.isCancelled() && !playlistTask.hasError()) {
                    long playlistAge = loadTime - playlistTask.timestamp;
                    // With maxAge 86,400,000 and a timestamp 90,000,000 ms before loadTime, the
                    // age is above maxAge, so the status becomes STALE and null is returned. A
                    // negative age, meaning the timestamp is after loadTime, is also treated as
                    // stale.
                    if (maxAge > 0 && (playlistAge < 0 || playlistAge > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistTask.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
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

 /**
  * Returns UNKNOWN when no status has been stored yet. If the stored string is not a constant
  * name, valueOf throws IllegalArgumentException.
  */
 static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This prefs file name must match the one in writeStatus.
        SharedPreferences cache = context.getSharedPreferences("net.mivorio.dev546104.app954999.Audio516357.PlaylistManager", Context.MODE_PRIVATE);
        if (cache != null && cache.contains(STATUS)) {
            status = PlaylistStatus.valueOf(cache.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

 private void broadcastSaved(final String filename) {
     Intent response = new Intent();
     response.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
     response.addCategory(Intent.CATEGORY_DEFAULT);
     response.putExtra(EXTRA_PREFIX + "FILENAME", filename);
     broadcaster.sendBroadcast(response);
 }

 /**
  * The STATUS extra carries the current status field, so callers set the failure status first. A
  * null filename or id is left out of the intent instead of being sent as null.
  */
 private void broadcastError(final String filename, final String playlistId) {
     Intent response = new Intent();
     response.setAction(getActionPrefix() + "broadcast.ERROR");
     response.addCategory(Intent.CATEGORY_DEFAULT);
     response.putExtra(EXTRA_PREFIX + "STATUS", status.name());
     if (filename != null) {
         response.putExtra(EXTRA_PREFIX + "FILENAME", filename);
     }
     if (playlistId != null) {
         response.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
     }
     broadcaster.sendBroadcast(response);
 }

 /**
  * commit() writes synchronously, so the new status is on disk before the broadcast that follows,
  * and a receiver calling readStatus sees it.
  */
 private void writeStatus(String key, PlaylistStatus value) {
        SharedPreferences cache = getSharedPreferences("net.mivorio.dev546104.app954999.Audio516357.PlaylistManager", Context.MODE_PRIVATE);
        if (cache != null) {
            SharedPreferences.Editor editor = cache.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

 static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

 /**
  * A null playlist or a null or empty filename skips saving and falls through to ERROR_SAVING. A
  * successful save returns early, so the error tail runs only on bad input or an IOException.
  */
 private void savePlaylist(Playlist p, String filename) {
        if (p != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistTask = new Playlist.PlaylistLoader(p);
            if (playlistTask != null) {
                try {
                    playlistTask.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

 /**
  * Keeps the in-memory field and the prefs copy in step. Every status change goes through here.
  */
 private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(STATUS, status);
    }

 static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

 static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

 /**
  * EXPANDING counts as loading here, and isSaving counts it as saving too.
  */
 static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

 static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

 @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent call, so the broadcaster is ready before the
        // first broadcast.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

 @Override
    public void onDestroy() {
        // A loader is not marked cancelled while the status is SAVING, so a save still in progress
        // is left alone.
        if (status != PlaylistStatus.SAVING && playlistTask != null) {
            if (playlistTask.isLoading() || playlistTask.isSaving()) {
                playlistTask.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (expandTask != null) {
            if (expandTask.isPending() || expandTask.isRunning()) {
                expandTask.cancel();
            }
        }
        super.onDestroy();
    }

 @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if ((getActionPrefix() + "action.LOAD").equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
            // If the extra is missing, the maximum age defaults to 24 hours, which is 86,400,000
            // ms. Intents from createLoadIntent always send 0, which means no age limit.
            long maxAge = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                Playlist p = loadPlaylist(filename, maxAge);
                Intent response;
                // Also checks an expander left over from an earlier EXPAND, so a cancelled
                // expansion makes this load report CANCELLED_LOADING.
                if (!cancelled && (playlistTask == null || !playlistTask.isCancelled())
                        && (expandTask == null || !expandTask.isCancelled())) {
                    if (p != null) {
                        if (p != null) {
                            response = new Intent();
                            response.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            response.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so that receivers calling
                            // getCurrentPlaylist get the new playlist.
                            setCurrentPlaylist(p);
                            response.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                            response.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", p.id);
                            broadcaster.sendBroadcast(response);
                        }
                    } else { // Failed to load
                        // A null result here means the file was stale, not found or failed to
                        // load. loadPlaylist has already set the matching status, and the
                        // broadcast carries it.
                        response = new Intent();
                        response.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        response.addCategory(Intent.CATEGORY_DEFAULT);
                        response.putExtra(EXTRA_PREFIX + "STATUS", status.name());
                        response.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                        broadcaster.sendBroadcast(response);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            }
        } else if ((getActionPrefix() + "action.EXPAND").equals(action)) { // Handle playlist expansion
            setStatus(PlaylistStatus.EXPANDING);
            // Works on the playlist left by an earlier LOAD or EXPAND. With none, it falls to the
            // final ERROR_EXPANDING branch.
            Playlist p = currentPlaylist;
            Playlist expanded = null;
            if (p != null) {
                String playlistId = p.id;
                // All four array ids have to be supplied. They default to 0, and 0 names no
                // resource.
                int filesResId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
                int audioTypesResId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                boolean saveAfterExpanding = false;
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);
                }
                // Checked before any work, so a CANCEL that arrived while earlier requests were
                // queued stops this expansion early.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, p.id);
                    return;
                } else if (p != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expandTask = new Playlist.PlaylistExpander(p.id, p.title);
                        if (expandTask != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] types = resources.getStringArray(audioTypesResId);
                            // The expander starts from the current playlist's id and title, and
                            // takes its remaining metadata from that playlist before tracks are
                            // added.
                            expandTask.author = p.author;
                            expandTask.artwork = p.artwork;
                            expandTask.description = p.description;
                            expandTask.link = p.link;
                            expandTask.folder = p.folder;
                            expanded = expandTask.addTracks(files, titles, descriptions, types).build();
                        }
                    }
                }
                // Cancellation takes priority, even if build returned a playlist.
                if (expandTask != null && expandTask.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the pre-expansion playlist, while the expanded one
                    // becomes current and is broadcast.
                    AudioService.onPlaylistExpanded(p);
                    if (expanded != null) {
                        Intent response = new Intent();
                        response.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        response.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(expanded);
                        response.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", expanded.id);
                        broadcaster.sendBroadcast(response);
                    }
                    // The save runs after the EXPANDED broadcast. It sets its own SAVED or
                    // ERROR_SAVING status and sends its own broadcast.
                    if (saveAfterExpanding) {
                        savePlaylist(expanded, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if ((getActionPrefix() + "action.SAVE").equals(action)) { // Save playlist
            // Saves whatever playlist is current at this point. savePlaylist sets SAVING again
            // once its input checks pass.
            setStatus(PlaylistStatus.SAVING);
            Playlist p = getCurrentPlaylist();
            String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
            savePlaylist(p, filename);
        } else if ((getActionPrefix() + "action.CANCEL").equals(action)) { // Cancelling is handled in onStartCommand
        }
    }

 @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as each intent arrives, before it is queued, so a CANCEL
        // reaches tasks already running on the worker. The super call still queues the CANCEL
        // intent, and onHandleIntent does nothing with it.
        if (intent != null) {
            String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (playlistTask != null) { // Cancel loading or saving
                    playlistTask.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expandTask != null) { // Cancel expanding
                    expandTask.cancel();
                }
                // Stops the service after flagging the running tasks. onDestroy then repeats the
                // cancellation checks.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
