/*
 * An activity that shows a fixed list of audio tracks in a RecyclerView, with player controls and
 * a long-press menu for each row. In onStart it binds to AudioService and registers three local
 * broadcast receivers; onStop undoes both. Playback commands are sent to the service as intents,
 * and state comes back through AudioServiceReceiver plus a one-second progress poll. The playlist
 * is either built at once from resource arrays or loaded, expanded and saved by
 * Audio516333_PlaylistManager, which replies through PlaylistManagerReceiver. Shuffle and repeat
 * modes persist in the PREFS file, and the scroll position and current track persist in the
 * activity's own preferences.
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

/**
 * Main activity.
 */
public class Audio516333 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * One checker shared by every instance of this class; isParentReachable is the only code here
     * that uses it.
     */
    private static MivorioActivity.ParentChecker defaultParentChecker = new MivorioActivity.ParentChecker();

    /**
     * Dialog ids for the managed showDialog/removeDialog calls: 3 is the progress dialog shown
     * while a lookup runs, and 2 is the dialog that shows the result.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final int DIALOG_SHOWING_TRACK_INFO = 2;
    /**
     * Request code for the system write-settings screen, which comes back in onActivityResult. The
     * three codes below are used both as runtime-permission request codes and as switch keys that
     * map to RingtoneManager types.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;

    /**
     * Preference file holding the shuffle and repeat modes. The list position, track index and
     * player state go to getPreferences(MODE_PRIVATE) instead, the activity's own file.
     */
    protected static final String PREFS = "net.mivorio.dev546104.app954999.AudioActivity";
    protected static final String SAVED_PLAYLIST_MODE = "PLAYLIST_MODE";
    protected static final String SAVED_REPEAT_MODE = "REPEAT_MODE";
    protected static final String SAVED_LIST_INDEX = "listIndex";
    protected static final String SAVED_TRACK_INDEX = "currentTrack";
    protected static final String SAVED_PLAYER_STATE = "playerState";

    /**
     * Last toolbar background from onToolbarSwatchReady, also applied to the player controls bar.
     */
    private int toolbarColor;
    /**
     * Mirrors the text last passed to setTrackTitle. Several handlers compare it with
     * R.string.no_track to decide whether to overwrite the title, and it survives recreation
     * through the instance state.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared in onDestroy. Every use checks for null, because
     * clicks and broadcasts can arrive before the bind completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Filled only by cacheConnection. When it is null, the cache menu actions fall back to
     * starting AudioCacheService with explicit intents.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop, so a sync never outlives the visible activity.
     */
    private CacheSyncTask cacheSyncTask;
    // Track info
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog. It is read from the live view when state is saved
     * and reapplied in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings are filled by fillTrackInfo and saved and restored across
     * recreation, so a rotated dialog shows the same text without a new lookup.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose information is being looked up. If it is present in the saved state, onCreate
     * treats the dialog as being restored.
     */
    AudioItem pendingItem;
    /**
     * Running lookup task. The progress dialog's cancel handler and onDestroy cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * URI of the live stream whose last lookup returned no info. isNewInfoUrl compares against it
     * so that such a stream shows the empty result at once instead of being queried again.
     */
    volatile String lastInfoUrl;
    // Save/restore state
    private boolean playlistExpandable;
    /**
     * When true, the first track is played once both the playlist and the service are ready. It is
     * reset after one use in onServiceConnected or refreshList.
     */
    private boolean pendingAutoPlay;
    /**
     * Set while the activity hands over a non-configuration instance, and reset in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, held so its action view can be swapped for a spinner. It is null
     * before the menu exists and when refresh is not offered.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made before the menu existed; onCreateOptionsMenu replays it.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only for playlists
     * that go through the manager.
     */
    private boolean refreshNeeded;
    /**
     * True while the track-info result dialog is meant to be visible. It is cleared by the
     * dialog's OK and cancel handlers and saved across recreation.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheObserver activeTask;
    // UI elements
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * A value of -1 means not yet resolved. onCreate fills it from AppColors, and the share
     * fallbacks use it to get the app label.
     */
    int accentColor = -1;
    /**
     * Together with pendingTrackIndex this carries a ringtone, notification or alarm request
     * across the permission dialogs. A value of -1 in either field means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so each new message updates the same toast.
     */
    private Toast toast = null;
    /**
     * Placeholder tints. applyToolbarTheme replaces both once the toolbar theme or swatch is
     * known.
     */
    private int activeTint = 0xDFFFFFFF;
    private int inactiveTint = 0xDFFFFFFF;
    /**
     * serviceBound is set only on connection. serviceBinding is set as soon as bindService is
     * called, so onStart does not bind twice. onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    // Context menu and action options
    private boolean ringtoneMenuEnabled = true;
    /**
     * Switches for the context-menu entries and the share action. They are read when the menus are
     * built and again when an entry is chosen.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Current phase of the paused-time blink; the blink runnable flips it on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on its main thread, so posted runnables touch dialogs and views on
     * that thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, with -1 for none. It is consumed
     * once, by onServiceConnected or refreshList, whichever finds both the service and the
     * playlist ready.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Runs on connection: refresh the controls, start the blink if this list is paused in the
        // service, reconcile the playlists, then handle any auto-play request.
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Takes the service instance out of the binder's serviceRef; the code below still
            // checks audioService for null.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            // A paused track from this list shows a blinking current time, the same rule
            // PlaylistManagerReceiver applies after a load.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // Reconcile the two playlists. If the service already holds a non-empty list that
            // isSameAs ours, the activity adopts the service's instance so both share one cursor
            // and state. If the service's list is empty or null, ours is handed over. A different
            // non-empty list in the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A track index from the launch intent wins over pendingAutoPlay. Both flags are
                // cleared, so the auto-play fires once per request.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // Icons follow the stored modes, which may differ from the service list just adopted.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Each connection selects the cache file first and then passes the activity-named file
            // to mergeAndDelete, in that order.
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio516333_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // activeTask is cleared together with the flag, so nothing is held from a dead
            // connection.
            cacheBound = false;
            activeTask = null;
        }
    };
    /**
     * Each tick shows or hides the current-time label and then flips blinkVisible, so the label
     * alternates. resetBlinker stops it and forces the label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service position into the seek bar and label, then reposts itself one second later
     * only while the service reports playing. A pause or stop therefore ends the loop after at
     * most one more tick.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getPosition();
                    // A position of -1 means the service has none, and the label then reads 0:00.
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormat.format(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for one item: the title, then present album, artist and year in brackets
     * joined by ", ", then the URI for web items. Without a title only the URI is used. Example:
     * title Song, album empty, artist Band, year 1999 and a web URI u give "Song (Band, 1999) u".
     * The result is always wrapped in R.string.listening_to, even when empty.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                text = audioItem.title;
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                // The nested branches place a comma only between fields that are present, so a
                // lone year gives "(1999)" and not "(, , 1999)".
                if (haveAlbum || haveArtist || haveYear) {
                    text += " (";
                    if (haveAlbum) {
                        text += album;
                        if (haveArtist) {
                            text += ", " + artist;
                        }
                        if (haveYear) {
                            text += ", " + year;
                        }
                    } else {
                        if (haveArtist) {
                            text += artist;
                            if (haveYear) {
                                text += ", " + year;
                            }
                        } else {
                            if (haveYear) {
                                text += year;
                            }
                        }
                    }
                    text += ")";
                }

                // Append the URL for remote tracks
                if (audioItem.hasWebUrl()) {
                    // The space is added only when text precedes the URI.
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            } else {
                // No title; just use the URL
                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    // A null item, or one with neither a title nor a URI, leaves text empty before
                    // formatting.
                    text = audioItem.uri;
                }
            }
        }

        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * Records the request, then either asks for WRITE_EXTERNAL_STORAGE or, if it is already
     * granted, starts the ringtone job at once. When asked, the answer arrives in
     * onRequestPermissionsResult, which reads pendingTrackIndex, so the two fields must be set
     * before any dialog appears.
     */
    private void ensureStoragePermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // If the user denied once before, the rationale dialog is shown first. Only its
            // positive button goes on to the system prompt, using the stored code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                String message = getString(R.string.file_save_permission_request);
                // One listener serves both buttons and tells them apart by which. Negative,
                // unknown buttons and a back-press cancel all clear the pending request.
                showConfirmDialog(
                        message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // Request the storage permission
                                        ActivityCompat.requestPermissions(
                                                Audio516333.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dlg) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                // The result arrives in onRequestPermissionsResult()
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // With the permission already granted, the request code picks the RingtoneManager
            // type. An unknown code does nothing, and the pending fields are cleared in every
            // case.
            switch (requestCode) {
                case REQUEST_SET_RINGTONE: {
                    startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_SET_NOTIFICATION_SOUND: {
                    startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_SET_ALARM_SOUND: {
                    startSetRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON under the given maximum age. The outcome
     * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and NOT_LOADED leads to
     * expandPlaylist. onCreate passes 0 while track info is shown or being restored, and one day
     * otherwise.
     */
    private void loadPlaylistIfStale(long maxAge) {
        // Load the playlist from internal storage
        Intent loadIntent = new Intent(
                "net.mivorio.dev546104.app954999.Audio516333.PlaylistManager.action.LOAD",
                null,
                this,
                Audio516333_PlaylistManager.class);
        // Same file name as savePlaylist and expandPlaylist, so loads read what those wrote.
        loadIntent.putExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.FILENAME", "Audio516333_playlist.json");
        loadIntent.putExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * OK and Cancel share the listener, which must switch on the button id. The cancel listener
     * covers back-press and outside touches, which fire neither button.
     */
    private void showConfirmDialog(
            final String message,
            final DialogInterface.OnClickListener listener,
            final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Fills the dialog fields from a lookup result. Stream details are shown only when the info is
     * non-null and not the shared empty instance. Artist, album and year are always reset to
     * empty, so onPrepareDialog hides those sections.
     */
    private void fillTrackInfo(AudioItem resultItem, StreamInfo streamInfo) {
        String shoutcastText;
        // An identity test, so only the instance from StreamInfo.empty() counts as no data.
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String lineBreak = System.getProperty("line.separator");
            // With a song title the dialog title becomes the item title, two line breaks, then the
            // song. Otherwise it is the item title alone.
            trackInfoTitle = streamInfo.getSongTitle().length() > 0
                    ? resultItem.title + lineBreak + lineBreak + streamInfo.getSongTitle()
                    : resultItem.title;
            // Builds the stream section line by line: online or offline status from a non-zero
            // status, current and unique listeners, peak, maximum and bitrate.
            shoutcastText = getString(streamInfo.status != 0
                    ? R.string.metadata_status_online : R.string.metadata_status_offline);
            shoutcastText += lineBreak +
                    getString(R.string.metadata_current_listeners,
                            streamInfo.currentListeners,
                            streamInfo.uniqueListeners);
            shoutcastText += lineBreak +
                    getString(R.string.metadata_peak_listeners,
                            streamInfo.peakListeners);
            shoutcastText += lineBreak +
                    getString(R.string.metadata_max_listeners,
                            streamInfo.maxListeners);
            shoutcastText += lineBreak +
                    getString(R.string.metadata_bitrate, streamInfo.bitrate);
        } else {
            trackInfoTitle = resultItem.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description comes from the item in both branches.
        trackInfoDescription = resultItem.description;
    }

    /**
     * Delivers a lookup result. The pending task and item are cleared at once, and the dialog swap
     * is posted to uiHandler so this can be called from a task callback.
     */
    private void showTrackInfo(final AudioItem resultItem, final StreamInfo streamInfo) {
        pendingTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before the result dialog is shown, and the
                    // scroll offset is reset to the top for a fresh result.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(resultItem, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOWING_TRACK_INFO);
                    isNewInfoUrl(resultItem.uri);
                }
            });
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton == null) {
            return;
        }
        // SHUFFLE only changes the tint to active and keeps the current drawable. The other modes
        // set the shuffle drawable with the inactive tint.
        switch (mode) {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffleButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Applies the mode to the local list and to the service's list, updates the icon, stores the
     * mode name in PREFS, and shows the toast if one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffling happens only when switching to SHUFFLE. Going back to SEQUENTIAL sets
                // the mode but does not reorder here.
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            // Reset shuffle mode and position
            servicePlaylist.shuffleMode = mode;
            // The service list is reshuffled only if its order differs from the local list. When
            // both are one object, the local shuffle above already made them equal, so the list is
            // not shuffled twice.
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so getShuffleMode sees the new value at once.
                editor.putString(SAVED_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton == null) {
            return;
        }
        switch (mode) {
            case OFF:
                repeatButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                break;
            // ONE_TRACK is the only mode with its own drawable. ALL_TRACKS keeps the normal repeat
            // icon and differs from OFF only by the active tint.
            case ONE_TRACK:
                repeatButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                int color = ThemeAttrs.resolveColor(this, R.attr.colorPrimary);
                repeatButton.setColorFilter(color);
                repeatButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Same pattern as setShuffleMode: service first, then the local list, icon, stored preference
     * and optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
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
                editor.putString(SAVED_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * When both buttons exist, exactly one is visible. Pause shows only when the caller reports
     * playing and the service is on this list. Missing button references are looked up again on
     * each call.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean activeList = (isPlaying && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (activeList) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (activeList) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Null is never new. Any other URI counts as new unless it equals the stored lastInfoUrl.
     */
    private boolean isNewInfoUrl(String url) {
        return url != null && !url.equals(lastInfoUrl);
    }

    /**
     * Checks that the cache service's path for the file exists on disk. It returns false without a
     * cache service or with a null or empty name.
     */
    private boolean isFileCached(String fileName) {
        boolean result = false;
        if (cacheService != null && fileName != null && fileName.length() > 0) {
            File f = new File(cacheService.getItemPath(fileName));
            result = f.exists();
        }
        return result;
    }

    private void requestWriteSettingsPermission(int requestCode, int position) {
        // Pop a confirmation dialog and call startActivityForResult
        pendingRequestCode = requestCode;
        // The pending request is kept while the system screen is open. onActivityResult checks
        // canWriteSettings again and continues to ensureStoragePermission with these values.
        pendingTrackIndex = position;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(
                message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Request the ACTION_MANAGE_WRITE_SETTINGS permission
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI sends the write-settings screen straight to this
                                // app's entry.
                                intent.setData(Uri.parse("package:net.mivorio.dev546104.app954999"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            // The toast is created lazily with empty text and then given each message through
            // setText.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Hands a freshly loaded list to the service while keeping what the service is playing. If the
     * service's list neither matches the activity's list nor isSameAs the loaded one, the service
     * is left untouched. Callers have already stored the loaded list in playlist, so both
     * arguments refer to one object at the call sites.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    // Make sure the updated list has the right track cued up
                    int nowPlaying = servicePlaylist.getCurrentIndex();
                    // Recomputes the cued index when the service list has none, or when its cursor
                    // names a different item than the one the service plays. The loaded list is
                    // searched first by item and then by URI. Example: the service plays an item
                    // the loaded list holds at index 2, so index 2 is cued.
                    if (nowPlaying == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(nowPlaying), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            nowPlaying = loadedPlaylist.indexOf(serviceItem);
                            if (nowPlaying == -1) {
                                nowPlaying = loadedPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            // No valid selection
                            nowPlaying = -1;
                        }
                    }
                    // An index that is still invalid, such as -1 when nothing matched, leaves the
                    // loaded list's cursor unchanged.
                    if (loadedPlaylist.isValidIndex(nowPlaying)) {
                        loadedPlaylist.setCurrentIndex(nowPlaying);
                    }
                }

                // Match playback state
                loadedPlaylist.playbackState = audioService.getState();
            }
            // Reached when the service had no list, or when the lists matched. The loaded list
            // then gets the service's playback state before being handed over.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Computes active and inactive tints and paints the player controls. An accent of -1 means the
     * tint comes from the toolbar theme's primary text colour. If the theme attribute resolves to
     * 0, activeTint keeps its previous value.
     */
    private void applyToolbarTheme(int accent) {
        if (accent == -1) {
            // Get the saved toolbar color
            int theme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                accent = ThemeAttrs.getPrimaryTextColor(ThemeAttrs.wrapContext(this, theme));
                activeTint = accent;
            }
        } else {
            activeTint = accent;
        }

        // Inactive starts equal to active and is replaced by the theme's secondary text colour
        // when the theme resolves, with activeTint passed as the second argument.
        inactiveTint = activeTint;

        int theme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveTint = ThemeAttrs.getSecondaryTextColor(ThemeAttrs.wrapContext(this, theme), activeTint);
        }

        // Fix up main button icon colors
        ImageView playControl = (ImageView) findViewById(R.id.play);
        // Play, pause, prev, next, the title and both times take the active tint. Shuffle and
        // repeat start inactive until updateModeIcons runs.
        if (playControl != null) {
            playControl.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseControl = (ImageView) findViewById(R.id.pause);
        if (pauseControl != null) {
            pauseControl.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView summaryView = (TextView) findViewById(R.id.track_title);
        if (summaryView != null) {
            summaryView.setTextColor(activeTint);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeTint);
        }
        ImageView prevControl = (ImageView) findViewById(R.id.prev);
        if (prevControl != null) {
            prevControl.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextControl = (ImageView) findViewById(R.id.next);
        if (nextControl != null) {
            nextControl.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleControl = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleControl != null) {
            shuffleControl.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatControl = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatControl != null) {
            repeatControl.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeTint);
        }
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid position, not a live
     * stream, and for ringtones a phone-capable device. Each failure shows a long toast. On
     * success SetRingtoneService gets the item, the playlist folder and the type, and its replies
     * arrive as RINGTONE_SET or ERROR broadcasts.
     */
    private void startSetRingtone(int position, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String typeName = getRingtoneTypeName(type);
                        String text = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    } else {
                        // Without telephony only the ringtone type is refused; notification and
                        // alarm sounds still go through.
                        if (!hasTelephony()) {
                            if (type == RingtoneManager.TYPE_RINGTONE) {
                                Toast.makeText(this,
                                        R.string.unable_to_set_ringtone_on_wifi,
                                        Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev546104.app954999.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("net.mivorio.dev546104.app954999.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev546104.app954999.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getRingtoneTypeName(type);
            String text = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Cues the position on the local list, reads the item through the adapter, hands the list to
     * the service and sends a play intent with TRACK_INDEX. It does nothing unless the adapter
     * yields an item and the service is known. recyclerView must already exist.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            // Update status to cued
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // The play intent is built from the running service's action and class, so it reaches
            // that same service.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("net.mivorio.dev546104.app954999.extra.TRACK_INDEX", position);
            startService(playIntent);
            // Clearing titleView makes updatePlaybackUi replace the title with the service's
            // now-playing text.
            titleView = null;
            // If not yet bound, this binds with the same intent and returns. onServiceConnected
            // then refreshes the controls instead.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, serviceConnection, BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Builds the analytics event name, which is audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private String getRingtoneTypeName(int type) {
        int typeNameId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                typeNameId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                typeNameId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                typeNameId = R.string.alarm_sound;
                break;
            }
            default: {
                // Only the three RingtoneManager types have labels; any other value throws.
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(typeNameId);
    }

    private void setTrackTitle(String title) {
        // statusText is stored even when the view cannot be found, so later checks and saved state
        // still see the title.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * The playlist settings are handed over through the static setCurrentPlaylist before the
     * service starts; the resource arrays and file name go in the intent. The result arrives as a
     * PLAYLIST_EXPANDED broadcast.
     */
    private void expandPlaylist() {
        // Built on the application context and handled by the same manager class as load and save.
        Intent expandIntent = new Intent(
                "net.mivorio.dev546104.app954999.Audio516333.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio516333_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Same folder and id scheme as the direct build in onCreate, so both routes produce
        // playlists that compare alike.
        expander.folder = "Audio516333/playlist_5";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        // The template must be in place before startService, because the intent carries only
        // resource ids and the file name.
        Audio516333_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.FILES_RES_ID", R.array.Audio516333_track_files);
        expandIntent.putExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio516333_track_titles);
        expandIntent.putExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio516333_track_descriptions);
        expandIntent.putExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio516333_track_types);
        expandIntent.putExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.FILENAME", "Audio516333_playlist.json");
        // The expanded list is also written to the JSON file, so a later load can skip expanding.
        expandIntent.putExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        showRefreshAction();
    }

    /**
     * Puts the current playlist on screen, restores the saved scroll position, and then handles a
     * pending auto-play. It does nothing if recyclerView is missing.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once, bound to the row layout, with this activity as context,
        // click and menu listener. Later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio516333));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        // Auto-play needs both the playlist and the service. Otherwise the requests stay set for
        // onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Precedence is stopped OR (paused AND a different list). Example: the service is
                // paused on this same list, so nothing plays and the paused track is not replaced.
                if (audioService.isStopped() || audioService.isPaused() && !isPlaylist) {
                    playTrack(autoPlayTrack);
                }
                // The launch track is consumed whether or not it played.
                autoPlayTrack = -1;
            } else {
                // Without a pending request there is nothing to do, and pendingAutoPlay is already
                // false.
                if (!pendingAutoPlay) {
                    return;
                }
                boolean isPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isPlaylist) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Shared file for the shuffle and repeat modes; other code uses getPreferences for list data.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The stored mode comes first. loadRepeatPref falls back to OFF for a missing key, so the
     * fallback chain below runs only when it returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = loadRepeatPref();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = loadShufflePref();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    private Playlist.RepeatMode loadRepeatPref() {
        SharedPreferences prefs = getPrefs();
        // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString(SAVED_REPEAT_MODE, Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * Same as loadRepeatPref, with SEQUENTIAL as the default for a missing key.
     */
    private Playlist.ShuffleMode loadShufflePref() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString(SAVED_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls to the adapter position saved by saveListPosition, or to the top if none was
            // saved.
            int anchor = prefs.getInt(SAVED_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(anchor);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }
        // Saves the first fully visible row. NO_POSITION, for example on an empty list, is stored
        // as 0.
        int savedPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (savedPosition == RecyclerView.NO_POSITION) {
            savedPosition = 0;
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt(SAVED_LIST_INDEX, savedPosition);
                if (playlist != null) {
                    // The playback state name and cursor are stored with the scroll position, but
                    // only when a playlist exists.
                    editor.putString(SAVED_PLAYER_STATE, playlist.playbackState.name());
                    editor.putInt(SAVED_TRACK_INDEX, playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True only when both objects exist and the service's list isSameAs this one. Prev, next,
     * seeking and the state broadcasts depend on this test.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        boolean result = true;
        // Before Android M, writing system settings needs no runtime grant, so the check passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as phone-capable. Otherwise the device must report a
        // phone type other than NONE.
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void showRefreshAction() {
        // With the menu built, the refresh item's action view becomes the progress layout at once.
        // Otherwise the request is parked in progressPending.
        if (refreshItem != null) {
            // show the animated icon
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshItem != null) {
            // hide the animated icon
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        // Also drops a parked request, so a later menu rebuild does not show a stale spinner.
        progressPending = false;
    }

    /**
     * Redraws the seek bar, times, title and buttons from the service. The seek bar is looked up
     * again on every call, and nothing happens if it is missing.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Active branch: the service is on this list. It sets the maximum to the duration,
            // shows the position, fills in a missing or no-track title and starts the poll if
            // playing.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the view was dropped, nothing was set yet,
                    // or it reads no_track, so an error message or custom text is not overwritten.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPos = audioService.getPosition();
                    String currentTime;
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        currentTime = TimeFormat.format(seekPos);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);
                    // A duration of -1 shows 0:00, the same as the position rule above.
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    // The service has no track yet, so the bar is enabled but parked at the start.
                    seekBar.setProgress(0);
                }
                // The listener is installed on every call. User drags seek only while this list is
                // still in the service, though the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                // Returns before the inactive reset below, so a playing list is never blanked.
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Inactive branch: disable and zero the bar, show play, reset both times to 0:00, set
            // the no_track title, stop the blink and redraw rows so no row stays marked as
            // playing.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetBlinker();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Passes the playlist through the static setCurrentPlaylist before starting the service, under
     * the same file name used for loading.
     */
    protected void savePlaylist() {
        // Save and serialize the updated playlist
        Intent saveIntent = new Intent(
                "net.mivorio.dev546104.app954999.Audio516333.PlaylistManager.action.SAVE",
                null,
                this,
                Audio516333_PlaylistManager.class);
        // The file name matches loadPlaylistIfStale and expandPlaylist.
        saveIntent.putExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.FILENAME", "Audio516333_playlist.json");
        Audio516333_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Both icons follow the stored preferences through getShuffleMode and getRepeatMode.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private void resetBlinker() {
        // Stopping also forces the label visible, so it is not left hidden mid-blink.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu. The group id names the action and the item id carries the row
     * position, the pair onContextItemSelected decodes. Invalid positions give an empty menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        // Track info is offered only for a real item, whose title becomes the menu header.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs telephony, matching the check in startSetRingtone.
        if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio516333_activity_title);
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

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is decided by the shared checker with the material
        // key.
        return defaultParentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check whether we now have the required permission
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            // Back from the write-settings screen: if the grant now holds, the stored request
            // moves on to the storage-permission step. If not, it is dropped. Every result still
            // reaches super.
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    ensureStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        // Pass on to our super class
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Controls are told apart by view id. A null view is ignored.
        if (view == null) {
            return;
        }

        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                // Play hands the list to the service, then sends its play action with the local
                // cursor as TRACK_INDEX, or 0 with no playlist, and player type 0.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = (playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("net.mivorio.dev546104.app954999.extra.TRACK_INDEX", index);
                playIntent.putExtra("net.mivorio.dev546104.app954999.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (viewId == R.id.prev) {
            // Prev and next drive the service only while it plays this list. Otherwise they move
            // the local cursor and redraw the rows, without playing.
            if (isPlayingThisPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // The shuffle button toggles between the two modes, with a toast naming the new state.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The group id selects the action and the item id carries the track position, as set in
     * onCreateItemContextMenu. An item id of -1 is not a track entry and goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position set in onCreateItemContextMenu.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
            // Track info only records the item and opens the progress dialog. onPrepareDialog
            // starts the lookup that fills it.
            case 6: {
                // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            case 1: {
                // Set ringtone
                if (ringtoneMenuEnabled) {
                    // Ringtone-type actions need two grants in sequence: system write settings
                    // first, then storage. Each step passes the request code and position along.
                    if (canWriteSettings()) {
                        ensureStoragePermission(REQUEST_SET_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_RINGTONE, position);
                    }
                }
                break;
            }
            case 2: {
                // Set notification sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(REQUEST_SET_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, position);
                    }
                }
                break;
            }
            case 3: {
                // Set alarm sound
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(REQUEST_SET_ALARM_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, position);
                    }
                }
                break;
            }
            case 4: {
                // Share
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Share builds the same text as the menu share fallback for one row. A
                            // missing playlist or item shows an error toast, and no chooser is
                            // started.
                            String text = buildNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                String appName = AppColors.getLabel(this, accentColor);
                                text = getString(R.string.listening_to, appName);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(
                                    this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            case 11: {
                // Cache and play
                if (playlist != null) {
                    // Cache-and-play applies only to cacheable items that are not live streams.
                    // Others fall through without any message.
                    AudioItem cacheItem = playlist.getItem(position);
                    if (cacheItem != null && cacheItem.isCacheable() && !cacheItem.type.isLiveStream()) {
                        // Prepare a service intent to play the track once caching calls back
                        final int pendingCode = IdGenerator.next();
                        // The play intent is built ahead of time and wrapped in a PendingIntent.
                        // It carries the index, playlist id, manager prefix, title and a second
                        // PendingIntent that reloads the saved playlist file, so the service can
                        // play after the download.
                        final Playlist resultPlaylist = playlist;
                        final String resultTitle = cacheItem.title;
                        Intent playIntent = new Intent(
                                "net.mivorio.dev546104.app954999.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev546104.app954999.extra.TRACK_INDEX", position);
                        playIntent.putExtra("net.mivorio.dev546104.app954999.extra.PLAYER_TYPE", 0);
                        if (resultPlaylist != null) {
                            playIntent.putExtra("net.mivorio.dev546104.app954999.extra.PLAYLIST_ID",
                                    resultPlaylist.id);
                        }
                        playIntent.putExtra("net.mivorio.dev546104.app954999.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio516333_PlaylistManager.getActionPrefix());
                        if (resultTitle != null && !resultTitle.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev546104.app954999.extra.TITLE", resultTitle);
                        }
                        Intent loadPlaylistIntent = Audio516333_PlaylistManager.createLoadIntent(
                                this, "Audio516333_playlist.json");
                        // Each PendingIntent gets a fresh IdGenerator request code, so the two do
                        // not share a request code.
                        PendingIntent restoreIntent = PendingIntent.getService(
                                this, IdGenerator.next(), loadPlaylistIntent, 0);
                        playIntent.putExtra("net.mivorio.dev546104.app954999.extra.PLAYLIST_LOAD_INTENT",
                                restoreIntent);
                        PendingIntent pendingIntent = PendingIntent.getService(this, pendingCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service downloads with the play callback directly.
                            // Otherwise the same download goes through an AudioCacheService intent
                            // with AUTOPLAY set and the callback attached.
                            if (cacheService != null) {
                                cacheService.downloadWithOptions(cacheItem.uri, false, true, pendingIntent);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "net.mivorio.dev546104.app954999.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("net.mivorio.dev546104.app954999.extra.FROM_URI", cacheItem.uri);
                                cacheIntent.putExtra("net.mivorio.dev546104.app954999.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("net.mivorio.dev546104.app954999.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                // Cache without playing
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(position);
                    // Download without playing, with the same eligibility test, the bound service
                    // first and an intent fallback with AUTOPLAY false.
                    if (cacheItem != null && cacheItem.isCacheable() && !cacheItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(cacheItem.uri);
                        } else {
                            Intent cacheIntent = new Intent(
                                    "net.mivorio.dev546104.app954999.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("net.mivorio.dev546104.app954999.extra.FROM_URI", cacheItem.uri);
                            cacheIntent.putExtra("net.mivorio.dev546104.app954999.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Remove from cache
                if (playlist != null && cacheService != null) {
                    // Removing from the cache needs a bound service; there is no intent fallback.
                    AudioItem cacheItem = playlist.getItem(position);
                    if (cacheItem != null) {
                        cacheService.cancelDownload(cacheItem.uri);
                    }
                }
                break;
            }
            // Groups 14 and 15 both play the row.
            case 14:
            case 15: {
                // Play
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                // Pause
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    // Pause and stop act only when the service is on this list and the row is its
                    // current track. Other rows are ignored.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(
                            audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }
            case 17: {
                // Stop
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            case 18: {
                // Rewind to the start and clear the cache flags
                if (audioService != null && playlist != null) {
                    boolean doRefresh = false;
                    // For the row now playing, this seeks to the start and zeroes the stored item
                    // size. Any other row only has its size zeroed, which needs the cache service.
                    // Rows redraw only if something changed.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(position), 0);
                        }
                        doRefresh = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getUri(position), 0);
                        doRefresh = true;
                    }
                    if (doRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                // Delete cached file
                if (playlist != null) {
                    AudioItem cachedItem = playlist.getItem(position);
                    if (cachedItem != null) {
                        // Deleting a cached file uses the bound service, or otherwise a DELETE
                        // intent with the item URI.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(cachedItem.uri);
                        } else {
                            Intent deleteIntent = new Intent(
                                    "net.mivorio.dev546104.app954999.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("net.mivorio.dev546104.app954999.extra.FROM_URI", cachedItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }
            // Unknown groups go to the superclass. All handled groups above return true.
            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The views looked up below must already exist once the superclass has set up the
        // activity.
        super.onCreate(savedInstanceState);

        // One LocalBroadcastManager serves registration in onStart and removal in onStop.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set activity title in the toolbar
        setToolbarTitle(R.string.Audio516333_activity_title);

        // Inflate the player control buttons
        ViewStub playerControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (playerControlsStub != null) {
            playerControlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated controls keep the id of their own root, which
            // onToolbarSwatchReady later finds as R.id.music_controls.
            playerControlsStub.setInflatedId(View.NO_ID);
            View inflated = playerControlsStub.inflate();
            if (inflated == null) {
                playerControlsStub.setVisibility(View.GONE);
            }
        }

        // Make the player buttons respond to clicks
        if (playButton == null) {
            // Each control that exists gets this activity as its click listener, and onClick tells
            // them apart by id.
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

        // Initialize the recycler view's layout manager
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that adapter changes do not resize the list view.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Used in the share text
        if (accentColor == -1) {
            accentColor = AppColors.getColor(this);
        }

        // restoringTrackInfo is true when the result dialog was open or a lookup was pending at
        // save time. It shortens the playlist reload to a maximum age of 0.
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // Restore saved state
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // The key names here must match those written in onSaveInstanceState.
            lastInfoUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The saved title is pushed back into the view at once, before any service data
            // arrives.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Restored spinner and refresh flags are replayed by onCreateOptionsMenu.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // Check launch intent for auto play
        // and whether we were launched by a notification
        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            // -1 means the intent asked for no auto-play.
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // If the manager is idle, the playlist is either loaded from its saved file or built
        // directly. If the manager is busy, this activity waits for its broadcast.
        if (!Audio516333_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audio516333_track_types, R.array.Audio516333_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000, which fits in an int.
                long maxAge = 24 * 60 * 60 * 1000;
                loadPlaylistIfStale(!showingTrackInfo && !restoringTrackInfo ? maxAge : 0L);
            } else {
                // Non-expandable lists are built synchronously from the four resource arrays and
                // shown at once, with the stored modes applied.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio516333/playlist_5";
                Playlist.PlaylistExpander loaded = expander.addTracks(this,
                        R.array.Audio516333_track_files,
                        R.array.Audio516333_track_titles,
                        R.array.Audio516333_track_descriptions,
                        R.array.Audio516333_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.id = getClass().getName();
                playlist = loaded.build();
                // Start filling the recycler view
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start the flags are computed. After recreation they come from the
                // saved state instead.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(
                        this, R.array.Audio516333_track_types, R.array.Audio516333_track_files);
            }
            // An expansion in progress keeps the spinner showing.
            if (Audio516333_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up ad manager
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The ad goes into the content layout; onDelayedAdLoad repeats the same call.
        AdManager.loadAdInto(this, adLayout, AdOptions.AdPosition.CONTENT);

        // Remember the current display rotation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // Remembered only when a default display is reported.
            lastRotation = display.getRotation();
        }

        // Apply the basic toolbar color scheme
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;

        // Dialog 2 is built once from the inflated info layout; its OK and cancel handlers clear
        // showingTrackInfo. Dialog 3 is an indeterminate progress dialog. Any other id goes to the
        // superclass.
        switch (dialogId) {
            case DIALOG_SHOWING_TRACK_INFO: {
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it each
                // time it is shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dlg, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dlg) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog stops a running lookup and removes the dialog.
                // Without a running task, only the cancel itself takes effect.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogCancel) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;

                            // Close the dialog
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(dialogId);
                break;
            }
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With sharing enabled the share item is always shown on the bar with the share icon.
        // Otherwise it is removed from the menu.
        if (shareActionEnabled) {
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

        // The refresh item stays only for manager-driven playlists, and a spinner parked before
        // the menu existed is shown now.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Delegates to the base class's three-argument overload with the inflater.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAdInto(this, layout, AdOptions.AdPosition.CONTENT);
    }

    @Override
    public void onDestroy() {
        // Clean up track info objects
        if (pendingTask != null) {
            // The lookup is cancelled so its callback does not post dialogs for a destroyed
            // activity.
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        // Invalidate references
        audioService = null;
        // The service reference is dropped before the superclass tears down.
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        // The stop item sends the service's stop action and counts as handled even without a
        // service.
        if (itemId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
        } else if (itemId == R.id.refresh) {
            // The scroll position is saved before expanding so the rebuilt list can return to it.
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            return true;
        } else if (itemId == R.id.goto_current_track) {
            handled = true;
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (itemId == R.id.share) {
            String text = "";
            // The share text prefers the service's now-playing text, unless it is empty or
            // no_track, plus the URI of a web item. It falls back to the local current item, and
            // finally to the app label.
            if (audioService != null && audioService.hasTrack()) {
                String nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0 &&
                        !nowPlaying.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, nowPlaying);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.hasWebUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                text = buildNowPlayingText(playlist.getCurrentItem());
            }
            if (text.length() == 0) {
                String appName = AppColors.getLabel(this, accentColor);
                text = getString(R.string.listening_to, appName);
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
            return true;
        } else if (itemId == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            // Shuffle entries apply the mode but report unhandled, so they also pass to the
            // superclass.
            handled = false;
        } else if (itemId == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
        } else if (itemId == R.id.repeat_mode_off) {
            // Repeat entries act and count as handled only when a playlist exists.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        }

        if (handled) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Save the list position
        saveListPosition();

        // Pausing saves the scroll position and track state, then clears the retain flag.
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        // Dialog 2 is filled from the trackInfo fields. Each section's heading, rule and text are
        // shown only when that field has text, and the title falls back to track_has_no_title.
        if (dialogId == DIALOG_SHOWING_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title = getString(R.string.track_has_no_title);
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title = trackInfoTitle;
                    }
                    titleText.setText(title);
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

                        // Scroll to last position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll restore is posted so it runs after the dialog's layout pass,
                        // when the offset can take effect.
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogId == DIALOG_GETTING_TRACK_INFO) {
            // Dialog 3 starts the lookup. Live streams use StreamInfoTask, assets use
            // AssetInfoTask on an opened file descriptor, and anything else uses RemoteInfoTask.
            // Every path ends in showTrackInfo, or removes the dialog when there is no item.
            final AudioItem resultItem = pendingItem;
            if (resultItem != null) {
                if (resultItem.type.isLiveStream()) {
                    // A stream whose last lookup returned nothing is not queried again; it goes
                    // straight to the empty result below.
                    if (isNewInfoUrl(resultItem.uri)) {
                        pendingItem = resultItem;
                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                            @Override
                            public void onStreamInfo(StreamInfo streamInfo) {
                                // A null or empty stream result is recorded in lastInfoUrl and
                                // shown as empty.
                                if (streamInfo == null || streamInfo == StreamInfo.empty()) {
                                    // Remember the stream so it is not queried again
                                    lastInfoUrl = resultItem.uri;
                                    showTrackInfo(resultItem, StreamInfo.empty());
                                } else {
                                    showTrackInfo(resultItem, streamInfo);
                                }
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(callback);
                        pendingTask = task;
                        task.execute(new String[]{resultItem.uri});
                        return;
                    }
                    showTrackInfo(resultItem, StreamInfo.empty());
                    return;
                }
                pendingItem = resultItem;
                TrackInfoTask.Listener resultCallback = new TrackInfoTask.Listener() {
                    @Override
                    public void onStreamInfo(StreamInfo streamInfo) {
                        showTrackInfo(resultItem, streamInfo);
                    }
                };
                if (resultItem.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(resultCallback);
                    pendingTask = task;
                    try {
                        String parentDir = playlist != null ? playlist.folder : null;
                        // Asset paths are prefixed with the playlist folder when one is set.
                        // Example: folder Audio516333/playlist_5 and URI t1.mp3 give
                        // Audio516333/playlist_5/t1.mp3.
                        String assetName = parentDir != null && !"".equals(parentDir)
                                ? parentDir + "/" + resultItem.uri : resultItem.uri;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                        return;
                    } catch (IOException ex) {
                        ex.printStackTrace();

                        // If the asset cannot be opened, the lookup state is cleared and an empty
                        // result is posted, so the progress dialog still closes.
                        pendingTask = null;
                        pendingItem = null;

                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(resultItem, StreamInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteInfoTask task = new RemoteInfoTask(resultCallback);
                pendingTask = task;
                task.execute(new String[]{resultItem.uri});
                return;
            }
            // With no pending item there is nothing to look up, so the dialog is closed on the
            // next loop pass.
            if (uiHandler != null) {
                // Nothing to look up; close the dialog
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        SubMenu subMenu;
        int foundId;
        if (shuffleItem != null) {
            subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // The stored shuffle mode picks which shuffle submenu item shows as checked.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    foundId = R.id.shuffle_mode_off;
                } else {
                    foundId = R.id.shuffle_mode_on;
                }
                MenuItem foundItem = subMenu.findItem(foundId);
                if (foundItem != null) {
                    foundItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat defaults to the off item unless the stored mode is ONE_TRACK or
                // ALL_TRACKS.
                foundId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        foundId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        foundId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem foundItem = subMenu.findItem(foundId);
                if (foundItem != null) {
                    foundItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE: {
                // Only the first grant result is read, and the job runs only if it is GRANTED. A
                // denial simply drops the request.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_SET_NOTIFICATION_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_SET_ALARM_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending fields are cleared after every result, including codes handed to the
        // superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only manager-driven playlists act on restart. The ad state is reset, then the saved
        // status decides between expanding again and reloading if the file is over a day old.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus playlistStatus = Audio516333_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                // Start expanding playlist automatically
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                // Load saved playlist, if playlist is more than a day old
                long maxAge = 24 * 60 * 60 * 1000;
                loadPlaylistIfStale(maxAge);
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
        // Marks that state is being carried into the next instance; onPause resets the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save activity state
        if (pendingItem != null) {
            // A pending lookup item is saved only when present. onCreate treats its presence as a
            // dialog being restored.
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastInfoUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                // The scroll offset is read from the live dialog view only while it shows.
                // Otherwise the last stored offset is kept in the field.
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is reread from preferences on every start.
        streamType = PodcastPreferences.getPlayerType(this);

        // Bind to local audio service
        if (!serviceBound && !serviceBinding) {
            // The bind uses the START action with player type 0. serviceBinding is set first, so a
            // second onStart before connection does not bind again.
            serviceBinding = true;
            Intent startIntent = new Intent("net.mivorio.dev546104.app954999.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("net.mivorio.dev546104.app954999.extra.PLAYER_TYPE", 0);
            bindService(startIntent, serviceConnection, BIND_AUTO_CREATE);
        }

        // Register local audio service receiver
        if (audioServiceReceiver == null) {
            // Each receiver is created and registered only when its field is null. onStop
            // unregisters it and nulls the field, keeping registration paired.
            IntentFilter filter = new IntentFilter("net.mivorio.dev546104.app954999.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev546104.app954999.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev546104.app954999.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev546104.app954999.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev546104.app954999.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register ringtone service receiver
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev546104.app954999.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev546104.app954999.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register playlist manager receiver
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev546104.app954999.Audio516333.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev546104.app954999.Audio516333.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev546104.app954999.Audio516333.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev546104.app954999.Audio516333.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev546104.app954999.Audio516333.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Controls are redrawn from whatever is known now; onServiceConnected redraws them again
        // after the bind.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // Save playlist for next time when necessary
            if (!Audio516333_PlaylistManager.isSavingOrExpanding(this)) {
                // A manager-driven list is saved on stop unless the manager is already saving or
                // expanding.
                savePlaylist();
            }
        }

        // Cancel any synchronization task
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Release resources by unbinding from service
        if (serviceBound || serviceBinding) {
            // Unbinding covers a bind still in flight, and both flags are reset.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregister broadcast receivers
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached view references are dropped so they are looked up again after restart.
        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int background, int accent) {
        // A background of -1 means the swatch gave no colour, so the controls keep their
        // background. The tints are recomputed from the accent in either case.
        if (background != -1) {
            toolbarColor = background;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        // Set up UI colors
        applyToolbarTheme(accent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts from SetRingtoneService.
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

    /**
     * Applies manager results. A load or an expansion both replace the list, reapply the stored
     * modes, sync the service and redraw. NOT_LOADED falls back to expanding. An ERROR_EXPANDING
     * status hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev546104.app954999.Audio516333.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, comparing the service's list with the
                // outgoing one. A service with no list counts as the same.
                boolean samePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The modes are read before the swap, because getRepeatMode and getShuffleMode
                // fall back to the current playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio516333_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The loaded list is synced to the service before the adapter shows it, so the
                    // cued row matches what is playing.
                    syncServicePlaylist(playlist);

                    // Get the list on UI
                    refreshList();
                    updateModeIcons();
                    // Loaded lists are written back at once; expanded ones were already saved by
                    // the manager.
                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // Only the load path refreshes the controls and resumes the paused blink; the
                    // expand path skips both.
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
                return;
            }
            if ("net.mivorio.dev546104.app954999.Audio516333.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file means the resource arrays are expanded from scratch.
                expandPlaylist();
                return;
            }
            if ("net.mivorio.dev546104.app954999.Audio516333.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio516333_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    // Get the list on UI
                    refreshList();
                    updateModeIcons();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Update the refresh icon
                hideRefreshAction();
                return;
            }
            if (!"net.mivorio.dev546104.app954999.Audio516333.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev546104.app954999.Audio516333.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatus = intent.getStringExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    // valueOf throws for an unknown status name. Only ERROR_EXPANDING changes the
                    // UI.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist are ignored, so they cannot change this screen.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("net.mivorio.dev546104.app954999.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.mivorio.dev546104.app954999.extra.STATE");
                intent.getIntExtra("net.mivorio.dev546104.app954999.extra.PLAYER_TYPE", 0);
                // The state name must be a PlaybackState constant; a missing or unknown name makes
                // valueOf throw.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the new title, shows pause early, stops the blink and zeroes
                    // the time.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlinker();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the bar and time, shows play and stops the blink. A real
                    // title is blanked, while a no_track title stays.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetBlinker();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing runs the full redraw, which restarts the progress poll.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlinker();
                        break;
                    // Paused shows play and starts the blinking time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so their per-track status follows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Position updates move the bar and label only while a seek bar is held.
            if ("net.mivorio.dev546104.app954999.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("net.mivorio.dev546104.app954999.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormat.format(seekPos));
                }
                return;
            }
            if ("net.mivorio.dev546104.app954999.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("net.mivorio.dev546104.app954999.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    // New text is blanked if the service is stopped and a real title is showing.
                    // An empty text becomes no_track.
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            if (!"net.mivorio.dev546104.app954999.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev546104.app954999.broadcast.ERROR".equals(action)) {
                // An error message replaces the title, and a null message leaves it unchanged.
                String errorMessage = intent.getStringExtra("net.mivorio.dev546104.app954999.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Brings the cache state of each playlist track in line with the files on storage
     * and the current playback state.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * There is no constructor, so this must be set before execute. Every step reads the
         * playlist and services through it.
         */
        Audio516333 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            // Without a playlist or a bound cache service, the task does nothing and reports no
            // change.
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean storageAvailable = CachePrefs.isStorageAvailable();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // Which row is current comes from the service only when it plays this list.
                    // Otherwise an empty item is compared, which marks no row as current.
                    boolean playingThisList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks for cancellation before each track, so onStop ends it
                    // between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            boolean isCurrent = track.matches(currentItem);
                            if (activity.cacheService.isItemPresent(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A pinned entry whose file is missing, or whose storage is
                                // unavailable, is unpinned.
                                if (cacheItem.pinned) {
                                    if (!(storageAvailable && activity.isFileCached(cacheItem.fileName))) {
                                        activity.cacheService.setItemPinned(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isFileCached(cacheItem.fileName)) {
                                        activity.cacheService.setItemPinned(url, true);
                                    } else {
                                        activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The status is read from the entry fetched above, so it is the
                                // value before this pass's updates.
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued downloads are restarted only with auto download on, and
                                // only for cacheable, non-live tracks. A PLAYING or STREAMING
                                // status on any track other than the one now playing from this
                                // list becomes STOPPED.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(track.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playingThisList || !isCurrent)) {
                                    activity.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row takes its status from the service: STREAMING or
                            // PLAYING while playing, PAUSED when paused. A service in neither
                            // state leaves the row as it is.
                            if (playingThisList && isCurrent) {
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemState(url, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the pin and DOWNLOADED checks run. Example:
                    // an unpinned DOWNLOADED entry with its file present becomes pinned, and the
                    // pass reports changed.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            if (activity.cacheService.isItemPresent(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    if (storageAvailable && activity.isFileCached(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemPinned(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isFileCached(cacheItem.fileName)) {
                                        activity.cacheService.setItemPinned(url, true);
                                    } else {
                                        activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The boolean is returned boxed as the task result.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Rows are redrawn only when the pass changed an entry, was not cancelled, and the
            // list view still exists.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
