/*
 * Shows a playlist of audio tracks in a RecyclerView with play, pause, previous, next, shuffle and
 * repeat controls, and drives playback by sending action intents to a bound AudioService. The
 * service is bound in onStart and unbound in onStop; on connect, the local playlist and the
 * service's playlist are reconciled, adopting the service's instance when isSameAs says they are
 * the same list. The playlist is either built straight from resource arrays or loaded and expanded
 * by Audio516371_PlaylistManager, whose local broadcasts replace the field and push it to the
 * service. Service broadcasts update the seek bar, times, title and pause blinking, but are
 * ignored unless the service is playing this playlist. Context-menu actions show track info
 * fetched by background tasks, set ringtone, notification or alarm sounds behind two permission
 * steps, share text, and queue or delete cache downloads. Shuffle and repeat choices persist in a
 * shared preferences file and win over the playlist's own modes.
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

import net.mivorio.dev546104.app954999.AudioService.PlaybackState;
import net.mivorio.dev546104.app954999.CacheItem.CacheState;
import net.mivorio.dev546104.app954999.Playlist.AdvanceMode;
import net.mivorio.dev546104.app954999.Playlist.RepeatMode;
import net.mivorio.dev546104.app954999.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio516371 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so one checker is shared by every instance of the activity; isParentReachable asks
     * it with the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker =
            new MivorioActivity.ParentChecker();

    /**
     * File name handed to the playlist manager for load, save and expand, and also baked into the
     * load intent that download-and-play nests inside its autoplay PendingIntent.
     */
    private static final String PLAYLIST_SAVE_FILENAME = "Audio516371_playlist.json";
    /**
     * Cache file the cache service is told to use as soon as its connection comes up.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /**
     * Request code for the system write-settings screen; it must differ from 1 to 3, which are
     * also used as runtime permission request codes.
     */
    private static final int REQUEST_CHANGE_WRITE_SETTINGS = 50;
    /**
     * These three codes serve as pendingRequestCode values, as runtime permission request codes
     * and as switch cases, so onRequestPermissionsResult and setRingtoneWithPermission can map
     * each back to a RingtoneManager type.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;

    /*
     * Dialogs.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * The waiting dialog is shown first; onPrepareDialog starts the info fetch, and the fetch
     * callback removes it and shows DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_WAITING_FOR_TRACK_INFO = 3;

    /*
     * Context menu groups.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * Group ids tag context-menu entries while each entry's item id carries the track index, so
     * onContextItemSelected switches on the group and reads the index back from the item id.
     */
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD_SERVICE = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_RESUME = 15;
    private static final int MENU_GROUP_MARK_AS_NEW = 16;
    private static final int MENU_GROUP_MARK_AS_OLD = 17;
    private static final int MENU_GROUP_MARK_AS_NEW_NO_PLAY = 18;
    private static final int MENU_GROUP_DELETE_FROM_CACHE = 19;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; binding is asynchronous,
     * so every use checks for null first.
     */
    private AudioService audioService;
    /**
     * Flipped by the blinker's runnable on each tick, so the current-time text alternates between
     * shown and hidden while playback is paused.
     */
    private boolean blinkVisible = false;
    private final Handler uiHandler = new Handler();
    /**
     * True from the bindService call until onStop unbinds. It stops onStart from binding twice
     * while a bind is still in flight.
     */
    private boolean serviceBinding = false;
    /**
     * True only between onServiceConnected and either onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private int lastRotation = -1;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Whether the track resources need the playlist manager; decides between loading and direct
     * building in onCreate, re-expanding in onRestart and saving in onStop, and is kept across
     * recreation in the saved state.
     */
    private boolean playlistExpandable;
    private BlinkTimer blinker;
    private int swatchColor;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 meaning none; whichever of
     * onServiceConnected or refreshPlaylistView first has both a playlist and a service plays it
     * and resets this to -1.
     */
    private int autoPlayTrack = -1;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * When true and no autoPlayTrack is set, track 0 is played once playlist and service are both
     * available; onCreate resets it to false.
     */
    private boolean autoPlayPending;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainedInstance;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Mirror of the title text, written by every setTrackTitleText call even without a view, saved
     * across recreation and compared with the no_track string to decide whether the title may be
     * overwritten.
     */
    private String statusText;
    private TextView titleView;
    /**
     * With pendingTrackIndex, holds a ringtone request across the write-settings and storage
     * permission prompts; -1 in either means no request is pending, and both are reset on decline
     * or once the sound is set.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * This flag and the trackInfo strings below hold the track-info dialog's content, so
     * onSaveInstanceState can store them and onPrepareDialog can refill the dialog after
     * recreation.
     */
    boolean trackInfoShowing;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the description area, read from the view when state is saved and reapplied
     * by a posted scrollTo.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched; it is stored as a parcelable in the saved state, so after
     * recreation the waiting dialog can restart the fetch for the same item.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose info came back empty; isNewBadHtml compares against it so
     * the same stream shows empty info at once instead of starting another fetch. Volatile because
     * it is read and written from posted runnables and saved state.
     */
    volatile String lastBadHtml;

    /**
     * -1 means not resolved yet; onCreate fills it from AppColors, and share text uses it for the
     * fallback label.
     */
    int accentColor = -1;

    private Playlist playlist;
    private ServiceConnection serviceConnection;
    private ServiceConnection cacheConnection;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheSyncTask;

    private CacheObserver cacheServiceRef;
    /**
     * Refresh entry found in onCreateOptionsMenu when needRefreshAction holds, otherwise null;
     * showRefreshItem and hideRefreshItem swap its action view between a progress layout and none.
     */
    private MenuItem refreshItem;
    /**
     * Records that progress should be shown but no menu item existed yet; onCreateOptionsMenu
     * checks it and shows progress once the item is found.
     */
    private boolean progressWhenReady;
    private boolean needRefreshAction;
    /**
     * Re-read from PodcastPreferences in each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so rapid shuffle or repeat taps replace the visible text
     * instead of queuing several toasts.
     */
    private Toast toast = null;
    /**
     * Both tints start at the same translucent white and are replaced by applyThemeColors;
     * activeTint colors play, pause, prev, next and the texts, inactiveTint colors shuffle and
     * repeat when they are off.
     */
    private int activeTint = 0xdfffffff;
    private int inactiveTint = 0xdfffffff;
    /**
     * These switches are checked both when the context or options menu is built and again when an
     * entry is handled.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Assigned in onCreate and used by onStart to register receivers, so onStart depends on
     * onCreate having run first.
     */
    private LocalBroadcastManager localBroadcast;

    /**
     * Builds both service connections and the blinker here, before any lifecycle callback, so
     * onStart can bind and onServiceConnected can start blinking without null checks on the
     * connection objects.
     */
    public Audio516371() {
        serviceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                // The service returns a ServiceBinder whose serviceRef points back to the service;
                // the result can be null, which is why later steps test audioService.
                ServiceBinder binder = (ServiceBinder) service;
                audioService = (AudioService) binder.serviceRef.get();
                serviceBound = true;
                // The seek bar, times and title can only reflect real state once the service is
                // known, so they are refreshed right away.
                updatePlaybackUi();

                // Binding can complete while the service is already paused on this playlist, so
                // the time text starts blinking here rather than waiting for a STATE_CHANGED
                // broadcast.
                if (audioService != null && isPlayingThisPlaylist()
                        && audioService.getState() == PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }

                // Reconciles the two playlists: a non-empty service playlist that isSameAs ours
                // replaces our field so both share one current index and state, while an empty or
                // missing one is replaced by ours.
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.isSameAs(servicePlaylist)) {
                            // Adopting the service's instance means later local cursor moves are
                            // seen by the service too; the adapter is pointed at the same object
                            // so the list reflects its current track.
                            playlist = servicePlaylist;
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        // setAutoPlay(false) and start index 0 keep the service from starting
                        // playback just because it received a playlist.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    }

                    // autoPlayTrack takes priority over autoPlayPending; both are cleared so the
                    // launch request plays once, for example an intent with AutoPlayTrack 3 plays
                    // track 3 on the first connection and never again.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }

                // Make sure indicators show correct state.
                updateShuffleIcon(getEffectiveShuffleMode());
                updateRepeatIcon(getEffectiveRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared; audioService keeps its reference until onDestroy.
                serviceBound = false;
            }
        };

        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className,
                                                 IBinder service) {
                ServiceBinder binder = (ServiceBinder) service;
                // The shared cache file is selected before mergeAndDelete is asked to fold in the
                // older per-activity file, so the merge has a selected target.
                audioCacheService = (AudioCacheService) binder.serviceRef.get();
                cacheBound = true;
                audioCacheService.selectFile(CACHE_FILENAME);
                audioCacheService.mergeAndDelete("Audio516371_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                cacheServiceRef = null;
            }
        };
        // Each tick toggles the current-time view; start() is called on pause and stopBlinking
        // both stops it and forces the view visible so it never stays hidden.
        blinker = new BlinkTimer(
                new Runnable() {
                    @Override
                    public final void run() {
                        if (currentTimeView != null) {
                            currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                            blinkVisible = !blinkVisible;
                        }
                    }
                });
    }

    /**
     * Lowercases "Audio" and appends a suffix, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Negative indexes are ignored, so a click that resolves to no position plays nothing.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Every entry's item id is the clicked track index, which onContextItemSelected reads back
        // to find the track.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                // With no item at the index the header falls back to a generic title, and the
                // track-info entry is left out.
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone-capable device, as judged by hasTelephony.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(MENU_GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio516371_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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

    /**
     * Reachability is delegated to the shared static checker with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the system write-settings screen; when the permission is now
     * granted, the stored request continues into setRingtoneWithPermission, which still has to
     * clear the storage permission check.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CHANGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // We have permission, so proceed to set the ringtone/sound.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // Reset pending state.
                pendingRequestCode = -1;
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

    @Override
    public void onClick(View view) {
        // Dispatches on the clicked view's id; every branch that talks to the service first checks
        // for a bound service or for this playlist being the one it plays.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service is given this playlist and start index 0 before the PLAY intent
                    // goes out, so the TRACK_INDEX extra, the local current index or 0 with no
                    // playlist, refers to this list.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio516371.this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("net.mivorio.dev546104.app954999.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("net.mivorio.dev546104.app954999.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio516371.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio516371.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist the previous action goes to it; otherwise
                // only the local cursor moves and the list is redrawn, without starting playback.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Audio516371.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio516371.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                // Same split as previous: service next action when playing this playlist, else a
                // manual local advance and a redraw.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, Audio516371.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio516371.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between two states; any mode other than SEQUENTIAL is treated as
                // on and turns it off.
                ShuffleMode mode = getEffectiveShuffleMode();
                if (mode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, one step per tap,
                // each with its own toast.
                RepeatMode mode = getEffectiveRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the track index; -1 marks an entry that is not tied to a track and
        // goes to the superclass.
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            int groupIndex = item.getGroupId();
            switch (groupIndex) {
                case MENU_GROUP_TRACK_INFO:
                    // Only stores the item and shows the waiting dialog; the fetch itself is
                    // started by onPrepareDialog for that dialog.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_WAITING_FOR_TRACK_INFO);
                        }
                    }
                    break;
                // Each sound entry first needs write-settings permission; without it,
                // requestWriteSettingsPermission stores the request so onActivityResult can resume
                // it.
                case MENU_GROUP_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_SET_RINGTONE, trackIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_RINGTONE, trackIndex);
                        }
                    }
                    break;
                case MENU_GROUP_NOTIFICATION:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
                        }
                    }
                    break;
                case MENU_GROUP_ALARM:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_SET_ALARM_SOUND, trackIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, trackIndex);
                        }
                    }
                    break;
                case MENU_GROUP_SHARE:
                    // Builds a plain-text send intent from the selected item's title, artist,
                    // album, year and web uri; with no item or playlist a toast is shown and no
                    // intent is started.
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String text = buildNowPlayingText(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppColors.getLabel(this, accentColor));
                                }

                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");

                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(Audio516371.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio516371.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case MENU_GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        // Only cacheable, non-live items are downloaded; others are ignored
                        // silently.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from IdGenerator.
                            // Android reuses a PendingIntent whose code and intent match an
                            // existing one, so a shared code would let a later download reuse an
                            // earlier download's pending intent, extras included.
                            int requestCode = IdGenerator.next();
                            // The autoplay intent targets AudioService with the track index, the
                            // playlist id, the playlist manager prefix and, when present, the
                            // title, so the download can start playback of this track.
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("net.mivorio.dev546104.app954999.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("net.mivorio.dev546104.app954999.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("net.mivorio.dev546104.app954999.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("net.mivorio.dev546104.app954999.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra("net.mivorio.dev546104.app954999.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio516371_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("net.mivorio.dev546104.app954999.extra.TITLE", title);
                            }
                            // The load intent for the saved playlist file is wrapped in its own
                            // PendingIntent, with a second fresh request code, and nested inside
                            // the play intent's extras.
                            Intent loadIntent = Audio516371_PlaylistManager.createLoadIntent(this,
                                    PLAYLIST_SAVE_FILENAME);
                            playIntent.putExtra("net.mivorio.dev546104.app954999.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoplayIntent != null) {
                                // With a bound cache service the download is requested directly;
                                // otherwise the DOWNLOAD action is sent with the uri, autoplay set
                                // and the same PendingIntent, so both paths carry the autoplay
                                // request.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadWithOptions(audioItem.uri, false, true, autoplayIntent);
                                } else {
                                    Intent intent = new Intent("net.mivorio.dev546104.app954999.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("net.mivorio.dev546104.app954999.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("net.mivorio.dev546104.app954999.extra.AUTOPLAY", true);
                                    intent.putExtra("net.mivorio.dev546104.app954999.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case MENU_GROUP_DOWNLOAD_SERVICE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // Plain download without playback, using the bound cache service when
                            // present and a DOWNLOAD intent with AUTOPLAY false otherwise.
                            if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                if (audioCacheService == null) {
                                    Intent intent = new Intent("net.mivorio.dev546104.app954999.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("net.mivorio.dev546104.app954999.extra.FROM_URI", audioItem.uri);
                                    // Do not automatically play.
                                    intent.putExtra("net.mivorio.dev546104.app954999.extra.AUTOPLAY", false);
                                    startService(intent);
                                } else {
                                    audioCacheService.downloadFile(audioItem.uri);
                                }
                            }
                        }
                    }
                    break;
                case MENU_GROUP_CANCEL_DOWNLOAD:
                    // Cancelling needs the bound cache service; without it the entry does nothing.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Play and resume both go through playTrack with the selected index.
                case MENU_GROUP_PLAY:
                case MENU_GROUP_RESUME:
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case MENU_GROUP_DELETE_FROM_CACHE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // Deletion goes through the DELETE action when the cache service is
                            // not bound, else through a direct call.
                            if (audioCacheService == null) {
                                Intent intent = new Intent("net.mivorio.dev546104.app954999.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev546104.app954999.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                case MENU_GROUP_MARK_AS_NEW:
                    // Acts only when the selected track is the current track of the playlist the
                    // service holds; start index and autoplay are reset and the pause action is
                    // sent.
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, Audio516371.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case MENU_GROUP_MARK_AS_OLD:
                    // Same guard as above, but the stop action is sent instead of pause.
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, Audio516371.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case MENU_GROUP_MARK_AS_NEW_NO_PLAY:
                    // For the service's current track the position is sought to 0 and the cached
                    // size zeroed; for other tracks only the size is zeroed, and only when the
                    // cache service is bound. The list is redrawn only when one of these happened.
                    boolean reloadList = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
                            }
                            reloadList = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
                                reloadList = true;
                            }
                        }
                        if (reloadList) {
                            // Refresh list.
                            RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                            if (listAdapter != null) {
                                listAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups fall through to the superclass, which decides the return
                    // value.
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        // Every recognised group reports the selection as consumed, even when a null check made it
        // do nothing.
        return true;
    }

    /**
     * Stores the request before asking, since the answer comes back later in onActivityResult or
     * through the dialog's listeners.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // Store pending state.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Opens the system write-settings screen for this package; its
                                // result arrives in onActivityResult under
                                // REQUEST_CHANGE_WRITE_SETTINGS.
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:net.mivorio.dev546104.app954999"));
                                startActivityForResult(intent,
                                        REQUEST_CHANGE_WRITE_SETTINGS);
                                break;
                            }
                            // Any button other than the positive one counts as a refusal and drops
                            // the stored request.
                            default: {
                                // User declined.
                                // Reset pending state.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // User declined.
                        // Reset pending state.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here: controls are inflated and wired first, then saved state is read,
        // then the playlist is built or requested, because building may call refreshPlaylistView
        // which needs the recycler and layout manager.
        super.onCreate(savedInstanceState);

        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio516371_activity_title);
        // With the inflated id set to NO_ID the inflated root keeps the id from its own layout; if
        // nothing is inflated the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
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

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler is used without a null check, so the layout must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppColors.getColor(this);
        }

        boolean handled = false;
        // A showing track-info dialog or a pending fetch marks the state as handled, which later
        // makes loadPlaylist accept a maximum age of 0 instead of a day.
        if (savedInstanceState != null) {
            // See if we are restoring to show track info dialog.
            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            handled = trackInfoShowing;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                handled = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The title is restored from the saved status text right away, before the service
            // connects.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The launch intent may ask for a track to start; it is kept until playlist and
            // service are both ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the playlist manager is idle, an expandable playlist is requested through a load
        // and a plain one is built here from the resource arrays; when it is busy, its broadcast
        // will deliver the playlist later, so only the refresh flags are set.
        if (!Audio516371_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio516371_track_types, R.array.Audio516371_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours; for example a restore with the track-info dialog open
                // passes 0 instead.
                long maxAge = ((trackInfoShowing || handled) ? 0L : 86400000L);
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio516371/playlist_10";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                        R.array.Audio516371_track_files, R.array.Audio516371_track_titles,
                        R.array.Audio516371_track_descriptions, R.array.Audio516371_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getEffectiveShuffleMode();
                resourceExpander.repeatMode = getEffectiveRepeatMode();
                // The id is the class name, the same value expandPlaylist gives its expander, so
                // playlists built either way carry one id.
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // Determine whether we need to refresh or not.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio516371_track_types, R.array.Audio516371_track_files);
                // Only a fresh start computes these flags here; after recreation they came from
                // the saved state.
                needRefreshAction = playlistExpandable;
            }
            if (Audio516371_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAdInto(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdOptions.AdPosition.CONTENT);

        // Save current rotation in case orientation changes
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to read the text color from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        // Dialogs are created once per id and reused until removeDialog, which is why the waiting
        // dialog is removed after each fetch so the next request creates and prepares a fresh one.
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, 
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                trackInfoShowing = false;
                            }
                        }
                ).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        trackInfoShowing = false;
                    }
                }).create();
                break;
            }
            case DIALOG_WAITING_FOR_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling the waiting dialog stops the running fetch and clears the pending
                // item, but only when a task exists.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share entry is always shown as an action; when sharing is disabled it is removed
        // from the menu.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                // Set share icon explicitly.
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh entry exists only when needRefreshAction is set; if progress was requested
        // before the menu existed, it is shown now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAdInto(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdOptions.AdPosition.CONTENT);
    }

    @Override
    public void onDestroy() {
        // Stops any info fetch and drops the service reference; the binding itself was already
        // released in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled decides whether the superclass also sees the item; the shuffle entries set it
        // false, so the superclass gets them too.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This entry always shows the no-current-track toast.
                Toast.makeText(Audio516371.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // Refresh the content.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.share: {
                String text = "";
                // Share text prefers the service's now-playing text, skipped when it equals
                // no_track, plus the current item's web uri; else the local playlist's current
                // item; else a listening-to line with the app label.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, title);
                        }
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasWebUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    text = buildNowPlayingText(currentItem);
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppColors.getLabel(this, accentColor));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");

                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);

                startActivity(intent);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio516371.this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Saves the list position and player state each time the activity leaves the foreground,
        // and ends the retained-instance window.
        super.onPause();

        saveListPosition();
        retainedInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For the track-info dialog each field fills its text row, and an empty or null value
        // hides that row's heading, divider line and text so no blank sections remain.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case Audio516371.DIALOG_TRACK_INFO:
                if (trackInfoShowing) {
                    if (trackInfoView != null) {
                        // Title
                        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                textView.setText(trackInfoTitle);
                            } else {
                                textView.setText(getString(R.string.track_has_no_title));
                            }
                        }
                        // Artist
                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        // Album
                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        // Year
                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        // Shoutcast
                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        // Description
                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);
                                // The scroll position is applied in a posted runnable so it runs
                                // after the new description has been laid out; for example a saved
                                // offset of 240 is reapplied once the text is measured.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public final void run() {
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
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;

            case Audio516371.DIALOG_WAITING_FOR_TRACK_INFO:
                // Picks one of three fetches: live streams use StreamInfoTask unless the uri
                // equals lastBadHtml, assets use AssetInfoTask on an opened file descriptor, and
                // anything else uses RemoteInfoTask on the uri.
                if (pendingTrackItem != null) {
                    final AudioItem item = pendingTrackItem;
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingTrackItem = item;
                            TrackInfoTask.Listener taskCallback = new TrackInfoTask.Listener() {
                                @Override
                                public void onStreamInfo(StreamInfo info) {
                                    showTrackInfo(item, info);
                                }
                            };

                            StreamInfoTask task = new StreamInfoTask(taskCallback);
                            trackInfoTask = task;
                            String[] uriArray = new String[1];
                            uriArray[0] = item.uri;
                            task.execute(uriArray);
                        } else {
                            // A stream whose last fetch came back empty shows the dialog at once
                            // with empty info instead of fetching again.
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(final String title, final String album, final String artist,
                                                   final String year) {
                                // The callback clears the task and pending item, then posts the
                                // dialog swap to uiHandler, which was created with the activity,
                                // so the dialogs are touched on that handler's thread.
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
                                            // An empty or null fetched title falls back to the
                                            // playlist item's own title; the trackInfoShoutcast
                                            // field is blank for non-stream tracks.
                                            trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                            trackInfoAlbum = album;
                                            trackInfoArtist = artist;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            trackInfoShowing = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };

                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                String uri = item.uri;
                                // Asset paths are relative to the playlist folder when one is set;
                                // for example "song.mp3" becomes
                                // "Audio516371/playlist_10/song.mp3".
                                if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                    uri = playlist.folder + "/" + uri;
                                }
                                AssetFileDescriptor fileDescriptor = getAssets().openFd(uri);
                                AssetFileDescriptor[] descriptors = new AssetFileDescriptor[1];
                                descriptors[0] = fileDescriptor;
                                task.execute(descriptors);
                            } catch (IOException e) {
                                e.printStackTrace();

                                trackInfoTask = null;
                                pendingTrackItem = null;

                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            trackInfoTask = task;
                            String[] uriArray = new String[1];
                            uriArray[0] = item.uri;
                            task.execute(uriArray);
                        }
                    }
                } else {
                    // With no pending item, for example after a cancel followed by recreation, the
                    // waiting dialog is simply dismissed.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the effective shuffle mode and the one for the
        // effective repeat mode; any repeat mode other than single or all checks off.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        SubMenu subMenu;
        int itemId;
        if (shuffleItem != null) {
            // Set shuffle checkbox
            subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                ShuffleMode mode = getEffectiveShuffleMode();
                if (mode == ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                } else {
                    itemId = R.id.shuffle_mode_on;
                }
                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode mode = getEffectiveRepeatMode();
                itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each granted request code maps to its RingtoneManager type; a denied or empty result
        // does nothing, and the pending request is cleared in every case, including codes handled
        // by the superclass.
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted.
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted.
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted.
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear any pending state.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // If playlist can be expanded, do it again now
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio516371_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining this instance; onPause clears it.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys here must match those read in onCreate, including "LastBad7Html" and
        // "GettingTrackInfo", or the values are lost on recreation.
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        // Save track info dialog state.
        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);

        if (trackInfoShowing && trackInfoView != null) {
            View scrollViewContainer = trackInfoView.findViewById(R.id.scrollview);
            if (scrollViewContainer != null) {
                // The live scroll position is read from the dialog's view, so the field only
                // changes while the dialog is showing.
                trackInfoScrollY = scrollViewContainer.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Save track info.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Save toolbar state
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        // Save expandable state
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save status text
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        // Binds the service and registers three local receivers; each receiver field is null after
        // onStop, so each is created and registered once per start.
        super.onStart();
        // Remember which player type we are currently using.
        streamType = PodcastPreferences.getPlayerType(this);
        // serviceBinding blocks a second bind while the first is still in flight.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent service = new Intent("net.mivorio.dev546104.app954999.audio.action.START", null, Audio516371.this, AudioService.class);
            service.putExtra("net.mivorio.dev546104.app954999.extra.PLAYER_TYPE", 0);
            Audio516371.this.bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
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
                // Receivers go to the local broadcast manager, so only broadcasts sent inside this
                // app reach them.
                localBroadcast.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev546104.app954999.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev546104.app954999.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcast.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev546104.app954999.Audio516371.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev546104.app954999.Audio516371.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev546104.app954999.Audio516371.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev546104.app954999.Audio516371.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev546104.app954999.Audio516371.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the controls right away from whatever service reference is held, before the
        // new binding completes.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved unless the manager is already saving or expanding, since the
        // result of that work will be saved anyway.
        if (playlistExpandable && !Audio516371_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds even when only binding is in progress, because bindService already registered
        // the connection.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcast.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached view references are dropped so the next lookups find the views again.
        titleView = null;
        seekBar = null;

        hideRefreshItem();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch of -1 leaves the control bar color alone, but the text color is still applied.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.swatchColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev546104.app954999.Audio516371.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean serviceMatches = true;
                // Computed before the playlist is replaced: false when no service is bound or its
                // playlist is not the same as the old one, true when the service holds no playlist
                // at all.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    serviceMatches = false;
                }
                // The current modes are captured first so the loaded playlist keeps the user's
                // shuffle and repeat choice rather than whatever was stored with it.
                RepeatMode existingMode = getEffectiveRepeatMode();
                ShuffleMode currentMode = getEffectiveShuffleMode();
                Playlist loadedPlaylist = Audio516371_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = existingMode;
                    playlist.shuffleMode = currentMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());
                    // The loaded playlist is saved back straight away, so the manager's file
                    // reflects the modes just applied.
                    savePlaylistFile();

                    if (serviceMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("net.mivorio.dev546104.app954999.Audio516371.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to a full expansion.
                expandPlaylist();
            } else if ("net.mivorio.dev546104.app954999.Audio516371.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceMatches = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    serviceMatches = false;
                }
                RepeatMode existingMode = getEffectiveRepeatMode();
                ShuffleMode currentMode = getEffectiveShuffleMode();
                Playlist expandedPlaylist = Audio516371_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = existingMode;
                    playlist.shuffleMode = currentMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());

                    if (serviceMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Progress is hidden after expansion whether or not a playlist came back.
                hideRefreshItem();
            } else if ("net.mivorio.dev546104.app954999.Audio516371.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev546104.app954999.Audio516371.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra holds a PlaylistStatus constant name; only ERROR_EXPANDING
                // changes the screen, by hiding progress.
                String statusString = intent.getStringExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service is playing this playlist, so another
            // screen's playback never changes these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("net.mivorio.dev546104.app954999.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("net.mivorio.dev546104.app954999.extra.STATE");
                intent.getIntExtra("net.mivorio.dev546104.app954999.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState constant name for valueOf to resolve it.
                PlaybackState state = PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the pause button and resets position and time to zero while
                    // the new track loads.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayControls(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // The seek bar field may have been cleared in onStop, so it is looked up
                        // again before use.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayControls(false);
                        stopBlinking();

                        // After a stop the title is blanked unless it already shows the no_track
                        // text.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitleText("");
                            }
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayControls(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayControls(false);
                        if (Audio516371.this.blinker != null) {
                            Audio516371.this.blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change so row indicators follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev546104.app954999.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev546104.app954999.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("net.mivorio.dev546104.app954999.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev546104.app954999.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text becomes no_track; a non-empty one is blanked while the
                // service is stopped and the title shows something else.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitleText(nowPlayingText);
            } else if ("net.mivorio.dev546104.app954999.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev546104.app954999.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("net.mivorio.dev546104.app954999.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Walks the playlist in the background and brings each track's cache entry in line with the
     * files on disk and with playback, returning whether the list must be redrawn.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute, since doInBackground reads the playlist and both
         * services through it.
         */
        Audio516371 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean updateList = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean cachingEnabled = CachePrefs.isStorageAvailable();
                boolean downloadingEnabled = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist an empty item is used, so no track
                    // here matches as the current one.
                    AudioItem selectedItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem itemAt = activity.playlist.getItem(i);
                        if (itemAt != null) {
                            String uri = itemAt.uri;
                            boolean trackingThisItem = itemAt.matches(selectedItem);
                            if (activity.audioCacheService.isItemPresent(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A pinned entry whose file is gone, or with storage unavailable,
                                // is unpinned; a downloaded unpinned entry is pinned when its file
                                // exists and reset to NONE when it does not.
                                if (cacheItem.pinned) {
                                    if (!(cachingEnabled && activity.isCachedFile(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemPinned(uri, false);
                                        updateList = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    if (cachingEnabled && activity.isCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheState.NONE);
                                    }
                                    updateList = true;
                                }

                                CacheState state = cacheItem.state;
                                // Queued entries start downloading only when automatic download is
                                // enabled and the item is cacheable and not live.
                                if (downloadingEnabled && state == CacheState.QUEUED) {
                                    if (itemAt.isCacheable() && !itemAt.type.isLiveStream()) {
                                        // Download this item in background.
                                        activity.audioCacheService.downloadFile(itemAt.uri);
                                    }
                                } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING)
                                        && (!playingThisPlaylist || !trackingThisItem)) {
                                    // Reset no longer playing items.
                                    activity.audioCacheService.setItemState(uri, CacheState.STOPPED);
                                    updateList = true;
                                }
                            }
                            // The current track's entry is marked STREAMING or PLAYING while
                            // playing and PAUSED while paused; other service states leave it
                            // unchanged.
                            if (playingThisPlaylist && trackingThisItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(uri, CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheState.PLAYING);
                                    }
                                    updateList = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(uri, CacheState.PAUSED);
                                    updateList = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the pinning rules run; continue skips entries that
                    // need no change, so updateList is set only when something was written.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem itemAt = activity.playlist.getItem(i);
                        if (itemAt != null) {
                            String uri = itemAt.uri;
                            if (activity.audioCacheService.isItemPresent(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (cachingEnabled && activity.isCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemPinned(uri, false);
                                } else {
                                    if (cacheItem.state != CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && activity.isCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheState.NONE);
                                    }
                                }
                                updateList = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return Boolean.valueOf(updateList);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Redraws only when not cancelled and at least one entry changed.
            boolean updateList = ((Boolean) result).booleanValue();
            if (!isCancelled() && updateList && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void applyThemeColors(int textColor) {
        // With -1 the active tint comes from the toolbar theme's primary text color; otherwise the
        // swatch's text color is used as is.
        if (textColor == -1) {
            int resId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                activeTint = ThemeAttrs.getPrimaryTextColor(ThemeAttrs.wrapContext(this, resId));
            }
        } else {
            activeTint = textColor;
        }
        // The inactive tint starts equal to the active one and becomes the theme's secondary text
        // color when a toolbar theme resolves.
        inactiveTint = activeTint;

        int resId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            inactiveTint = ThemeAttrs.getSecondaryTextColor(ThemeAttrs.wrapContext(this, resId), activeTint);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(activeTint);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        timeView = (TextView) findViewById(R.id.time_total);
        if (timeView != null) {
            timeView.setTextColor(activeTint);
        }
    }

    private ShuffleMode getEffectiveShuffleMode() {
        // The saved preference wins: getSavedShuffleMode returns null only when no preferences
        // object is returned, and otherwise yields the stored mode or SEQUENTIAL, so the playlist
        // and service fallbacks apply only in that case.
        ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            shuffleMode = ShuffleMode.SEQUENTIAL;
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
        }
        return shuffleMode;
    }

    private RepeatMode getEffectiveRepeatMode() {
        // Same precedence as shuffle: the stored or default preference first, then the playlist,
        // then the service, then OFF.
        RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            repeatMode = RepeatMode.OFF;
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
        }
        return repeatMode;
    }

    private void expandPlaylist() {
        // Seeds the manager with an empty playlist carrying this folder, id and the effective
        // modes, then asks it to expand the resource arrays and save the result; the outcome
        // arrives as a PLAYLIST_EXPANDED or ERROR broadcast.
        Intent expandIntent = new Intent("net.mivorio.dev546104.app954999.Audio516371.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio516371_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio516371/playlist_10";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getEffectiveShuffleMode();
        expander.repeatMode = getEffectiveRepeatMode();
        expander.id = getClass().getName();
        Audio516371_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.FILES_RES_ID", R.array.Audio516371_track_files);
        expandIntent.putExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio516371_track_titles);
        expandIntent.putExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio516371_track_descriptions);
        expandIntent.putExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio516371_track_types);
        expandIntent.putExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.FILENAME", PLAYLIST_SAVE_FILENAME);
        expandIntent.putExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        showRefreshItem();
    }

    private void loadPlaylist(long maxAge) {
        // The maximum age in milliseconds is passed to the manager with the file name; the answer
        // comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent loadIntent = new Intent("net.mivorio.dev546104.app954999.Audio516371.PlaylistManager.action.LOAD", null, this, Audio516371_PlaylistManager.class);
        loadIntent.putExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.FILENAME", PLAYLIST_SAVE_FILENAME);
        loadIntent.putExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    private void refreshPlaylistView() {
        // Creates the adapter on first use and reuses it afterwards, restores the saved scroll
        // position, then handles any pending autoplay request.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio516371));
        } else {
            PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (listAdapter != null) {
                listAdapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean serviceMatches = playlist.isSameAs(audioService.getPlaylist());
                // Autoplay only takes over an idle service: for example with the service paused on
                // this same playlist nothing is played, but paused on another playlist or stopped,
                // the requested track starts.
                if (audioService.isStopped() || (audioService.isPaused() && !serviceMatches)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean serviceMatches = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceMatches)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getPlayerPrefs() {
        // Player preferences shared under a fixed name, holding the REPEAT_MODE and PLAYLIST_MODE
        // strings.
        return getSharedPreferences("net.mivorio.dev546104.app954999.AudioActivity", Context.MODE_PRIVATE);
    }

    private RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPlayerPrefs();
        RepeatMode repeatMode = null;
        if (prefs != null) {
            // The stored string must be a RepeatMode constant name; a missing key yields OFF.
            String modeString = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(modeString);
        }
        return repeatMode;
    }

    private ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPlayerPrefs();
        ShuffleMode shuffleMode = null;
        if (prefs != null) {
            String modeString = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            shuffleMode = ShuffleMode.valueOf(modeString);
        }
        return shuffleMode;
    }

    private void restoreListPosition() {
        // The list position lives in this activity's own preferences, separate from the player
        // preferences.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int saved = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(saved);
            }
        }
    }

    private void saveListPosition() {
        /* Save current index of list view */
        if (layoutManager != null) {
            // No fully visible row gives NO_POSITION, which is saved as 0 so restoring scrolls to
            // the top.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // Also save player state.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before the activity
                    // goes further into the background.
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True only with a bound service and a local playlist that isSameAs the service's
        // playlist.
        boolean playingThisPlaylist = false;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist.isSameAs(servicePlaylist)) {
                playingThisPlaylist = true;
            }
        }
        return playingThisPlaylist;
    }

    private boolean canWriteSettings() {
        // Write-settings permission exists only from Android 6.0; earlier versions are treated as
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        // For versions before Android 6.0, assume true.
        return true;
    }

    private boolean hasTelephony() {
        // A device without a telephony manager is treated as able to ring; otherwise the phone
        // type must not be NONE.
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // If telephony manager is not present, assume this device has telephony.
        // Otherwise, check the phone type.
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void savePlaylistFile() {
        // The playlist to save is handed over through the manager's static current playlist before
        // the SAVE intent starts.
        Intent saveIntent = new Intent("net.mivorio.dev546104.app954999.Audio516371.PlaylistManager.action.SAVE", null, this, Audio516371_PlaylistManager.class);
        saveIntent.putExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.FILENAME", PLAYLIST_SAVE_FILENAME);
        Audio516371_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    // Hands the given playlist to the audio service, carrying over the current track and state.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            // Without a service playlist the new one is handed over as is; with one, the service's
            // current track is carried into the new list first.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist does not match ours and is not the same list,
                // nothing is handed over; when it is the same list, the current index is kept if
                // it still points at the service's current item, else the item is searched for by
                // value and then by uri.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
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
                    // An index that is not found stays -1 and the new playlist's current index is
                    // left unchanged; for example a current item found at 4 makes track 4 current.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied so the list shows the same state the
                // service is in.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void showRefreshItem() {
        // Progress shows in the refresh entry when it exists; otherwise the request is recorded
        // for onCreateOptionsMenu.
        boolean startProgressAnimation = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressAnimation = false;
        }
        progressWhenReady = startProgressAnimation;
    }

    private void hideRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        progressWhenReady = false;
    }

    private void updatePlaybackUi() {
        // Re-reads the seek bar each call; without a bound service playing this playlist every
        // control is reset to an idle, no-track display.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayControls(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no view is cached or it shows no_track, so a
                    // title already set, such as an error message, survives.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String positionText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        // While playing, a one-second progress runnable is started to advance the
                        // bar.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Dragging seeks the service only when it plays this playlist; the time text
                // follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayControls(audioService.isPlaying());
            }
        }
    }

    /**
     * Updates the bar and time from the service and reposts itself every 1000 ms, stopping once
     * the service is no longer playing or the seek bar reference is gone.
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

    private void updatePlayControls(boolean playing) {
        // Pause is shown only when playing and the service is on this playlist; play is shown
        // otherwise.
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    private void setTrackTitleText(String text) {
        // statusText is updated even when no title view is found, so saved state still has the
        // latest text.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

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

    private void playTrack(int trackIndex) {
        // The local cursor moves first; playback then needs both an item from the adapter at that
        // index and a bound service, else nothing more happens.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem item = null;
        PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (listAdapter != null) {
            item = (AudioItem) listAdapter.getItem(trackIndex);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, Audio516371.this, audioService.getClass());
            intent.putExtra("net.mivorio.dev546104.app954999.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing the cached title view makes the next title update look the view up again.
            titleView = null;
            // If the binding is gone the same intent is used to bind again; the UI refresh then
            // happens in onServiceConnected.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private void stopBlinking() {
        // Forces the time text visible after stopping, so a blink cycle never leaves it hidden.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setShuffleMode(ShuffleMode shuffleMode, String toastMessage) {
        // The local playlist is reshuffled when shuffle turns on; the service's playlist is
        // reshuffled only when its order differs from ours, so a shared instance already shuffled
        // above is not shuffled twice.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // Only shuffle if the service playlist is a different one.
                boolean shuffle = true;
                if (playlist != null) {
                    shuffle = !servicePlaylist.hasSameOrder(playlist);
                }
                if (shuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        // The choice is stored in the player preferences, where getEffectiveShuffleMode reads it
        // first.
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void updateShuffleIcon(ShuffleMode mode) {
        // SHUFFLE keeps the current drawable and uses the active tint; every other mode resets the
        // drawable and uses the inactive tint.
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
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

    private void updateRepeatIcon(RepeatMode mode) {
        // ONE_TRACK switches to the repeat-one drawable; ALL_TRACKS keeps the plain drawable with
        // the active tint; OFF and anything else use the inactive tint.
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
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
                    repeatButton.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(RepeatMode mode, String toastMessage) {
        // Applies the mode to the service, the local playlist, the icon and the stored preference,
        // then shows the toast if one was given.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void showToast(String message) {
        // Empty messages are skipped; otherwise the one shared toast has its text replaced and is
        // shown again.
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

    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        // Store pending state.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Check if we have permission.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // If true, explain before prompting for permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio516371.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        // User declined. Reset pending state.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // User declined. Reset pending state.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // If false, prompt directly.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // We have permission, so proceed to set the ringtone/sound.
            switch (requestCode) {
                case REQUEST_SET_RINGTONE:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_SET_NOTIFICATION_SOUND:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_SET_ALARM_SOUND:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Clear pending state.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void setRingtoneOrSound(int trackIndex, int type) {
        // Checks in order: external storage mounted, a playlist, a valid index with an item, a
        // non-live item and, for ringtones only, telephony; each failure shows its own toast and
        // the service is started only when all pass.
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            // The service gets the item, the playlist folder and the
                            // RingtoneManager type, and reports back through the
                            // SetRingtoneService broadcasts registered in onStart.
                            intent.putExtra("net.mivorio.dev546104.app954999.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("net.mivorio.dev546104.app954999.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("net.mivorio.dev546104.app954999.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener buttonClickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons, and its which argument tells positive from negative;
        // back-button cancels go to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonClickListener)
                .setNegativeButton(android.R.string.cancel, buttonClickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // Clears the task and pending item at once, then posts the dialog swap; an empty or null
        // info marks the stream uri in lastBadHtml so the next request for it skips the fetch.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
                    setStreamTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // For example the first empty fetch for a stream sets lastBadHtml to its uri,
                    // and the next track-info request for that stream shows empty info without
                    // starting StreamInfoTask.
                    if ((info == null || info == StreamInfo.empty()) && isNewBadHtml(item.uri)) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    private void setStreamTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcast;
        // With stream info, a non-empty song title is added after a blank line below the item
        // title, and the trackInfoShoutcast field gets one line each for status, current and
        // unique listeners, peak, maximum and bitrate; without info both fall back to the title
        // and an empty string.
        if (info != null && info != StreamInfo.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + separator + separator + info.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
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
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Streams have no artist, album or year, so those rows are cleared and hidden by
        // onPrepareDialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private boolean isNewBadHtml(String html) {
        // True for any non-null uri other than the last one whose fetch came back empty.
        return html != null && !html.equals(lastBadHtml);
    }

    private String buildNowPlayingText(AudioItem audioItem) {
        // Builds "title (artist, album, year)" with absent parts and the parentheses left out,
        // then appends the web uri when there is one; for example title "Song", artist "Band",
        // year "1999" gives "Song (Band, 1999)". With no title the uri alone is used, and the
        // result is always wrapped in the listening_to string.
        String text = "";
        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                text = audioItem.title;
                boolean includeArtist = audioItem.artist != null && audioItem.artist.length() > 0;
                boolean includeAlbum = audioItem.album != null && audioItem.album.length() > 0;
                boolean includeYear = audioItem.year != null && audioItem.year.length() > 0;
                if (includeArtist || includeAlbum || includeYear) {
                    text += " (";
                    if (includeArtist) {
                        text += audioItem.artist;
                        if (includeAlbum) {
                            text += ", " + audioItem.album;
                        }
                        if (includeYear) {
                            text += ", " + audioItem.year;
                        }
                    } else if (includeAlbum) {
                        text += audioItem.album;
                        if (includeYear) {
                            text += ", " + audioItem.year;
                        }
                    } else if (includeYear) {
                        text += audioItem.year;
                    }
                    text += ")";
                }

                if (audioItem.hasWebUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                text = audioItem.uri;
            }
        }

        return getString(R.string.listening_to, text);
    }

    private String getSoundTypeName(int type) {
        // Maps a RingtoneManager type to its label for toasts; any other type throws
        // IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                break;
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    private boolean isCachedFile(String filename) {
        // True only when the cache service is bound, the name is non-empty and the service's path
        // for it exists on disk.
        boolean cached = false;
        if (audioCacheService != null) {
            if (filename != null && filename.length() > 0) {
                String filePath = audioCacheService.getItemPath(filename);
                File file = new File(filePath);
                if (file.exists()) {
                    cached = true;
                }
            }
        }
        return cached;
    }
}
