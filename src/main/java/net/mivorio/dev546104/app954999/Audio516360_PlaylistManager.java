/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread.
 * Each status change is kept in a volatile field and also persisted to SharedPreferences under
 * "STATUS", so the static helpers can report progress to other components. Loading goes through a
 * Playlist.PlaylistLoader and can reject playlists older than a maximum age. Expanding builds a
 * new playlist from the static currentPlaylist plus four string-array resources, and can chain
 * into a save. Results go out as local broadcasts, and a CANCEL intent is acted on in
 * onStartCommand, which marks the active loader and expander cancelled.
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
 * Loads, expands, or saves playlists.
 */
public class Audio516360_PlaylistManager extends IntentService {
	/**
	 * Created in onCreate; every broadcast method depends on it being set first.
	 */
	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on another thread;
	 * setStatus also persists each value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static and shared with other components through getCurrentPlaylist/setCurrentPlaylist; SAVE
	 * and EXPAND read it, and LOAD and EXPAND replace it on success.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Kept in fields so onStartCommand and onDestroy can mark the running work cancelled from
	 * outside the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set, to true, by a CANCEL intent; it is checked after a load and before an
	 * expansion.
	 */
	private volatile boolean cancelled;

	public Audio516360_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio516360_PlaylistManager");
	}

	/**
	 * Creates an intent that makes this service perform action LOAD with the given file name. If the
	 * service is already performing a task this action will be queued.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("net.mivorio.dev546104.app954999.Audio516360.PlaylistManager.action.LOAD", null, context, Audio516360_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.FILENAME", filename);
		// The 0 here replaces the 24-hour default read in onHandleIntent, so loads started from
		// this intent never come back STALE.
		intent.putExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); // must be > 0 to check playlist age
		return intent;
	}

	/**
	 * This is the shared prefix of the action and broadcast strings; the extra keys begin
	 * differently and do not use it.
	 */
	public static String getActionPrefix() {
		return "net.mivorio.dev546104.app954999.Audio516360.PlaylistManager.";
	}

	/**
	 * Returns null when the playlist is stale, missing, unreadable, cancelled or flagged with a
	 * loader error. In the last two cases the status is left as LOADING here, and the caller
	 * reports it. Example: with maxAge 86400000 and a timestamp 25 hours old, age is 90000000,
	 * which is more than maxAge, so the result is STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist ret = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load so the time spent loading does not count toward the playlist's
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!(loader.isCancelled() || loader.hasError())) {
					long lastLoaded = loader.timestamp;
					long age = now - lastLoaded;
					if (maxAgeMilliSecs > 0) {
						// A negative age, from a timestamp later than now, is treated as stale
						// too.
						if (age < 0 || age > maxAgeMilliSecs) {
							setStatus(PlaylistStatus.STALE);
							return ret;
						} 
					} 
					ret = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					
					// AudioService is told synchronously on the worker thread, before
					// onHandleIntent sends PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(ret);
				} 
				
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return ret;
	}

	/**
	 * Reads the persisted value, so it works from any context without the service running; it
	 * returns UNKNOWN when no entry exists. A stored name missing from the enum makes valueOf
	 * throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("net.mivorio.dev546104.app954999.Audio516360.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				ret = PlaylistStatus.valueOf(name);
			}
		}
			
		
		return ret;
	}

	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("net.mivorio.dev546104.app954999.Audio516360.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);
	}
	
	
	/**
	 * Carries the current status so receivers can tell which failure happened; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("net.mivorio.dev546104.app954999.Audio516360.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
	
	private void saveStatusPref(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("net.mivorio.dev546104.app954999.Audio516360.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously on the calling worker thread before the next step
				// runs.
				editor.commit();
			}
		}
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename skips all I/O and ends in ERROR_SAVING with an
	 * error broadcast. The wrapping loader is stored in the field so onDestroy can see isSaving().
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		PlaylistStatus pStatus = PlaylistStatus.ERROR_SAVING;
		if (playlist != null) {
			if (filename != null && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				
				loader = new Playlist.PlaylistLoader(playlist);
				if (loader != null) {
					try {
						loader.save(this, filename);
						pStatus = PlaylistStatus.SAVED;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		setStatus(pStatus);
		if (pStatus == PlaylistStatus.SAVED) {
			broadcastPlaylistSaved(filename);
		} else {
			broadcastError(filename, null);
		} 
	}
	
	/**
	 * Every status change goes through here, so the field and the stored preference stay in step;
	 * the stored value remains until the next call.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusPref("STATUS", status);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is never marked cancelled by onDestroy; a load is, and so is a
		// pending or running expansion.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			} 
		} 
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		} 
		super.onDestroy();
	}
	

	/**
	 * This method is invoked on the worker thread with a request to process. Only one Intent is
	 * processed at a time, but the processing happens on a worker thread that runs independently
	 * from other application logic. So, if this code takes a long time, it will hold up other
	 * requests to the same IntentService, but it will not hold up anything else. When all requests
	 * have been handled, the IntentService stops itself, so you should not call {@link #stopSelf}.
	 * 
	 * @param intent The value passed to {@link android.content.Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Only the EXPAND branch uses this.
		PlaylistStatus pStatus;
		if (intent != null ) {

			final String action = intent.getAction();
			
			/**
			 * Load asynchronously
			*/
			if ("net.mivorio.dev546104.app954999.Audio516360.PlaylistManager.action.LOAD".equals(action)) {
				// Persisted before any work, so isLoadingOrExpanding reports true right away.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.FILENAME");
				// The 24-hour default applies only when the extra is missing.
				final long maxAge = intent.getLongExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L); // default is 24 hours
				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
					
					// Any cancellation signal makes the result CANCELLED_LOADING, even if a
					// playlist was read.
					if (cancelled
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())
					) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction("net.mivorio.dev546104.app954999.Audio516360.PlaylistManager.broadcast.PLAYLIST_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so receivers calling getCurrentPlaylist see
							// the new playlist.
							currentPlaylist = playlist;
							i.putExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.FILENAME", filename);
							i.putExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcaster.sendBroadcast(i);
						}
						
					} else {
						
						// The STATUS extra here is STALE, NOT_FOUND or ERROR_LOADING, or LOADING
						// when the loader reported an error without throwing.
						Intent i = new Intent();
						i.setAction("net.mivorio.dev546104.app954999.Audio516360.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.STATUS", status.name());
						i.putExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.FILENAME", filename);
						broadcaster.sendBroadcast(i);
						
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			/*
			 * Expand asynchronously
			 */
			} else if ("net.mivorio.dev546104.app954999.Audio516360.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND needs a playlist already loaded or set; with none, it ends in
				// ERROR_EXPANDING and an error broadcast with neither filename nor id.
				Playlist baseList = currentPlaylist;
				Playlist playlist = null;
				if (baseList != null) {
					String basePlaylistId = baseList.id;
					// Callers must supply all four array ids. A missing extra leaves 0, which is
					// never a valid resource id, so getStringArray throws
					// Resources.NotFoundException.
					int filesId = intent.getIntExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesId = intent.getIntExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descsId = intent.getIntExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesId = intent.getIntExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fname = intent.getStringExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.FILENAME");
					// An empty filename disables the follow-up save. A null filename does not
					// disable it, so the save is attempted and savePlaylist then reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = ("".equals(fname) ? false : intent.getBooleanExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					Resources res = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, baseList.id);
						return;
					} else if (baseList != null && (res = getResources()) != null) {
						// The expanded playlist keeps the base playlist's id, title and the
						// metadata copied below.
						expander = new Playlist.PlaylistExpander(baseList.id, baseList.title);
						if (expander != null) {
							String[] files = res.getStringArray(filesId);
							String[] titles = res.getStringArray(titlesId);
							String[] descriptions = res.getStringArray(descsId);
							String[] trackTypes = res.getStringArray(trackTypesId);
							expander.author = baseList.author;
							expander.imageUrl = baseList.imageUrl;
							expander.description = baseList.description;
							expander.genre = baseList.genre;
							expander.folder = baseList.folder;
							playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						} 
					} 
					pStatus = PlaylistStatus.ERROR_EXPANDING;
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistId);
					}else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService receives the base playlist, before currentPlaylist is
						// replaced with the expanded one.
						AudioService.onPlaylistExpanded(baseList);
						
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction("net.mivorio.dev546104.app954999.Audio516360.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced so that a later SAVE or EXPAND works on the expanded list.
							currentPlaylist = playlist;
							i.putExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcaster.sendBroadcast(i);
						}
						
						// This runs on the same worker thread, so status moves EXPANDED, then
						// SAVING, then SAVED or ERROR_SAVING. The save broadcast follows
						// PLAYLIST_EXPANDED.
						if (saveAfterExpanding) {
							savePlaylist(playlist, fname);
						} 
					} else {
						setStatus(pStatus);
						broadcastError(null, basePlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
				}
				
			/*
				Save playlist
			*/
			} else if ("net.mivorio.dev546104.app954999.Audio516360.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again only when its inputs are valid, and then ends in
				// SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.FILENAME"));
				
			/*	
				Cancelling is handled in onStartCommand
			*/
			} else if ("net.mivorio.dev546104.app954999.Audio516360.PlaylistManager.action.CANCEL".equals(action)) {
				
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs as each intent arrives, not on the worker thread, so CANCEL takes
		// effect while an earlier intent is still being handled.
		if (intent != null) {
			String action = intent.getAction();
			if ("net.mivorio.dev546104.app954999.Audio516360.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED; 
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf() is called without a start id, so the service is stopped without
				// waiting for queued intents.
				stopSelf();
			}
		}
		// The superclass queues every intent, CANCEL included, for onHandleIntent and returns its
		// start mode.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
