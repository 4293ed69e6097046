/*
 * Handles each request on the IntentService worker thread. It reads the item, an optional asset
 * folder and the sound type from prefixed extras. It copies the track's bytes from the app's
 * assets or from a URL into a new media store entry, then sets that entry as the default for the
 * type. Any IOException changes the reported action to ERROR, and the broadcast is sent in both
 * cases.
 */
package net.mivorio.dev546104.app954999;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the default ringtone, notification sound or alarm sound: it adds the track to
 * the media store, in the matching folder of external storage, and makes it the default,
 * then reports RINGTONE_SET or ERROR by local broadcast.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefix for every extra key and every broadcast action, so senders and receivers must build
     * their names with the same string.
     */
    private static final String PREFIX = "net.mivorio.dev546104.app954999.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type means ringtone, and the directory choice below also falls back to the
        // ringtones folder for any type other than alarm or notification.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = PREFIX + "RINGTONE_SET";
        try {
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
            // The last path segment serves as both the display name and the basis for the MIME
            // guess; for example "tones/bell.ogg" gives "bell.ogg".
            String name = Uri.parse(item.uri).getLastPathSegment();
            // For an asset with folder "tones" and uri "bell.ogg" this opens "tones/bell.ogg";
            // with no folder the uri is used alone. A non-asset uri is fetched as a URL.
            InputStream in = item.isAsset()
                    ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
                    : new URL(item.uri).openStream();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            // Only the flag that matches the type is true, so the new entry is listed as one kind
            // of sound only.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            // From Android 10 the media store places the file itself; before it, the app names it.
            if (Build.VERSION.SDK_INT >= 29) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getAbsolutePath());
            }
            Uri uri = getContentResolver().insert(collection, values);
            OutputStream out = null;
            try {
                // Throwing here lands in the catch below, so ERROR is broadcast, and the finally
                // block still closes the input stream.
                if (uri == null) {
                    throw new IOException("Media store insert returned no entry for " + name);
                }
                out = getContentResolver().openOutputStream(uri);
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
                if (out != null) {
                    out.close();
                }
            }
            // Reached only after the whole file has been copied; any earlier exception leaves the
            // current default unchanged.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException e) {
            e.printStackTrace();
            result = PREFIX + "ERROR";
        }
        // Every category of an intent must appear in a receiver's filter, so receivers must list
        // CATEGORY_DEFAULT to hear this result.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result).addCategory(Intent.CATEGORY_DEFAULT));
    }
}
