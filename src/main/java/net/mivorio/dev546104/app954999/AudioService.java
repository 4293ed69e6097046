package net.mivorio.dev546104.app954999;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * The player service. The playlist managers hand it the playlists they load and expand.
 */
public class AudioService extends Service {
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /** The running player, if any: the playlist managers reach it from their worker threads. */
    private static volatile AudioService instance;
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private Playlist playlist;
    /** Asks the playlist's manager to load its saved file again. */
    private PendingIntent playlistLoadIntent;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Replaces the playlist; the track being played stays current when the new list holds it. */
    public void setPlaylist(Playlist newPlaylist) {
        AudioItem current = playlist != null ? playlist.getCurrentItem() : null;
        if (newPlaylist != null && current != null) {
            newPlaylist.setCurrentIndex(newPlaylist.indexOfUri(current.uri));
        }
        playlist = newPlaylist;
    }

    /** A freshly loaded playlist replaces the one that the player plays, when it is the same. */
    static void onPlaylistLoaded(final Playlist loaded) {
        final AudioService service = instance;
        if (service != null && loaded != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (loaded.isSameAs(service.playlist)) {
                        service.setPlaylist(loaded);
                    }
                }
            });
        }
    }

    /**
     * The playlist that the player plays has been expanded: it asks the manager to load the saved
     * file again, and onPlaylistLoaded then hands the new list over.
     */
    static void onPlaylistExpanded(final Playlist base) {
        final AudioService service = instance;
        if (service != null && base != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (base.isSameAs(service.playlist) && service.playlistLoadIntent != null) {
                        try {
                            service.playlistLoadIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            service.playlistLoadIntent = null;
                        }
                    }
                }
            });
        }
    }
}
