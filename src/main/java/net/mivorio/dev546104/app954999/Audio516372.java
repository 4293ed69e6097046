/*
 * Drives a playlist screen for audio tracks. It builds or loads the playlist, shows it in a
 * RecyclerView, and sends play, pause, stop, skip, seek and cache commands to a bound
 * AudioService, while a control bar mirrors the service's state. onStart binds the service and
 * registers three local broadcast receivers. The connection callback reconciles the activity's
 * playlist with the service's, and the receivers update the seek bar, buttons and title as state,
 * position and text broadcasts arrive. Loading, expanding and saving run in a separate manager
 * service, whose results come back as broadcasts and are read from its static current-playlist
 * slot. Setting a track as a sound passes through write-settings and storage permission checks,
 * and pendingType and pendingTrackIndex carry the request between them.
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
 * Acts as the item-click and context-menu listener for the PlaylistAdapter that refreshList
 * creates, passing itself for both roles. It is also the click listener for every control-bar
 * button that onCreate wires up.
 */
public class Audio516372
    extends MivorioActivity
    implements View.OnClickListener,
               PlaylistAdapter.ItemClickListener,
               PlaylistAdapter.ContextMenuListener
{
    /**
     * -1 means not yet resolved, and onCreate then replaces it with AppColors.getColor. The share
     * actions pass it to AppColors.getLabel to build fallback text when no description of the item
     * is available.
     */
    int themeColor;
    /**
     * Set only from onToolbarSwatchReady and used there as the control bar's background; -1
     * swatches leave it untouched.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, saved under StatusText and shown again in onCreate.
     * Several handlers compare it with the no_track string to decide whether the title should be
     * refreshed from the service or cleared to empty.
     */
    private String statusText;
    private ServiceConnection audioConnection;
    /**
     * Taken from the binder's serviceRef in onServiceConnected and cleared only in onDestroy, so
     * it can still be set after onStop unbinds; most uses check it for null first.
     */
    private AudioService audioService;
    /**
     * serviceBound becomes true on connection. serviceBinding marks a bindService call in flight,
     * so onStart does not bind a second time before the callback arrives. onStop resets both after
     * unbinding.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private boolean cacheBound;
    /**
     * Filled by cacheConnection. Where it is null, the cache actions in onContextItemSelected fall
     * back to intents that start AudioCacheService on the application context instead of calling
     * it directly.
     */
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheConnection;
    /**
     * Each receiver field is non-null exactly while that receiver is registered with
     * broadcastManager. onStart creates and registers a receiver only when its field is null, and
     * onStop unregisters it and nulls the field, so repeated start and stop cycles never register
     * one twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Shared by every instance and created in the static initializer; isParentReachable passes it
     * this activity and the material key.
     */
    private static MivorioActivity.ParentChecker themeChecker;
    /**
     * Root of track-info dialog 2, inflated once in onCreateDialog. onPrepareDialog fills its
     * fields, and onSaveInstanceState reads its ScrollView offset.
     */
    private View trackInfoView;
    /**
     * Offset of the info dialog's ScrollView. It is captured when state is saved while the dialog
     * shows, restored in onCreate, and reapplied by a posted scrollTo once the description is
     * visible. New lookups reset it to 0.
     */
    int trackInfoScrollY;
    /**
     * These fields hold the text of dialog 2. They are filled either from tag data in the
     * TrackInfoTask callback or by fillTrackInfo, and saved and restored with the instance state
     * so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details progress dialog 3 is fetching, plus the task doing the work. Both are
     * cleared when a result arrives, when the fetch fails, or when the progress dialog is
     * cancelled. pendingItem is saved as GettingTrackInfo so a recreated activity knows a lookup
     * was under way.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * Cancelled and dropped in onStop, which ends its loop early through isCancelled and
     * suppresses the redraw in onPostExecute.
     */
    private CacheSyncTask cacheSyncTask;
    private static boolean defaultEnabled;
    /**
     * URI of the last live stream whose info lookup returned the empty StreamInfo. isNewBadHtml
     * compares against it, so a second request for the same stream shows empty info without
     * running StreamInfoTask again. It is saved under LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resource arrays describe a playlist that the manager service must
     * expand, rather than one built directly in onCreate. It is saved with the instance state and
     * checked in onRestart and onStop before reloading or saving.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both a playlist and the service are available. onCreate sets
     * it false; onServiceConnected and refreshList clear it after they act, so playback starts at
     * most once per request.
     */
    private boolean playFirstOnConnect;
    /**
     * Set true when the activity hands over a non-configuration instance and set false again in
     * onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Exists only after onCreateOptionsMenu has run with needRefreshAction set. If
     * showRefreshAction is called before then, refreshPending records the request so that building
     * the menu can show the spinner afterwards.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshPending;
    private boolean needRefreshAction;
    /**
     * True while dialog 2 should be visible. Its OK button and cancel clear it, and
     * onPrepareDialog fills the dialog only while it is set. It is saved so the dialog's state
     * survives recreation.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects, along with the connection it belongs to.
     */
    private CacheObserver pendingCacheSession;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Menu group (1 ringtone, 2 notification, 3 alarm) and row position of a set-as-sound request
     * that is waiting on a permission. The value -1 in both means nothing is waiting. Paths that
     * finish or abandon the request reset both to -1.
     */
    private int pendingType;
    private int pendingTrackIndex;
    /**
     * Reloaded from PodcastPreferences in every onStart.
     */
    private PlayerType playerMode;
    private Toast toast;
    /**
     * Tints for control icons and texts, recomputed by applyThemeColors. The inactive tint marks
     * shuffle and repeat while they are off, and updateShuffleIcon and updateRepeatIcon switch
     * between the two.
     */
    private int activeColor;
    private int inactiveColor;
    /**
     * These flags gate the context-menu and share entries. All start true, and each is checked
     * both when a menu is built and again when its item is handled.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareActionEnabled;
    /**
     * Flipped on every blink tick. The tick makes the time view visible when this is true and
     * invisible when it is false, then flips it, so the current time flashes while playback is
     * paused.
     */
    private boolean blinkVisible;
    /**
     * new Handler() binds to the looper of the constructing thread, which for an activity is the
     * main thread. Runnables posted here can therefore touch views.
     */
    private final Handler handler;
    private BlinkTimer blinkController;
    private Runnable progressUpdater;
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none. Whichever of
     * onServiceConnected or refreshList first has both a playlist and a service consumes it and
     * resets it to -1.
     */
    private int autoPlayTrack;

    // <editor-fold desc="Initialization">

    public Audio516372()
    {
        // themeColor, pendingType, pendingTrackIndex, lastRotation and autoPlayTrack all use -1 as
        // their unset value.
        themeColor = -1;
        pendingType = -1;
        pendingTrackIndex = -1;
        playerMode = PlayerType.STREAM;
        toast = null;
        activeColor = -536870913;
        inactiveColor = -536870913;
        serviceBound = false;
        serviceBinding = false;
        ringtoneMenuEnabled = true;
        notificationMenuEnabled = true;
        alarmMenuEnabled = true;
        shareMenuEnabled = true;
        shareActionEnabled = true;
        blinkVisible = false;
        handler = new Handler();
        lastRotation = -1;
        autoPlayTrack = -1;
        // ServiceConnection callbacks arrive on the main thread after bindService connects. This
        // one takes the service, refreshes the control bar, and then reconciles the two playlists.
        audioConnection = new ServiceConnection()
        {
            @Override
            public final void onServiceConnected(final ComponentName className, final IBinder binder)
            {
                // audioService may still be null after this assignment, which the later checks in
                // this callback allow for.
                audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
                serviceBound = true;
                updateServiceUi();
                // A service that is paused on this list restarts the time blink, as the Paused
                // broadcast would have done had the activity been listening.
                if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (blinkController != null)
                    {
                        blinkController.start();
                    }
                }
                // There are three cases. If the service has no tracks, it adopts this playlist
                // without autoplay. If it already holds the same list, the activity switches to
                // the service's instance so both share one current index, and the adapter shows
                // it. In any other case the service keeps its own list untouched.
                if (playlist != null && audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    }
                    else if (playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // An explicit launch track takes precedence over playFirstOnConnect. Both are
                    // cleared so that a later reconnect does not start playback again.
                    if (autoPlayTrack >= 0)
                    {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        playFirstOnConnect = false;
                    }
                    else if (playFirstOnConnect)
                    {
                        playTrack(0);
                        playFirstOnConnect = false;
                    }
                }
                // The indicators are redrawn now because getShuffleMode and getRepeatMode may
                // consult the service once it is bound.
                updateShuffleIcon(getShuffleMode());
                updateRepeatIcon(getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(final ComponentName className)
            {
                // audioService is left set here; the click handlers and isPlayingThisPlaylist
                // still consult it.
                serviceBound = false;
            }
        };
        // On connection this selects audio_cache.dat as the cache file, then passes the
        // activity-specific Audio516372_cache.dat to mergeAndDelete.
        cacheConnection = new ServiceConnection()
        {
            @Override
            public final void onServiceConnected(final ComponentName name, final IBinder binder)
            {
                audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
                cacheBound = true;
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.mergeAndDelete("Audio516372_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(final ComponentName name)
            {
                cacheBound = false;
                // pendingCacheSession belonged to the lost connection, so it is dropped along with
                // it.
                pendingCacheSession = null;
            }
        };
        // Each tick flips the current-time view between visible and invisible. stopBlinking ends
        // the cycle and forces the view back to visible.
        blinkController = new BlinkTimer(new Runnable()
        {
            @Override
            public final void run()
            {
                if (currentTimeView != null)
                {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });
        // Polls the service position once a second and reschedules itself only while the service
        // is playing, so the loop ends by itself on pause or stop. updateServiceUi starts it
        // again.
        progressUpdater = new Runnable()
        {
            @Override
            public final void run()
            {
                if (audioService == null)
                {
                    return;
                }
                if (seekBar != null)
                {
                    final int progress = audioService.getPosition();
                    // A position of -1 is passed to the seek bar unchanged, while the label shows
                    // 0:00 instead of a formatted negative time.
                    if (progress != -1)
                    {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormat.format(progress));
                    }
                    else
                    {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        // postDelayed on the seek bar queues the next run on that view's thread;
                        // 1000L gives one update per second.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        };
    }

    // </editor-fold>
    // <editor-fold desc="Adapter callbacks">

    @Override
    public final void onItemClick(final int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), produce no playback.
        if (position < 0)
        {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Each item's id is the row position and its group id
     * names the action, which onContextItemSelected decodes: 6 track info, 1 ringtone, 2
     * notification, 3 alarm, 4 share.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position)
    {
        // Invalid positions get an empty menu, with neither header nor entries.
        if (playlist == null || !playlist.isValidIndex(position))
        {
            return;
        }
        final AudioItem item = playlist.getItem(position);
        // Track info is offered only when the row has an item; otherwise a generic header is used,
        // though the sound and share entries are still added.
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // A ringtone needs a phone radio. hasPhoneRadio also answers true when no TelephonyManager
        // is available.
        if (ringtoneMenuEnabled && hasPhoneRadio())
        {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled)
        {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled)
        {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled)
        {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    // </editor-fold>
    // <editor-fold desc="MivorioActivity overrides">

    @Override
    protected String getActivityTypeForAnalytics()
    {
        // The type and title pair identify this screen for the analytics helpers in the
        // superclass.
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return this.getString(R.string.Audio516372_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 is the system write-settings screen opened by
     * requestWriteSettingsPermission. Its result code is ignored and canWriteSettings is checked
     * afresh. On success the parked request moves on to the storage-permission step; otherwise it
     * is discarded.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingType != -1 && pendingTrackIndex != -1)
                {
                    this.setTrackAsTypeChecked(pendingType, pendingTrackIndex);
                }
            }
            else
            {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Routes every control-bar button by its view id. Buttons that need the service do nothing
     * until it is connected.
     */
    @Override
    public void onClick(final View view)
    {
        if (view == null)
        {
            return;
        }
        final int viewId = view.getId();
        // Hands the whole playlist to the service and starts it with a play intent. The intent
        // carries the playlist's current index, or 0 without a playlist, and player type 0 as in
        // onStart.
        if (viewId == R.id.play)
        {
            if (audioService == null)
            {
                return;
            }
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev546104.app954999.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
            intent.putExtra("net.mivorio.dev546104.app954999.extra.PLAYER_TYPE", 0);
            this.startService(intent);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
        else if (viewId == R.id.pause)
        {
            if (audioService == null)
            {
                return;
            }
            this.startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        else if (viewId == R.id.stop)
        {
            if (audioService == null)
            {
                return;
            }
            this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        else if (viewId == R.id.prev)
        {
            // When the service is playing this list, the service moves to the previous track.
            // Otherwise only the local current index moves and the rows are redrawn, so the next
            // press of play starts from there.
            if (isPlayingThisPlaylist())
            {
                this.startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.previous();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
            // Mirrors previous. A manual advance of the local list is used while the service is on
            // another list or unbound.
            if (isPlayingThisPlaylist())
            {
                this.startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
            // Only SEQUENTIAL turns into SHUFFLE; any other mode turns into SEQUENTIAL. The toast
            // names the new state.
            final Playlist.ShuffleMode currentMode = getShuffleMode();
            if (currentMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat)
        {
            final Playlist.RepeatMode currentRepeatMode = getRepeatMode();
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting the new mode each
            // time.
            switch (currentRepeatMode)
            {
                case OFF:
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK:
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS:
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                }
                default:
                {
                    break;
                }
            }
        }
    }

    /**
     * The item id carries the row position set when the menu was built, and the group id the
     * action. Groups 1 to 4 and 6 come from onCreateItemContextMenu; groups 11 to 19 are also
     * handled here. Handled groups return true, while an id of -1 and unknown groups go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        final int position = item.getItemId();
        // -1 is not a row position, so such items belong to the superclass's menus.
        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId())
        {
            // Setting a sound first needs the system write-settings permission. Without it the
            // request is parked and the settings screen is offered; with it the storage check
            // follows. Groups 2 and 3 follow the same pattern.
            case 1:
            {
                if (ringtoneMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        setTrackAsTypeChecked(1, position);
                        break;
                    }
                    requestWriteSettingsPermission(1, position);
                    break;
                }
                else
                {
                    break;
                }
            }
            case 2:
            {
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        setTrackAsTypeChecked(2, position);
                        break;
                    }
                    requestWriteSettingsPermission(2, position);
                    break;
                }
                else
                {
                    break;
                }
            }
            case 3:
            {
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        setTrackAsTypeChecked(3, position);
                        break;
                    }
                    requestWriteSettingsPermission(3, position);
                    break;
                }
                else
                {
                    break;
                }
            }
            // Shares the text describeItem gives for the row as plain text through any app that
            // accepts ACTION_SEND. If that text is empty, a sentence built from the theme label is
            // used instead.
            case 4:
            {
                if (shareMenuEnabled)
                {
                    Intent intent = null;
                    if (this.playlist != null)
                    {
                        final AudioItem sharingItem = this.playlist.getItem(position);
                        if (sharingItem != null)
                        {
                            String listeningTo = describeItem(sharingItem);
                            if (listeningTo.length() == 0)
                            {
                                listeningTo = this.getString(R.string.listening_to, AppColors.getLabel(this, this.themeColor));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", listeningTo);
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
                    if (intent != null)
                    {
                        this.startActivity(intent);
                    }
                    break;
                }
                else
                {
                    break;
                }
            }
            // Both groups simply play the row, like a tap on it.
            case 14:
            case 15:
            {
                this.playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop act only when the row is the current track of the list the service
            // holds. Otherwise nothing happens, but the item still counts as handled.
            case 16:
            {
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    this.startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    break;
                }
                else
                {
                    break;
                }
            }
            case 17:
            {
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    break;
                }
                else
                {
                    break;
                }
            }
            // For the current track of the service's list, this seeks to 0 and resets the cache
            // entry's size to 0. For any other row only the cache size is reset, which needs the
            // bound cache service. The rows are redrawn only when one of these happened.
            case 18:
            {
                if (audioService != null && playlist != null)
                {
                    boolean handled = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemSize(playlist.getUri(position), 0);
                        }
                        handled = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemSize(playlist.getUri(position), 0);
                        handled = true;
                    }
                    if (handled)
                    {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                else
                {
                    break;
                }
            }
            // Downloads the track into the cache and then plays it. The play request is wrapped in
            // a PendingIntent that the cache service receives as its autoplay intent and can fire
            // when the download ends. Non-cacheable items and live streams are skipped.
            case 11:
            {
                if (playlist == null)
                {
                    break;
                }
                final AudioItem audioItem = playlist.getItem(position);
                if (audioItem == null || !audioItem.isCacheable() || audioItem.type.isLiveStream())
                {
                    break;
                }
                // Each PendingIntent gets a fresh request code from IdGenerator. Intents that
                // differ only in extras would otherwise match an earlier PendingIntent, and with
                // flags 0 that earlier one, with its old track index, would be returned.
                final int requestCode = IdGenerator.next();
                final Playlist playlistCopy = playlist;
                final String itemTitle = audioItem.title;
                final Intent playIntent = new Intent("net.mivorio.dev546104.app954999.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("net.mivorio.dev546104.app954999.extra.TRACK_INDEX", position);
                playIntent.putExtra("net.mivorio.dev546104.app954999.extra.PLAYER_TYPE", 0);
                if (playlistCopy != null)
                {
                    playIntent.putExtra("net.mivorio.dev546104.app954999.extra.PLAYLIST_ID", playlistCopy.id);
                }
                // The manager's action prefix and, below, a PendingIntent that starts its load of
                // Audio516372_playlist.json travel with the play request.
                playIntent.putExtra("net.mivorio.dev546104.app954999.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio516372_PlaylistManager.getActionPrefix());
                if (itemTitle != null && !itemTitle.isEmpty())
                {
                    playIntent.putExtra("net.mivorio.dev546104.app954999.extra.TITLE", itemTitle);
                }
                final Intent loadIntent = Audio516372_PlaylistManager.createLoadIntent(this, "Audio516372_playlist.json");
                final PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                playIntent.putExtra("net.mivorio.dev546104.app954999.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                final PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                // Without a PendingIntent the download could not trigger playback, so the user is
                // told and nothing is queued.
                if (playPendingIntent == null)
                {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    break;
                }
                // A bound cache service is called directly. Otherwise a DOWNLOAD intent carrying
                // the same URI, autoplay flag and PendingIntent starts the service on the
                // application context.
                if (audioCacheService != null)
                {
                    audioCacheService.downloadWithOptions(audioItem.uri, false, true, playPendingIntent);
                }
                else
                {
                    final Intent cacheIntent = new Intent("net.mivorio.dev546104.app954999.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("net.mivorio.dev546104.app954999.extra.FROM_URI", audioItem.uri);
                    cacheIntent.putExtra("net.mivorio.dev546104.app954999.extra.AUTOPLAY", true);
                    cacheIntent.putExtra("net.mivorio.dev546104.app954999.extra.AUTOPLAY_INTENT", playPendingIntent);
                    this.startService(cacheIntent);
                }
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Download only: the same filters as the group above, with autoplay false and no play
            // intent.
            case 12:
            {
                if (playlist == null)
                {
                    break;
                }
                final AudioItem audioItem = playlist.getItem(position);
                if (audioItem == null || !audioItem.isCacheable() || audioItem.type.isLiveStream())
                {
                    break;
                }
                if (audioCacheService != null)
                {
                    audioCacheService.downloadFile(audioItem.uri);
                    break;
                }
                final Intent cacheIntent = new Intent("net.mivorio.dev546104.app954999.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("net.mivorio.dev546104.app954999.extra.FROM_URI", audioItem.uri);
                cacheIntent.putExtra("net.mivorio.dev546104.app954999.extra.AUTOPLAY", false);
                this.startService(cacheIntent);
                break;
            }
            // Deletes the cached file. Unlike the download groups, this does not filter out live
            // streams or non-cacheable items.
            case 19:
            {
                if (playlist == null)
                {
                    break;
                }
                final AudioItem audioItem = playlist.getItem(position);
                if (audioItem == null)
                {
                    break;
                }
                if (audioCacheService != null)
                {
                    audioCacheService.deleteCachedFile(audioItem.uri);
                    break;
                }
                final Intent cacheIntent = new Intent("net.mivorio.dev546104.app954999.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("net.mivorio.dev546104.app954999.extra.FROM_URI", audioItem.uri);
                this.startService(cacheIntent);
                break;
            }
            // Cancelling needs the bound cache service; there is no intent fallback, so without it
            // the item is still reported as handled but nothing happens.
            case 13:
            {
                if (playlist == null || audioCacheService == null)
                {
                    break;
                }
                final AudioItem audioItem = playlist.getItem(position);
                if (audioItem == null)
                {
                    break;
                }
                audioCacheService.cancelDownload(audioItem.uri);
                break;
            }
            // Stores the item and opens progress dialog 3; onPrepareDialog then starts the lookup
            // for pendingItem.
            case 6:
            {
                if (playlist == null)
                {
                    break;
                }
                final AudioItem audioItem = playlist.getItem(position);
                if (audioItem == null)
                {
                    break;
                }
                pendingItem = audioItem;
                this.showDialog(3);
                break;
            }
            default:
            {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    /**
     * Builds the control bar and list, restores saved dialog and refresh state, then decides how
     * the playlist is obtained: loaded, built from resources, or left to a manager that is already
     * busy.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio516372_activity_title);
        // Inflates the control-bar layout into its stub. With an inflated id of -1 (View.NO_ID),
        // the inflated root keeps whatever id its own layout gives it.
        final ViewStub controls = (ViewStub)this.findViewById(R.id.music_controls);
        if (controls != null)
        {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(-1);
            if (controls.inflate() == null)
            {
                controls.setVisibility(View.GONE);
            }
        }
        // The buttons may already be cached from updatePlayButtons; they are looked up only if
        // they are not.
        if (playButton == null)
        {
            playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }
        (this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler)).setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // themeColor keeps a value already set before onCreate and is resolved only while it is
        // still -1.
        if (this.themeColor == -1)
        {
            this.themeColor = AppColors.getColor(this);
        }
        // Set when a track-info lookup was in progress at save time. Together with
        // showingTrackInfo, it changes the age limit passed to the playlist load below.
        boolean restoreShowingInfo = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                restoreShowingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The restored status text goes straight back into the title view, so the bar shows it
            // before the service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                this.setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        final Intent firstIntent = this.getIntent();
        if (firstIntent != null)
        {
            // AutoPlayTrack chooses a track to start once both the playlist and the service exist;
            // -1 when the extra is absent.
            autoPlayTrack = firstIntent.getIntExtra("AutoPlayTrack", -1);
            firstIntent.getBooleanExtra("fromNotification", false);
        }
        playFirstOnConnect = false;
        // When the manager is not already loading or expanding, the activity starts the work
        // itself. An expandable list is loaded from its saved file, and a fixed list is built
        // straight from the resource arrays and shown. While the manager is busy, its broadcast
        // will deliver the playlist, so only the flags and the spinner are set here.
        if (!Audio516372_PlaylistManager.isLoadingOrExpanding(this))
        {
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio516372_track_types, R.array.Audio516372_track_files);
            if (this.playlistExpandable)
            {
                this.needRefreshAction = true;
                // The maximum age sent with the load is 0 while a track-info dialog is shown or
                // being fetched, and 86400000 ms (24 hours) otherwise.
                long maxAgeMillis = 0L;
                if (!this.showingTrackInfo && !restoreShowingInfo)
                {
                    maxAgeMillis = 86400000L;
                }
                this.loadPlaylistIfStale(maxAgeMillis);
            }
            else
            {
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio516372/playlist_11";
                final Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                        R.array.Audio516372_track_files,
                        R.array.Audio516372_track_titles,
                        R.array.Audio516372_track_descriptions,
                        R.array.Audio516372_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = this.getShuffleMode();
                resourceExpander.repeatMode = this.getRepeatMode();
                // The class name is the playlist id, the same id that expandPlaylist gives the
                // list it builds.
                resourceExpander.id = getClass().getName();
                this.playlist = resourceExpander.build();
                this.refreshList();
            }
        }
        else
        {
            // After recreation these flags were restored from the bundle; on a fresh start they
            // are computed here.
            if (savedInstanceState == null)
            {
                this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio516372_track_types,
                        R.array.Audio516372_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio516372_PlaylistManager.isExpanding(this))
            {
                this.showRefreshAction();
            }
        }
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAdInto(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdOptions.AdPosition.CONTENT);
        final Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to take the active color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track details; dialog 3 is the indeterminate progress shown while they are
     * fetched. Each is created once and reused until removeDialog discards it, and onPrepareDialog
     * fills it every time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(final int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case 2:
            {
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its fields later.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                         .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int which)
                    {
                        showingTrackInfo = false;
                    }
                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface)
                    {
                        showingTrackInfo = false;
                    }
                })
                        .create();
                break;
            }
            case 3:
            {
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(this.getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                ((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface)
                    {
                        // Cancelling the progress dialog aborts the fetch and forgets the item, so
                        // a recreated activity will not resume it. It also removes the dialog, so
                        // the next request builds a fresh one.
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        final MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When enabled, the share entry is pinned to the app bar (SHOW_AS_ACTION_ALWAYS is 2) with
        // a share icon; otherwise it is removed from the menu.
        if (shareActionEnabled)
        {
            final MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(2);
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(2);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is kept only when a refresh action is wanted. A spinner requested before
        // the menu existed is applied now through refreshPending.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadAdInto(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdOptions.AdPosition.CONTENT);
    }

    /**
     * Cancels an unfinished info lookup so that its callback does not post dialog changes after
     * the activity is gone.
     */
    @Override
    public void onDestroy()
    {
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * handled stays false for the shuffle items, and for the repeat items when there is no
     * playlist, so those also reach the superclass after being applied.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        boolean handled = false;
        String shareText = "";
        switch (item.getItemId())
        {
            // This entry only ever reports that there is no current track.
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            // Saves the list scroll first, so refreshList can restore it after the expanded list
            // arrives, then starts expansion and the spinner.
            case R.id.refresh:
            {
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // Prefers the service's now-playing text, unless it is empty or equals no_track, and
            // appends the current item's URI when that item has a web URL. Without a service track
            // it describes the list's current item instead. An empty result falls back to a
            // sentence built from the theme label.
            case R.id.share:
            {
                if (audioService != null && audioService.hasTrack())
                {
                    final String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track)))
                    {
                        shareText = this.getString(R.string.listening_to, title);
                    }
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasWebUrl())
                    {
                        if (shareText.length() > 0)
                        {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    shareText = describeItem(playlist.getCurrentItem());
                }
                if (shareText.length() == 0)
                {
                    shareText = this.getString(R.string.listening_to, AppColors.getLabel(this, this.themeColor));
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            default:
            {
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Stores the first fully visible row, the playback state and the current track whenever the
     * screen leaves the foreground.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListState();
        retainingConfig = false;
    }

    /**
     * For dialog 2, copies the stored fields into the view and hides each heading, divider and
     * text trio whose value is empty. For dialog 3, starts the lookup task that matches the
     * pending item's kind.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case 2:
            {
                if (showingTrackInfo && trackInfoView != null)
                {
                    final TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                    {
                        // An empty or null title shows the track_has_no_title string instead.
                        titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : this.getString(R.string.track_has_no_title));
                    }
                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Artist, album, year, stream data and description each follow the same rule:
                    // the heading, the line and the text are shown together for a non-empty value
                    // and hidden together otherwise.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null)
                        {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    final TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null)
                        {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    final TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null)
                        {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    // Only a visible description restores the saved scroll offset. The scroll is
                    // posted so that it runs after layout has sized the text.
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                        return;
                    }
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                        return;
                    }
                    break;
                }
                break;
            }
            case 3:
            {
                // With no pending item, for example after a cancel, the dialog is dropped. The
                // removal is posted so that it runs after this prepare call has returned.
                final AudioItem item = pendingItem;
                if (item == null)
                {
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
                    return;
                }
                // Live streams query the stream once per URI. A URI that already gave empty data,
                // held in lastBadHtml, shows empty info at once.
                if (item.type.isLiveStream())
                {
                    if (isNewBadHtml(item.uri))
                    {
                        pendingItem = item;
                        final TrackInfoTask.Listener streamListener = new TrackInfoTask.Listener()
                        {
                            @Override
                            public void onStreamInfo(final StreamInfo info)
                            {
                                showTrackInfo(item, info);
                            }
                        };
                        final StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                        pendingTask = streamTask;
                        streamTask.execute(new String[] { item.uri });
                        return;
                    }
                    this.showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                // One callback serves both asset and remote lookups. Its dialog and field changes
                // are posted to the handler so they run on the main thread.
                pendingItem = item;
                final TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
                {
                    @Override
                    public void onTrackInfo(final String title, final String album, final String artist, final String year)
                    {
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(3);
                                    // A missing tag title falls back to the item's title. The
                                    // stream-info block is emptied and the description comes from
                                    // the item.
                                    trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Assets are opened as file descriptors under the playlist folder. For example,
                // folder Audio516372/playlist_11 with uri a.mp3 opens
                // Audio516372/playlist_11/a.mp3; without a folder the uri is used alone.
                if (item.isAsset())
                {
                    final AssetInfoTask task = new AssetInfoTask(callback);
                    pendingTask = task;
                    try
                    {
                        final String uri = item.uri;
                        final String folder = playlist != null ? playlist.folder : null;
                        final String path = (folder != null && !"".equals(folder)) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        return;
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        // Clearing the pending state here keeps a recreated activity from retrying
                        // the same missing asset.
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null)
                        {
                            // Without tag data, show the info the item itself carries.
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(3);
                                    fillTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                // Every item that is neither a live stream nor an asset is handed by URI to
                // RemoteInfoTask.
                final RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                pendingTask = remoteTask;
                remoteTask.execute(new String[] { item.uri });
                return;
            }
            default:
            {
                break;
            }
        }
    }

    /**
     * Each time the menu opens, the submenu entries matching the stored shuffle and repeat modes
     * are checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            final SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null)
            {
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                final MenuItem modeItem = shuffleMenu.findItem(id);
                if (modeItem != null)
                {
                    modeItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            final SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null)
            {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF is the default, so any mode outside the two cases checks repeat_mode_off.
                int id2 = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                    {
                        id2 = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        id2 = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
                final MenuItem modeItem = repeatMenu.findItem(id2);
                if (modeItem != null)
                {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes equal the parked menu group (1, 2 or 3). Group 3 becomes sound type 4, the
     * alarm label in getTypeLabel. A first result of 0 is PERMISSION_GRANTED. The pending request
     * is cleared whatever the outcome, including for codes handled by the superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == 0)
                {
                    this.startSetRingtone(pendingTrackIndex, 1);
                    break;
                }
                break;
            }
            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == 0)
                {
                    this.startSetRingtone(pendingTrackIndex, 2);
                    break;
                }
                break;
            }
            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == 0)
                {
                    this.startSetRingtone(pendingTrackIndex, 4);
                    break;
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When the activity returns to view, an expandable list is synced again: an EXPANDED status
     * starts a new expansion, and a SAVED status starts a reload with the 24-hour age limit.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (this.playlistExpandable)
        {
            AdManager.reset();
            final PlaylistStatus status = Audio516372_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                this.loadPlaylistIfStale(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * These keys must match the ones read in onCreate, including the spelling of LastBad7Html.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the info dialog is meant to be visible; otherwise
        // the last stored value is saved.
        if (showingTrackInfo && trackInfoView != null)
        {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binding starts only when the activity is neither bound nor binding, so repeated onStart
     * calls do not stack connections. BIND_AUTO_CREATE creates the service if it is not running.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            final Intent intent = new Intent("net.mivorio.dev546104.app954999.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev546104.app954999.extra.PLAYER_TYPE", 0);
            this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The filter covers the five service broadcasts that AudioServiceReceiver distinguishes.
        // LocalBroadcastManager delivers them only within this process.
        if (audioServiceReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("net.mivorio.dev546104.app954999.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev546104.app954999.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev546104.app954999.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev546104.app954999.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev546104.app954999.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                this.broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("net.mivorio.dev546104.app954999.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev546104.app954999.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                this.broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        // The playlist manager's load, save, expand and error results all come through this
        // receiver.
        if (playlistManagerReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("net.mivorio.dev546104.app954999.Audio516372.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev546104.app954999.Audio516372.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev546104.app954999.Audio516372.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev546104.app954999.Audio516372.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev546104.app954999.Audio516372.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                this.broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Before the connection arrives, this shows the idle no-track state.
        this.updateServiceUi();
    }

    /**
     * Undoes what onStart set up. It saves an expandable playlist unless the manager is already
     * saving or expanding, cancels the cache sync, unbinds, unregisters the receivers, and drops
     * the cached views so they are looked up again.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        if (this.playlistExpandable && !Audio516372_PlaylistManager.isSavingOrExpanding(this))
        {
            this.savePlaylist();
        }
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding happens only while bound or binding, because unbinding an unbound connection
        // throws IllegalArgumentException.
        if (serviceBound || serviceBinding)
        {
            this.unbindService(audioConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (audioServiceReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Later calls look titleView and seekBar up again; clearing titleView also lets
        // updateServiceUi take a fresh title from the service.
        titleView = null;
        seekBar = null;
        this.hideRefreshAction();
    }

    /**
     * -1 means no swatch color. The control bar then keeps its background, but the text and icon
     * colors still update from titleTextColor.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarThemeColor, final int titleTextColor)
    {
        if (toolbarThemeColor != -1)
        {
            this.toolbarColor = toolbarThemeColor;
            final LinearLayout controlsLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (controlsLayout != null)
            {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // audio_main supplies the stub, the list and the controls that onCreate and the update
        // methods find by id.
        this.setContentView(R.layout.audio_main);
    }

    // </editor-fold>
    // <editor-fold desc="Internal methods">

    private String describeItem(final AudioItem item)
    {
        // Builds title (album, artist, year) with the empty parts left out, then appends the URI
        // for web items; an untitled item uses its URI alone. For example, title Song, album Live
        // and artist Band give Song (Live, Band). The result is always wrapped in the listening_to
        // string.
        String listeningTo = "";
        if (item != null)
        {
            final String title = item.title;
            if (title != null && title.length() > 0)
            {
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;
                final boolean albumValid = album != null && album.length() > 0;
                final boolean artistValid = artist != null && artist.length() > 0;
                final boolean yearValid = year != null && year.length() > 0;
                listeningTo = title;
                if (albumValid || artistValid || yearValid)
                {
                    listeningTo += " (";
                    if (albumValid)
                    {
                        listeningTo += album;
                        if (artistValid)
                        {
                            listeningTo = listeningTo + ", " + artist;
                        }
                        if (yearValid)
                        {
                            listeningTo = listeningTo + ", " + year;
                        }
                    }
                    else if (artistValid)
                    {
                        listeningTo += artist;
                        if (yearValid)
                        {
                            listeningTo = listeningTo + ", " + year;
                        }
                    }
                    else if (yearValid)
                    {
                        listeningTo += year;
                    }
                    listeningTo += ")";
                }
                if (item.hasWebUrl())
                {
                    if (listeningTo.length() > 0)
                    {
                        listeningTo += " ";
                    }
                    listeningTo += item.uri;
                }
            }
            else
            {
                final String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    listeningTo = item.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, listeningTo);
    }

    private SharedPreferences getPrefs()
    {
        // One private preferences file holds the shuffle and repeat modes for this screen. List
        // scroll state goes to getPreferences instead.
        return this.getSharedPreferences("net.mivorio.dev546104.app954999.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored preference comes first. Because readSavedRepeatMode defaults to OFF, the playlist
     * and the service are consulted only when there are no preferences at all.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = this.readSavedRepeatMode();
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = this.readSavedShuffleMode();
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode readSavedRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null)
        {
            // A stored name that is not a RepeatMode constant makes valueOf throw
            // IllegalArgumentException.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode readSavedShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null)
        {
            // The shuffle mode is stored under PLAYLIST_MODE, the key setShuffleMode writes, with
            // SEQUENTIAL as the default.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Reads the row saved by saveListState from this activity's own preferences and scrolls there,
     * or to row 0 if none was saved.
     */
    private void restoreListScroll()
    {
        final SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            final int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListState()
    {
        if (layoutManager == null)
        {
            return;
        }
        // -1 means no row is fully visible, and is stored as 0.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1)
        {
            index = 0;
        }
        final SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", index);
                if (playlist != null)
                {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                // commit writes synchronously, so the state is on disk before the activity goes on
                // to stop.
                editor.commit();
            }
        }
    }

    private static String getAnalyticsEventName()
    {
        // Gives audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Takes sound types 1, 2 and 4, not menu groups; any other value throws. Callers convert menu
     * group 3 to type 4 before calling.
     */
    private String getTypeLabel(final int type)
    {
        int labelId;
        switch (type)
        {
            case 2:
            {
                labelId = R.string.notification_sound;
                break;
            }
            case 1:
            {
                labelId = R.string.ringtone;
                break;
            }
            case 4:
            {
                labelId = R.string.alarm_sound;
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return this.getString(labelId);
    }

    /**
     * True only when the service is known, a playlist exists, and the service holds the same list
     * by isSameAs. Many commands and every broadcast handled by AudioServiceReceiver depend on it.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null &&
               playlist != null &&
               playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        // Settings.System.canWrite exists from API 23. Below that the permission is granted at
        // install time, so the check returns true.
        if (Build.VERSION.SDK_INT >= 23)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private static boolean isExternalStorageMounted()
    {
        // mounted is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    private boolean cachedFileExists(final String fileName)
    {
        // False without a bound cache service or a file name; otherwise it checks the path the
        // cache service reports for that name.
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Places a playlist builder result in the manager's static slot, set up with folder, modes and
     * id but no tracks added. It then starts EXPAND with the resource array ids, the save file
     * name, and a request to save afterwards. The manager's EXPANDED broadcast returns the result,
     * and the spinner starts at once.
     */
    private void expandPlaylist()
    {
        final Intent intent = new Intent("net.mivorio.dev546104.app954999.Audio516372.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio516372_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio516372/playlist_11";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.id = this.getClass().getName();
        Audio516372_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.FILES_RES_ID", R.array.Audio516372_track_files);
        intent.putExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio516372_track_titles);
        intent.putExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio516372_track_descriptions);
        intent.putExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio516372_track_types);
        intent.putExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.FILENAME", "Audio516372_playlist.json");
        intent.putExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshAction();
    }

    /**
     * Creates the adapter on first use or else swaps in the playlist, then restores scroll and
     * performs any pending autoplay. Autoplay starts only when the service is stopped, or paused
     * on a different list, so it does not interrupt a playing service.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio516372));
        }
        else
        {
            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        this.restoreListScroll();
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    this.playTrack(autoPlayTrack);
                }
                // The launch track is dropped even when it did not play, so it is tried only once.
                autoPlayTrack = -1;
            }
            else
            {
                if (!playFirstOnConnect)
                {
                    return;
                }
                final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    this.playTrack(0);
                }
            }
            playFirstOnConnect = false;
        }
    }

    // Hands the loaded playlist to the service, keeping the service's current track where it matches.
    private void syncServicePlaylist(final Playlist newPlaylist)
    {
        // Nothing happens without a service or a new list.
        if (audioService == null || newPlaylist == null)
        {
            return;
        }
        final Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            Playlist.prepare();
            if (!servicePlaylist.matches(playlist))
            {
                // When the service is on an unrelated list, it is left alone and the new list is
                // not handed over.
                if (!servicePlaylist.isSameAs(newPlaylist))
                {
                    return;
                }
                // The service's current track is carried into the new list by index. If that index
                // is -1 or no longer points at the playing item, item equality is tried next and
                // then the URI.
                int index = servicePlaylist.getCurrentIndex();
                if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                {
                    final AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null)
                    {
                        index = newPlaylist.indexOf(playingItem);
                        if (index == -1)
                        {
                            index = newPlaylist.indexOfUri(playingItem.uri);
                        }
                    }
                    else
                    {
                        index = -1;
                    }
                }
                if (newPlaylist.isValidIndex(index))
                {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            // The new list takes the service's playback state, so rows can show what the service
            // is doing.
            newPlaylist.playbackState = audioService.getState();
        }
        // This runs in every case that reaches here, including when the service had no list yet.
        audioService.setPlaylist(newPlaylist);
        audioService.startIndex = 0;
    }

    /**
     * The manager reads the playlist from its static slot, so the slot is set before the SAVE
     * intent is started.
     */
    private void savePlaylist()
    {
        final Intent intent = new Intent("net.mivorio.dev546104.app954999.Audio516372.PlaylistManager.action.SAVE", null, this, Audio516372_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.FILENAME", "Audio516372_playlist.json");
        Audio516372_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(intent);
    }

    /**
     * Second permission step: storage write permission. If it is missing, the method asks for it,
     * first showing a rationale when Android says to, and uses the menu group as the request code;
     * onRequestPermissionsResult continues from there. If it is present, the sound is set at once
     * and the request is cleared.
     */
    private void setTrackAsTypeChecked(final int type, final int position)
    {
        this.pendingType = type;
        this.pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                this.showPermissionRationale(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which)
                    {
                        switch (which)
                        {
                            case -1:
                            {
                                // pendingType still holds the menu group here, so the result
                                // arrives with request code 1, 2 or 3.
                                ActivityCompat.requestPermissions(Audio516372.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio516372.this.pendingType);
                                break;
                            }
                            case -2:
                            {
                                Audio516372.this.pendingType = -1;
                                Audio516372.this.pendingTrackIndex = -1;
                                break;
                            }
                            default:
                            {
                                Audio516372.this.pendingType = -1;
                                Audio516372.this.pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(final DialogInterface dialog)
                    {
                        Audio516372.this.pendingType = -1;
                        Audio516372.this.pendingTrackIndex = -1;
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
            }
        }
        else
        {
            // Menu group 3 becomes sound type 4, the alarm type in getTypeLabel.
            switch (type)
            {
                case 1:
                {
                    this.startSetRingtone(position, 1);
                    break;
                }
                case 2:
                {
                    this.startSetRingtone(position, 2);
                    break;
                }
                case 3:
                {
                    this.startSetRingtone(position, 4);
                    break;
                }
                default:
                {
                    break;
                }
            }
            pendingType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Parks the request and explains why the permission is needed. OK (BUTTON_POSITIVE, -1) opens
     * the system write-settings screen for this app, whose return arrives in onActivityResult with
     * code 50. Cancel, dismissal or any other button clears the request.
     */
    private void requestWriteSettingsPermission(final int type, final int position)
    {
        this.pendingType = type;
        this.pendingTrackIndex = position;
        this.showPermissionRationale(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(final DialogInterface dialog, final int which)
            {
                switch (which)
                {
                    case -1:
                    {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:net.mivorio.dev546104.app954999"));
                        Audio516372.this.startActivityForResult(intent, 50);
                        break;
                    }
                    case -2:
                    {
                        Audio516372.this.pendingType = -1;
                        Audio516372.this.pendingTrackIndex = -1;
                        break;
                    }
                    default:
                    {
                        Audio516372.this.pendingType = -1;
                        Audio516372.this.pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(final DialogInterface dialog)
            {
                Audio516372.this.pendingType = -1;
                Audio516372.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Both buttons share one listener, and callers tell them apart by the which value: -1
     * positive, -2 negative.
     */
    private void showPermissionRationale(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    private void setTotalTime(final String title)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(title);
        }
    }

    /**
     * getPhoneType returns 0 (PHONE_TYPE_NONE) on devices without telephony. A missing
     * TelephonyManager counts as having a radio.
     */
    private boolean hasPhoneRadio()
    {
        final TelephonyManager manager = (TelephonyManager)this.getSystemService("phone");
        return manager == null || manager.getPhoneType() != 0;
    }

    /**
     * Checks, in this order, that external storage is mounted, that a playlist exists, that the
     * item is valid, that it is not a live stream, and that ringtones have a radio. Each failure
     * toasts and stops. Otherwise SetRingtoneService receives the item, folder and type, and
     * answers with the broadcasts that SetRingtoneReceiver is registered for.
     */
    private void startSetRingtone(final int trackIndex, final int type)
    {
        if (!isExternalStorageMounted())
        {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem selectedItem = null;
        if (playlist.isValidIndex(trackIndex))
        {
            selectedItem = playlist.getItem(trackIndex);
        }
        if (selectedItem == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (selectedItem.type.isLiveStream())
        {
            Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!this.hasPhoneRadio() && type == 1)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        final Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("net.mivorio.dev546104.app954999.SetRingtoneService.AUDIO_ITEM", selectedItem);
        intent.putExtra("net.mivorio.dev546104.app954999.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("net.mivorio.dev546104.app954999.SetRingtoneService.RINGTONE_TYPE", type);
        this.startService(intent);
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes
     * PlaylistManagerReceiver start expansion instead.
     */
    private void loadPlaylistIfStale(final long maxAgeMillis)
    {
        final Intent intent = new Intent("net.mivorio.dev546104.app954999.Audio516372.PlaylistManager.action.LOAD", null, this, Audio516372_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.FILENAME", "Audio516372_playlist.json");
        intent.putExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Swaps the refresh icon for the progress layout. Before the menu exists, refreshPending
     * remembers the request so onCreateOptionsMenu can apply it.
     */
    private void showRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshPending = false;
        }
        else
        {
            refreshPending = true;
        }
    }

    /**
     * Restores the plain icon if the menu exists, and always cancels a remembered request.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshPending = false;
    }

    /**
     * -1 means the active color comes from the toolbar theme's primary text; any other value is
     * used as given. The inactive color is the toolbar theme's secondary text, with the active
     * color passed as fallback, or equals the active color when no toolbar theme is set.
     */
    private void applyThemeColors(final int textColor)
    {
        if (textColor == -1)
        {
            final int toolbarThemeResId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0)
            {
                activeColor = ThemeAttrs.getPrimaryTextColor(ThemeAttrs.wrapContext(this, toolbarThemeResId));
            }
        }
        else
        {
            activeColor = textColor;
        }
        inactiveColor = activeColor;
        final int toolbarThemeResId2 = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId2 != 0)
        {
            inactiveColor = ThemeAttrs.getSecondaryTextColor(ThemeAttrs.wrapContext(this, toolbarThemeResId2), activeColor);
        }
        final ImageView playSymbol = (ImageView)this.findViewById(R.id.play);
        if (playSymbol != null)
        {
            playSymbol.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseSymbol = (ImageView)this.findViewById(R.id.pause);
        if (pauseSymbol != null)
        {
            pauseSymbol.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitle = (TextView)this.findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(activeColor);
        }
        final TextView currentTime = (TextView)this.findViewById(R.id.time_current);
        if (currentTime != null)
        {
            currentTime.setTextColor(activeColor);
        }
        final ImageView prevButton = (ImageView)this.findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextButton = (ImageView)this.findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start out inactive; updateShuffleIcon and updateRepeatIcon retint
        // them to match the mode.
        final ImageView shuffleIndicator = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTime = (TextView)this.findViewById(R.id.time_total);
        if (totalTime != null)
        {
            totalTime.setTextColor(activeColor);
        }
    }

    private void setCurrentTime(final String timeString)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Sets the local current index first, then reads the item through the adapter. A missing
     * adapter or item stops here without contacting the service. The play intent carries only the
     * index, since setPlaylist has just handed over the list. When the service is not yet bound,
     * the same intent is used to bind.
     */
    private void playTrack(final int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        final AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(index) : null;
        if (item == null)
        {
            return;
        }
        if (audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev546104.app954999.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing titleView makes updateServiceUi take the title from the service again.
            titleView = null;
            if (!serviceBound)
            {
                serviceBinding = true;
                this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateServiceUi();
            }
        }
    }

    /**
     * False for a null URI and for the URI that last gave empty stream data.
     */
    private boolean isNewBadHtml(final String uriString)
    {
        return uriString != null && !uriString.equals(lastBadHtml);
    }

    /**
     * With real stream data, the title becomes the item title, two line separators, then the
     * current song, and the stream block lists status, current and unique listeners, peak, maximum
     * and bitrate, one per line. Without data only the item title is used. Artist, album and year
     * are always emptied, and the description comes from the item.
     */
    private void fillTrackInfo(final AudioItem item, final StreamInfo info)
    {
        String shoutcast;
        if (info != null && info != StreamInfo.empty())
        {
            final String lineSeparator = System.getProperty("line.separator");
            this.trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(this.getString(info.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_max_listeners,
                    Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_bitrate,
                    Integer.valueOf(info.bitrate))).toString();
        }
        else
        {
            this.trackInfoTitle = item.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Clears the pending state at once. On the handler it then closes the progress dialog and
     * opens the info dialog. An empty result stores the URI in lastBadHtml, so the next request
     * for that stream skips the lookup.
     */
    private void showTrackInfo(final AudioItem forItem, final StreamInfo streamInfo)
    {
        pendingTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);
                    fillTrackInfo(forItem, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    if ((streamInfo == null || streamInfo == StreamInfo.empty()) && isNewBadHtml(forItem.uri))
                    {
                        lastBadHtml = forItem.uri;
                    }
                }
            });
        }
    }

    /**
     * Records the text in statusText even when the title view cannot be found, so it is saved and
     * shown later.
     */
    private void setTrackTitle(final String title)
    {
        statusText = title;
        if (titleView == null)
        {
            titleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

    /**
     * Applies the mode to the local list, then to the service's list. The service's list is
     * reshuffled only when hasSameOrder reports that it differs from the freshly shuffled local
     * list. The mode is stored under PLAYLIST_MODE and a non-empty message is toasted.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
                {
                    servicePlaylist.shuffle();
                }
            }
        }
        this.updateShuffleIcon(mode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null)
        {
            final SharedPreferences.Editor options = prefs.edit();
            if (options != null)
            {
                options.putString("PLAYLIST_MODE", mode.name());
                options.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            this.showToast(message);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable, while OFF and ALL_TRACKS use the plain repeat
     * drawable. The final tint is inactive for OFF and active for the other two.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode mode)
    {
        final ImageView repeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            int activeOrInactive = 0;
            switch (mode)
            {
                default:
                {
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                case OFF:
                {
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    activeOrInactive = inactiveColor;
                    break;
                }
                case ONE_TRACK:
                {
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    activeOrInactive = activeColor;
                    break;
                }
                case ALL_TRACKS:
                {
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    activeOrInactive = activeColor;
                    break;
                }
            }
            repeatIndicator.setColorFilter(activeOrInactive, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Updates the service first, then the local list and the icon, and stores the mode under
     * REPEAT_MODE; a non-empty message is toasted.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        this.updateRepeatIcon(mode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null)
        {
            final SharedPreferences.Editor options = prefs.edit();
            if (options != null)
            {
                options.putString("REPEAT_MODE", mode.name());
                options.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            this.showToast(message);
        }
    }

    /**
     * SHUFFLE only retints the current drawable; SEQUENTIAL also resets it to the shuffle
     * drawable.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode mode)
    {
        final ImageView shuffleIndicator = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator == null)
        {
            return;
        }
        if (mode == Playlist.ShuffleMode.SHUFFLE)
        {
            shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        else
        {
            shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Exactly one of play and pause is visible once both are found. Pause shows only when playing
     * is true and the service is on this list.
     */
    private void updatePlayButtons(final boolean playing)
    {
        final boolean thisPlaying = playing && isPlayingThisPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (thisPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (thisPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks up the seek bar again on each call. While the service plays this list, it enables the
     * bar, sets max to the duration, fills in the times and title, starts polling if playing, and
     * attaches a seek listener. Otherwise it resets everything to the no-track state, stops the
     * blink and redraws the rows.
     */
    private void updateServiceUi()
    {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (seekBar == null)
        {
            return;
        }
        if (audioService != null && isPlayingThisPlaylist())
        {
            seekBar.setEnabled(true);
            if (audioService.hasTrack())
            {
                seekBar.setMax(audioService.getDuration());
                // The service title replaces the shown one only when no title view is cached, no
                // status text exists, or no_track is showing.
                if (titleView == null || statusText == null || statusText.equals(this.getString(R.string.no_track)))
                {
                    this.setTrackTitle(audioService.getNowPlayingText());
                }
                final int secs = audioService.getPosition();
                if (secs != -1)
                {
                    seekBar.setProgress(secs);
                    this.setCurrentTime(TimeFormat.format(secs));
                }
                else
                {
                    seekBar.setProgress(0);
                    this.setCurrentTime("0:00");
                }
                final int total = audioService.getDuration();
                if (total != -1)
                {
                    this.setTotalTime(TimeFormat.format(total));
                }
                else
                {
                    this.setTotalTime("0:00");
                }
                if (audioService.isPlaying())
                {
                    // Starts the once-per-second position loop; progressUpdater keeps rescheduling
                    // itself while the service plays.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
            else
            {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser)
                {
                    // Only user drags seek. The updater's own setProgress calls arrive with
                    // fromUser false and are ignored, so the polling loop never seeks.
                    if (!fromUser)
                    {
                        return;
                    }
                    if (audioService == null)
                    {
                        return;
                    }
                    if (isPlayingThisPlaylist())
                    {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormat.format(progress));
                }

                @Override
                public final void onStartTrackingTouch(final SeekBar seekBar)
                {
                }

                @Override
                public final void onStopTrackingTouch(final SeekBar seekBar)
                {
                }
            });
            updatePlayButtons(audioService.isPlaying());
        }
        else
        {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            this.setCurrentTime("0:00");
            this.setTotalTime("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            stopBlinking();
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Acts only once the time view has been looked up; before that there is nothing blinking to
     * restore.
     */
    private void stopBlinking()
    {
        if (blinkController != null && currentTimeView != null)
        {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * One Toast is reused, so quick successive messages replace each other instead of queueing.
     */
    private void showToast(final String message)
    {
        if (message == null || message.length() <= 0)
        {
            return;
        }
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

    // </editor-fold>
    static
    {
        // Runs once when the class loads, before any instance calls isParentReachable.
        defaultEnabled = true;
        themeChecker = new MivorioActivity.ParentChecker();
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            // Both results are only matched; nothing is shown for them.
            final String action = intent.getAction();
            if (!"net.mivorio.dev546104.app954999.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "net.mivorio.dev546104.app954999.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
        }
    }

    /**
     * LOADED and EXPANDED install the manager's current playlist with the stored modes, sync it to
     * the service, and redraw. LOADED also saves the list again and refreshes the control bar.
     * NOT_LOADED falls back to expansion. An ERROR with status ERROR_EXPANDING stops the spinner,
     * and SAVED does nothing.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            if ("net.mivorio.dev546104.app954999.Audio516372.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // samePlaylist is computed before the swap. It compares the service's list with
                // the activity's old list, and is true when the service has no list.
                final boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio516372_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateServiceUi();
                    // Restarts the paused blink, as onServiceConnected does, since the redraw
                    // above may not have left it running.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkController != null)
                        {
                            blinkController.start();
                        }
                    }
                }
            }
            else if ("net.mivorio.dev546104.app954999.Audio516372.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved list could be loaded, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("net.mivorio.dev546104.app954999.Audio516372.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                final boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio516372_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops after an expansion result even when the manager held no
                // playlist.
                hideRefreshAction();
            }
            else if (!"net.mivorio.dev546104.app954999.Audio516372.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
                     "net.mivorio.dev546104.app954999.Audio516372.PlaylistManager.broadcast.ERROR".equals(action))
            {
                final String statusName = intent.getStringExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // valueOf throws if the status name is not a PlaylistStatus constant.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            hideRefreshAction();
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Every broadcast is ignored while the service plays some other list or is unknown, so
     * playback started from another screen does not change this control bar.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist())
            {
                return;
            }
            if ("net.mivorio.dev546104.app954999.broadcast.STATE_CHANGED".equals(action))
            {
                final String stateName = intent.getStringExtra("net.mivorio.dev546104.app954999.extra.STATE");
                intent.getIntExtra("net.mivorio.dev546104.app954999.extra.PLAYER_TYPE", 0);
                // valueOf needs a non-null STATE extra that names a PlaybackState constant;
                // anything else throws.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    // Preparing shows the new title and the pause button at once and rewinds the
                    // time to 0:00 before audio starts.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Playing:
                    {
                        updateServiceUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    }
                    // Paused shows play and starts the time blink; progressUpdater stops by itself
                    // because isPlaying is now false.
                    case Paused:
                    {
                        updatePlayButtons(false);
                        if (blinkController != null)
                        {
                            blinkController.start();
                        }
                        break;
                    }
                    // Stopped rewinds the display and clears the title to empty, unless it already
                    // shows no_track.
                    case Stopped:
                    {
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)Audio516372.this.findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(Audio516372.this.getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                            break;
                        }
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
                // Every state change redraws the rows so they can reflect the new state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("net.mivorio.dev546104.app954999.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    final int progress = intent.getIntExtra("net.mivorio.dev546104.app954999.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormat.format(progress));
                }
            }
            else if ("net.mivorio.dev546104.app954999.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String title = intent.getStringExtra("net.mivorio.dev546104.app954999.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While the service is stopped, a non-empty text
                // becomes an empty title unless no_track is already showing.
                if (title == null || title.length() == 0)
                {
                    title = Audio516372.this.getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(Audio516372.this.getString(R.string.no_track)))
                {
                    title = "";
                }
                setTrackTitle(title);
            }
            else if (!"net.mivorio.dev546104.app954999.broadcast.TRACK_CHANGED".equals(action) && "net.mivorio.dev546104.app954999.broadcast.ERROR".equals(action))
            {
                // Errors replace the title with their message; TRACK_CHANGED broadcasts cause no
                // change.
                final String errorMessage = intent.getStringExtra("net.mivorio.dev546104.app954999.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files on disk and the player.
    final class CacheSyncTask
            extends AsyncTask
    {
        /**
         * Must be set before execute. doInBackground reads the activity's playlist and services
         * from the worker thread, and onPostExecute redraws its list.
         */
        Audio516372 activity;

        @Override
        protected final Object doInBackground(final Object[] params)
        {
            // Without both a playlist and a cache service there is nothing to compare, so the
            // result is false and no redraw follows.
            if (activity.playlist == null || activity.audioCacheService == null)
            {
                if (activity.playlist != null)
                {
                    final AudioCacheService audioCacheService = activity.audioCacheService;
                }
                return false;
            }
            // autoCache comes from isStorageAvailable and cacheOnWifi from isAutoDownloadEnabled.
            final boolean autoCache = CachePrefs.isStorageAvailable();
            final boolean cacheOnWifi = CachePrefs.isAutoDownloadEnabled();
            boolean haveChanges = false;
            if (activity.audioService != null)
            {
                final boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                // When the service holds a different list, the empty item stands in for the
                // playing item, so no row counts as playing.
                final AudioItem playingItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                final int itemCount = activity.playlist.size();
                for (int i = 0; i < itemCount && !this.isCancelled(); ++i)
                {
                    final AudioItem item = activity.playlist.getItem(i);
                    if (item == null)
                    {
                        continue;
                    }
                    final String itemUri = item.uri;
                    final boolean isPlayingItem = item.matches(playingItem);
                    if (activity.audioCacheService.isItemPresent(itemUri))
                    {
                        final CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
                        // Pinned entries lose their pin unless storage is available and their file
                        // exists. DOWNLOADED entries gain a pin when both hold and otherwise drop
                        // back to NONE. For example, a DOWNLOADED entry whose file was deleted
                        // becomes NONE.
                        if (cacheItem.pinned)
                        {
                            if (!(autoCache && activity.cachedFileExists(cacheItem.fileName)))
                            {
                                activity.audioCacheService.setItemPinned(itemUri, false);
                                haveChanges = true;
                            }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                            if (autoCache && activity.cachedFileExists(cacheItem.fileName))
                            {
                                activity.audioCacheService.setItemPinned(itemUri, true);
                            }
                            else
                            {
                                activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
                            }
                            haveChanges = true;
                        }
                        // state is the value read before the changes above.
                        final CacheItem.CacheState state = cacheItem.state;
                        // QUEUED downloads restart when auto download is on. A PLAYING or
                        // STREAMING mark on any entry other than the playing one becomes STOPPED.
                        if (cacheOnWifi && state == CacheItem.CacheState.QUEUED)
                        {
                            if (item.isCacheable() && !item.type.isLiveStream())
                            {
                                activity.audioCacheService.downloadFile(item.uri);
                            }
                        }
                        else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isPlayingItem))
                        {
                            activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.STOPPED);
                            haveChanges = true;
                        }
                    }
                    // The playing item's entry then follows the service: STREAMING or PLAYING
                    // while it plays, PAUSED while paused, and unchanged when neither.
                    if (isCurrentPlaylist && isPlayingItem)
                    {
                        final CacheItem.CacheState playState;
                        if (activity.audioService.isPlaying())
                        {
                            if (activity.audioService.isStreaming())
                            {
                                playState = CacheItem.CacheState.STREAMING;
                            }
                            else
                            {
                                playState = CacheItem.CacheState.PLAYING;
                            }
                        }
                        else
                        {
                            if (!activity.audioService.isPaused())
                            {
                                continue;
                            }
                            playState = CacheItem.CacheState.PAUSED;
                        }
                        activity.audioCacheService.setItemState(itemUri, playState);
                        haveChanges = true;
                    }
                }
            }
            else
            {
                // With no service, only the pin and DOWNLOADED reconciliation runs, and any entry
                // touched counts as a change.
                final int itemCount = activity.playlist.size();
                for (int i = 0; i < itemCount && !this.isCancelled(); ++i)
                {
                    final AudioItem item = activity.playlist.getItem(i);
                    if (item == null)
                    {
                        continue;
                    }
                    final String itemUri = item.uri;
                    if (activity.audioCacheService.isItemPresent(itemUri))
                    {
                        final CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
                        if (cacheItem.pinned)
                        {
                            if (autoCache && activity.cachedFileExists(cacheItem.fileName))
                            {
                                continue;
                            }
                            activity.audioCacheService.setItemPinned(itemUri, false);
                        }
                        else
                        {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                            {
                                continue;
                            }
                            if (autoCache && activity.cachedFileExists(cacheItem.fileName))
                            {
                                activity.audioCacheService.setItemPinned(itemUri, true);
                            }
                            else
                            {
                                activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
                            }
                        }
                        haveChanges = true;
                    }
                }
            }
            return haveChanges;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(final Object result)
        {
            // Redraws only when the task was not cancelled and something changed.
            final Boolean haveChanges = (Boolean)result;
            if (!this.isCancelled() && haveChanges && activity.recyclerView != null)
            {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
