package net.mivorio.dev546104.app954999;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache index file from the app's files folder into a new AudioCacheMap, registers the map
 * with AudioCacheService under the file's name, then broadcasts LOADED. A missing file is
 * FILE_NOT_FOUND, an unreadable one ERROR. Every broadcast carries the request's extras back, so
 * FILENAME and MERGE_AND_DELETE return to the service.
 */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX = "net.mivorio.dev546104.app954999.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("net.mivorio.dev546104.app954999.extra.FILENAME");
        File file = getFileStreamPath(filename);
        String result = "LOADED";
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            try {
                map.load(file);
                // The service takes the map from the registry when LOADED arrives.
                AudioCacheService.registerCache(filename, map);
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent reply = new Intent(PREFIX + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
