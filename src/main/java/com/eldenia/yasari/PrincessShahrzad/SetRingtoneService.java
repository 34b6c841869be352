/*
 * Copies a track to a public sound folder, registers it in the media store and makes it the
 * default sound, on the IntentService worker thread. onHandleIntent reads the item, asset folder
 * and sound type from extras and picks the folder from the type. It then streams the bytes that
 * open() supplies into a file named after the URL's last segment. It inserts a media store row
 * flagged for that one type and sets the returned URI as the default. Any exception along the way
 * turns the result into ERROR, and either outcome goes out as a local broadcast.
 */
package com.eldenia.yasari.PrincessShahrzad;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder, registers it with the
 * media store and makes it the default sound of that type. Answers with RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Namespaces both the extra keys read here and the action of the result broadcast.
     */
    private static final String PREFIX = "com.eldenia.yasari.PrincessShahrzad.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type extra means a phone ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = "RINGTONE_SET";
        try {
            // TYPE_NOTIFICATION picks Notifications and TYPE_ALARM picks Alarms; any other value,
            // TYPE_RINGTONE included, falls through to Ringtones.
            File dir = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_NOTIFICATION
                    ? Environment.DIRECTORY_NOTIFICATIONS : type == RingtoneManager.TYPE_ALARM
                    ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES);
            // The result is ignored; if the folder cannot be made, the FileOutputStream below
            // throws and the outcome is ERROR.
            dir.mkdirs();
            File file = new File(dir, Uri.parse(item.url).getLastPathSegment());
            // Both streams are closed before the media store row points at the file.
            try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            String path = file.getAbsolutePath();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // guessContentTypeFromName returns null for an unknown extension.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
            // Exactly one of the three flags is true for each of the three known types.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new IOException("Media store refused " + path);
            }
            // Reached only after a non-null insert, so the default never points at a row that was
            // refused.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (Exception e) {
            Log.e("SetRingtoneService", "Unable to set sound", e);
            result = "ERROR";
        }
        // The action is PREFIX + "RINGTONE_SET" or PREFIX + "ERROR". The category lets receivers
        // whose filters require CATEGORY_DEFAULT match it.
        Intent broadcast = new Intent(PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** The track's bytes: a packaged asset under the folder, a remote file or a local file. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        String url = item.url;
        if (item.isAsset()) {
            // Folder "sounds" and url "bell.mp3" open the asset "sounds/bell.mp3"; a null or empty
            // folder opens the url as the asset path itself.
            return getAssets().open(folder == null || folder.isEmpty() ? url : folder + "/" + url);
        }
        if (item.isDownloadable()) {
            return new URL(url).openConnection().getInputStream();
        }
        return new FileInputStream(url.startsWith("file:") ? Uri.parse(url).getPath() : url);
    }
}
