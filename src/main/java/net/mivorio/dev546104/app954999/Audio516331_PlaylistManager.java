/*
 * Loads, expands and saves playlists on the IntentService worker thread in response to action
 * intents, and reports each outcome through local broadcasts. Every status change passes through
 * setStatus, which keeps it in a volatile field and writes it to shared preferences, so the static
 * helpers can tell other components whether work is under way. A successful load or expansion
 * replaces the static currentPlaylist before its broadcast goes out, and save and expand both
 * start from that playlist. A cancel request is handled on the main thread in onStartCommand: it
 * sets flags and cancels the loader and expander, and the worker checks these after loading and
 * during expansion.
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

public class Audio516331_PlaylistManager extends IntentService {
	/**
	 * Volatile because onStartCommand and onDestroy read and cancel it on the main thread while
	 * onHandleIntent replaces and uses it on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by a cancel intent and checked after a load finishes and before an expansion starts.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so the value outlives a single service instance and is shared with
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio516331_PlaylistManager() {
		super("Audio516331_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, because that check runs only
	 * when the age limit is above zero, so this intent loads the file whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String theFileName) {
		Intent intent = new Intent(Audio516331_PlaylistManager.ACTION_LOAD, null, context,
				Audio516331_PlaylistManager.class);
		intent.putExtra(Audio516331_PlaylistManager.EXTRA_FILENAME, theFileName);
		intent.putExtra(Audio516331_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getActionPrefix() {
		return "net.mivorio.dev546104.app954999.Audio516331.PlaylistManager.";
	}

	/**
	 * Returns null whenever the load is stale, missing, cancelled, reports an error or throws an
	 * IOException, and sets the status to match. Example: with the 24-hour default of 86,400,000
	 * ms and a timestamp 25 hours old, age is 90,000,000, which is more than the limit, so the
	 * status becomes STALE and null is returned.
	 */
	private Playlist loadPlaylist(String theFileName, long theMaxAgeMilliSecs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before the load, so the age is measured from when loading
				// began.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, theFileName);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasError()) {
					long lastLoadMilliSecs = playlistLoader.timestamp;
					long age = now - lastLoadMilliSecs;
					// A negative age, meaning a timestamp later than now, also counts as stale.
					if (theMaxAgeMilliSecs > 0 && (age < 0 || age > theMaxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before onHandleIntent sends the
						// loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private static final String ACTION_PREFIX = "net.mivorio.dev546104.app954999.Audio516331.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	private static final String EXTRA_PREFIX = "net.mivorio.dev546104.app954999.PlaylistManager.extra.";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String PREFS_KEY = "net.mivorio.dev546104.app954999.Audio516331.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Returns UNKNOWN when no status has been stored. A stored name that matches no constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus loadStatus(ContextWrapper theContext) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = theContext.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}

	private void broadcastPlaylistSaved(String theFileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, theFileName);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Carries the current status so receivers can tell which kind of failure happened. The file
	 * name and the playlist id are added only when they are non-null.
	 */
	private void broadcastError(String theFileName, String thePlaylistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (theFileName != null) {
			intent.putExtra(EXTRA_FILENAME, theFileName);
		}
		if (thePlaylistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, thePlaylistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	private void saveStatus(String theKey, PlaylistStatus theStatus) {
		SharedPreferences prefs = getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null) {
				prefsEdit.putString(theKey, theStatus.name());
				// commit writes synchronously, so the new status is stored before the worker moves
				// on and other components reading it through loadStatus see it.
				prefsEdit.commit();
			}
		}
	}

	static void setCurrentPlaylist(Playlist thePlaylist) {
		Audio516331_PlaylistManager.currentPlaylist = thePlaylist;
	}

	/**
	 * Needs a non-null playlist and a non-empty file name. If either is missing, or save throws an
	 * IOException, the status ends as ERROR_SAVING and an error broadcast carries the file name.
	 */
	private void savePlaylist(Playlist thePlaylist, String theFileName) {
		boolean saved = false;
		if (thePlaylist != null && theFileName != null && !"".equals(theFileName)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(thePlaylist);
			if (playlistLoader != null) {
				try {
					// keeps the IOException handler below valid for the compiler
					if (false) {
						throw (IOException) null;
					}
					playlistLoader.save(this, theFileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(theFileName);
					saved = true;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(theFileName, null);
		}
	}

	/**
	 * Routing every change through here keeps the field and the stored preference the same.
	 */
	private void setStatus(PlaylistStatus theStatus) {
		status = theStatus;
		saveStatus(PREF_STATUS, theStatus);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = loadStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = loadStatus(context);
		// EXPANDING counts as busy for both loading and saving, since an expansion can end with a
		// save.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = loadStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onHandleIntent sends broadcasts through this, so it must be set before any intent is
		// handled.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Stop any load/expansion in progress
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isLoading())) {
				playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if (playlistExpander != null) {
			boolean cancelled = (playlistExpander.isRunning() || playlistExpander.isPending());
			if (cancelled) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Must be running in background thread!
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// The 24-hour default of 86,400,000 ms applies only when the extra is missing.
				// createLoadIntent always supplies 0.
				final long theMaxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				Playlist loadedPlaylist = loadPlaylist(fileName, theMaxAgeMilliSecs);
				// Cancellation is checked after the load returns, so a cancel that arrives while
				// loading is reported as CANCELLED_LOADING even if a playlist was read.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				Intent bcastIntent;
				if (loadedPlaylist != null) {
					bcastIntent = new Intent();
					bcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The playlist is stored before the broadcast, so receivers that call
					// getCurrentPlaylist get the new one.
					currentPlaylist = loadedPlaylist;
					bcastIntent.putExtra(EXTRA_FILENAME, fileName);
					bcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
					broadcaster.sendBroadcast(bcastIntent);
				}
				else {
					bcastIntent = new Intent();
					bcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why nothing was loaded, for example STALE or
					// NOT_FOUND.
					bcastIntent.putExtra(EXTRA_STATUS, status.name());
					bcastIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcaster.sendBroadcast(bcastIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion always starts from the current static playlist. If it is null, the
				// else branch reports ERROR_EXPANDING with a null id.
				final Playlist loadedPlaylist = currentPlaylist;
				String playlistId = null;
				Playlist expandedPlaylist = null;
				if (loadedPlaylist != null) {
					playlistId = loadedPlaylist.id;
					final int entriesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes this test when the flag is set. savePlaylist then
					// rejects it, and the status ends as ERROR_SAVING.
					boolean saveAfterExpanding = (! "".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						expandedPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					}
					else if (loadedPlaylist != null) {
						Resources r = getResources();
						if (r != null) {
							playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
							if (playlistExpander != null) {
								final String[] entriesList = r.getStringArray(entriesResId);
								final String[] titlesList = r.getStringArray(titlesResId);
								final String[] descriptionsList = r.getStringArray(descriptionsResId);
								final String[] trackTypesList = r.getStringArray(trackTypesResId);
								Playlist.PlaylistExpander expander = playlistExpander;
								// Copies the header fields so the expanded playlist keeps the
								// loaded playlist's metadata alongside the new tracks.
								expander.description = loadedPlaylist.description;
								expander.author = loadedPlaylist.author;
								expander.version = loadedPlaylist.version;
								expander.copyright = loadedPlaylist.copyright;
								expander.folder = loadedPlaylist.folder;
								expandedPlaylist = expander.addTracks(entriesList, titlesList, descriptionsList, trackTypesList).build();
							}
						}
					}
					// A cancel that arrives during expansion is reported with the loaded
					// playlist's id, not as an expansion error.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					boolean playlistExpanded = false;
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(loadedPlaylist);
						if (expandedPlaylist != null) {
							Intent bcastIntent = new Intent();
							bcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, so receivers see the expanded
							// playlist.
							currentPlaylist = expandedPlaylist;
							bcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(bcastIntent);
							playlistExpanded = true;
						}
						if (saveAfterExpanding) {
							// The save runs after the expanded broadcast, and it moves the status
							// on to SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, fileName);
						}
					}
					if (!playlistExpanded) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current. If none has been loaded, savePlaylist gets
				// null and reports ERROR_SAVING.
				final Playlist playlistToSave = currentPlaylist;
				savePlaylist(playlistToSave, fileName);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while the
		// worker is busy. The queued cancel intent later reaches onHandleIntent, which does
		// nothing with it.
		final String action = (intent != null ? intent.getAction() : null);
		if (ACTION_CANCEL.equals(action)) {
			cancelled = true;
			// Try to cancel the in-progress playlist file load
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// Stopping the service leads to onDestroy, which also cancels a loader or expander
			// that is still active.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
