/*
 * Shows an audio playlist, drives a bound AudioService from list taps, transport buttons and
 * context-menu actions, and mirrors the service's state in a seek bar, times, a title and the list
 * rows. The playlist is either built from resource arrays or comes from a playlist manager service
 * that loads, expands and saves a JSON file and answers by local broadcast. Most UI choices hinge
 * on isCurrentPlaying, which asks whether the service holds this same list. onStart binds and
 * registers receivers, and onStop saves, unbinds and unregisters. Shuffle and repeat modes persist
 * in shared preferences, and track info flows from a progress dialog's background task through
 * showTrackInfo to an info dialog.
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
import java.util.concurrent.TimeUnit;

/**
 * Acts as the click listener for the transport buttons and as both adapter callbacks, so
 * updateList hands this activity to PlaylistAdapter three times: once for clicks, once for row
 * clicks and once for row context menus.
 */
public class Audio516329 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean ready = true;

    /**
     * The two dialog ids are the keys for the managed showDialog, removeDialog, onCreateDialog and
     * onPrepareDialog calls. REQUEST_CODE_WRITE_SETTINGS stays clear of the permission request
     * codes 1 to 3, so onActivityResult and onRequestPermissionsResult cannot confuse the two
     * flows.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Static, so every instance of the activity shares one checker. It is only consulted by
     * isParentReachable.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * -1 means not resolved yet. onCreate fills it from AppColors.getColor, and the share actions
     * use it to build the fallback label when no track text exists.
     */
    int themeIndex = -1;
    /**
     * The sound action waiting on a permission or settings screen: a type of 1 ringtone, 2
     * notification or 3 alarm, plus a playlist row. -1 in both means nothing is pending, and every
     * path that ends the request resets both to -1.
     */
    private int pendingSoundType = -1;
    private int pendingItemIndex = -1;

    private MenuItem refreshItem;
    private int swatchColor;
    /**
     * Set when showRefreshItem runs before the options menu exists. onCreateOptionsMenu then shows
     * the progress view once refreshItem is found. Saved across recreation under
     * StartProgressWhenActionReady.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh item in the options menu. It is true only when the playlist is expandable,
     * and it survives recreation under NeedRefreshAction.
     */
    private boolean refreshNeeded;
    /**
     * True when the playlist comes through the playlist manager rather than straight from
     * resources. It decides whether onStop saves the list and whether onRestart reloads or
     * re-expands it.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    /**
     * Asks for track 0 to play once both the playlist and the service are present.
     * onServiceConnected and updateList each consume it and clear it, so it acts at most once.
     */
    private boolean autoPlayPending;
    private CacheSyncTask cacheSyncTask;

	/**
	 * Placeholders only: applyColors replaces both from the toolbar theme or from the swatch text
	 * color before the indicators use them.
	 */
	private int activeColor        = 0xdfffffff;
	private int inactiveColor      = 0xdfffffff;
	/**
	 * serviceBound follows the connection callbacks, while bindRequested is set as soon as
	 * bindService is called. Together they keep onStart from binding twice while a connection is
	 * still on its way, and let onStop unbind even before onServiceConnected has fired.
	 */
	private boolean serviceBound	= false;
    private boolean bindRequested	= false;
	/**
	 * These flags gate the matching context menu entries and their handlers. The ringtone entry
	 * also needs hasPhone.
	 */
	private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
    private boolean showShareAction = true;

	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private Playlist playlist;
    private String statusText;
	
	/**
	 * Toggled by the blink runnable on every tick. Starting from false, the first tick hides the
	 * current-time view and the next one shows it again.
	 */
	private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so it posts to the main thread. The track-info
     * listeners use it to reach dialogs and views from their callbacks.
     */
    private final Handler handler = new Handler();
	
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;
    private AudioCacheService cacheService;
	
	/**
	 * One Toast object is reused by showToast, so a new message replaces the text of the one on
	 * screen instead of queueing behind it.
	 */
	private Toast toast = null;
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int rotation = -1;
	private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Track requested by the launch intent's AutoPlayTrack extra, -1 for none. Whichever of
     * onServiceConnected or updateList first has both the service and the playlist plays it and
     * resets the field, so it plays once.
     */
    private int autoPlayIndex = -1;
    private CacheObserver cacheObserver;
    private boolean cacheBound;

    /**
     * On connect, takes the service from the binder and redraws the controls. It then reconciles
     * playlists: a service with no list or an empty one receives this activity's list, and a
     * service already holding the same list makes the activity adopt the service's instance, so
     * both share the current index and state. A pending auto-play request runs last, after the
     * service owns the right list.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			
			serviceBound = true;
			updateControls();
			// Resumes the blinking time only when the service is paused on this activity's own
			// list, matching what the Paused broadcast does while the activity is running.
			if((audioService != null) && isCurrentPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
				if(blinkTimer != null) {
					blinkTimer.start();
				}
			}

            if(playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                // startIndex 0 and auto-play off make handing over the list a quiet step, so the
                // list can be given without starting playback.
                if(p == null || p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if(playlist.isSameAs(p)) {
                    playlist = p;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.setPlaylist(p);
                    }
                }
                // An explicit track from the launch intent wins over the plain request for track
                // 0. Both flags are cleared so a later reconnect does not start playback again.
                if(autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                } else if(autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The indicators come from the saved preferences, since getShuffleMode and
            // getRepeatMode read those first.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect, keeps the cache service, selects the data file audio_cache.dat, and then calls
     * mergeAndDelete with the activity-named cache file. The order matters because selectFile runs
     * before the merge.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio516329_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Losing the connection also drops cacheObserver together with the bound flag.
            cacheBound = false;
            cacheObserver = null;
        }
    };

    /**
     * Each tick flips the current-time view between visible and invisible. stopBlink leaves it
     * visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if(currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reads the service position into the seek bar and the time label, then reposts itself after
     * 1000 ms on the seek bar's queue only while the service reports playing. Pausing therefore
     * ends the loop, and so does onStop, which nulls seekBar and makes the next tick return early.
     * updateControls starts the loop again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(null == audioService) {
                return;
            }

            if(null == seekBar) {
                return;
            }

            int pos = audioService.getPosition();
            // A position of -1 means the service has none, so the label shows 0:00 instead of
            // formatting -1.
            if(pos != -1) {
                seekBar.setProgress(pos);
                setCurrentTime(TimeFormat.format(pos));
            } else {
                seekBar.setProgress(pos);
                setCurrentTime("0:00");
            }

            if(audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Builds share text as "title (album, artist, year)" from the parts that are present, appends
     * the item's uri for web items, and falls back to the bare uri when there is no title. The
     * result always goes through the listening_to format. Example: title Song, no album, artist
     * Band and year 1999 give "Song (Band, 1999)". A null item, or one with neither title nor uri,
     * formats an empty argument.
     */
    private String getListeningText(AudioItem item) {
        String text = "";
        if(item != null) {
            String title = item.title;
            if((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean albumPresent = (album != null) && (album.length() > 0);
                boolean artistPresent = (artist != null) && (artist.length() > 0);
                boolean yearPresent = (year != null) && (year.length() > 0);
                // Parentheses are added only if at least one detail exists. A title alone stays
                // unchanged.
                if(albumPresent || artistPresent || yearPresent) {
                    String details = title + " (";

                    if(albumPresent) {
                        details += album;
                        if(artistPresent) {
                            details += ", ";
                            details += artist;
                        }
                        if(yearPresent) {
                            details += ", ";
                            details += year;
                        }
                    } else {
                        if(artistPresent) {
                            details += artist;
                            if(yearPresent) {
                                details += ", ";
                                details += year;
                            }
                        } else if(yearPresent) {
                            details += year;
                        }
                    }
                    title = details + ")";
                }

                boolean streamPresent = item.hasWebUrl();
                if(streamPresent) {
                    // This branch required a non-empty title and the details only lengthen it, so
                    // the condition always holds and a single space always separates the title
                    // from the uri.
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    text = title;
                }
            } else {
                // Without a title the uri becomes the whole text. If the uri is missing too, text
                // stays empty.
                String url = item.uri;
                if((url != null) && (url.length() > 0)) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    // soundType is the request code: 1 ringtone, 2 notification, 3 alarm
    private void setSoundWithPermission(int soundType, int itemIndex) {
        // Stored before any dialog or permission request, so the dialog handlers,
        // onRequestPermissionsResult and onActivityResult can read back which sound and row were
        // wanted.
        pendingSoundType = soundType;
        pendingItemIndex = itemIndex;

        // Writing the sound file needs external storage. When the permission is already granted
        // the sound is set at once, and otherwise a request is made whose request code is the
        // sound type itself.
        if(ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // When the system says to explain first, a confirm dialog comes before the request. OK
            // requests the permission and Cancel or dismissal clears the pending pair.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch(which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio516329.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingSoundType);
                                        break;

                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        pendingSoundType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingSoundType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                // The request code is soundType, so onRequestPermissionsResult's cases 1, 2 and 3
                // map the answer back to ringtone, notification and alarm.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }

        } else {
            // Only 1, 2 and 3 map to RingtoneManager types. Any other value does nothing, and the
            // pending pair is cleared either way.
            switch(soundType) {
                case 1:
                    setSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingSoundType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load Audio516329_playlist.json no older than maxAgeMs.
     * The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
     * PlaylistManagerReceiver handles both. onCreate passes one day for a fresh instance and 0
     * when recreated with track-info state, and onRestart passes one day.
     */
    private void loadPlaylist(long maxAgeMs) {
        Intent intent = new Intent("net.mivorio.dev546104.app954999.Audio516329.PlaylistManager.action.LOAD", null, this, Audio516329_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.FILENAME", "Audio516329_playlist.json");
        intent.putExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(intent);
    }

    /**
     * Both buttons share one listener that switches on which button was pressed, while the cancel
     * listener covers back-key or outside dismissal, which fires neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * State of the two track-info dialogs, saved in onSaveInstanceState and restored in onCreate.
     * A non-null pendingItem means a fetch is running behind the progress dialog. lastBadHtml
     * holds the uri of the last live stream whose fetch returned no info; it is written inside the
     * task listeners and read by isDifferentHtml.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    volatile String lastBadHtml;
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Clears the finished task and then, on the main thread, closes the progress dialog, fills the
     * info fields and shows the info dialog. With stream info, the title becomes the item title,
     * two line separators and the song title, for example "Radio", a blank line, then "Live Set".
     * The status text lists status, listeners, peak, maximum and bitrate. Artist, album and year
     * are always cleared here, so those sections stay hidden.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingItem = null;
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String text = "";
                    // The check against StreamInfo.empty() uses reference comparison, so only that
                    // same instance counts as no info.
                    if((info != null) && (info != StreamInfo.empty())) {
                        String lineSep = System.getProperty("line.separator");
                        if(info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSep + lineSep + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status reads as online and zero as offline.
                        String status = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);

                        text = status + lineSep;
                        text += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSep;
                        text += getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSep;
                        text += getString(R.string.metadata_max_listeners, info.maxListeners) + lineSep;
                        text += getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = text;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Scroll is reset so a newly shown description starts at the top. Only a
                    // restored dialog reuses a saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    isDifferentHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE tints the indicator with the active color. SEQUENTIAL and any other value reset the
     * icon and use the inactive color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(imageView != null) {
            int color = 0;
            switch(shuffleMode) {
                case SHUFFLE:
                    color = activeColor;
                    break;

                case SEQUENTIAL:
                default:
                    color = inactiveColor;
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this activity's list and to the service's list, saves it to preferences
     * and shows an optional toast. When both lists end up in the same order, for example when they
     * are the same instance, the service list is not shuffled a second time, so switching shuffle
     * on reorders a shared list just once.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String text) {
        Playlist p1 = playlist;
        if(p1 != null) {
            p1.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                p1.shuffle();
            }
        }

        Playlist p2 = audioService != null ? audioService.getPlaylist() : null;
        if(p2 != null) {
            p2.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean doShuffle = true;
                if(p1 != null) {
                    // Checked after p1 has been shuffled, so a service list that is p1 itself
                    // already matches and is left alone.
                    boolean playingShuffled = p2.hasSameOrder(p1);
                    doShuffle = !playingShuffled;
                }
                if(doShuffle) {
                    p2.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences settings = getPrefs();
        if(settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if(editor != null) {
                editor.putString(PROP_PLAYLIST_MODE, mode.name());
                // commit writes synchronously. getSavedShuffleMode reads this key back, and the
                // saved value takes precedence in getShuffleMode.
                editor.commit();
            }
        }

        if((text != null) && (text.length() > 0)) {
            showToast(text);
        }
    }

    /**
     * ONE_TRACK and ALL_TRACKS tint with the active color, and ONE_TRACK also swaps in the
     * repeat-one icon. OFF and any other value use the plain repeat icon with the inactive color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if(imageView != null) {
            int color = 0;
            switch(mode) {
                case ALL_TRACKS:
                    color = activeColor;
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    break;

                case ONE_TRACK:
                    color = activeColor;
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;

                case OFF:
                default:
                    color = inactiveColor;
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
            }
            // This tint runs after the switch for every mode, so the last color set here is the
            // one shown.
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service and on the local list, redraws the indicator, saves the mode's
     * name to preferences and shows the message if it is non-empty. A null message keeps the menu
     * path silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if(null != audioService) {
            audioService.setRepeatMode(mode);
        }

        if(null != playlist) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences settings = getPrefs();
        if(settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if(editor != null) {
                editor.putString(PROP_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The pause button shows only when the caller reports playing and the service holds this
     * activity's list; otherwise the play button shows. Both buttons are looked up lazily on first
     * use.
     */
    private void updatePlayPause(boolean playing) {
        boolean showPause = playing && isCurrentPlaying();
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if(playButton != null) {
            if(showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if(pauseButton != null) {
            if(showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null url that differs from the last stream uri that returned no info. A null
     * url gives false. onPrepareDialog uses this to skip a network fetch for a stream already
     * known to return nothing.
     */
    private boolean isDifferentHtml(String url) {
        if(url != null) {
            return !url.equals(lastBadHtml);
        }
        return false;
    }

    /**
     * Needs a connected cache service, a non-empty file name and a file that exists at the path
     * the service resolves for that name. CacheSyncTask uses it to decide pinning.
     */
    private boolean isCacheFileValid(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    // Points the service at the reloaded playlist, carrying over the current track and playback state
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new list nothing changes. A service with no list simply receives
        // the new one, without index or state carried over.
        if((audioService != null) && (newPlaylist != null)) {
            Playlist p = audioService.getPlaylist();
            if(p != null) {
                Playlist.prepare();
                // When the service still holds the activity's previous list, no index is carried
                // and only the playback state is copied below.
                if(!p.matches(playlist)) {
                    // A service list that is neither the old nor the new one belongs to another
                    // screen, so it is left untouched and the method returns before setPlaylist.
                    if(!p.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = p.getCurrentIndex();
                    // The service's index is trusted only if it points at the item the service is
                    // actually playing. Otherwise the playing item is searched in the new list,
                    // first by equality and then by uri. Example: a reload that changed item
                    // objects but kept the uri still finds the track. An index of -1 or one out of
                    // range is not applied.
                    if((index == -1) ||
                            !AudioItem.areSame(p.getItem(index), audioService.getCurrentItem())) {
                        AudioItem nowPlaying = audioService.getCurrentItem();
                        if(nowPlaying != null) {
                            index = newPlaylist.indexOf(nowPlaying);
                            if(index == -1) {
                                index = newPlaylist.indexOfUri(nowPlaying.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list inherits the service's playback state so the row marks keep
                // matching playback after the swap.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Routes the control buttons. Play hands the activity's list to the service and sends a play
     * action with the list's current index. Pause and stop send the matching service actions.
     * Previous and next go to the service only while this list is playing; otherwise they just
     * move the local selection and redraw rows. Shuffle toggles, and repeat cycles OFF to
     * ONE_TRACK to ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if(view == null) {
            return;
        }

        int id = view.getId();
        if(id == R.id.play) {
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                // Actions and the service class come from the bound service itself, and the
                // command is delivered through startService.
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = 0;
                if(playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                serviceIntent.putExtra("net.mivorio.dev546104.app954999.extra.TRACK_INDEX", trackIndex);
                serviceIntent.putExtra("net.mivorio.dev546104.app954999.extra.PLAYER_TYPE", 0);
                startService(serviceIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if(id == R.id.pause) {
            if(audioService != null) {
                Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if(id == R.id.stop) {
            if(audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if(id == R.id.prev) {
            if(isCurrentPlaying()) {
                Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            } else if(playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if(id == R.id.next) {
            if(isCurrentPlaying()) {
                Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            } else if(playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if(id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if(id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch(repeatMode) {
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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the system write-settings screen: with the grant, the pending request
        // continues into the storage-permission step, and without it the pending pair is dropped.
        if(requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if(canWriteSettings()) {
                if((pendingSoundType != -1) && (pendingItemIndex != -1)) {
                    setSoundWithPermission(pendingSoundType, pendingItemIndex);
                }
            } else {
                pendingSoundType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A private preferences file holding REPEAT_MODE and PLAYLIST_MODE. This file is separate from
     * the activity's own getPreferences file, which stores scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev546104.app954999.AudioActivity", Context.MODE_PRIVATE);
    }

    private static final String PROP_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Defaults to OFF when no value is stored. The stored string must be a RepeatMode name, since
     * Enum.valueOf throws for any other value. setRepeatMode only ever writes mode.name().
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences settings = getPrefs();
        return settings != null ? Playlist.RepeatMode.valueOf(settings.getString(PROP_REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null;

    }

    private static final String PROP_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Same pattern as the repeat mode: defaults to SEQUENTIAL, and the stored value must be a
     * ShuffleMode name.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences settings = getPrefs();
        return settings != null ? Playlist.ShuffleMode.valueOf(settings.getString(PROP_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * The saved preference wins. The playlist, service and OFF fallbacks apply only when
     * getSavedRepeatMode returns null, which happens only when no preferences object is obtained,
     * since a missing key already yields OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode savedMode = getSavedRepeatMode();
        if(savedMode == null) {
            if(playlist != null) {
                savedMode = playlist.repeatMode;
            } else if(audioService != null) {
                savedMode = audioService.getRepeatMode();
            } else {
                savedMode = Playlist.RepeatMode.OFF;
            }
        }
        return savedMode;
    }

    /**
     * Mirror of getRepeatMode: the preference wins, and the playlist, service and SEQUENTIAL
     * fallbacks apply only on a null result.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode savedMode = getSavedShuffleMode();
        if(savedMode == null) {
            if(playlist != null) {
                savedMode = playlist.shuffleMode;
            } else if(audioService != null) {
                savedMode = audioService.getShuffleMode();
            } else {
                savedMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return savedMode;
    }

    /**
     * Reads listIndex from the activity's own preferences and scrolls to it. A missing value
     * scrolls to 0.
     */
    private void restoreScrollPosition() {
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if(settings != null) {
            int index = settings.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row, with NO_POSITION stored as 0. It also records the
     * playlist's playback state name and current index under playerState and currentTrack.
     */
    private void saveScrollPosition() {
        if(null != layoutManager) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if(settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if(null != editor) {
                    editor.putInt("listIndex", index);
                    if(playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The central test of this screen: a bound service whose playlist is the same as this
     * activity's. Controls, receivers and menu actions all key off it.
     */
    private boolean isCurrentPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Before Android M there is no write-settings grant, so the answer is always true there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Records the pending request and, on OK, opens the system write-settings screen for this
     * package. The result returns to onActivityResult under REQUEST_CODE_WRITE_SETTINGS. Cancel or
     * dismissal clears the pending pair.
     */
    private void requestWriteSettings(final int ringtoneType, final int itemIndex) {
        pendingSoundType = ringtoneType;
        pendingItemIndex = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev546104.app954999"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;

                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingSoundType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * A device counts as having no phone only when TelephonyManager exists and reports
     * PHONE_TYPE_NONE. A missing manager is treated as a phone.
     */
    private boolean hasPhone() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Empty or null messages are ignored. Otherwise the shared toast gets the new text and is
     * shown again.
     */
    private void showToast(String msg) {
        if(msg != null && msg.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks run in order: mounted external storage, a valid row with an item, not a live stream,
     * and, for ringtones only, a phone. Any failure shows a toast and stops. On success
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type, and
     * it reports back through the broadcasts SetRingtoneReceiver listens for.
     */
    private void setSound(int index, int soundType) {
        if(!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        Playlist p = this.playlist;
        if(p != null) {
            AudioItem item = p.isValidIndex(index) ? p.getItem(index) : null;
            if(item != null) {
                if(item.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    getTypeName(soundType)),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                if(!hasPhone() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("net.mivorio.dev546104.app954999.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("net.mivorio.dev546104.app954999.SetRingtoneService.AUDIO_FOLDER", p.folder);
                intent.putExtra("net.mivorio.dev546104.app954999.SetRingtoneService.RINGTONE_TYPE", soundType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Views are looked up lazily and cached. onStop drops some cached views so later calls look
     * them up again.
     */
    private void setCurrentTime(String time) {
        if(currentTimeView == null){ 
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if(currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if(totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if(totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }
    
    /**
     * A color of -1 means using the toolbar theme's primary text color. Any other value is used as
     * is. inactiveColor starts equal to the active color and is replaced by the theme's secondary
     * text color when the theme resolves. If -1 is passed and the theme id is 0, activeColor keeps
     * its previous value. Buttons, title and times get the active color, and the two indicators
     * the inactive one.
     */
    private void applyColors(int color) {
        if(color == -1) {
            int resId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if(resId != 0) {
                color = ThemeAttrs.getPrimaryTextColor(ThemeAttrs.wrapContext(this, resId));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }

        inactiveColor = activeColor;
        int resId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if(resId != 0) {
            inactiveColor = ThemeAttrs.getSecondaryTextColor(ThemeAttrs.wrapContext(this, resId), activeColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if(imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if(imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if(textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if(imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if(imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if(imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if(imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if(textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * statusText mirrors the shown title. It is saved across recreation, and updateControls and
     * the broadcast handlers compare it with the no_track string to decide whether to overwrite
     * it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if(trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The row position becomes the item id, and the group id encodes the action: 1 ringtone, 2
     * notification, 3 alarm, 4 share, 6 track info. onContextItemSelected switches on the same
     * numbers, so the two must change together. The ringtone entry is offered only on devices with
     * telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Nothing is added for an invalid row. A null item still gets the sound and share entries
        // under a generic header, but not the track-info entry.
        if(playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(ringtoneEnabled && hasPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if(notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if(alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The menu item id is the playlist position and the group id picks the action. -1 is not a row
     * and goes to the superclass. Groups 1 to 4 and 6 come from onCreateItemContextMenu; 11 to 19 are
     * download, cancel, play, pause, stop, reset and delete actions for the same row. A
     * serviceIntent chosen inside the switch is started once after it, and every handled group
     * returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if(position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        Playlist p = playlist;

        // Set only by the pause and stop groups, and started once after the switch.
        Intent serviceIntent = null;
        boolean internet = false;
        switch(menuItem.getGroupId()) {
            case 1:
                if(ringtoneEnabled) {
                    if(canWriteSettings()) {
                        setSoundWithPermission(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                }
                break;

            case 2:
                if(notificationEnabled) {
                    if(canWriteSettings()) {
                        setSoundWithPermission(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                }
                break;

            case 3:
                if(alarmEnabled) {
                    if(canWriteSettings()) {
                        setSoundWithPermission(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                }
                break;

            // Shares the row's listening text as plain text through ACTION_SEND. Since
            // getListeningText always returns the formatted string, the fallback with the app
            // label covers only an empty result.
            case 4: {
                    Intent intent = null;
                    if(shareEnabled) {
                        String text;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                text = getListeningText(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppColors.getLabel(this, themeIndex));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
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
                }
                break;

            // Only records the item and shows the progress dialog. onPrepareDialog then starts the
            // actual fetch, and its listener later opens the info dialog.
            case 6:
                if(playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if(item != null) {
                        pendingItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            // Download-and-play: builds a PLAY intent for AudioService carrying row, playlist id,
            // manager prefix, title, and a nested PendingIntent that reloads the playlist file.
            // All of it is wrapped in a PendingIntent for the cache service to fire once the
            // download is done. Each PendingIntent gets a fresh IdGenerator request code so
            // requests for different rows are kept apart rather than matched as one.
            case 11:
                if(p != null) {
                    AudioItem item = p.getItem(position);
                    if(item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        int notifyId = IdGenerator.next();
                        Playlist queuedPlaylist = playlist;
                        String title = item.title;
                        Intent nowPlayingIntent = new Intent("net.mivorio.dev546104.app954999.audio.action.PLAY", null, this, AudioService.class);
                        nowPlayingIntent.putExtra("net.mivorio.dev546104.app954999.extra.TRACK_INDEX", position);
                        nowPlayingIntent.putExtra("net.mivorio.dev546104.app954999.extra.PLAYER_TYPE", 0);
                        if(queuedPlaylist != null) {
                            nowPlayingIntent.putExtra("net.mivorio.dev546104.app954999.extra.PLAYLIST_ID", queuedPlaylist.id);
                        }
                        nowPlayingIntent.putExtra("net.mivorio.dev546104.app954999.extra.PLAYLIST_MANAGER_PREFIX", Audio516329_PlaylistManager.getActionPrefix());
                        if(title != null && !title.isEmpty()) {
                            nowPlayingIntent.putExtra("net.mivorio.dev546104.app954999.extra.TITLE", title);
                        }
                        Intent playlistIntent = Audio516329_PlaylistManager.createLoadIntent(this, "Audio516329_playlist.json");
                        nowPlayingIntent.putExtra("net.mivorio.dev546104.app954999.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, notifyId, nowPlayingIntent, 0);
                        if(pendingIntent != null) {
                            // A bound cache service takes the request directly. Otherwise a
                            // DOWNLOAD intent with AUTOPLAY true carries the same PendingIntent
                            // through startService.
                            if(cacheService != null) {
                                cacheService.downloadWithOptions(item.uri, false, true, pendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("net.mivorio.dev546104.app954999.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("net.mivorio.dev546104.app954999.extra.FROM_URI", item.uri);
                                cacheIntent.putExtra("net.mivorio.dev546104.app954999.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("net.mivorio.dev546104.app954999.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }
                            internet = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Plain download with AUTOPLAY false, again directly or through a DOWNLOAD intent
            // depending on whether the cache service is bound. Live streams and uncacheable items
            // are skipped.
            case 12:
                if(p != null) {
                    AudioItem item = p.getItem(position);
                    if(item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        Intent cacheIntent;
                        if(cacheService == null) {
                            cacheIntent = new Intent("net.mivorio.dev546104.app954999.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("net.mivorio.dev546104.app954999.extra.FROM_URI", item.uri);
                            cacheIntent.putExtra("net.mivorio.dev546104.app954999.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        } else {
                            cacheService.downloadFile(item.uri);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service. Without it nothing happens.
            case 13:
                if((playlist != null) && (cacheService != null)) {
                    AudioItem item = playlist.getItem(position);
                    if(item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;

            // Both groups play the row through playTrack and count as network use for the
            // analytics calls.
            case 14:
            case 15:
                internet = true;
                playTrack(position);
                break;

            // Pauses only when the row is the current track of the list the service is playing.
            // For any other row serviceIntent stays null and nothing is sent.
            case 16: {
                    boolean playingItem = false;

                    if(audioService != null && p != null) {
                        if(p.isSameAs(audioService.getPlaylist()) && p.isCurrentIndex(position)) {
                            playingItem = true;
                        }
                    }

                    if(playingItem) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    }
                }
                break;

            // Same guard as pause: the stop action goes out only for the current track of the
            // playing list.
            case 17: {
                    boolean playingItem = false;
                    if(audioService != null && p != null) {
                        if(p.isSameAs(audioService.getPlaylist()) && p.isCurrentIndex(position)) {
                            playingItem = true;
                        }
                    }

                    if(playingItem) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    }
                }
                break;

            // Resets a row's progress. The current track of the playing list is also sought to 0.
            // In both cases the cache service records 0 through setItemSize when bound, and the
            // rows redraw only if something changed.
            case 18:
                if(audioService != null && p != null) {
                    boolean progressChanged = false;
                    int newProgress = 0;
                    if(p.isSameAs(audioService.getPlaylist()) && p.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if(cacheService != null) {
                            cacheService.setItemSize(p.getUri(position), newProgress);
                        }
                        progressChanged = true;
                    } else if(cacheService != null) {
                        cacheService.setItemSize(p.getUri(position), newProgress);
                        progressChanged = true;
                    }
                    if(progressChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached copy directly through the bound service, or through a DELETE
            // intent when unbound.
            case 19: {
                    AudioItem item = p != null ? p.getItem(position) : null;
                    if(item != null) {
                        Intent clearIntent;
                        if (cacheService == null) {
                            clearIntent = new Intent("net.mivorio.dev546104.app954999.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            clearIntent.putExtra("net.mivorio.dev546104.app954999.extra.FROM_URI", item.uri);
                            startService(clearIntent);
                        } else {
                            cacheService.deleteCachedFile(item.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        if(serviceIntent != null) {
            startService(serviceIntent);
        }

        // Set only by download-and-play and the play groups.
        if(internet) {
            getEventName();
            getActivityTitleForAnalytics();
        }

        return true; 
    }

    /**
     * Maps the three RingtoneManager types to display names for toasts. Any other value throws
     * IllegalArgumentException, and setSound only passes these three.
     */
    private String getTypeName(int soundType) {
        int nameId = 0;
        switch(soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(nameId);
    }

    /**
     * Order matters: the controls stub is inflated before the buttons are looked up, the recycler
     * and layout manager exist before any updateList, and saved state is read before the playlist
     * source is chosen, since a pending dialog changes the load age. Colors come last, after every
     * tinted view exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio516329_activity_title);

        // Inflates the music controls into the stub once. If inflation yields null, the stub is
        // hidden instead.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps the id of its own root.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if(inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton ib = (ImageButton)findViewById(R.id.prev);
        if(ib != null) {
            ib.setOnClickListener(this);
        }

        ib = (ImageButton)findViewById(R.id.next);
        if(ib != null) {
            ib.setOnClickListener(this);
        }

        ib = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(ib != null) {
            ib.setOnClickListener(this);
        }

        ib = (ImageButton)findViewById(R.id.indicator_repeat);
        if(ib != null) {
            ib.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The recycler's own size does not depend on its content, so adapter changes skip a full
        // relayout.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(themeIndex == -1) {
            themeIndex = AppColors.getColor(this);
        }

        boolean gettingTrackInfo = false;
        // Restores the dialog fields, the title text and the refresh flags. The restored title is
        // shown right away so the bar does not flash the default.
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if(statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent launchIntent = getIntent();
        if(launchIntent != null) {
            // -1 when the extra is absent, which means no auto-play.
            autoPlayIndex = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // A load already running, for example one started by a previous instance, is left to
        // finish, and its broadcast delivers the list. Only a fresh start recomputes
        // playlistExpandable in that case, and the refresh progress shows if the manager is
        // expanding.
        boolean loading = Audio516329_PlaylistManager.isLoading(this);
        if(!loading) {
            // Expandable lists go through the manager: a fresh instance accepts a saved file up to
            // one day old, while a recreation with track-info state passes 0. Otherwise the list
            // is built directly from the resource arrays in the playlist_3 folder with the saved
            // modes, and updateList shows it at once.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio516329_track_types,
                    R.array.Audio516329_track_files);
            if(playlistExpandable) {
                refreshNeeded = true;
                boolean isNewInstance = !showingTrackInfo && !gettingTrackInfo;
                loadPlaylist(isNewInstance ? TimeUnit.DAYS.toMillis(1): 0);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio516329/playlist_3";
                Playlist.PlaylistExpander resources = expander.addTracks(this,
                        R.array.Audio516329_track_files,
                        R.array.Audio516329_track_titles,
                        R.array.Audio516329_track_descriptions,
                        R.array.Audio516329_track_types);
                resources.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resources.shuffleMode = getShuffleMode();
                resources.repeatMode = getRepeatMode();
                // expandPlaylist sets this same class-name id, so both construction paths give the
                // list one id.
                resources.id = getClass().getName();
                playlist = resources.build();
                updateList();
            }
        } else {
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio516329_track_types,
                        R.array.Audio516329_track_files);
                refreshNeeded = playlistExpandable;
            }
            boolean autoExpand = Audio516329_PlaylistManager.isExpanding(this);
            if(autoExpand) {
                showRefreshItem();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // onDelayedAdLoad repeats this same call into the same layout.
        AdManager.loadAdInto(this, adLayout, AdOptions.AdPosition.CONTENT);

        final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            rotation = display.getRotation();
        }

        // Applies theme-derived colors now. onToolbarSwatchReady may call applyColors again later
        // with the swatch's text color.
        applyColors(-1);
    }

    /**
     * Managed dialogs are built once per id and reused until removeDialog, while onPrepareDialog
     * runs on every show. That is why the track-info paths remove the progress dialog: a later
     * showDialog builds it afresh.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case DIALOG_GETTING_TRACK_INFO: {
                    ProgressDialog progress = new ProgressDialog(this);
                    progress.setMessage(getString(R.string.getting_track_info));
                    progress.setIndeterminate(true);
                    // Cancelling the progress dialog cancels a running fetch and drops its item.
                    // With no task running, the cancel leaves the fields alone.
                    progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if(trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    });
                    return progress;
                }

            case DIALOG_SHOW_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in trackInfoView so onPrepareDialog can fill it and onSaveInstanceState can
                // read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both the OK button and a cancel clear the flag, so a later recreation
                        // does not restore the dialog and onPrepareDialog stops filling it.
                        showingTrackInfo = false;
                    }
                });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });

                return builder.create();
        }

        return super.onCreateDialog(id);
    }

    /**
     * Fills the info dialog from the saved fields, or starts the fetch behind the progress dialog.
     * After recreation, the pendingItem restored in onCreate makes the re-shown progress dialog
     * start a new fetch.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch(id) {
            case DIALOG_SHOW_TRACK_INFO:
                // Each section, meaning artist, album, year, stream status and description, shows
                // its heading, divider and text only when its field is non-empty and hides all
                // three otherwise. The title alone falls back to the track_has_no_title string.
                if(showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if(textView != null) {
                        textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View headerLayout = trackInfoView.findViewById(R.id.artist_heading);
                    View lineLayout = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if(headerLayout != null) {
                            headerLayout.setVisibility(View.VISIBLE);
                        }
                        if(lineLayout != null) {
                            lineLayout.setVisibility(View.VISIBLE);
                        }
                        if(textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(headerLayout != null) {
                            headerLayout.setVisibility(View.GONE);
                        }
                        if(lineLayout != null) {
                            lineLayout.setVisibility(View.GONE);
                        }
                        if(textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headerLayout = trackInfoView.findViewById(R.id.album_heading);
                    lineLayout = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if(headerLayout != null) {
                            headerLayout.setVisibility(View.VISIBLE);
                        }
                        if(lineLayout != null) {
                            lineLayout.setVisibility(View.VISIBLE);
                        }
                        if(textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(headerLayout != null) {
                            headerLayout.setVisibility(View.GONE);
                        }
                        if(lineLayout != null) {
                            lineLayout.setVisibility(View.GONE);
                        }
                        if(textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headerLayout = trackInfoView.findViewById(R.id.year_heading);
                    lineLayout = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if(headerLayout != null) {
                            headerLayout.setVisibility(View.VISIBLE);
                        }
                        if(lineLayout != null) {
                            lineLayout.setVisibility(View.VISIBLE);
                        }
                        if(textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(headerLayout != null) {
                            headerLayout.setVisibility(View.GONE);
                        }
                        if(lineLayout != null) {
                            lineLayout.setVisibility(View.GONE);
                        }
                        if(textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headerLayout = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineLayout = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if(headerLayout != null) {
                            headerLayout.setVisibility(View.VISIBLE);
                        }
                        if(lineLayout != null) {
                            lineLayout.setVisibility(View.VISIBLE);
                        }
                        if(textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(headerLayout != null) {
                            headerLayout.setVisibility(View.GONE);
                        }
                        if(lineLayout != null) {
                            lineLayout.setVisibility(View.GONE);
                        }
                        if(textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headerLayout = trackInfoView.findViewById(R.id.description_heading);
                    lineLayout = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if(headerLayout != null) {
                            headerLayout.setVisibility(View.VISIBLE);
                        }
                        if(lineLayout != null) {
                            lineLayout.setVisibility(View.VISIBLE);
                        }
                        if(textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            ScrollView scroller = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if(scroller != null) {
                                final ScrollView scrollView = scroller;
                                // Posted so the scroll happens after the text has been laid out.
                                // trackInfoScrollY is the offset restored from a saved state, or 0
                                // for a new dialog.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if(headerLayout != null) {
                            headerLayout.setVisibility(View.GONE);
                        }
                        if(lineLayout != null) {
                            lineLayout.setVisibility(View.GONE);
                        }
                        if(textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Chooses the fetch by item type. A live stream uses StreamInfoTask unless the same
            // uri returned nothing last time, in which case the dialog opens at once with no info.
            // Assets use AssetInfoTask on a descriptor opened from the app assets. Everything else
            // uses RemoteInfoTask on the uri. Each listener clears the task and posts the dialog
            // switch to the main thread.
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem item = pendingItem;
                if(item != null) {
                    TrackInfoTask.Listener listener;
                    if(item.type.isLiveStream()) {
                        if(isDifferentHtml(item.uri)) {
                            pendingItem = item;
                            listener = new TrackInfoTask.Listener() {
                                @Override
                                public void onStreamInfo(final StreamInfo info) {
                                    // No info remembers the URL so the next request skips the
                                    // network. Info clears it.
                                    if(info == StreamInfo.empty()) {
                                            trackInfoTask = null;
                                            pendingItem = null;
                                            lastBadHtml = item.uri;
                                            if(handler != null) {
                                                handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                                        showTrackInfo(item, StreamInfo.empty());
                                                    }
                                                });
                                            }
                                    } else {
                                            trackInfoTask = null;
                                            pendingItem = null;
                                            lastBadHtml = null;
                                            if(handler != null) {
                                                handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                                        showTrackInfo(item, info);
                                                    }
                                                });
                                            }
                                    }
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onStreamInfo(final StreamInfo info) {
                                // For files and assets the dialog is shown with whatever info came
                                // back, and the finished task is cleared.
                                        trackInfoTask = null;
                                        pendingItem = null;
                                        lastBadHtml = null;

                                if(handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            showTrackInfo(item, info);
                                        }
                                    });
                                }
                            }
                        };
                        if(item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String url = item.uri;
                                String folder = playlist.folder;
                                // The asset path joins the playlist folder and the item uri. For
                                // example, folder Audio516329/playlist_3 and uri a.mp3 give
                                // Audio516329/playlist_3/a.mp3. A null or empty folder leaves the
                                // uri as the whole path.
                                String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch(IOException ioex) {
                                ioex.printStackTrace();

                                trackInfoTask = null;
                                pendingItem = null;
                                if(handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            showTrackInfo(item, StreamInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no item to fetch, the progress dialog is removed through a posted
                    // runnable, so the removal runs after the current show completes.
                    if(handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Share is pinned to the action bar with its icon, or removed when disabled. The refresh item
     * stays only when refreshNeeded, and is kept in refreshItem so showRefreshItem can swap in its
     * progress view. A show request that came before the menu existed is applied here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if(showShareAction) {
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

        if(refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if(progressWhenReady) {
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
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAdInto(this, adLayout, AdOptions.AdPosition.CONTENT);
    }

    /**
     * Menu commands mirror the buttons. Items left with handled false, including both shuffle
     * items and the repeat items when there is no playlist, are also passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Saves the scroll position first, so the rebuilt list can return to the same rows
            // when updateList restores it.
            case R.id.refresh: {
                    saveScrollPosition();
                    expandPlaylist();
                    handled = true;

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if(playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;

            case R.id.repeat_mode_single:
                if(playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;

            case R.id.repeat_mode_all:
                if(playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;

            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                if(audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;

            // Prefers the service's now-playing text unless it is the no_track string, and appends
            // the current item's uri for web items. Without a service track it falls back to the
            // local current item, and finally to the app label.
            case R.id.share:
                handled = true;
                String text = "";
                if(audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if(currentItem != null) {
                        if(currentItem.hasWebUrl()) {
                            if(text.length() > 0) {
                                text += " ";
                            }
                            text += currentItem.uri;
                        }
                    }
                } else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getListeningText(playlist.getCurrentItem());
                }
                if(text.length() == 0) {
                    text = getString(R.string.listening_to, AppColors.getLabel(this, themeIndex));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                break;

            default:
                break;
        }

        if(!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Checks the submenu entries that match the saved modes, so the menu reflects the preferences
     * and not the playlist fields.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if(subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if(checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if(repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if(subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch(repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if(checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from setSoundWithPermission and map to the three sound types. Only
     * a grant sets the sound. The pending pair is cleared after every result, including codes
     * passed on to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingSoundType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Negative positions such as NO_POSITION are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if(position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Saving here covers every way of leaving the screen, so updateList can restore the scroll on
     * return.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * A running info fetch is cancelled, and the service reference is dropped so no later callback
     * reaches the destroyed activity through it.
     */
    @Override
    public void onDestroy() {
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The scroll offset is read from the live dialog only while it is showing. Otherwise the key
     * is omitted and onCreate reads the default of 0. The other dialog fields and the refresh
     * flags are always written, even when null.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if(pendingItem != null) {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if(sv != null) {
                trackInfoScrollY = sv.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        state.putBoolean("NeedRefreshAction", refreshNeeded);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining this instance. onPause clears the flag
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds with a START intent and BIND_AUTO_CREATE unless bound or a bind is already pending,
     * and registers the service, ringtone and playlist manager receivers on the local broadcast
     * manager, each only if not already registered. Controls are redrawn last to show the state as
     * it is right now.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if(!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("net.mivorio.dev546104.app954999.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev546104.app954999.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        if(audioReceiver == null) {
            final IntentFilter filter = new IntentFilter("net.mivorio.dev546104.app954999.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev546104.app954999.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev546104.app954999.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev546104.app954999.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev546104.app954999.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if(ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("net.mivorio.dev546104.app954999.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev546104.app954999.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if(playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("net.mivorio.dev546104.app954999.Audio516329.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev546104.app954999.Audio516329.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev546104.app954999.Audio516329.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev546104.app954999.Audio516329.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev546104.app954999.Audio516329.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateControls();
    }

    /**
     * Saves an expandable list unless the manager is already saving, cancels the cache sync,
     * unbinds whenever a bind was requested, and unregisters all three receivers. Nulling seekBar
     * ends the progress loop at its next tick, and the cached title view is looked up again on
     * return.
     */
    @Override
    public void onStop() {
        super.onStop();

        if(playlistExpandable && !Audio516329_PlaylistManager.isSaving(this)) {
            savePlaylistState();
        }

        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if(serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if(audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if(ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * For manager-backed lists, re-reads the manager's status when returning. An expanded list is
     * expanded again, a saved one reloads with a one-day maximum age, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if(playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Audio516329_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                long maxAgeMs = TimeUnit.DAYS.toMillis(1);
                loadPlaylist(maxAgeMs);
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio516329_activity_title);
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
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * A swatch color of -1 leaves the controls background alone, while textColor goes to
     * applyColors, where -1 again means theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if(color != -1) {
            swatchColor = color;
            LinearLayout mediaControls = (LinearLayout)findViewById(R.id.music_controls);
            if(mediaControls != null) {
                mediaControls.setBackgroundColor(swatchColor);
            }
        }

        applyColors(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Always returns audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The first call creates the adapter with this activity as all three listeners. Later calls
     * only swap the playlist in. A pending auto-play runs only when the service is stopped, or
     * paused on another list, so it never interrupts playback in progress. The request is cleared
     * either way.
     */
    private void updateList() {
        if(recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if(recyclerView.getAdapter() == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio516329);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();
        if(playlist != null) {
            if(audioService != null) {
                if(autoPlayIndex >= 0) {
                    boolean same = playlist.isSameAs(audioService.getPlaylist());
                    if(audioService.isStopped() || (audioService.isPaused() && !same)) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                } else if(autoPlayPending) {
                    boolean same = playlist.isSameAs(audioService.getPlaylist());
                    if(audioService.isStopped() || (audioService.isPaused() && !same)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * Moves the list's current index, hands the list to the service with auto-play off, and sends
     * a play action for the row. The item is taken from the adapter, so without an adapter or a
     * service only the index changes. If the service is not yet bound, the same intent is used to
     * bind, and onServiceConnected redraws the controls.
     */
    private void playTrack(int index) {
        if(playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if(item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("net.mivorio.dev546104.app954999.extra.TRACK_INDEX", index);
            startService(serviceIntent);

            // Clearing the cached title view makes updateControls take the title from the service
            // again.
            trackTitleView = null;
            if(!serviceBound) {
                bindRequested = true;
                bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Registers an expander carrying only folder, modes and id, with no tracks added, as the
     * manager's current playlist, then sends EXPAND with the four resource array ids, the file
     * name and the save-after flag. The progress view shows until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev546104.app954999.Audio516329.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio516329_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio516329/playlist_3";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio516329_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.FILES_RES_ID", R.array.Audio516329_track_files);
        intent.putExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio516329_track_titles);
        intent.putExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio516329_track_descriptions);
        intent.putExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio516329_track_types);
        intent.putExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.FILENAME", "Audio516329_playlist.json");
        intent.putExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    private void hideRefreshItem() {
        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressWhenReady = false;
    }

    /**
     * When the menu item does not exist yet, the request is remembered in progressWhenReady and
     * applied by onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Two states. When this list is not the one playing, everything is reset: the seek bar is
     * disabled, times show 0:00, the title shows no_track, blinking stops and rows redraw.
     * Otherwise the seek bar takes its range and position from the service, the progress loop
     * starts while playing, and user drags seek only while this list is still the playing one.
     */
    private void updateControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null) {
            if(audioService == null || !isCurrentPlaying()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPause(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);

                if(audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when the title view was dropped,
                    // when there is no title, or when the title shows no_track, so a title set by
                    // an error broadcast stays.
                    if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String time;
                    if(position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);

                    int duration = audioService.getDuration();
                    // A duration of -1, meaning none is known, shows as 0:00.
                    time = duration != -1 ? TimeFormat.format(duration) : "0:00";
                    setTotalTime(time);
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if(audioService == null) {
                            return;
                        }

                        if(fromUser) {
                            if(isCurrentPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                updatePlayPause(audioService.isPlaying());
            }
        }
    }

    /**
     * The list must be set as the manager's current playlist before the SAVE intent is started,
     * because the intent carries only the file name.
     */
    private void savePlaylistState() {
        Intent intent = new Intent("net.mivorio.dev546104.app954999.Audio516329.PlaylistManager.action.SAVE", null, this, Audio516329_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.FILENAME", "Audio516329_playlist.json");
        Audio516329_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Resets visibility, since the blink may have stopped on an invisible tick.
     */
    private void stopBlink() {
        if(blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reconciles cache records with the playlist off the main thread. Pinned items whose file is
     * gone, or whose storage is unavailable, are unpinned. Downloaded items get pinned when the
     * file is valid and reset to NONE otherwise. Queued items download when auto-download is on.
     * With a service, stale PLAYING or STREAMING marks become STOPPED, and the service's current
     * item gets its live state. The loop stops early on cancel, and a true result makes
     * onPostExecute redraw the rows.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio516329 owner;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean changed = false;
            if((owner.playlist != null) && (owner.cacheService != null)) {
                final boolean cacheEnabled = CachePrefs.isStorageAvailable();
                final boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                if(owner.audioService != null) {
                    boolean takePlaylistPosition = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When the service plays another list, currentItem is AudioItem.empty() and
                    // takePlaylistPosition is false, which keeps the live-state update below from
                    // running for any row.
                    AudioItem currentItem = takePlaylistPosition ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = owner.playlist.size();
                    for(int i = 0; (i < count) && !isCancelled(); i++) {
                        final AudioItem item = owner.playlist.getItem(i);
                        if(item != null) {
                            final String uri = item.uri;
                            boolean takePosition = item.matches(currentItem);
                            if(owner.cacheService.isItemPresent(uri)) {
                                CacheItem ci = owner.cacheService.getItem(uri);
                                if(ci.pinned) {
                                    final boolean cacheValid = cacheEnabled && owner.isCacheFileValid(ci.fileName);
                                    if(!cacheValid) {
                                        owner.cacheService.setItemPinned(uri, false);
                                        changed = true;
                                    }
                                } else if(ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    final boolean cacheValid = cacheEnabled && owner.isCacheFileValid(ci.fileName);
                                    if(cacheValid) {
                                        owner.cacheService.setItemPinned(uri, true);
                                    } else {
                                        owner.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = ci.state;
                                if(autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if(item.isCacheable() && !item.type.isLiveStream()) {
                                        owner.cacheService.downloadFile(item.uri);
                                    }
                                } else if((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)) {
                                    // A playing or streaming mark stays only on the current item
                                    // of the list the service is playing. Every other such mark
                                    // becomes STOPPED.
                                    if(!takePlaylistPosition || !takePosition) {
                                        owner.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            if(takePlaylistPosition && takePosition) {
                                if(owner.audioService.isPlaying()) {
                                    // Sets STREAMING or PLAYING depending on the service's mode,
                                    // or PAUSED. A stopped service leaves the record as it is.
                                    CacheItem.CacheState state = owner.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    owner.cacheService.setItemState(uri, state);
                                    changed = true;
                                } else if(owner.audioService.isPaused()) {
                                    owner.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the pinning checks run, and no playback state is
                    // changed.
                    final int count = owner.playlist.size();
                    for(int i = 0; (i < count) && !isCancelled(); i++) {
                        final AudioItem item = owner.playlist.getItem(i);
                        if(item != null) {
                            final String uri = item.uri;
                            if(owner.cacheService.isItemPresent(uri)) {
                                CacheItem ci = owner.cacheService.getItem(uri);
                                if(ci.pinned) {
                                    final boolean cacheValid = cacheEnabled && owner.isCacheFileValid(ci.fileName);
                                    if(!cacheValid) {
                                        owner.cacheService.setItemPinned(uri, false);
                                        changed = true;
                                    }
                                } else if(ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    final boolean cacheValid = cacheEnabled && owner.isCacheFileValid(ci.fileName);
                                    if(cacheValid) {
                                        owner.cacheService.setItemPinned(uri, true);
                                    } else {
                                        owner.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object o) {
            // doInBackground always returns a Boolean, so the cast holds. A cancelled task never
            // redraws.
            boolean changed = (Boolean) o;
            if(!isCancelled() && changed) {
                if(owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this activity's list, so another
     * screen's playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

            if(!isCurrentPlaying()) {
                return;
            }
			
			if ("net.mivorio.dev546104.app954999.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("net.mivorio.dev546104.app954999.extra.STATE");
				intent.getIntExtra("net.mivorio.dev546104.app954999.extra.PLAYER_TYPE", 0);

                // The STATE extra must be a PlaybackState name, since valueOf throws for any other
                // value. Preparing already shows the pause button and resets the time. Playing
                // redraws everything, which restarts the progress loop. Paused starts the blink.
                // Stopped resets position and time and blanks the title unless it shows no_track.
                AudioService.PlaybackState s = AudioService.PlaybackState.valueOf(state);
                switch (s) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPause(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        updateControls();
                        updatePlayPause(true);
                        stopBlink();
                        break;

                    case Paused:
                        updatePlayPause(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPause(false);
                        stopBlink();
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;

                    default:
                        break;
                }

				// Rows are redrawn after every state change so their play marks follow the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("net.mivorio.dev546104.app954999.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra moves the bar to 0.
					int position = intent.getIntExtra("net.mivorio.dev546104.app954999.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);

                    String time = TimeFormat.format(position);
					setCurrentTime(time);
				}
			} else if ("net.mivorio.dev546104.app954999.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track. When the service is stopped and the current title
                // is not no_track, the new text is replaced by an empty string. For example, a
                // late text update arriving after a stop leaves the title blank rather than naming
                // a finished track.
                String text = intent.getStringExtra("net.mivorio.dev546104.app954999.extra.NOW_PLAYING_TEXT");
                if((text != null) && (text.length() != 0)) {
                    if((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                            statusText != null) {
                        if(!statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
			} else if ("net.mivorio.dev546104.app954999.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("net.mivorio.dev546104.app954999.broadcast.ERROR".equals(action)) {
                // The error message replaces the title and stays there until a broadcast or
                // updateControls sets a new title.
                String errorText = intent.getStringExtra("net.mivorio.dev546104.app954999.extra.ERROR_MESSAGE");
                if(errorText != null) {
                    setTrackTitle(errorText);
                }
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
		public void onReceive(Context context, Intent intent) {
		}
	}

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("net.mivorio.dev546104.app954999.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if("net.mivorio.dev546104.app954999.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the manager's results. LOADED and EXPANDED both adopt the manager's list with the
     * saved modes, sync the service, and refresh rows and indicators; LOADED also saves the list,
     * redraws controls and restores the blink. NOT_LOADED starts an expansion. EXPANDED and
     * ERROR_EXPANDING hide the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("net.mivorio.dev546104.app954999.Audio516329.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced, so it compares the service with the old
                // list. A service with no list counts as listening to this one and receives the
                // new list below.
                boolean listeningToThis = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio516329_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the loaded list back through the manager, including the modes and
                    // index just applied.
                    savePlaylistState();
                    if (listeningToThis) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // Blinking resumes when the reloaded list turns out to be the one the service
                    // has paused.
                    updateControls();
                    if ((audioService != null) && isCurrentPlaying()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if("net.mivorio.dev546104.app954999.Audio516329.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is rebuilt from resources, and
                // PLAYLIST_EXPANDED follows.
                expandPlaylist();
            } else if("net.mivorio.dev546104.app954999.Audio516329.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean listeningToThis = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio516329_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (listeningToThis) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshItem();
            } else if("net.mivorio.dev546104.app954999.Audio516329.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if("net.mivorio.dev546104.app954999.Audio516329.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must be a PlaylistStatus name, since valueOf throws for any
                // other value. Only ERROR_EXPANDING has an effect here.
                String s = intent.getStringExtra("net.mivorio.dev546104.app954999.PlaylistManager.extra.STATUS");
                if (s != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(s);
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
}
