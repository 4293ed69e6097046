/*
 * Background intent service that loads, expands and saves one playlist held in a static shared
 * slot, handling one queued intent at a time on its worker thread. LOAD reads a named file through
 * a PlaylistLoader, rejects it if it is too old, and publishes it. EXPAND builds a larger playlist
 * from the shared one plus four string-array resources, and can then save it. SAVE writes the
 * shared playlist to a file. Each step records a PlaylistStatus in a volatile field and in a
 * private preferences file, which other components poll through getStatus. Results go out as local
 * broadcasts carrying the status, filename or playlist id. CANCEL is acted on in onStartCommand on
 * the main thread, where it flags the running loader or expander and stops the service.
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

public class Audio516063_PlaylistManager extends IntentService {

	/**
	 * Action names are built from getPrefix() during static initialisation. Senders must use these
	 * constants because onHandleIntent and onStartCommand compare actions with equals.
	 */
	private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
	private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
	private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";

	private static final String BROADCAST_PLAYLIST_LOADED =
			getPrefix() + "broadcast." + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			getPrefix() + "broadcast." + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED =
			getPrefix() + "broadcast." + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			getPrefix() + "broadcast." + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR =
			getPrefix() + "broadcast." + "ERROR";

	/**
	 * Extra keys use a different prefix from the actions, one without Audio516063, so they cannot
	 * be rebuilt from getPrefix().
	 */
	private static final String EXTRA_STATUS =
			"net.mivorio.dev546104.app954999.PlaylistManager.extra." + "STATUS";
	private static final String EXTRA_FILENAME =
			"net.mivorio.dev546104.app954999.PlaylistManager.extra." + "FILENAME";
	private static final String EXTRA_FILES_RES_ID =
			"net.mivorio.dev546104.app954999.PlaylistManager.extra." + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			"net.mivorio.dev546104.app954999.PlaylistManager.extra." + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"net.mivorio.dev546104.app954999.PlaylistManager.extra." + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"net.mivorio.dev546104.app954999.PlaylistManager.extra." + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID =
			"net.mivorio.dev546104.app954999.PlaylistManager.extra." + "PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE =
			"net.mivorio.dev546104.app954999.PlaylistManager.extra." + "MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"net.mivorio.dev546104.app954999.PlaylistManager.extra." + "SAVE_AFTER_EXPANDING";
	
	/**
	 * The status is persisted under PREF_STATUS in this private preferences file, so getStatus can
	 * read it from any Context of the app, not only from this service instance.
	 */
	private static final String PREF_FILE = "net.mivorio.dev546104.app954999.Audio516063.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Get a static string used to identify things related to this service.
	 */
	public static String getPrefix() {
		return "net.mivorio.dev546104.app954999.Audio516063.PlaylistManager.";
	}

	/**
	 * Create intent to load a playlist.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// Explicit intent: the action plus this service class, with no data URI. Because the max
		// age is always set to 0 here, the 24-hour default in onHandleIntent only applies to load
		// intents that omit the extra.
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio516063_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Optional parameter MAX_AGE_MILLISECS with values
		//   <=0: use file no matter how old it is or unknown age
		//   >0: use file if age is at most that many milliseconds
		intent.putExtra(EXTRA_MAX_AGE, (long) 0);
		return intent;
	}

	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread. It is never reset, so once set, every later LOAD and EXPAND in this instance reports
	 * cancellation.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	/**
	 * These hold the loader or saver and the expander currently in use, so that onStartCommand and
	 * onDestroy can mark them cancelled from another thread.
	 */
	private volatile Playlist.PlaylistLoader playlistTask;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Last value given to setStatus. Broadcasts copy its name into EXTRA_STATUS, so it must be set
	 * before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Replaced after a successful load or expand. EXPAND and SAVE read it, so both depend on an
	 * earlier load or setSharedPlaylist call.
	 */
	private static Playlist sharedPlaylist;

	public Audio516063_PlaylistManager() {
		super("Audio516063_PlaylistManager");
	}

	/**
	 * Returns the parsed playlist, or null. On a missing file, a stale file or an IOException it
	 * sets the matching status. If the loader reports cancellation or an error, it returns null
	 * without changing the status, which then stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			playlistTask = loader;
			try {
				// The clock is read before load, so time spent loading is not added to the file's
				// age.
				long now = System.currentTimeMillis();
				playlistTask.load(this, filename);
				if(playlistTask.isCancelled() || playlistTask.hasError()) {
					return null;
				}
				long age = now - playlistTask.timestamp;
				// Example: with maxAgeMillis 86,400,000, a timestamp 90,000,000 ms before now
				// gives an age above the limit, so the file is STALE. A timestamp in the future
				// gives a negative age and is also STALE. Any maxAgeMillis <= 0 skips the check.
				if(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				// The file is parsed only after the age check passes. AudioService is notified
				// here, before onHandleIntent stores the playlist in sharedPlaylist.
				Playlist playlist = playlistTask.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	/**
	 * Get status of playlist loading/expanding/saving. Returns
	 * 	PlaylistStatus.UNKNOWN if no status value has been saved. 
	 * 
	 * @param wrapper An Activity or some other Context with access to the
	 *   SharedPreferences for the app.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains(PREF_STATUS)) {
			// The stored string must be a PlaylistStatus constant name, or valueOf throws.
			// putStatus only ever writes name() values.
			retVal = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return retVal;
	}

	private void sendSavedBroadcast(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * Filename and playlist id are added only when non-null; the status name is always included.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	private void putStatus(String name, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(name, value.name());
				// commit() writes synchronously on the calling thread, so getStatus sees the new
				// value as soon as setStatus returns.
				editor.commit();
			}
		}
	}

	static void setSharedPlaylist(Playlist value) {
		sharedPlaylist = value;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException while saving all fall through
	 * to ERROR_SAVING and an error broadcast with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing playlistTask lets a CANCEL during the save reach this saver. onDestroy, by
			// contrast, does not flag it while the status is SAVING.
			playlistTask = new Playlist.PlaylistLoader(playlist);
			if(playlistTask == null) {
				return;
			}
			try {
				playlistTask.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				sendSavedBroadcast(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}

	
	private void setStatus(PlaylistStatus value) {
		status = value;
		putStatus(PREF_STATUS, status);
	}

	/**
	 * Get the shared playlist. Null may be returned if the playlist has not
	 *   been loaded yet.
	 */
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	/**
	 * Return whether the service is expanding
	 *   according to the #getStatus method.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		return (getStatus(wrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Return whether the service is loading or expanding
	 *   according to the #getStatus method.
	 */
	static boolean isLoading(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		if(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}

	/**
	 * Return whether the service is saving or expanding
	 *   according to the #getStatus method.
	 */
	static boolean isSaving(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		// EXPANDING makes both isLoading and isSaving return true.
		if(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The manager must exist before onHandleIntent runs, because every result path sends
		// through it. These broadcasts stay within the app process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A load in progress is flagged cancelled on destroy, but a loader whose status is SAVING
		// is not.
		if(status != PlaylistStatus.SAVING && playlistTask != null && (playlistTask.isLoading() || playlistTask.isSaving())) {
			playlistTask.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if(expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread, one intent at a time. An unknown action, including a queued
		// CANCEL, does nothing.
		if(intent == null) return;
		String action = intent.getAction();
		if(ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// If the extra is absent the default is 24*60*60*1000 = 86,400,000 ms.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE, 24L*60L*60L*1000L);
			if(filename != null && !"".equals(filename)) {
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation is checked after loading and overrides the result. A playlist read
				// just before a cancel is not published, although AudioService was already told
				// about it.
				if(cancelled || (playlistTask != null && playlistTask.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(filename, null);
				} else {
					// A null result without cancellation leaves STALE, NOT_FOUND, ERROR_LOADING or
					// LOADING as the status, and that name goes out in the NOT_LOADED broadcast.
					if(playlist == null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// sharedPlaylist is set before the broadcast is sent, so receivers calling
						// getSharedPlaylist get the new playlist.
						sharedPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
			} else {
				// A null or empty filename never reaches the loader.
				setStatus(PlaylistStatus.ERROR_LOADING);
				sendErrorBroadcast(filename, null);
			}
		} else if(ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			Playlist playlist = Audio516063_PlaylistManager.sharedPlaylist;
			if(playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendErrorBroadcast(null, null);
				return;
			}
			String playlistId = playlist.id;

			// Missing resource-id extras default to 0, which getStringArray cannot resolve, so
			// EXPAND intents have to supply all four ids.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
			
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes the empty-string test, so saving is still attempted and
			// savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpanding = 
					(!"".equals(filename) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

			Playlist expandedPlaylist = null;
			if(cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendErrorBroadcast(null, playlist.id);
				return;
			} else if(playlist != null) {
				Resources resources = getResources();
				if(resources != null) {
					// The expander is stored in the field before it builds, so a concurrent cancel
					// can reach it. It copies the source playlist's metadata, then appends tracks
					// from the four parallel resource arrays.
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
					if(expander != null) {
						String[] resFiles = resources.getStringArray(filesResId);
						String[] resTitles = resources.getStringArray(titlesResId);
						String[] resDescriptions = resources.getStringArray(descriptionsResId);
						String[] resTrackTypes = resources.getStringArray(trackTypesResId);
						expander.artist = playlist.artist;
						expander.imageUrl = playlist.imageUrl;
						expander.album = playlist.album;
						expander.genre = playlist.genre;
						expander.folder = playlist.folder;
						expandedPlaylist = expander.addTracks(resFiles, resTitles, resDescriptions, resTrackTypes).build();
					}
				}
			}
			// Expander cancellation overrides any built result. If no result was built, the status
			// is ERROR_EXPANDING.
			if(expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendErrorBroadcast(null, playlistId);
			} else if(expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
				if(expandedPlaylist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The shared slot is replaced before the broadcast and before any save, so a
					// later SAVE writes the expanded playlist.
					sharedPlaylist = expandedPlaylist;
					broadcast.putExtra(EXTRA_PLAYLIST_ID, sharedPlaylist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
				// The status moves EXPANDED, then SAVING, then SAVED or ERROR_SAVING, with a
				// separate broadcast for each outcome.
				if(saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendErrorBroadcast(null, playlistId);
			}
		} else if(ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// If nothing has been loaded, sharedPlaylist is null and this ends in ERROR_SAVING.
			savePlaylist(sharedPlaylist, filename);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(playlistTask != null) {
					playlistTask.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				stopSelf();
				// The CANCEL intent is still passed on and queued, but onHandleIntent has no
				// branch for it.
				return super.onStartCommand(intent, flags, startId);
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
