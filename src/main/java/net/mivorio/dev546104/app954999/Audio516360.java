/*
 * An Android activity that shows a playlist of audio tracks, drives a bound playback service
 * through intents, and mirrors that service's state in the play/pause buttons, a seek bar, a title
 * line and the list rows. On create it either builds the playlist from string-array resources or
 * asks the playlist-manager service to load or expand it. Those results come back as local
 * broadcasts, which replace the playlist, hand it to the playback service and refresh the adapter.
 * The service binding and the three receivers are set up in onStart and torn down in onStop, so
 * live playback updates reach the screen only between those calls. Shuffle and repeat choices are
 * kept in shared preferences and win over the modes stored in the playlist. Context-menu actions
 * set a track as a ringtone, notification or alarm sound through a write-settings then
 * storage-permission chain, share text, fetch track info through background tasks and two managed
 * dialogs, and manage cached downloads.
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
import java.lang.ref.WeakReference;

/**
 * The activity handles clicks on its own control buttons. It is also the adapter's item-click and
 * context-menu listener: refreshPlaylistAdapter passes it to PlaylistAdapter in all three roles.
 */
public class Audio516360 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Name of the shared-preferences file that holds only the shuffle and repeat mode names. The
     * list scroll position goes to the separate per-activity store returned by getPreferences(0).
     */
    private static final String PREFS_KEY = "net.mivorio.dev546104.app954999.AudioActivity";
    /**
     * Both mode keys store an enum's name() string and are read back with valueOf, so a stored
     * string that is not a current constant name makes the load methods throw
     * IllegalArgumentException.
     */
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    /**
     * Held statically, so one checker serves every instance of this activity; isParentReachable is
     * its only use here.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    /**
     * Last text passed to setTrackTitleText. It is saved under "StatusText" across recreation.
     * Comparing it with the no_track string decides whether refreshPlaybackUi and the
     * stopped-state handling may overwrite the title.
     */
    private String statusText;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private int toolbarColor;
    /**
     * -1 marks the colour as not yet resolved; onCreate fills it from AppColors. The share actions
     * use it to build their fallback label.
     */
    int defaultAppColor = -1;

    /**
     * Set in onServiceConnected and cleared in onDestroy, but not cleared on disconnect. Every use
     * is null-checked because clicks and broadcasts can arrive before the connection.
     */
    private AudioService audioService;
    /**
     * The activity's own playlist. After onServiceConnected it may be the very instance the
     * service holds, so changes to one then show in the other.
     */
    private Playlist playlist;
    private boolean cacheServiceBound;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private static boolean initialFlag = true;

    /**
     * The two pending fields carry a set-as-sound request across the system settings screen and
     * the permission dialog. The type is 1 (ringtone), 2 (notification) or 3 (alarm), and -1 in
     * both means nothing is pending. Every cancel, denial and completion path resets both to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The showingTrackInfo flag and the trackInfo* fields hold the contents of the track-info
     * dialog (id 2). onSaveInstanceState writes them and onCreate reads them back, so the dialog
     * can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is shown. If it is
     * non-null when state is saved, onCreate restores it and uses a zero max age for the playlist
     * load.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last live stream whose info lookup returned the empty sentinel. It is written
     * from a task callback, hence volatile. isNotLastFailedUrl checks it so the same stream is not
     * queried again.
     */
    volatile String lastFailedUrl;
    /**
     * One Toast is reused by showToast, so quick repeated mode toggles replace the visible text
     * instead of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Tint for the transport controls and for mode indicators that are switched on;
     * inactiveTintColor is used for indicators that are off. applyToolbarTheme overwrites both
     * once the theme or the toolbar swatch is known.
     */
    private int activeTintColor = -536870913;
    private int inactiveTintColor = -536870913;
    private CacheObserver trackInfoCache;
    private boolean retainingInstance;
    private boolean playlistExpandable;
    private boolean pendingPlaylistRefresh;
    /**
     * True only between onServiceConnected and onServiceDisconnected or the unbind in onStop.
     */
    private boolean serviceBound = false;

    /**
     * Set as soon as bindService is called. onStart therefore does not bind a second time while
     * the first connection is still pending, and onStop unbinds even before the connection has
     * arrived.
     */
    private boolean serviceBindRequested = false;
    /**
     * Records that the refresh spinner was asked for before the options menu existed;
     * onCreateOptionsMenu shows it once the refresh item is found. The flag is saved across
     * recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh menu item is kept. It is true only when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * These flags gate the context-menu entries when the menu is built and again when an entry is
     * chosen. shareActionEnabled gates the toolbar share action.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, which is the main thread. Dialog work
     * from task callbacks is posted through it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. Whichever of
     * refreshPlaylistAdapter and onServiceConnected first runs with both the service and the
     * playlist present consumes it, and it is reset to -1 so playback starts once.
     */
    private int autoPlayTrackIndex = -1;
    private View trackInfoView;
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheSyncTask;
    private MenuItem refreshMenuItem;

    /**
     * Connection to the playback service. It adopts or supplies the playlist, then starts any
     * auto-play that was waiting for the service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder holds the service through a reference whose get() may return null, which
            // is why the code below checks audioService again.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Refresh first, so the controls show the service's current state even when no
            // playlist is loaded yet.
            refreshPlaybackUi();

            // A track of this playlist that is paused when the screen returns makes the
            // current-time label blink.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already plays this same playlist, its instance is adopted,
                    // so the activity and the service share one current index and one playback
                    // state. For example, track 3 playing in the service stays the current row in
                    // the list.
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Use the service's instance of this playlist
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist, or an empty one, so it gets ours. startIndex 0
                    // and autoplay off keep this hand-over from starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // An explicit auto-play index takes priority over a pending refresh. Both flags
                // are cleared afterwards so neither can start playback a second time.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAtIndex(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    pendingPlaylistRefresh = false;
                } else if (pendingPlaylistRefresh) {
                    playTrackAtIndex(0);
                    pendingPlaylistRefresh = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its last value, so code that checks
            // only for null may still reach the old instance.
            serviceBound = false;
        }
    };

    /**
     * Connection to the audio cache service. It exposes the service for the download, delete and
     * cache-size actions and for cachedFileExists.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // On every connection the shared cache file is selected first, then mergeAndDelete is
            // called with this activity's own file name.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio516360_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The cache-observer reference is dropped along with the binding.
            trackInfoCache = null;
        }
    };

    /**
     * Any state other than MEDIA_MOUNTED, including read-only mounting, counts as unavailable, so
     * setAudioAsSound refuses to run.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Evaluates to "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Stores the pending type and index, then asks the user to grant system write-settings access.
     * OK opens this package's settings page with request code 50, which onActivityResult handles.
     * Cancel, back or the negative button clear the pending pair.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // showConfirmDialog wires this one listener to both buttons, so the negative
                // button lands in the default branch.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev546104.app954999"));
                        // The result comes back to onActivityResult with code 50. That method
                        // re-checks canWrite instead of trusting the result code.
                        startActivityForResult(intent, 50);
                        break;
                    }
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), okListener, cancelListener);
    }

    /**
     * The same click listener serves the positive and the negative button; the listener tells them
     * apart by the which argument. Dismissing without a button fires the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create()
                .show();
    }

    /**
     * Below API 23 (M), write-settings access is granted at install time, so the method reports
     * true without asking.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Starts a background expansion of the playlist. The method builds an empty playlist that
     * carries the current shuffle and repeat modes and stores it in the manager's static slot
     * before startService is called. The resource-array ids and the json file name travel as
     * extras. SAVE_AFTER_EXPANDING is why the PLAYLIST_EXPANDED handler does not save again.
     * Completion or failure arrives as a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev546104.app954999.Audio516360.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio516360_PlaylistManager.class);
        Playlist.PlaylistExpander expander;
        expander = new Playlist.PlaylistExpander(this);
        // Integer.toString(9) yields "9", so the folder is "Audio516360/playlist_9", the same
        // value onCreate uses when it builds the playlist directly.
        expander.folder = "Audio516360/playlist_" + Integer.toString(9);
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleModeOrDefault();
        expander.repeatMode = getRepeatModeOrDefault();
        expander.id = getClass().getName();
        Audio516360_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio516360_track_files);
        intent.putExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio516360_track_titles);
        intent.putExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio516360_track_descriptions);
        intent.putExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio516360_track_types);
        intent.putExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.FILENAME", "Audio516360_playlist.json");
        intent.putExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows the spinner on the refresh item. If the menu does not exist yet, the request is
        // deferred through startProgressWhenReady.
        showRefreshAction();
    }

    /**
     * A textColor of -1 means no swatch colour is known. The active tint is then taken from the
     * toolbar theme's primary text colour, and if that theme attribute does not resolve (resId 0),
     * activeTintColor keeps its previous value.
     */
    private void applyToolbarTheme(int textColor) {
        // Without a given color, resolve the tint colors from the toolbar theme
        if (textColor == -1) {
            int resId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                Context themedContext = ThemeAttrs.wrapContext(this, resId);
                textColor = ThemeAttrs.getPrimaryTextColor(themedContext);
                activeTintColor = textColor;
            }
        } else {
            activeTintColor = textColor;
        }

        // The inactive tint starts equal to the active one and is replaced by the theme's
        // secondary text colour when the toolbar theme resolves.
        inactiveTintColor = activeTintColor;
        int resId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);

        if (resId != 0) {
            Context themedContext = ThemeAttrs.wrapContext(this, resId);
            inactiveTintColor = ThemeAttrs.getSecondaryTextColor(themedContext, activeTintColor);
        }

        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeTintColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeTintColor);
        }

        img = (ImageView) findViewById(R.id.prev);
        if (img != null) {
            img.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.next);
        if (img != null) {
            img.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
        }

        // Both mode indicators get the inactive tint here. updateShuffleIndicator and
        // updateRepeatIndicator switch an indicator to the active tint when its mode is on, so
        // they must run after this method to show the right state.
        img = (ImageView) findViewById(R.id.indicator_shuffle);
        if (img != null) {
            img.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {
            img.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);

        if (tv != null) {
            tv.setTextColor(activeTintColor);
        }
    }

    /**
     * Validates a set-as-sound request in this order: storage mounted, playlist present, index
     * valid, item not a live stream, phone hardware for ringtones. The first failure shows a toast
     * and stops. On success the item, its playlist folder and the RingtoneManager type go to
     * SetRingtoneService, whose outcome comes back as a RINGTONE_SET or ERROR broadcast.
     */
    private void setAudioAsSound(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;

            if (playlist != null) {
                // An index outside the playlist leaves item null and ends in the
                // could-not-get-item toast.
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    // Do not allow live streams to be set as ringtone/notification/alarm sound
                    if (item.type.isLiveStream()) {
                        Toast t = Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeLabel(type)), Toast.LENGTH_LONG);
                        t.show();
                        return;
                    }

                    // Do not allow ringtone if this device is not a phone
                    if (!hasPhoneHardware() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev546104.app954999.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.mivorio.dev546104.app954999.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.mivorio.dev546104.app954999.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast t = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(type)), Toast.LENGTH_LONG);
            t.show();
        }
    }

    /**
     * Maps a RingtoneManager type to its label. Any other value throws, so callers must pass
     * TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private String getRingtoneTypeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
    }

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
    }

    /**
     * loadSavedShuffleMode returns null only when getAudioPreferences returns null. Otherwise it
     * returns the stored name, or SEQUENTIAL when nothing is stored. The playlist and service
     * fallbacks are therefore reached only in that null case.
     */
    private Playlist.ShuffleMode getShuffleModeOrDefault() {
        Playlist.ShuffleMode result = loadSavedShuffleMode();

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    result = audioService.getShuffleMode();
                } else {
                    result = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return result;
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                // SHUFFLE only changes the tint and keeps whatever drawable is already set.
                case SHUFFLE: {
                    ib.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, saves the mode name
     * and optionally shows a toast. When both references point to one instance, the hasSameOrder
     * check stops it from being shuffled a second time. A second shuffle would break the order the
     * local list has just taken.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist pl = null;

        if (audioService != null) {
            pl = audioService.getPlaylist();
        }

        if (pl != null) {
            pl.shuffleMode = mode;

            // Without a local playlist, the service's copy is shuffled unconditionally.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !pl.hasSameOrder(playlist) : true)) {
                pl.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getAudioPreferences();

        if (prefs != null) {
            SharedPreferences.Editor prefEditor = prefs.edit();

            if (prefEditor != null) {
                prefEditor.putString(PLAYLIST_MODE_KEY, mode.name());
                // commit writes synchronously on the calling thread and returns whether the write
                // succeeded.
                prefEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Same lookup order as getShuffleModeOrDefault, with OFF as the default stored value.
     */
    private Playlist.RepeatMode getRepeatModeOrDefault() {
        Playlist.RepeatMode result = loadSavedRepeatMode();

        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    result = audioService.getRepeatMode();
                } else {
                    result = Playlist.RepeatMode.OFF;
                }
            }
        }

        return result;
    }

    /**
     * Picks the drawable and tint for the repeat indicator: repeat-one for ONE_TRACK, plain repeat
     * for the other modes, and the active tint only when repeat is on.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {
            switch (mode) {
                case OFF: {
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    img.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The SRC_IN filter on the next line replaces this one, so the indicator ends
                    // up drawn in activeTintColor.
                    img.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    img.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * The service is updated before the local playlist; the two may be the same instance after
     * onServiceConnected.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getAudioPreferences();

        if (prefs != null) {
            SharedPreferences.Editor prefEditor = prefs.edit();

            if (prefEditor != null) {
                prefEditor.putString(REPEAT_MODE_KEY, mode.name());
                prefEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Redraws both indicators from the preference-backed modes, not from the playlist's own
     * fields.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleModeOrDefault());
        updateRepeatIndicator(getRepeatModeOrDefault());
    }

    /**
     * Empty or null messages are ignored. One Toast object is created lazily and reused, with its
     * text replaced before each show.
     */
    private void showToast(String msg) {
        if (msg == null || msg.length() <= 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(msg);
            toast.show();
        }
    }

    /**
     * The adapter is created once and then only given the new playlist, and the saved scroll
     * position is restored. With a bound service, a pending auto-play starts only when the service
     * is stopped, or is paused on a different playlist. A track of this playlist that is playing
     * or paused is therefore not interrupted. The auto-play index is cleared whether or not it
     * played.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio516360));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                Playlist pl = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(pl);

                // Playback starts when the service is stopped, or when it is paused on a different
                // playlist.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAtIndex(autoPlayTrackIndex);
                }

                autoPlayTrackIndex = -1;
            } else if (pendingPlaylistRefresh) {
                Playlist pl = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(pl);

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAtIndex(0);
                }
            } else {
                // With neither an auto-play index nor a pending refresh there is nothing to start,
                // and the flags below are left untouched.
                return;
            }

            pendingPlaylistRefresh = false;
        }
    }

    /**
     * valueOf throws IllegalArgumentException when the stored name is not a RepeatMode constant.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getAudioPreferences();
        Playlist.RepeatMode result = null;

        if (prefs != null) {
            String modeName = prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(modeName);
        }

        return result;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getAudioPreferences();
        Playlist.ShuffleMode result = null;

        if (prefs != null) {
            String modeName = prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(modeName);
        }

        return result;
    }

    /**
     * Reads the "listIndex" entry that saveListScrollPosition writes to this activity's private
     * preferences; it defaults to 0 when nothing is saved yet.
     */
    private void restoreListScrollPosition() {
        SharedPreferences prefs = getPreferences(0);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, together with the playlist's playback state name and
     * current index. NO_POSITION (-1), which the layout manager reports when no row is fully
     * visible, is stored as 0. For example, a list scrolled so that row 7 is the first complete
     * row stores listIndex 7.
     */
    private void saveListScrollPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(0);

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

    /**
     * The ownership test used throughout: the service's state is mirrored on this screen only when
     * the service's playlist is the same as this activity's.
     */
    private boolean isPlayingPlaylist() {
        if (audioService != null && playlist != null) {
            return playlist.isSameAs(audioService.getPlaylist());
        }

        return false;
    }

    /**
     * Re-syncs all playback widgets with the service. The seek bar is looked up again on each call
     * because onStop nulls it. When this playlist owns the service, the method sets the seek
     * range, the position, both time labels, the title, the play/pause buttons and a user-seek
     * listener. Otherwise every widget is reset to 0:00 and no_track, the blink stops and the list
     * is redrawn.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when there is none yet or it shows no_track. An
                    // error message or the blank stopped-state title therefore stays in place.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getPosition();
                    String position = "0:00";

                    // A position of -1 means the service has none. The bar and the label then show
                    // zero.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        position = TimeFormat.format(pos);
                    } else {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText(position);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");

                    // progressUpdater re-posts itself every 1000 ms while playback continues, so
                    // this starts the periodic updates.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000); // Update progress every second
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on every refresh. Only drags by the user seek the
                // service, and only while this playlist owns it. The label follows the drag either
                // way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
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
                // This branch needs recyclerView to be set, which onCreate does before any
                // refresh.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                resetBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Shows exactly one of play or pause. Playing is forced to false unless this playlist owns the
     * service, so another screen's playback never shows a pause button here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTrackTitleText(String title) {
        // Stored before the view is touched, so the text survives in the saved state even while
        // the view cannot be found.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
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

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Asks the manager to load the saved playlist json, accepting a file no older than maxAge
     * milliseconds. onCreate passes 86,400,000 (24 hours), or 0 when a track-info dialog is being
     * restored. The reply is a PLAYLIST_LOADED broadcast, or PLAYLIST_NOT_LOADED, which starts an
     * expansion.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("net.mivorio.dev546104.app954999.Audio516360.PlaylistManager.action.LOAD", null,
                this, Audio516360_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.FILENAME", "Audio516360_playlist.json");
        intent.putExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Moves the playlist cursor, hands the playlist to the service and sends a play intent
     * carrying the index. The item is looked up through the adapter, so the index must be a valid
     * adapter position or nothing is sent. If the service is not bound yet, it binds with the same
     * intent, and onServiceConnected refreshes the screen once the connection arrives.
     */
    private void playTrackAtIndex(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("net.mivorio.dev546104.app954999.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Nulling the cached view makes refreshPlaybackUi treat the title as unset and show
            // the service's now-playing text.
            trackTitleView = null;

            if (serviceBound == false) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    // Handle resource selection
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        // Start playing
        playTrackAtIndex(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 info) and
     * the item id carries the list position. onContextItemSelected decodes both. The info entry is
     * added only when the item exists, and the ringtone entry only on devices with phone hardware.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasPhoneHardware()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio516360_activity_title);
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

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is decided by the shared static checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Each tick flips the current-time label between visible and invisible. blinkVisible starts
     * false, so the first tick hides the label. resetBlink stops the timer and makes the label
     * visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reads the service position into the bar and the label. It re-posts itself 1000 ms later only
     * while the service is playing, so the chain ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();

                    // A -1 position is passed to setProgress, which clamps it to 0, and the label
                    // shows 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormat.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000); // Update progress every second
                    }
                }
            }
        }
    };

    /**
     * Stops blinking and leaves the label visible. If the label has not been found yet, the timer
     * is left running.
     */
    private void resetBlink() {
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

    /**
     * Request code 50 is the write-settings screen started by requestWriteSettingsPermission. The
     * grant is re-checked with canWriteSettings, and on success the flow continues to the
     * storage-permission step for the same type and index.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionAndSet(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    // Menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is pinned to the action bar when enabled and removed otherwise. The
        // refresh item is kept only when needRefreshAction is set, and its spinner is shown now if
        // it was requested before the menu existed. The parent's overload runs last with a false
        // flag.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem mi = menu.findItem(R.id.share);
            if (mi != null) {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (mi != null) {
                    mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    mi.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Refresh saves the scroll position before expanding, so refreshPlaylistAdapter can restore it
     * when the PLAYLIST_EXPANDED broadcast arrives. The shuffle entries leave handled false, so
     * the parent's handler also runs for them. The repeat entries count as handled only when a
     * playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();

        switch (itemId) {
            case R.id.refresh: {
                saveListScrollPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
            }

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.share: {
                // The share text comes from the service's track when it has one: the now-playing
                // title wrapped in listening_to, then the item's web URL after a space. Without a
                // service track it comes from the playlist's current item. If the text is still
                // empty, a listening_to string naming the app colour label is used.
                String text = "";

                // Include the stream URL
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem item2 = audioService.getCurrentItem();

                    if (item2 != null && item2.hasWebUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (text.length() == 0) { // Fallback string
                    text = getString(R.string.listening_to,
                            AppColors.getLabel(this, defaultAppColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Runs each time the menu opens and checks the submenu entry that matches the
     * preference-backed shuffle and repeat modes, so the checks follow toggles made with the
     * indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set shuffle mode
        MenuItem mi = menu.findItem(R.id.shuffle_mode);

        if (mi != null) {
            SubMenu sm = mi.getSubMenu();

            if (sm != null) {
                Playlist.ShuffleMode mode = getShuffleModeOrDefault();
                int checkItemId = (mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                mi = sm.findItem(checkItemId);

                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        // Update repeat modes
        mi = menu.findItem(R.id.repeat_mode);

        if (mi != null) {
            SubMenu sm = mi.getSubMenu();

            if (sm != null) {
                Playlist.RepeatMode mode = getRepeatModeOrDefault();
                int checkItemId;

                // The default branch maps any unexpected mode to the off entry.
                switch (mode) {
                    case OFF: {
                        checkItemId = R.id.repeat_mode_off;
                        break;
                    }

                    case ONE_TRACK: {
                        checkItemId = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS: {
                        checkItemId = R.id.repeat_mode_all;
                        break;
                    }

                    default:
                        checkItemId = R.id.repeat_mode_off;
                        break;
                }

                mi = sm.findItem(checkItemId);

                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Play hands the playlist to the service and sends a play intent with the playlist's current
     * index, or 0 when there is no playlist, and player type 0. Pause and stop go straight to the
     * service. Previous and next go to the service only when it is playing this playlist;
     * otherwise they move the local cursor and redraw the list. The shuffle indicator toggles
     * between two modes. The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        final int theViewId = v.getId();

        if (theViewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("net.mivorio.dev546104.app954999.extra.TRACK_INDEX", playlist != null ?
                        playlist.getCurrentIndex() : 0);
                intent.putExtra("net.mivorio.dev546104.app954999.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (theViewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (theViewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (theViewId == R.id.prev) {
            // Without ownership the service is left alone and only the highlighted row moves, so a
            // later press of play starts from that row.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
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
        } else if (theViewId == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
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
        } else if (theViewId == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = getShuffleModeOrDefault();

            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (theViewId == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatModeOrDefault();

            // Each case moves to the next mode in the cycle and shows a toast naming it.
            switch (mode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                }

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item id carries the list position and the group id carries the action, as set
        // up in onCreateItemContextMenu.
        int position = item.getItemId();

        // A -1 item id carries no position, so the parent handles the item.
        if (position != -1) {
            int groupId = item.getGroupId();

            switch (groupId) {
                case 1: { // Set as ringtone
                    if (ringtoneMenuEnabled) {
                        // Without write-settings access, the request first goes through the system
                        // settings screen; onActivityResult then continues with
                        // requestStoragePermissionAndSet. The group number is reused as the
                        // permission type.
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }

                    break;
                }

                case 2: { // Set as notification sound
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }

                    break;
                }

                case 3: { // Set as alarm
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }

                    break;
                }

                case 4: { // Share
                    if (shareMenuEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);

                            if (audioItem != null) {
                                // The text is built as for the toolbar share, but from the
                                // long-pressed row instead of the current track.
                                String text = buildNowPlayingText(audioItem);

                                if (text.length() == 0) { // Fallback string
                                    text = getString(R.string.listening_to,
                                            AppColors.getLabel(this, defaultAppColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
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

                case 6: { // Get info
                    if (playlist != null) {
                        AudioItem tempItem = playlist.getItem(position);

                        if (tempItem != null) {
                            // The item is stored before showDialog(3), because onPrepareDialog for
                            // that dialog reads pendingTrackInfoItem to choose and start the info
                            // task.
                            pendingTrackInfoItem = tempItem;
                            showDialog(3);
                        }
                    }

                    break;
                }

                // Downloads a track and plays it when the download finishes. The play intent
                // carries the index, player type, playlist id, the manager's action prefix, the
                // title and a nested PendingIntent that reloads the playlist json. It is wrapped
                // in a PendingIntent for the cache service to fire later. Each PendingIntent gets
                // a fresh IdGenerator request code, because PendingIntents that differ only in
                // extras would otherwise be treated as the same one.
                case 11: { // Download and play
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);

                        // Only cacheable items that are not live streams can be downloaded.
                        if (item1 != null && item1.isCacheable() && !item1.type.isLiveStream()) {
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = item1.title;
                            Intent playIntent = new Intent("net.mivorio.dev546104.app954999.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra("net.mivorio.dev546104.app954999.extra.TRACK_INDEX", position);
                            playIntent.putExtra("net.mivorio.dev546104.app954999.extra.PLAYER_TYPE", 0);

                            if (currentPlaylist != null) {
                                playIntent.putExtra("net.mivorio.dev546104.app954999.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }

                            playIntent.putExtra("net.mivorio.dev546104.app954999.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio516360_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("net.mivorio.dev546104.app954999.extra.TITLE", title);
                            }

                            Intent playlistIntent = Audio516360_PlaylistManager.createLoadIntent(this,
                                    "Audio516360_playlist.json");
                            playIntent.putExtra("net.mivorio.dev546104.app954999.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));
                            PendingIntent intent = PendingIntent.getService(this, requestCode,
                                    playIntent, 0);

                            if (intent != null) {
                                // A bound cache service is called directly. Otherwise the cache
                                // service is started with a DOWNLOAD intent carrying the same
                                // PendingIntent and AUTOPLAY true.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadWithOptions(item1.uri,
                                            false, true, intent);
                                } else {
                                    Intent cacheIntent = new Intent("net.mivorio.dev546104.app954999.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("net.mivorio.dev546104.app954999.extra.FROM_URI", item1.uri);
                                    cacheIntent.putExtra("net.mivorio.dev546104.app954999.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("net.mivorio.dev546104.app954999.extra.AUTOPLAY_INTENT", intent);
                                    startService(cacheIntent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    break;
                }

                case 12: { // Download only
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);

                        if (item2 != null && item2.isCacheable() && !item2.type.isLiveStream()) {
                            // Same routing as download-and-play, but AUTOPLAY is false and no
                            // PendingIntent is passed.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(item2.uri);
                            } else {
                                Intent cacheIntent = new Intent("net.mivorio.dev546104.app954999.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("net.mivorio.dev546104.app954999.extra.FROM_URI", item2.uri);
                                cacheIntent.putExtra("net.mivorio.dev546104.app954999.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }

                    break;
                }

                case 13: { // Cancel download
                    // Cancelling needs a bound cache service; without one the entry does nothing.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item3 = playlist.getItem(position);

                        if (item3 != null) {
                            audioCacheService.cancelDownload(item3.uri);
                        }
                    }

                    break;
                }

                case 14:
                case 15: { // Play
                    playTrackAtIndex(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case 16: { // Pause
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when the row is the current track of the
                        // playlist the service is playing; a click on any other row is ignored.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }

                    break;
                }

                case 17: { // Stop
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }

                    break;
                }

                case 18: { // Remove from cache
                    if (audioService != null && playlist != null) {
                        boolean updateAdapter = false;

                        // When the row is the track being played, the service first seeks to 0. In
                        // both branches the cache record's size is set to 0 and the list is
                        // redrawn; without a bound cache service the current-track branch still
                        // redraws.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(position), 0);
                            }

                            updateAdapter = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(position), 0);
                            updateAdapter = true;
                        }

                        if (updateAdapter) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                }

                case 19: { // Delete
                    if (playlist != null) {
                        AudioItem item4 = playlist.getItem(position);

                        if (item4 != null) {
                            // Without a bound cache service, deletion goes through a DELETE intent
                            // to the cache service.
                            if (audioCacheService == null) {
                                Intent cacheIntent = new Intent("net.mivorio.dev546104.app954999.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("net.mivorio.dev546104.app954999.extra.FROM_URI", item4.uri);
                                startService(cacheIntent);
                            } else {
                                audioCacheService.deleteCachedFile(item4.uri);
                            }
                        }
                    }

                    break;
                }

                default:
                    return super.onContextItemSelected(item);

            }
        } else {
            return super.onContextItemSelected(item);
        }

        // Every recognised group reports the item as handled, even when its flag is off or its
        // preconditions fail.
        return true;
    }

    /**
     * Order matters here. The controls stub is inflated and the buttons wired before any refresh
     * looks them up. The recycler view and its layout manager must exist before
     * refreshPlaylistAdapter runs below. The saved state is read before the playlist source is
     * chosen, because the restore flags change the load's max age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio516360_activity_title);
        ViewStub otherView = (ViewStub) findViewById(R.id.music_controls);

        if (otherView != null) {
            otherView.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id declared in its own layout
            // instead of being given a new one.
            otherView.setInflatedId(-1);
            View inflated = otherView.inflate();

            if (inflated == null) {
                otherView.setVisibility(View.GONE);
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

        ImageButton ib = (ImageButton) findViewById(R.id.prev);

        if (ib != null) {
            ib.setOnClickListener(this);
        }

        ib = (ImageButton) findViewById(R.id.next);

        if (ib != null) {
            ib.setOnClickListener(this);
        }

        ib = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (ib != null) {
            ib.setOnClickListener(this);
        }

        ib = (ImageButton) findViewById(R.id.indicator_repeat);

        if (ib != null) {
            ib.setOnClickListener(this);
        }

        // Setup RecyclerView and a layout manager
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The colour is resolved only if it has not been set yet.
        if (defaultAppColor == -1) {
            defaultAppColor = AppColors.getColor(this);
        }

        // Becomes true when a track-info dialog or fetch was in progress before recreation; the
        // playlist load below then uses a zero max age.
        boolean restoreGetTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoreGetTrackInfo = showingTrackInfo;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackInfoItem != null) {
                restoreGetTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // The restored title is shown at once, before the service reconnects.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {
            // The index is read once per creation; only the two auto-play paths consume it.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingPlaylistRefresh = false; // Reset flag

        // When the manager is idle, an expandable playlist is loaded from json and a fixed one is
        // built at once from the resource arrays. When the manager is busy, its broadcast will
        // deliver the playlist later, so only the refresh-action state is settled here.
        if (!Audio516360_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio516360_track_types,
                    R.array.Audio516360_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, so a saved playlist up to a day old is
                // accepted. While track info is being restored, 0 is passed instead.
                startPlaylistLoad(!showingTrackInfo && !restoreGetTrackInfo ?
                        24 * 60 * 60 * 1000L : 0);
            } else {
                // Builds the same folder and resources as expandPlaylist, but adds the tracks in
                // this thread instead of through the manager.
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.folder = "Audio516360/playlist_" + Integer.toString(9);
                pe = pe.addTracks(this,
                        R.array.Audio516360_track_files,
                        R.array.Audio516360_track_titles,
                        R.array.Audio516360_track_descriptions,
                        R.array.Audio516360_track_types);
                pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
                pe.shuffleMode = getShuffleModeOrDefault();
                pe.repeatMode = getRepeatModeOrDefault();
                pe.id = getClass().getName();
                playlist = pe.build();
                // On a fresh instance audioService is still null, because binding starts in
                // onStart. refreshPlaylistAdapter therefore leaves autoPlayTrackIndex for
                // onServiceConnected to consume.
                refreshPlaylistAdapter();
            }
        } else {
            // Playlist expansion or loading in progress
            if (savedInstanceState == null) {
                // Recomputed only on a first launch; after recreation both flags came from the
                // saved bundle.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio516360_track_types,
                        R.array.Audio516360_track_files);
                needRefreshAction = playlistExpandable;
            }

            // During an expansion the spinner is requested at once, and deferred until the menu
            // exists.
            if (Audio516360_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Routes the hardware volume keys to the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAdInto(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdOptions.AdPosition.CONTENT);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            // Records the current display rotation in displayRotation.
            displayRotation = display.getRotation();
        }

        // Apply theme colors until the toolbar swatch is ready
        applyToolbarTheme(-1);
    }

    /**
     * Supplies the layout that the base class installs.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Loads the content ad into the same container as onCreate after the parent's delayed-ad
     * handling.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAdInto(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdOptions.AdPosition.CONTENT);
    }

    /**
     * The track-info scroll offset is read from the live dialog view only while that dialog is
     * showing; otherwise no scroll entry is written. The item being fetched is saved only when one
     * exists.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Save dialog state
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);

            if (trackInfoScrollView != null) {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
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
     * Dialog 2 shows the track info; its inflated view is kept in trackInfoView so onPrepareDialog
     * and onSaveInstanceState can reach it. Dialog 3 is an indeterminate progress dialog shown
     * while info is fetched. Closing dialog 2 by OK or cancel clears showingTrackInfo so it is not
     * restored.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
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
            }

            case 3: {
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog stops the running task and removes the managed
                // dialog, so the next showDialog(3) creates a new one. If no task is set,
                // cancelling only dismisses it.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Runs before each show of a managed dialog. For 2 it fills the info sections from the
     * trackInfo* fields. For 3 it starts the background lookup that will later replace the
     * progress dialog with dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // The title falls back to track_has_no_title. Each of the artist, album, year,
                // stream and description sections hides its heading, divider and text when its
                // value is null or empty.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (tv != null) {
                        tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            // The saved scroll offset is posted so it is applied after the view
                            // has been laid out.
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
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            }
            // Live streams get a stream-info task, unless their URL failed last time, in which
            // case the dialog opens at once with empty info. Asset items are opened from the APK
            // assets, and other items get a remote info task. With no item, an error task is
            // posted that closes the progress dialog and shows a toast.
            case 3: {
                AudioItem infoItem = pendingTrackInfoItem;

                if (infoItem != null) {
                    if (infoItem.type.isLiveStream()) {
                        if (isNotLastFailedUrl(infoItem.uri)) {
                            pendingTrackInfoItem = infoItem;
                            AudioItemResultListener listener = new AudioItemResultListener(this, infoItem);
                            StreamInfoTask sit = new StreamInfoTask(listener);
                            trackInfoTask = sit;
                            sit.execute(infoItem.uri);
                        } else {
                            showTrackInfoDialog(infoItem, StreamInfo.empty());
                        }
                        // The live-stream path ends here because its listener type differs from
                        // the TrackInfoLoadedHandler used below.
                        return;
                    }

                    pendingTrackInfoItem = infoItem;
                    TrackInfoLoadedHandler listener = new TrackInfoLoadedHandler(this, infoItem);

                    if (infoItem.isAsset()) {
                        AssetInfoTask ait = new AssetInfoTask(listener);
                        trackInfoTask = ait;

                        try {
                            String assetName = infoItem.uri;
                            String fileFolder = playlist.folder;

                            // Asset paths are relative to the playlist folder. For example, folder
                            // "Audio516360/playlist_9" and uri "a.mp3" give
                            // "Audio516360/playlist_9/a.mp3".
                            if (fileFolder != null && !"".equals(fileFolder)) {
                                assetName = fileFolder + "/" + assetName;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(assetName);
                            ait.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new ShowTrackDialogTask(this, infoItem));
                            }
                        }
                    } else {
                        RemoteInfoTask rit = new RemoteInfoTask(listener);
                        trackInfoTask = rit;
                        rit.execute(infoItem.uri);
                    }
                } else if (handler != null) {
                    handler.post(new TrackInfoErrorTask(this));
                }

                break;
            }
        }
    }

    /**
     * Builds "Title (Album, Artist, Year)" using only the parts that are present, then appends any
     * web URL after a space. For example, title "Song", no album, artist "Band", year "1999" gives
     * "Song (Band, 1999)". An item without a title uses its URI alone, and a null item uses an
     * empty string. The result is always passed through the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String title = "";

        if (item != null) {
            String t = item.title;
            boolean noTitle = (t == null || t.length() <= 0);

            if (!noTitle) {
                String album = item.album;
                String artist = item.artist;
                String date = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasDate = (date != null && date.length() > 0);

                // Append album, artist, and year
                if (hasAlbum || hasArtist || hasDate) {
                    // The separator logic puts ", " only between present parts, so no stray commas
                    // appear when fields are missing.
                    t = t + " (";

                    if (hasAlbum) {
                        t = t + album;

                        if (hasArtist) {
                            t = t + ", " + artist;
                        }

                        if (hasDate) {
                            t = t + ", " + date;
                        }
                    } else if (hasArtist) {
                        t = t + artist;

                        if (hasDate) {
                            t = t + ", " + date;
                        }
                    } else if (hasDate) {
                        t = t + date;
                    }

                    t = t + ")";
                }

                title = t;

                if (item.hasWebUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                // An item without a title still shares something: its URI.
                title = item.uri;
            }
        }

        return getString(R.string.listening_to, title);
    }

    /**
     * Second stage of the set-as-sound chain. Type 1, 2 or 3 doubles as the permission request
     * code. When storage access is already granted, the matching sound type is set at once and the
     * pending pair is cleared. Otherwise a rationale dialog may be shown first, and
     * onRequestPermissionsResult finishes the job using the pending index.
     */
    private void requestStoragePermissionAndSet(int type, int position) {
        pendingPermissionType = type;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The request code is pendingPermissionType, the same type value
                                // stored on entry, so onRequestPermissionsResult can map it back.
                                ActivityCompat.requestPermissions(Audio516360.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            }
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;

                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), okListener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission has already been granted
            switch (type) {
                // Types 1 to 3 map to ringtone, notification and alarm; any other value does
                // nothing but still clears the pending pair.
                case 1:
                    setAudioAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAudioAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAudioAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Request codes 1 to 3 are the pending types. A grant sets the sound for pendingTrackIndex. A
     * denial, or an empty result array (which the framework delivers when the request is
     * interrupted), does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending pair is cleared whatever the result, including unknown codes handled by the
        // parent.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * A null URL counts as failed, so the stream lookup is skipped for it.
     */
    private boolean isNotLastFailedUrl(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * Needs a bound cache service and a non-empty name; it then checks that the file at the
     * service's resolved path exists on disk.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getItemPath(path)).exists();
    }

    /**
     * Receives live-stream lookups. An empty-sentinel result records the item's URL as failed, so
     * the next request for it skips the network. The info dialog is then shown with whatever was
     * returned. If the item reference has been cleared, the progress dialog is closed and a toast
     * is shown.
     */
    private final class AudioItemResultListener implements TrackInfoTask.Listener {
        private final WeakReference<Audio516360> activityRef;
        private final WeakReference<AudioItem> itemRef;

        AudioItemResultListener(Audio516360 activity, AudioItem item) {
            super();
            activityRef = new WeakReference<Audio516360>(activity);
            itemRef = new WeakReference<AudioItem>(item);
        }

        public void onStreamInfo(StreamInfo result) {
            Audio516360 activity = activityRef.get();
            AudioItem it = itemRef.get();

            if (activity != null) {
                if (it != null) {
                    // Compared by reference with the shared empty sentinel, not by contents.
                    if (result == StreamInfo.empty()) {
                        activity.lastFailedUrl = it.uri;
                    }
                    if (result instanceof StreamInfo) {
                        showTrackInfoDialog(it, result);
                    }
                } else {
                    removeDialog(3);
                    Toast.makeText(activity, R.string.item_does_not_exist, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Posted when the progress dialog is prepared without an item; it closes that dialog and
     * reports that no info could be fetched.
     */
    private final class TrackInfoErrorTask implements Runnable {
        private final WeakReference<Audio516360> activityRef;

        TrackInfoErrorTask(Audio516360 activity) {
            super();
            activityRef = new WeakReference<Audio516360>(activity);
        }

        public void run() {
            Audio516360 activity = activityRef.get();

            if (activity != null) {
                activity.removeDialog(3);
                Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Shows the info dialog with the empty sentinel, which fills it from the item's own title and
     * description only.
     */
    private final class ShowTrackDialogTask implements Runnable {
        private final WeakReference<Audio516360> activityRef;
        private final WeakReference<AudioItem> itemRef;

        ShowTrackDialogTask(Audio516360 activity, AudioItem item) {
            super();
            activityRef = new WeakReference<Audio516360>(activity);
            itemRef = new WeakReference<AudioItem>(item);
        }

        public void run() {
            Audio516360 activity = activityRef.get();
            AudioItem it = itemRef.get();

            if (activity != null) {
                if (it != null) {
                    activity.showTrackInfoDialog(it, StreamInfo.empty());
                } else {
                    activity.removeDialog(3);
                    Toast.makeText(activity, R.string.item_does_not_exist, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Receives asset and remote lookups. Clearing the task and the pending item first stops a
     * later save from restoring a finished fetch.
     */
    private final class TrackInfoLoadedHandler implements TrackInfoTask.Listener {
        private final WeakReference<Audio516360> activityRef;
        private final WeakReference<AudioItem> itemRef;

        TrackInfoLoadedHandler(Audio516360 activity, AudioItem item) {
            super();
            activityRef = new WeakReference<Audio516360>(activity);
            itemRef = new WeakReference<AudioItem>(item);
        }

        public void onStreamInfo(StreamInfo result) {
            Audio516360 activity = activityRef.get();
            AudioItem it = itemRef.get();

            if (activity != null) {
                activity.trackInfoTask = null;
                activity.pendingTrackInfoItem = null;

                if (result instanceof StreamInfo) {
                    showTrackInfoDialog(it, result);
                } else {
                    // A result that is not a StreamInfo, including null, falls back to the
                    // item-only dialog through the handler.
                    handler.post(new ShowTrackDialogTask(activity, it));
                }
            }
        }
    }

    /**
     * Saves the scroll position and the playback index and state whenever the screen leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListScrollPosition();
        // Paired with onRetainCustomNonConfigurationInstance, which sets the flag to true.
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Reads the player-type preference into playerType. It binds the playback service with a START
     * intent and player type 0 unless a binding exists or is pending, and registers each of the
     * three local receivers once. The final refresh paints the controls from whatever service
     * state is available.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent service = new Intent("net.mivorio.dev546104.app954999.audio.action.START",
                    null, this, AudioService.class);
            service.putExtra("net.mivorio.dev546104.app954999.extra.PLAYER_TYPE", 0);
            bindService(service, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev546104.app954999.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev546104.app954999.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev546104.app954999.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev546104.app954999.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev546104.app954999.broadcast.ERROR");
            // Each filter also requires CATEGORY_DEFAULT.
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
            IntentFilter filter = new IntentFilter("net.mivorio.dev546104.app954999.Audio516360.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev546104.app954999.Audio516360.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev546104.app954999.Audio516360.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev546104.app954999.Audio516360.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev546104.app954999.Audio516360.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, and cancels
     * the cache sync. It then unbinds, unregisters all three receivers and drops the cached views.
     * refreshPlaybackUi and the setters look them up again after the next onStart.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio516360_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbound if connected or still binding. Both flags are reset so onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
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
        // Clearing the spinner also clears the deferred request, so a stale spinner is not shown
        // when the menu is rebuilt.
        hideRefreshAction();
    }

    /**
     * The playlist must be stored in the manager's static slot before the SAVE intent is sent. The
     * manager writes it to the same json file that startPlaylistLoad reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev546104.app954999.Audio516360.PlaylistManager.action.SAVE", null,
                this, Audio516360_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.FILENAME", "Audio516360_playlist.json");
        Audio516360_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Runs only for expandable playlists. The manager's recorded status decides the next step:
        // an EXPANDED status starts a new expansion, and SAVED reloads the json with the 24-hour
        // max age. Any other status leaves the playlist as it is.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio516360_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change; onPause clears
        // the mark.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels any running info lookup and drops the service reference before the parent's
     * teardown.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int toolbarTextColor) {
        // Update toolbar color
        if (toolbarColor != -1) {
            // A colour of -1 means the swatch has no background colour, so the controls keep their
            // current background.
            this.toolbarColor = toolbarColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        // The text colour is passed on even when it is -1, in which case the tints come from the
        // toolbar theme again.
        applyToolbarTheme(toolbarTextColor);
    }

    /**
     * Swaps the refresh item for the progress layout. When the menu has not been built, the
     * request is kept in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        startProgressWhenReady = false;
    }

    /**
     * Can be called from task callbacks, so the dialog work is posted to the main thread. There
     * the progress dialog is removed, the title and stream statistics are composed and dialog 2 is
     * shown. With the empty sentinel or null, the title is the item's title and the stream section
     * is empty. With real data, a non-empty song title is added after a blank line, followed by
     * status, listener counts, peak, maximum and bitrate lines.
     */
    private void showTrackInfoDialog(final AudioItem item, final StreamInfo streamInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    trackInfoShoutcast = "";

                    if (streamInfo == null || streamInfo == StreamInfo.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        final String endl = System.getProperty("line.separator");
                        boolean hasServerName = streamInfo.getSongTitle().length() > 0;
                        String title = item.title;

                        if (hasServerName) {
                            title += endl + endl + streamInfo.getSongTitle();
                        }

                        trackInfoTitle = title;
                        // A non-zero status is shown as online and 0 as offline. The current and
                        // unique listener counts fill one format string.
                        trackInfoShoutcast += getString(
                                streamInfo.status != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline
                        ) + endl;
                        trackInfoShoutcast += getString(
                                R.string.metadata_current_listeners,
                                streamInfo.currentListeners,
                                streamInfo.uniqueListeners) +
                                endl;
                        trackInfoShoutcast += getString(
                                R.string.metadata_peak_listeners,
                                streamInfo.peakListeners) +
                                endl;
                        trackInfoShoutcast += getString(
                                R.string.metadata_max_listeners,
                                streamInfo.maxListeners) +
                                endl;
                        trackInfoShoutcast += getString(
                                R.string.metadata_bitrate,
                                streamInfo.bitrate);
                    }

                    // Artist, album and year are blanked, so those sections are hidden in
                    // onPrepareDialog. The scroll offset is reset so a new dialog opens at the
                    // top.
                    trackInfoArtist = trackInfoAlbum = trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNotLastFailedUrl(item.uri);
                }
            });
        }
    }

    /**
     * A missing TelephonyManager counts as phone hardware. Otherwise PHONE_TYPE_NONE means the
     * device has no phone radio.
     */
    private boolean hasPhoneHardware() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Hand the fresh playlist to the audio service, keeping its current track when possible
    private void syncServicePlaylist(Playlist fresh) {
        // If the service holds no playlist, the fresh one is handed over as it is. If the
        // service's playlist matches ours, only the playback state is copied. If it is some other
        // playlist that is not the same as fresh, the method returns and the service keeps its
        // own. Otherwise the current track's index is recovered in fresh before the hand-over.
        if (audioService != null && fresh != null) {
            Playlist old = audioService.getPlaylist();

            if (old != null) {
                Playlist.prepare();

                if (!old.matches(playlist)) {
                    if (!old.isSameAs(fresh)) {
                        return;
                    }

                    // Get index of old item
                    int currentIndex = old.getCurrentIndex();

                    // The old index is kept only if it still points at the item the service is
                    // playing. Otherwise fresh is searched for that item, first by identity and
                    // then by URI. For example, a playing item at old index 4 that moved to index
                    // 2 in fresh is found at 2.
                    if (currentIndex == -1 || !
                            AudioItem.areSame(
                                    old.getItem(currentIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            currentIndex = fresh.indexOf(currentItem);

                            if (currentIndex == -1) {
                                currentIndex = fresh.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An index of -1 or out of range leaves fresh's own current index unchanged.
                    if (fresh.isValidIndex(currentIndex)) {
                        fresh.setCurrentIndex(currentIndex);
                    }
                }

                // The fresh playlist inherits the service's current state, so list rows show the
                // right playing or paused marks.
                fresh.playbackState = audioService.getState(); // Update current state
            }

            audioService.setPlaylist(fresh);
            audioService.startIndex = 0;
        }
    }

    // Handlers
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Mirrors service broadcasts in the controls. Preparing shows the new title, the pause
         * button and zero time. Playing runs a full refresh. Paused starts the blink. Stopped
         * zeroes the bar and blanks the title unless it shows no_track. After any state change the
         * list is redrawn.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only allow events from audio service that this instance owns
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("net.mivorio.dev546104.app954999.broadcast.STATE_CHANGED".equals(action)) {
                String extra = intent.getStringExtra("net.mivorio.dev546104.app954999.extra.STATE");
                intent.getIntExtra("net.mivorio.dev546104.app954999.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(extra);

                if (AudioService.PlaybackState.Preparing == state) {
                    if (audioService != null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    updatePlayPauseButtons(true);
                    resetBlink();

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText("0:00");
                } else if (AudioService.PlaybackState.Playing == state) {
                    // A full refresh sets the new duration and restarts the one-second progress
                    // updates.
                    refreshPlaybackUi();
                    updatePlayPauseButtons(true);
                    resetBlink();
                } else if (AudioService.PlaybackState.Paused == state) {
                    updatePlayPauseButtons(false);
                    startBlink();
                } else if (AudioService.PlaybackState.Stopped == state) {
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    resetBlink();

                    // A blank title, rather than no_track, shows that a track was loaded and then
                    // stopped.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText("");
                    }
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev546104.app954999.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position is applied only while the seek bar reference is set, which is
                // between onStart and onStop.
                if (seekBar != null) {
                    int progress = intent.getIntExtra("net.mivorio.dev546104.app954999.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormat.format(progress));
                }
            } else if ("net.mivorio.dev546104.app954999.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A missing or empty text shows no_track. While the service is stopped, a
                // non-empty text is blanked unless the title currently shows no_track.
                String title = intent.getStringExtra("net.mivorio.dev546104.app954999.extra.NOW_PLAYING_TEXT");

                if (title != null && title.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        // Do not show text in stopped state
                        title = "";
                    }
                } else {
                    title = getString(R.string.no_track);
                }

                setTrackTitleText(title);
            } else if ("net.mivorio.dev546104.app954999.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev546104.app954999.broadcast.ERROR".equals(action)) {
                // An error message takes the title's place, and refreshPlaybackUi then leaves it
                // until no_track is shown.
                String errorMessage = intent.getStringExtra("net.mivorio.dev546104.app954999.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Registered in onStart for the two SetRingtoneService result actions.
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies manager results. On a load or an expansion, the fresh playlist replaces ours, gets
     * the preference-backed modes, is synced with the service and shown. NOT_LOADED starts an
     * expansion. An expansion result, or an expansion error, hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev546104.app954999.Audio516360.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Ownership is decided before the playlist is replaced, because afterwards
                // isSameAs would compare against the new instance. A service with no playlist also
                // counts as owned.
                boolean hasAudioServicePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));

                // The saved modes are read before the replacement, so the preferences, not the
                // file's stored modes, decide shuffle and repeat.
                Playlist.RepeatMode savedRepeatMode = getRepeatModeOrDefault();
                Playlist.ShuffleMode savedShuffleMode = getShuffleModeOrDefault();
                Playlist fresh = Audio516360_PlaylistManager.getCurrentPlaylist();

                if (fresh != null) {
                    playlist = fresh; // Update
                    playlist.repeatMode = savedRepeatMode; // Restore
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    // The loaded playlist is saved again with the restored modes and the service's
                    // current index.
                    savePlaylist();

                    // Replaces the service's playlist even when syncServicePlaylist returned early
                    // without handing it over.
                    if (hasAudioServicePlaylist) {
                        audioService.setPlaylist(playlist); // Replace playlist
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    // After a reload, a paused track of this playlist blinks again, as it does
                    // after a reconnect.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if ("net.mivorio.dev546104.app954999.Audio516360.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is built again from the resources.
                expandPlaylist();
            } else if ("net.mivorio.dev546104.app954999.Audio516360.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean hasAudioServicePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode savedRepeatMode = getRepeatModeOrDefault();
                Playlist.ShuffleMode savedShuffleMode = getShuffleModeOrDefault();
                Playlist fresh = Audio516360_PlaylistManager.getCurrentPlaylist();

                if (fresh != null) {
                    playlist = fresh; // Update
                    playlist.repeatMode = savedRepeatMode; // Restore
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();

                    // No save here: the expansion request already asked the manager to save its
                    // result.
                    if (hasAudioServicePlaylist) {
                        audioService.setPlaylist(playlist); // Replace playlist
                        audioService.startIndex = 0;
                    }
                }

                // Hidden even when no fresh playlist is available.
                hideRefreshAction();
            } else if ("net.mivorio.dev546104.app954999.Audio516360.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev546104.app954999.Audio516360.PlaylistManager.broadcast.ERROR".equals(action)) {
                String extra = intent.getStringExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.STATUS");

                if (extra != null) {
                    // valueOf throws if the STATUS extra is not a PlaylistStatus name; only
                    // ERROR_EXPANDING changes anything.
                    PlaylistStatus status = PlaylistStatus.valueOf(extra);

                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles cache records with the playlist and the service's playback.
     * The activity field must be set before execute, because doInBackground dereferences it. The
     * Boolean result says whether anything changed, and onPostExecute redraws the list only then.
     * Cancellation is checked before each item.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio516360 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;

            if (activity.playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService acs = activity.audioCacheService;
                }

                return updated;
            }

            // When isStorageAvailable is false, every existence check below is false. Pinned items
            // are then unpinned and downloaded items reset to NONE.
            boolean isEvictionEnabled = CachePrefs.isStorageAvailable();
            boolean isPrefetchEnabled = CachePrefs.isAutoDownloadEnabled();

            if (activity.audioService != null) {
                boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                // For a different playlist the empty item is used, so no row is treated as the
                // current track.
                AudioItem currentItem = isSamePlaylist ?
                        activity.audioService.getCurrentItem() : AudioItem.empty();

                int len = activity.playlist.size();

                for (int i = 0; i < len; i++) {
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem item = activity.playlist.getItem(i);

                    if (item != null) {
                        String uri = item.uri;
                        boolean isCurrentTrack = item.matches(currentItem);

                        if (activity.audioCacheService.isItemPresent(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                            // A pinned record whose file is gone is unpinned. A downloaded record
                            // is pinned if its file exists and reset to NONE if it does not.
                            if (cacheItem.pinned) {
                                boolean exists = isEvictionEnabled && activity.cachedFileExists(cacheItem.fileName);

                                if (!exists) {
                                    activity.audioCacheService.setItemPinned(uri, false);
                                    updated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = isEvictionEnabled && activity.cachedFileExists(cacheItem.fileName);

                                if (exists) {
                                    activity.audioCacheService.setItemPinned(uri, true);
                                } else {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }

                                updated = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;

                            // With prefetch on, queued cacheable non-live items start downloading.
                            // Otherwise, a PLAYING or STREAMING mark left on anything but the
                            // service's current track is changed to STOPPED.
                            if (isPrefetchEnabled && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(item.uri);
                                }
                            } else {
                                if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING)
                                        && (!isSamePlaylist || !isCurrentTrack)) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                        }

                        // The current track gets STREAMING, PLAYING or PAUSED from the service. If
                        // the service is neither playing nor paused, the item is skipped without
                        // counting as a change.
                        if (isSamePlaylist && isCurrentTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                            } else {
                                continue;
                            }

                            updated = true;
                        }
                    }
                }
            } else {
                // Without a playback service only the pin and download reconciliation runs.
                // Records that need no change are skipped and do not set updated.
                int len = activity.playlist.size();

                for (int i = 0; i < len; i++) {
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem item = activity.playlist.getItem(i);

                    if (item != null) {
                        String uri = item.uri;

                        if (activity.audioCacheService.isItemPresent(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                            if (cacheItem.pinned) {
                                boolean exists = isEvictionEnabled && activity.cachedFileExists(cacheItem.fileName);

                                if (exists) {
                                    continue;
                                }

                                activity.audioCacheService.setItemPinned(uri, false);
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = isEvictionEnabled && activity.cachedFileExists(cacheItem.fileName);

                                if (exists) {
                                    activity.audioCacheService.setItemPinned(uri, true);
                                } else {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                            } else {
                                continue;
                            }

                            updated = true;
                        }
                    }
                }
            }

            return updated;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean returned by doInBackground, unboxed here. A cancelled task
            // skips the redraw.
            boolean updated = (Boolean) result;

            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
