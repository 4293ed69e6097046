/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeps the resulting playlist in a static field shared by every caller, and reports each outcome
 * through local broadcasts. Every step writes its PlaylistStatus both to a field and to private
 * SharedPreferences, so static helpers such as getStatus and isLoadingOrExpanding can read
 * progress from any context without a service instance. A cancel request is caught in
 * onStartCommand on the main thread, flags the running loader or expander, and stops the service;
 * the worker checks those flags before it reports a load or expand result.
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

import static net.mivorio.dev546104.app954999.PlaylistStatus.*;

public class Audio516339_PlaylistManager extends IntentService {
    /**
     * Extra carrying a playlist id in loaded, expanded and error broadcasts; it is package-visible
     * so receivers can read it.
     */
    static final String PLAYLIST_KEY = "net.mivorio.dev546104.app954999.PlaylistManager.extra.PLAYLIST_ID";

    private static final String PREFS_NAME = "net.mivorio.dev546104.app954999.Audio516339.PlaylistManager";
    private static final String ACTION_PREFIX = "net.mivorio.dev546104.app954999.Audio516339.PlaylistManager.";
    private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
    /**
     * Same string as SAVE_FILENAME_KEY, so the filename extra of a load request and of every
     * outgoing broadcast share one key.
     */
    private static final String LOAD_FILENAME_KEY = "net.mivorio.dev546104.app954999.PlaylistManager.extra.FILENAME";
    /**
     * Maximum file age in milliseconds; 0 or a negative value turns the age check off.
     */
    private static final String LOAD_MAX_AGE_KEY = "net.mivorio.dev546104.app954999.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PLAYLIST_LOADED_EVENT = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_FOUND_EVENT = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String STATUS_KEY = "net.mivorio.dev546104.app954999.PlaylistManager.extra.STATUS";
    private static final String STATUS_PREF_KEY = "STATUS";
    private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
    private static final String EXPAND_FILES_RES_KEY = "net.mivorio.dev546104.app954999.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXPAND_TITLES_RES_KEY = "net.mivorio.dev546104.app954999.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXPAND_DESCRIPTIONS_RES_KEY = "net.mivorio.dev546104.app954999.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXPAND_TRACK_TYPES_RES_KEY = "net.mivorio.dev546104.app954999.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PLAYLIST_EXPANDED_EVENT = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
    private static final String PLAYLIST_SAVED_EVENT = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ERROR_EVENT = ACTION_PREFIX + "broadcast.ERROR";
    private static final String SAVE_FILENAME_KEY = "net.mivorio.dev546104.app954999.PlaylistManager.extra.FILENAME";
    private static final String SAVE_AFTER_EXPANDING_KEY = "net.mivorio.dev546104.app954999.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String CANCEL_ALL_ACTIONS = ACTION_PREFIX + "action.CANCEL";

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives the service instance; load and expand replace it, and save reads it.
     */
    private static Playlist currentPlaylist;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audio516339_PlaylistManager() {
        super("Audio516339_PlaylistManager");
    }

    /**
     * Sends a maximum age of 0, which turns off the age check in loadPlaylist, so a file of any
     * age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio516339_PlaylistManager.class);
        intent.putExtra(LOAD_FILENAME_KEY, filename);
        intent.putExtra(LOAD_MAX_AGE_KEY, (long) 0);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns the parsed playlist only when the loader finished without cancel or error and the
     * timestamp passes the age check; otherwise it returns null with status STALE, NOT_FOUND or
     * ERROR_LOADING, or with status unchanged when the loader reports a cancel or error without
     * throwing. The loader is kept in the field so a cancel on the main thread can reach it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            try {
                // Taken before the load, so time spent reading the file does not count toward the
                // age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if(!loader.isCancelled() && !loader.hasError()) {
                    // Example: now 100,000,000 and timestamp 10,000,000 give an age of 90,000,000
                    // ms, which exceeds the 86,400,000 default and yields STALE with a null
                    // result.
                    long ageMillis = now - loader.timestamp;
                    // A positive maximum age rejects files that are too old or dated in the future
                    if(maxAgeMillis > 0 && ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
                        setStatus(STALE);
                    } else {
                        result = loader.readPlaylist(this);
                        setStatus(FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads the persisted status, so it reflects the last step reached even after the service
     * stopped; returns UNKNOWN when nothing was stored.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if((prefs != null) && prefs.contains(STATUS_PREF_KEY)) {
            result = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF_KEY, UNKNOWN.name()));
        }
        return result;
    }

    private void sendSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED_EVENT);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(SAVE_FILENAME_KEY, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR_EVENT);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // One ERROR_EVENT covers loading, expanding and saving, so receivers tell the failure
        // apart by this status name.
        intent.putExtra(STATUS_KEY, status.name());
        if(filename != null) {
            intent.putExtra(SAVE_FILENAME_KEY, filename);
        }
        if(playlistId != null) {
            intent.putExtra(PLAYLIST_KEY, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String statusKey, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(statusKey, status.name());
                // commit writes synchronously, so a getStatus call made right afterwards sees the
                // new value.
                editor.commit();
            }
        }
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio516339_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
     * broadcast; otherwise status goes to SAVING, then to SAVED with a saved broadcast, or to
     * ERROR_SAVING on IOException.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        if((playlistToSave == null) || (filename == null) || "".equals(filename)) {
            setStatus(ERROR_SAVING);
            sendError(filename, null);
            return;
        }
        setStatus(SAVING);
        // Storing the loader in the field lets a cancel request reach it, while onDestroy leaves
        // it alone because the status is SAVING.
        if((loader = new Playlist.PlaylistLoader(playlistToSave)) != null) {
            try {
                loader.save(this, filename);
                setStatus(SAVED);
                sendSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_SAVING);
                sendError(filename, null);
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        // The field is assigned first and the assignment's value is then persisted, keeping memory
        // and preferences in step.
        putStatus(STATUS_PREF_KEY, this.status = status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return EXPANDING == getStatus(context);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = getStatus(context);
        return (LOADING == currentStatus) || (EXPANDING == currentStatus);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = getStatus(context);
        return (SAVING == currentStatus) || (EXPANDING == currentStatus);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cancelled on destroy, while a running load is marked CANCELLED
        // so the worker can stop.
        if((status != SAVING) && (loader != null) && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if((expander != null) && (expander.isRunning() || expander.hasError())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(LOADING);
                final String filename = intent.getStringExtra(LOAD_FILENAME_KEY);
                // A missing extra defaults to 24 hours (86,400,000 ms); createLoadIntent always
                // sends 0 instead.
                final long maxAgeMillis = intent.getLongExtra(LOAD_MAX_AGE_KEY, 24 * 60 * 60 * 1000);
                if((filename == null) || "".equals(filename)) {
                    setStatus(ERROR_LOADING);
                    sendError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Checked after loading, so a cancel that arrives during the load becomes
                    // CANCELLED_LOADING even if a playlist was read, and currentPlaylist is then
                    // not replaced.
                    if(cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(CANCELLED_LOADING);
                        sendError(filename, null);
                    } else {
                        if(playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_LOADED_EVENT);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast so receivers calling
                            // getCurrentPlaylist get the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(SAVE_FILENAME_KEY, filename);
                            broadcastIntent.putExtra(PLAYLIST_KEY, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_NOT_FOUND_EVENT);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING
                            // when the loader stopped with an error without throwing.
                            broadcastIntent.putExtra(STATUS_KEY, status.name());
                            broadcastIntent.putExtra(SAVE_FILENAME_KEY, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(EXPANDING);
                Playlist playlist = null;
                // Expanding builds on the current playlist; with none present the request fails
                // with ERROR_EXPANDING and an error broadcast with no ids.
                Playlist oldPlaylist = currentPlaylist;
                if(oldPlaylist != null) {
                    final String playlistId = oldPlaylist.id;
                    // All four ids must name string-array resources, since the default 0 matches
                    // no resource and getStringArray would throw.
                    final int filesResId = intent.getIntExtra(EXPAND_FILES_RES_KEY, 0);
                    final int namesResId = intent.getIntExtra(EXPAND_TITLES_RES_KEY, 0);
                    final int descriptionsResId = intent.getIntExtra(EXPAND_DESCRIPTIONS_RES_KEY, 0);
                    final int trackTypesResId = intent.getIntExtra(EXPAND_TRACK_TYPES_RES_KEY, 0);
                    final String filename = intent.getStringExtra(SAVE_FILENAME_KEY);
                    // An empty filename turns the follow-up save off; a null filename still allows
                    // it, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpand = (("".equals(filename) ? false : intent.getBooleanExtra(SAVE_AFTER_EXPANDING_KEY, false)));
                    if(cancelled) {
                        setStatus(CANCELLED_EXPANDING);
                        sendError(null, oldPlaylist.id);
                        return;
                    } else if(oldPlaylist != null) {
                        Resources resources = this.getResources();
                        if(resources != null) {
                            if((expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title)) != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(namesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Base URL, default title, artist, album and folder carry over so
                                // the expanded playlist keeps the old one's settings.
                                expander.baseUrl = oldPlaylist.baseUrl;
                                expander.defaultTitle = oldPlaylist.defaultTitle;
                                expander.defaultArtist = oldPlaylist.defaultArtist;
                                expander.defaultAlbum = oldPlaylist.defaultAlbum;
                                expander.folder = oldPlaylist.folder;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    if((expander != null) && expander.isCancelled()) {
                        setStatus(CANCELLED_EXPANDING);
                        sendError(null, playlistId);
                    } else if(playlist != null) {
                        setStatus(EXPANDED);
                        // The listener gets the playlist from before expansion, because
                        // currentPlaylist is replaced only in the next step.
                        AudioService.onPlaylistExpanded(oldPlaylist);
                        if(playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_EXPANDED_EVENT);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(PLAYLIST_KEY, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs on the same worker thread right after the expanded
                        // broadcast, so SAVED or ERROR_SAVING overwrites EXPANDED.
                        if(saveAfterExpand) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(ERROR_EXPANDING);
                        sendError(null, playlistId);
                    }
                } else {
                    setStatus(ERROR_EXPANDING);
                    sendError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(SAVING);
                // With no current playlist, savePlaylist turns this request into ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(SAVE_FILENAME_KEY));
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel requests take effect immediately instead of waiting in the work queue
        if((intent != null) && CANCEL_ALL_ACTIONS.equals(intent.getAction())) {
            // stopSelf then leads to onDestroy, and the flag makes the worker report
            // CANCELLED_LOADING or CANCELLED_EXPANDING when it next checks.
            cancelled = true;
            if(loader != null) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if(expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent still reaches super, which queues it, but onHandleIntent matches no
        // branch for it and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
