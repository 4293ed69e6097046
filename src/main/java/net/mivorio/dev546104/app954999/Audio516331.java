/*
 * Shows an audio playlist with a control bar of play, pause, previous, next, shuffle, repeat and a
 * seek bar, and drives playback through a bound AudioService. The shared `playlist` field is built
 * in one of two ways: directly from resource arrays, or by asking Audio516331_PlaylistManager to
 * load or expand it. In the second case the result comes back as local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds the service and registers the receivers, and onStop
 * saves, unbinds and unregisters them, so every service and broadcast path only works between
 * those two calls. Shuffle and repeat modes are kept in a private preferences file and written to
 * both the activity's playlist and the service's playlist. Context-menu actions set sounds, share,
 * fetch track info and manage the cache, with permission round trips held in pending fields.
 */
package net.mivorio.dev546104.app954999;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control-bar buttons. It is also the item-click
 * and context-menu listener handed to PlaylistAdapter in updateList, so row taps and row menus
 * come back into this class with the row position.
 */
public class Audio516331 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio516331_activity_title);
  }

  /**
   * Lower-cases "Audio" and joins it to "event" with an underscore, so the result is always
   * "audio_event".
   */
  private static String getEventName() {
    return "Audio".toLowerCase() + "_" + "event";
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable() {
    // Delegates to the single static ParentChecker shared by all instances of this class, passing
    // the fixed key "material".
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Holds the swatch background color once onToolbarSwatchReady receives a value other than -1,
   * and is also painted onto the control bar there.
   */
  private int toolbarColor;

  /**
   * Background task that brings each playlist track's cache entry in line with the files on
   * storage and with what the playback service is doing. It returns a Boolean telling whether any
   * entry was changed, and onPostExecute then redraws the list. The `activity` field must be set
   * before execute, because doInBackground reads the playlist and both services through it.
   */
  final class SyncCacheTask extends AsyncTask {
    Audio516331 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      Playlist playlist = activity.playlist;
      boolean cacheStateChanged = false;
      // With no playlist or no cache service, nothing is touched and the task returns false, so
      // the list is not redrawn.
      if (playlist != null && activity.cacheService != null) {
        // Pinning is only kept when this check passes and the cached file is present. Both
        // branches below use this flag together with cacheFileExists.
        boolean autoDeleteFromCache = CachePrefs.isStorageAvailable();
        boolean autoDownload = CachePrefs.isAutoDownloadEnabled();

        if (activity.audioService != null) {
          boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          AudioItem item = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          // The loop checks isCancelled on each pass so a cancel from onStop ends the scan early.
          // Null tracks are skipped.
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem track = activity.playlist.getItem(i);
            if (track != null) {
              String uri = track.uri;
              boolean isCurrentTrack = track.matches(item);
              if (activity.cacheService.isItemPresent(uri)) {
                CacheItem cacheItem = activity.cacheService.getItem(uri);
                // A pinned entry is unpinned when storage is unavailable or its file is gone. For
                // example, a pinned entry whose file was deleted becomes unpinned and is counted
                // as a change.
                if (cacheItem.pinned) {
                  if (!(autoDeleteFromCache && activity.cacheFileExists(cacheItem.fileName))) {
                    activity.cacheService.setItemPinned(uri, false);
                    cacheStateChanged = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (autoDeleteFromCache && activity.cacheFileExists(cacheItem.fileName)) {
                    activity.cacheService.setItemPinned(uri, true);
                  } else {
                    activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                  }
                  cacheStateChanged = true;
                }
                // Make sure we're downloading new files for a podcast
                CacheItem.CacheState state = cacheItem.state;
                // Queued entries are only downloaded when auto-download is on, and never for live
                // streams or tracks that are not cacheable.
                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                  if (track.isCacheable() && !track.type.isLiveStream()) {
                    activity.cacheService.downloadFile(track.uri);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                    && (!isCurrentPlaylist || !isCurrentTrack)) {
                  // Handle incomplete streams after changing playlists
                  activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                  cacheStateChanged = true;
                }
              }
              // The service's current track takes its state from the service: playing and
              // streaming gives STREAMING, playing gives PLAYING, paused gives PAUSED. If it is
              // neither playing nor paused, continue leaves the entry as it is and does not count
              // a change.
              if (isCurrentPlaylist && isCurrentTrack) {
                CacheItem.CacheState state;
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    state = CacheItem.CacheState.STREAMING;
                  } else {
                    state = CacheItem.CacheState.PLAYING;
                  }
                } else {
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  state = CacheItem.CacheState.PAUSED;
                }
                activity.cacheService.setItemState(uri, state);
                cacheStateChanged = true;
              }
            }
          }
        } else {
          // Without the playback service only the pin reconciliation runs. No download or playback
          // states are changed here.
          int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem track = activity.playlist.getItem(i);
            if (track != null) {
              String uri = track.uri;
              if (activity.cacheService.isItemPresent(uri)) {
                CacheItem cacheItem = activity.cacheService.getItem(uri);
                if (cacheItem.pinned) {
                  // A pinned entry whose file still exists on available storage needs nothing, so
                  // continue skips the change flag.
                  if (autoDeleteFromCache && activity.cacheFileExists(cacheItem.fileName)) {
                    continue;
                  }
                  activity.cacheService.setItemPinned(uri, false);
                } else {
                  // Unpinned entries that are not fully downloaded are left alone. Only DOWNLOADED
                  // ones are pinned or reset below.
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (autoDeleteFromCache && activity.cacheFileExists(cacheItem.fileName)) {
                    activity.cacheService.setItemPinned(uri, true);
                  } else {
                    activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                  }
                }
                // Reached only after a pin or state call in this branch, so the flag marks a real
                // change.
                cacheStateChanged = true;
              }
            }
          }
        }
      }
      return cacheStateChanged;
    }

    @Override
    protected final void onCancelled() {}

    @Override
    protected final void onPostExecute(Object result) {
      Boolean cacheStateChanged = (Boolean) result;
      if (!isCancelled() && cacheStateChanged && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Set only in cacheConnection.onServiceConnected. Every cache action in this class checks it for
   * null and falls back to starting AudioCacheService with an intent.
   */
  private AudioCacheService cacheService;
  private boolean cacheBound;

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Registered in onStart for the service's RINGTONE_SET and ERROR actions, and unregistered in
   * onStop.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("net.mivorio.dev546104.app954999.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("net.mivorio.dev546104.app954999.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Handles the five playlist-manager broadcasts registered in onStart. LOADED and EXPANDED
   * install the manager's current playlist, NOT_LOADED starts an expansion, and ERROR may stop the
   * refresh spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("net.mivorio.dev546104.app954999.Audio516331.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Restore the saved playlist
        boolean autoPlay = !(audioService == null
            || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
        // Modes are read before the swap so the loaded playlist adopts the user's current choice.
        // The saved preference wins over whatever the loaded playlist carried.
        Playlist.RepeatMode repeat = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        // The manager publishes its result through a static holder. A null result leaves the
        // screen unchanged.
        Playlist p = Audio516331_PlaylistManager.getCurrentPlaylist();
        if (p != null) {
          playlist = p;
          playlist.repeatMode = repeat;
          playlist.shuffleMode = shuffleMode;
          // updatePlaylist runs first so it can move the service's current position onto the new
          // list. Only then does updateList rebind the adapter and resolve any pending auto-play.
          updatePlaylist(playlist);
          updateList();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          // Writes the freshly loaded list straight back through the manager, so its saved copy
          // carries the current modes.
          savePlaylistToManager();
          // autoPlay can only be true with a non-null audioService, so the calls below cannot hit
          // a null service.
          if (autoPlay) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          updateSeekBar();
          // Restarts the blinking time display when this playlist is loaded while the service sits
          // paused on it.
          if (audioService != null && isCurrentPlaylistPlaying()
              && audioService.getState() == AudioService.PlaybackState.Paused) {
            startBlink();
          }
        }
      } else if ("net.mivorio.dev546104.app954999.Audio516331.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No saved copy could be used, so the list is rebuilt from the resource arrays through the
        // manager. The reply arrives as PLAYLIST_EXPANDED.
        expandPlaylist();
      } else if ("net.mivorio.dev546104.app954999.Audio516331.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("net.mivorio.dev546104.app954999.Audio516331.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // This follows the same swap as PLAYLIST_LOADED, without saving back or refreshing the
        // seek bar. The manager was asked to save after expanding in expandPlaylist.
        boolean autoPlay = !(audioService == null
            || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
        Playlist.RepeatMode repeat = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist p = Audio516331_PlaylistManager.getCurrentPlaylist();
        if (p != null) {
          playlist = p;
          playlist.repeatMode = repeat;
          playlist.shuffleMode = shuffleMode;
          updatePlaylist(playlist);
          updateList();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          if (autoPlay) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        // The spinner is stopped even when the manager returned no playlist, so a failed expansion
        // does not leave it running.
        stopRefreshSpinner();
      } else if ("net.mivorio.dev546104.app954999.Audio516331.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusString = intent.getStringExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          // valueOf throws if the extra is not the name of a PlaylistStatus constant. Only
          // ERROR_EXPANDING leads to any action.
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status) {
            case ERROR_EXPANDING:
              stopRefreshSpinner();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  private LocalBroadcastManager broadcastManager;
  private AudioServiceReceiver serviceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;

  /**
   * Last text passed to setTrackTitle, kept even while the title view is missing. It is saved
   * across recreation and compared with the no_track string to decide when to refresh or blank the
   * title.
   */
  private String statusText;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private Playlist playlist;
  /**
   * Track whose info dialog is being prepared. It is saved as a parcelable so a recreated activity
   * can restart the fetch, and it is cleared when the info is shown or the fetch is cancelled.
   */
  AudioItem pendingTrack;
  private TextView titleView;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private SeekBar seekBar;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Default colors until applyColors replaces them from the toolbar theme or the toolbar swatch.
   */
  private int textColor = -536870913;
  private int indicatorColor = -536870913;
  private View trackInfoView;
  private CacheObserver cacheObserver;
  /**
   * serviceBinding is set when bindService is called and serviceBound when the connection arrives.
   * onStart checks both to avoid a second bind, and onStop unbinds if either is set.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  private boolean canSetRingtone = true;
  private boolean canSetNotification = true;
  private boolean canSetAlarm = true;
  private boolean canShare = true;
  private boolean showShareAction = true;
  /**
   * Request to start track 0 once both the playlist and the service are ready. It is consumed by
   * onServiceConnected or updateList.
   */
  private boolean autoPlayPending;
  private MenuItem refreshItem;
  /**
   * Set when the refresh spinner is requested before the refresh menu item exists.
   * onCreateOptionsMenu starts the spinner once the item is found.
   */
  private boolean startProgressWhenReady;
  /**
   * Whether the menu keeps its refresh item. It is true only for expandable playlists.
   */
  private boolean needRefreshAction;
  private boolean playlistExpandable;
  /**
   * Set just before the activity is retained across a configuration change, and cleared again in
   * onPause.
   */
  private boolean retainingConfig;
  /**
   * The sound type and track position waiting for the write-settings screen or the storage
   * permission. A value of -1 means nothing is pending, and both are reset together.
   */
  private int pendingSoundType = -1;
  private int pendingTrackIndex = -1;

  /**
   * Track position from the launching intent's "AutoPlayTrack" extra, or -1 when absent. It is
   * played once both the playlist and the service are available, then reset to -1.
   */
  private int autoPlayTrack = -1;

  private static boolean debugEnabled = true;
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

  /**
   * A value of -1 means not resolved yet. onCreate replaces it with AppColors.getColor, and the
   * share fallback uses it to pick a label.
   */
  int accentColor = -1;

  private AudioService audioService;
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * Bound to the thread that constructs the activity, so posted runnables run on the UI thread.
   * That is what lets dialog removal be deferred out of task callbacks and onPrepareDialog.
   */
  private final Handler handler = new Handler();

  /**
   * When the service connects, the screen and the service agree on a playlist. If the service
   * already holds a non-empty list that isSameAs this one, the activity adopts the service's
   * instance so both share one current index and state. If the service holds nothing, it receives
   * this screen's list. A different non-empty list is left playing. Any pending auto-play then
   * starts.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      // The binder wraps a reference to the service, and its result can be null. Every later use
      // of audioService checks for that.
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      serviceBound = true;
      updateSeekBar();
      if (audioService != null && isCurrentPlaylistPlaying()
          && audioService.getState() == AudioService.PlaybackState.Paused) {
        startBlink();
      }
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        // An empty service playlist counts as none, so the service is given this screen's list
        // instead.
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (playlist.isSameAs(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        }
        // An explicit track from the launching intent takes priority over the generic
        // start-at-zero request. Both requests are cleared once handled.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared. audioService keeps its reference until onDestroy.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      // The cache file is selected before the merge, so "Audio516331_cache.dat" is merged into
      // "audio_cache.dat" rather than into whatever was selected before.
      cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheBound = true;
      cacheService.selectFile("audio_cache.dat");
      cacheService.mergeAndDelete("Audio516331_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // The observer is dropped with the connection because it belongs to the cache service that
      // just went away.
      cacheBound = false;
      cacheObserver = null;
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    this.broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio516331_activity_title);

    // The control bar lives in a ViewStub. With the inflated id set to NO_ID, the inflated root
    // keeps the id from the music_controls layout. If inflation yields nothing, the stub is
    // hidden.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      View v = stub.inflate();
      if (v == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles their
    // visibility on every state change. The other buttons only need their click listener.
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton button = (ImageButton) findViewById(R.id.prev);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton) findViewById(R.id.next);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton) findViewById(R.id.indicator_repeat);
    if (button != null) {
      button.setOnClickListener(this);
    }

    this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(layoutManager);

    if (accentColor == -1) {
      accentColor = AppColors.getColor(this);
    }

    boolean trackInfoPending;
    // trackInfoPending is true when the info dialog was showing or a fetch was in progress. In
    // that case the playlist load below accepts any saved age, so the visible info is not
    // replaced.
    if (savedInstanceState != null) {
      trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
      showingTrackInfo = trackInfoPending;
      lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
      pendingTrack = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
      if (pendingTrack != null) {
        trackInfoPending = true;
      }
      trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
      trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
      trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
      trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
      trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
      trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
      trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

      statusText = savedInstanceState.getString(STATUS_TEXT);
      if (statusText != null) {
        // Puts the saved status back on screen at once, before the service connects and
        // updateSeekBar refreshes it.
        setTrackTitle(statusText);
      }
      startProgressWhenReady = savedInstanceState.getBoolean(PROGRESS_WHEN_READY);
      needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
      playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
    } else {
      trackInfoPending = false;
    }

    Intent intent = getIntent();
    if (intent != null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    autoPlayPending = false;

    // When the manager is not already loading, an expandable playlist is requested asynchronously
    // and arrives through PlaylistManagerReceiver. Any other playlist is built here from the four
    // resource arrays and shown at once.
    if (!Audio516331_PlaylistManager.isLoading(this)) {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio516331_track_types, R.array.Audio516331_track_files);
      if (this.playlistExpandable) {
        // Try loading the playlist service
        needRefreshAction = true;
        long maxAgeMillis;
        if (!showingTrackInfo && !trackInfoPending) {
          // 24 × 60 × 60 × 1000 = 86,400,000 ms, so a saved playlist up to one day old is
          // accepted. With 0 used when track info is involved, a saved copy of any age is
          // accepted.
          maxAgeMillis = 24L * 60L * 60L * 1000L;
        } else {
          maxAgeMillis = 0;
        }
        loadPlaylist(maxAgeMillis);
      } else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio516331/playlist_4";
        Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Audio516331_track_files,
                R.array.Audio516331_track_titles,
                R.array.Audio516331_track_descriptions,
                R.array.Audio516331_track_types);
        // The playlist id is the class name. isSameAs comparisons with the service's playlist
        // depend on it when the two lists are matched later.
        resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        resourceExpander.shuffleMode = getShuffleMode();
        resourceExpander.repeatMode = getRepeatMode();
        resourceExpander.id = getClass().getName();
        playlist = resourceExpander.build();
        updateList();
      }
    } else {
      // A load is already running, for example after recreation. Expandability is only recomputed
      // on a fresh start, because a restored state already supplied it. The spinner is shown if an
      // expansion is in progress.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio516331_track_types,
            R.array.Audio516331_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Audio516331_PlaylistManager.isExpanding(this)) {
        startRefreshSpinner();
      }
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadAdInto(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdOptions.AdPosition.CONTENT);

    // The display rotation at creation is recorded in lastRotation.
    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }

    // Passing -1 makes applyColors take its colors from the toolbar theme. onToolbarSwatchReady
    // applies the swatch colors later.
    applyColors(-1);
  }

  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int primaryTextColor) {
    // A background of -1 means no swatch color, so only the text colors are reapplied.
    if (backgroundColor != -1) {
      toolbarColor = backgroundColor;
      LinearLayout v = (LinearLayout) findViewById(R.id.music_controls);
      if (v != null) {
        v.setBackgroundColor(toolbarColor);
      }
    }
    applyColors(primaryTextColor);
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public void onStart() {
    super.onStart();

    // The player type is re-read from preferences on each start.
    playerType = PodcastPreferences.getPlayerType(this);

    // Binding with BIND_AUTO_CREATE creates the service if needed. The START action and a player
    // type of 0 travel in the bind intent, and the playerConnection callback finishes the setup.
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent serviceIntent = new Intent("net.mivorio.dev546104.app954999.audio.action.START", null, this,
          AudioService.class);
      serviceIntent.putExtra("net.mivorio.dev546104.app954999.extra.PLAYER_TYPE", 0);
      bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is registered only when its field is null. onStop unregisters and nulls them,
    // so start and stop cycles never register one twice.
    if (serviceReceiver == null) {
      IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
      filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
      filter.addAction(BROADCAST_POSITION_CHANGED);
      filter.addAction(BROADCAST_TRACK_CHANGED);
      filter.addAction(BROADCAST_ERROR);
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      serviceReceiver = new AudioServiceReceiver();
      if (serviceReceiver != null) {
        this.broadcastManager.registerReceiver(serviceReceiver, filter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("net.mivorio.dev546104.app954999.SetRingtoneService.RINGTONE_SET");
      filter.addAction("net.mivorio.dev546104.app954999.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        this.broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("net.mivorio.dev546104.app954999.Audio516331.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("net.mivorio.dev546104.app954999.Audio516331.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("net.mivorio.dev546104.app954999.Audio516331.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("net.mivorio.dev546104.app954999.Audio516331.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("net.mivorio.dev546104.app954999.Audio516331.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        this.broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    // Runs before the service connects, so the bar first shows the disabled "no track" state.
    // onServiceConnected refreshes it.
    updateSeekBar();
  }

  @Override
  public void onPause() {
    super.onPause();
    // Stores the scroll position, playback state and current index in the activity's own
    // preferences. restoreListPosition reads the scroll position back when the list is rebound.
    saveListPosition();
    retainingConfig = false;
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // On return from the system write-settings screen, the pending sound goes on to the storage
    // permission step only if writing is now allowed. Otherwise the pending request is dropped.
    if (requestCode == RCONFIRM_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        if (pendingSoundType != -1 && pendingTrackIndex != -1) {
          checkStoragePermission(pendingSoundType, pendingTrackIndex);
        }
      } else {
        pendingSoundType = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // The share item is shown as an action when enabled and removed otherwise.
    if (showShareAction) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // refreshItem exists only while the refresh action is kept. A spinner requested before the
    // menu existed, saved in startProgressWhenReady, is started now.
    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshSpinner();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
    if (modeItem != null) {
      SubMenu modeSubMenu = modeItem.getSubMenu();
      if (modeSubMenu != null) {
        // SEQUENTIAL checks the "off" entry, and any other shuffle mode checks "on".
        Playlist.ShuffleMode mode = getShuffleMode();
        modeItem = modeSubMenu.findItem(
            (mode == Playlist.ShuffleMode.SEQUENTIAL)
            ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (modeItem != null) {
          modeItem.setChecked(true);
        }
      }
    }

    modeItem = menu.findItem(R.id.repeat_mode);
    if (modeItem != null) {
      SubMenu modeSubMenu = modeItem.getSubMenu();
      if (modeSubMenu != null) {
        Playlist.RepeatMode mode = getRepeatMode();
        // Repeat modes map OFF to off, ONE_TRACK to single and ALL_TRACKS to all. Any other value
        // falls back to off.
        int resId = R.id.repeat_mode_off;
        switch (mode) {
          case ONE_TRACK:
            resId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            resId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        modeItem = modeSubMenu.findItem(resId);
        if (modeItem != null) {
          modeItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    int itemId = item.getItemId();
    switch (itemId) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      // The shuffle entries leave handled false, so after changing the mode the item is also
      // passed to the superclass.
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.repeat_mode_off:
        // Repeat entries count as handled only with a playlist present. Without one, nothing
        // changes and the superclass gets the item.
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      case R.id.refresh:
        // The scroll position is saved first, so the rebuilt list can return to it after
        // expansion.
        saveListPosition();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.share:
        {
          Intent intent = null;
          AudioItem track;
          String shareText = "";
          // With a loaded track, the text is "listening to" plus the now-playing text, unless that
          // text is empty or the no_track placeholder. A web URL is appended after a space.
          // Otherwise the playlist's current item is described, and the app label is the last
          // fallback.
          if (audioService != null && audioService.hasTrack()) {
            String title = audioService.getNowPlayingText();
            if (title != null && title.length() > 0
                && !title.equals(getString(R.string.no_track))) {
              shareText = getString(R.string.listening_to, title);
            }
            if ((track = audioService.getCurrentItem()) != null && track.hasWebUrl()) {
              if (shareText.length() > 0) shareText += " ";
              shareText += track.uri;
            }
          } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            shareText = describeItem(playlist.getCurrentItem());
          }
          if (shareText.length() == 0) {
            shareText = getString(R.string.listening_to, AppColors.getLabel(this, accentColor));
          }
          intent = new Intent(Intent.ACTION_SEND);
          intent.setType("text/plain");
          intent.putExtra(Intent.EXTRA_TEXT, shareText);
          startActivity(intent);
          handled = true;
        }
        break;
      case R.id.stop:
        if (audioService != null) {
          // Stop is sent as an intent to the service's own class, using the action the service
          // supplies.
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;
      default:
        break;
    }
    if (handled) {
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Builds "title (album, artist, year)" with any missing part and its comma left out, then wraps
   * it in the listening_to string. For example, title "Song", no album, artist "Band", year "1999"
   * gives "Song (Band, 1999)". A web URL is appended after a space. Without a title the URI alone
   * is used.
   */
  private String describeItem(AudioItem track) {
    String shareText = "";
    if (track != null) {
      if (track.title != null && track.title.length() > 0) {
        String albumTitle = track.album;
        String artistName = track.artist;
        String yearString = track.year;
        boolean hasAlbum = (albumTitle != null
            && albumTitle.length() > 0);
        boolean hasArtist = (artistName != null
            && artistName.length() > 0);
        boolean hasYear = (yearString != null
            && yearString.length() > 0);
        if (hasAlbum || hasArtist || hasYear) {
          shareText = track.title + " (";
          if (hasAlbum) {
            shareText += albumTitle;
            if (hasArtist) {
              shareText += ", " + artistName;
              if (hasYear) {
                shareText += ", " + yearString;
              }
            } else if (hasYear) {
              shareText += ", " + yearString;
            }
          } else if (hasArtist) {
            shareText += artistName;
            if (hasYear) {
              shareText += ", " + yearString;
            }
          } else if (hasYear) {
            shareText += yearString;
          }
          shareText += ")";
        } else {
          shareText = track.title;
        }
        if (track.hasWebUrl()) {
          if (shareText.length() > 0) {
            shareText += " ";
          }
          shareText += track.uri;
        }
      } else {
        if (track.uri != null && track.uri.length() > 0) {
          shareText = track.uri;
        }
      }
    }
    return getString(R.string.listening_to, shareText);
  }

  @Override
  public void onDestroy() {
    // A running info fetch is cancelled so its listener does not post into a destroyed activity.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrack = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public void onStop() {
    super.onStop();

    // Expandable playlists are saved through the manager unless a save is already in progress.
    if (playlistExpandable && !Audio516331_PlaylistManager.isSaving(this)) {
      savePlaylistToManager();
    }

    // The sync task reads the services through the activity, so it is stopped before the
    // connection is released.
    if (syncTask != null) {
      syncTask.cancel(true);
      syncTask = null;
    }

    if (serviceBound || serviceBinding) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBinding = false;
    }

    if (serviceReceiver != null) {
      this.broadcastManager.unregisterReceiver(serviceReceiver);
      serviceReceiver = null;
    }
    if (ringtoneReceiver != null) {
      this.broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      this.broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // These cached views are dropped so they are found again on the next start. A null titleView
    // also makes updateSeekBar refresh the title from the service.
    titleView = null;
    seekBar = null;
    stopRefreshSpinner();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // pendingTrack is only stored while an info fetch is pending, and onCreate treats its presence
    // as a pending dialog.
    if (pendingTrack != null) {
      outState.putParcelable(GETTING_TRACK_INFO, pendingTrack);
    }
    outState.putString(LAST_BAD_HTML, lastBadHtml);
    outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
    // The scroll offset can only be read while the info view exists. Otherwise the last stored
    // value stays in the field.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
      }
    }
    outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
    outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
    outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
    outState.putString(TRACK_INFO_YEAR, trackInfoYear);
    outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

    outState.putBoolean(PROGRESS_WHEN_READY, startProgressWhenReady);
    outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
    outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

    outState.putString(STATUS_TEXT, statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    // Always call the superclass so it can restore the view hierarchy
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean handled = false;
    Intent intent;
    int itemId = item.getItemId();
    // Group ids must match the ones used when the menus are built; 1 to 4 and 6 come from
    // onCreateItemContextMenu. The item id carries the track's position in the playlist.
    if (itemId != -1) {
      int menuGroup = item.getGroupId();
      switch (menuGroup) {
        // Groups 1 to 3 set a sound. Without permission to write system settings, the user is
        // first sent to grant it, and onActivityResult resumes the flow. With it, the storage
        // permission check follows and then applySound.
        case 1:
          if (canSetRingtone) {
            if (canWriteSettings()) {
              checkStoragePermission(SET_RINGTONE, itemId);
            } else {
              requestWriteSettings(SET_RINGTONE, itemId);
            }
          }
          handled = true;
          break;
        case 2:
          if (canSetNotification) {
            if (canWriteSettings()) {
              checkStoragePermission(SET_NOTIFICATION_SOUND, itemId);
            } else {
              requestWriteSettings(SET_NOTIFICATION_SOUND, itemId);
            }
          }
          handled = true;
          break;
        case 3:
          if (canSetAlarm) {
            if (canWriteSettings()) {
              checkStoragePermission(SET_ALARM_SOUND, itemId);
            } else {
              requestWriteSettings(SET_ALARM_SOUND, itemId);
            }
          }
          handled = true;
          break;
        case 4:
          // Shares the description of the chosen row. A missing playlist or row shows an error
          // toast instead of starting a chooser.
          if (canShare) {
            intent = null;
            int resId = 0;
            String text = null;
            if (playlist != null) {
              AudioItem track = playlist.getItem(itemId);
              if (track != null) {
                text = describeItem(track);
                if (text.length() == 0) {
                  text = getString(R.string.listening_to, AppColors.getLabel(this, accentColor));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
              } else {
                resId = R.string.error_could_not_get_selected_item;
              }
            } else {
              resId = R.string.error_no_playlist;
            }
            if (resId != 0) {
              Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
            }
            if (intent != null) {
              startActivity(intent);
            }
          }
          handled = true;
          break;
        case 6:
          // Only records the track and shows the progress dialog. onPrepareDialog then starts the
          // fetch that fills the info dialog.
          if (playlist != null) {
            AudioItem track = playlist.getItem(itemId);
            if (track != null) {
              pendingTrack = track;
              showDialog(GET_TRACK_INFO);
            }
          }
          handled = true;
          break;
        case 11:
          if (playlist != null) {
            AudioItem track = playlist.getItem(itemId);
            // Download then play: the cache service gets a PendingIntent that starts playback of
            // this row once the file is ready. Live streams and tracks that are not cacheable are
            // ignored.
            if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
              // Each PendingIntent gets its own request code from IdGenerator. PendingIntents that
              // differ only in extras would otherwise be treated as the same one.
              int requestId = IdGenerator.next();
              Playlist p = playlist;
              String title = track.title;
              Intent playIntent = new Intent("net.mivorio.dev546104.app954999.audio.action.PLAY", null, this,
                  AudioService.class);
              playIntent.putExtra("net.mivorio.dev546104.app954999.extra.TRACK_INDEX", itemId);
              playIntent.putExtra("net.mivorio.dev546104.app954999.extra.PLAYER_TYPE", 0);
              if (p != null) {
                playIntent.putExtra("net.mivorio.dev546104.app954999.extra.PLAYLIST_ID", p.id);
              }
              playIntent.putExtra("net.mivorio.dev546104.app954999.extra.PLAYLIST_MANAGER_PREFIX",
                  Audio516331_PlaylistManager.getActionPrefix());
              if (title != null && !title.isEmpty()) {
                playIntent.putExtra("net.mivorio.dev546104.app954999.extra.TITLE", title);
              }
              // A second PendingIntent lets the service reload this screen's saved playlist file
              // by itself before playing.
              Intent loadIntent = Audio516331_PlaylistManager.createLoadIntent(this, "Audio516331_playlist.json");
              playIntent.putExtra("net.mivorio.dev546104.app954999.extra.PLAYLIST_LOAD_INTENT",
                  PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
              PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
              if (pendingIntent != null) {
                if (cacheService != null) {
                  cacheService.downloadWithOptions(track.uri, false, true, pendingIntent);
                } else {
                  intent = new Intent("net.mivorio.dev546104.app954999.AudioCache.action.DOWNLOAD", null,
                      getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("net.mivorio.dev546104.app954999.extra.FROM_URI", track.uri);
                  intent.putExtra("net.mivorio.dev546104.app954999.extra.AUTOPLAY", true);
                  intent.putExtra("net.mivorio.dev546104.app954999.extra.AUTOPLAY_INTENT", pendingIntent);
                  startService(intent);
                }
                getEventName();
                getActivityTitleForAnalytics();
              } else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                    Toast.LENGTH_LONG).show();
              }
            }
          }
          handled = true;
          break;
        case 12:
          if (playlist != null) {
            AudioItem track = playlist.getItem(itemId);
            // This is the same as the previous case but without auto-play. Only cacheable,
            // non-live tracks are downloaded.
            if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
              if (cacheService != null) {
                cacheService.downloadFile(track.uri);
              } else {
                intent = new Intent("net.mivorio.dev546104.app954999.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                intent.putExtra("net.mivorio.dev546104.app954999.extra.FROM_URI", track.uri);
                intent.putExtra("net.mivorio.dev546104.app954999.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
          handled = true;
          break;
        case 13:
          // Cancelling needs the bound cache service. There is no intent fallback here.
          if (playlist != null && cacheService != null) {
            AudioItem track = playlist.getItem(itemId);
            if (track != null) {
              cacheService.cancelDownload(track.uri);
            }
          }
          handled = true;
          break;
        case 18:
          // Resets the row's stored size to 0. If the row is the one currently playing from this
          // playlist, the service also seeks to the start and turns off auto-play. Without the
          // cache service, only the current row's seek happens. The list is redrawn when anything
          // changed.
          if (audioService != null && playlist != null) {
            boolean changed = false;
            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);
              if (cacheService != null) {
                cacheService.setItemSize(playlist.getUri(itemId), 0);
              }
              changed = true;
            } else if (cacheService != null) {
              cacheService.setItemSize(playlist.getUri(itemId), 0);
              changed = true;
            }
            if (changed) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          handled = true;
          break;
        case 15:
        case 14:
          // Both groups simply play the row through playTrack.
          playTrack(itemId);
          handled = true;
          getEventName();
          getActivityTitleForAnalytics();
          break;
        case 16:
          // Pause and stop apply only when the row is the current track of the playlist the
          // service holds. Other rows are ignored.
          if (audioService != null && (playlist != null
              && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)))) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
          }
          handled = true;
          break;
        case 17:
          if (audioService != null && (playlist != null
              && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)))) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
          }
          handled = true;
          break;
        case 19:
          if (playlist != null) {
            AudioItem track = playlist.getItem(itemId);
            if (track != null) {
              // Deletion goes to the bound cache service, or to AudioCacheService as a DELETE
              // intent when not bound.
              if (cacheService != null) {
                cacheService.deleteCachedFile(track.uri);
              } else {
                intent = new Intent("net.mivorio.dev546104.app954999.AudioCache.action.DELETE", null,
                    getApplicationContext(), AudioCacheService.class);
                intent.putExtra("net.mivorio.dev546104.app954999.extra.FROM_URI", track.uri);
                startService(intent);
              }
            }
          }
          handled = true;
          break;
        default:
          break;
      }
    }
    if (handled) {
      return true;
    }
    return super.onContextItemSelected(item);
  }

  // Permission request codes
  private static final int SET_RINGTONE = 1;
  /**
   * These codes serve both as the pending sound type and as the request code for the storage
   * permission. onRequestPermissionsResult switches on them, and checkStoragePermission maps them
   * to the TYPE values below.
   */
  private static final int SET_NOTIFICATION_SOUND = 2;
  private static final int SET_ALARM_SOUND = 3;

  // Sound types sent to SetRingtoneService
  private static final int TYPE_RINGTONE = 1;
  /**
   * getTypeName maps exactly these three values to display strings and throws for any other value.
   */
  private static final int TYPE_NOTIFICATION_SOUND = 2;
  private static final int TYPE_ALARM_SOUND = 4;

  /**
   * Dialog ids for showDialog. They only have to differ from each other, because dialog ids and
   * permission codes are never compared.
   */
  private static final int GET_TRACK_INFO = 3;
  private static final int SHOW_TRACK_INFO = 2;
  /**
   * Request code for the system write-settings screen, checked in onActivityResult.
   */
  private static final int RCONFIRM_WRITE_SETTINGS = 50;

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      // The info view is stored in trackInfoView so onPrepareDialog can fill it and
      // onSaveInstanceState can read its scroll offset. Closing with OK or cancelling clears
      // showingTrackInfo, so the dialog is not restored after recreation.
      case SHOW_TRACK_INFO:
        {
          LayoutInflater inflater = LayoutInflater.from(this);
          trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
          android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
              .setTitle(R.string.audio_context_menu_track_info)
              .setView(trackInfoView)
              .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  showingTrackInfo = false;
                }
              })
              .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                  showingTrackInfo = false;
                }
              });
          dialog = builder.create();
        }
        break;
      case GET_TRACK_INFO:
        {
          ProgressDialog progressDialog = new ProgressDialog(this);
          dialog = progressDialog;
          progressDialog.setMessage(getString(R.string.getting_track_info));
          progressDialog.setIndeterminate(true);
          // Cancelling the progress dialog stops the fetch, forgets the track and removes the
          // dialog, so the next request builds it fresh. With no running task, nothing is done.
          progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              if (trackInfoTask != null) {
                trackInfoTask.cancel(true);
                trackInfoTask = null;
                pendingTrack = null;
                removeDialog(GET_TRACK_INFO);
              }
            }
          });
        }
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case GET_TRACK_INFO:
        {
          // onPrepareDialog runs each time the progress dialog is shown, so the fetch is started
          // here, including after recreation with a restored pendingTrack. The kind of task
          // depends on the track: live stream, bundled asset or remote file.
          final AudioItem track = pendingTrack;
          if (track != null) {
            if (track.type.isLiveStream()) {
              // A live stream URL that earlier returned empty info is stored in lastBadHtml.
              // Asking again skips the fetch and shows the dialog with empty info at once.
              if (isNewHtml(track.uri)) {
                pendingTrack = track;
                TrackInfoTask.Listener doneListener = new TrackInfoTask.Listener() {
                  @Override
                  public void onStreamInfo(StreamInfo info) {
                    // An empty result marks this URL, so later requests for it skip the network.
                    if (info == StreamInfo.empty()) {
                      lastBadHtml = track.uri;
                    }
                    showTrackInfo(track, info);
                  }
                };
                StreamInfoTask task = new StreamInfoTask(doneListener);
                trackInfoTask = task;
                task.execute(new String[] { track.uri });
              } else {
                showTrackInfo(track, StreamInfo.empty());
              }
            } else {
              pendingTrack = track;
              TrackInfoTask.Listener doneListener = new TrackInfoTask.Listener() {
                @Override
                public void onStreamInfo(StreamInfo info) {
                  showTrackInfo(track, info);
                }
              };
              if (track.isAsset()) {
                AssetInfoTask task = new AssetInfoTask(doneListener);
                trackInfoTask = task;
                try {
                  String sourceUri = track.uri;
                  String audioFolder = playlist != null ? playlist.folder : null;
                  // Assets are opened relative to the playlist folder when it is set. For example,
                  // folder "Audio516331/playlist_4" and URI "song.mp3" give
                  // "Audio516331/playlist_4/song.mp3".
                  String assetPath = audioFolder != null && !"".equals(audioFolder)
                      ? audioFolder + "/" + sourceUri : sourceUri;
                  task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                } catch (IOException e) {
                  // If the asset cannot be opened, the fetch is abandoned and the progress dialog
                  // is removed.
                  e.printStackTrace();
                  trackInfoTask = null;
                  pendingTrack = null;
                  if (handler != null) {
                    // Removal is posted instead of called directly, because this code runs inside
                    // the dialog's own prepare call.
                    handler.post(new Runnable() {
                      @Override
                      public void run() {
                        removeDialog(GET_TRACK_INFO);
                      }
                    });
                  }
                }
              } else {
                RemoteInfoTask task = new RemoteInfoTask(doneListener);
                trackInfoTask = task;
                task.execute(new String[] { track.uri });
              }
            }
          } else {
            // A restored dialog with no pending track has nothing to fetch, so it is removed on
            // the next loop pass.
            if (handler != null) {
              handler.post(new Runnable() {
                @Override
                public void run() {
                  removeDialog(GET_TRACK_INFO);
                }
              });
            }
          }
        }
        break;
      case SHOW_TRACK_INFO:
        {
          // Each optional section has a heading, a divider line and a text view that are shown or
          // hidden together. A section appears only when its text is non-empty. A missing title
          // falls back to the track_has_no_title string.
          if (showingTrackInfo && trackInfoView != null) {
            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
              String text = trackInfoTitle;
              if (text == null || text.length() == 0) {
                text = getString(R.string.track_has_no_title);
              }
              textView.setText(text);
            }
            View view = trackInfoView.findViewById(R.id.artist_heading);
            View headerLineView = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
              if (view != null) {
                view.setVisibility(View.VISIBLE);
              }
              if (headerLineView != null) {
                headerLineView.setVisibility(View.VISIBLE);
              }
              if (textView != null) {
                textView.setText(trackInfoArtist);
                textView.setVisibility(View.VISIBLE);
              }
            } else {
              if (view != null) {
                view.setVisibility(View.GONE);
              }
              if (headerLineView != null) {
                headerLineView.setVisibility(View.GONE);
              }
              if (textView != null) {
                textView.setVisibility(View.GONE);
              }
            }
            view = trackInfoView.findViewById(R.id.album_heading);
            headerLineView = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
              if (view != null) {
                view.setVisibility(View.VISIBLE);
              }
              if (headerLineView != null) {
                headerLineView.setVisibility(View.VISIBLE);
              }
              if (textView != null) {
                textView.setText(trackInfoAlbum);
                textView.setVisibility(View.VISIBLE);
              }
            } else {
              if (view != null) {
                view.setVisibility(View.GONE);
              }
              if (headerLineView != null) {
                headerLineView.setVisibility(View.GONE);
              }
              if (textView != null) {
                textView.setVisibility(View.GONE);
              }
            }
            view = trackInfoView.findViewById(R.id.year_heading);
            headerLineView = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
              if (view != null) {
                view.setVisibility(View.VISIBLE);
              }
              if (headerLineView != null) {
                headerLineView.setVisibility(View.VISIBLE);
              }
              if (textView != null) {
                textView.setText(trackInfoYear);
                textView.setVisibility(View.VISIBLE);
              }
            } else {
              if (view != null) {
                view.setVisibility(View.GONE);
              }
              if (headerLineView != null) {
                headerLineView.setVisibility(View.GONE);
              }
              if (textView != null) {
                textView.setVisibility(View.GONE);
              }
            }
            view = trackInfoView.findViewById(R.id.shoutcast_heading);
            headerLineView = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
              if (view != null) {
                view.setVisibility(View.VISIBLE);
              }
              if (headerLineView != null) {
                headerLineView.setVisibility(View.VISIBLE);
              }
              if (textView != null) {
                textView.setText(trackInfoShoutcast);
                textView.setVisibility(View.VISIBLE);
              }
            } else {
              if (view != null) {
                view.setVisibility(View.GONE);
              }
              if (headerLineView != null) {
                headerLineView.setVisibility(View.GONE);
              }
              if (textView != null) {
                textView.setVisibility(View.GONE);
              }
            }
            view = trackInfoView.findViewById(R.id.description_heading);
            headerLineView = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
              if (view != null) {
                view.setVisibility(View.VISIBLE);
              }
              if (headerLineView != null) {
                headerLineView.setVisibility(View.VISIBLE);
              }
              if (textView != null) {
                textView.setText(trackInfoDescription);
                textView.setVisibility(View.VISIBLE);
                // The saved scroll offset is applied in a posted runnable, after the view has been
                // laid out with its new text. Scrolling earlier would have no content to move.
                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                  scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                      scrollView.scrollTo(0, trackInfoScrollY);
                    }
                  });
                }
              }
            } else {
              if (view != null) {
                view.setVisibility(View.GONE);
              }
              if (headerLineView != null) {
                headerLineView.setVisibility(View.GONE);
              }
              if (textView != null) {
                textView.setVisibility(View.GONE);
              }
            }
          }
        }
        break;
      default:
        break;
    }
  }

  private boolean isNewHtml(String url) {
    // A null URL counts as not new, and so does the URL that last gave empty stream info.
    return url != null && !url.equals(lastBadHtml);
  }

  /**
   * This may be called from a task's listener. It clears the task and track at once, then posts
   * the swap from the progress dialog to the info dialog onto the UI thread. The scroll offset is
   * reset for new content.
   */
  private void showTrackInfo(final AudioItem track, final StreamInfo info) {
    trackInfoTask = null;
    pendingTrack = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(GET_TRACK_INFO);
          fillTrackInfo(track, info);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(SHOW_TRACK_INFO);
          isNewHtml(track.uri);
        }
      });
    }
  }

  private void fillTrackInfo(AudioItem track, StreamInfo info) {
    String shoutcastText;
    // With real stream info, the title becomes the track title, a blank line, then the song title.
    // If the song title is empty, only the track title is used. The stream text has five lines:
    // online or offline (offline when status is 0), current and unique listeners, peak, maximum,
    // and bitrate.
    if (info != null && info != StreamInfo.empty()) {
      String separator = System.getProperty("line.separator");
      trackInfoTitle = info.getSongTitle().length() > 0
          ? track.title + separator + separator + info.getSongTitle() : track.title;
      shoutcastText = new StringBuilder()
          .append(getString(info.status != 0 ? R.string.metadata_status_online
              : R.string.metadata_status_offline)).append(separator)
          .append(getString(R.string.metadata_current_listeners,
              Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
          .append(getString(R.string.metadata_peak_listeners,
              Integer.valueOf(info.peakListeners))).append(separator)
          .append(getString(R.string.metadata_max_listeners,
              Integer.valueOf(info.maxListeners))).append(separator)
          .append(getString(R.string.metadata_bitrate,
              Integer.valueOf(info.bitrate))).toString();
    } else {
      trackInfoTitle = track.title;
      shoutcastText = "";
    }
    trackInfoShoutcast = shoutcastText;
    // Artist, album and year are always blank here, so those sections stay hidden in the info
    // dialog.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = track.description;
  }

  private Playlist.ShuffleMode getShuffleMode() {
    // The saved preference comes first. Because a missing key already reads as SEQUENTIAL, the
    // playlist, service and default fallbacks apply only when getPrefs yields null.
    Playlist.ShuffleMode mode = getSavedShuffleMode();
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else if (audioService != null) {
        mode = audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  private Playlist.RepeatMode getRepeatMode() {
    // Same order as getShuffleMode. A missing key reads as OFF.
    Playlist.RepeatMode mode = getSavedRepeatMode();
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.repeatMode;
      } else if (audioService != null) {
        mode = audioService.getRepeatMode();
      } else {
        mode = Playlist.RepeatMode.OFF;
      }
    }
    return mode;
  }

  private Playlist.ShuffleMode getSavedShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      // valueOf throws if the stored string is not a ShuffleMode name.
      shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(
          PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    return shuffleMode;
  }

  private Playlist.RepeatMode getSavedRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(
          REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
    }
    return repeatMode;
  }

  /**
   * A named preferences file holding the shuffle and repeat modes. It is separate from
   * getPreferences, the activity's own file where saveListPosition writes.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("net.mivorio.dev546104.app954999.AudioActivity", Context.MODE_PRIVATE);
  }

  @Override
  public final void onItemClick(int position) {
    // Negative positions, such as a row no longer bound to an item, are ignored.
    if (position < 0) {
      return;
    }

    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    // Builds the row menu only for valid positions. The item id is set to the row position, and
    // onContextItemSelected reads it back as itemId. The ringtone entry also needs a phone radio.
    if (playlist != null) {
      AudioItem track = null;
      if (playlist.isValidIndex(position)) {
        track = playlist.getItem(position);
        if (track != null) {
          menu.setHeaderTitle(track.title);
          menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
          menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (canSetRingtone && hasTelephony()) {
          menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (canSetNotification) {
          menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (canSetAlarm) {
          menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (canShare) {
          menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
      }
    }
  }

  private String getTypeName(int ringtoneType) {
    String typeName = null;
    switch (ringtoneType) {
      case TYPE_RINGTONE:
        typeName = getString(R.string.ringtone);
        break;
      case TYPE_NOTIFICATION_SOUND:
        typeName = getString(R.string.notification_sound);
        break;
      case TYPE_ALARM_SOUND:
        typeName = getString(R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
    }
    return typeName;
  }

  /**
   * The adapter is created once and afterwards only given the new playlist, and the saved scroll
   * position is restored. A pending auto-play then runs only if the service is stopped, or paused
   * on a different playlist, so a paused track of this list is not restarted.
   */
  private void updateList() {
    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio516331));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    restoreListPosition();

    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean playingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist)) {
          playTrack(autoPlayTrack);
        }
        // The explicit track request is cleared even when it was not played, so it is never
        // retried later.
        autoPlayTrack = -1;
      } else {
        if (!autoPlayPending) {
          return;
        }
        boolean playingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist)) {
          playTrack(0);
        }
      }
      autoPlayPending = false;
    }
  }

  private void updatePlaylist(Playlist newPlaylist) {
    // Hands a newly loaded or expanded list to the service without losing its place. If the
    // service's list does not match this screen's old list and is not the same as the new one, the
    // service keeps its list and nothing is handed over. Otherwise the service's position is
    // carried over, and if that index does not point at the service's current item, the item is
    // looked up by identity and then by URI.
    if (audioService != null && newPlaylist != null) {
      Playlist currentPlaylist = audioService.getPlaylist();
      if (currentPlaylist != null) {
        Playlist.prepare();
        if (!currentPlaylist.matches(playlist)) {
          if (!currentPlaylist.isSameAs(newPlaylist)) {
            return;
          }
          int index = currentPlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem current = audioService.getCurrentItem();
            if (current != null) {
              index = newPlaylist.indexOf(current);
              if (index == -1) {
                index = newPlaylist.indexOfUri(current.uri);
              }
            } else {
              index = -1;
            }
          }
          // The position is only applied when it falls inside the new list. A track that is no
          // longer present leaves the new list's own index.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The service's playback state is copied onto the new list before it replaces the old one.
        newPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  /**
   * Seeds the manager with an empty list carrying the folder, modes and id, then asks it to fill
   * that list from the four resource arrays and save it afterwards. The reply arrives as
   * PLAYLIST_EXPANDED or ERROR, and the spinner runs until then.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("net.mivorio.dev546104.app954999.Audio516331.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio516331_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.folder = "Audio516331/playlist_4";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.id = getClass().getName();
    Audio516331_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio516331_track_files);
    intent.putExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio516331_track_titles);
    intent.putExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio516331_track_descriptions);
    intent.putExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio516331_track_types);
    intent.putExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.FILENAME", "Audio516331_playlist.json");
    intent.putExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshSpinner();
  }

  @Override
  public void onClick(View view) {
    if (view == null) {
      return;
    }
    switch (view.getId()) {
      case R.id.play:
        if (audioService != null) {
          // Play always hands this screen's list to the service first, then plays its current
          // index. Without a playlist the index is 0.
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null, this,
              audioService.getClass());
          int index = 0;
          if (playlist != null) {
            index = playlist.getCurrentIndex();
          }
          intent.putExtra("net.mivorio.dev546104.app954999.extra.TRACK_INDEX", index);
          intent.putExtra("net.mivorio.dev546104.app954999.extra.PLAYER_TYPE", 0);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
        }
        break;
      case R.id.pause:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null, this,
              audioService.getClass());
          startService(intent);
        }
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this,
              audioService.getClass());
          startService(intent);
        }
        break;
      case R.id.prev:
        // When the service holds this playlist, previous and next go to the service. Otherwise
        // only the local cursor moves and the list is redrawn, and without a playlist an error
        // toast is shown.
        if (isCurrentPlaylistPlaying()) {
          Intent intent = new Intent(audioService.getPreviousAction(), null, this,
              audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        break;
      case R.id.next:
        if (isCurrentPlaylistPlaying()) {
          Intent intent = new Intent(audioService.getNextAction(), null, this,
              audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.advance(Playlist.AdvanceMode.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        break;
      case R.id.indicator_shuffle:
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
              getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
              getString(R.string.audio_shuffle_is_off));
        }
        break;
      case R.id.indicator_repeat:
        {
          // Each tap moves the repeat mode one step: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS,
          // ALL_TRACKS back to OFF.
          Playlist.RepeatMode mode = getRepeatMode();
          switch (mode) {
            case OFF:
              setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                  getString(R.string.repeating_current_song));
              break;
            case ONE_TRACK:
              setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                  getString(R.string.repeating_all_songs));
              break;
            case ALL_TRACKS:
              setRepeatMode(Playlist.RepeatMode.OFF,
                  getString(R.string.repeat_is_off));
              break;
            default:
              break;
          }
        }
        break;
      default:
        break;
    }
  }

  private void setCurrentTime(String currentTime) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(currentTime);
    }
  }

  private void setTotalTime(String totalTime) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(totalTime);
    }
  }

  private void setTrackTitle(String title) {
    // statusText is updated even when the view cannot be found, so the text survives in saved
    // state.
    statusText = title;
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(title);
    }
  }

  private void applyColors(int primaryTextColor) {
    // -1 means no color was supplied, so the primary color comes from the toolbar theme when one
    // is set. The indicator color is the theme's secondary text color, with the text color as
    // fallback. It dims the shuffle and repeat icons when they are off.
    if (primaryTextColor == -1) {
      int toolbarTheme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        textColor = ThemeAttrs.getPrimaryTextColor(ThemeAttrs.wrapContext(this, toolbarTheme));
      }
    } else {
      textColor = primaryTextColor;
    }
    indicatorColor = textColor;
    int toolbarTheme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      indicatorColor = ThemeAttrs.getSecondaryTextColor(ThemeAttrs.wrapContext(this, toolbarTheme), textColor);
    }

    ImageView icon = (ImageView) findViewById(R.id.play);
    if (icon != null) {
      icon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }
    icon = (ImageView) findViewById(R.id.pause);
    if (icon != null) {
      icon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }

    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(textColor);
    }
    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(textColor);
    }
    icon = (ImageView) findViewById(R.id.prev);
    if (icon != null) {
      icon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }
    icon = (ImageView) findViewById(R.id.next);
    if (icon != null) {
      icon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }
    icon = (ImageView) findViewById(R.id.indicator_shuffle);
    if (icon != null) {
      icon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
    }
    icon = (ImageView) findViewById(R.id.indicator_repeat);
    if (icon != null) {
      icon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
    }
    textView = (TextView) findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(textColor);
    }
  }

  /**
   * The playlist's current index is set even without a service. The item itself is taken from the
   * adapter, so a row outside the adapter's list starts nothing. titleView is cleared so the next
   * updateSeekBar reloads the title from the service.
   */
  private void playTrack(int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem track = null;
    if (adapter != null) {
      track = (AudioItem) adapter.getItem(position);
    }
    if (track != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this,
              audioService.getClass());
      intent.putExtra("net.mivorio.dev546104.app954999.extra.TRACK_INDEX", position);
      startService(intent);
      titleView = null;
      // If the service is not bound, the play intent is also used for a bind. onServiceConnected
      // then refreshes the bar instead of updateSeekBar.
      if (!serviceBound) {
        serviceBinding = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      } else {
        updateSeekBar();
      }
    }
  }

  private void updateSeekBar() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      // Without the service holding this playlist, the bar is disabled and reset to "0:00" with
      // the no_track title and no blinking, and the list is redrawn.
      if (audioService == null || !isCurrentPlaylistPlaying()) {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlink();

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      seekBar.setEnabled(true);

      if (audioService.hasTrack()) {
        int maxValue = audioService.getDuration();
        seekBar.setMax(maxValue);

        // The title is taken from the service when the view was dropped, when no text was shown
        // yet, or when it still shows the placeholder. Status messages set since are kept.
        if (titleView == null
                || statusText == null
                || statusText.equals(getString(R.string.no_track))) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int value = -1;
        int seekPosition = audioService.getPosition();
        // A position of -1 means unknown. The bar is set to 0 and the time shows "0:00".
        if (seekPosition != -1) {
          seekBar.setProgress(seekPosition);
          value = seekPosition;
        } else {
          seekPosition = 0;
          seekBar.setProgress(seekPosition);
        }
        String timeString = "0:00";
        if (value != -1) {
          timeString = TimeFormat.format(value);
        }
        setCurrentTime(timeString);

        value = audioService.getDuration();
        timeString = "0:00";
        if (value != -1) {
          timeString = TimeFormat.format(value);
        }
        setTotalTime(timeString);

        // While playing, progressUpdater is queued one second ahead and keeps rescheduling itself.
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      } else {
        seekBar.setProgress(0);
      }
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags seek, and only when the service plays this playlist. The time label
            // still follows the thumb otherwise.
            if (fromUser && audioService != null) {
              if (isCurrentPlaylistPlaying()) {
                audioService.seekTo(progress);
              }
              setCurrentTime(TimeFormat.format(progress));
            }
          }
          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {}
          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {}
        });
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  private void resetSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  private void savePlaylistToManager() {
    // The manager reads the static current playlist, so it is set before the SAVE intent is sent.
    Intent intent = new Intent("net.mivorio.dev546104.app954999.Audio516331.PlaylistManager.action.SAVE", null,
            this, Audio516331_PlaylistManager.class);
    intent.putExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.FILENAME", "Audio516331_playlist.json");
    Audio516331_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private void saveListPosition() {
    if (layoutManager != null) {
      // -1 means no row is fully visible and is stored as 0. The playback state name and current
      // index are stored alongside, and commit writes them before returning.
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1) {
        listIndex = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  private void restoreListPosition() {
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      if (this.layoutManager != null) {
        this.layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  private void updatePlayPauseButtons(boolean isPlaying) {
    // Pause is visible only when playing and the service holds this playlist. Play is visible in
    // every other case, so exactly one of the two shows.
    boolean playlistIsPlaying = (isPlaying && isCurrentPlaylistPlaying());
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (playlistIsPlaying) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (playlistIsPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private boolean isCurrentPlaylistPlaying() {
    // True whenever the service holds a playlist that isSameAs this one, whether it is playing,
    // paused or stopped.
    return (audioService != null
            && playlist != null
            && playlist.isSameAs(audioService.getPlaylist()));
  }

  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
    ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      // SHUFFLE only tints the current drawable with the full text color. The other modes restore
      // the shuffle drawable in the dimmer indicator color.
      switch (shuffleMode) {
        case SHUFFLE:
          button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
          break;
        case SEQUENTIAL:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
    ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
    if (view != null) {
      switch (repeatMode) {
        case ONE_TRACK:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          // The second setColorFilter replaces this one, so ALL_TRACKS ends up tinted with the
          // text color.
          view.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
          view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
          break;
        case OFF:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
    if (playlist != null) {
      // Patch up playlist info
      playlist.shuffleMode = mode;
      // The screen's list is reshuffled on each switch to SHUFFLE.
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist currentPlaylist = null;
    if (audioService != null) {
      currentPlaylist = audioService.getPlaylist();
    }
    if (currentPlaylist != null) {
      currentPlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        // Shuffle the service's playlist unless it already matches ours
        if (playlist == null || !currentPlaylist.hasSameOrder(playlist)) {
          currentPlaylist.shuffle();
        }
      }
    }
    updateShuffleIcon(mode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        // The chosen mode is stored under PLAYLIST_MODE, which getShuffleMode prefers over the
        // playlist's own value.
        editor.putString(PLAYLIST_MODE, mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    // The service takes the mode through its setter and the screen's playlist directly, and the
    // mode is then stored under REPEAT_MODE.
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIcon(mode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
         editor.putString(REPEAT_MODE, mode.name());
         editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * One Toast is reused, and each call replaces its text before showing it again.
   */
  private Toast toast = null;

  private void showToast(String string) {
    if (string != null && string.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(string);
        toast.show();
      }
    }
  }

  /**
   * Refreshes the bar and time once a second while the service reports playing. The chain ends
   * when the service is gone, the bar was dropped in onStop, or playback stops. A position of -1
   * shows "0:00".
   */
  private Runnable progressUpdater = new Runnable () {
    @Override
    public void run() {
      if (audioService == null) {
        return;
      }
      if (seekBar != null) {
        int seekPosition = audioService.getPosition();
        if (seekPosition != -1) {
          seekBar.setProgress(seekPosition);
          String timeString = TimeFormat.format(seekPosition);
          setCurrentTime(timeString);
        } else {
          seekBar.setProgress(seekPosition);
          String timeString = "0:00";
          setCurrentTime(timeString);
        }
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };

  /**
   * These actions form the filter registered in onStart for AudioServiceReceiver.
   */
  private static final String BROADCAST_STATE_CHANGED = "net.mivorio.dev546104.app954999.broadcast.STATE_CHANGED";
  private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "net.mivorio.dev546104.app954999.broadcast.NOW_PLAYING_TEXT_CHANGED";
  private static final String BROADCAST_POSITION_CHANGED = "net.mivorio.dev546104.app954999.broadcast.POSITION_CHANGED";
  private static final String BROADCAST_TRACK_CHANGED = "net.mivorio.dev546104.app954999.broadcast.TRACK_CHANGED";
  private static final String BROADCAST_ERROR = "net.mivorio.dev546104.app954999.broadcast.ERROR";

  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Broadcasts about any other playlist are ignored, so another screen's playback never
      // changes this control bar.
      if (!isCurrentPlaylistPlaying()) {
        return;
      }
      if (BROADCAST_STATE_CHANGED.equals(action)) {
        String stateName = intent.getStringExtra("net.mivorio.dev546104.app954999.extra.STATE");
        intent.getIntExtra("net.mivorio.dev546104.app954999.extra.PLAYER_TYPE", 0);
        // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
        switch (state) {
          // Playing refreshes the whole bar, which also restarts progressUpdater. Paused starts
          // the blinking time. Stopped resets the position and blanks the title unless it already
          // shows the placeholder. Preparing shows the service's text and a zero position.
          case Playing:
            updateSeekBar();
            updatePlayPauseButtons(true);
            stopBlink();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            startBlink();
            break;
          case Stopped:
            resetSeekBar();
            updatePlayPauseButtons(false);
            stopBlink();
            if (statusText != null
                    && !(statusText.equals(getString(R.string.no_track)))) {
              setTrackTitle("");
            }
            break;
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          default:
            break;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if (BROADCAST_POSITION_CHANGED.equals(action)) {
        if (seekBar != null) {
          int position = intent.getIntExtra("net.mivorio.dev546104.app954999.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          String timeString = TimeFormat.format(position);
          setCurrentTime(timeString);
        }
      } else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
        String text = intent.getStringExtra("net.mivorio.dev546104.app954999.extra.NOW_PLAYING_TEXT");
        // Empty text shows the no_track placeholder. Text that arrives while the service is
        // stopped is blanked, unless the placeholder is already showing.
        if (text == null || text.length() == 0) {
          text = getString(R.string.no_track);
        } else {
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
              statusText != null && !(statusText.equals(getString(R.string.no_track)))) {
            text = "";
          }
        }
        setTrackTitle(text);
      } else if (BROADCAST_TRACK_CHANGED.equals(action)) {
      } else if (BROADCAST_ERROR.equals(action)) {
        String messageText = intent.getStringExtra("net.mivorio.dev546104.app954999.extra.ERROR_MESSAGE");
        if (messageText != null) {
          setTrackTitle(messageText);
        }
      }
    }
  }

  private int lastRotation = -1;

  private void stopBlink() {
    // Stopping forces the time visible, so it does not stay hidden when the blink ends on an off
    // phase.
    if (blinkTimer != null && currentTimeView != null) {
      blinkTimer.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private void startBlink() {
    if (blinkTimer != null) {
      blinkTimer.start();
    }
  }

  private boolean blinkOn = false;
  /**
   * Each tick flips the time label between visible and invisible. The tick does nothing until the
   * view has been found.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
        blinkOn = !blinkOn;
      }
    }
  });

  private void startRefreshSpinner() {
    // If the refresh item exists, its action view becomes the progress layout. Otherwise the
    // request is remembered in startProgressWhenReady for onCreateOptionsMenu.
    boolean save = true;
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
      save = false;
    }
    startProgressWhenReady = save;
  }

  private void stopRefreshSpinner() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
    }
    startProgressWhenReady = false;
  }

  private boolean canWriteSettings() {
    boolean canWrite = true;
    // Before Android 6.0 (API 23) writing system settings needs no runtime grant, so true is
    // returned.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
      canWrite = Settings.System.canWrite(this);
    }
    return canWrite;
  }

  private boolean hasTelephony() {
    boolean hasTelephony = true;
    TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    if (tm != null) {
      // Only PHONE_TYPE_NONE counts as no phone. When the manager is unavailable, true is
      // returned.
      switch (tm.getPhoneType()) {
        case TelephonyManager.PHONE_TYPE_NONE:
          hasTelephony = false;
      }
    }
    return hasTelephony;
  }

  private static boolean hasExternalStorage() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  private boolean cacheFileExists(String fileName) {
    // False for an unbound cache service or an empty name. Otherwise it checks the file at the
    // path the cache service builds for the name.
    return cacheService != null && fileName != null && fileName.length() > 0
        && new File(cacheService.getItemPath(fileName)).exists();
  }

  /**
   * Stores the request, then asks for confirmation. OK opens the system write-settings screen for
   * this package, and its result resumes in onActivityResult. Cancel or dismissal drops the
   * request.
   */
  private void requestWriteSettings(int ringtoneType, int index) {
    pendingSoundType = ringtoneType;
    pendingTrackIndex = index;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  intent.setData(Uri.parse("package:net.mivorio.dev546104.app954999"));
                  Audio516331.this.startActivityForResult(intent, RCONFIRM_WRITE_SETTINGS);
                  break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                  pendingSoundType = -1;
                  pendingTrackIndex = -1;
                  break;
              }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              pendingSoundType = -1;
              pendingTrackIndex = -1;
            }
        });
  }

  private void showConfirmDialog(String message, final DialogInterface.OnClickListener clickListener,
      DialogInterface.OnCancelListener cancelListener) {
    // The same listener handles both buttons and tells them apart by the `which` value.
    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, clickListener)
        .setNegativeButton(android.R.string.cancel, clickListener)
        .setOnCancelListener(cancelListener);
    Dialog d = builder.create();
    d.show();
  }

  private void loadPlaylist(long maxAge) {
    // The manager answers with PLAYLIST_LOADED if it has a saved copy within maxAge, otherwise
    // with PLAYLIST_NOT_LOADED, which triggers an expansion.
    Intent intent = new Intent("net.mivorio.dev546104.app954999.Audio516331.PlaylistManager.action.LOAD", null,
            this, Audio516331_PlaylistManager.class);
    intent.putExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.FILENAME", "Audio516331_playlist.json");
    intent.putExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  private void checkStoragePermission(int type, int index) {
    pendingSoundType = type;
    pendingTrackIndex = index;
    // Without storage permission, either a rationale dialog or the system prompt appears. The
    // request code is the sound type, and onRequestPermissionsResult switches on it. With
    // permission, the sound is applied at once: SET_ALARM_SOUND (3) becomes TYPE_ALARM_SOUND (4),
    // the others map 1 to 1 and 2 to 2.
    if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
              Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                      ActivityCompat.requestPermissions(Audio516331.this,
                          new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                          pendingSoundType);
                      break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                      pendingSoundType = -1;
                      pendingTrackIndex = -1;
                      break;
                  }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                  pendingSoundType = -1;
                  pendingTrackIndex = -1;
                }
            });
      } else {
        ActivityCompat.requestPermissions(Audio516331.this,
            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
            type);
      }
    } else {
      switch (type) {
        case SET_RINGTONE:
          applySound(index, TYPE_RINGTONE);
          break;
        case SET_NOTIFICATION_SOUND:
          applySound(index, TYPE_NOTIFICATION_SOUND);
          break;
        case SET_ALARM_SOUND:
          applySound(index, TYPE_ALARM_SOUND);
          break;
        default:
          break;
      }
      pendingSoundType = -1;
      pendingTrackIndex = -1;
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // The track position comes from pendingTrackIndex, stored before the prompt. Both pending
    // fields are cleared whatever the outcome.
    switch (requestCode) {
      case SET_RINGTONE:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          applySound(pendingTrackIndex, TYPE_RINGTONE);
        }
        break;
      case SET_NOTIFICATION_SOUND:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          applySound(pendingTrackIndex, TYPE_NOTIFICATION_SOUND);
        }
        break;
      case SET_ALARM_SOUND:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          applySound(pendingTrackIndex, TYPE_ALARM_SOUND);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingSoundType = -1;
    pendingTrackIndex = -1;
  }

  private void applySound(int trackIndex, int ringtoneType) {
    // External storage must be mounted. Live streams cannot be used, and a ringtone needs a phone
    // radio. Each refusal shows a toast. Otherwise the track, the playlist folder and the sound
    // type go to SetRingtoneService, whose reply reaches SetRingtoneReceiver.
    if (!hasExternalStorage()) {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
          getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
      return;
    }
    if (playlist != null) {
      AudioItem track = null;
      if (playlist.isValidIndex(trackIndex)) {
        track = playlist.getItem(trackIndex);
      }
      if (track != null) {
        if (track.type.isLiveStream()) {
          Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
              getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        } else if (!hasTelephony() && ringtoneType == TYPE_RINGTONE) {
          Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
              Toast.LENGTH_LONG).show();
        } else {
          Intent intent = new Intent(Audio516331.this, SetRingtoneService.class);
          intent.putExtra("net.mivorio.dev546104.app954999.SetRingtoneService.AUDIO_ITEM", track);
          intent.putExtra("net.mivorio.dev546104.app954999.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("net.mivorio.dev546104.app954999.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(intent);
        }
      } else {
        Toast.makeText(this, R.string.error_could_not_get_selected_item,
            Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    // Loads the content ad into the same layout as onCreate did.
    AdManager.loadAdInto(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdOptions.AdPosition.CONTENT);
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Only expandable playlists are refreshed on return. An EXPANDED status is rebuilt from
    // resources, a SAVED one is loaded if under a day old, and any other status does nothing.
    if (playlistExpandable) {
      AdManager.reset();
      // Restore the saved playlist
      PlaylistStatus status = Audio516331_PlaylistManager.loadStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(24L * 60L * 60L * 1000L);
      }
    }
  }

  private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
  private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
  private static final String PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
  private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
  private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
  private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
  private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
  private static final String TRACK_INFO_YEAR = "TrackInfoYear";
  private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
  private static final String STATUS_TEXT = "StatusText";
  private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
  private static final String LAST_BAD_HTML = "LastBad7Html";

  /**
   * Preference keys in the getPrefs file, read by getSavedRepeatMode and getSavedShuffleMode.
   */
  private static final String REPEAT_MODE = "REPEAT_MODE";
  private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

  /**
   * Cancelled and dropped in onStop.
   */
  private SyncCacheTask syncTask;

  /**
   * A running info fetch. It is cancelled from the progress dialog, in onDestroy, or once
   * showTrackInfo takes its result.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Texts for the info dialog, filled by fillTrackInfo and saved across recreation.
   * onPrepareDialog can then rebuild a showing dialog without fetching again.
   */
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  String trackInfoTitle;
  /**
   * Declared volatile so a write from any thread is seen by later isNewHtml checks. It is saved
   * across recreation.
   */
  volatile String lastBadHtml;

  /**
   * Scroll offset of the info dialog. It is captured in onSaveInstanceState, reset for each new
   * result, and applied after layout.
   */
  int trackInfoScrollY;
  /**
   * True while the info dialog should be showing. It is set when results are shown and cleared by
   * the dialog's OK and cancel handlers.
   */
  boolean showingTrackInfo;
}
