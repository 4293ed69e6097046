package net.mivorio.dev546104.app954999;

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
import android.media.RingtoneManager;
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
 * Acts as its own click listener for the control buttons and as the row click and row context menu
 * listener handed to PlaylistAdapter, so every user action on the screen lands in a method of this
 * class.
 */
public class Audio515969 extends MivorioActivity
        implements View.OnClickListener,
            PlaylistAdapter.ItemClickListener,
            PlaylistAdapter.ContextMenuListener {

    /**
     * Dialog ids for the managed-dialog API: showDialog and removeDialog take them, and both
     * onCreateDialog and onPrepareDialog switch on them, so a new id needs a case in both.
     */
    private static final int MUSIC_INFO_DIALOG = 2;
    private static final int MUSIC_PROGRESS_DIALOG = 3;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart through LocalBroadcastManager for the five audio service actions and
     * unregistered in onStop, so it only runs while the activity is started; it branches on the
     * intent action and reads the matching extras.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            /**
             * Do not update controls if not using our playlist.
             */
            if ( !isPlayingPlaylist()) {
                return;
            }

            String action = intent.getAction();

            if ("net.mivorio.dev546104.app954999.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("net.mivorio.dev546104.app954999.extra.STATE");
                intent.getIntExtra("net.mivorio.dev546104.app954999.extra.PLAYER_TYPE", 0);
                // The state travels as an enum constant name, so valueOf turns it back; a missing
                // extra or an unknown name throws here instead of being treated as some state.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);

                switch (state) {
                    // A new track is starting: the title is taken from the service, the pause
                    // button is shown, blinking from an earlier pause is stopped, and the seek bar
                    // and time label go back to the start.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseVisibility(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseVisibility(true);
                        stopBlinking();
                        break;

                    // Pausing shows the play button and starts the blink timer, which toggles the
                    // current time label on each tick until stopBlinking runs.
                    case Paused:
                        updatePlayPauseVisibility(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    // onStop clears the cached seekBar field, so a Stopped broadcast arriving
                    // after a restart looks the view up again before resetting it. The title is
                    // blanked only when it shows a real track name; the "no track" text is left in
                    // place.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseVisibility(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows through the adapter, so row indicators
                // follow the new state; recyclerView is the view found in onCreate.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev546104.app954999.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the same units as the seek bar maximum, which
                    // updatePlaybackUi sets from audioService.getDuration, and TimeFormat turns it
                    // into the label text.
                    int position = intent.getIntExtra("net.mivorio.dev546104.app954999.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("net.mivorio.dev546104.app954999.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nameStr = intent.getStringExtra("net.mivorio.dev546104.app954999.extra.NOW_PLAYING_TEXT");
                // A null or empty title becomes the "no track" string. A non-empty title is
                // blanked when the service is Stopped and a real title is already shown, matching
                // the Stopped case above; for example, a stopped service sending "Song B" while
                // "Song A" is shown leaves the title empty.
                if (nameStr == null || nameStr.length() == 0) {
                    nameStr = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getState();
                        // If currently stopped
                        if (state == AudioService.PlaybackState.Stopped) {
                            // If previous title was non-blank
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)) ) {
                                // Set blank temporarily
                                nameStr = "";
                            }
                        }
                    }
                }
                setTrackTitle(nameStr);
            } else if ("net.mivorio.dev546104.app954999.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev546104.app954999.broadcast.ERROR".equals(action)) {
                // Errors reuse the title line as the message area; a broadcast without a message
                // extra changes nothing.
                String message = intent.getStringExtra("net.mivorio.dev546104.app954999.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Receives the results of load, expand and save requests sent to Audio515969_PlaylistManager.
     * The manager passes the playlist object through its static getCurrentPlaylist, not through the
     * intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // PLAYLIST_LOADED: the saved list was read; it replaces the current list, takes the
            // stored shuffle and repeat modes, goes to the service, is redrawn and is saved back
            // with those modes.
            if ("net.mivorio.dev546104.app954999.Audio515969.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the field is replaced, because isSameAs must compare the
                // service's list with the list this activity held until now; true when the service
                // has no list or is already holding ours.
                boolean replacingCurrent = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // The modes come from preferences first, so the user's last choices win over
                // whatever modes the loaded file carried; they are read before the assignment
                // because the fallbacks in getRepeatMode and getShuffleMode read the playlist
                // field.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio515969_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // updateServicePlaylist may carry the service's current track over into the
                    // new list before handing it over; when the service was holding our list or
                    // none, the list is then set again below with the start index reset to 0.
                    updateServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the list back through the manager so the modes just applied are
                    // stored with it.
                    savePlaylistFile();

                    if (replacingCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();

                    // A service that was already paused on our list sends no new Paused broadcast,
                    // so the blink that the Paused case would start is started here instead.
                    if ( audioService != null && isPlayingPlaylist()) {
                        if ( audioService.getState() == AudioService.PlaybackState.Paused ) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("net.mivorio.dev546104.app954999.Audio515969.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // PLAYLIST_NOT_LOADED: there was no usable saved list, so the list is rebuilt from
                // the resource arrays; expandPlaylist also shows the refresh progress.
                expandPlaylist();
            } else if ("net.mivorio.dev546104.app954999.Audio515969.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // PLAYLIST_EXPANDED follows the same steps as PLAYLIST_LOADED except the save,
                // since expandPlaylist already asked the manager to save after expanding, and it
                // ends by hiding the refresh progress that expandPlaylist showed.
                boolean replacingCurrent = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio515969_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (replacingCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Hidden even when the manager returned no list, so the progress indicator does
                // not stay up after a failed expand.
                hideRefreshAction();
            } else if ("net.mivorio.dev546104.app954999.Audio515969.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev546104.app954999.Audio515969.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status is sent as a PlaylistStatus constant name; only ERROR_EXPANDING needs
                // handling here, because it is the one error that leaves the refresh progress
                // showing.
                String statusName = intent.getStringExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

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
     * Background pass that brings each cache entry of the playlist in line with the files on disk
     * and with the service's playback state, returning true when any entry changed so the list can
     * be redrawn. The activity field must be assigned before execute, because doInBackground reads
     * everything through it.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio515969 activity;

        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean updated = false;

            // Needs both a playlist and a bound cache service; without them nothing is reconciled
            // and false is returned.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheAvailable = CachePrefs.isStorageAvailable();
                boolean downloadQueuedItems = CachePrefs.isAutoDownloadEnabled();

                /**
                 * Are we playing our playlist?
                 */
                if (activity.audioService != null) {
                    // Only the service's current item counts as playing when the service is
                    // holding our list; otherwise AudioItem.empty() is what each item is compared
                    // with.
                    boolean usingOurPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    /**
                     * Get the currently-playing item if it's in our playlist,
                     * and update its state appropriately.
                     */
                    AudioItem currentItem = null;
                    if (usingOurPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    int playlistCount = activity.playlist.size();
                    for (int i = 0; i < playlistCount; ++i) {
                        // Checked once per item so that cancel(true) from onStop ends the pass
                        // early instead of finishing the whole list.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);

                            /**
                             * If file is present, update cache state.
                             */
                            if (activity.audioCacheService.isItemPresent(itemUri)) {
                                CacheItem file = activity.audioCacheService.getItem(itemUri);

                                // A pinned entry is unpinned when storage is unavailable or its
                                // file is missing. An unpinned DOWNLOADED entry is pinned when its
                                // file exists and otherwise reset to NONE; for example, a
                                // DOWNLOADED entry whose file was deleted becomes NONE and sets
                                // updated to true.
                                if (file.pinned) {
                                    if ( !(cacheAvailable && activity.isCachedFileAvailable(file.fileName))) {
                                        activity.audioCacheService.setItemPinned(itemUri, false);
                                        updated = true;
                                    }
                                } else {
                                    if (file.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (cacheAvailable && activity.isCachedFileAvailable(file.fileName)) {
                                            activity.audioCacheService.setItemPinned(itemUri, true);
                                        } else {
                                            activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = file.state;

                                /**
                                 * If queued items are being downloaded, start downloading them.
                                 */
                                if ( downloadQueuedItems && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable()) {
                                        if ( ! item.type.isLiveStream() ) {
                                            activity.audioCacheService.downloadFile(item.uri);
                                        }
                                    }

                                /**
                                 * If current state is not correct, change it.
                                 */
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!usingOurPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // The current item of our list gets STREAMING or PLAYING while the
                            // service plays and PAUSED while it is paused; in any other service
                            // state its cache state is left as it is.
                            if (usingOurPlaylist && isCurrentItem) {
                                if ( activity.audioService.isPlaying() ) {
                                    if ( activity.audioService.isStreaming() ) {
                                        activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if ( activity.audioService.isPaused() ) {
                                    activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service there is no current item, so only the pin and
                    // DOWNLOADED reconciliation above is repeated for each item.
                    int playlistCount = activity.playlist.size();
                    for (int i = 0; i < playlistCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            if (activity.audioCacheService.isItemPresent(itemUri)) {
                                CacheItem file = activity.audioCacheService.getItem(itemUri);

                                if (file.pinned) {
                                    if ( !(cacheAvailable && activity.isCachedFileAvailable(file.fileName))) {
                                        activity.audioCacheService.setItemPinned(itemUri, false);
                                        updated = true;
                                    }
                                } else {
                                    if (file.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (cacheAvailable && activity.isCachedFileAvailable(file.fileName)) {
                                            activity.audioCacheService.setItemPinned(itemUri, true);
                                        } else {
                                            activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
            }

            return updated;
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the main thread with the Boolean from doInBackground; the adapter is told to
            // redraw only when something changed and the task was not cancelled.
            boolean updated = (Boolean) result;

            if ( ! isCancelled() ) {
                if (updated &&
                        activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private static boolean defaultEnabled = true;

    /**
     * Shared by all instances; isParentReachable asks it whether a parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * -1 means the color is not resolved yet; onCreate then fills it from AppColors, and the share
     * actions pass it to AppColors.getLabel.
     */
    int themeColor;

    private int toolbarColor;

    /**
     * Mirrors the text last given to setTrackTitle, even when the view is missing; several places
     * compare it with the "no track" string to decide whether a title may be replaced, and it is
     * saved in the instance state.
     */
    private String statusText;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType audioStreamType;
    private View trackInfoView;

    /**
     * Track info
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null while the progress dialog is up, and a
     * restored non-null value makes onCreate treat the activity as not new.
     */
    AudioItem gettingTrackItem;
    TrackInfoTask trackInfoTask;

    /**
     * Holds the uri of the last live stream whose info came back empty, so the info dialog for
     * that stream skips another fetch; volatile because the task listener writes it.
     */
    volatile String lastBadHtml;

    private boolean playlistExpandable;
    /**
     * Asks for track 0 to be played once the list and service are both ready; onCreate resets it
     * and the autoplay code clears it after use.
     */
    private boolean pendingAutoPlay;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item, or null when the menu has not been built or the refresh action was
     * removed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers that refresh progress was requested while no menu item existed, so
     * onCreateOptionsMenu can apply it, and it is saved across recreation.
     */
    private boolean showRefreshProgress;
    private boolean needRefreshAction;
    boolean showingTrackInfo;

    /**
     * Ringtone request code (1 ringtone, 2 notification, 3 alarm) and row index kept across the
     * permission dialogs and activity results; -1 in both means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private Playlist playlist;

    private CacheObserver pendingCacheTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Toast toast;

    private int activeTint;
    private int inactiveTint;

    private boolean serviceBound;
    /**
     * True from bindService until onStop, so onStart does not bind twice while a connection
     * callback is outstanding, and onStop unbinds even if the callback never came.
     */
    private boolean serviceBindPending;

    private boolean showRingtoneOption;
    private boolean showNotificationOption;
    private boolean showAlarmOption;
    private boolean showShareOption;
    private boolean showShareAction;

    private boolean blinkState;
    /**
     * Created in the constructor, so it posts to the thread that builds the activity;
     * showTrackInfo and the progress dialog error path post through it.
     */
    private final Handler handler;
    private int displayRotation;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; the first of
     * onServiceConnected or refreshPlaylistView that finds both list and service ready uses it and
     * resets it.
     */
    private int autoPlayTrackIndex;

    /**
     * Binding callbacks for the audio service; the connection sets the service reference, syncs
     * the service's list with ours and runs any pending autoplay.
     */
    private ServiceConnection audioServiceConnection =
            new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service; if get() yields null the method still
            // updates the controls, and the null checks below skip the list and blink steps.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // After we bind the service, we can update controls on the main thread
            updatePlaybackUi();

            if ( audioService != null && isPlayingPlaylist()) {
                if ( audioService.getState() == AudioService.PlaybackState.Paused ) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }


            /**
             * If our playlist is loaded...
             */
            if (playlist != null && audioService != null) {
                // An empty service is given our list. If it already holds the same list, this
                // activity adopts the service's instance so both share its current index and the
                // adapter shows that instance. A different list is left in the service untouched.
                Playlist servicePlaylist = audioService.getPlaylist();
                if ( servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if ( playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit autoplay index wins over the pending track-0 request; both are
                // cleared after use so a later rebind does not restart playback.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the service reference is kept until onDestroy sets it to
            // null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection =
            new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The cache service is taken from the binder like the audio service, then told which
            // data file to use and given the activity-specific file name through mergeAndDelete.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            String mediaPath = "audio_cache.dat";

            audioCacheService.selectFile(mediaPath);
            audioCacheService.mergeAndDelete("Audio515969_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // Cleared with the binding, since a pending cache task has no service to run against
            // after the disconnect.
            pendingCacheTask = null;
        }
    };

    /**
     * Each tick flips the current time label between visible and invisible, so a paused track
     * shows a blinking time; stopBlinking stops the timer and leaves the label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Updates the seek bar and time label from the service position, then reposts itself every
     * 1000 ms while the service is playing; once playback stops the loop ends, and
     * updatePlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // Get current position
                    int currentPosition = audioService.getPosition();
                    // A position of -1 puts -1 on the seek bar and "0:00" on the label.
                    if ( currentPosition != -1 ) {
                        // Update the seekbar
                        seekBar.setProgress(currentPosition);
                        // Update the label on the handler
                        setCurrentTimeText(TimeFormat.format(currentPosition));
                    } else {
                        // Update the seekbar
                        seekBar.setProgress(currentPosition);
                        // Update the label on the handler
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Post again in 1 second
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Sets the starting state: nothing pending, the share, ringtone, notification and alarm
     * options on, both tints equal until applyThemeColors runs, and -1 for the rotation and
     * autoplay index meaning not yet known.
     */
    public Audio515969() {
        themeColor = -1;
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
        audioStreamType = PlayerType.STREAM;
        toast = null;
        activeTint = 0xdfffffff;
        inactiveTint = 0xdfffffff;
        serviceBound = false;
        serviceBindPending = false;
        showRingtoneOption = true;
        showNotificationOption = true;
        showAlarmOption = true;
        showShareOption = true;
        showShareAction = true;

        blinkState = false;
        handler = new Handler();

        displayRotation = -1;
        autoPlayTrackIndex = -1;
    }

    /**
     * Builds the share text for one track: the title with a parenthesized artist, album and year
     * for whichever of those are non-empty, then the item uri when it has a web URL, all placed
     * into the listening_to string. With title "Song", artist "A" and no album or year the middle
     * part is "Song (A)"; with no title the uri alone is used, and with neither the string gets an
     * empty argument.
     */
    private String buildNowPlayingText(AudioItem item) {
        String songInfo = "";

        if (item != null) {
            String itemTitle = item.title;

            if (itemTitle != null && itemTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    itemTitle += " (";
                    if (hasArtist) {
                        itemTitle += artist;
                        if (hasAlbum) {
                            itemTitle += ", ";
                            itemTitle += album;
                        }
                        if (hasYear) {
                            itemTitle += ", ";
                            itemTitle += year;
                        }
                    } else if (hasAlbum) {
                        itemTitle += album;
                        if (hasYear) {
                            itemTitle += ", ";
                            itemTitle += year;
                        }
                    } else {
                        itemTitle += year;
                    }
                    itemTitle += ")";
                }

                if (item.hasWebUrl()) {
                    if (itemTitle.length() > 0) {
                        itemTitle += " ";
                    }
                    itemTitle += item.uri;
                }
                songInfo = itemTitle;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    songInfo = item.uri;
                }
            }
        }

        return getString(R.string.listening_to,
                songInfo);
    }

    /**
     * Second step of the ringtone flow: stores the request and, if external storage write is not
     * granted, asks for it (after an explanation dialog when Android advises one) with the same
     * request code so onRequestPermissionsResult can finish the job; when already granted it sets
     * the sound at once.
     */
    private void setRingtoneWithPermission(int requestCode, int itemPosition) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = itemPosition;

        int permissionCheck = ContextCompat.checkSelfPermission(
                this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        /**
         * If we don't have permission...
         */
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK asks for the permission using the stored code; Cancel and any
                                // other button drop the pending request. The default case sits
                                // before BUTTON_NEGATIVE, but case order does not matter because
                                // each case ends in break.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio515969.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Request codes map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm; any
            // other code sets nothing, and the pending request is cleared either way.
            switch (requestCode) {
                case 1:
                    setItemAsRingtone(itemPosition, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setItemAsRingtone(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setItemAsRingtone(itemPosition, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the manager to read the playlist file, passing maxAge in milliseconds; the answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at PlaylistManagerReceiver. Callers pass
     * 86,400,000 (24 hours) or 0.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("net.mivorio.dev546104.app954999.Audio515969.PlaylistManager.action.LOAD",
                null, this, Audio515969_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.FILENAME", "Audio515969_playlist.json");
        intent.putExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument, while
     * cancelListener covers back or outside touches, so every dismissal path can clear pending
     * state.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Called from the info task listeners with the fetched stream info, or null for non-stream
     * tracks. It clears the task and item, then on the handler thread removes the progress dialog,
     * fills the track info fields and shows the info dialog, which onPrepareDialog fills from
     * those fields.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo stationInfo) {
        /**
         * Dialogs must be displayed on the main thread.
         */
        trackInfoTask = null;
        gettingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(MUSIC_PROGRESS_DIALOG);

                    String trackInfo = "";
                    // Stream info is compared with StreamInfo.empty() by reference, the same way
                    // the live-stream listener marks an empty result. When there is info, a song
                    // title is added under the station title after a blank line, e.g. "Station",
                    // an empty line, then "Song".
                    if (stationInfo != null && stationInfo != StreamInfo.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        String sep = lineSep + lineSep;

                        if ( stationInfo.getSongTitle().length() > 0) {
                            String trackTitle = stationInfo.getSongTitle();
                            trackInfoTitle = item.title + sep + trackTitle;
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A status of 0 is shown as offline, and any other value as online.
                        String status = getString( stationInfo.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);
                        String currentListeners = getString(R.string.metadata_current_listeners,
                                stationInfo.currentListeners, stationInfo.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners,
                                stationInfo.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners,
                                stationInfo.maxListeners);
                        String bitRate = getString(R.string.metadata_bitrate,
                                stationInfo.bitrate);
                        trackInfo = status + lineSep +
                                currentListeners + lineSep +
                                peakListeners + lineSep +
                                maxListeners + lineSep +
                                bitRate;
                    } else {
                        trackInfoTitle = item.title;
                    }

                    // Artist, album and year are reset so the dialog does not keep values from an
                    // earlier track; the stream lines go into the shoutcast section.
                    trackInfoShoutcast = trackInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The fields must be set before showDialog, because onPrepareDialog reads them
                    // when the dialog is shown.
                    showDialog(MUSIC_INFO_DIALOG);

                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null uri other than the last one whose stream info came back empty; null
     * always gives false.
     */
    private boolean isDifferentFromLastHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * True only with a bound cache service, a non-empty file name, and a file existing at the path
     * the cache service gives for that name.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * First step of the ringtone flow on devices where writing system settings needs a grant:
     * stores the request and, on OK, opens the system write-settings screen for this package with
     * request code 50, which onActivityResult handles by resuming the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:net.mivorio.dev546104.app954999"));
                            startActivityForResult(intent, 50);
                            break;

                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Keeps one Toast object and resets its text, so a new message replaces the one on screen
     * instead of queuing; null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Passes the loaded playlist to the service, keeping the service's current track.
     */
    private void updateServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Compares the service's list with the playlist field, which the receiver callers
                // have already set to loadedPlaylist. When the two do not match but are the same
                // list, the current track is carried over; a different list returns early, and the
                // service then keeps its own list.
                if ( ! servicePlaylist.matches(playlist)) {
                    // Only update current item if service is
                    // playing our playlist
                    if ( ! servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }

                    // The service's current index is kept if it still points at the item being
                    // played; otherwise the item is looked up in the loaded list by item, then by
                    // uri. For example, a track at index 3 of the old list that sits at index 5 of
                    // the loaded list makes 5 the current index.
                    int currentItem = servicePlaylist.getCurrentIndex();
                    if (currentItem == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentItem), audioService.getCurrentItem())) {
                        AudioItem currentPlayingItem = audioService.getCurrentItem();
                        if ( currentPlayingItem != null ) {
                            currentItem = loadedPlaylist.indexOf(currentPlayingItem);
                            if ( currentItem == -1 ) {
                                currentItem = loadedPlaylist.indexOfUri(currentPlayingItem.uri);
                            }
                        } else {
                            currentItem = -1;
                        }
                    }

                    if (loadedPlaylist.isValidIndex(currentItem)) {
                        loadedPlaylist.setCurrentIndex(currentItem);
                    }
                }
                // The service's state is copied onto the list because saveListState later persists
                // playlist.playbackState.name(), which needs a value.
                loadedPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * SEQUENTIAL and any other value reset the icon and use the inactive tint; SHUFFLE keeps the
     * current icon and only switches to the active tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleValue) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleValue) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and unknown values show the plain repeat icon with the inactive tint; ONE_TRACK shows
     * the repeat-one icon and ALL_TRACKS the plain icon, both ending with the active tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeAttrs.resolveColor(
                            this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The activity list is reshuffled on every switch to SHUFFLE. The service list is reshuffled
     * only if there is no activity list, or if hasSameOrder reports that its order differs from
     * ours.
     */
    private void setShuffleMode(Playlist.ShuffleMode value, String successText) {
        /**
         * Set on the active list, if there is one.
         */
        if (playlist != null) {
            playlist.shuffleMode = value;
            if (value == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        /**
         * Set it on the service list.
         */
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = value;
            if (value == Playlist.ShuffleMode.SHUFFLE) {
                if ( playlist != null ) {
                    if ( servicePlaylist.hasSameOrder(playlist) == false) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(value);

        /**
         * Save the setting.
         */
        SharedPreferences settings = getAppPreferences();
        if (settings != null) {
            SharedPreferences.Editor ed = settings.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", value.name());
                ed.commit();
            }
        }

        // The menu path passes null and so shows no toast; the shuffle button passes the on or off
        // message.
        if (successText != null && successText.length() > 0) {
            showToast(successText);
        }
    }

    /**
     * Sets the repeat mode on the service even when it is playing another list, then on our list,
     * the icon and the REPEAT_MODE preference, and shows successText if non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode value, String successText) {
        if (audioService != null) {
            audioService.setRepeatMode(value);
        }

        /**
         * Update active list, if we have one.
         */
        if (playlist != null) {
            playlist.repeatMode = value;
        }

        updateRepeatIcon(value);

        /**
         * Save the setting.
         */
        SharedPreferences settings = getAppPreferences();
        if (settings != null) {
            SharedPreferences.Editor ed = settings.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", value.name());
                ed.commit();
            }
        }

        if (successText != null && successText.length() > 0) {
            showToast(successText);
        }
    }

    /**
     * Shows exactly one of play and pause. A true argument shows pause only while the service
     * plays our list; for example, true while the service plays another screen's list still shows
     * play.
     */
    private void updatePlayPauseVisibility(boolean playing) {
        boolean showPause = playing;

        if (playing) {
            showPause = isPlayingPlaylist();
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A color of -1 takes the active tint from the toolbar theme's primary text color; any other
     * value is used as the active tint. The inactive tint is the theme's secondary text color for
     * that active tint, or equals it when the theme attribute is missing; play, pause, previous,
     * next and the time and title texts get the active tint, and shuffle and repeat start inactive
     * until their update methods re-tint them.
     */
    private void applyThemeColors(int color) {
        int themeStyle;

        if (color == -1) {
            // If the toolbar_theme attribute resolves to 0, activeTint keeps its previous value.
            themeStyle = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeStyle != 0) {
                activeTint = ThemeAttrs.getPrimaryTextColor(ThemeAttrs.wrapContext(this, themeStyle));
            }
        } else {
            activeTint = color;
        }

        inactiveTint = activeTint;
        themeStyle = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeStyle != 0) {
            inactiveTint = ThemeAttrs.getSecondaryTextColor(ThemeAttrs.wrapContext(this, themeStyle), activeTint);
        }

        ImageView buttonIcon;

        buttonIcon = (ImageView) findViewById(R.id.play);
        if (buttonIcon != null) {
            buttonIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        buttonIcon = (ImageView) findViewById(R.id.pause);
        if (buttonIcon != null) {
            buttonIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        TextView buttonText;

        buttonText = (TextView) findViewById(R.id.track_title);
        if (buttonText != null) {
            buttonText.setTextColor(activeTint);
        }
        buttonText = (TextView) findViewById(R.id.time_current);
        if (buttonText != null) {
            buttonText.setTextColor(activeTint);
        }

        buttonIcon = (ImageView) findViewById(R.id.prev);
        if (buttonIcon != null) {
            buttonIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        buttonIcon = (ImageView) findViewById(R.id.next);
        if (buttonIcon != null) {
            buttonIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        buttonIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (buttonIcon != null) {
            buttonIcon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        buttonIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (buttonIcon != null) {
            buttonIcon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        buttonText = (TextView) findViewById(R.id.time_total);
        if (buttonText != null) {
            buttonText.setTextColor(activeTint);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the position is valid,
     * the item is not a live stream and, for TYPE_RINGTONE only, the device has a phone; each
     * failure shows its own toast. On success the work goes to SetRingtoneService with the item,
     * the list folder and the type.
     */
    private void setItemAsRingtone(int position, int ringtoneType) {
        /**
         * If we have storage...
         */
        boolean saveToFile = isExternalStorageMounted();
        if (saveToFile) {
            /**
             * Make sure we have a playlist....
             */
            if (playlist != null) {
                AudioItem item = null;
                /**
                 * Make sure the requested position is within bounds.
                 */
                if (playlist.isValidIndex(position)) {
                    // Get the item
                    item = playlist.getItem(position);
                }
                /**
                 * If we were able to get the item...
                 */
                if (item != null) {
                    /**
                     * Don't set a live stream as a ringtone.
                     */
                    if ( item.type.isLiveStream() ) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev546104.app954999.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev546104.app954999.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev546104.app954999.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String timeString) {
        if ( totalTimeView == null ) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Makes trackIndex current, fetches the item through the adapter, gives the service our list
     * and sends its play action with TRACK_INDEX. If the adapter or item is missing, or the
     * service is not connected yet, nothing is sent.
     */
    private void playTrackAt(int trackIndex) {
        if ( playlist != null ) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("net.mivorio.dev546104.app954999.extra.TRACK_INDEX", trackIndex);

                startService(intent);

                /**
                 * Look the title view up again on the next update.
                 */
                trackTitleView = null;

                /**
                 * Bind the service if it hasn't yet been done.
                 */
                if (!serviceBound) {
                    serviceBindPending = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    private void setCurrentTimeText(String timeString) {
        if ( currentTimeView == null ) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Returns "audio_event", the lowercased "Audio" plus "_event".
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws
     * IllegalArgumentException, so callers pass only those three constants.
     */
    private String getRingtoneTypeName(int type) {
        int resourceId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resourceId);
    }

    /**
     * statusText is updated even when the view cannot be found, so checks against it and the saved
     * instance state follow the intended title.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if ( trackTitleView == null ) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * The seed playlist is passed through the manager's static setCurrentPlaylist before the service
     * starts, so the service can find it. The resource arrays list the tracks to expand, and
     * SAVE_AFTER_EXPANDING has the result written to the playlist file.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev546104.app954999.Audio515969.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio515969_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Audio515969/playlist_0";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();

        // The seed list must be set before startService, because the manager finds it through the
        // static getter rather than the intent.
        Audio515969_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio515969_track_files);
        intent.putExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio515969_track_titles);
        intent.putExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio515969_track_descriptions);
        intent.putExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio515969_track_types);
        intent.putExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.FILENAME", "Audio515969_playlist.json");
        intent.putExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Progress is shown after the request starts; PLAYLIST_EXPANDED or an ERROR_EXPANDING
        // broadcast hides it again.
        showRefreshAction();
    }

    /**
     * Creates the adapter on first call, passing this activity as context and both row listeners,
     * or hands the new list to the existing adapter; it then restores the saved scroll position
     * and runs any pending autoplay.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if ( recyclerView.getAdapter() == null ) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this,
                    playlist, R.layout.audio_list_row_audio515969));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        /**
         * Scroll to the position we were viewing last time.
         */
        restoreListIndex();

        // Autoplay starts only when the service is stopped, or paused on another list, so a paused
        // track of this list is not restarted. For example, with the service paused on our list,
        // the "AutoPlayTrack" index is dropped without playing. The flags are cleared either way.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean usingServiceList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !usingServiceList)) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                pendingAutoPlay = false;

            } else if (pendingAutoPlay) {
                boolean usingServiceList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !usingServiceList)) {
                    playTrackAt(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    private SharedPreferences getAppPreferences() {
        // The fixed file name holds the shuffle and repeat settings.
        return getSharedPreferences("net.mivorio.dev546104.app954999.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved preference comes first and defaults to OFF when the key is absent, so the playlist
     * and service fallbacks apply only when no preferences object is returned. A stored name that
     * is not a RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Works like getRepeatMode: the saved PLAYLIST_MODE value comes first with SEQUENTIAL as the
     * default, and a stored name that is not a constant throws in valueOf.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getAppPreferences();
        if (settings != null) {
            String modeName = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getAppPreferences();
        if (settings != null) {
            String modeName = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }

        return shuffleMode;
    }

    /**
     * Reads the activity's own preferences, separate from the shared mode file, and scrolls to the
     * row index that saveListState stored, 0 when none.
     */
    private void restoreListIndex() {
        int listIndex = 0;
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row (NO_POSITION becomes 0) and, with a playlist, its
     * playback state name and current index; nothing is written until the layout manager exists.
     */
    private void saveListState() {
        int listIndex = 0;
        if ( layoutManager != null ) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if ( listIndex == RecyclerView.NO_POSITION ) {
                listIndex = 0;
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor ed = settings.edit();
                if (ed != null) {
                    ed.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        // playbackState must be non-null here, because name() is called on it.
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    ed.commit();
                }
            }
        }
    }

    /**
     * True only with a connected service and a loaded list that isSameAs reports equal to the
     * service's list; most control paths check this before acting on the service.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * From API 23 on, writing system settings needs the separate WRITE_SETTINGS grant, which
     * Settings.System.canWrite reports; older versions grant it with the manifest.
     */
    private boolean canWriteSettings() {
        boolean canWrite = false;

        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }

        return canWrite;
    }

    /**
     * A device whose phone type is PHONE_TYPE_NONE has no phone, so ringtone choices are hidden or
     * refused; when no TelephonyManager is returned the phone is assumed present.
     */
    private boolean hasPhoneService() {
        boolean hasService = true;

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasService = false;
        }

        return hasService;
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount or any other state returns false.
     */
    private static boolean isExternalStorageMounted() {
        boolean mounted = false;
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            mounted = true;
        }

        return mounted;
    }

    /**
     * With a menu item the progress view is set at once and the flag cleared; without one, the
     * flag asks onCreateOptionsMenu to show it later.
     */
    private void showRefreshAction() {
        boolean canShowProgress = true;

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            canShowProgress = false;
        }
        showRefreshProgress = canShowProgress;
    }

    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        showRefreshProgress = false;
    }

    /**
     * Looks the seek bar up again on each call, because onStop clears the field. While the service
     * plays our list it enables seeking and, if a track is loaded, sets the maximum, position,
     * time labels and maybe the title, then starts the one-second progress loop when playing.
     * Otherwise every control is reset to the empty "no track" state.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {

            /**
             * If connected to the service, with a track object...
             */
            if (audioService != null && isPlayingPlaylist()) {
                /**
                 *  Enable the seek bar
                 */
                seekBar.setEnabled(true);

                /**
                 * If the track is loaded...
                 */
                if ( audioService.hasTrack() ) {
                    /**
                     * Update the total duration
                     */
                    seekBar.setMax(audioService.getDuration());

                    // The service title replaces the shown one only when there is no cached title
                    // view, no text, or only the "no track" text, so a title set by a broadcast or
                    // restored from state is kept.
                    if ( trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        /**
                         * Update the currently playing track title
                         */
                        String nameStr = audioService.getNowPlayingText();
                        setTrackTitle(nameStr);
                    }

                    /**
                     * Get current position
                     */
                    String timeStr;
                    int currentPosition = audioService.getPosition();
                    if ( currentPosition != -1 ) {
                        /**
                         * Update the seekbar
                         */
                        seekBar.setProgress(currentPosition);
                        /**
                         * Update the label on the handler
                         */
                        timeStr = TimeFormat.format(currentPosition);
                    } else {
                        /**
                         * Reset the seekbar
                         */
                        seekBar.setProgress(0);
                        timeStr = "0:00";
                    }
                    setCurrentTimeText(timeStr);

                    int duration = audioService.getDuration();
                    // A duration of -1 shows "0:00" as the total time.
                    timeStr = duration != -1 ? TimeFormat.format(duration) : "0:00";
                    setTotalTimeText(timeStr);


                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                /**
                 * If user does any seeking...
                 */
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(final SeekBar seekBar, int position, boolean fromUser) {
                        /**
                         * Act on seekbar changes from the user only.
                         */
                        if (fromUser) {
                            // Only drags by the user act: the service seeks only while it plays
                            // our list, but the time label follows the thumb whenever the service
                            // is connected.
                            if (audioService != null) {
                                /**
                                 * If we are playing our playlist...
                                 */
                                if (isPlayingPlaylist()) {
                                    /**
                                     * Seek to the new position in our audio track.
                                     */
                                    audioService.seekTo(position);
                                }
                                /**
                                 * Update the label on the handler
                                 */
                                setCurrentTimeText(TimeFormat.format(position));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseVisibility(audioService.isPlaying());

            /**
             * Not connected to the service, or not playing our playlist.
             */
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseVisibility(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The list goes to the manager through its static setter and the SAVE intent names the file;
     * the manager answers with PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("net.mivorio.dev546104.app954999.Audio515969.PlaylistManager.action.SAVE",
                null, this, Audio515969_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.FILENAME", "Audio515969_playlist.json");

        Audio515969_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Nothing happens until the time view has been looked up; otherwise the timer is stopped and
     * the label left visible, since a tick may have hidden it.
     */
    private void stopBlinking() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Each menu entry uses its group id for the action and its item id for the row position, which
     * onContextItemSelected reads back: 6 track info (only for a non-null item), 1 ringtone (only
     * with a phone), 2 notification, 3 alarm, 4 share. An invalid position or missing playlist
     * adds nothing.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);

                    // Define the context menu items
                    if (item != null) {
                        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                    }
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (showRingtoneOption && hasPhoneService()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (showNotificationOption) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (showAlarmOption) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (showShareOption) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio515969_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor(){
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the return from the write-settings screen; with the grant in place the
     * stored request resumes through setRingtoneWithPermission, which then checks storage
     * permission, and without it the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 &&
                        pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if ( v != null ) {
            int viewId = v.getId();

            // Play gives the service our list and plays its current index, or index 0 when there
            // is no list; with no connected service nothing happens.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("net.mivorio.dev546104.app954999.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("net.mivorio.dev546104.app954999.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventKey();
                    getActivityTitleForAnalytics();
                }

            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    /**
                     * Send pause intent.
                     */
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    /**
                     * Send stop intent.
                     */
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (viewId == R.id.prev) {
                /**
                 * If we are playing our playlist...
                 */
                if (isPlayingPlaylist()) {
                    /**
                     * Send prev intent.
                     */
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    /**
                     * If we have a playlist...
                     */
                    if (playlist != null) {
                        playlist.previous();

                        /**
                         * Update the playlist to reflect new current track.
                         */
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        /**
                         * If we don't have a playlist...
                         */
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                /**
                 * If we are playing our playlist...
                 */
                if (isPlayingPlaylist()) {
                    /**
                     * Send next intent.
                     */
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    /**
                     * If we have a playlist...
                     */
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);

                        /**
                         * Update the playlist to reflect new current track.
                         */
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        /**
                         * If we don't have a playlist...
                         */
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            /**
             * Shuffle button
             */
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes, reading the current mode through
                // getShuffleMode so the saved preference decides.
                Playlist.ShuffleMode shuffleValue = getShuffleMode();
                /**
                 * If not shuffled, set to shuffle.
                 */
                if (shuffleValue == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            /**
             * Repeat button
             */
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each new
                // mode.
                Playlist.RepeatMode repeatValue = getRepeatMode();
                switch (repeatValue) {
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
        }
    }

    /**
     * The menu item id is the row index and the group id the action; an item id of -1 goes to the
     * superclass. Groups 1 to 3 first check the write-settings grant, then storage permission
     * through setRingtoneWithPermission.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean valueHandled = true;

        final int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1:
                if ( showRingtoneOption ) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(1, index);
                    } else {
                        setRingtoneWithPermission(1, index);
                    }
                }
                break;

            case 2:
                if ( showNotificationOption ) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(2, index);
                    } else {
                        setRingtoneWithPermission(2, index);
                    }
                }
                break;

            case 3:
                if ( showAlarmOption ) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(3, index);
                    } else {
                        setRingtoneWithPermission(3, index);
                    }
                }
                break;

            case 4:
                if ( showShareOption ) {
                    Intent shareIntent = null;
                    if ( playlist != null ) {
                        AudioItem track = playlist.getItem(index);
                        if ( track != null ) {
                            String nowPlayingText = buildNowPlayingText(track);

                            // buildNowPlayingText wraps its result in the listening_to string, so
                            // the label fallback is used only if that result is empty.
                            if ( nowPlayingText.length() == 0 ) {
                                nowPlayingText = getString(R.string.listening_to, AppColors.getLabel(this, themeColor));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if ( shareIntent != null ) {
                        startActivity(shareIntent);
                    }
                }
                break;

            case 6: {
                Playlist activePlaylist = playlist;
                if ( activePlaylist != null ) {
                    AudioItem itemToShow = activePlaylist.getItem(index);
                    if (itemToShow != null) {
                        gettingTrackItem = itemToShow;
                        // The progress dialog's onPrepareDialog starts the info fetch for
                        // gettingTrackItem, so the item must be set before showDialog.
                        showDialog(MUSIC_PROGRESS_DIALOG);
                    }
                }
                break;
            }

            /**
             * Start downloading the file
             */
            case 11:
            case 12:
                if ( playlist != null ) {
                    AudioItem track = playlist.getItem(index);
                    if ( track != null ) {
                        if (track.isCacheable()) {
                            if ( ! track.type.isLiveStream() ) {
                                if ( item.getGroupId() == 11 ) {
                                    // IdGenerator supplies fresh request codes, so the playback
                                    // and load PendingIntents made here do not collide with
                                    // earlier ones, since PendingIntents built from equal intents
                                    // and the same code are reused.
                                    int requestCode = IdGenerator.next();
                                    Playlist itemPlaylist = playlist;
                                    String itemTitle = track.title;
                                    // The play intent carries the row index, the list id, the
                                    // manager's action prefix, the title when non-empty and a
                                    // PendingIntent that loads the saved playlist, so it holds
                                    // what is needed to start this track later without this
                                    // activity.
                                    Intent playIntent = new Intent("net.mivorio.dev546104.app954999.audio.action.PLAY", null, this, AudioService.class);
                                    playIntent.putExtra("net.mivorio.dev546104.app954999.extra.TRACK_INDEX", index);
                                    playIntent.putExtra("net.mivorio.dev546104.app954999.extra.PLAYER_TYPE", 0);
                                    if (itemPlaylist != null) {
                                        playIntent.putExtra("net.mivorio.dev546104.app954999.extra.PLAYLIST_ID", itemPlaylist.id);
                                    }
                                    playIntent.putExtra("net.mivorio.dev546104.app954999.extra.PLAYLIST_MANAGER_PREFIX", Audio515969_PlaylistManager.getActionPrefix());

                                    if ( itemTitle != null && !itemTitle.isEmpty()) {
                                        playIntent.putExtra("net.mivorio.dev546104.app954999.extra.TITLE", itemTitle);
                                    }
                                    Intent playlistLoadIntent = Audio515969_PlaylistManager.buildLoadIntent(this, "Audio515969_playlist.json");
                                    playIntent.putExtra("net.mivorio.dev546104.app954999.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));

                                    // With a bound cache service the download is requested
                                    // directly with the autoplay PendingIntent; otherwise a
                                    // DOWNLOAD intent with AUTOPLAY true and the same
                                    // PendingIntent starts the cache service. Group 12 below does
                                    // the same without autoplay.
                                    PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                    if (autoplayIntent != null) {
                                        if (audioCacheService != null) {
                                            audioCacheService.downloadWithOptions(track.uri, false, true, autoplayIntent);
                                        } else {
                                            Intent cacheIntent = new Intent("net.mivorio.dev546104.app954999.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            cacheIntent.putExtra("net.mivorio.dev546104.app954999.extra.FROM_URI", track.uri);
                                            cacheIntent.putExtra("net.mivorio.dev546104.app954999.extra.AUTOPLAY", true);
                                            cacheIntent.putExtra("net.mivorio.dev546104.app954999.extra.AUTOPLAY_INTENT", autoplayIntent);
                                            startService(cacheIntent);
                                        }

                                        getEventKey();
                                        getActivityTitleForAnalytics();
                                    } else {
                                        Toast.makeText(this,
                                                R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    if (audioCacheService != null) {
                                        audioCacheService.downloadFile(track.uri);
                                    } else {
                                        Intent cacheIntent = new Intent("net.mivorio.dev546104.app954999.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("net.mivorio.dev546104.app954999.extra.FROM_URI", track.uri);
                                        cacheIntent.putExtra("net.mivorio.dev546104.app954999.extra.AUTOPLAY", false);
                                        startService(cacheIntent);
                                    }
                                }
                            }
                        }
                    }
                }
                break;

            case 13:
                if ( playlist != null && audioCacheService != null ) {
                    AudioItem track = playlist.getItem(index);
                    if ( track != null ) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;

            case 14:
            case 15:
                playTrackAt(index);
                getEventKey();
                getActivityTitleForAnalytics();
                break;

            case 16: {
                if ( audioService != null && playlist != null ) {
                    // Pause, stop and the rewind below act only when the service holds our list
                    // and the row is the current track; otherwise the request does nothing.
                    boolean modifyAudioService = playlist.isSameAs(audioService.getPlaylist());
                    modifyAudioService = modifyAudioService && playlist.isCurrentIndex(index);
                    if ( modifyAudioService ) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            }

            case 17: {
                if ( audioService != null && playlist != null ) {
                    boolean modifyAudioService = playlist.isSameAs(audioService.getPlaylist());
                    modifyAudioService = modifyAudioService && playlist.isCurrentIndex(index);
                    if ( modifyAudioService ) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            }

            /**
             * Set as stopped, if it's playing, and also remove from cache.
             */
            case 18:
                // For the current track of our list the service rewinds to 0 and the cache entry
                // size is set to 0; for any other row only the size is set; the rows are redrawn
                // when anything changed.
                if ( audioService != null && playlist != null ) {
                    boolean updateCacheView = false;
                    boolean modifyAudioService = playlist.isSameAs(audioService.getPlaylist());
                    modifyAudioService = modifyAudioService && playlist.isCurrentIndex(index);
                    if ( modifyAudioService ) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        updateCacheView = true;

                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(index), 0);
                        }
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(index), 0);
                            updateCacheView = true;
                        }
                    }

                    if (updateCacheView) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;

            // Deletes the cached file directly through a bound cache service, or by starting it
            // with a DELETE intent.
            case 19:
                if ( playlist != null ) {
                    AudioItem track = playlist.getItem(index);
                    if ( track != null ) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(track.uri);
                        } else {
                            Intent cacheIntent = new Intent("net.mivorio.dev546104.app954999.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("net.mivorio.dev546104.app954999.extra.FROM_URI", track.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            default:
                valueHandled = super.onContextItemSelected(item);
                break;
        }

        return valueHandled;
    }

    /**
     * Order matters: the controls stub is inflated before the buttons are looked up, the recycler
     * and layout manager exist before any refreshPlaylistView, and saved state is restored before
     * deciding whether to load the list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio515969_activity_title);

        // Inflating replaces the stub with the music controls layout; NO_ID keeps the layout's own
        // root id, which onToolbarSwatchReady later finds as R.id.music_controls.
        ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
        if ( musicStub != null ) {
            musicStub.setLayoutResource(R.layout.music_controls);
            musicStub.setInflatedId(ViewStub.NO_ID);
            if ( musicStub.inflate() == null ) {
                musicStub.setVisibility(View.GONE);
            }
        }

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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if ( themeColor == -1 ) {
            themeColor = AppColors.getColor(this);
        }

        boolean trackInfoDisplayed = false;

        // Restores the track info fields, title and refresh flags that onSaveInstanceState wrote,
        // using the same keys.
        if (savedInstanceState != null) {
            /**
             * Restore the user interface in its current state
             */
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) {
                trackInfoDisplayed = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if ( statusText != null ) {
                setTrackTitle(statusText);
            }
            showRefreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            /**
             * Get start options.
             */
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // When the manager is already loading or expanding, no new request is sent; the result
        // still arrives through PlaylistManagerReceiver once onStart registers it.
        boolean managerAvailable = Audio515969_PlaylistManager.isLoadingOrExpanding(this);
        if ( managerAvailable == false ) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio515969_track_types, R.array.Audio515969_track_files);
            // Load any previously expanded playlist
            if ( playlistExpandable) {
                needRefreshAction = true;
                boolean isNew = !showingTrackInfo && !trackInfoDisplayed;
                // A fresh start accepts a saved list up to 86,400,000 ms (24 hours) old, while
                // recreation with track info showing or being fetched passes 0.
                long maxAge = isNew ? (1000 * 60 * 60 * 24) : 0;
                loadPlaylist(maxAge);
            } else {
                // Use music list for all files
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Audio515969/playlist_0";
                builder = builder.addTracks(this,
                        R.array.Audio515969_track_files,
                        R.array.Audio515969_track_titles,
                        R.array.Audio515969_track_descriptions,
                        R.array.Audio515969_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = this.getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio515969_track_types, R.array.Audio515969_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio515969_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Makes the volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAdInto(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdOptions.AdPosition.CONTENT);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    /**
     * The managed-dialog API calls this once per id and keeps the dialog until removeDialog, while
     * onPrepareDialog runs on every show. Dismissing the info dialog by OK or cancel clears
     * showingTrackInfo so it is not rebuilt after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case MUSIC_INFO_DIALOG:
                /**
                 * Track info dialog.
                 */
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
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
                        })
                        .create();
                break;

            case MUSIC_PROGRESS_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling while a fetch runs cancels the task, clears the item and removes the
                // dialog so the next showDialog builds and prepares it afresh.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            gettingTrackItem = null;
                            removeDialog(MUSIC_PROGRESS_DIALOG);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * The share item is forced to an always-shown action with its icon, or removed; the refresh
     * item is kept only when needRefreshAction is set, and any progress requested earlier is
     * applied to it now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean valueToReturn = true;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if ( showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if ( showRefreshProgress ) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        valueToReturn = valueToReturn && super.onCreateOptionsMenu(inflater, menu, false);

        return valueToReturn;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadAdInto(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdOptions.AdPosition.CONTENT);
    }

    /**
     * Cancelling the info task here keeps its listener from posting dialog work for a destroyed
     * activity; the service reference is dropped with it.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean valueHandled = false;

        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                valueHandled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    valueHandled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    valueHandled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    valueHandled = true;
                }
                break;

            // Prefers the service's now-playing title plus the current item's web uri when the
            // service has a track; only when the service has none does it use the list's current
            // item, and finally the listening_to string with the app label.
            case R.id.share: {
                String nowPlayingText = "";
                boolean servicePlaying = false;
                if (audioService != null) {
                    servicePlaying = audioService.hasTrack();
                    if ( servicePlaying ) {
                        String trackTitle = audioService.getNowPlayingText();
                        if (trackTitle != null && trackTitle.length() > 0 &&
                                !trackTitle.equals(getString(R.string.no_track))) {
                            nowPlayingText = getString(R.string.listening_to,
                                    trackTitle);
                        }

                        AudioItem item = audioService.getCurrentItem();
                        if (item != null && item.hasWebUrl()) {
                            if (nowPlayingText.length() > 0) {
                                nowPlayingText += " ";
                            }
                            nowPlayingText += item.uri;
                        }
                    }
                }

                /**
                 * Fall back to the selected track.
                 */
                if (!servicePlaying && nowPlayingText.length() == 0) {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                    }

                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppColors.getLabel(this, themeColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);

                valueHandled = true;
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                valueHandled = true;
                break;

            case R.id.refresh: {
                // The scroll position is saved first, so restoreListIndex returns to it when the
                // expanded list is shown.
                saveListState();
                expandPlaylist();
                valueHandled = true;

                getEventKey();
                getActivityTitleForAnalytics();
            }
        }

        valueHandled = valueHandled || super.onOptionsItemSelected(menuItem);

        return valueHandled;
    }

    /**
     * Saving the list state here keeps the scroll position and current track stored whenever the
     * screen leaves the foreground.
     */
    @Override
    public void onPause() {
        /**
         * Remember the first visible list item.
         */
        super.onPause();

        /**
         * Save the view state.
         */
        saveListState();

        retainingInstance = false;
    }

    /**
     * The info dialog fills each section only when its field is non-empty and hides the heading,
     * line and text otherwise. The progress dialog starts the background fetch for
     * gettingTrackItem, or removes itself when there is no item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case MUSIC_INFO_DIALOG:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        String title;
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title = trackInfoTitle;
                        } else {
                            title = getString(R.string.track_has_no_title);
                        }
                        titleView.setText(title);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // Posted so the scroll runs after the dialog is laid out, restoring
                            // the position saved in onSaveInstanceState.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if ( scrollView != null ) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case MUSIC_PROGRESS_DIALOG: {
                final AudioItem item = gettingTrackItem;
                if (item != null) {
                    // Live streams fetch stream info unless the uri is the last one that returned
                    // nothing, in which case the dialog shows empty info at once; an empty result
                    // is remembered for that uri.
                    if (item.type.isLiveStream()) {
                        /**
                         * Create the task to do the shoutcast extraction
                         */
                        if (isDifferentFromLastHtml(item.uri)) {
                            gettingTrackItem = item;
                            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                                @Override
                                public void onStreamInfo(StreamInfo info) {
                                    if (info == StreamInfo.empty()) {
                                        lastBadHtml = item.uri;
                                    }
                                    showTrackInfo(item, info);
                                }
                            };
                            trackInfoTask = new StreamInfoTask(listener);
                            trackInfoTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        gettingTrackItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onStreamInfo(StreamInfo info) {
                                showTrackInfo(item, null);
                            }
                        };
                        if (item.isAsset()) {
                            /**
                             * The track info task
                             */
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                // Asset uris are relative to the list folder; with folder
                                // "Audio515969/playlist_0" and uri "a.mp3" the path opened is
                                // "Audio515969/playlist_0/a.mp3".
                                String assetPath = item.uri;
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder)) {
                                    assetPath = folder + "/" + assetPath;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();

                                trackInfoTask = null;
                                gettingTrackItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(MUSIC_PROGRESS_DIALOG);
                                        }
                                    });
                                }
                            }
                        } else {
                            /**
                             * The track info task
                             */
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(MUSIC_PROGRESS_DIALOG);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Checks the submenu entries matching the current shuffle and repeat modes each time the menu
     * opens; an unknown repeat mode checks OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ) {
                    shuffleItem = shuffleMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    shuffleItem = shuffleMenu.findItem(R.id.shuffle_mode_on);
                }
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuId;
                switch (repeatMode) {
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;

                    default:
                        menuId = R.id.repeat_mode_off;
                }
                repeatItem = repeatMenu.findItem(menuId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from setRingtoneWithPermission and use the stored row index; the request
     * is cleared afterwards whatever the code or result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        /**
         * Always clear the pending request.
         */
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Coming back to an expandable list re-runs the manager: an EXPANDED status expands again and
     * a SAVED status reloads with a 24-hour maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Audio515969_PlaylistManager.getStatus(this);
            if ( status == PlaylistStatus.EXPANDED ) {
                expandPlaylist();
            } else if ( status == PlaylistStatus.SAVED ) {
                long maxAge = 1000 * 60 * 60 * 24;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Set during a configuration change, which calls this between onStop and onDestroy; onPause
     * clears it again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys must match the ones onCreate reads. The dialog scroll position is captured only while
     * the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (gettingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", showRefreshProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service unless already bound or pending, registers the three receivers (each
     * field was cleared in onStop), then updates the controls, which stay disabled until
     * onServiceConnected calls updatePlaybackUi again.
     */
    @Override
    public void onStart() {
        super.onStart();

        audioStreamType = PodcastPreferences.getPlayerType(this);

        /**
         * Bind the service if it isn't bound.
         */
        if (!serviceBound) {
            if (!serviceBindPending) {
                serviceBindPending = true;
                Intent audioServiceIntent = new Intent("net.mivorio.dev546104.app954999.audio.action.START",
                        null, this,
                        AudioService.class);
                audioServiceIntent.putExtra("net.mivorio.dev546104.app954999.extra.PLAYER_TYPE", 0);
                bindService(audioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev546104.app954999.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev546104.app954999.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev546104.app954999.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev546104.app954999.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev546104.app954999.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev546104.app954999.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev546104.app954999.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev546104.app954999.Audio515969.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev546104.app954999.Audio515969.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev546104.app954999.Audio515969.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev546104.app954999.Audio515969.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev546104.app954999.Audio515969.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            /**
             * Create a new receiver each time we start,
             * so its life is bound to the activity life.
             */
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Update the user interface to match the audio service state.
        updatePlaybackUi();
    }

    /**
     * Saves an expandable list unless the manager is busy saving or expanding, cancels the cache
     * sync, unbinds, unregisters the receivers, drops cached views that updatePlaybackUi and
     * setTrackTitle look up again, and hides refresh progress.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if ( ! Audio515969_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistFile();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind the service if it is bound
        if (serviceBound || serviceBindPending) {
            // A binding still waiting for its connection callback is unbound too.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindPending = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * A color other than -1 colors the music controls bar; the fallback color, where -1 means use
     * the theme, then sets the control tints.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int fallbackColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(fallbackColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

}
