/*
 * Runs the screen for one audio playlist: a track list, a player bar with play, pause, previous,
 * next, shuffle, repeat, seek bar, times and title, plus dialogs and context actions per track.
 * Playback is driven through a bound AudioService by start intents. The activity follows the
 * service through local broadcasts and only reacts when the service holds the same playlist as the
 * activity. The playlist is either built directly from resource arrays or loaded and expanded by a
 * playlist manager service, which hands the result back through a static shared playlist and a
 * broadcast. onStart binds the service and registers the receivers, and onStop saves the playlist,
 * unbinds and unregisters, so the two must stay paired.
 */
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * Acts as click listener for the player bar buttons and as item-click and context-menu listener
 * for the list adapter, which refreshList creates with this activity in all three roles.
 */
public class Audio516368 extends MivorioActivity
        implements android.view.View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean featureEnabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether a "material" parent can be
     * reached from this activity.
     */
    private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();
    private int toolbarColor;
    private String statusText;
    /**
     * Set from the binder in playerConnection and cleared in onDestroy. Almost every method checks
     * it for null, because the connection arrives asynchronously after bindService in onStart or
     * playTrack.
     */
    private AudioService audioService;
    /**
     * Each receiver field is registered with the local broadcast manager in onStart only while it
     * is null, and onStop unregisters it and sets it back to null, so a start and stop cycle
     * always registers once and unregisters once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Set only by cacheConnection; while it is null the cache actions in the context menu fall
     * back to starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop; CacheSyncTask reads the activity's playlist and services
     * through its own activity field.
     */
    private CacheSyncTask cacheTask;
    /**
     * Root view of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog, saved with the instance state and reapplied
     * after layout when the description is shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the values shown in the track info dialog. They are filled before
     * showDialog(2), saved in onSaveInstanceState and read back in onCreate, so a recreated dialog
     * shows the same text. An empty or null value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched behind the progress dialog. It is saved as a parcelable,
     * and a non-null value after recreation counts as a showing dialog in onCreate.
     */
    AudioItem trackInfoItem;
    /**
     * Running background fetch for the track info, cancelled from the progress dialog's cancel
     * listener and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Stream page URI whose metadata fetch came back empty. isNewHtml compares against it so that
     * page is not fetched again. It is written from a task callback and read elsewhere, and
     * volatile makes each write visible to other threads.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays need the manager service to build the playlist. It decides
     * whether onStop saves, onRestart reloads, and whether the refresh action appears.
     */
    private boolean playlistExpandable;
    /**
     * When true at the moment the service connects or the list refreshes, track 0 is played if the
     * service is idle. onCreate starts it as false and each such use clears it.
     */
    private boolean refreshPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh spinner was asked for before the options menu existed, so
     * onCreateOptionsMenu can start it once refreshMenuItem is known.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; it is set when the playlist is expandable and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be on screen. OK and cancel clear it, and
     * onPrepareDialog fills the view only while it is set.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheObserver cacheHelper;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved; onCreate fills it from AppColors, and it is passed to
     * AppColors.getLabel for the fallback share text.
     */
    int themeColor = -1;
    /**
     * The pending ringtone request as a type (1 ringtone, 2 notification, 3 alarm) and a list
     * position, kept across the permission dialogs and the settings screen. -1 in either field
     * means there is nothing to finish.
     */
    private int pendingRequestType = -1;
    private int pendingItemId = -1;
    private PlayerType playerMode = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint for active controls and tint for inactive ones; applyThemeColor recomputes both from
     * the toolbar theme or the swatch text color.
     */
    private int controlColor = -536870913;
    private int inactiveControlColor = -536870913;
    /**
     * serviceBound is set when the connection arrives and serviceBinding from the bind call until
     * unbind. Together they stop onStart from binding twice while a bind is still pending, and let
     * onStop unbind in either state.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches for the per-track context menu entries; onContextItemSelected checks them
     * again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Phase of the paused-time blink: each tick applies it and then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, so posted runnables run on the UI thread.
     * Task callbacks use it to dismiss and show dialogs.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track position from the launching intent's "AutoPlayTrack" extra, or -1. It is consumed
     * once, either by the service connection or by refreshList, and reset to -1 there.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder carries a reference to the service, read through serviceRef.get(); every
            // later use checks audioService for null.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            // Brings the seek bar, times, title and buttons in line with the service as soon as it
            // is reachable.
            updateSeekBar();
            // A service that is already paused on this playlist gets the blinking time at once,
            // because no state broadcast will arrive for it.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }
            if (playlist != null && audioService != null)
            {
                // Three cases follow. If the service holds a non-empty playlist equal to ours, the
                // activity adopts the service's instance so both share one current index and
                // state. If the service has none or an empty one, it receives ours. If it holds a
                // different non-empty playlist, nothing is handed over.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        // startIndex 0 and autoplay off hand the playlist over without starting
                        // playback; only playTrack or the play button start it.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // An explicit track from the launching intent wins over a pending refresh, and
                // both markers are cleared so a later reconnect does not replay.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                }
                else if (refreshPending)
                {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // Icons are drawn from saved modes, or from the playlist or service modes when nothing
            // is saved, so they are refreshed after the playlist may have changed.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheServiceBound = true;
            // The shared cache file is selected first, then mergeAndDelete is called with this
            // activity's own cache file name.
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio516368_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            // A lost cache connection also drops cacheHelper together with the bound flag.
            cacheHelper = null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                // Visibility follows blinkVisible, then the flag flips, so ticks alternate visible
                // and invisible; stopBlinking leaves the time visible.
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and current time from the service once, then schedules itself again
     * 1000 ms later while the service is playing. The chain ends by itself when playback stops or
     * pauses.
     */
    private Runnable seekBarUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // -1 is the service's unknown-position value; the bar gets it unchanged, while
                    // the text shows "0:00" instead of a formatted -1.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Saves the track info text, the pending info item, the bad stream page and the menu flags.
     * The keys must match the ones onCreate reads, including the spelling "LastBad7Html".
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog only while it is showing; otherwise the last
        // stored trackInfoScrollY is not written.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Restoring happens in onCreate from the same bundle, so nothing is needed here beyond the
     * superclass call.
     */
    @Override
    protected void onRestoreInstanceState(Bundle inState)
    {
        super.onRestoreInstanceState(inState);
    }

    /**
     * Builds the player bar and list, restores the saved dialog and menu state, reads the autoplay
     * extra, and then gets the playlist: directly from resources, through the manager's LOAD
     * action, or by waiting for a load already running in the manager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        super.setToolbarTitle(R.string.Audio516368_activity_title);
        // Inflating the stub with an inflated id of NO_ID lets the inflated root keep the id from
        // its layout, which onToolbarSwatchReady looks up as R.id.music_controls.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        // The button fields may already be set, and the layout may lack any button, so each one is
        // looked up only when missing and wired only when found.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }
        // The list view is used without a null check here and in many later methods, so the layout
        // must contain R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1)
        {
            themeColor = AppColors.getColor(this);
        }

        // Becomes true when a track info dialog was showing or a fetch was pending before
        // recreation; it makes the load below pass 0 instead of one day.
        boolean wasShowingInfo = false;
        if (savedInstanceState != null)
        {
            wasShowingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = wasShowingInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means the progress dialog was up, which is treated the same as
            // a showing info dialog.
            if (trackInfoItem != null)
            {
                wasShowingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the player bar title at once, before the service connects.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 when the extra is absent; otherwise this track is played when the service
            // connects or the list refreshes, whichever happens first with a playlist.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;
        // When the manager is already loading, the activity only waits for its broadcast.
        // Otherwise an expandable playlist goes to the manager, and a plain one is built from the
        // four resource arrays right here.
        if (! Audio516368_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio516368_track_types, R.array.Audio516368_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // The maximum age is DateUtils.DAY_IN_MILLIS (86,400,000 ms) on a normal start and
                // 0 when track info was showing or being fetched; how the manager uses it is up to
                // the manager.
                loadPlaylist(!showingTrackInfo && !wasShowingInfo ? DateUtils.DAY_IN_MILLIS : 0);
            }
            else
            {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Audio516368/playlist_12";
                // addTracks returns the builder that receives the modes; the modes come from saved
                // preferences first, and the id is the class name, the same id expandPlaylist
                // sets.
                Playlist.PlaylistExpander tracksBuilder = builder.addTracks(this, R.array.Audio516368_track_files, R.array.Audio516368_track_titles, R.array.Audio516368_track_descriptions, R.array.Audio516368_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();
                refreshList();
            }
        }
        else
        {
            // On first creation the flags are computed here; after recreation they were restored
            // from the bundle above. A running expansion also starts the refresh spinner.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio516368_track_types, R.array.Audio516368_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio516368_PlaylistManager.isExpanding(this))
            {
                startRefreshProgress();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAdInto(this, adLayout, AdOptions.AdPosition.CONTENT);

        // The rotation is stored when the default display is available.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // View.NO_ID equals -1, so applyThemeColor takes its branch that derives the control color
        // from the toolbar theme.
        applyThemeColor(View.NO_ID);
    }

    @Override
    public void onDelayedAdLoad()
    {
        // Loads the content ad again into the same layout once the base class reports the delayed
        // ad load.
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAdInto(this, adLayout, AdOptions.AdPosition.CONTENT);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Reads the player type from the podcast preferences each time the activity starts.
        playerMode = PodcastPreferences.getPlayerType(this);
        // Binds only when neither bound nor binding, so a start that comes before the connection
        // arrives does not bind a second time.
        if (! serviceBound && ! serviceBinding)
        {
            serviceBinding = true;
            // Binding with BIND_AUTO_CREATE creates the service if needed; the START action and
            // player type 0 travel in the bind intent.
            Intent intent = new Intent("net.mivorio.dev546104.app954999.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev546104.app954999.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            // Player broadcasts: state, title text, position, track change and error, all handled
            // by AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("net.mivorio.dev546104.app954999.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev546104.app954999.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev546104.app954999.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev546104.app954999.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev546104.app954999.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            // Results from SetRingtoneService: ringtone set or error.
            IntentFilter filter = new IntentFilter("net.mivorio.dev546104.app954999.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev546104.app954999.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            // Playlist manager broadcasts for load, failed load, save, expansion and error;
            // PlaylistManagerReceiver turns them into list updates.
            IntentFilter filter = new IntentFilter("net.mivorio.dev546104.app954999.Audio516368.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev546104.app954999.Audio516368.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev546104.app954999.Audio516368.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev546104.app954999.Audio516368.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev546104.app954999.Audio516368.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // The service may still be connected from before the stop, so the bar is refreshed now
        // rather than only on connect.
        updateSeekBar();
    }

    /**
     * On return from a stop, an expandable playlist is refreshed from the manager's last status: a
     * status of EXPANDED expands again, a status of SAVED reloads the file with a one-day maximum
     * age, and other statuses do nothing. The ad manager is reset first.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.reset();
            PlaylistStatus status = Audio516368_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * The list position and the current track state go to preferences on every pause so
     * restoreScrollPosition can use them later.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveScrollPosition();
        retainingInstance = false;
    }

    /**
     * Undoes onStart in reverse: saves an expandable playlist unless the manager is already
     * saving, cancels the cache task, unbinds, and unregisters the three receivers.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable && ! Audio516368_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding is also done while still binding, since bindService was called; both flags are
        // cleared so the next onStart binds again.
        if (serviceBound || serviceBinding)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached title view and seek bar are dropped so they are looked up fresh. A null title
        // view also makes updateSeekBar rewrite the title from the service.
        trackTitleView = null;
        seekBar = null;

        // Any refresh spinner is removed; PLAYLIST_EXPANDED can no longer arrive here to stop it
        // once the receiver is gone.
        stopRefreshProgress();
    }

    @Override
    public void onDestroy()
    {
        // A running info fetch is cancelled and the pending item dropped, so no callback shows a
        // dialog on a destroyed activity and nothing is pending afterwards.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Builds the share text for one item. With a title and any of artist, album or year the
     * details go in parentheses, for example "Song (Artist, Album, 1999)", "Song (Album, 1999)" or
     * "Song (1999)". A web item adds a space and its uri. Without a title the uri alone is used,
     * and with neither the text is empty. The result is always wrapped in R.string.listening_to.
     */
    private String buildListeningText(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";
                    // Artist leads and album and year follow with ", "; without an artist, album
                    // leads; with only a year, the year stands alone.
                    if (hasArtist)
                    {
                        details = details + artist;
                        if (hasAlbum)
                        {
                            details = details + ", " + album;
                        }
                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }
                    else if (! hasAlbum)
                    {
                        if (hasYear)
                        {
                            details = details + year;
                        }
                    }
                    else
                    {
                        details = details + album;
                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // Only items with hasWebUrl get their uri appended, so the uri of an asset track
                // stays out of the shared text.
                text = item.hasWebUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Second step of setting a sound, after canWriteSettings has passed. It records the request,
     * then asks for external storage write access if missing, possibly behind a rationale dialog.
     * With access granted it maps type 1, 2 or 3 to the ringtone, notification or alarm type and
     * calls setRingtone at once. The request type doubles as the permission request code, which
     * onRequestPermissionsResult maps back.
     */
    private void requestWriteStoragePermission(int requestType, int itemId)
    {
        pendingRequestType = requestType;
        pendingItemId = itemId;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            // The rationale dialog comes only when the system says so, typically after an earlier
            // denial; otherwise the system prompt is shown directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The field is used rather than the parameter; both hold the same
                                // type unless another request replaced it while the dialog was
                                // open.
                                ActivityCompat.requestPermissions(Audio516368.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestType);
                                break;

                            // Any other button, here the negative one, abandons the request so a
                            // later result does not act on a stale position.
                            default:
                                pendingRequestType = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestType = -1;
                        pendingItemId = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            return;
        }
        switch (requestType)
        {
            case 1:
                setRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtone(itemId, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }
        // The pending request is cleared even for an unknown type, which setRingtone never sees.
        pendingRequestType = -1;
        pendingItemId = -1;
    }

    /**
     * First step of setting a sound when this app may not write system settings. After
     * confirmation it opens the system screen for this package with request code 50, and
     * onActivityResult continues with the storage step if the grant was given.
     */
    private void requestWriteSettingsPermission(int requestType, int itemId)
    {
        pendingRequestType = requestType;
        pendingItemId = itemId;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:net.mivorio.dev546104.app954999"));
                        startActivityForResult(intent, 50);
                        break;
                    }

                    default:
                        pendingRequestType = -1;
                        pendingItemId = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingRequestType = -1;
                pendingItemId = -1;
            }
        });
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * with back or a touch outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Asks the manager service to read the playlist file, subject to the given maximum age. The
     * outcome arrives later as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second makes the
     * receiver expand the playlist instead.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("net.mivorio.dev546104.app954999.Audio516368.PlaylistManager.action.LOAD", null,
                this, Audio516368_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.FILENAME", "Audio516368_playlist.json");
        intent.putExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the dialog fields for a live stream. StreamInfo.empty() is compared by reference
     * and means no metadata. A stream title is added after a blank line, for example "Radio\n\nNow
     * playing". Artist, album and year are set to empty so that their rows are hidden.
     */
    private void fillStreamTrackInfo(AudioItem item, StreamInfo metadata)
    {
        String info;
        if (metadata != null && metadata != StreamInfo.empty())
        {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + separator + separator + metadata.getSongTitle() : item.title;
            // The Shoutcast section is five lines joined by the platform line separator: online or
            // offline status (online for any non-zero status), current and unique listeners, peak,
            // maximum, and bitrate.
            info = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        }
        else
        {
            trackInfoTitle = item.title;
            info = "";
        }
        trackInfoShoutcast = info;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description comes from the playlist item, not from the stream, so it appears with or
        // without metadata.
        trackInfoDescription = item.description;
    }

    /**
     * Called from task callbacks, so the dialog work is posted to the UI handler. The pending task
     * and item are cleared first, so a cancel or recreation in between finds nothing pending.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo metadata)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // The progress dialog is removed before the info dialog is filled and shown.
                    // The scroll offset starts at the top for a new item.
                    removeDialog(3);
                    fillStreamTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL shows the shuffle drawable in the inactive tint and SHUFFLE keeps the current
     * drawable with the active tint. Any other mode sets the drawable and inactive tint and
     * returns early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            int color;
            switch (mode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveControlColor;
                    break;

                case SHUFFLE:
                    color = controlColor;
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the activity's playlist and on the service's playlist, shuffling each when
     * the mode is SHUFFLE. The service playlist is only shuffled again if its order differs from
     * ours, so when both refer to one object it is not shuffled twice. The mode is then saved as
     * "PLAYLIST_MODE"; menu callers pass a null message and get no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
            {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getSavedShuffleMode sees the new value right
                // away.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * OFF uses the repeat drawable in the inactive tint, ONE_TRACK the repeat-one drawable in the
     * active tint, and ALL_TRACKS the repeat drawable; the final filter for both active modes is
     * controlColor. Other values get the inactive tint and return early.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            int color;
            switch (mode)
            {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveControlColor;
                    break;

                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = controlColor;
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    color = controlColor;
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service receives the mode first, then the local playlist, the icon and the "REPEAT_MODE"
     * preference, so the next getRepeatMode returns it.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * The pause button shows only while the service plays this playlist. If the service plays
     * another playlist, this screen shows play even though audio is running.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False for a null uri and for the page that last failed, so onPrepareDialog skips the network
     * fetch for it and shows empty metadata instead.
     */
    private boolean isNewHtml(String uri)
    {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * True only with a bound cache service, a non-empty file name and an existing file at the path
     * the service gives for that name.
     */
    private boolean isCachedFileAvailable(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * One Toast instance is reused, so quick toggles replace its text instead of queuing several
     * toasts.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Hands the newly loaded playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Requires a service and a new playlist; when the service has no playlist, the new one is
        // handed over directly.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // The receivers set playlist to the new list before calling this, so the first
                // test compares the service list with the new one. If they don't match and are not
                // even the same playlist, the service keeps its own list and the method returns
                // without handing anything over.
                if (! servicePlaylist.matches(playlist))
                {
                    if (! servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when it points at the item the service
                    // is actually playing. Otherwise the playing item is looked up in the new
                    // list, first as an item and then by uri. For example, a track at index 3 in
                    // the old order found at index 5 in the new list makes 5 the current index.
                    if (trackIndex == -1 || ! AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1)
                            {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            trackIndex = -1;
                        }
                    }
                    // A lookup that failed gives -1, which isValidIndex rejects, so the new list
                    // keeps its own current index.
                    if (newPlaylist.isValidIndex(trackIndex))
                    {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes over the service's playback state, so rows drawn from it show
                // the same state as the player.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Passing -1 derives the active color from the toolbar theme's primary text color; if that
     * theme attribute is missing, controlColor keeps its last value. The inactive color is the
     * theme's secondary text color, computed with the active color as an argument. Play, pause,
     * previous, next and the texts get the active color, while shuffle and repeat get the inactive
     * one until updateShuffleIcon or updateRepeatIcon applies the tint for their mode.
     */
    private void applyThemeColor(int color)
    {
        if (color == -1)
        {
            int themeResId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                color = ThemeAttrs.getPrimaryTextColor(ThemeAttrs.wrapContext(this, themeResId));
                controlColor = color;
            }
        }
        else
        {
            controlColor = color;
        }
        inactiveControlColor = controlColor;
        int themeResId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0)
        {
            inactiveControlColor = ThemeAttrs.getSecondaryTextColor(ThemeAttrs.wrapContext(this, themeResId), controlColor);
        }
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null)
        {
            play.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null)
        {
            pause.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(controlColor);
        }
        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null)
        {
            timeCurrent.setTextColor(controlColor);
        }
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null)
        {
            prev.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null)
        {
            next.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            shuffle.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            repeat.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null)
        {
            timeTotal.setTextColor(controlColor);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid position with an item, not a
     * live stream, and for the ringtone type a phone radio. Each failure shows a long toast naming
     * the problem. On success SetRingtoneService receives the item, the playlist folder and the
     * RingtoneManager type, and answers through SetRingtoneReceiver.
     */
    private void setRingtone(int itemId, int ringtoneType)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item;
                if (playlist.isValidIndex(itemId))
                {
                    item = playlist.getItem(itemId);
                }
                else
                {
                    item = null;
                }
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Notification and alarm sounds are allowed without telephony; only the
                    // ringtone type needs it.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev546104.app954999.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.mivorio.dev546104.app954999.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.mivorio.dev546104.app954999.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * Moves the playlist's current index to the position, even when playback cannot start. It then
     * plays only if the adapter has an item there and the service is connected: the service gets
     * the playlist and a play intent with TRACK_INDEX. Without a live binding the same intent is
     * used to bind again.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem)adapter.getItem(index) : null) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev546104.app954999.extra.TRACK_INDEX", index);
            startService(intent);
            // The title view is dropped so updateSeekBar looks it up and writes the new track's
            // now-playing text.
            trackTitleView = null;
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name: alarm, ringtone or notification. Any other
     * type throws IllegalArgumentException, for example "Invalid type: 99".
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int resId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM)
        {
            switch (ringtoneType)
            {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;

                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;

                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        }
        else
        {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * The text is also kept in statusText, which is saved with the instance state and compared
     * with R.string.no_track by updateSeekBar and the receiver.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * The base playlist is handed to the manager through setSharedPlaylist before the service is
     * started, so the service finds it when it runs. The manager builds the tracks from the four
     * resource arrays and saves the result to the playlist file.
     */
    private void expandPlaylist()
    {
        // The intent is built on the application context, while the shared playlist built below
        // carries the folder, the modes and the same id as the directly built playlist.
        Intent intent = new Intent("net.mivorio.dev546104.app954999.Audio516368.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio516368_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Audio516368/playlist_12";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio516368_PlaylistManager.setSharedPlaylist(builder.build());
        intent.putExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.FILES_RES_ID", R.array.Audio516368_track_files);
        intent.putExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio516368_track_titles);
        intent.putExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio516368_track_descriptions);
        intent.putExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio516368_track_types);
        intent.putExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.FILENAME", "Audio516368_playlist.json");
        intent.putExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status reaches
        // PlaylistManagerReceiver, or until onStop.
        startRefreshProgress();
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist, then scrolls to the saved
     * position. With a playlist and a service it settles a pending autoplay track, or a pending
     * refresh as track 0, and clears the marker.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio516368));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Reads as stopped, or paused on another playlist. For example, a service paused
                // on this same playlist is left alone, so its paused position is not lost.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                {
                    playTrack(autoPlayTrack);
                }
                // The requested track is consumed even when it was not played, so it cannot start
                // later by surprise.
                autoPlayTrack = -1;
            }
            else
            {
                if (!refreshPending)
                {
                    // Without a pending refresh nothing is played and refreshPending is not
                    // touched.
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                {
                    playTrack(0);
                }
            }
            refreshPending = false;
        }
    }

    /**
     * The preference file name is fixed, not derived from this class, so the shuffle and repeat
     * choices are stored under that single name.
     */
    private SharedPreferences getModePreferences()
    {
        return getSharedPreferences("net.mivorio.dev546104.app954999.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved mode comes first. Since the saved lookup falls back to OFF, the playlist, service
     * and OFF fallbacks here only apply when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: saved mode first, and SEQUENTIAL as the saved default, so the
     * later fallbacks only matter without preferences.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode()
    {
        SharedPreferences preferences = getModePreferences();
        // valueOf throws IllegalArgumentException if the stored string is not the name of a
        // RepeatMode constant.
        return preferences != null
                ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        SharedPreferences preferences = getModePreferences();
        // valueOf throws IllegalArgumentException if the stored string is not the name of a
        // ShuffleMode constant.
        return preferences != null
                ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Uses the activity-private preferences (mode 0) written by saveScrollPosition; position 0 is
     * the default for a first run.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null)
        {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveScrollPosition()
    {
        if (layoutManager != null)
        {
            // -1 means no row is fully visible, for example on an empty list, and is stored as 0.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1)
            {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisible);
                    // Besides the list position, the playlist's playback state name and current
                    // index are stored under "playerState" and "currentTrack".
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Puts the bar and current time back to zero after a stop; the bar is looked up only if not
     * cached.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * True only when both exist and the service's playlist is the same playlist as the activity's;
     * the receiver ignores every broadcast when this is false.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * From API 23 on, writing system settings needs a separate user grant checked by
     * Settings.System.canWrite; earlier versions are treated as allowed.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, as on a device
     * without a phone radio, returns false.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startBlinking()
    {
        if (blinkTimer != null)
        {
            blinkTimer.start();
        }
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * With no menu item yet, the spinner request is stored and onCreateOptionsMenu starts it once
     * the refresh item exists.
     */
    private void startRefreshProgress()
    {
        boolean pending;
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            pending = false;
        }
        else
        {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    /**
     * Also clears the stored request, so a later menu creation does not start a spinner that is
     * already over.
     */
    private void stopRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Unlike the other lookups, the seek bar is always searched anew. While the service plays this
     * playlist it enables the bar, sets max to the duration, writes position and total times,
     * schedules seekBarUpdater while playing and installs the seek listener. Otherwise it resets
     * everything to zero, shows R.string.no_track and stops the blink.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when no title view is cached,
                    // nothing is shown yet, or the no-track text is shown, so an error message set
                    // by the receiver is not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String timeText;
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        timeText = TimeFormat.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                    int duration = audioService.getDuration();
                    // -1 is the service's unknown-duration value and shows as "0:00".
                    setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        // Only drags by the user seek, and only while the playlist is still the
                        // service's. The time text follows the thumb either way.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingThisPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            // Rows are redrawn so no row still shows a playing state after the service moved away.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The playlist goes into the manager's static slot before the SAVE intent starts the service,
     * so it is there when the manager handles the intent.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("net.mivorio.dev546104.app954999.Audio516368.PlaylistManager.action.SAVE", null,
                this, Audio516368_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.FILENAME", "Audio516368_playlist.json");
        Audio516368_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    private void updateModeIcons()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Needs the time view; the view is made visible afterwards so the blink never leaves it
     * hidden.
     */
    private void stopBlinking()
    {
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0)
        {
            return;
        }
        playTrack(position);
        String event = getAnalyticsEvent();
        String label = getActivityTitleForAnalytics();
    }

    /**
     * The group id carries the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info)
     * and the item id carries the list position, which onContextItemSelected reads back. Track
     * info appears only for a non-null item, and the ringtone entry only with telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The share item is forced onto the toolbar with its icon, or removed when sharing is off. The
     * refresh item is kept only when needRefreshAction is set, and a spinner requested earlier
     * starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                startRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Finishes through a superclass overload that also receives the inflater.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs each time the menu opens, so the check marks follow the saved modes even after the bar
     * buttons changed them.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Set check marks for current modes
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(id);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                menuItem = subMenu.findItem(id);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        boolean result = false;
        String event;
        String label;
        switch (id)
        {
            // Share text order: the service's now-playing text unless it is the no-track text,
            // plus the uri of a web item; else the playlist's current item; else the app label
            // wrapped in R.string.listening_to.
            case R.id.share:
            {
                String text = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && ! title.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.hasWebUrl())
                    {
                        if (text.length() > 0)
                        {
                            text += " ";
                        }
                        text += trackItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    text = buildListeningText(playlist.getCurrentItem());
                }
                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to, AppColors.getLabel(this, themeColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                result = true;
                break;
            }

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            // The repeat items act only with a playlist loaded; without one, result stays false
            // and the superclass gets the item.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    result = true;
                }
                break;

            // The shuffle items leave result false, so after changing the mode the item is also
            // passed to super.onOptionsItemSelected.
            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                break;
            }

            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                break;
            }

            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;

            // The list position is saved before expansion, so refreshList can return to it when
            // PLAYLIST_EXPANDED arrives.
            case R.id.refresh:
            {
                saveScrollPosition();
                expandPlaylist();
                event = getAnalyticsEvent();
                label = getActivityTitleForAnalytics();
                result = true;
                break;
            }

            default:
                // Don't handle click, so it will be handled by parents
        }
        if ((! result))
        {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * The item id is the list position; an item without one (View.NO_ID) goes to the superclass.
     * Handled groups return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();
        if (position == View.NO_ID)
        {
            return super.onContextItemSelected(item);
        }
        int group = item.getGroupId();
        switch (group)
        {
            // Groups 1 to 3 share one permission flow with the group as request type. For example,
            // on API 23 or later without the settings grant, group 2 opens the settings screen,
            // and on return onActivityResult asks for storage access and then sets the
            // notification sound.
            case 1:
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestWriteStoragePermission(1, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            case 2:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestWriteStoragePermission(2, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            case 3:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestWriteStoragePermission(3, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            // The progress dialog is shown for the item; onPrepareDialog for dialog 3 then starts
            // the fetch using trackInfoItem.
            case 6:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }

            // Shares the item's listening text through ACTION_SEND as plain text, with the app
            // label as fallback; a missing item or playlist shows an error toast and nothing is
            // sent.
            case 4:
                if (shareEnabled)
                {
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            String text = buildListeningText(audioItem);
                            if (text.length() == 0)
                            {
                                text = getString(R.string.listening_to, AppColors.getLabel(this, themeColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Download to the cache, then play from it
            case 11:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        // Each PendingIntent gets a fresh request code from IdGenerator.
                        // PendingIntents with equal intents and request code are the same token,
                        // so reusing a code could deliver an earlier download's extras.
                        int requestId = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("net.mivorio.dev546104.app954999.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev546104.app954999.extra.TRACK_INDEX", position);
                        playIntent.putExtra("net.mivorio.dev546104.app954999.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("net.mivorio.dev546104.app954999.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("net.mivorio.dev546104.app954999.extra.PLAYLIST_MANAGER_PREFIX", Audio516368_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("net.mivorio.dev546104.app954999.extra.TITLE", title);
                        }
                        // A second PendingIntent that reloads the playlist file rides along in the
                        // play intent.
                        Intent loadIntent = Audio516368_PlaylistManager.createLoadIntent(this, "Audio516368_playlist.json");
                        playIntent.putExtra("net.mivorio.dev546104.app954999.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                        if (pendingIntent != null)
                        {
                            // The bound cache service downloads with the play intent; without it
                            // the cache service is started with AUTOPLAY true and the same intent.
                            if (cacheService != null)
                            {
                                cacheService.downloadWithOptions(audioItem.uri, false, true, pendingIntent);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("net.mivorio.dev546104.app954999.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev546104.app954999.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("net.mivorio.dev546104.app954999.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("net.mivorio.dev546104.app954999.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            String event = getAnalyticsEvent();
                            String label = getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Add to the cache
            case 12:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    // Live streams and items that are not cacheable are skipped here and in the
                    // download-and-play case.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        if (cacheService == null)
                        {
                            Intent downloadIntent = new Intent("net.mivorio.dev546104.app954999.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("net.mivorio.dev546104.app954999.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("net.mivorio.dev546104.app954999.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        else
                        {
                            cacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;
            }

            // Cancel adding to the cache
            case 13:
            {
                if (playlist != null && cacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            // Groups 14 and 15 both play the track at the position.
            case 14:
            case 15:
            {
                playTrack(position);
                String event = getAnalyticsEvent();
                String label = getActivityTitleForAnalytics();
                break;
            }

            // Pause, if this is the playing track
            case 16:
            {
                // Pause and stop act only when the position is the current track of the playlist
                // the service is playing; otherwise the item does nothing.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }

            // Stop, if this is the playing track
            case 17:
            {
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }

            // Seek to the beginning
            case 18:
            {
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    // For the playing track the service seeks to 0; in both branches the cached
                    // item size for the position's uri is set to 0 when the cache service is
                    // bound, and the list is redrawn if either happened.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setItemSize(playlist.getUri(position), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setItemSize(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Delete from the cache
            case 19:
            {
                // The bound cache service deletes directly; without it the cache service is
                // started with the DELETE action and the item uri.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        if (cacheService == null)
                        {
                            Intent deleteIntent = new Intent("net.mivorio.dev546104.app954999.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("net.mivorio.dev546104.app954999.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                        else
                        {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }
    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio516368_activity_title); }
    /**
     * The event name is the lower-cased type followed by "_event".
     */
    private static String getAnalyticsEvent() { return "Audio".toLowerCase() + "_event"; }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable()
    {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * A swatch of View.NO_ID leaves the control bar background as it is; the text color is applied
     * either way, and a value of -1 makes applyThemeColor use the toolbar theme instead.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int swatchBodyTextColor)
    {
        if (swatch != View.NO_ID)
        {
            toolbarColor = swatch;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        // Apply theme color to ourselves
        applyThemeColor(swatchBodyTextColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // The flag stays true from a configuration change until the next onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. With
     * the grant and a pending request the storage step follows; without the grant the pending
     * request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returning from the write settings screen
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestType != -1 && pendingItemId != -1)
                {
                    requestWriteStoragePermission(pendingRequestType, pendingItemId);
                }
            }
            else
            {
                pendingRequestType = -1;
                pendingItemId = -1;
            }
        }

        // Always call base class
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the ringtone, notification and alarm requests from
     * requestWriteStoragePermission. An empty grant array means the prompt was interrupted, so
     * nothing is set. The pending request is cleared for every code, the superclass's ones
     * included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // The position comes from pendingItemId, since the permission callback carries
                    // only the request code.
                    setRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestType = -1;
        pendingItemId = -1;
    }

    /**
     * Play hands the playlist to the service and starts it at the current index, or 0 without a
     * playlist; pause and stop only send intents. Previous and next go to the service when it
     * plays this playlist, and otherwise only move the local selection and redraw the list.
     * Shuffle toggles and repeat cycles, each with a toast.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }
        int viewId = view.getId();
        Intent intent;
        if (viewId == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // The current index is passed as is, so a playlist with no current track sends -1
                // and the service decides what to do.
                int index = playlist != null ? playlist.getCurrentIndex() : 0;
                startIntent.putExtra("net.mivorio.dev546104.app954999.extra.TRACK_INDEX", index);
                startIntent.putExtra("net.mivorio.dev546104.app954999.extra.PLAYER_TYPE", 0);
                startService(startIntent);

                String event = getAnalyticsEvent();
                String label = getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause)
        {
            if (audioService != null)
            {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.stop)
        {
            if (audioService != null)
            {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.prev)
        {
            if (isPlayingThisPlaylist())
            {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.indicator_shuffle)
        {
            // Both directions go through setShuffleMode, which shuffles now when turning on and
            // saves the choice.
            Playlist.ShuffleMode mode = getShuffleMode();
            // Toggle shuffle on/off
            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
            }

        }
        else if (viewId == R.id.indicator_repeat)
        {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode)
            {
                // Cycle repeat mode: off -> one track -> all tracks -> off
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Dialog 2 is the track info dialog, whose inflated view is kept in trackInfoView for
     * onPrepareDialog and the scroll save; its OK and cancel clear showingTrackInfo. Dialog 3 is
     * the indeterminate progress shown while the info is fetched, and cancelling it cancels the
     * task, clears the item and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog result;
        switch (id)
        {
            // Track info
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                result = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            // Progress while getting track info
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                result = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Only a running task is cancelled; before the task exists a cancel leaves
                        // trackInfoItem set.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                result = super.onCreateDialog(id);
                break;
        }

        return result;
    }

    /**
     * For dialog 2 each section is filled from its trackInfo field, and an empty field hides its
     * heading, divider and text together. For dialog 3 it starts the fetch: live streams through
     * StreamInfoTask, assets through AssetInfoTask, anything else through RemoteInfoTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null) { artistHeading.setVisibility(View.VISIBLE); }
                    if (artistLine != null) { artistLine.setVisibility(View.VISIBLE); }
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null) { artistHeading.setVisibility(View.GONE); }
                    if (artistLine != null) { artistLine.setVisibility(View.GONE); }
                    if (artistText != null) { artistText.setVisibility(View.GONE); }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null) { albumHeading.setVisibility(View.VISIBLE); }
                    if (albumLine != null) { albumLine.setVisibility(View.VISIBLE); }
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null) { albumHeading.setVisibility(View.GONE); }
                    if (albumLine != null) { albumLine.setVisibility(View.GONE); }
                    if (albumText != null) { albumText.setVisibility(View.GONE); }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null) { yearHeading.setVisibility(View.VISIBLE); }
                    if (yearLine != null) { yearLine.setVisibility(View.VISIBLE); }
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null) { yearHeading.setVisibility(View.GONE); }
                    if (yearLine != null) { yearLine.setVisibility(View.GONE); }
                    if (yearText != null) { yearText.setVisibility(View.GONE); }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.VISIBLE); }
                    if (shoutcastLine != null) { shoutcastLine.setVisibility(View.VISIBLE); }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.GONE); }
                    if (shoutcastLine != null) { shoutcastLine.setVisibility(View.GONE); }
                    if (shoutcastText != null) { shoutcastText.setVisibility(View.GONE); }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null) { descriptionHeading.setVisibility(View.VISIBLE); }
                    if (descriptionLine != null) { descriptionLine.setVisibility(View.VISIBLE); }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable so it runs after
                        // the new text has been laid out; otherwise the scroll could be clamped to
                        // the old height.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null) { descriptionHeading.setVisibility(View.GONE); }
                    if (descriptionLine != null) { descriptionLine.setVisibility(View.GONE); }
                    if (descriptionText != null) { descriptionText.setVisibility(View.GONE); }
                }
            }
        }
        else if (id == 3)
        {
            // Captured in a final local so the callbacks keep the item after trackInfoItem is
            // cleared.
            final AudioItem pendingItem = trackInfoItem;
            if (pendingItem != null)
            {
                if (pendingItem.type.isLiveStream())
                {
                    // A page that already failed is not fetched again and shows the dialog at once
                    // with empty metadata: only the title and description.
                    if (! isNewHtml(pendingItem.uri))
                    {
                        showTrackInfo(pendingItem, StreamInfo.empty());
                    }
                    else
                    {
                        trackInfoItem = pendingItem;
                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
                        {
                            @Override
                            public void onStreamInfo(StreamInfo value)
                            {
                                // The empty StreamInfo is recognised by reference, as in
                                // fillStreamTrackInfo. Empty means the page gave nothing, so it is
                                // remembered as bad and the dialog still opens without metadata. A
                                // null value only closes the progress dialog.
                                if (value == StreamInfo.empty())
                                {
                                    // Remember the failing page and show what is known without it
                                    lastBadHtml = pendingItem.uri;
                                    showTrackInfo(pendingItem, StreamInfo.empty());
                                    return;
                                }
                                if (value != null)
                                {
                                    showTrackInfo(pendingItem, value);
                                    return;
                                }
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{pendingItem.uri});
                    }
                }
                else
                {
                    trackInfoItem = pendingItem;
                    TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
                    {
                        @Override
                        public void onTrackInfo(String title, String album, String artist, String year)
                        {
                            // Progress removal is posted first and the info dialog later through
                            // the same handler; the queue runs them in that order, so the progress
                            // is gone before dialog 2 appears.
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);
                                    }
                                });
                            }
                            trackInfoTask = null;
                            trackInfoItem = null;
                            // A file that cannot be read gives no tags at all.
                            if (title == null && album == null && artist == null && year == null)
                            {
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            Toast.makeText(
                                                    Audio516368.this,
                                                    getString(R.string.unable_to_get_track_info),
                                                    Toast.LENGTH_LONG)
                                                    .show();
                                        }
                                    });
                                }
                                return;
                            }
                            // A missing or empty tag title falls back to the playlist title, and
                            // missing album, artist or year become empty, which hides those
                            // sections.
                            trackInfoTitle = title != null && title.length() > 0 ? title : pendingItem.title;
                            trackInfoAlbum = album != null ? album : "";
                            trackInfoArtist = artist != null ? artist : "";
                            trackInfoYear = year != null ? year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = pendingItem.description;
                            trackInfoScrollY = 0;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    if (pendingItem.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try
                        {
                            String uri = pendingItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The asset path joins the playlist folder and the item uri, for
                            // example "Audio516368/playlist_12" and "a.mp3" give
                            // "Audio516368/playlist_12/a.mp3"; a null or empty folder leaves the
                            // uri alone.
                            String path = folder != null && ! "".equals(folder) ? folder + "/" + uri : uri;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch (IOException e)
                        {
                            // Opening the asset failed before any task ran, so the pending state
                            // is cleared here and the progress closed with a toast.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);
                                        Toast.makeText(
                                                Audio516368.this,
                                                getString(R.string.unable_to_get_track_info),
                                                Toast.LENGTH_LONG)
                                                .show();
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{pendingItem.uri});
                    }
                }
            }
            else if (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Toast.makeText(Audio516368.this, getString(R.string.unable_to_get_track_info), Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Applies the service's local broadcasts to the player bar and list. It ignores everything
     * unless the service plays this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (! isPlayingThisPlaylist())
            {
                // Not our playlist, so ignore
                return;
            }

            if ("net.mivorio.dev546104.app954999.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("net.mivorio.dev546104.app954999.extra.STATE");
                int type = intent.getIntExtra("net.mivorio.dev546104.app954999.extra.PLAYER_TYPE", 0);
                // Preparing and Playing show the pause button and stop the blink; Stopped resets
                // the bar and clears the title unless it is the no-track text; Paused shows play
                // and starts the blink. Every state change then redraws the list rows.
                switch (AudioService.PlaybackState.valueOf(stateName))
                {
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Pause is shown already while preparing, so the bar does not flash play
                        // before audio starts.
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updateSeekBar();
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

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("net.mivorio.dev546104.app954999.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position extra defaults to 0 when missing.
                    int position = intent.getIntExtra("net.mivorio.dev546104.app954999.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            }
            else if ("net.mivorio.dev546104.app954999.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String title = intent.getStringExtra("net.mivorio.dev546104.app954999.extra.NOW_PLAYING_TEXT");
                // An empty title becomes the no-track text. While stopped with a real title on
                // screen, the new text is replaced by "" so the cleared title from the Stopped
                // state stays. For example, "Song" arriving after a stop shows nothing.
                if (title == null || title.length() == 0)
                {
                    title = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && ! statusText.equals(getString(R.string.no_track)))
                {
                    title = "";
                }
                setTrackTitle(title);
            }
            else if ("net.mivorio.dev546104.app954999.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("net.mivorio.dev546104.app954999.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("net.mivorio.dev546104.app954999.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    // An error message replaces the title; a broadcast without a message is
                    // ignored.
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions; neither
     * branch takes any action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("net.mivorio.dev546104.app954999.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("net.mivorio.dev546104.app954999.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Turns playlist manager broadcasts into list updates: a loaded or expanded playlist replaces
     * the current one, a failed load starts an expansion, and an expansion error stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            Playlist pl;
            if ("net.mivorio.dev546104.app954999.Audio516368.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist is replaced, so it compares the service's list with
                // the old playlist. It is true when the service has no list or held ours, and then
                // the service gets the new list below.
                boolean mustSync = (audioService != null) &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                pl = Audio516368_PlaylistManager.getSharedPlaylist();
                if (pl != null)
                {
                    playlist = pl;
                    // The saved modes win over whatever modes the loaded playlist carries.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    // The loaded list is written back to the file with the current modes.
                    savePlaylist();

                    if (mustSync)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Bar and blink are refreshed, since the service may already be playing or
                    // paused on this playlist.
                    updateSeekBar();

                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("net.mivorio.dev546104.app954999.Audio516368.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A file that could not be loaded is rebuilt from the resource arrays; the manager
                // saves it after expanding.
                expandPlaylist();
            }
            else if ("net.mivorio.dev546104.app954999.Audio516368.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same sequence as a load, but without savePlaylist, since expandPlaylist already
                // asked the manager to save after expanding; the spinner stops whether or not a
                // playlist arrived.
                boolean mustSync = (audioService != null) &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                pl = Audio516368_PlaylistManager.getSharedPlaylist();
                if (pl != null)
                {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();

                    if (mustSync)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshProgress();
            }
            else if ("net.mivorio.dev546104.app954999.Audio516368.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("net.mivorio.dev546104.app954999.Audio516368.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusParam = intent.getStringExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.STATUS");
                if (statusParam != null)
                {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusParam);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    // Brings the cache state of the playlist items in line with the player and the cached files
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean>
    {
        /**
         * Must be set before execute; the task reads the playlist and both services through it.
         */
        Audio516368 activity;

        @Override
        protected Boolean doInBackground(Object... params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null)
            {
                boolean cacheEnabled = CachePrefs.isStorageAvailable();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    boolean servicePlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist is playing, an empty item is used as the playing item,
                    // so no item here is treated as playing.
                    AudioItem playingItem = servicePlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && ! isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }
                        String onlineUri = item.uri;
                        boolean isPlayingItem = item.matches(playingItem);
                        if (activity.cacheService.isItemPresent(onlineUri))
                        {
                            CacheItem cacheItem = activity.cacheService.getItem(onlineUri);
                            if (cacheItem.pinned)
                            {
                                // A pinned entry stays pinned only with cache storage available
                                // and its file present.
                                if (! (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)))
                                {
                                    activity.cacheService.setItemPinned(onlineUri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // A downloaded entry that is not pinned becomes pinned if its file
                                // exists, and is otherwise reset to NONE.
                                if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
                                {
                                    activity.cacheService.setItemPinned(onlineUri, true);
                                }
                                else
                                {
                                    activity.cacheService.setItemState(onlineUri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            // The state comes from the cache item read before the updates above; a
                            // downloaded entry that was just pinned still counts as DOWNLOADED.
                            CacheItem.CacheState state = cacheItem.state;
                            if (autoDownload && state == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isCacheable() && ! item.type.isLiveStream())
                                {
                                    activity.cacheService.downloadFile(item.uri);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (! servicePlaying || ! isPlayingItem))
                            {
                                activity.cacheService.setItemState(onlineUri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The playing item's entry takes the service state: STREAMING or PLAYING
                        // while playing, PAUSED while paused, and no change when stopped.
                        if (servicePlaying && isPlayingItem)
                        {
                            // Update the local state of this item
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    activity.cacheService.setItemState(onlineUri, CacheItem.CacheState.STREAMING);
                                }
                                else
                                {
                                    activity.cacheService.setItemState(onlineUri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.cacheService.setItemState(onlineUri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the player service only the pin and download reconciliation runs;
                    // playback states are not touched.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && ! isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }
                        String onlineUri = item.uri;
                        if (activity.cacheService.isItemPresent(onlineUri))
                        {
                            CacheItem cacheItem = activity.cacheService.getItem(onlineUri);
                            if (cacheItem.pinned)
                            {
                                if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
                                {
                                    continue;
                                }
                                activity.cacheService.setItemPinned(onlineUri, false);
                            }
                            else
                            {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                {
                                    continue;
                                }
                                if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
                                {
                                    activity.cacheService.setItemPinned(onlineUri, true);
                                }
                                else
                                {
                                    activity.cacheService.setItemState(onlineUri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }

            return changed;
        }

        /**
         * Runs on the UI thread and redraws the list only when the background pass changed an
         * entry and the task was not cancelled.
         */
        @Override
        protected void onPostExecute(Boolean changed)
        {
            if (! isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

}
