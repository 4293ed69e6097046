/*
 * Loads, expands and saves one shared Playlist on the IntentService worker thread, and reports
 * each outcome as a local broadcast. Every request first sets a status, which is kept in a
 * volatile field and also committed to private SharedPreferences, so static helpers such as
 * getStatus and isLoading can read it from any ContextWrapper. A load runs a
 * Playlist.PlaylistLoader, rejects stale results against a maximum age and publishes the playlist
 * in the static currentPlaylist. An expand builds a new playlist from four string-array resources
 * on top of currentPlaylist and can save it afterwards. A save writes currentPlaylist to a
 * filename. A cancel is handled in onStartCommand on the main thread, where it flags the running
 * loader or expander so the worker sees it.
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
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio516072_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "net.mivorio.dev546104.app954999.Audio516072.PlaylistManager.";
    
	private static final String PREFS_NAME =
    		"net.mivorio.dev546104.app954999.Audio516072.PlaylistManager";

	private static final String STATUS_KEY = "STATUS";

	/**
	 * Used only as the default for the max-age extra when a load intent lacks it.
	 */
	private static final long ONE_DAY_MILLISECS = 1000L * 60L * 60L * 24L;
	
	public static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";

	public static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";
	
    private static final String ACTION_LOAD = 
    		ACTION_PREFIX + "action.LOAD";
    
    public static final String ACTION_PLAYLIST_LOADED =
    		ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    
    public static final String ACTION_PLAYLIST_NOT_LOADED =
    		ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    
    public static final String ACTION_PLAYLIST_EXPANDED =
    		ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    
    public static final String ACTION_PLAYLIST_SAVED =
    		ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    
    public static final String ACTION_ERROR =
    		ACTION_PREFIX + "broadcast.ERROR";
    
    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }
    
    private static final String ACTION_CANCEL =
    		ACTION_PREFIX + "action.CANCEL";

	// Extras use a prefix without the "Audio516072" part.
	private static final String XTRA_PREFIX = "net.mivorio.dev546104.app954999.PlaylistManager.";
	private static final String XTRA_FILENAME = XTRA_PREFIX + "extra.FILENAME";
	private static final String XTRA_MAX_AGE_MILLISECS = XTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String XTRA_STATUS = XTRA_PREFIX + "extra.STATUS";
	private static final String XTRA_PLAYLIST_ID = XTRA_PREFIX + "extra.PLAYLIST_ID";

	/**
	 * Puts a max age of 0L, and loadPlaylist checks staleness only when the age is above zero, so
	 * loads started through this intent never end as STALE.
	 */
	static Intent createLoadIntent(
			Context c,
			String filename) {
		Intent result = new Intent(ACTION_LOAD, null, c,
				Audio516072_PlaylistManager.class);
		result.putExtra(XTRA_FILENAME, filename);
		result.putExtra(XTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	private static final String XTRA_FILES_RES_ID = XTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String XTRA_TITLES_RES_ID = XTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String XTRA_DESCRIPTIONS_RES_ID = XTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String XTRA_TRACK_TYPES_RES_ID = XTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String XTRA_SAVE_AFTER_EXPANDING = XTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	public Audio516072_PlaylistManager() {
        super("Audio516072_PlaylistManager");
    }
    
    /**
     * Set in onCreate, and every broadcast helper uses it, so none of them may run before
     * onCreate.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy read and cancel it on the main thread while
     * onHandleIntent writes it on the worker thread.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    
    private volatile Playlist.PlaylistLoader playlistTask;
    
    /**
     * Set only by a cancel request, and it stays set for the rest of this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives a single service instance; load, expand and setCurrentPlaylist write
     * it, and save reads it.
     */
    private static Playlist currentPlaylist;

    /**
     * broadcastError and broadcastPlaylistNotLoaded copy this value into the STATUS extra, so it
     * must be set before they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	@Override
    public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only a loader that is loading, or one still saving
		// while the status is not SAVING, is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistTask != null) {
				if (playlistTask.isLoading() || playlistTask.isSaving()) {
					playlistTask.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	String f = intent.getStringExtra(XTRA_FILENAME);
            	// Intents from createLoadIntent always carry 0L here; the one-day default applies
            	// only when the extra is missing.
            	long m = intent.getLongExtra(XTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
            	// A null filename yields an error broadcast with no filename extra, because
            	// broadcastError skips null values.
            	if (f == null || "".equals(f)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(f, null);
            		return;
            	}
            	Playlist p = null;
            	p = loadPlaylist(f, m);
	            	
            	// loadPlaylist returns null for cancellation as well as for other failures, so the
            	// flags are checked here to report CANCELLED_LOADING instead of a not-loaded
            	// result.
            	if (cancelled || (playlistTask != null && playlistTask.isCancelled()) ||
            			(playlistExpander != null && playlistExpander.isCancelled())) {
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(f, null);
            		return;
            	}
            	
            	if (p != null) {
            		broadcastPlaylistLoaded(p, f);
            		return;
            	}
            	
            	// Reached when loadPlaylist returned null; the broadcast carries whatever status
            	// it left, e.g. STALE, NOT_FOUND or ERROR_LOADING.
            	broadcastPlaylistNotLoaded(f);
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist p = currentPlaylist,
            			r = null;
            	if (p == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            		return;
            	}
            	// Kept because currentPlaylist is replaced by the expanded playlist; the error
            	// broadcasts report this original id.
            	String originalPlaylistId = p.id;
            	boolean save = false;
        		// A missing resource id extra defaults to 0.
        		int filesId = intent.getIntExtra(XTRA_FILES_RES_ID, 0),
            		titlesId = intent.getIntExtra(XTRA_TITLES_RES_ID, 0),
            		descriptionsId = intent.getIntExtra(XTRA_DESCRIPTIONS_RES_ID, 0),
            		trackTypesId = intent.getIntExtra(XTRA_TRACK_TYPES_RES_ID, 0);
        		String originalPlaylistFilename =
        				intent.getStringExtra(XTRA_FILENAME);
        		// A null filename also passes this check, because "".equals(null) is false;
        		// savePlaylist then rejects it with ERROR_SAVING.
        		if (!"".equals(originalPlaylistFilename)) {
        			save = intent.getBooleanExtra(XTRA_SAVE_AFTER_EXPANDING, false);
            	}
            	if (cancelled) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, p.id);
            		return;
            	} else {
	            	Resources res = getResources();
	            	if (res != null) {
		            	this.playlistExpander = new Playlist.PlaylistExpander(p.id, p.title);
		            	if (playlistExpander != null) {
		            		String[] files = res.getStringArray(filesId),
		            			titles = res.getStringArray(titlesId),
		            			descs = res.getStringArray(descriptionsId),
		            			trackTypes = res.getStringArray(trackTypesId);
		            		// The source playlist's metadata is copied onto the expander before
		            		// build, so the expanded playlist carries it over.
		            		playlistExpander.description = p.description;
		            		playlistExpander.image = p.image;
		            		playlistExpander.creator = p.creator;
		            		playlistExpander.info = p.info;
		            		playlistExpander.folder = p.folder;

		            		r = playlistExpander.addTracks(files, titles, descs, trackTypes).build();
		            	}
	            	}
            	}
            	if (playlistExpander != null && playlistExpander.isCancelled()) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, originalPlaylistId);
            		return;
            	}
            	if (r != null) {
            		setStatus(PlaylistStatus.EXPANDED);
            		// AudioService receives the source playlist p; currentPlaylist is switched to
            		// r only afterwards.
            		AudioService.onPlaylistExpanded(p);
            		currentPlaylist = r;
            		broadcastPlaylistExpanded(r.id);
            		// The save runs after the EXPANDED broadcast, so receivers get EXPANDED first
            		// and then SAVED or ERROR.
            		if (save) {
            			savePlaylist(r, originalPlaylistFilename);
            		}
            	} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, originalPlaylistId);
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	String f = intent.getStringExtra(XTRA_FILENAME);
            	// If no playlist has been loaded or expanded, or the filename is null or empty,
            	// this ends in ERROR_SAVING.
            	savePlaylist(currentPlaylist, f);
            } else if (ACTION_CANCEL.equals(action)) {
            	// Rely on onStartCommand() for this
            }
        }
    }

	/**
	 * Runs on the main thread as each intent arrives, so a cancel takes effect at once instead of
	 * waiting in the queue behind the running request; the intent is still queued by super, and
	 * onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
            	if (playlistTask != null) {
            		playlistTask.state = Playlist.PlaylistLoader.State.CANCELLED;
            	}
    			if (playlistExpander != null) {
    				playlistExpander.cancel();
    			}
    			stopSelf();
            }
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Updates the in-memory field and the persisted copy, so the static query helpers see the same
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
    	persistStatus(STATUS_KEY, status);
	}

	/**
	 * Returns UNKNOWN when nothing has been stored; Enum.valueOf throws IllegalArgumentException
	 * if the stored string is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper c) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	SharedPreferences p = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (p != null) {
    		if (p.contains(STATUS_KEY)) {
    			result = PlaylistStatus.valueOf(p.getString(STATUS_KEY, 
    					PlaylistStatus.UNKNOWN.name()));
    		}
    	}
    	return result;
    }

    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

	/**
	 * EXPANDING counts as loading too.
	 */
	static boolean isLoading(ContextWrapper c) {
    	PlaylistStatus s = getStatus(c);
    	if (PlaylistStatus.LOADING == s || PlaylistStatus.EXPANDING == s)
    		return true;
    	return false;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper c) {
    	PlaylistStatus s = getStatus(c);
    	return (PlaylistStatus.SAVING == s || PlaylistStatus.EXPANDING == s);
    }
    
    static boolean isExpanding(ContextWrapper c) {
    	return (PlaylistStatus.EXPANDING == getStatus(c));
    }

	/**
	 * commit writes synchronously; it is called on the worker thread through setStatus.
	 */
	private void persistStatus(String key, PlaylistStatus status) {
    	SharedPreferences p = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (p != null) {
    		SharedPreferences.Editor e = p.edit();
    		if (e != null) {
    			e.putString(key, status.name());
    			e.commit();
    		}
    	}
    }

    static void setCurrentPlaylist(Playlist p) {
    	currentPlaylist = p;
    }

	/**
	 * Returns null on cancellation, loader error, staleness, a missing file or an IOException; the
	 * first two leave the status at LOADING. Example: now 1,000,000, timestamp 900,000 and m
	 * 86,400,000 give an age of 100,000, which is fresh; a timestamp later than now gives a
	 * negative age, which counts as stale.
	 */
	private Playlist loadPlaylist(String f, long m) {
		playlistTask = new Playlist.PlaylistLoader();
		if (playlistTask == null) {
			return null;
		}
		try {
			Playlist result = null;
			
			// Captured before the load, so the time spent loading is not added to the age.
			long now = System.currentTimeMillis();
			
    		playlistTask.load(this, f);
    		
    		if (playlistTask.isCancelled()) {
    			// Cancelled.
    			return null;
    		}
    		if (playlistTask.hasError()) {
    			// Error
    			return null;
    		}
    		
    		long age = now - playlistTask.timestamp;
    		if (m > 0 && (age < 0 || age > m)) {
    			// is stale
    			setStatus(PlaylistStatus.STALE);
    			return null;
    		}
    		
    		// FRESH is set and AudioService is notified only after readPlaylist returns without
    		// throwing.
    		result = playlistTask.readPlaylist(this);
    		
    		setStatus(PlaylistStatus.FRESH);
    		
    		AudioService.onPlaylistLoaded(result);
    		
    		return result;
    		
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return null;
	}

	private void savePlaylist(Playlist p, String f) {
		if (p == null || f == null || "".equals(f)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(f, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces playlistTask, so a later cancel or onDestroy acts on this save task.
		playlistTask = new Playlist.PlaylistLoader(p);
		if (playlistTask == null) {
			return;
		}
		try {
			playlistTask.save(this, f);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(f);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(f, null);
		}
	}

	/**
	 * The filename and id extras are added only when non-null; the status extra always holds the
	 * current status name.
	 */
	private void broadcastError(String f, String originalPlaylistId) {
    	Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
				Audio516072_PlaylistManager.XTRA_STATUS,
				status.name());
		if (f != null)
		intent.putExtra(
				Audio516072_PlaylistManager.XTRA_FILENAME,
				f);
		if (originalPlaylistId != null)
		intent.putExtra(
				Audio516072_PlaylistManager.XTRA_PLAYLIST_ID,
				originalPlaylistId);
        broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String f) {
    	Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
				Audio516072_PlaylistManager.XTRA_FILENAME,
				f);
        broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(String playlistId) {
    	Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
				Audio516072_PlaylistManager.XTRA_PLAYLIST_ID,
				playlistId);
        broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(String f) {
    	Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
				Audio516072_PlaylistManager.XTRA_STATUS,
				status.name());
		intent.putExtra(
				Audio516072_PlaylistManager.XTRA_FILENAME,
				f);
        broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistLoaded(Playlist p, String f) {
    	Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // currentPlaylist is published before the broadcast, so a receiver calling
        // getCurrentPlaylist sees the new playlist.
        currentPlaylist = p;
		intent.putExtra(
				Audio516072_PlaylistManager.XTRA_FILENAME,
				f);
		intent.putExtra(
				Audio516072_PlaylistManager.XTRA_PLAYLIST_ID,
				p.id);
        broadcastManager.sendBroadcast(intent);
	}
}
