/*
 * Keeps one audio cache map as the current one and starts the downloader, loader, saver and
 * updater services with explicit intents. Four inner receivers, registered in onCreate, take those
 * services' local broadcasts and pass the results on as AudioCache broadcasts. Commands arrive as
 * onStartCommand actions or as direct calls from bound clients. State shared across methods:
 * currentCache and currentFilename; the static cacheMaps registry, keyed by file name;
 * savingFilename, loadingFilename and queuedFilename, which drop stale or duplicate save and load
 * results; pendingDownloads; and foregroundCount, which keeps the download notification up until
 * running downloads end. A save starts when the count falls to zero, or in onDestroy, if the
 * status changed since the last completed save.
 */
package net.mivorio.dev546104.app954999;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that manages the audio download cache. It holds the current {@link AudioCacheMap},
 * starts the downloader, loader, saver and updater services and reports changes through local
 * broadcasts.
 * <p>
 *     This service can be started with an intent specifying an action or bound to.
 * </p>
 * <p>
 *     Supported actions:
 * </p>
 * <ul>
 * <li>START:------------does nothing.</li>
 * <li>SAVE_CACHE:-------saves the current cache to the specified file, or to the current file
 * if none is given.</li>
 * <li>LOAD_CACHE:-------loads the cache from the specified file, or from the current file if
 * none is given.</li>
 * <li>SET_ITEM:---------ignored.</li>
 * <li>DOWNLOAD:---------downloads the indicated file.</li>
 * <li>DELETE:-----------deletes the indicated file.</li>
 * </ul>
 * <p>
 *     There is only one "current" cache, but AudioCacheService keeps a registry of other
 *     instances, keyed by the name of the file they are associated with.
 * </p>
 * <p>
 *     See AudioCacheMap and CacheItem for data structure details.
 * </p>
 */

public class AudioCacheService extends Service implements CacheObserver
{
    /**
     * Time in milliseconds of the last status change or completed load; hasUnsavedChanges compares
     * it with lastSaveTime.
     */
    private long lastActivityTime;
    /**
     * Set only when the saver reports SAVED for the name held in savingFilename, so cancelled or
     * failed saves leave the cache counted as dirty.
     */
    private long lastSaveTime;

    /**
     * Set in onCreate and used for every outgoing broadcast and every receiver registration, so
     * the broadcast methods need onCreate to have run first.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Each receiver is created and registered once in onCreate, then unregistered and set back to
     * null in onDestroy; a null field means the receiver is not registered.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Number of open foreground requests. It goes up in startForegroundNotification and down in
     * releaseForegroundNotification and in the receivers' terminal download branches. Each
     * decrement clamps the value at zero, and at zero the notification is removed and a save may
     * start.
     */
    private int foregroundCount;
    /**
     * URIs whose download was started here or reported as DOWNLOADING. It is null whenever empty,
     * because every removal path sets it back to null after the last entry goes. ArraySet keeps
     * one entry for a URI that is added twice.
     */
    private Set<String> pendingDownloads;

    // Default capacity of a cache map.
    static int getDefaultCacheSize()
    {
        return 1024;
    }

    // Deletion callback.
    private AudioCacheMap.CacheMapListener deleteCallback = new AudioCacheMap.CacheMapListener()
    {
        @Override
        public final void onFileDeleted(String fromUri, String toPath, boolean wasDeleted)
        {
            // Reports the map's delete result: on success a DELETED broadcast, otherwise an ERROR
            // broadcast with the URI and a formatted message. This field is declared above
            // currentCache, and Java runs field initializers in textual order, so currentCache's
            // initializer receives this listener rather than null.
            if (wasDeleted)
            {
                broadcastDeleted(fromUri, toPath);
            } else
            {
                broadcastErrorMessage(fromUri,
                        getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    // Current file loaded.
    private String currentFilename = "";

    // File to load once the running save has finished.
    private String queuedFilename = "";

    // Registry of cache maps, keyed by file name.
    private static Map<String, AudioCacheMap> cacheMaps;

    // Current cache map.
    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);

    // Additional status listener
    private CacheObserver.StatusListener listener;

    /**
     * Assigned in onCreate. Progress updates are posted with the same id that startForeground
     * uses, so they replace the foreground notification rather than adding a second one.
     */
    private NotificationManager notificationManager;
    /**
     * Built once and then reused, so values set on one build stay in effect for later builds. For
     * example, a later startForegroundNotification resets the content text to "" but keeps the
     * last progress values.
     */
    private NotificationCompat.Builder notificationBuilder;

    // Main status listener for this object
     private CacheObserver.StatusListener statusListenerImpl = new CacheObserver.StatusListener()
     {
         @Override
         public final void onStatusChanged(String cacheKey, CacheItem.CacheState status)
         {
             // Stamping the time here is what makes hasUnsavedChanges true after any item state
             // change in the current map.
             lastActivityTime = System.currentTimeMillis();
             Intent intent = new Intent();
             intent.setAction("net.mivorio.dev546104.app954999.AudioCache.broadcast.STATUS_CHANGE");
             intent.addCategory(Intent.CATEGORY_DEFAULT);
             // The state is sent as the enum constant's name, so a receiver needs
             // CacheState.valueOf to get the enum back.
             intent.putExtra("net.mivorio.dev546104.app954999.extra.STATUS", status.name());
             intent.putExtra("net.mivorio.dev546104.app954999.extra.FILE", cacheKey);
             broadcastManager.sendBroadcast(intent);
             // The optional extra listener is called after the broadcast has been sent.
             if (listener != null)
             {
                 listener.onStatusChanged(cacheKey, status);
             }
         }
     };

    // Registry access routines

    public static void registerCache(String cacheKey, AudioCacheMap map)
    {
        // Ignores null or empty keys. A non-null map is stored under the key, and a null map
        // removes the entry. The guards keep nulls out of the ConcurrentHashMap, which rejects
        // null keys and values. The registry is static, so it outlives a destroyed service
        // instance while the process stays alive.
        if ((cacheKey == null || cacheKey.length() == 0))
        {
            return;
        }
        if (cacheMaps == null)
        {
            // The registry is created on first registration; getCache treats a registry that does
            // not exist yet as having no entries.
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps != null)
        {
            if (map != null)
            {
                cacheMaps.put(cacheKey, map);
            } else
            {
                cacheMaps.remove(cacheKey);
            }
        }
    }

    public static AudioCacheMap getCache(String cacheKey)
    {
        AudioCacheMap map;

        // Returns null for an empty key, for a registry that has not been created, and for a key
        // with no entry.
        if ((cacheKey == null || cacheKey.length() == 0))
        {
            return null;
        }
        map = null;
        if (cacheMaps != null)
        {
            map = cacheMaps.get(cacheKey);
        }
        return map;
    }

    private static void markNotFound(Context context, String cacheKey)
    {
        // Stores the boolean "notfound_" plus the key in the private preferences file named
        // "AudioCacheService". Once the flag is set, mergeAndDelete skips that name. apply writes
        // to disk asynchronously, but the in-memory value that isNotFound reads is updated at
        // once.
        if (cacheKey == null || cacheKey.length() == 0)
        {
            return;
        }
        SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putBoolean("notfound_" + cacheKey, true);
                editor.apply();
            }
        }
    }

    private static boolean isNotFound(Context context, String cacheKey)
    {
        // Returns false for an empty key and when the flag has never been written.
        boolean result = false;
        if (cacheKey == null || cacheKey.length() == 0)
        {
            return result;
        }
        SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (preferences != null)
        {
            result = preferences.getBoolean("notfound_" + cacheKey, false);
        }
        return result;
    }

    // Call this to load a different file. This is equivalent to the LOAD_CACHE action.
    final void loadFile(String filename)
    {
        // Skips null or empty names and the name already held in loadingFilename, so two requests
        // to load "a" start only one loader. Before onCreate, loadingFilename is null, and
        // equals(null) is false.
        if (filename == null || filename.length() == 0 || filename.equals(loadingFilename))
        {
            return;
        }
        Context context = this;
        Intent intent = new Intent(context, AudioCacheLoader.class);
        intent.putExtra("net.mivorio.dev546104.app954999.extra.FILENAME", filename);
        // The name is recorded before the loader starts so that the loader receiver can match its
        // CANCELLED, FILE_NOT_FOUND and ERROR results to this request.
        loadingFilename = filename;
        context.startService(intent);
        // Starting a queued file here also clears the queue, so the saver receiver does not load
        // the same file a second time.
        if (filename.equals(queuedFilename))
        {
            queuedFilename = "";
        }
    }

    /**
     * Reset to "" in onCreate and onDestroy, and cleared by the loader receiver when a matching
     * result arrives.
     */
    private String loadingFilename;


    // Call this to save the current cache using the specified filename. This is equivalent to the
    // SAVE_CACHE action.
    private void saveCache(String filename)
    {
        // Saves whatever currentCache refers to at the moment of the call.
        startSaving(filename, currentCache);
    }

    private NotificationCompat.Builder getNotificationBuilder()
    {
        // The builder uses the "audio_cache" channel, which onCreate creates on Android 8 and
        // later; the notification is ongoing and alerts only once.
        if (notificationBuilder == null)
        {
            Context context = getApplicationContext();
            notificationBuilder = new NotificationCompat.Builder(context, "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void startForegroundNotification(Notification notification)
    {
        // Every call counts up, and a request that ends at once (the file is in the cache already,
        // or nothing is started) counts down again. The notification id is always the same, so
        // repeated calls only replace the notification.
        foregroundCount += 1;
        startForeground(R.id.audio_download_notification, notification);
    }

    private void releaseForegroundNotification()
    {
        // Balances one startForegroundNotification. At zero it clamps the count, starts a save if
        // the cache changed, and removes the notification, because stopForeground(true) removes
        // it. The receivers repeat these same steps inline.
        foregroundCount -= 1;
        if (foregroundCount <= 0)
        {
            foregroundCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    // Start file saver.
    private void startSaving(String filename, AudioCacheMap cache)
    {
        // Short-circuit cases where we don't have anything to do
        if (filename == null || filename.length() == 0 || cache == null ||
                filename.equals(savingFilename))
        {
            // A name equal to savingFilename means a save for that name is still running; the
            // saver receiver clears savingFilename on SAVED, CANCELLED or ERROR.
            return;
        }

        Context context = this;
        Intent intent = new Intent(context, AudioCacheSaver.class);

        // The saver looks the cache up in the registry, so make sure it is registered
        registerCache(filename, cache);
        intent.putExtra("net.mivorio.dev546104.app954999.extra.FILENAME", filename);
        // The saver receiver ignores any result whose FILENAME differs from this value.
        savingFilename = filename;
        // On Android 8 and later, a service started with startForegroundService must call
        // startForeground within a few seconds.
        ContextCompat.startForegroundService(context, intent);
    }
    // Save control variables
    private String savingFilename;

    // Deletes and merges.

    public final void mergeAndDelete(String filename)
    {
        // Short-circuit simple cases and check on whether we can load this file
        if (filename.length() == 0 || isNotFound(this, filename) ||
                filename.equals(currentFilename))
        {
            // filename must not be null. Names already flagged as not found, and the current file,
            // are skipped.
            return;
        }
        // Loads the named file with MERGE_AND_DELETE set. When it loads, the loader receiver
        // merges the current items into the loaded map, makes that map current under
        // currentFilename, then deletes the file and removes its registry entry. loadingFilename
        // is not set, so the duplicate check in loadFile does not apply here.
        Context context = this;
        Intent intent = new Intent(context, AudioCacheLoader.class);
        intent.putExtra("net.mivorio.dev546104.app954999.extra.FILENAME", filename);
        intent.putExtra("net.mivorio.dev546104.app954999.extra.MERGE_AND_DELETE", true);
        context.startService(intent);
    }

    // Broadcast sending routines

    final void broadcastDeleted(String fromUri, String toPath)
    {
        // All broadcasts go through LocalBroadcastManager, so only receivers in this process get
        // them. Each one carries CATEGORY_DEFAULT, which IntentFilters with that category need for
        // a match.
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev546104.app954999.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev546104.app954999.extra.FROM_URI", fromUri);
        intent.putExtra("net.mivorio.dev546104.app954999.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        // The same action is sent when the downloader or the updater finishes, with the source URI
        // and the local path.
        intent.setAction("net.mivorio.dev546104.app954999.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev546104.app954999.extra.FROM_URI", fromUri);
        intent.putExtra("net.mivorio.dev546104.app954999.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for a normal load of the current file, and also with the old name after a
     * merge-and-delete.
     */
    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev546104.app954999.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev546104.app954999.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for cancelled saves and for cancelled loads that match loadingFilename.
     */
    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev546104.app954999.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev546104.app954999.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an empty FILE extra and no ERROR_MESSAGE, so a receiver cannot tell which item or file
     * failed.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev546104.app954999.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev546104.app954999.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the same ERROR action as broadcastError, but names the item and adds a message.
     */
    final void broadcastErrorMessage(String cacheKey, String message)
    {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev546104.app954999.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev546104.app954999.extra.ERROR_MESSAGE", message);
        intent.putExtra("net.mivorio.dev546104.app954999.extra.FILE", cacheKey);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when a download request finds the file already on disk; no downloader is started in
     * that case.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev546104.app954999.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev546104.app954999.extra.FROM_URI", fromUri);
        intent.putExtra("net.mivorio.dev546104.app954999.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    // Service overrides
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent or action would throw here. With START_NOT_STICKY the system does not
        // recreate the service with a null intent after killing it.
        String action = intent.getAction();
        if (action.equals("net.mivorio.dev546104.app954999.AudioCache.action.START"))
        {
        }
        else if (action.equals("net.mivorio.dev546104.app954999.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("net.mivorio.dev546104.app954999.extra.FILENAME");
            // An empty or missing FILENAME falls back to currentFilename. If both are empty,
            // startSaving returns without doing anything.
            if (filename == null || filename.length() == 0)
            {
                if (currentFilename != null && currentFilename.length() > 0)
                {
                    filename = currentFilename;
                }
            }
            // With ONLY_IF_CHANGED the save is skipped when no status change happened since the
            // last completed save.
            boolean onlyIfChanged = intent.getBooleanExtra("net.mivorio.dev546104.app954999.extra.ONLY_IF_CHANGED",false);
            if (!onlyIfChanged || hasUnsavedChanges())
            {
                saveCache(filename);
            }
        }
        else if (action.equals("net.mivorio.dev546104.app954999.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("net.mivorio.dev546104.app954999.extra.FILENAME");
            // Uses the same fallback as SAVE_CACHE. loadFile ignores an empty name, and also a
            // name that is already loading.
            if (filename == null || filename.length() == 0)
            {
                if (currentFilename != null && currentFilename.length() > 0)
                {
                    filename = currentFilename;
                }
            }
            loadFile(filename);
        }
        else if (action.equals("net.mivorio.dev546104.app954999.AudioCache.action.SET_ITEM"))
        {
            // Nothing to do for this action.
        }
        else if (action.equals("net.mivorio.dev546104.app954999.AudioCache.action.DOWNLOAD"))
        {
            String fromUri = intent.getStringExtra("net.mivorio.dev546104.app954999.extra.FROM_URI");
            // The boolean result of downloadWithOptions is dropped for intent-started downloads;
            // results reach clients only through broadcasts.
            boolean forceOverwrite =
                    intent.getBooleanExtra("net.mivorio.dev546104.app954999.extra.OVERWRITE", false);
            boolean autoplay =
                    intent.getBooleanExtra("net.mivorio.dev546104.app954999.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("net.mivorio.dev546104.app954999.extra.AUTOPLAY_INTENT");
            downloadWithOptions(fromUri, forceOverwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("net.mivorio.dev546104.app954999.AudioCache.action.DELETE"))
        {
            String fromUri = intent.getStringExtra("net.mivorio.dev546104.app954999.extra.FROM_URI");
            // A missing FROM_URI gives null, which deleteCachedFile rejects.
            deleteCachedFile(fromUri);
        }
        // The service is not restarted after the system kills it, so the actions are one-shot.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // This service can be bound but it can also use startService()
        return new ServiceBinder<>(this);
    }

    // Returning true asks for onRebind() when clients bind again.
    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Acquire the broadcast manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // On Android 8 and later, a notification must belong to a channel that exists, so the
        // "audio_cache" channel is created before the first startForeground. Creating a channel
        // that already exists does not create a second one.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // The channel is low importance, hidden on the lock screen, and has no badge, lights
            // or vibration.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Make sure there is a usable current cache.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY)
        {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
        }
        // Attaching the listener is what turns item state changes into STATUS_CHANGE broadcasts
        // and dirty marks.
        currentCache.statusListener = statusListenerImpl;

        // Each receiver is registered only if its field is null, so each one is registered at most
        // once per instance.
        if (downloaderReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev546104.app954999.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("net.mivorio.dev546104.app954999.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("net.mivorio.dev546104.app954999.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("net.mivorio.dev546104.app954999.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("net.mivorio.dev546104.app954999.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev546104.app954999.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("net.mivorio.dev546104.app954999.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("net.mivorio.dev546104.app954999.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // The save and load guards start empty, so the first saveCache or loadFile for any
                // name goes ahead.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev546104.app954999.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("net.mivorio.dev546104.app954999.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("net.mivorio.dev546104.app954999.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("net.mivorio.dev546104.app954999.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev546104.app954999.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("net.mivorio.dev546104.app954999.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("net.mivorio.dev546104.app954999.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy()
    {
        // The receivers are unregistered first, so no helper result reaches this instance after it
        // is torn down.
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run before currentCache is set to null. It registers the map under currentFilename
        // and starts the saver, which finds the map through the static registry after this
        // instance is gone.
        saveIfChanged();

        // Unbind associated listeners and drop the current cache
        if (currentCache != null)
        {
            // Detaching the listeners stops the map, which may still be held in the registry, from
            // calling back into the destroyed service.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;

        super.onDestroy();
    }

    // Map access functions
    public final CacheItem getItem(String cacheKey)
    {
        // Each accessor forwards to currentCache and returns a neutral default when it is null, as
        // after onDestroy: CacheItem.empty(), false or "".
        if (currentCache != null)
        {
            return currentCache.getItem(cacheKey);
        }
        return CacheItem.empty();
    }

    public final boolean isItemPresent(String cacheKey)
    {
        if (currentCache != null)
        {
            return currentCache.contains(cacheKey);
        }
        return false;
    }

    public final void setItemSize(String cacheKey, int size)
    {
        if (currentCache != null)
        {
            currentCache.setSize(cacheKey, size);
        }
    }

    public final void setItemSizeAndState(String cacheKey, int size, CacheItem.CacheState state)
    {
        if (currentCache != null)
        {
            currentCache.setSizeAndState(cacheKey, size, state);
        }
    }

    public final void setItemState(String cacheKey, CacheItem.CacheState state)
    {
        if (currentCache != null)
        {
            currentCache.setState(cacheKey, state);
        }
    }

    public final void setItemPinned(String cacheKey, boolean pinned)
    {
        if (currentCache != null)
        {
            // Pinning is stored as the map's cached flag, the same flag that downloads set and
            // deletes clear.
            currentCache.setCached(cacheKey, pinned);
        }
    }

    public final boolean isItemCached(String cacheKey)
    {
        if (currentCache != null)
        {
            return currentCache.isCached(cacheKey);
        }
        return false;
    }

    public final String getItemPath(String cacheKey)
    {
        if (currentCache != null)
        {
            return currentCache.getPath(cacheKey);
        }
        return "";
    }

    public final String getItemName(String cacheKey)
    {
        if (currentCache != null)
        {
            return currentCache.getName(cacheKey);
        }
        return "";
    }

    public final String getCacheDirectory()
    {
        if (currentCache != null)
        {
            return currentCache.getDirectory();
        }
        return "";
    }

    // Start background downloader. Nothing is downloaded if the file is already in the local
    // cache.
    public final boolean downloadFile(final String fromUri)
    {
        // A plain download: no forced overwrite, no autoplay and no autoplay intent.
        return downloadWithOptions(fromUri, false, false, null);
    }

    public final boolean downloadWithOptions(final String fromUri, boolean forceOverwrite,
                                             boolean autoplay, PendingIntent autoplayIntent)
    {
        // A URI already in pendingDownloads returns true at once, and the foreground count is not
        // touched.
        if (isPending(fromUri))
        {
            // Already fetching this, so do a no-op
            return true;
        }
        // Start showing a notification to let users know what one is doing
        startForegroundNotification(getNotificationBuilder()
                .setContentText("")
                .build());
        // From here on, every return path balances the increment above. An already cached file and
        // the nothing-to-do path release it, and a started download keeps it until a terminal
        // broadcast arrives. For example, with the count at 0, a request for a file already on
        // disk goes 0 to 1 to 0 and removes the notification.
        if (currentCache != null && fromUri != null && fromUri.length() > 0)
        {
            // Check whether the source file is already in the cache.
            if (!forceOverwrite && currentCache.isCached(fromUri))
            {
                String filename = currentCache.getPath(fromUri);
                File file = new File(filename);
                if (file.exists())
                {
                    // File found, return it instead.
                    currentCache.setState(fromUri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUri, filename);
                    releaseForegroundNotification();
                    return true;
                }
            }

            // If storage is unavailable, the request falls through to the release and returns
            // false.
            if (CachePrefs.isStorageAvailable())
            {
                // Mark the item as queued; the downloader changes it to "downloading".
                currentCache.setState(fromUri, CacheItem.CacheState.QUEUED);

                // Attempt to build our storage.
                new File(currentCache.getDirectory()).mkdirs();

                // Assign the local file name for this item.
                String filename = currentCache.createFilename(fromUri);
                // The name is stored before the intent is built, so getPath below returns the path
                // that is sent as TO_PATH.
                currentCache.setFilename(fromUri, filename);

                // Start and return
                Context context = this;
                Intent intent = new Intent(context, FileDownloader.class);
                intent.putExtra("net.mivorio.dev546104.app954999.extra.FROM_URI", fromUri);
                intent.putExtra("net.mivorio.dev546104.app954999.extra.TO_PATH", currentCache.getPath(fromUri));
                intent.putExtra("net.mivorio.dev546104.app954999.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("net.mivorio.dev546104.app954999.extra.AUTOPLAY", autoplay);
                // Tags the download with the cache file that is current now.
                // FileDownloaderReceiver later compares this tag with currentFilename to choose
                // which cache the result belongs to.
                intent.putExtra("net.mivorio.dev546104.app954999.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("net.mivorio.dev546104.app954999.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                {
                    intent.putExtra("net.mivorio.dev546104.app954999.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("net.mivorio.dev546104.app954999.extra.OVERWRITE", forceOverwrite);

                // Reject HTML responses.
                ArrayList<String> unacceptable = new ArrayList<>();
                // The downloader gets the list of MIME types it must not accept.
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("net.mivorio.dev546104.app954999.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                context.startService(intent);
                // The URI is added after the downloader starts; the downloader and updater
                // receivers remove it when the download ends.
                addPendingDownload(fromUri);
                return true;
            }
        }
        // We have nothing to do
        releaseForegroundNotification();
        return false;
    }

    public final void cancelDownload(String fromUri)
    {
        // Does nothing if there is no current map or the URI is null or empty.
        if (currentCache == null || fromUri == null || fromUri.length() <= 0)
        {
            return;
        }

        // Cancel the indicated download if it's really pending
        CacheItem.CacheState state = currentCache.getState(fromUri);
        // Items in other states are ignored without a message. The CANCELLED broadcast that
        // follows is handled by FileDownloaderReceiver, which updates the state and releases the
        // foreground count.
        if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)
        {
            Context context = getApplicationContext();
            Intent cancelIntent = new Intent("net.mivorio.dev546104.app954999.FileDownloader.action.CANCEL", null,
                    context, FileDownloader.class);
            cancelIntent.putExtra("net.mivorio.dev546104.app954999.extra.FROM_URI", fromUri);
            cancelIntent.putExtra("net.mivorio.dev546104.app954999.extra.TIMESTAMP", System.currentTimeMillis());
            cancelIntent.putExtra("net.mivorio.dev546104.app954999.extra.AUDIO_CACHE_FILENAME", currentFilename);
            startService(cancelIntent);
        }
    }

    public final boolean deleteCachedFile(final String fromUri)
    {
        // Returns false when there is no map, no URI, no storage, or the item is not flagged as
        // cached.
        if (currentCache == null || fromUri == null || fromUri.length() <= 0 ||
                !CachePrefs.isStorageAvailable() || !currentCache.isCached(fromUri))
        {
            return false;
        }

        // Get the path for this item before we delete it so we can send back a
        // result.
        final String path = currentCache.getPath(fromUri);
        // An item with no path returns true and its state is left as it was.
        if (path == null || path.length() <= 0)
        {
            return true;
        }
        File file = new File(path);
        if (file.exists())
        {
            // Delete in a background task, then broadcast that state when the delete is done
            final AudioCacheMap cache = currentCache;
            FileDeleteTask.FileDeleteCallback callback = new FileDeleteTask.FileDeleteCallback()
            {
                @Override
                public final void onDeleteFinished(boolean result)
                {
                    if (result)
                    {
                        // A successful delete clears the cached flag and resets the state to READY
                        // before the DELETED broadcast.
                        cache.setCached(fromUri, false);
                        cache.setState(fromUri, CacheItem.CacheState.READY);
                        broadcastDeleted(fromUri, path);
                    } else
                    {
                        broadcastErrorMessage(fromUri,
                                getString(R.string.unable_to_delete_file, path));
                    }
                }
            };
            (new FileDeleteTask(callback)).execute(path);
        } else
        {
            // Just mark this as deleted
            currentCache.setCached(fromUri, false);
            currentCache.setState(fromUri, CacheItem.CacheState.READY);
        }
        return true;
    }

    public final void selectFile(String filename)
    {
        // Ignore empty names
        if (filename.length() <= 0)
        {
            // filename must not be null. Selecting the current name again does nothing.
            return;
        }

        if (currentCache == null)
        {
            setCurrentFile(filename, false);
        } else
        {
            if (!filename.equals(currentFilename))
            {
                // We have a change, so if we were working on something, save it
                if (currentFilename == null || currentFilename.length() <= 0)
                {
                    // No file was selected before, so the current map is kept and either merged
                    // into a registered map or loaded into, and items added before any selection
                    // stay.
                    setCurrentFile(filename, true);
                } else
                {
                    // Switching from "a" to "b" first registers and saves the map under "a".
                    // setCurrentFile("b", false) then uses the map registered for "b", or makes a
                    // new empty map and loads "b" into it.
                    flushCurrent();
                    setCurrentFile(filename, false);
                }
            }
        }
    }

    private void setCurrentFile(String filename, boolean saveCurrent)
    {
        // If we have a cache for this filename already, use it right away, otherwise, create a
        // new one and start loading.
        currentFilename = filename;
        AudioCacheMap cache = getCache(filename);
        if (cache == null)
        {
            // A map is registered under the name before loading starts, so lookups by this name do
            // not return null while the load is in progress. With saveCurrent it is the current map,
            // so items added before any file was selected are kept; otherwise a new empty one.
            if (!saveCurrent || currentCache == null)
            {
                currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
            }
            currentCache.statusListener = statusListenerImpl;
            registerCache(filename, currentCache);
            loadFile(filename);
        } else
        {
            // Listeners are attached again because onDestroy detaches them from maps that stay in
            // the registry.
            cache.deleteListener = deleteCallback;
            cache.statusListener = statusListenerImpl;
            if (saveCurrent)
            {
                // When saveCurrent is set and the registered map is a different object, the items
                // of currentCache are merged into it before it becomes current.
                if (currentCache != null && cache != currentCache)
                {
                    cache.merge(currentCache);
                }
            }
            currentCache = cache;
        }
    }

    private void flushCurrent()
    {
        // Registering under the old name lets a later selectFile of that name reuse this map
        // instead of loading it again.
        registerCache(currentFilename, currentCache);
        saveCache(currentFilename);
    }

    private void saveIfChanged()
    {
        if (hasUnsavedChanges())
        {
            // Saves under the current name, and does nothing when currentFilename is empty or that
            // name is already saving.
            startSaving(currentFilename, currentCache);
        }
    }

    private boolean hasUnsavedChanges()
    {
        // True when a status change or load happened after the last SAVED. For example, activity
        // at 5000 and a save at 4000 gives true, and a save at 6000 gives false.
        return lastActivityTime > lastSaveTime;
    }

    private void addPendingDownload(String fromUri)
    {
        // The set is created on demand because the removal paths set it back to null when it
        // becomes empty.
        if (pendingDownloads == null)
        {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    final boolean isPending(String fromUri)
    {
        // Safe to call while the set is null; returns false for a null URI.
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // In each branch, a result whose FILENAME differs from savingFilename is ignored as
            // stale. SAVED stamps lastSaveTime and passes on a SAVED broadcast; CANCELLED and
            // ERROR pass on their own broadcast. All three clear savingFilename, which allows the
            // next save for that name, and then start any queued load.
            String action = intent.getAction();
            String filename;
            if ("net.mivorio.dev546104.app954999.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                filename = intent.getStringExtra("net.mivorio.dev546104.app954999.extra.FILENAME");
                if (filename == null || !filename.equals(savingFilename))
                {
                    return;
                }
                // Stamped when the save completes; hasUnsavedChanges compares this time with
                // lastActivityTime.
                lastSaveTime = System.currentTimeMillis();
                Intent savedIntent = new Intent();
                savedIntent.setAction("net.mivorio.dev546104.app954999.AudioCache.broadcast.SAVED");
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra("net.mivorio.dev546104.app954999.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(savedIntent);
                savingFilename = "";
                // If a request to load is queued, we can proceed now.
                if (queuedFilename != null && queuedFilename.length() > 0)
                {
                    loadFile(queuedFilename);
                    // loadFile clears the queue only when it starts a load. This reset also drops
                    // a queued name that loadFile skipped, for example because the same file was
                    // already loading.
                    queuedFilename = "";
                }
            } else if ("net.mivorio.dev546104.app954999.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                filename = intent.getStringExtra("net.mivorio.dev546104.app954999.extra.FILENAME");
                if (filename == null || !filename.equals(savingFilename))
                {
                    return;
                }
                broadcastCancelled(filename);
                savingFilename = "";
                if (queuedFilename != null && queuedFilename.length() > 0)
                {
                    loadFile(queuedFilename);
                    queuedFilename = "";
                }
            } else if ("net.mivorio.dev546104.app954999.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                filename = intent.getStringExtra("net.mivorio.dev546104.app954999.extra.FILENAME");
                if (filename == null || !filename.equals(savingFilename))
                {
                    return;
                }
                broadcastError();
                savingFilename = "";
                if (queuedFilename != null && queuedFilename.length() > 0)
                {
                    loadFile(queuedFilename);
                    queuedFilename = "";
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("net.mivorio.dev546104.app954999.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("net.mivorio.dev546104.app954999.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("net.mivorio.dev546104.app954999.extra.MERGE_AND_DELETE", false);
                // The merge-and-delete path ends with a return, so the rest of this branch handles
                // only normal loads.
                if (mergeAndDelete && filename != null && filename.length() > 0)
                {
                    boolean success = false;
                    // The current file is never merged into itself. If no map is registered under
                    // the name, nothing changes and no broadcast is sent.
                    if (filename.length() > 0 && !filename.equals(currentFilename))
                    {
                        AudioCacheMap cache = AudioCacheService.getCache(filename);
                        if (cache != null)
                        {
                            if (cache != null)
                            {
                                cache.deleteListener = deleteCallback;
                                cache.statusListener = statusListenerImpl;
                                if (cache != currentCache &&
                                        currentCache != null)
                                {
                                    // The current items are merged into the loaded map, and the
                                    // loaded map then becomes current under currentFilename, not
                                    // under the loaded file's name.
                                    cache.merge(currentCache);
                                }
                                currentCache = cache;
                                registerCache(currentFilename, currentCache);
                            }
                            // getFileStreamPath resolves the name in the app's private files
                            // directory. The file is deleted in the background and the callback
                            // ignores the result.
                            File file = getFileStreamPath(filename);
                            final String path = file.getAbsolutePath();
                            if (file.exists())
                            {
                                FileDeleteTask.FileDeleteCallback callback =
                                        new FileDeleteTask.FileDeleteCallback()
                                {
                                    @Override
                                    public final void onDeleteFinished(boolean fileDeleted)
                                    {
                                    }
                                };
                                new FileDeleteTask(callback).execute(path);
                            }
                            // Flagging the name stops later mergeAndDelete calls from loading it
                            // again, and removing its registry entry drops the old map.
                            markNotFound(AudioCacheService.this, filename);
                            if (filename.length() > 0 && cacheMaps != null)
                            {
                                cacheMaps.remove(filename);
                            }
                            success = true;
                        }
                    }
                    if (success)
                    {
                        // Marking activity makes the next saveIfChanged write the merged map under
                        // currentFilename.
                        lastActivityTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                    return;
                }

                // Only handle a load of the file that is currently selected.
                if (filename != null && filename.length() > 0 && filename.equals(currentFilename))
                {
                    // The loaded map is expected in the registry under this name; setCurrentFile
                    // then merges the current items into it and makes it current.
                    setCurrentFile(filename, true);
                    if (filename.equals(queuedFilename))
                    {
                        queuedFilename = "";
                    }
                    lastActivityTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    loadingFilename = "";
                }
            } else if ("net.mivorio.dev546104.app954999.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                // Cancelled, so just broadcast the fact.
                String filename = intent.getStringExtra("net.mivorio.dev546104.app954999.extra.FILENAME");
                // Only a cancel for the load recorded in loadingFilename is passed on.
                if (filename != null && filename.equals(loadingFilename))
                {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("net.mivorio.dev546104.app954999.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                // For merge-and-delete requests, only remember that the file is missing.
                String filename = intent.getStringExtra("net.mivorio.dev546104.app954999.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("net.mivorio.dev546104.app954999.extra.MERGE_AND_DELETE",
                        false);
                // For merge-and-delete loads, no broadcast is sent and loadingFilename is left
                // alone, since those loads never set it.
                if (mergeAndDelete)
                {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename))
                {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("net.mivorio.dev546104.app954999.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                // If we were in the middle of loading one and this matches, broadcast an error.
                String filename = intent.getStringExtra("net.mivorio.dev546104.app954999.extra.FILENAME");

                // Errors of merge-and-delete loads are not reported
                boolean mergeAndDelete = intent.getBooleanExtra("net.mivorio.dev546104.app954999.extra.MERGE_AND_DELETE",
                        false);
                // A load error is reported only for the name held in loadingFilename.
                if (!mergeAndDelete && filename != null &&
                        filename.equals(loadingFilename))
                {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("net.mivorio.dev546104.app954999.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                // The updater handles downloads whose cache file was not current when they
                // finished. KEY and PATH are the extras this service puts into the updater intent.
                String fromUri = intent.getStringExtra("net.mivorio.dev546104.app954999.extra.KEY");
                if (fromUri != null && fromUri.length() > 0)
                {
                    String filename = intent.getStringExtra("net.mivorio.dev546104.app954999.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("net.mivorio.dev546104.app954999.extra.AUTOPLAY", false);
                    if (autoplay)
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("net.mivorio.dev546104.app954999.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null)
                        {
                            // A PendingIntent that its creator has cancelled throws when sent;
                            // playback is then skipped.
                            try
                            {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored)
                            {
                            }
                        }
                    }
                    // The foreground count goes down only when the URI is still pending. If the
                    // downloader receiver already removed it, the download is only broadcast
                    // again, so the count is not lowered twice.
                    if (isPending(fromUri))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, filename);
                        foregroundCount -= 1;
                        if (foregroundCount <= 0)
                        {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else
                    {
                        broadcastDownloaded(fromUri, filename);
                    }
                }
            } else if ("net.mivorio.dev546104.app954999.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("net.mivorio.dev546104.app954999.extra.KEY");
                // Cancels and errors from the updater only release the pending entry and the
                // foreground count; they send no broadcast of their own.
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }
                    foregroundCount -= 1;
                    if (foregroundCount <= 0)
                    {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("net.mivorio.dev546104.app954999.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("net.mivorio.dev546104.app954999.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }
                    foregroundCount -= 1;
                    if (foregroundCount <= 0)
                    {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Cache file the download was started for
            String cache = intent.getStringExtra("net.mivorio.dev546104.app954999.extra.AUDIO_CACHE_FILENAME");
            // A missing tag makes sameCache false, so such updates are handled only for items
            // found in the current map.
            boolean sameCache = (cache != null) && (cache.equals(currentFilename));

            // Updates are handled when they belong to the current cache file or when the item is
            // present in the current cache.
            if ("net.mivorio.dev546104.app954999.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("net.mivorio.dev546104.app954999.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0)
                {
                    return;
                }
                // Items of other cache files that are not in the current map are ignored.
                if (!sameCache && !currentCache.contains(fromUri))
                {
                    return;
                }

                String path = intent.getStringExtra("net.mivorio.dev546104.app954999.extra.TO_PATH");

                currentCache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);

                // Track it as a pending download
                addPendingDownload(fromUri);

                Intent downloadingIntent = new Intent();
                downloadingIntent.setAction("net.mivorio.dev546104.app954999.AudioCache.broadcast.DOWNLOADING");
                downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                downloadingIntent.putExtra("net.mivorio.dev546104.app954999.extra.FROM_URI", fromUri);
                downloadingIntent.putExtra("net.mivorio.dev546104.app954999.extra.TO_PATH", path);
                broadcastManager.sendBroadcast(downloadingIntent);
            }

            // These action checks are separate ifs rather than else-ifs; the DOWNLOADED branch
            // returns at its end.
            if ("net.mivorio.dev546104.app954999.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra("net.mivorio.dev546104.app954999.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0)
                {
                    return;
                }
                if (sameCache || currentCache.contains(fromUri))
                {
                    String path = intent.getStringExtra("net.mivorio.dev546104.app954999.extra.TO_PATH");

                    // Mark the item as downloaded, then broadcast the change
                    currentCache.setCached(fromUri, true);
                    currentCache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("net.mivorio.dev546104.app954999.extra.AUTOPLAY", false);
                    if (autoplay)
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("net.mivorio.dev546104.app954999.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null)
                        {
                            try
                            {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored)
                            {
                            }
                        }
                    }
                    // Read before the URI is removed below. A download tagged with the current
                    // file counts as pending even when the set lacks the URI. For example, a tag
                    // "a" with currentFilename "a" lowers the count once.
                    boolean wasPending = sameCache || isPending(fromUri);
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(fromUri, path);
                    if (wasPending)
                    {
                        foregroundCount -= 1;
                        if (foregroundCount <= 0)
                        {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // Runs even when the current-map branch above has already handled the item. The
                // updater records the result in the tagged cache file, and its SAVED reply
                // broadcasts again but does not lower the count a second time.
                if (!sameCache)
                {
                    // Hand the result to the updater for the cache file the download belongs to.
                    String targetPath = intent.getStringExtra("net.mivorio.dev546104.app954999.extra.TO_PATH");

                    // Only go ahead and do the update if we have meaningful results
                    if (cache != null && !cache.isEmpty() &&
                            fromUri != null && !fromUri.isEmpty() &&
                            targetPath != null && !targetPath.isEmpty())
                    {
                        Intent updaterIntent = new Intent("net.mivorio.dev546104.app954999.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null)
                        {
                            // Copies every downloader extra, then overwrites the cache name, KEY
                            // and PATH that AudioCacheUpdaterReceiver reads back.
                            updaterIntent.putExtras(intent.getExtras());
                        }
                        updaterIntent.putExtra("net.mivorio.dev546104.app954999.extra.AUDIO_CACHE_FILENAME", cache);
                        updaterIntent.putExtra("net.mivorio.dev546104.app954999.extra.KEY", fromUri);
                        updaterIntent.putExtra("net.mivorio.dev546104.app954999.extra.PATH", targetPath);
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
                return;
            }

            if ("net.mivorio.dev546104.app954999.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("net.mivorio.dev546104.app954999.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0)
                {
                    return;
                }
                if (!sameCache && !currentCache.contains(fromUri))
                {
                    return;
                }

                // Reformat progress parameters and show notification
                long progress = intent.getLongExtra("net.mivorio.dev546104.app954999.extra.PROGRESS_BYTES", 0);
                long total = intent.getLongExtra("net.mivorio.dev546104.app954999.extra.TOTAL_BYTES", 0);

                // Show only the file name part of the path
                String filename = "";
                String path = intent.getStringExtra("net.mivorio.dev546104.app954999.extra.TO_PATH");
                if (path != null)
                {
                    filename = path;
                    // Keeps the text after the last '/'; backslashes are tried only when there is
                    // no '/'. "/x/y/song.mp3" gives "song.mp3", and a path with no separator is
                    // shown whole.
                    int index = path.lastIndexOf('/');
                    if (index < 0)
                    {
                        index = path.lastIndexOf('\\');
                    }
                    if (index >= 0)
                    {
                        filename = path.substring(index + 1);
                    }
                }
                Notification progressNotification = getNotificationBuilder()
                        .setContentText(filename)
                        .setProgress((int) total, (int) progress, false)
                        .build();
                // Posting with the foreground notification's id updates that notification in
                // place. The progress values stay in the shared builder.
                notificationManager.notify(R.id.audio_download_notification, progressNotification);
            }

            if ("net.mivorio.dev546104.app954999.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("net.mivorio.dev546104.app954999.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0)
                {
                    return;
                }
                if (!sameCache && !currentCache.contains(fromUri))
                {
                    return;
                }
                // The state changes to CANCELLED even when the URI was not pending; only pending
                // or same-cache downloads lower the foreground count.
                currentCache.setState(fromUri, CacheItem.CacheState.CANCELLED);
                if (sameCache || isPending(fromUri))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }
                    foregroundCount -= 1;
                    if (foregroundCount <= 0)
                    {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            if ("net.mivorio.dev546104.app954999.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("net.mivorio.dev546104.app954999.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0)
                {
                    return;
                }
                if (!sameCache && !currentCache.contains(fromUri))
                {
                    return;
                }
                currentCache.setState(fromUri, CacheItem.CacheState.ERROR);

                // Broadcast the error.
                String errorMessage = intent.getStringExtra("net.mivorio.dev546104.app954999.extra.ERROR_MESSAGE");
                // A non-empty downloader message is sent on with the URI; otherwise the generic
                // ERROR without an item is sent.
                if (errorMessage != null && errorMessage.length() > 0)
                {
                    Intent errorIntent = new Intent();
                    errorIntent.setAction("net.mivorio.dev546104.app954999.AudioCache.broadcast.ERROR");
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra("net.mivorio.dev546104.app954999.extra.ERROR_MESSAGE", errorMessage);
                    errorIntent.putExtra("net.mivorio.dev546104.app954999.extra.FILE", fromUri);
                    broadcastManager.sendBroadcast(errorIntent);
                } else
                {
                    broadcastError();
                }
                // Same release as for cancels: the pending entry is removed and the count lowered
                // only for same-cache or pending downloads.
                if (sameCache || isPending(fromUri))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }
                    foregroundCount -= 1;
                    if (foregroundCount <= 0)
                    {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
