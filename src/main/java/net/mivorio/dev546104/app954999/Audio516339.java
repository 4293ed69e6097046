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
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.PorterDuff.Mode;
import android.graphics.drawable.Drawable;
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

public class Audio516339 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();
    /**
     * Background colour from onToolbarSwatchReady, applied to the music_controls bar; it is only
     * set when that callback gets a colour other than -1.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved as
     * "StatusText" and compared with the no_track string to decide whether later updates may
     * overwrite the title.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so after onStop
     * unbinds it can still point at the service; callers check it for null rather than relying on
     * serviceBound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True between the cache connection's connect and disconnect callbacks.
     */
    private boolean cacheBound;
    /**
     * When non-null, cache actions call it directly; when null they start AudioCacheService with
     * an intent carrying the same request.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop; its doInBackground checks isCancelled between playlist
     * rows.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root of the track info dialog, inflated once in onCreateDialog(2); onPrepareDialog fills its
     * sections and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's ScrollView, saved with the instance state and
     * reapplied after layout; every new set of info resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * infoTitle to infoDescription hold the text the info dialog shows; they are filled either
     * from file tags or by showTrackInfo and saved in the bundle, so a recreated dialog shows the
     * same content.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Item whose details are being fetched while progress dialog 3 is up; null means no fetch. It
     * is saved as the "GettingTrackInfo" parcelable so a recreated activity knows a fetch was
     * running.
     */
    AudioItem pendingItem;
    /**
     * Running fetch task, cancelled with interruption when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * Uri of the last live stream whose status fetch came back as StreamInfo.empty(); isNewHtml
     * returns false for it, so asking again shows the empty info without another fetch. volatile
     * makes a write from one thread visible to reads on another.
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays need expanding by Audio516339_PlaylistManager; it makes onStop
     * save the playlist file and onRestart reload or re-expand it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first of onServiceConnected or refreshList that sees both a playlist and a
     * service starts track 0 and clears it; onCreate resets it to false.
     */
    private boolean refreshPending;
    private boolean configRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, held only while needRefreshAction is true; showRefreshItem swaps its
     * action view for a progress spinner.
     */
    private MenuItem refreshItem;
    /**
     * Records that the spinner was requested before the options menu existed, so
     * onCreateOptionsMenu can show it once the item is available.
     */
    private boolean startProgressOnReady;
    /**
     * Whether the options menu keeps the refresh item; it follows playlistExpandable when the list
     * comes from the manager.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is meant to be open; both dialog exits clear it, and
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheObserver cacheWatcher;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not resolved yet; onCreate fills it from AppColors, and share text uses its label
     * when nothing else describes the track.
     */
    int accentColor = -1;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and playlist row waiting on a permission;
     * -1 in either means nothing is pending.
     */
    private int pendingRequestCode;
    private int pendingSoundPosition;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType;
    /**
     * Reused by showToast so repeated messages replace each other instead of queueing.
     */
    private Toast toast;
    /**
     * activeColor tints the playback controls, labels and enabled mode icons; inactiveColor tints
     * mode icons that are off. Both keep the constructor value until applyThemeColor runs.
     */
    private int activeColor;
    private int inactiveColor;
    /**
     * bindRequested is set when bindService is called and serviceBound when the connection
     * arrives; onStop unbinds if either is set, so a bind still in flight at stop is also
     * released.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareMenuEnabled;
    /**
     * Visibility the next blinker tick applies: true means VISIBLE, false INVISIBLE; each tick
     * flips it.
     */
    private boolean blinkVisible;
    /**
     * Created in the constructor, so its looper is the constructing thread's, the main thread for
     * an activity; fetch callbacks post dialog work through it.
     */
    private final Handler handler;
    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int displayRotation;
    /**
     * Track index from the "AutoPlayTrack" launch extra, -1 when absent; it is played once by
     * onServiceConnected or refreshList and then reset to -1.
     */
    private int autoPlayIndex;
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    private BlinkTimer blinker;
    private Runnable progressUpdater;

    /**
     * Sets every default before any lifecycle callback and builds the four callback objects the
     * lifecycle methods share: the two service connections, the time blinker and the progress
     * poller.
     */
    public Audio516339() {
        this.pendingRequestCode = -1;
        this.pendingSoundPosition = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.activeColor = -536870913;
        this.inactiveColor = -536870913;
        this.serviceBound = false;
        this.bindRequested = false;
        this.ringtoneEnabled = true;
        this.notificationEnabled = true;
        this.alarmEnabled = true;
        this.shareEnabled = true;
        this.shareMenuEnabled = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayIndex = -1;

        this.audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // The cast requires a ServiceBinder; the result of serviceRef.get() is checked for
                // null before the playlist work below.
                ServiceBinder localBinder = (ServiceBinder)binder;
                Audio516339.this.audioService = (AudioService)localBinder.serviceRef.get();
                Audio516339.this.serviceBound = true;
                // Runs before the playlists are reconciled, so the controls first reflect what the
                // service is doing with the activity's own playlist, and the blinker starts if
                // that playback is paused.
                Audio516339.this.updateTrackUi();
                if(Audio516339.this.audioService != null && Audio516339.this.isPlayingOurPlaylist() && Audio516339.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    if(Audio516339.this.blinker != null) {
                        Audio516339.this.blinker.start();
                    }
                }
                // Reconciles the two playlists once the service is bound. If the service already
                // holds a non-empty list that isSameAs ours, the activity adopts the service's
                // instance, so index and state come from the service, and points the adapter at
                // it. If the service holds nothing or an empty list, ours is handed over. A
                // different non-empty list is left alone.
                if(Audio516339.this.playlist != null && Audio516339.this.audioService != null) {
                    Playlist servicePlaylist = Audio516339.this.audioService.getPlaylist();
                    if(servicePlaylist != null && servicePlaylist.size() != 0) {
                        if(Audio516339.this.playlist.isSameAs(servicePlaylist)) {
                            Audio516339.this.playlist = servicePlaylist;
                            // After adopting, startIndex 0 and autoplay off are set so the service
                            // does not start on its own; the same pair follows every hand-over in
                            // this class.
                            Audio516339.this.audioService.startIndex = 0;
                            Audio516339.this.audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter)Audio516339.this.recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        Audio516339.this.audioService.setPlaylist(Audio516339.this.playlist);
                        Audio516339.this.audioService.startIndex = 0;
                        Audio516339.this.audioService.setAutoPlay(false);
                    }

                    // A launch index wins over refreshPending and both are cleared, so binding
                    // starts at most one track. Example: AutoPlayTrack 3 calls playTrack(3), then
                    // autoPlayIndex becomes -1 and refreshPending false.
                    if(Audio516339.this.autoPlayIndex >= 0) {
                        Audio516339.this.playTrack(Audio516339.this.autoPlayIndex);
                        Audio516339.this.autoPlayIndex = -1;
                        Audio516339.this.refreshPending = false;
                    } else if(Audio516339.this.refreshPending) {
                        Audio516339.this.playTrack(0);
                        Audio516339.this.refreshPending = false;
                    }
                }

                // Refreshes the shuffle and repeat indicators once the service is known.
                Audio516339.this.updateModeIcons();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared; audioService keeps its reference, so code that checks
                // audioService alone can still reach it.
                Audio516339.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                ServiceBinder localBinder = (ServiceBinder)binder;
                // Same ServiceBinder pattern as the audio connection; cacheService is used without
                // a null check right after.
                Audio516339.this.cacheService = (AudioCacheService)localBinder.serviceRef.get();
                Audio516339.this.cacheBound = true;
                // On each connect the shared "audio_cache.dat" is selected first and then
                // "Audio516339_cache.dat" is passed to mergeAndDelete, in that order.
                Audio516339.this.cacheService.selectFile("audio_cache.dat");
                Audio516339.this.cacheService.mergeAndDelete("Audio516339_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // cacheService itself is not cleared, so cache actions keep calling it directly
                // after a disconnect.
                Audio516339.this.cacheBound = false;
                Audio516339.this.cacheWatcher = null;
            }
        };
        // Each tick flips the current time between VISIBLE and INVISIBLE. INVISIBLE keeps
        // the view's space, so the controls do not shift. hideTimeBlink stops the blinker and
        // leaves the time visible.
        this.blinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if(Audio516339.this.currentTimeView != null) {
                    int visibility;
                    TextView timeView;
                    if(Audio516339.this.blinkVisible) {
                        timeView = Audio516339.this.currentTimeView;
                        visibility = View.VISIBLE;
                    } else {
                        timeView = Audio516339.this.currentTimeView;
                        visibility = View.INVISIBLE;
                    }

                    timeView.setVisibility(visibility);
                    Audio516339.this.blinkVisible = !Audio516339.this.blinkVisible;
                }

            }
        });
        // Polls the service once a second and reschedules itself on the seek bar only while
        // isPlaying is true, so pause or stop ends the loop; onStop sets seekBar to null, which
        // also ends it at the next run.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if(Audio516339.this.audioService != null) {
                    if(Audio516339.this.seekBar != null) {
                        int progress = Audio516339.this.audioService.getPosition();
                        // A position of -1 means the service has none; the label then shows "0:00"
                        // while -1 is still passed to setProgress.
                        if(progress != -1) {
                            Audio516339.this.seekBar.setProgress(progress);
                            Audio516339.this.setCurrentTimeText(TimeFormat.format(progress));
                        } else {
                            Audio516339.this.seekBar.setProgress(progress);
                            Audio516339.this.setCurrentTimeText("0:00");
                        }

                        if(Audio516339.this.audioService.isPlaying()) {
                            Audio516339.this.seekBar.postDelayed(Audio516339.this.progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Type name reported to analytics by the base class.
        return "Audio";
    }

    /**
     * Lower-cases the analytics type and adds a suffix: "Audio" gives "audio_event".
     */
    private static String analyticsEventName() {
        String typeNameLower = "Audio".toLowerCase();
        return typeNameLower + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The analytics title is the same string onCreate uses for the toolbar title.
        Resources resources = this.getResources();
        String title = resources.getString(R.string.Audio516339_activity_title);
        return title;
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources resources = this.getResources();
        return resources.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Checked through the shared static ParentChecker with the key "material".
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Only a read-write mount counts: getExternalStorageState returns "mounted" then, and
     * "mounted_ro" for read-only storage, which fails this test.
     */
    private static boolean hasStorage() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Records the pending request, then either sets the sound at once, explains why storage access
     * is needed, or asks for it directly. The request code doubles as the permission request code,
     * so onRequestPermissionsResult receives the same 1, 2 or 3 and finishes the job with
     * pendingSoundPosition.
     */
    private void requestSoundPermission(int requestCode, int position) {
        this.pendingRequestCode = requestCode;
        this.pendingSoundPosition = position;
        // With the permission already held, the sound is set at once and nothing stays pending.
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
            // Request codes map to sound types 1, 2 and 4. Example: the alarm entry passes request
            // code 3, which calls setAsSound(position, 4).
            switch(requestCode) {
                case 1:
                    this.setAsSound(position, 1);
                    break;
                case 2:
                    this.setAsSound(position, 2);
                    break;
                case 3:
                    this.setAsSound(position, 4);
            }

            this.pendingRequestCode = -1;
            this.pendingSoundPosition = -1;
        } else if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            Resources resources = this.getResources();
            String message = resources.getString(R.string.file_save_permission_request);
            this.showConfirmDialog(message, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch(which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            Audio516339.this.pendingRequestCode = -1;
                            Audio516339.this.pendingSoundPosition = -1;
                            return;
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio516339.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio516339.this.pendingRequestCode);
                            return;
                        default:
                            Audio516339.this.pendingRequestCode = -1;
                            Audio516339.this.pendingSoundPosition = -1;
                    }

                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    Audio516339.this.pendingRequestCode = -1;
                    Audio516339.this.pendingSoundPosition = -1;
                }
            });
        } else {
            // The system prompt is shown and the pending pair stays set until
            // onRequestPermissionsResult clears it.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
        }

    }

    /**
     * A missing TelephonyManager counts as having telephony. Only a reported phone type of
     * PHONE_TYPE_NONE means none.
     */
    private boolean hasTelephony() {
        // "phone" is the Context.TELEPHONY_SERVICE name.
        TelephonyManager manager = (TelephonyManager)this.getSystemService("phone");
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean canWriteSettings() {
        // Before API 23 the write-settings permission is granted at install time, so older devices
        // always pass.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M?Settings.System.canWrite(this):true;
    }

    /**
     * First step of a two-step chain: OK opens the system write-settings screen for this package
     * with request code 50, and onActivityResult re-checks the permission and then continues into
     * requestSoundPermission with the stored request code and row.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        this.pendingRequestCode = requestCode;
        this.pendingSoundPosition = position;
        Resources resources = this.getResources();
        String message = resources.getString(R.string.write_settings_permission_request);
        this.showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio516339.this.pendingRequestCode = -1;
                        Audio516339.this.pendingSoundPosition = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The "package:" uri makes the system screen show this app's toggle.
                        intent.setData(Uri.parse("package:net.mivorio.dev546104.app954999"));
                        Audio516339.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio516339.this.pendingRequestCode = -1;
                        Audio516339.this.pendingSoundPosition = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio516339.this.pendingRequestCode = -1;
                Audio516339.this.pendingSoundPosition = -1;
            }
        });
    }

    /**
     * The same click listener serves OK and Cancel and tells them apart by the which argument; the
     * cancel listener covers dismissal by Back or an outside touch, which fires no button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener eventHandler, DialogInterface.OnCancelListener cancelHandler) {
        android.support.v7.app.AlertDialog.Builder alert = (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, eventHandler).setNegativeButton(android.R.string.cancel, eventHandler).setOnCancelListener(cancelHandler);
        android.support.v7.app.AlertDialog dialog = alert.create();
        dialog.show();
    }

    /**
     * Sets up the control bar, list and restored dialog state, then picks how the playlist is
     * obtained: built inline from the resource arrays, requested from the manager service, or
     * awaited when the manager is already busy. Playback control waits for onStart's bind.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio516339_activity_title);
        // The control bar lives in a ViewStub and is inflated with the music_controls layout; the
        // stub is hidden if inflation yields no view.
        ViewStub controlsStub = (ViewStub)this.findViewById(R.id.music_controls);
        if(controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from the music_controls layout.
            // onToolbarSwatchReady relies on that id to find it.
            controlsStub.setInflatedId(View.NO_ID);
            View controls = controlsStub.inflate();
            if(controls == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayControls toggles their visibility
        // later; the other buttons only need this activity as click listener.
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if(repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler: it is used without a null check here and in
        // several later methods.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // setHasFixedSize(true) tells RecyclerView that adapter changes do not alter its own size,
        // so it can skip a full relayout on them.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if(this.accentColor == -1) {
            this.accentColor = AppColors.getColor(this);
        }

        // True when the activity was saved while a track info fetch was running; it shortens the
        // playlist load age below.
        boolean restoringTrackInfo = false;
        if(savedInstanceState != null) {
            // Keys match onSaveInstanceState, including the "LastBad7Html" spelling; a missing key
            // gives false, null or 0.
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = this.pendingItem != null;
            this.infoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.infoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.infoYear = savedInstanceState.getString("TrackInfoYear");
            this.infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.infoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            // These three flags restore the refresh spinner and menu state; playlistExpandable may
            // be recomputed below.
            this.startProgressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if(intent != null) {
            // -1 when the launch intent carries no "AutoPlayTrack".
            this.autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.refreshPending = false;
        // Three paths: expandable lists are loaded through the manager's file; fixed lists are
        // built here and shown at once; if the manager is already loading or expanding, only the
        // flags are set, with the spinner shown for an expansion.
        if(!Audio516339_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio516339_track_types, R.array.Audio516339_track_files);
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                // Maximum age is 0 ms while the info dialog is shown or being fetched, otherwise
                // 86400000 ms, which is 24 hours.
                this.requestPlaylistLoad(this.showingTrackInfo || restoringTrackInfo?0L:86400000L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio516339/playlist_7";
                // The four arrays are parallel: entry i of files, titles, descriptions and types
                // describes the same track.
                Playlist.PlaylistExpander builder = expander.addTracks(this, R.array.Audio516339_track_files, R.array.Audio516339_track_titles, R.array.Audio516339_track_descriptions, R.array.Audio516339_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = this.currentShuffleMode();
                builder.repeatMode = this.currentRepeatMode();
                // The playlist id is the activity's fully qualified class name; shuffle and repeat
                // come from the stored modes.
                builder.id = this.getClass().getName();
                this.playlist = builder.build();
                this.refreshList();
            }
        } else {
            if(savedInstanceState == null) {
                // Only a fresh start computes these here; after recreation the saved values are
                // kept.
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio516339_track_types, R.array.Audio516339_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if(Audio516339_PlaylistManager.isExpanding(this)) {
                this.showRefreshItem();
            }
        }

        // The hardware volume keys adjust media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Same call as onDelayedAdLoad, which repeats it later.
        AdManager.loadAdInto(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdOptions.AdPosition.CONTENT);
        // "window" is the Context.WINDOW_SERVICE name.
        WindowManager windowManager = (WindowManager)this.getSystemService("window");
        Display display = windowManager.getDefaultDisplay();
        if(display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColor to derive the colours from the toolbar theme.
        this.applyThemeColor(-1);
    }

    /**
     * Managed dialogs: id 2 is the track info dialog and id 3 the progress dialog shown while
     * details are fetched. A dialog is created once and then passed to onPrepareDialog on every
     * showDialog; removeDialog discards it so the next showDialog builds and prepares it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case 2:
                // Inflated without a parent; the view is kept so onPrepareDialog and
                // onSaveInstanceState can find its fields.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog dialog = (new android.support.v7.app.AlertDialog.Builder(this)).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Both the OK button and dismissal clear showingTrackInfo, so a recreated
                        // activity does not fill the dialog again.
                        Audio516339.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio516339.this.showingTrackInfo = false;
                    }
                }).create();
                return dialog;
            case 3:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Back on the progress dialog interrupts the fetch, forgets the item and removes
                // the dialog, so a later request creates a fresh one and starts a new fetch in
                // onPrepareDialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if(Audio516339.this.infoTask != null) {
                            Audio516339.this.infoTask.cancel(true);
                            Audio516339.this.infoTask = null;
                            Audio516339.this.pendingItem = null;
                            Audio516339.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Each section (artist, album, year, shoutcast, description) shows only when its text is
     * non-empty. Heading, divider line and text switch together between VISIBLE and GONE,
     * so empty sections take no space.
     */
    @Override
    protected void onPrepareDialog(final int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case 2:
                // Fills the dialog from the info fields only while it is meant to be visible;
                // otherwise the case breaks with the view unchanged.
                if(this.showingTrackInfo && this.trackInfoView != null) {
                    TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                    if(titleText != null) {
                        // A null or empty title shows the track_has_no_title string.
                        String title = this.infoTitle != null && this.infoTitle.length() > 0?this.infoTitle:this.getString(R.string.track_has_no_title);
                        titleText.setText(title);
                    }

                    View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View sectionLine = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView sectionText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                    if(this.infoArtist != null && this.infoArtist.length() > 0) {
                        if(artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if(sectionLine != null) {
                            sectionLine.setVisibility(View.VISIBLE);
                        }

                        if(sectionText != null) {
                            sectionText.setText(this.infoArtist);
                            sectionText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }

                        if(sectionLine != null) {
                            sectionLine.setVisibility(View.GONE);
                        }

                        if(sectionText != null) {
                            sectionText.setVisibility(View.GONE);
                        }
                    }

                    // The line and text variables are reused for each section in turn.
                    View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                    sectionLine = this.trackInfoView.findViewById(R.id.album_line);
                    sectionText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                    if(this.infoAlbum != null && this.infoAlbum.length() > 0) {
                        if(albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if(sectionLine != null) {
                            sectionLine.setVisibility(View.VISIBLE);
                        }

                        if(sectionText != null) {
                            sectionText.setText(this.infoAlbum);
                            sectionText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }

                        if(sectionLine != null) {
                            sectionLine.setVisibility(View.GONE);
                        }

                        if(sectionText != null) {
                            sectionText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                    sectionLine = this.trackInfoView.findViewById(R.id.year_line);
                    sectionText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                    if(this.infoYear != null && this.infoYear.length() > 0) {
                        if(yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if(sectionLine != null) {
                            sectionLine.setVisibility(View.VISIBLE);
                        }

                        if(sectionText != null) {
                            sectionText.setText(this.infoYear);
                            sectionText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }

                        if(sectionLine != null) {
                            sectionLine.setVisibility(View.GONE);
                        }

                        if(sectionText != null) {
                            sectionText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    sectionLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    sectionText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if(this.infoShoutcast != null && this.infoShoutcast.length() > 0) {
                        if(shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if(sectionLine != null) {
                            sectionLine.setVisibility(View.VISIBLE);
                        }

                        if(sectionText != null) {
                            sectionText.setText(this.infoShoutcast);
                            sectionText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }

                        if(sectionLine != null) {
                            sectionLine.setVisibility(View.GONE);
                        }

                        if(sectionText != null) {
                            sectionText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                    sectionLine = this.trackInfoView.findViewById(R.id.description_line);
                    sectionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                    if(this.infoDescription != null && this.infoDescription.length() > 0) {
                        if(descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if(sectionLine != null) {
                            sectionLine.setVisibility(View.VISIBLE);
                        }

                        if(sectionText != null) {
                            sectionText.setText(this.infoDescription);
                            sectionText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the dialog's views are laid
                            // out and the content height is known.
                            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, Audio516339.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if(descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }

                        if(sectionLine != null) {
                            sectionLine.setVisibility(View.GONE);
                        }

                        if(sectionText != null) {
                            sectionText.setVisibility(View.GONE);
                        }
                    }

                    return;
                }
                break;
            case 3:
                // Showing dialog 3 is what starts the fetch, so every fresh showDialog(3) with a
                // pendingItem begins one. Live streams ask for stream status; other items read
                // tags from an asset or a remote uri.
                final AudioItem item = this.pendingItem;
                if(item != null) {
                    if(item.type.isLiveStream()) {
                        String uri = item.uri;
                        // A stream whose last fetch came back empty is not fetched again; its
                        // empty info is shown directly.
                        if(this.isNewHtml(uri)) {
                            this.pendingItem = item;
                            TrackInfoTask.Listener streamCallback = new TrackInfoTask.Listener() {
                                @Override
                                public final void onStreamInfo(StreamInfo result) {
                                    // The test uses ==, so only the very instance returned by
                                    // StreamInfo.empty() marks the uri as bad.
                                    if(result == StreamInfo.empty()) {
                                        Audio516339.this.lastBadHtml = item.uri;
                                    }
                                    // A null result is replaced by StreamInfo.empty(), which
                                    // showTrackInfo treats as "no metadata".
                                    Audio516339.this.showTrackInfo(item, result != null ? result : StreamInfo.empty());
                                }
                            };
                            // Kept in infoTask so cancelling the progress dialog or destroying the
                            // activity can stop it.
                            StreamInfoTask streamInfoTask = new StreamInfoTask(streamCallback);
                            this.infoTask = streamInfoTask;
                            streamInfoTask.execute(uri);
                        } else {
                            this.showTrackInfo(item, StreamInfo.empty());
                        }

                        return;
                    }

                    this.pendingItem = item;
                    TrackInfoTask.Listener trackInfoCallback = new TrackInfoTask.Listener() {
                        @Override
                        public final void onTrackInfo(final String title, final String album, final String artist, final String year) {
                            // Dialog changes are posted through the activity's handler so they run
                            // on the main thread, whichever thread delivers the task result. A file
                            // that cannot be read has no tags at all.
                            if(title != null || album != null || artist != null || year != null) {
                                if(Audio516339.this.handler != null) {
                                    Audio516339.this.handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            Audio516339.this.removeDialog(3);
                                            Audio516339.this.infoTask = null;
                                            Audio516339.this.pendingItem = null;
                                            Audio516339.this.infoTitle = title;
                                            Audio516339.this.infoArtist = artist;
                                            Audio516339.this.infoAlbum = album;
                                            Audio516339.this.infoYear = year;
                                            // Tag results carry no stream status, so infoShoutcast
                                            // is empty and that section hides; the description
                                            // comes from the playlist item.
                                            Audio516339.this.infoShoutcast = "";
                                            Audio516339.this.infoDescription = item.description;
                                            Audio516339.this.trackInfoScrollY = 0;
                                            Audio516339.this.showingTrackInfo = true;
                                            Audio516339.this.showDialog(2);
                                            Audio516339.this.isNewHtml(item.uri);
                                        }
                                    });
                                }
                            } else if(Audio516339.this.handler != null) {
                                Audio516339.this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio516339.this.removeDialog(3);
                                        Audio516339.this.pendingItem = null;
                                    }
                                });
                            }
                        }
                    };
                    // Assets are opened as a file descriptor under the playlist folder. Example:
                    // folder "Audio516339/playlist_7" and uri "a.mp3" open
                    // "Audio516339/playlist_7/a.mp3"; a null or empty folder opens the uri alone.
                    if(item.isAsset()) {
                        AssetInfoTask assetLoader = new AssetInfoTask(trackInfoCallback);
                        this.infoTask = assetLoader;

                        try {
                            String fileName = item.uri;
                            String path = this.playlist != null ? this.playlist.folder : "Audio516339/playlist_7";
                            if(path != null && !"".equals(path)) {
                                StringBuilder pathBuilder = new StringBuilder();
                                pathBuilder.append(path).append("/");
                                path = pathBuilder.append(fileName).toString();
                            } else {
                                path = fileName;
                            }

                            AssetManager assetManager = this.getAssets();
                            // openFd throws for a missing asset and for one stored compressed in
                            // the package; the catch below then drops the fetch and the progress
                            // dialog.
                            AssetFileDescriptor descriptor = assetManager.openFd(path);
                            assetLoader.execute(descriptor);
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.infoTask = null;
                            this.pendingItem = null;
                            if(this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio516339.this.removeDialog(3);
                                        Audio516339.this.pendingItem = null;
                                    }
                                });
                            }
                        }
                    } else {
                        // Any item that is neither a live stream nor an asset is read from its
                        // uri.
                        RemoteInfoTask remoteLoader = new RemoteInfoTask(trackInfoCallback);
                        this.infoTask = remoteLoader;
                        remoteLoader.execute(item.uri);
                    }

                    return;
                }

                // Reached with no pendingItem; the removal is posted so it runs after the current
                // showDialog call has finished.
                if(this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Audio516339.this.removeDialog(3);
                        }
                    });
                }
        }

    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored; others play at once and record an analytics event.
        if(position < 0) {
        } else {
            this.playTrack(position);
            Audio516339.analyticsEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's item id is the row position and its group id names the action that
     * onContextItemSelected switches on: 6 info, 1 ringtone, 2 notification sound, 3 alarm, 4
     * share. Info appears only for a real item, and ringtone also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if(this.playlist != null) {
            if(this.playlist.isValidIndex(position)) {
                AudioItem item = this.playlist.getItem(position);
                if(item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if(this.ringtoneEnabled && this.hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }

                if(this.notificationEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }

                if(this.alarmEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if(this.shareEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // -1 marks a menu item without an id, which is left to the base class.
        if(itemId == -1) {
            return super.onContextItemSelected(item);
        } else {
            int groupId = item.getGroupId();
            switch(groupId) {
                // Each sound group first checks the write-settings permission; without it the
                // request goes through the system settings screen and resumes in onActivityResult.
                case 1:
                    if(this.ringtoneEnabled) {
                        if(this.canWriteSettings()) {
                            this.requestSoundPermission(1, itemId);
                        } else {
                            this.requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if(this.notificationEnabled) {
                        if(this.canWriteSettings()) {
                            this.requestSoundPermission(2, itemId);
                        } else {
                            this.requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if(this.alarmEnabled) {
                        if(this.canWriteSettings()) {
                            this.requestSoundPermission(3, itemId);
                        } else {
                            this.requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                // Builds a plain-text SEND intent from describeTrack; a missing row or playlist
                // shows an error toast and starts nothing.
                case 4:
                    if(this.shareEnabled) {
                        Intent shareIntent = null;
                        if(this.playlist != null) {
                            AudioItem track = this.playlist.getItem(itemId);
                            String shareText;
                            if(track != null) {
                                shareText = this.describeTrack(track);
                                if(shareText.length() == 0) {
                                    String colorLabel = AppColors.getLabel(this, this.accentColor);
                                    shareText = this.getString(R.string.listening_to, colorLabel);
                                }

                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                int messageId = R.string.error_could_not_get_selected_item;
                                Toast errorToast = Toast.makeText(this, messageId, Toast.LENGTH_LONG);
                                errorToast.show();
                            }
                        } else {
                            int messageId = R.string.error_no_playlist;
                            Toast errorToast = Toast.makeText(this, messageId, Toast.LENGTH_LONG);
                            errorToast.show();
                        }

                        if(shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    break;
                case 5:
                case 7:
                case 8:
                case 9:
                case 10:
                default:
                    return super.onContextItemSelected(item);
                // Stores the item and shows progress dialog 3; onPrepareDialog starts the fetch,
                // whose result replaces it with info dialog 2.
                case 6:
                    if(this.playlist != null) {
                        AudioItem track = this.playlist.getItem(itemId);
                        if(track != null) {
                            this.pendingItem = track;
                            this.showDialog(3);
                        }
                    }
                    break;
                // Downloads the track and plays it afterwards. A PendingIntent to AudioService's
                // PLAY action carries index, player type 0, playlist id, manager prefix, optional
                // title and a nested PendingIntent that reloads "Audio516339_playlist.json". Each
                // PendingIntent gets a fresh IdGenerator request code, so it is not matched with
                // and reused from an earlier one.
                case 11:
                    if(this.playlist != null) {
                        AudioItem track = this.playlist.getItem(itemId);
                        if(track != null && track.isCacheable()) {
                            // Live streams are skipped; break leaves the switch and the method
                            // returns true.
                            if(track.type.isLiveStream()) {
                                break;
                            }

                            int requestCode = IdGenerator.next();
                            Playlist playlist = this.playlist;
                            String title = track.title;
                            Intent playIntent = new Intent("net.mivorio.dev546104.app954999.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("net.mivorio.dev546104.app954999.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("net.mivorio.dev546104.app954999.extra.PLAYER_TYPE", 0);
                            if(playlist != null) {
                                playIntent.putExtra("net.mivorio.dev546104.app954999.extra.PLAYLIST_ID", playlist.id);
                            }

                            String actionPrefix = Audio516339_PlaylistManager.getActionPrefix();
                            playIntent.putExtra("net.mivorio.dev546104.app954999.extra.PLAYLIST_MANAGER_PREFIX", actionPrefix);
                            if(title != null && !title.isEmpty()) {
                                playIntent.putExtra("net.mivorio.dev546104.app954999.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio516339_PlaylistManager.createLoadIntent(this, "Audio516339_playlist.json");
                            playIntent.putExtra("net.mivorio.dev546104.app954999.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if(autoplayIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                break;
                            }

                            // A bound cache service is called directly; otherwise the same
                            // download is sent as a DOWNLOAD intent that starts AudioCacheService.
                            if(this.cacheService != null) {
                                this.cacheService.downloadWithOptions(track.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("net.mivorio.dev546104.app954999.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev546104.app954999.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("net.mivorio.dev546104.app954999.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("net.mivorio.dev546104.app954999.extra.AUTOPLAY_INTENT", autoplayIntent);
                                this.startService(downloadIntent);
                            }

                            Audio516339.analyticsEventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Same download without autoplay and without any PendingIntent.
                case 12:
                    if(this.playlist != null) {
                        AudioItem track = this.playlist.getItem(itemId);
                        if(track != null && track.isCacheable()) {
                            if(track.type.isLiveStream()) {
                                break;
                            }

                            if(this.cacheService != null) {
                                this.cacheService.downloadFile(track.uri);
                            } else {
                                Intent downloadIntent = new Intent("net.mivorio.dev546104.app954999.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev546104.app954999.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("net.mivorio.dev546104.app954999.extra.AUTOPLAY", false);
                                this.startService(downloadIntent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:
                    if(this.playlist != null && this.cacheService != null) {
                        AudioItem track = this.playlist.getItem(itemId);
                        if(track != null) {
                            this.cacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    this.playTrack(itemId);
                    Audio516339.analyticsEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only on the row that is the current track of the playlist the
                // service holds; for any other row they do nothing.
                case 16:
                    if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 17:
                    if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                // For the service's current row it seeks to 0 and, with a bound cache, resets the
                // row's cache size to 0. For any other row only the cache size is reset, and only
                // with a bound cache. The list is redrawn if either happened.
                case 18:
                    if(this.audioService != null && this.playlist != null) {
                        boolean refreshed = false;
                        if(this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if(this.cacheService != null) {
                                this.cacheService.setItemSize(this.playlist.getUri(itemId), 0);
                            }
                            refreshed = true;
                        } else if(this.cacheService != null) {
                            this.cacheService.setItemSize(this.playlist.getUri(itemId), 0);
                            refreshed = true;
                        }

                        if(refreshed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the row's cached file through the bound service, or through a DELETE
                // intent when unbound.
                case 19:
                    if(this.playlist != null) {
                        AudioItem deleteItem = this.playlist.getItem(itemId);
                        if (deleteItem != null) {
                            if (this.cacheService == null) {
                                Intent deleteIntent = new Intent("net.mivorio.dev546104.app954999.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("net.mivorio.dev546104.app954999.extra.FROM_URI", deleteItem.uri);
                                this.startService(deleteIntent);
                            } else {
                                this.cacheService.deleteCachedFile(deleteItem.uri);
                            }
                        }
                    }
            }
        }

        // Every group handled above returns true, even when its checks meant nothing happened.
        return true;
    }

    /**
     * Builds share text from title, album, artist and year. For example, title "Song", album
     * "A", artist "B" and no year give "Song (A, B)". With no album, artist or year the
     * title stands alone. URL items add a space and the uri. With no title only the uri is used,
     * and with neither the text is empty. The result is always wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        if(item != null) {
            String name = item.title;
            if(name != null && name.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean albumNotEmpty = album != null && album.length() > 0;
                boolean artistNotEmpty = artist != null && artist.length() > 0;
                boolean yearNotEmpty = year != null && year.length() > 0;
                // The brackets hold the non-empty parts in the order album, artist, year,
                // separated by ", ". Example: title "Song", no album, artist "B", year "1999"
                // gives "Song (B, 1999)"; a year alone gives "Song (1999)".
                if(albumNotEmpty || artistNotEmpty || yearNotEmpty) {
                    text = name + " (";
                    if(albumNotEmpty) {
                        text = text + album;
                        if(artistNotEmpty) {
                            text = text + ", " + artist;
                        }

                        if(yearNotEmpty) {
                            text = text + ", " + year;
                        }
                    } else if(artistNotEmpty) {
                        text = text + artist;
                        if(yearNotEmpty) {
                            text = text + ", " + year;
                        }
                    } else if(yearNotEmpty) {
                        text = text + year;
                    }

                    name = text + ")";
                }

                // hasWebUrl items append the uri after a space.
                if(item.hasWebUrl()) {
                    if(name.length() > 0) {
                        name = name + " ";
                    }

                    name = name + item.uri;
                }

                text = name;
            } else {
                String uri = item.uri;
                if(uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        Resources resources = this.getResources();
        return resources.getString(R.string.listening_to, text);
    }

    /**
     * Clears infoTask and pendingItem on the calling thread, then posts the dialog swap to the
     * handler. A non-empty result makes the title the item title, a blank line and the current
     * song, so "Radio" and "Tune" give "Radio", two line separators, "Tune", and builds five lines
     * of status, listeners, peak, maximum and bitrate. Artist, album and year are blanked so those
     * sections hide.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo result) {
        this.infoTask = null;
        this.pendingItem = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio516339.this.removeDialog(3);
                    String shoutcast;
                    if(result != null && result != StreamInfo.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        Audio516339.this.infoTitle = result.getSongTitle().length() > 0 ? item.title + lineSep + lineSep + result.getSongTitle() : item.title;
                        // status 0 reads as offline, any other value as online.
                        shoutcast = new StringBuilder()
                                .append(Audio516339.this.getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSep)
                                .append(Audio516339.this.getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(lineSep)
                                .append(Audio516339.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))).append(lineSep)
                                .append(Audio516339.this.getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))).append(lineSep)
                                .append(Audio516339.this.getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate))).toString();
                    } else {
                        Audio516339.this.infoTitle = item.title;
                        shoutcast = "";
                    }

                    Audio516339.this.infoShoutcast = shoutcast;
                    Audio516339.this.infoArtist = "";
                    Audio516339.this.infoAlbum = "";
                    Audio516339.this.infoYear = "";
                    Audio516339.this.infoDescription = item.description;
                    Audio516339.this.trackInfoScrollY = 0;
                    Audio516339.this.showingTrackInfo = true;
                    Audio516339.this.showDialog(2);
                    Audio516339.this.isNewHtml(item.uri);
                }
            });
        }

    }

    /**
     * False for a null uri or for the uri recorded in lastBadHtml, true otherwise.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * The cache service maps the entry's file name to a path, which must exist on disk; a missing
     * service or empty name gives false.
     */
    private boolean cachedFileExists(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getItemPath(fileName)).exists();
    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if(this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list matches the activity's current list, no index is carried
                // over; only the state is copied below.
                if(!servicePlaylist.matches(this.playlist)) {
                    // A service list unrelated to the new one is left alone and nothing is handed
                    // over.
                    if(!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service list's current index is reused if it still points at the
                    // service's current item; otherwise the new list is searched for that item,
                    // first by equality and then by uri. Example: service index -1 with a current
                    // item whose uri is "u" uses newPlaylist.indexOfUri("u").
                    int index = servicePlaylist.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if(currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if(index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new list's current index as it
                    // was.
                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes the service's current playback state.
                newPlaylist.playbackState = this.audioService.getState();
            }

            // Also reached when the service holds no playlist at all.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    private void updateModeIcons() {
        this.updateShuffleIcon(this.currentShuffleMode());
        this.updateRepeatIcon(this.currentRepeatMode());
    }

    @Override
    public void onClick(View v) {
        if(v != null) {
            int id = v.getId();
            // Hands the activity's playlist to the service and plays its current index, or 0
            // without a playlist.
            if(id == R.id.play) {
                if(this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    String action = this.audioService.getPlayAction();
                    Intent localIntent = new Intent(action, null, this, this.audioService.getClass());
                    int trackIndex = this.playlist != null?this.playlist.getCurrentIndex():0;
                    localIntent.putExtra("net.mivorio.dev546104.app954999.extra.TRACK_INDEX", trackIndex);
                    localIntent.putExtra("net.mivorio.dev546104.app954999.extra.PLAYER_TYPE", 0);
                    this.startService(localIntent);
                    Audio516339.analyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if(id == R.id.pause) {
                if(this.audioService != null) {
                    String action = this.audioService.getPauseAction();
                    Intent localIntent = new Intent(action, null, this, this.audioService.getClass());
                    this.startService(localIntent);
                }
            } else if(id == R.id.stop) {
                if(this.audioService != null) {
                    String action = this.audioService.getStopAction();
                    Intent localIntent = new Intent(action, null, this, this.audioService.getClass());
                    this.startService(localIntent);
                }
            } else if(id == R.id.prev) {
                // While the service plays this list the command goes to the service; otherwise
                // only the activity's own current index moves and the rows are redrawn, with
                // nothing played.
                if(this.isPlayingOurPlaylist()) {
                    String action = this.audioService.getPreviousAction();
                    Intent localIntent = new Intent(action, null, this, this.audioService.getClass());
                    this.startService(localIntent);
                } else if(this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    int messageId = R.string.error_no_playlist;
                    Toast errorToast = Toast.makeText(this, messageId, Toast.LENGTH_LONG);
                    errorToast.show();
                }
            } else if(id == R.id.next) {
                if(this.isPlayingOurPlaylist()) {
                    String action = this.audioService.getNextAction();
                    Intent localIntent = new Intent(action, null, this, this.audioService.getClass());
                    this.startService(localIntent);
                } else if(this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    int messageId = R.string.error_no_playlist;
                    Toast errorToast = Toast.makeText(this, messageId, Toast.LENGTH_LONG);
                    errorToast.show();
                }
            } else if(id == R.id.indicator_shuffle) {
                // Only SEQUENTIAL turns shuffle on; any other mode turns it off.
                String message = null;
                Playlist.ShuffleMode mode = this.currentShuffleMode();
                if(mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    message = this.getResources().getString(R.string.audio_shuffle_is_on);
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = this.getResources().getString(R.string.audio_shuffle_is_off);
                }

                this.setShuffleMode(mode, message);
            } else if(id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast naming the new
                // mode.
                Playlist.RepeatMode mode = this.currentRepeatMode();
                String message = null;
                switch(mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        message = this.getResources().getString(R.string.repeating_current_song);
                        this.setRepeatMode(mode, message);
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        message = this.getResources().getString(R.string.repeating_all_songs);
                        this.setRepeatMode(mode, message);
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        message = this.getResources().getString(R.string.repeat_is_off);
                        this.setRepeatMode(mode, message);
                }
            }
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When share is enabled it is always shown as a toolbar action with the share icon;
        // otherwise it is removed.
        if(this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefreshAction; if a spinner was requested before
        // the menu existed, it is applied now.
        if(this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if(this.startProgressOnReady) {
                this.showRefreshItem();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry matching the stored mode: SEQUENTIAL checks shuffle_mode_off,
        // anything else shuffle_mode_on.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleModeItem != null) {
            SubMenu shuffleMenu = shuffleModeItem.getSubMenu();
            if(shuffleMenu != null) {
                Playlist.ShuffleMode mode = this.currentShuffleMode();
                int itemId = mode == Playlist.ShuffleMode.SEQUENTIAL?R.id.shuffle_mode_off:R.id.shuffle_mode_on;
                MenuItem shuffleItem = shuffleMenu.findItem(itemId);
                if(shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if(repeatModeItem != null) {
            SubMenu repeatMenu = repeatModeItem.getSubMenu();
            if(repeatMenu != null) {
                Playlist.RepeatMode mode = this.currentRepeatMode();
                int itemId = R.id.repeat_mode_off;
                // ONE_TRACK and ALL_TRACKS pick their entries; any other mode leaves
                // repeat_mode_off checked.
                switch(mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem repeatItem = repeatMenu.findItem(itemId);
                if(repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.ShuffleMode mode;
        Playlist.RepeatMode repeatMode;
        switch(item.getItemId()) {
            // Always shows the no_current_track toast.
            case R.id.goto_current_track:
                int messageId = R.string.no_current_track;
                Toast noTrackToast = Toast.makeText(this, messageId, Toast.LENGTH_LONG);
                noTrackToast.show();
                handled = true;
                break;
            // Saves the scroll position before asking the manager to rebuild the list from the
            // resource arrays.
            case R.id.refresh:
                this.saveListPosition();
                this.expandPlaylist();
                Audio516339.analyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            // Repeat entries act only with a playlist and pass no message, so no toast; without a
            // playlist the item goes to the base class.
            case R.id.repeat_mode_all:
                if(this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if(this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.share:
                String text = "";
                // The service's now-playing text wins over the activity's list; text equal to
                // no_track is skipped, and a web uri is appended after a space. Without a service
                // track the activity's current row is described; with neither, the accent colour's
                // label fills listening_to.
                if(this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if(currentItem != null && currentItem.hasWebUrl()) {
                        if(text.length() > 0) {
                            text = text + ' ';
                        }

                        text = text + currentItem.uri;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.describeTrack(this.playlist.getCurrentItem());
                }

                if(text.length() == 0) {
                    String colorLabel = AppColors.getLabel(this, this.accentColor);
                    text = this.getString(R.string.listening_to, colorLabel);
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(shareIntent);
                handled = true;
                break;
            // The shuffle entries leave handled false, so the base class also sees them and its
            // result is returned.
            case R.id.shuffle_mode_off:
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setShuffleMode(mode, null);
                break;
            case R.id.shuffle_mode_on:
                mode = Playlist.ShuffleMode.SHUFFLE;
                this.setShuffleMode(mode, null);
                break;
            case R.id.stop:
                if(this.audioService != null) {
                    String action = this.audioService.getStopAction();
                    Intent stopIntent = new Intent(action, null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * bgColor -1 means no toolbar colour and leaves the bar alone; textColor goes to
     * applyThemeColor, where -1 means resolve from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if(bgColor != -1) {
            this.toolbarColor = bgColor;
            LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
            if(controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColor(textColor);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Binds the audio service once per start and registers the three receivers with
     * LocalBroadcastManager, so only broadcasts sent in this process arrive. The null checks keep
     * repeated calls from registering twice, and onStop clears each field. updateTrackUi at the
     * end shows the state before the bind completes.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if(!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            String action = "net.mivorio.dev546104.app954999.audio.action.START";
            // The bind intent carries the START action and player type 0.
            Intent localIntent = new Intent(action, null, this, AudioService.class);
            localIntent.putExtra("net.mivorio.dev546104.app954999.extra.PLAYER_TYPE", 0);
            ServiceConnection connection = this.audioConnection;
            // BIND_AUTO_CREATE makes binding create the service if it is not running.
            this.bindService(localIntent, connection, Context.BIND_AUTO_CREATE);
        }

        if(this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev546104.app954999.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev546104.app954999.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev546104.app954999.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev546104.app954999.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev546104.app954999.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if(this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev546104.app954999.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev546104.app954999.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if(this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if(this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev546104.app954999.Audio516339.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev546104.app954999.Audio516339.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev546104.app954999.Audio516339.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev546104.app954999.Audio516339.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev546104.app954999.Audio516339.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if(this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
        this.updateTrackUi();
    }

    @Override
    public void onStop() {
        // Saves an expandable list unless the manager is already saving or expanding, then cancels
        // the cache sync, unbinds, unregisters the receivers and drops cached views.
        super.onStop();
        if(this.playlistExpandable && !Audio516339_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylistFile();
        }

        if(this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if(this.serviceBound || this.bindRequested) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if(this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if(this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Nulling seekBar also ends the progress poll at its next run, and both views are looked
        // up again on the next update.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshItem();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are refreshed: an EXPANDED status triggers a new expansion, SAVED
        // a load with a 24-hour age limit, and other statuses nothing.
        if(this.playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio516339_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                this.requestPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position and current track each time the screen leaves the foreground.
        this.saveListPosition();
        this.configRetained = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Cancelling with interruption stops the fetch; the item and service references are
        // dropped before the base teardown.
        if(this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written only when a fetch is running, so a restored null means none.
        if(this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is meant to be visible;
        // otherwise no offset is saved and restoration uses 0.
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.infoTitle);
        outState.putString("TrackInfoAlbum", this.infoAlbum);
        outState.putString("TrackInfoArtist", this.infoArtist);
        outState.putString("TrackInfoYear", this.infoYear);
        outState.putString("TrackInfoShoutcast", this.infoShoutcast);
        outState.putString("TrackInfoDescription", this.infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressOnReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from the write-settings screen. The permission is re-checked with
        // canWriteSettings rather than taken from resultCode; when granted and a request is
        // pending, the flow continues to the storage permission, otherwise the pending pair is
        // cleared.
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                if(this.pendingRequestCode != -1 && this.pendingSoundPosition != -1) {
                    this.requestSoundPermission(this.pendingRequestCode, this.pendingSoundPosition);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingSoundPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1, 2 and 3 map to sound types 1, 2 and 4, as in requestSoundPermission. A
     * grant needs a non-empty result array whose first entry is PERMISSION_GRANTED.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingSoundPosition, 1);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingSoundPosition, 2);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingSoundPosition, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending pair is cleared after every result, including denial and codes handled by
        // the base class.
        this.pendingRequestCode = -1;
        this.pendingSoundPosition = -1;
    }

    /**
     * Checks in order: writable storage, a playlist, a valid row, not a live stream, and telephony
     * for a ringtone; each failure shows a toast. Otherwise SetRingtoneService receives the item,
     * the playlist folder and the type; SetRingtoneReceiver is registered for its RINGTONE_SET and
     * ERROR broadcasts.
     */
    private void setAsSound(int position, int type) {
        if(hasStorage()) {
            if(this.playlist != null) {
                AudioItem audioItem = this.playlist.isValidIndex(position)?this.playlist.getItem(position):null;
                if(audioItem != null) {
                    if(audioItem.type.isLiveStream()) {
                        String typeName = this.soundTypeName(type);
                        String message = this.getString(R.string.unable_to_set_live_stream, typeName);
                        Toast errorToast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                        errorToast.show();
                        return;
                    }

                    if(!this.hasTelephony() && type == 1) {
                        int messageId = R.string.unable_to_set_ringtone_on_wifi;
                        Toast errorToast = Toast.makeText(this, messageId, Toast.LENGTH_LONG);
                        errorToast.show();
                        return;
                    }

                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("net.mivorio.dev546104.app954999.SetRingtoneService.AUDIO_ITEM", audioItem);
                    ringtoneIntent.putExtra("net.mivorio.dev546104.app954999.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    ringtoneIntent.putExtra("net.mivorio.dev546104.app954999.SetRingtoneService.RINGTONE_TYPE", type);
                    this.startService(ringtoneIntent);
                } else {
                    int messageId = R.string.error_could_not_get_selected_item;
                    Toast errorToast = Toast.makeText(this, messageId, Toast.LENGTH_LONG);
                    errorToast.show();
                }
            } else {
                int messageId = R.string.error_no_playlist;
                Toast errorToast = Toast.makeText(this, messageId, Toast.LENGTH_LONG);
                errorToast.show();
            }
        } else {
            String typeName = this.soundTypeName(type);
            String message = this.getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast storageToast = Toast.makeText(this, message, Toast.LENGTH_LONG);
            storageToast.show();
        }

    }

    /**
     * 1 is the ringtone, 2 the notification sound and 4 the alarm sound; 3 and any other value
     * throw IllegalArgumentException. Callers in this class pass only 1, 2 or 4.
     */
    private String soundTypeName(int type) {
        int resId;
        switch(type) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case 4:
                resId = R.string.alarm_sound;
        }

        return this.getString(resId);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAdInto(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdOptions.AdPosition.CONTENT);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"net.mivorio.dev546104.app954999.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev546104.app954999.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Turns manager broadcasts into the activity's playlist. LOADED and EXPANDED both adopt
     * Audio516339_PlaylistManager.getCurrentPlaylist(), reapply the stored modes, sync it to the
     * service and redraw; NOT_LOADED starts an expansion; ERROR with an ERROR_EXPANDING status
     * hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            if("net.mivorio.dev546104.app954999.Audio516339.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service gets the new list directly
                // only if it exists and holds no list or one that isSameAs the activity's old
                // list.
                if(Audio516339.this.audioService == null
                        || Audio516339.this.audioService.getPlaylist() != null && !Audio516339.this.audioService.getPlaylist().isSameAs(Audio516339.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio516339.this.currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio516339.this.currentShuffleMode();
                Playlist loaded = Audio516339_PlaylistManager.getCurrentPlaylist();
                if(loaded != null) {
                    Audio516339.this.playlist = loaded;
                    Audio516339.this.playlist.repeatMode = repeatMode;
                    Audio516339.this.playlist.shuffleMode = shuffleMode;
                    Audio516339.this.syncServicePlaylist(Audio516339.this.playlist);
                    Audio516339.this.refreshList();
                    Audio516339.this.updateModeIcons();
                    // A loaded list is written back to the file right away.
                    Audio516339.this.savePlaylistFile();
                    if(updateService) {
                        Audio516339.this.audioService.setPlaylist(Audio516339.this.playlist);
                        Audio516339.this.audioService.startIndex = 0;
                    }
                    Audio516339.this.updateTrackUi();
                    // Restarts the time blink if the service is paused on this list.
                    if(Audio516339.this.audioService != null && Audio516339.this.isPlayingOurPlaylist()
                            && Audio516339.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if(Audio516339.this.blinker != null) {
                            Audio516339.this.blinker.start();
                        }
                    }
                }
                return;
            }
            if("net.mivorio.dev546104.app954999.Audio516339.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio516339.this.expandPlaylist();
                return;
            }
            // Same as LOADED without the save, and the spinner is hidden even when no list is
            // available.
            if("net.mivorio.dev546104.app954999.Audio516339.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if(Audio516339.this.audioService == null
                        || Audio516339.this.audioService.getPlaylist() != null && !Audio516339.this.audioService.getPlaylist().isSameAs(Audio516339.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio516339.this.currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio516339.this.currentShuffleMode();
                Playlist expanded = Audio516339_PlaylistManager.getCurrentPlaylist();
                if(expanded != null) {
                    Audio516339.this.playlist = expanded;
                    Audio516339.this.playlist.repeatMode = repeatMode;
                    Audio516339.this.playlist.shuffleMode = shuffleMode;
                    Audio516339.this.syncServicePlaylist(Audio516339.this.playlist);
                    Audio516339.this.refreshList();
                    Audio516339.this.updateModeIcons();
                    if(updateService) {
                        Audio516339.this.audioService.setPlaylist(Audio516339.this.playlist);
                        Audio516339.this.audioService.startIndex = 0;
                    }
                }
                Audio516339.this.hideRefreshItem();
                return;
            }
            // SAVED does nothing; ERROR reads a STATUS extra naming a PlaylistStatus constant, and
            // valueOf throws for any other name.
            if(!"net.mivorio.dev546104.app954999.Audio516339.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev546104.app954999.Audio516339.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.STATUS");
                if(statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status) {
                        case ERROR_EXPANDING:
                            Audio516339.this.hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Shows the spinner in the refresh item, or records the request in startProgressOnReady when
     * the item does not exist yet.
     */
    private void showRefreshItem() {
        boolean pending;
        if(this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
            pending = false;
        } else {
            pending = true;
        }

        this.startProgressOnReady = pending;
    }

    /**
     * Clears the spinner and the pending request.
     */
    private void hideRefreshItem() {
        if(this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, null);
        }

        this.startProgressOnReady = false;
    }

    /**
     * True only when both a service and a playlist exist and the service's playlist isSameAs this
     * one.
     */
    private boolean isPlayingOurPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * statusText is updated even when the title view cannot be found, so the text is saved and
     * reapplied later.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }

    }

    /**
     * Looks the view up once and keeps it; the blinker and the poller use the same field.
     */
    private void setCurrentTimeText(String text) {
        if(this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }

    }

    private void setTotalTimeText(String text) {
        if(this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }

        if(this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }

    }

    /**
     * Looks the seek bar up on every call, since onStop clears it. When the service plays this
     * list the bar is enabled, sized to the duration, set to the position and wired for seeking,
     * and polling starts if playing; otherwise the bar is disabled and zeroed, both times read
     * "0:00", the title reads no_track, blinking stops and rows are redrawn.
     */
    private void updateTrackUi() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if(this.seekBar != null) {
            String currentText;
            if(this.audioService != null && this.isPlayingOurPlaylist()) {
                this.seekBar.setEnabled(true);
                if(this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service's now-playing text replaces the title only when no view is
                    // cached yet, no text is stored, or the text is no_track; playTrack clears the
                    // cached view to force it.
                    if(this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        String nowPlaying = this.audioService.getNowPlayingText();
                        this.setTrackTitle(nowPlaying);
                    }

                    int position = this.audioService.getPosition();
                    if(position != -1) {
                        this.seekBar.setProgress(position);
                        currentText = TimeFormat.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        currentText = "0:00";
                    }

                    this.setCurrentTimeText(currentText);
                    int duration = this.audioService.getDuration();
                    String totalText;
                    // A duration of -1 shows "0:00".
                    if(duration != -1) {
                        totalText = TimeFormat.format(duration);
                    } else {
                        totalText = "0:00";
                    }

                    this.setTotalTimeText(totalText);
                    boolean isPlaying = this.audioService.isPlaying();
                    if(isPlaying) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                SeekBar.OnSeekBarChangeListener seekEvents = new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service plays this list; the
                        // label follows the thumb either way.
                        if(fromUser && Audio516339.this.audioService != null) {
                            if(Audio516339.this.isPlayingOurPlaylist()) {
                                Audio516339.this.audioService.seekTo(progress);
                            }

                            String currentText = TimeFormat.format(progress);
                            Audio516339.this.setCurrentTimeText(currentText);
                        }

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                };
                this.seekBar.setOnSeekBarChangeListener(seekEvents);
                // audioService is non-null here because isPlayingOurPlaylist required it.
                boolean playing = this.audioService.isPlaying();
                this.updatePlayControls(playing);
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayControls(false);
                currentText = "0:00";
                this.setCurrentTimeText(currentText);
                this.setTotalTimeText(currentText);
                currentText = this.getString(R.string.no_track);
                this.setTrackTitle(currentText);
                this.hideTimeBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * The pause button shows only while playing this activity's playlist. Otherwise play shows.
     * Exactly one of the two is VISIBLE and the other GONE.
     */
    private void updatePlayControls(boolean isPlaying) {
        boolean isPlayingFile = isPlaying && this.isPlayingOurPlaylist();
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(isPlayingFile) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(isPlayingFile) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Applies the mode to the service, the activity's list and the icon, then stores its name
     * under "REPEAT_MODE"; commit writes synchronously. Menu paths pass null, which skips the
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIcon(mode);
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            Editor editor = prefs.edit();
            if(editor != null) {
                String modeName = mode.name();
                editor.putString("REPEAT_MODE", modeName);
                editor.commit();
            }
        }

        if(msg != null && msg.length() > 0) {
            this.showToast(msg);
        }

    }

    /**
     * The playlist travels through the static setCurrentPlaylist, not the intent, which carries
     * only the file name; it is set before startService so it is in place before the SAVE intent
     * is handled.
     */
    private void savePlaylistFile() {
        String action = "net.mivorio.dev546104.app954999.Audio516339.PlaylistManager.action.SAVE";
        Intent savePlaylistIntent = new Intent(action, null, this, Audio516339_PlaylistManager.class);
        savePlaylistIntent.putExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.FILENAME", "Audio516339_playlist.json");
        Audio516339_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(savePlaylistIntent);
    }

    /**
     * Asks the manager to load "Audio516339_playlist.json" with the given age limit in
     * milliseconds.
     */
    private void requestPlaylistLoad(long maxAgeMillisecs) {
        String action = "net.mivorio.dev546104.app954999.Audio516339.PlaylistManager.action.LOAD";
        Intent loadIntent = new Intent(action, null, this, Audio516339_PlaylistManager.class);
        String filename = "Audio516339_playlist.json";
        loadIntent.putExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.FILENAME", filename);
        loadIntent.putExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        this.startService(loadIntent);
    }

    /**
     * The expander template carries folder, modes and id but no tracks; the four resource array
     * ids go in the intent instead, with SAVE_AFTER_EXPANDING set to true. The spinner stays until
     * the receiver sees PLAYLIST_EXPANDED, an ERROR_EXPANDING status, or onStop.
     */
    private void expandPlaylist() {
        String action = "net.mivorio.dev546104.app954999.Audio516339.PlaylistManager.action.EXPAND";
        Intent intent = new Intent(action, null, this.getApplicationContext(), Audio516339_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio516339/playlist_7";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = this.currentShuffleMode();
        expander.repeatMode = this.currentRepeatMode();
        expander.id = this.getClass().getName();
        Audio516339_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.FILES_RES_ID", R.array.Audio516339_track_files);
        intent.putExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio516339_track_titles);
        intent.putExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio516339_track_descriptions);
        intent.putExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio516339_track_types);
        intent.putExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.FILENAME", "Audio516339_playlist.json");
        intent.putExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshItem();
    }

    private void refreshList() {
        if(this.recyclerView == null) {
        } else {
            // The adapter is created on the first call and afterwards only receives the new
            // playlist.
            if(this.recyclerView.getAdapter() == null) {
                PlaylistAdapter newAdapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio516339);
                this.recyclerView.setAdapter(newAdapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            this.restoreListPosition();

            if(this.playlist != null && this.audioService != null) {
                boolean samePlaylist;
                // Starts a track only when the service is stopped, or paused on a different list,
                // so a paused session of this list is not restarted. Example: AutoPlayTrack 2 with
                // the service paused on this list plays nothing and still clears the index.
                if(this.autoPlayIndex >= 0) {
                    Playlist servicePlaylist = this.audioService.getPlaylist();
                    // samePlaylist is true when the service holds this activity's playlist.
                    samePlaylist = this.playlist.isSameAs(servicePlaylist);
                    boolean stopped = this.audioService.isStopped();
                    if(stopped || this.audioService.isPaused() && !samePlaylist) {
                        this.playTrack(this.autoPlayIndex);
                    }

                    this.autoPlayIndex = -1;
                    this.refreshPending = false;
                } else if(this.refreshPending) {
                    samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    boolean stopped = this.audioService.isStopped();
                    if(stopped || this.audioService.isPaused() && !samePlaylist) {
                        this.playTrack(0);
                    }

                    this.refreshPending = false;
                }
            }

        }
    }

    /**
     * Modes are stored in this named private file. List position uses the activity's own
     * getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("net.mivorio.dev546104.app954999.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored mode wins: storedShuffleMode returns SEQUENTIAL when the key is absent, so the
     * playlist, service and SEQUENTIAL fallbacks apply only when getPrefs returns null.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode storedMode = this.storedShuffleMode();
        if(storedMode == null) {
            if(this.playlist != null) {
                storedMode = this.playlist.shuffleMode;
            } else if(this.audioService != null) {
                storedMode = this.audioService.getShuffleMode();
            } else {
                storedMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return storedMode;
    }

    private Playlist.ShuffleMode storedShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            Playlist.ShuffleMode defaultMode = Playlist.ShuffleMode.SEQUENTIAL;
            String defaultName = defaultMode.name();
            String modeName = prefs.getString("PLAYLIST_MODE", defaultName);
            // valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
            // constant.
            result = Playlist.ShuffleMode.valueOf(modeName);
        }

        return result;
    }

    /**
     * Same order of lookups as currentShuffleMode, with OFF as the default.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode storedMode = this.storedRepeatMode();
        if(storedMode == null) {
            if(this.playlist != null) {
                storedMode = this.playlist.repeatMode;
            } else if(this.audioService != null) {
                storedMode = this.audioService.getRepeatMode();
            } else {
                storedMode = Playlist.RepeatMode.OFF;
            }
        }

        return storedMode;
    }

    private Playlist.RepeatMode storedRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            Playlist.RepeatMode defaultMode = Playlist.RepeatMode.OFF;
            String defaultName = defaultMode.name();
            String modeName = prefs.getString("REPEAT_MODE", defaultName);
            // valueOf throws IllegalArgumentException for a name that is not a RepeatMode
            // constant.
            result = Playlist.RepeatMode.valueOf(modeName);
        }

        return result;
    }

    /**
     * Scrolls to the first fully visible row saved by saveListPosition, or to row 0 when none was
     * saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if(prefs != null) {
            int defaultIndex = 0;
            int listIndex = prefs.getInt("listIndex", defaultIndex);
            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

    }

    /**
     * Besides the scroll row, stores the list's playback state name and current index under
     * "playerState" and "currentTrack".
     */
    private void saveListPosition() {
        if(this.layoutManager != null) {
            int scrollPos = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible, for example during a layout change, and
            // is stored as 0.
            if(scrollPos == RecyclerView.NO_POSITION) {
                scrollPos = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", scrollPos);
                    if(this.playlist != null) {
                        String playerState = this.playlist.playbackState.name();
                        editor.putString("playerState", playerState);
                        int trackIndex = this.playlist.getCurrentIndex();
                        editor.putInt("currentTrack", trackIndex);
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * Marks the row current, reads it from the adapter and, when both item and service exist,
     * hands the list to the service and sends PLAY with the row index. With no bind yet the same
     * intent is used to bind; otherwise the controls refresh at once. The adapter cast requires a
     * PlaylistAdapter or none.
     */
    private void playTrack(int position) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem track = null;
        if(adapter != null) {
            track = (AudioItem)adapter.getItem(position);
        }

        if(track != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            String action = this.audioService.getPlayAction();
            Intent localIntent = new Intent(action, null, this, this.audioService.getClass());
            localIntent.putExtra("net.mivorio.dev546104.app954999.extra.TRACK_INDEX", position);
            this.startService(localIntent);
            // Clearing the cached title view lets updateTrackUi take the service's now-playing
            // text.
            this.trackTitleView = null;
            if(!this.serviceBound) {
                this.bindRequested = true;
                ServiceConnection connection = this.audioConnection;
                this.bindService(localIntent, connection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateTrackUi();
            }
        }

    }

    /**
     * One Toast is reused, so quick successive messages replace the text instead of queueing. Null
     * or empty messages are skipped.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(this.toast == null) {
                String text = "";
                this.toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * Does nothing before the time view has been looked up.
     */
    private void hideTimeBlink() {
        if(this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * SHUFFLE keeps the current drawable and only tints it active; SEQUENTIAL and any other mode
     * set the shuffle drawable tinted inactive.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIcon = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(shuffleIcon != null) {
            Drawable icon;
            int color;
            switch(mode) {
                case SEQUENTIAL:
                    icon = this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleIcon.setImageDrawable(icon);
                    color = this.inactiveColor;
                    shuffleIcon.setColorFilter(color, Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    color = this.activeColor;
                    shuffleIcon.setColorFilter(color, Mode.SRC_IN);
                    break;
                default:
                    icon = this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleIcon.setImageDrawable(icon);
                    color = this.inactiveColor;
                    shuffleIcon.setColorFilter(color, Mode.SRC_IN);
            }
        }

    }

    /**
     * ONE_TRACK uses the repeat-one drawable; ALL_TRACKS and OFF use the plain one, tinted active
     * and inactive respectively.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIcon = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(repeatIcon != null) {
            Drawable icon;
            int color;
            switch(mode) {
                case OFF:
                    icon = this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIcon.setImageDrawable(icon);
                    color = this.inactiveColor;
                    repeatIcon.setColorFilter(color, Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    icon = this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    repeatIcon.setImageDrawable(icon);
                    color = this.activeColor;
                    repeatIcon.setColorFilter(color, Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    icon = this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIcon.setImageDrawable(icon);
                    // The second setColorFilter replaces the first, so the icon ends tinted with
                    // activeColor.
                    color = ThemeAttrs.resolveColor(this, R.attr.colorPrimary);
                    repeatIcon.setColorFilter(color);
                    color = this.activeColor;
                    repeatIcon.setColorFilter(color, Mode.SRC_IN);
                    break;
                default:
                    icon = this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIcon.setImageDrawable(icon);
                    color = this.inactiveColor;
                    repeatIcon.setColorFilter(color, Mode.SRC_IN);
            }
        }

    }

    /**
     * Sets the mode on the activity's list, shuffling it for SHUFFLE, then on the service's list,
     * which is shuffled only if hasSameOrder reports a different order from the activity's list or
     * there is no activity list. The icon is updated and the name stored under "PLAYLIST_MODE".
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist source = null;
        if(this.audioService != null) {
            source = this.audioService.getPlaylist();
        }

        if(source != null) {
            source.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffleNeeded;
                if(this.playlist != null) {
                    shuffleNeeded = !source.hasSameOrder(this.playlist);
                } else {
                    shuffleNeeded = true;
                }

                if(shuffleNeeded) {
                    source.shuffle();
                }
            }
        }

        this.updateShuffleIcon(mode);
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            Editor editor = prefs.edit();
            if(editor != null) {
                String modeName = mode.name();
                editor.putString("PLAYLIST_MODE", modeName);
                editor.commit();
            }
        }

        if(msg != null && msg.length() > 0) {
            this.showToast(msg);
        }

    }

    /**
     * With -1 the active colour becomes the toolbar theme's primary text colour, and stays
     * unchanged when no toolbar_theme is set. The inactive colour is the theme's secondary text
     * colour, with activeColor passed as the second argument, or equals activeColor without a
     * theme. Controls, title and times get the active tint; the mode icons start with the inactive
     * one.
     */
    private void applyThemeColor(int color) {
        if(color == -1) {
            int theme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if(theme != 0) {
                color = ThemeAttrs.getPrimaryTextColor(ThemeAttrs.wrapContext(this, theme));
                this.activeColor = color;
            }
        } else {
            this.activeColor = color;
        }

        this.inactiveColor = this.activeColor;
        int toolbarTheme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0) {
            this.inactiveColor = ThemeAttrs.getSecondaryTextColor(ThemeAttrs.wrapContext(this, toolbarTheme), this.activeColor);
        }

        ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if(imageView != null) {
            imageView.setColorFilter(this.activeColor, Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.pause);
        if(imageView != null) {
            imageView.setColorFilter(this.activeColor, Mode.SRC_IN);
        }

        TextView textView = (TextView)this.findViewById(R.id.track_title);
        if(textView != null) {
            textView.setTextColor(this.activeColor);
        }

        textView = (TextView)this.findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(this.activeColor);
        }

        imageView = (ImageView)this.findViewById(R.id.prev);
        if(imageView != null) {
            imageView.setColorFilter(this.activeColor, Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.next);
        if(imageView != null) {
            imageView.setColorFilter(this.activeColor, Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if(imageView != null) {
            imageView.setColorFilter(this.inactiveColor, Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(imageView != null) {
            imageView.setColorFilter(this.inactiveColor, Mode.SRC_IN);
        }

        textView = (TextView)this.findViewById(R.id.time_total);
        if(textView != null) {
            textView.setTextColor(this.activeColor);
        }

    }

    /**
     * Reconciles cache entries with each playlist row: pinned entries lose the pin when storage or
     * the file is gone, DOWNLOADED entries gain it when the file exists or drop to NONE, queued
     * entries start downloading if auto-download is on, and play states follow the service. owner
     * must be set before execute; doInBackground reads its fields on a worker thread and returns
     * whether anything changed, and onPostExecute then redraws the list on the main thread unless
     * cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio516339 owner;

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist playlist = owner.playlist;
            boolean changed = false;
            if(playlist != null && owner.cacheService != null) {
                boolean storageAvailable = CachePrefs.isStorageAvailable();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                if(owner.audioService != null) {
                    boolean playingOurs = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is compared instead
                    // of the service's current item.
                    AudioItem playingItem = playingOurs ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();

                    // isCancelled is checked before each row, so onStop's cancel stops the loop
                    // between rows.
                    for(int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if(item != null) {
                            String itemUri = item.uri;
                            boolean isPlayingItem = item.matches(playingItem);
                            if(owner.cacheService.isItemPresent(itemUri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(itemUri);
                                // A pinned entry stays pinned only while storage is available and
                                // its file exists on disk.
                                if(cacheItem.pinned) {
                                    if(!(storageAvailable && owner.cachedFileExists(cacheItem.fileName))) {
                                        owner.cacheService.setItemPinned(itemUri, false);
                                        changed = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(storageAvailable && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.cacheService.setItemPinned(itemUri, true);
                                    } else {
                                        owner.cacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                if(autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if(item.isCacheable() && !item.type.isLiveStream()) {
                                        owner.cacheService.downloadFile(item.uri);
                                    }
                                } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingOurs || !isPlayingItem)) {
                                    owner.cacheService.setItemState(itemUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current row gets STREAMING or PLAYING while it plays,
                            // PAUSED while paused, and nothing otherwise.
                            if(playingOurs && isPlayingItem) {
                                if(owner.audioService.isPlaying()) {
                                    if(owner.audioService.isStreaming()) {
                                        owner.cacheService.setItemState(itemUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.cacheService.setItemState(itemUri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if(owner.audioService.isPaused()) {
                                    owner.cacheService.setItemState(itemUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the pin and DOWNLOADED checks run; continue skips
                    // rows that need no change so they do not set the flag.
                    int count = owner.playlist.size();

                    for(int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if(item != null) {
                            String itemUri = item.uri;
                            if(owner.cacheService.isItemPresent(itemUri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(itemUri);
                                if(cacheItem.pinned) {
                                    if(storageAvailable && owner.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.cacheService.setItemPinned(itemUri, false);
                                } else {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if(storageAvailable && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.cacheService.setItemPinned(itemUri, true);
                                    } else {
                                        owner.cacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if(owner.playlist != null) {
                AudioCacheService service = owner.cacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean hasChanges = (Boolean)result;
            // The result is unboxed, so doInBackground must return a Boolean.
            if(!this.isCancelled() && hasChanges && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this activity's list. STATE_CHANGED
     * reads a PlaybackState name from the STATE extra, where valueOf throws for an unknown name,
     * updates controls, title, times and blinking, then redraws rows; POSITION_CHANGED moves the
     * bar; NOW_PLAYING_TEXT_CHANGED and ERROR replace the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isPlayingManagedFile = Audio516339.this.isPlayingOurPlaylist();
            if(isPlayingManagedFile) {
                String changedText;
                if("net.mivorio.dev546104.app954999.broadcast.STATE_CHANGED".equals(action)) {
                    changedText = intent.getStringExtra("net.mivorio.dev546104.app954999.extra.STATE");
                    intent.getIntExtra("net.mivorio.dev546104.app954999.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(changedText);
                    switch(state) {
                        // Preparing shows the pause button and resets the bar and time before the
                        // new track reports a position.
                        case Preparing:
                            if(Audio516339.this.audioService != null) {
                                changedText = Audio516339.this.audioService.getNowPlayingText();
                                Audio516339.this.setTrackTitle(changedText);
                            }

                            Audio516339.this.updatePlayControls(true);
                            Audio516339.this.hideTimeBlink();
                            if(Audio516339.this.seekBar != null) {
                                Audio516339.this.seekBar.setProgress(0);
                            }

                            changedText = "0:00";
                            Audio516339.this.setCurrentTimeText(changedText);
                            break;
                        // Stopped looks the bar up again if onStop cleared it, shows play, stops
                        // blinking and blanks any title other than no_track.
                        case Stopped:
                            if(Audio516339.this.seekBar == null) {
                                Audio516339.this.seekBar = (SeekBar)Audio516339.this.findViewById(R.id.seekbar);
                            }

                            if(Audio516339.this.seekBar != null) {
                                Audio516339.this.seekBar.setProgress(0);
                            }

                            changedText = "0:00";
                            Audio516339.this.setCurrentTimeText(changedText);
                            Audio516339.this.updatePlayControls(false);
                            Audio516339.this.hideTimeBlink();
                            if(Audio516339.this.statusText != null && !Audio516339.this.statusText.equals(Audio516339.this.getString(R.string.no_track))) {
                                Audio516339.this.setTrackTitle("");
                            }
                            break;
                        // Playing refreshes everything through updateTrackUi, which also starts
                        // polling.
                        case Playing:
                            Audio516339.this.updateTrackUi();
                            Audio516339.this.updatePlayControls(true);
                            Audio516339.this.hideTimeBlink();
                            break;
                        // Paused shows play and starts blinking the time.
                        case Paused:
                            Audio516339.this.updatePlayControls(false);
                            if(Audio516339.this.blinker != null) {
                                Audio516339.this.blinker.start();
                            }
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = Audio516339.this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if("net.mivorio.dev546104.app954999.broadcast.POSITION_CHANGED".equals(action)) {
                    if(Audio516339.this.seekBar != null) {
                        // A missing SEEK_POSITION extra reads as 0.
                        int seekPosition = intent.getIntExtra("net.mivorio.dev546104.app954999.extra.SEEK_POSITION", 0);
                        Audio516339.this.seekBar.setProgress(seekPosition);
                        Audio516339.this.setCurrentTimeText(TimeFormat.format(seekPosition));
                    }
                } else if("net.mivorio.dev546104.app954999.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    changedText = intent.getStringExtra("net.mivorio.dev546104.app954999.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. Example: while stopped with title "Song", new
                    // text "Next" blanks the title instead.
                    if(changedText == null || changedText.length() == 0) {
                        changedText = Audio516339.this.getString(R.string.no_track);
                    } else if(Audio516339.this.audioService != null) {
                        AudioService.PlaybackState playbackState = Audio516339.this.audioService.getState();
                        if(playbackState == AudioService.PlaybackState.Stopped && Audio516339.this.statusText != null && !Audio516339.this.statusText.equals(Audio516339.this.getString(R.string.no_track))) {
                            changedText = "";
                        }
                    }

                    Audio516339.this.setTrackTitle(changedText);
                } else if("net.mivorio.dev546104.app954999.broadcast.TRACK_CHANGED".equals(action)) {
                } else if("net.mivorio.dev546104.app954999.broadcast.ERROR".equals(action)) {
                    // A null message leaves the title as it is.
                    changedText = intent.getStringExtra("net.mivorio.dev546104.app954999.extra.ERROR_MESSAGE");
                    if(changedText != null) {
                        Audio516339.this.setTrackTitle(changedText);
                    }
                }

            }
        }
    }
}
