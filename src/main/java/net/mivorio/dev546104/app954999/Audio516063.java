/*
 * Runs a music-player screen that builds or loads a playlist, shows it in a RecyclerView and
 * passes play, pause, seek, next and previous requests to a bound AudioService through start
 * intents. onCreate either builds the playlist from resource arrays or asks
 * Audio516063_PlaylistManager to load or expand it. PlaylistManagerReceiver then swaps in the
 * result and hands it to the service through syncServicePlaylist. onStart binds the service and
 * registers the local broadcast receivers, and onStop saves the playlist, unbinds and unregisters
 * them, so service updates reach the UI only while the activity is started. Shuffle and repeat
 * choices are kept in shared preferences and take precedence over the playlist's own modes.
 * Context menu actions set ringtones after a write-settings then storage permission chain, share
 * text, show a track info dialog filled by background info tasks, and manage cached downloads.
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

public class Audio516063 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Key in getPreferences for the index of the first fully visible list row; saveListState
     * writes it and restoreListScroll reads it. The three CONFIG keys that follow also go to
     * getPreferences, not to getPlayerPrefs.
     */
    private static final String CONFIG_LIST_INDEX = "listIndex";

    /**
     * Key for the playlist's playback state name; saveListState writes it only when a playlist
     * exists.
     */
    private static final String CONFIG_PLAYER_STATE = "playerState";

    /**
     * Key for the playlist's current index, written together with the playback state.
     */
    private static final String CONFIG_CURRENT_TRACK = "currentTrack";

    /**
     * Keys in getPlayerPrefs holding enum constant names; they are read back with valueOf, so a
     * stored string must match a constant exactly.
     */
    private static final String CONFIG_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String CONFIG_REPEAT_MODE = "REPEAT_MODE";
    private static final String ANALYTICS_ITEM_NAME = "Audio";
    private static final String EVENT_CATEGORY_SUFFIX = "_event";
    /**
     * Dialog ids for showDialog and onCreateDialog. INFO_DIALOG shows the collected track details,
     * and PROGRESS_DIALOG shows a spinner whose onPrepareDialog starts the info fetch.
     */
    private static final int INFO_DIALOG = 2;
    private static final int PROGRESS_DIALOG = 3;
    /**
     * Bundle key for lastFailedUrl, so a stream whose info lookup came back empty is not queried
     * again after the activity is recreated.
     */
    private static final String LAST_BAD_HTML_URL = "LastBad7Html";
    /**
     * Bundle key for whether the info dialog is open; the TRACK_INFO keys below keep its text and
     * scroll offset so onPrepareDialog can refill it after recreation.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * Bundle key for pendingTrackItem, the item whose info was still being fetched when state was
     * saved.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * Bundle key for refreshSpinning, so a refresh spinner requested before the menu existed still
     * starts once onCreateOptionsMenu runs.
     */
    private static final String START_PROGRESS = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";

    /**
     * 24 * 60 * 60 * 1000; passed as the maximum playlist file age to the manager service.
     * onCreate passes 0 instead while track info is showing or pending.
     */
    static final int ONE_DAY_IN_MILLISECONDS = 86400000;

    private static boolean legacyMode = true;

    /**
     * One checker shared by every instance; isParentReachable asks it with this activity and the
     * "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Background color given to the control bar, taken from the toolbar swatch in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;

    /**
     * Last text passed to setTrackTitle. It is saved across recreation and compared with
     * R.string.no_track to decide when the service's now-playing text should replace it.
     */
    String statusText;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; it stays null until
     * binding completes, so most uses check it first.
     */
    private AudioService audioService;

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * True between connecting and disconnecting the cache service connection.
     */
    private boolean cacheBound;

    /**
     * Bound cache service; isCachedFilePresent and the download, cancel and delete menu actions
     * use it when present and fall back to start intents otherwise.
     */
    private AudioCacheService cacheService;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Broadcast Manager object to broadcast and receive Intents
    private LocalBroadcastManager broadcastManager;

    /**
     * Cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;

    /**
     * Root view of the INFO_DIALOG layout, inflated in onCreateDialog and read by onPrepareDialog
     * and onSaveInstanceState.
     */
    View     trackInfoView;

    /**
     * Scroll offset of the info dialog's ScrollView; showTrackInfo resets it to 0 for each new
     * result, and onPrepareDialog restores it after layout.
     */
    int trackInfoScrollY;
    /**
     * Text shown by INFO_DIALOG. showTrackInfo fills it, and onPrepareDialog hides any section
     * whose text is null or empty.
     */
    String   trackInfoTitle;
    String   trackInfoAlbum;
    String   trackInfoArtist;
    String   trackInfoYear;
    String   trackInfoShoutcast;
    String   trackInfoDescription;

    /**
     * Item whose info is being fetched; the context menu sets it before showing PROGRESS_DIALOG,
     * and showTrackInfo clears it once a result arrives.
     */
    AudioItem pendingTrackItem;
    /**
     * Info task now running, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask pendingInfoTask;

    /**
     * Uri of the last item whose info came back null or empty; isNewBadUrl compares against it so
     * the same live stream goes straight to an empty info dialog instead of another fetch.
     */
    volatile String lastFailedUrl;

    // Indicates if the playlist is expanded by the playlist manager
    private boolean playlistExpandable;

    /**
     * When true, track 0 is played once both the service and the playlist are ready; whichever of
     * onServiceConnected or refreshPlaylistAdapter acts first clears it.
     */
    private boolean autoPlayFirst;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;

    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh item found in onCreateOptionsMenu; while it is null, startRefreshAnimation only
     * records refreshSpinning for later.
     */
    private MenuItem refreshMenuItem;

    // boolean indicator to start the refresh animation when the menu item is available
    private boolean refreshSpinning;

    /**
     * True when the playlist is expandable; onCreateOptionsMenu keeps the refresh item only while
     * it is set.
     */
    private boolean needRefresh;

    /**
     * True from showTrackInfo until the info dialog's OK or cancel; onPrepareDialog fills the
     * dialog only while it is set.
     */
    boolean  showingTrackInfo;

    private Playlist playlist;

    private CacheObserver cacheObserver;

    // View in Music Controls
    private SeekBar seekBar;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means not yet chosen; onCreate fills it from AppColors, and share text uses it to pick
     * the app label.
     */
    int accentColor = -1;

    // used when setting ringtone after system settings permission granted/denied
    private int pendingRequestCode = -1;
    /**
     * -1 in both pending fields means no ringtone request is waiting; every path that ends or
     * refuses a request resets both together.
     */
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is reused so quick successive mode toggles replace its text instead of queuing new
     * toasts.
     */
    private Toast toast = null;

    /**
     * Starting tint values, replaced by applyThemeColors. The primary color marks an active
     * control, and the secondary color marks an inactive indicator.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * serviceBound is true from onServiceConnected until unbinding or disconnection.
     * serviceStarting is set when bindService is called, so onStart and playTrack do not bind
     * twice and onStop unbinds even when the connection never completed.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    // Flags to control the context menu items displayed
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;

    // true to show the Share option in the toolbar
    private boolean showShareAction = true;

    /**
     * Visibility the next blink tick applies to the elapsed-time view.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so its runnables run on the main thread; info-task results and
     * dialog removals are posted through it.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display at creation time, -1 when no display was returned.
     */
    private int displayRotation = -1;

    /**
     * Track index from the "AutoPlayTrack" extra, -1 for none; it is used once by whichever of
     * onServiceConnected or refreshPlaylistAdapter first has both the service and a playlist.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Connection for AudioService; after binding it syncs the playlist in both directions and runs
     * any pending auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            // The binder carries a reference to the service; if that yields null, the null checks
            // below skip the playlist work.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
            serviceBound = true;

            // Brings the seek bar, times and title up to date at once, because broadcasts only
            // report changes made after this point.
            updateSeekAndTimes();
            // Reopening onto a paused track of this playlist starts the elapsed-time blink, the
            // same as a Paused broadcast does.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                // If service is already playing this playlist, use the service's
                // instance. Otherwise, assign the service a reference to our playlist.
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service that already holds a non-empty list keeps it; it is replaced only when
                // it is empty or absent.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's instance means the current index and shuffle order
                    // the service plays are the ones the list shows.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // pass our playlist to the service as it is empty
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A pending auto-play index wins over autoPlayFirst. Both are cleared so
                // refreshPlaylistAdapter does not start the track a second time.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // Indicators reflect the saved preferences, which take precedence over the modes
            // stored in either playlist.
            updateShuffleIndicator(currentShuffleMode());
            updateRepeatIndicator(currentRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service; on connect it selects the cache file and folds the
     * activity-specific cache file into it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
            cacheBound = true;

            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio516063_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the observer on disconnect drops a link to the service that is gone.
            cacheBound = false;
            cacheObserver = null;
        }
    };

    // toggles the visibility of the elapsed time while paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second. It reposts itself only while the service is
     * playing, so pausing or stopping ends the polling; a position of -1 shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Lower-cases the item name and appends the suffix: "Audio" becomes "audio_event".
     */
    private static String getAnalyticsEventName() {
        String name = ANALYTICS_ITEM_NAME;
        return name.toLowerCase() + EVENT_CATEGORY_SUFFIX;
    }

    /**
     * True only for MEDIA_MOUNTED, so storage mounted read-only counts as not mounted and the
     * ringtone is refused.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Before API 23 there is no runtime write-settings check, so the method returns true there;
     * from 23 on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean allowed = true;
        if (Build.VERSION.SDK_INT >= 23) {
            allowed = Settings.System.canWrite(this);
        }
        return allowed;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only a device that reports
     * PHONE_TYPE_NONE returns false, which hides the ringtone option and refuses ringtones.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Second step of the ringtone chain, reached once write-settings access is held. Codes 1, 2
     * and 3 map to ringtone, notification and alarm. With storage access granted it applies at
     * once; otherwise it asks, showing a rationale first when the user has already refused once.
     */
    private void requestStoragePermissionThenSet(int requestCode, int trackIndex) {
        // save data while we ask for permission
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        boolean granted = PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (granted) {
            switch (requestCode) {
                case 1:
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The request finished on the spot, so nothing stays pending.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        } else {
            // should we show an explanation to the user? if true, then user has denied once
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (showRationale) {
                String prompt = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The code returned in onRequestPermissionsResult selects the
                                // ringtone type there; it is the value saved when this method was
                                // entered.
                                ActivityCompat.requestPermissions(Audio516063.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            // The negative button shares this listener (see
                            // showPermissionRationale), so refusing clears the pending request the
                            // same as any other non-positive button.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionRationale(prompt, positiveListener, cancelListener);
            } else {
                // Without a rationale the system dialog is shown directly and the answer goes to
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
    }

    /**
     * First step of the ringtone chain when write-settings access is missing. It always explains
     * first; OK opens the system write-settings screen with request code 50, and onActivityResult
     * continues to the storage step.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // save data while we ask for permission
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // always provide an explanation before going to system settings
        String prompt = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The settings screen is opened for this application's own package.
                        intent.setData(Uri.parse("package:net.mivorio.dev546104.app954999"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionRationale(prompt, positiveListener, cancelListener);
    }

    /**
     * An empty grantResults array, as when the request is interrupted, sets nothing. Both pending
     * fields are cleared after the switch, whatever the request code was.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Both buttons share okListener, which tells them apart by the which argument; leaving with
     * back goes to cancelListener.
     */
    private void showPermissionRationale(String prompt,
                                         DialogInterface.OnClickListener okListener,
                                         DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Request 50 returns from the write-settings screen. The result code is not used; access is
     * judged by checking canWriteSettings again.
     */
    @Override
    public void onActivityResult(int request, int result, Intent data) {
        switch (request) {
            case 50:
                if (canWriteSettings()) {
                    // Both values must still be set; a dialog cancelled along the way would have
                    // reset them to -1.
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestStoragePermissionThenSet(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;

            default:
                break;
        }
        // The superclass still receives every result, including request 50.
        super.onActivityResult(request, result, data);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Asks the shared checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Sets up the controls, restores saved dialog and refresh state, then either starts loading an
     * expandable playlist through the manager service or builds a fixed playlist from resource
     * arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio516063_activity_title);

        // The control bar is a ViewStub replaced by the music_controls layout. NO_ID lets the
        // inflated root keep the id it has in its own layout.
        ViewStub overlay_stub = (ViewStub) findViewById(R.id.music_controls);
        if (overlay_stub != null) {
            overlay_stub.setLayoutResource(R.layout.music_controls);
            overlay_stub.setInflatedId(View.NO_ID);
            View inflatedView = overlay_stub.inflate();
            if (inflatedView == null) {
                overlay_stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseButtons toggles their
        // visibility on every state change.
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

        trackList = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not alter the RecyclerView's own size, so it can skip relayout of itself
        // when the adapter changes.
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppColors.getColor(this);
        }

        // true while the track info dialog is showing or its data is being fetched
        boolean busyWithTrackInfo;
        // Restoring the track-info fields lets onPrepareDialog refill the info dialog that the
        // activity re-shows after recreation.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            // The flag is true when the dialog was open or a fetch was still running; either case
            // makes the load below pass a maximum age of 0.
            busyWithTrackInfo = showingTrackInfo;
            lastFailedUrl = savedInstanceState.getString(LAST_BAD_HTML_URL);

            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingTrackItem != null) {
                busyWithTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            // The restored title is put back at once instead of waiting for the next service
            // update.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean(START_PROGRESS);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            busyWithTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Index to play once the service and playlist are ready; -1 when the extra is absent.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // While the manager is still loading, a second load is not started; only the flags are
        // rebuilt, and the spinner restarts if it is expanding.
        if (!Audio516063_PlaylistManager.isLoading(this)) {

            int fileResId = R.array.Audio516063_track_files;
            int typesResId = R.array.Audio516063_track_types;
            // The file and type arrays decide whether the playlist is loaded through the manager
            // or built here directly.
            playlistExpandable = Playlist.isExpandable(this, typesResId, fileResId);

            if (playlistExpandable) {
                needRefresh = true;
                // Start loading our playlist using a service
                long maxAge = !showingTrackInfo && !busyWithTrackInfo ? ONE_DAY_IN_MILLISECONDS : 0;
                startPlaylistLoad(maxAge);
            } else {
                // provide explicit building of the playlist using
                // this activity's class name as the identifier
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio516063/playlist_1";

                int titlesResId = R.array.Audio516063_track_titles;
                int descriptionsResId = R.array.Audio516063_track_descriptions;

                expander = expander.addTracks(this, fileResId, titlesResId, descriptionsResId, typesResId);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = currentShuffleMode();
                expander.repeatMode = currentRepeatMode();
                // The class name is the playlist id.
                expander.id = this.getClass().getName();

                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // On recreation these flags already came from the bundle, so they are recomputed only
            // on a fresh start.
            if (savedInstanceState == null) {
                int fileResId = R.array.Audio516063_track_files;
                int typesResId = R.array.Audio516063_track_types;
                playlistExpandable = Playlist.isExpandable(this, typesResId, fileResId);
                needRefresh = playlistExpandable;
            }
            if (Audio516063_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        int volumeControlStream = AudioManager.STREAM_MUSIC;
        setVolumeControlStream(volumeControlStream);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAdInto(this, adLayout, AdOptions.AdPosition.CONTENT);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take its colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Chooses the primary tint (the argument, or the toolbar theme's primary text color when the
     * argument is -1) and a secondary tint (the theme's secondary text color, otherwise the
     * primary), then tints the controls. When the argument is -1 and no toolbar theme resolves,
     * the previous primary color stays.
     */
    private void applyThemeColors(int primaryColor) {
        if (primaryColor == -1) {
            int themeId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryColor = ThemeAttrs.getPrimaryTextColor(ThemeAttrs.wrapContext(this, themeId));
                this.primaryColor = primaryColor;
            }
        } else {
            this.primaryColor = primaryColor;
        }
        // Secondary starts equal to primary, so without a toolbar theme the indicators match the
        // other controls.
        this.secondaryColor = this.primaryColor;

        // check for custom toolbar theme
        int themeId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.secondaryColor = ThemeAttrs.getSecondaryTextColor(ThemeAttrs.wrapContext(this, themeId), this.primaryColor);
        }

        // now configure all the views to fit the palette
        ImageView iconView = (ImageView) findViewById(R.id.play);
        if (iconView != null) {
            iconView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(R.id.pause);
        if (iconView != null) {
            iconView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        iconView = (ImageView) findViewById(R.id.prev);
        if (iconView != null) {
            iconView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(R.id.next);
        if (iconView != null) {
            iconView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Indicators start in the secondary (inactive) tint; updateShuffleIndicator and
        // updateRepeatIndicator recolor them for the active modes.
        iconView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iconView != null) {
            iconView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(R.id.indicator_repeat);
        if (iconView != null) {
            iconView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
    }

    /**
     * Paints the control bar with the swatch's primary color, then passes the swatch's secondary
     * color to applyThemeColors as its primary tint, so icons and text are drawn in it over that
     * background. A -1 secondary falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;

            LinearLayout overlay = (LinearLayout) findViewById(R.id.music_controls);
            if (overlay != null) {
                overlay.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(secondaryColor);
    }

    /**
     * Saves the state of the track info dialog and the refresh action.
     *
     * @param icicle bundle containing state
     */
    @Override
    public void onSaveInstanceState(Bundle icicle) {
        super.onSaveInstanceState(icicle);

        // The item is written only when a fetch is pending; onCreate treats its presence as busy
        // with track info.
        if (pendingTrackItem != null) {
            icicle.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
        }
        icicle.putString(LAST_BAD_HTML_URL, lastFailedUrl);
        icicle.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is open; otherwise the key
        // is left out and onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollerView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollerView != null) {
                trackInfoScrollY = scrollerView.getScrollY();
                icicle.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        icicle.putString(TRACK_INFO_TITLE, trackInfoTitle);
        icicle.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        icicle.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        icicle.putString(TRACK_INFO_YEAR, trackInfoYear);
        icicle.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        icicle.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        // The refresh flags and the title text go with the dialog state, so recreation restores
        // the menu spinner and the control bar text.
        icicle.putBoolean(START_PROGRESS, refreshSpinning);
        icicle.putBoolean(NEED_REFRESH, needRefresh);
        icicle.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        icicle.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Callback target for the info tasks. It clears the pending fields, then on the handler closes
     * the progress dialog, fills the track-info fields from the item and any stream info, and
     * opens INFO_DIALOG.
     */
    private void showTrackInfo(final AudioItem item,
                               final StreamInfo info) {

        // Clearing these first means a later save does not store a finished item, and cancelling
        // the progress dialog has no task left to cancel.
        pendingInfoTask = null;
        pendingTrackItem = null;

        // ensure on UI thread
        if (handler != null) {
            // The info tasks call back through onStreamInfo, which may not be on the UI thread, so
            // all dialog and field work is posted to the handler.
            handler.post(new Runnable() {
                @Override
                public void run() {

                    removeDialog(PROGRESS_DIALOG);

                    String metaInfo;
                    // A null result and the shared empty instance (compared by identity) both
                    // count as no information.
                    if (info != null && info != StreamInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        String name = info.getSongTitle();
                        if (name.length() > 0) {
                            // A song title from the stream is added under the item title after a
                            // blank line; for example "Show" and "Song" give "Show", two line
                            // breaks, then "Song".
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + name;
                        } else {
                            trackInfoTitle = item.title;
                        }

                        StringBuilder sb = new StringBuilder();

                        // A status value of 0 reads as offline, and any other value reads as
                        // online.
                        int status = info.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online;
                        sb.append(getString(status)).append(lineSeparator);

                        // The current-listeners line uses two arguments, the current and the
                        // unique listener counts.
                        String line = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        sb.append(line).append(lineSeparator);

                        line = getString(R.string.metadata_peak_listeners, info.peakListeners);
                        sb.append(line).append(lineSeparator);

                        line = getString(R.string.metadata_max_listeners, info.maxListeners);
                        sb.append(line).append(lineSeparator);

                        line = getString(R.string.metadata_bitrate, info.bitrate);
                        sb.append(line);

                        metaInfo = sb.toString();
                    } else {
                        trackInfoTitle = item.title;
                        metaInfo = "";
                    }

                    // Artist, album and year are blanked so values from an earlier dialog do not
                    // linger; only the title, the stream block and the description come from this
                    // result.
                    trackInfoShoutcast = metaInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // The flag must be set before showDialog, because onPrepareDialog fills the
                    // view only while it is true.
                    showingTrackInfo = true;
                    showDialog(INFO_DIALOG);

                    // Recording a failing uri makes the next request for the same live stream skip
                    // the network fetch in onPrepareDialog.
                    if ((info == null || info == StreamInfo.empty()) && isNewBadUrl(item.uri)) {
                        lastFailedUrl = item.uri;
                    }
                }
            });
        }
    }

    /**
     * True for a non-null uri that differs from lastFailedUrl; with lastFailedUrl still null, any
     * non-null uri counts as new.
     */
    private boolean isNewBadUrl(String uri) {
        return uri != null && !uri.equals(lastFailedUrl);
    }

    /**
     * Needs a bound cache service and a non-empty name, then checks that the file the cache
     * service maps the name to exists on disk.
     */
    private boolean isCachedFilePresent(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getItemPath(path)).exists();
    }

    /**
     * Asks the manager service to load the saved playlist file; the outcome returns as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent loadIntent = new Intent("net.mivorio.dev546104.app954999.Audio516063.PlaylistManager.action.LOAD", null, this, Audio516063_PlaylistManager.class);
        loadIntent.putExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.FILENAME", "Audio516063_playlist.json");
        loadIntent.putExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Applies the mode to the activity's playlist and to the service's, updates the indicator,
     * stores the mode name in the player preferences, and shows the message when it is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when there is no local playlist or
                // hasSameOrder reports a different order, which avoids shuffling a second time a
                // list that already matches ours.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // store the current shuffle preference
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(CONFIG_SHUFFLE_MODE, mode.name());
                // commit writes synchronously, so currentShuffleMode reads the new value right
                // away.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows the text in the shared Toast, creating it on first use; empty or null text shows
     * nothing.
     */
    private void showToast(String message)
    {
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
     * SHUFFLE tints the icon with the primary color; SEQUENTIAL resets the icon and tints it with
     * the secondary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        int color;

        ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            switch (mode) {
                case SEQUENTIAL:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    // should never get here
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service and the local playlist, updates the indicator, stores the mode
     * name, and shows the message when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // store the current repeat mode
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(CONFIG_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS share the plain repeat icon
     * and differ only in tint, secondary for OFF and primary for ALL_TRACKS.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        int color;
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    // should never get here
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Marks index current in the local playlist, hands that playlist to the service and sends a
     * play intent with the index. Nothing is sent when the adapter has no item at index or the
     * service is not bound yet.
     */
    private void playTrack(int index) {

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem item = adapter == null ? null : (AudioItem) adapter.getItem(index);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // The action comes from the service itself, so the intent is addressed to whatever
            // class it really is.
            Intent playIntent
                    = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("net.mivorio.dev546104.app954999.extra.TRACK_INDEX", index);
            startService(playIntent);

            // Clearing the cached title view makes updateSeekAndTimes take the service's
            // now-playing text as the new title.
            trackTitleView = null;
            // When not yet bound, binding with the same intent makes onServiceConnected refresh
            // the controls once the connection exists.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekAndTimes();
            }
        }
    }

    /**
     * Stopping the timer alone could leave the time hidden mid-blink, so the view is forced
     * visible.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * The seek bar is looked up again when onStop has cleared the field.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Creates the adapter on first use (this activity acts as click and context-menu listener) or
     * gives the existing one the new playlist, restores the scroll position, then handles any
     * pending auto-play.
     */
    private void refreshPlaylistAdapter() {
        if (trackList == null) {
            return;
        }
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio516063));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on another
                // playlist, so a track already playing or paused from this list is not restarted.
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                // The index is consumed even when playback was not started, so it applies at most
                // once.
                autoPlayTrackIndex = -1;
            } else if (!autoPlayFirst) {
                // no need to auto-play track
                return;
            } else {
                boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * A named file for shuffle and repeat, separate from the getPreferences file that holds the
     * list position.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences("net.mivorio.dev546104.app954999.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved preference is read first. Because loadSavedRepeatMode falls back to OFF whenever
     * the preferences exist, the playlist and service fallbacks run only when getPlayerPrefs
     * returns null.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode currentMode = loadSavedRepeatMode();

        if (currentMode == null) {
            if (playlist != null) {
                currentMode = playlist.repeatMode;
            } else if (audioService != null) {
                currentMode = audioService.getRepeatMode();
            } else {
                currentMode = Playlist.RepeatMode.OFF;
            }
        }

        return currentMode;
    }

    /**
     * Same order as currentRepeatMode: saved preference, then playlist, then service, then
     * SEQUENTIAL; the saved value defaults to SEQUENTIAL.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode currentMode = loadSavedShuffleMode();

        if (currentMode == null) {
            if (playlist != null) {
                currentMode = playlist.shuffleMode;
            } else if (audioService != null) {
                currentMode = audioService.getShuffleMode();
            } else {
                currentMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return currentMode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode savedMode = null;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            String saved = prefs.getString(CONFIG_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException when the stored name is not a RepeatMode
            // constant.
            savedMode = Playlist.RepeatMode.valueOf(saved);
        }

        return savedMode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode savedMode = null;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            String saved = prefs.getString(CONFIG_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            // valueOf throws IllegalArgumentException when the stored name is not a ShuffleMode
            // constant.
            savedMode = Playlist.ShuffleMode.valueOf(saved);
        }

        return savedMode;
    }

    /**
     * Saves the position of the playlist in the list.
     */
    private void saveListState() {
        int index = 0;
        if (layoutManager != null) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible, for example an empty list, and is stored
            // as row 0.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {

                    // Nothing is written when layoutManager is null; the playback state and
                    // current index are added only when a playlist exists.
                    editor.putInt(CONFIG_LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString(CONFIG_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(CONFIG_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Restore the position of the playlist in the list.
     */
    private void restoreListScroll() {
        int index = 0;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Without a saved value the list scrolls to row 0.
            index = prefs.getInt(CONFIG_LIST_INDEX, index);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Gives the service the new playlist, keeping the current track of the
     * service's playlist when both describe the same list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both shown callers assign newPlaylist to the playlist field first, so matches compares
        // the service's list with the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        // An unrelated list stays with the service; returning here also skips
                        // setPlaylist below.
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only when it points at the item the
                    // service is playing; otherwise that item is looked up in the new list, first
                    // as an item and then by uri.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new list's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state, so rows show what is playing.
                newPlaylist.playbackState = audioService.getState();
            }
            // A service with no playlist yet also reaches this point and takes newPlaylist as is.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // it.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Binds the service with a START intent (BIND_AUTO_CREATE creates it when needed) and
     * registers the three local receivers. The null checks keep a receiver from being registered
     * twice before onStop.
     */
    @Override
    public void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent startIntent = new Intent("net.mivorio.dev546104.app954999.audio.action.START", null, this, AudioService.class);
            // Player type 0 is sent here, the same value the play intents carry.
            startIntent.putExtra("net.mivorio.dev546104.app954999.extra.PLAYER_TYPE", 0);
            int flags = Context.BIND_AUTO_CREATE;
            bindService(startIntent, serviceConnection, flags);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev546104.app954999.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev546104.app954999.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev546104.app954999.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev546104.app954999.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev546104.app954999.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev546104.app954999.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev546104.app954999.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            String broadcastAction = "net.mivorio.dev546104.app954999.Audio516063.PlaylistManager.broadcast.PLAYLIST_LOADED";
            IntentFilter intentFilter = new IntentFilter(broadcastAction);

            broadcastAction = "net.mivorio.dev546104.app954999.Audio516063.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
            intentFilter.addAction(broadcastAction);
            broadcastAction = "net.mivorio.dev546104.app954999.Audio516063.PlaylistManager.broadcast.PLAYLIST_SAVED";
            intentFilter.addAction(broadcastAction);
            broadcastAction = "net.mivorio.dev546104.app954999.Audio516063.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
            intentFilter.addAction(broadcastAction);
            broadcastAction = "net.mivorio.dev546104.app954999.Audio516063.PlaylistManager.broadcast.ERROR";
            intentFilter.addAction(broadcastAction);

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Brings the controls up to date even when the binding already existed.
        updateSeekAndTimes();

    }

    /**
     * Reconciles the cache service's records for each playlist item off the main thread and
     * returns whether any record changed; onPostExecute then redraws the list. owner must be
     * assigned before execute, because doInBackground reads the activity through it.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio516063 owner;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean dirty = false;

            // Without a playlist or a bound cache service there is nothing to reconcile, and false
            // is returned.
            if (owner.playlist == null || owner.cacheService == null) {
                return dirty;
            }

            boolean cacheLimitEnabled = CachePrefs.isStorageAvailable();
            boolean autoDownloadEnabled = CachePrefs.isAutoDownloadEnabled();

            if (owner.audioService != null) {
                boolean playingThisPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                // When the service is playing another playlist, the empty item is the comparison
                // target, so no item of this list counts as playing.
                AudioItem playingItem = playingThisPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                int count = owner.playlist.size();

                for (int i = 0; i < count && !isCancelled(); ++i) {
                    AudioItem pitem = owner.playlist.getItem(i);
                    if (pitem == null) {
                        continue;
                    }

                    String path = pitem.uri;
                    boolean isPlayingThisTrack = pitem.matches(playingItem);

                    CacheItem citem;
                    CacheItem.CacheState state;

                    // only operate on cache items that are present
                    if (owner.cacheService.isItemPresent(path)) {
                        citem = owner.cacheService.getItem(path);
                        // A pinned item is unpinned when the storage flag is off or its cached
                        // file has gone.
                        if (citem.pinned) {
                            // check if the file is still present
                            if (!(cacheLimitEnabled && owner.isCachedFilePresent(citem.fileName))) {
                                owner.cacheService.setItemPinned(path, false);
                                dirty = true;
                            }
                        } else if (citem.state == CacheItem.CacheState.DOWNLOADED) {
                            if (cacheLimitEnabled && owner.isCachedFilePresent(citem.fileName)) {
                                owner.cacheService.setItemPinned(path, true);
                            } else {
                                owner.cacheService.setItemState(path, CacheItem.CacheState.NONE);
                            }
                            dirty = true;
                        }
                        state = citem.state;
                        // With auto-download on, queued items are downloaded, but only cacheable
                        // ones that are not live streams.
                        if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                            if (pitem.isCacheable() && !pitem.type.isLiveStream()) {
                                owner.cacheService.downloadFile(pitem.uri);
                            }
                        } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                && (!playingThisPlaylist || !isPlayingThisTrack)) {
                            owner.cacheService.setItemState(path, CacheItem.CacheState.STOPPED);
                            dirty = true;
                        }
                    }
                    // The playing track gets its state from the service: STREAMING or PLAYING
                    // while playing, PAUSED while paused; in any other service state its record is
                    // left alone.
                    if (playingThisPlaylist && isPlayingThisTrack) {
                        if (owner.audioService.isPlaying()) {
                            state = owner.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                        } else if (owner.audioService.isPaused()) {
                            state = CacheItem.CacheState.PAUSED;
                        } else {
                            continue;
                        }
                        owner.cacheService.setItemState(path, state);
                        dirty = true;
                    }
                }
            } else {
                // Without a service only the pin and downloaded-state checks are done; no playing
                // marks are changed.
                int count = owner.playlist.size();

                for (int i = 0; i < count && !isCancelled(); ++i) {
                    AudioItem pitem = owner.playlist.getItem(i);
                    if (pitem == null) {
                        continue;
                    }

                    String path = pitem.uri;
                    CacheItem citem;

                    // only operate on cache items that are present
                    if (owner.cacheService.isItemPresent(path)) {
                        citem = owner.cacheService.getItem(path);
                        if (citem.pinned) {
                            // check if the file is still present
                            if (cacheLimitEnabled && owner.isCachedFilePresent(citem.fileName)) {
                                // A pinned item whose file is still present needs no change.
                                continue;
                            }
                            owner.cacheService.setItemPinned(path, false);
                        } else {
                            if (citem.state != CacheItem.CacheState.DOWNLOADED) {
                                continue;
                            }
                            if (cacheLimitEnabled && owner.isCachedFilePresent(citem.fileName)) {
                                owner.cacheService.setItemPinned(path, true);
                            } else {
                                owner.cacheService.setItemState(path, CacheItem.CacheState.NONE);
                            }
                        }
                        dirty = true;
                    }
                }
            }
            return dirty;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // The result is a Boolean boxed by doInBackground; the list is redrawn only when the
            // task was not cancelled and something changed.
            Boolean dirty = (Boolean) result;

            if (!isCancelled() && dirty && owner.trackList != null) {
                RecyclerView.Adapter adapter = owner.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    /**
     * Updates progress of the seek bar and elapsed time text fields
     */
    private void updateSeekAndTimes() {

        // Looked up on every call, because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        // The controls track the service only while it holds this playlist; otherwise everything
        // is reset to idle below.
        if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);
            if (!audioService.hasTrack()) {
                seekBar.setProgress(0);
            } else {

                // The seek bar range is the track duration, so its progress is a position in the
                // same units.
                seekBar.setMax(audioService.getDuration());
                // The title is replaced from the service when the view is not cached, no text is
                // set, or the text is the no-track placeholder.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                String elapsedString = "0:00";
                int progress = 0;
                // A position or duration of -1 is shown as "0:00" with progress 0.
                if (position != -1) {
                    progress = position;
                    elapsedString = TimeFormat.format(position);
                }
                seekBar.setProgress(progress);
                setCurrentTimeText(elapsedString);
                String totalString = "0:00";
                int duration = audioService.getDuration();
                if (duration != -1) {
                    totalString = TimeFormat.format(duration);
                }
                setTotalTimeText(totalString);
                if (audioService.isPlaying()) {
                    // Update the progress every second.
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }

            // Allow the user to drag the SeekBar thumb
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user seek, and only while the service still holds this
                    // playlist; the time text follows the thumb either way.
                    if (fromUser && audioService != null) {
                        boolean playingThisPlaylist = isPlayingThisPlaylist();
                        if (playingThisPlaylist) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormat.format(progress));
                    }
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());

        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");

            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            // No track playing, mark all as inactive
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * True when both exist and the service's playlist isSameAs ours; it does not check whether
     * playback is running, so a paused or stopped service still counts.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playing = false;
        if (audioService != null && playlist != null) {
            boolean sameAs = playlist.isSameAs(audioService.getPlaylist());
            playing = sameAs;
        }
        return playing;
    }


    /**
     * With the menu item present it swaps in the progress view and clears the pending flag;
     * otherwise it sets refreshSpinning so onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Clearing the flag also keeps a later onCreateOptionsMenu from restarting the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshSpinning = false;
    }

    private void savePlaylistFile() {
        Intent saveIntent = new Intent("net.mivorio.dev546104.app954999.Audio516063.PlaylistManager.action.SAVE", null, this, Audio516063_PlaylistManager.class);
        saveIntent.putExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.FILENAME", "Audio516063_playlist.json");

        // Share the Playlist with the service using a static variable
        Audio516063_PlaylistManager.setSharedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Builds a playlist shell with the current modes, shares it with the manager service, and
     * passes the resource array ids so the service fills and then saves it. The result returns as
     * PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void expandPlaylist() {
        // The intent uses the application context, not the activity.
        Intent expandIntent = new Intent("net.mivorio.dev546104.app954999.Audio516063.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio516063_PlaylistManager.class);

        // provide explicit building of the playlist using
        // this activity's class name as the identifier
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio516063/playlist_1";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = currentRepeatMode();
        expander.id = getClass().getName();

        Playlist manualPlaylist = expander.build();
        Audio516063_PlaylistManager.setSharedPlaylist(manualPlaylist);

        int filesId = R.array.Audio516063_track_files;
        int titlesId = R.array.Audio516063_track_titles;
        int descriptionsId = R.array.Audio516063_track_descriptions;
        int typesId = R.array.Audio516063_track_types;

        expandIntent.putExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.FILES_RES_ID", filesId);
        expandIntent.putExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.TITLES_RES_ID", titlesId);
        expandIntent.putExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsId);
        expandIntent.putExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.TRACK_TYPES_RES_ID", typesId);

        expandIntent.putExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.FILENAME", "Audio516063_playlist.json");
        expandIntent.putExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        // show progress while the playlist is expanding
        startRefreshAnimation();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // List position, playback state and current index are written each time the activity
        // leaves the foreground.
        saveListState();

        configChanging = false;
    }

    /**
     * On returning after being stopped, an expandable playlist is expanded again when the manager
     * reports EXPANDED, or reloaded from a file up to one day old when it reports SAVED; other
     * states do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio516063_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(ONE_DAY_IN_MILLISECONDS);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist file is written unless the manager is already saving.
        if (playlistExpandable && !Audio516063_PlaylistManager.isSaving(this)) {
            savePlaylistFile();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding also when only serviceStarting is set covers a bind whose connection had not
        // yet arrived.
        if (serviceBound || serviceStarting) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so the next update looks them up again.
        trackTitleView = null;
        seekBar = null;
        // Stops the spinner and clears refreshSpinning.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {

        // A running info task is cancelled so it cannot post results to a destroyed activity.
        if (pendingInfoTask != null) {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }

        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onItemClick(int index) {
        // Negative indexes, such as a row without an adapter position, are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id carries the track index;
     * onContextItemSelected decodes both. Track info is offered only when the item exists, and the
     * ringtone entry only on devices with telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneOption && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // An item id of -1 carries no track index, so it goes to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();
        // Group 6 opens the progress dialog; its onPrepareDialog starts the info fetch for
        // pendingTrackItem.
        if (groupId == 6) {
            // track info
            if (playlist != null) {
                AudioItem item = playlist.getItem(itemId);
                if (item != null) {
                    pendingTrackItem = item;
                    showDialog(PROGRESS_DIALOG);
                }
            }
            return true;
        }

        // Groups 1 to 3 first need write-settings access and then storage access; the group number
        // doubles as the permission request code.
        switch (groupId) {
            case 1:
                if (showRingtoneOption) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                if (showShareOption) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            // An empty description falls back to a "listening to" line naming the
                            // app label.
                            String nowPlaying = describeNowPlaying(item);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppColors.getLabel(this, accentColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 11:
                // download the track, then play it
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    // Groups 11 and 12 act only on cacheable items that are not live streams.
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("net.mivorio.dev546104.app954999.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev546104.app954999.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("net.mivorio.dev546104.app954999.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("net.mivorio.dev546104.app954999.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("net.mivorio.dev546104.app954999.extra.PLAYLIST_MANAGER_PREFIX", Audio516063_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev546104.app954999.extra.TITLE", title);
                        }
                        // The play intent also carries a PendingIntent that reloads the playlist
                        // file, passed under the load-intent extra.
                        Intent loadIntent = Audio516063_PlaylistManager.createLoadIntent(this, "Audio516063_playlist.json");
                        playIntent.putExtra("net.mivorio.dev546104.app954999.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        // Request codes come from IdGenerator.next(). PendingIntents that differ
                        // only in extras match an existing one, and with flags 0 the existing one
                        // would keep its old track index and title.
                        PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingPlay != null) {
                            // The bound cache service gets the play PendingIntent directly;
                            // otherwise a DOWNLOAD start intent carries it as the autoplay intent.
                            if (cacheService != null) {
                                cacheService.downloadWithOptions(item.uri, false, true, pendingPlay);
                            } else {
                                Intent downloadIntent = new Intent("net.mivorio.dev546104.app954999.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev546104.app954999.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("net.mivorio.dev546104.app954999.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("net.mivorio.dev546104.app954999.extra.AUTOPLAY_INTENT", pendingPlay);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // download the track
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        // Download only: the bound service is used when present, otherwise a start
                        // intent with autoplay off.
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("net.mivorio.dev546104.app954999.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("net.mivorio.dev546104.app954999.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("net.mivorio.dev546104.app954999.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.downloadFile(item.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs a bound cache service; without one the selection does nothing.
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause is sent only when the service holds this playlist and the selected track
                // is its current one.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                // Stop follows the same rule as pause.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // rewind the track
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // For the current track the service seeks to 0 and the cached size is reset;
                    // for any other track only the cached size is reset, which needs the cache
                    // service.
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
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // delete the downloaded file
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        // Deleting works through the bound service, or through a DELETE start
                        // intent when it is not bound.
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("net.mivorio.dev546104.app954999.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("net.mivorio.dev546104.app954999.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteCachedFile(item.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Dispatches the control bar buttons. Previous and next go through the service only while it
     * holds this playlist; otherwise they just move the local current index and redraw the list.
     */
    @Override
    public void onClick(View v) {
        // Sanity check calling View to make sure it is not null
        if (v == null) {
            return;
        }

        int viewId = v.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                // Hand our playlist to the service
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent playIntent
                        = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // A null playlist plays index 0.
                int index = playlist == null ? 0 : playlist.getCurrentIndex();
                playIntent.putExtra("net.mivorio.dev546104.app954999.extra.TRACK_INDEX", index);
                playIntent.putExtra("net.mivorio.dev546104.app954999.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent
                        = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);

            }

        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent
                        = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }

        } else if (viewId == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent prevIntent
                        = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);

            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent nextIntent
                        = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);

            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (viewId == R.id.indicator_shuffle) {
            Playlist.ShuffleMode currentMode = currentShuffleMode();
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE.
            if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                String message = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
            } else {
                String message = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
            }

        } else if (viewId == R.id.indicator_repeat) {
            String message;

            Playlist.RepeatMode currentMode = currentRepeatMode();
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with
            // its own toast.
            switch (currentMode) {
                case OFF:
                    message = getString(R.string.repeating_current_song);
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                    break;
                case ONE_TRACK:
                    message = getString(R.string.repeating_all_songs);
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                    break;
                case ALL_TRACKS:
                    message = getString(R.string.repeat_is_off);
                    setRepeatMode(Playlist.RepeatMode.OFF, message);
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Looks up the view lazily, since onCreate may run before the control bar exists; with no view
     * the text is dropped.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The pause button is shown only when requested and the service holds this playlist; exactly
     * one of the two buttons is visible after the call.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        showPause = showPause && isPlayingThisPlaylist();

        // PLAY

        {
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
        }

        // PAUSE

        {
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
    }


    /**
     * statusText is stored even when no view is found, so it is still saved and restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Requires mounted storage, a valid index, a non-live item, and telephony for the RINGTONE
     * type, and toasts the reason when one check fails. It then starts SetRingtoneService with the
     * item, the playlist folder and the type.
     */
    private void setRingtoneFromTrack(int trackIndex, int ringtoneType) {

        if (isExternalStorageMounted()) {

            AudioItem item = null;
            int selected = trackIndex;
            if (playlist != null) {
                // An invalid index leaves item null, which leads to the could-not-get-item toast
                // below.
                if (playlist.isValidIndex(selected)) {
                    item = playlist.getItem(selected);
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else if (item.type.isLiveStream()) {
                String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            } else {
                if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                ringtoneIntent.putExtra("net.mivorio.dev546104.app954999.SetRingtoneService.AUDIO_ITEM", item);
                ringtoneIntent.putExtra("net.mivorio.dev546104.app954999.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                ringtoneIntent.putExtra("net.mivorio.dev546104.app954999.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(ringtoneIntent);
            }
        } else {
            String name = getRingtoneTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, name);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        // The share entry is pinned to the toolbar when showShareAction is set and removed
        // otherwise.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show Share option on toolbar
        if (showShareAction) {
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

        // The refresh entry is kept only for expandable playlists; a spinner requested earlier
        // starts now that the item exists.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The result comes from the superclass's three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes, read as in the
     * other handlers.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleMenu = item.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                int shuffleId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = shuffleMenu.findItem(shuffleId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatMenu = item.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                int repeatId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = repeatMenu.findItem(repeatId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shuffle entries apply the mode but report false, so the superclass still gets the item;
        // repeat entries need a playlist.
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent
                            = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);

                }
                break;
            case R.id.goto_current_track:
                // This entry only shows a no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.share: {
                // The share text prefers the service's now-playing title plus any web url, then
                // the local current item, and finally a line with the app label.
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasWebUrl()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = describeNowPlaying(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    String name = AppColors.getLabel(this, accentColor);
                    nowPlaying = getString(R.string.listening_to, name);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                break;
            }

            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt by expansion.
                saveListState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Maps the three RingtoneManager types to names and throws for any other value.
     */
    private String getRingtoneTypeName(int ringtoneType) {

        String name = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * Broadcast Receivers
     */

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"net.mivorio.dev546104.app954999.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev546104.app954999.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Mirrors service broadcasts in the controls, but only while the service holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                // We are only interested in play/pause/stop if we set it up
                return;
            }

            if ("net.mivorio.dev546104.app954999.broadcast.STATE_CHANGED".equals(action)) {
                String playbackName = intent.getStringExtra("net.mivorio.dev546104.app954999.extra.STATE");
                intent.getIntExtra("net.mivorio.dev546104.app954999.extra.PLAYER_TYPE", 0);
                // valueOf throws on a state name that is null or unknown.
                AudioService.PlaybackState playback = AudioService.PlaybackState.valueOf(playbackName);

                switch (playback) {
                    // Preparing shows the pause button and zeroes the time; Stopped resets the bar
                    // and blanks a real title; Playing refreshes via updateSeekAndTimes, which
                    // restarts position polling; Paused starts the blink.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateSeekAndTimes();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows so the playing mark follows the service.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("net.mivorio.dev546104.app954999.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra is treated as 0.
                    int position = intent.getIntExtra("net.mivorio.dev546104.app954999.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("net.mivorio.dev546104.app954999.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("net.mivorio.dev546104.app954999.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track placeholder; when the service is stopped, a real
                // title is blanked instead.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {

                    if (audioService != null) {
                        AudioService.PlaybackState pbstate = audioService.getState();
                        if (pbstate == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                }

                setTrackTitle(text);

            } else if ("net.mivorio.dev546104.app954999.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to update

            } else if ("net.mivorio.dev546104.app954999.broadcast.ERROR".equals(action)) {
                // A missing message leaves the title unchanged.
                String message = intent.getStringExtra("net.mivorio.dev546104.app954999.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Handles manager results: loaded or expanded playlists replace the local one and are synced
     * to the service, a failed load starts an expansion, and the spinner stops when expansion ends
     * or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev546104.app954999.Audio516063.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is computed before playlist is replaced, so it compares against the list
                // the activity had. It is true when the service is bound and either has no
                // playlist or has one that isSameAs ours.
                boolean startPlayback = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));

                // preserve the user's current modes
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                // update playlist with loaded playlist from manager
                Playlist loadedPlaylist = Audio516063_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service sync runs before the adapter is refreshed, so any current index
                    // taken from the service is already set when the list redraws.
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(currentShuffleMode());
                    updateRepeatIndicator(currentRepeatMode());

                    // The loaded playlist is written back through the manager service.
                    savePlaylistFile();
                    // When the service held no playlist or the same list, it takes the new
                    // instance and starts from index 0.
                    if (startPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekAndTimes();

                    // As in onServiceConnected, a paused track of this playlist starts the blink.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("net.mivorio.dev546104.app954999.Audio516063.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or stale file falls back to expanding from the resource arrays.
                expandPlaylist();
            } else if ("net.mivorio.dev546104.app954999.Audio516063.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean startPlayback = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist loadedPlaylist = Audio516063_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(currentShuffleMode());
                    updateRepeatIndicator(currentRepeatMode());

                    if (startPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // expanding is complete
                stopRefreshAnimation();
            } else if ("net.mivorio.dev546104.app954999.Audio516063.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to update
            } else if ("net.mivorio.dev546104.app954999.Audio516063.PlaylistManager.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.STATUS");
                if (text != null) {
                    // The status is parsed with valueOf; only ERROR_EXPANDING is acted on, by
                    // stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(text);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio516063_activity_title);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads a content ad into the same layout that onCreate used.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAdInto(this, adLayout, AdOptions.AdPosition.CONTENT);

    }

    /**
     * Builds the share line from the item. A title with album and artist gives "Title (Album,
     * Artist)"; a title alone stays bare; a web url is appended after a space; with no title only
     * the uri is used. The result is wrapped in the listening_to string.
     */
    private String describeNowPlaying(AudioItem item) {

        String details = "";
        if (item != null) {

            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    details = title;
                    details += " (";
                    if (hasAlbum) {
                        details += album;
                        if (hasArtist) {
                            details += ", " + artist;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasArtist) {
                        details += artist;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }
                    details += ")";
                } else {
                    details = title;
                }

                if (item.hasWebUrl()) {
                    if (details.length() > 0) {
                        details += " ";
                    }
                    details += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    details = item.uri;
                }
            }
        }

        // Even a null item passes through listening_to, with an empty argument.
        details = getString(R.string.listening_to, details);

        return details;
    }

    /**
     * Creates the managed dialogs. The info dialog's OK and cancel clear showingTrackInfo so it is
     * not restored later; cancelling the progress dialog cancels the running info task.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {

        Dialog dialog;

        switch(dialogId) {

            case INFO_DIALOG:
                // The view is inflated anew each time the dialog is created and kept for
                // onPrepareDialog and onSaveInstanceState.
                trackInfoView = LayoutInflater
                        .from(this)
                        .inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {

                                // User clicked OK button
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
            case PROGRESS_DIALOG:
                ProgressDialog dialogProgress = new ProgressDialog(this);
                dialog = dialogProgress;
                String message = getString(R.string.getting_track_info);
                dialogProgress.setMessage(message);
                dialogProgress.setIndeterminate(true);
                // User clicked cancel
                dialogProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                        // Cancelling without a task does nothing, and the dialog then closes by
                        // its usual cancel behavior.
                        if (pendingInfoTask != null) {
                            pendingInfoTask.cancel(true);
                            pendingInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    /**
     * INFO_DIALOG fills its sections from the track-info fields. PROGRESS_DIALOG starts the fetch
     * for pendingTrackItem: a stream task for live streams not marked as failing, an asset task
     * for assets and a remote task otherwise.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch(dialogId) {
            case INFO_DIALOG:
                if (showingTrackInfo && trackInfoView != null) {

                    TextView scanInfoTitleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (scanInfoTitleTextView != null) {
                        // An empty title shows a no-title text instead of a blank line.
                        boolean hasTitle = trackInfoTitle != null && trackInfoTitle.length() > 0;
                        if (hasTitle) {
                            scanInfoTitleTextView.setText(trackInfoTitle);
                        } else {
                            scanInfoTitleTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View scanInfoArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View scanInfoArtistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView scanInfoArtistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Artist, album, year, stream and description sections each show their
                    // heading, divider and text only when the text is non-empty, and are removed
                    // from layout otherwise.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (scanInfoArtistHeading != null) {
                            scanInfoArtistHeading.setVisibility(View.VISIBLE);
                        }
                        if (scanInfoArtistLine != null) {
                            scanInfoArtistLine.setVisibility(View.VISIBLE);
                        }
                        if (scanInfoArtistTextView != null) {
                            scanInfoArtistTextView.setText(trackInfoArtist);
                            scanInfoArtistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (scanInfoArtistHeading != null) {
                            scanInfoArtistHeading.setVisibility(View.GONE);
                        }
                        if (scanInfoArtistLine != null) {
                            scanInfoArtistLine.setVisibility(View.GONE);
                        }
                        if (scanInfoArtistTextView != null) {
                            scanInfoArtistTextView.setVisibility(View.GONE);
                        }
                    }

                    View scanInfoAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View scanInfoAlbumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView scanInfoAlbumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (scanInfoAlbumHeading != null) {
                            scanInfoAlbumHeading.setVisibility(View.VISIBLE);
                        }
                        if (scanInfoAlbumLine != null) {
                            scanInfoAlbumLine.setVisibility(View.VISIBLE);
                        }
                        if (scanInfoAlbumTextView != null) {
                            scanInfoAlbumTextView.setText(trackInfoAlbum);
                            scanInfoAlbumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (scanInfoAlbumHeading != null) {
                            scanInfoAlbumHeading.setVisibility(View.GONE);
                        }
                        if (scanInfoAlbumLine != null) {
                            scanInfoAlbumLine.setVisibility(View.GONE);
                        }
                        if (scanInfoAlbumTextView != null) {
                            scanInfoAlbumTextView.setVisibility(View.GONE);
                        }
                    }

                    View scanInfoYearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View scanInfoYearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView scanInfoYearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (scanInfoYearHeading != null) {
                            scanInfoYearHeading.setVisibility(View.VISIBLE);
                        }
                        if (scanInfoYearLine != null) {
                            scanInfoYearLine.setVisibility(View.VISIBLE);
                        }
                        if (scanInfoYearTextView != null) {
                            scanInfoYearTextView.setText(trackInfoYear);
                            scanInfoYearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (scanInfoYearHeading != null) {
                            scanInfoYearHeading.setVisibility(View.GONE);
                        }
                        if (scanInfoYearLine != null) {
                            scanInfoYearLine.setVisibility(View.GONE);
                        }
                        if (scanInfoYearTextView != null) {
                            scanInfoYearTextView.setVisibility(View.GONE);
                        }
                    }

                    View scanInfoRadioHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View scanInfoRadioLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView scanInfoRadioTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (scanInfoRadioHeading != null) {
                            scanInfoRadioHeading.setVisibility(View.VISIBLE);
                        }
                        if (scanInfoRadioLine != null) {
                            scanInfoRadioLine.setVisibility(View.VISIBLE);
                        }
                        if (scanInfoRadioTextView != null) {
                            scanInfoRadioTextView.setText(trackInfoShoutcast);
                            scanInfoRadioTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (scanInfoRadioHeading != null) {
                            scanInfoRadioHeading.setVisibility(View.GONE);
                        }
                        if (scanInfoRadioLine != null) {
                            scanInfoRadioLine.setVisibility(View.GONE);
                        }
                        if (scanInfoRadioTextView != null) {
                            scanInfoRadioTextView.setVisibility(View.GONE);
                        }
                    }

                    View scanInfoDescHeading = trackInfoView.findViewById(R.id.description_heading);
                    View scanInfoDescLine = trackInfoView.findViewById(R.id.description_line);
                    TextView scanInfoDescTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (scanInfoDescHeading != null) {
                            scanInfoDescHeading.setVisibility(View.VISIBLE);
                        }
                        if (scanInfoDescLine != null) {
                            scanInfoDescLine.setVisibility(View.VISIBLE);
                        }
                        if (scanInfoDescTextView != null) {
                            scanInfoDescTextView.setText(trackInfoDescription);
                            scanInfoDescTextView.setVisibility(View.VISIBLE);

                            final ScrollView scrollerView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollerView != null) {
                                // The scroll is posted so it runs after the dialog has laid out
                                // its text; scrolling earlier would land on an unmeasured view.
                                scrollerView.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        scrollerView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (scanInfoDescHeading != null) {
                            scanInfoDescHeading.setVisibility(View.GONE);
                        }
                        if (scanInfoDescLine != null) {
                            scanInfoDescLine.setVisibility(View.GONE);
                        }
                        if (scanInfoDescTextView != null) {
                            scanInfoDescTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case PROGRESS_DIALOG:
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream whose uri last failed skips the network and shows an empty
                        // info dialog at once.
                        if (isNewBadUrl(item.uri)) {
                            pendingTrackItem = item;
                            TrackInfoTask.Listener streamCallback = new TrackInfoTask.Listener() {
                                @Override
                                public void onStreamInfo(final StreamInfo info) {
                                    showTrackInfo(item, info);
                                }
                            };

                            StreamInfoTask task = new StreamInfoTask(streamCallback);
                            pendingInfoTask = task;
                            task.execute(new String[] {item.uri});
                            return;
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                            return;
                        }
                    }
                    pendingTrackItem = item;
                    TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                        @Override
                        public void onStreamInfo(final StreamInfo info) {
                            showTrackInfo(item, info);
                        }
                    };

                    // Asset items are opened from the app's assets; opening can fail before the
                    // task starts, which is handled below.
                    if (item.isAsset()) {

                        AssetInfoTask aitask = new AssetInfoTask(callback);
                        pendingInfoTask = aitask;

                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The playlist folder is prefixed when present: folder
                            // "Audio516063/playlist_1" and uri "a.mp3" give
                            // "Audio516063/playlist_1/a.mp3"; a null or empty folder uses the uri
                            // alone.
                            String assetName = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            aitask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetName)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                // onPrepareDialog runs inside showDialog, so removal is posted to
                                // run after the dialog has been shown.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(PROGRESS_DIALOG);
                                        Toast.makeText(Audio516063.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                            return;
                        }
                    }

                    RemoteInfoTask itask = new RemoteInfoTask(callback);
                    pendingInfoTask = itask;
                    itask.execute(new String[] {item.uri});
                    return;
                }
                // With no pending item, as after an interrupted recreation, the progress dialog is
                // removed without a fetch.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(PROGRESS_DIALOG);
                        }
                    });
                }
                break;
        }
    }

}
