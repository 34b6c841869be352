package com.eldenia.yasari.PrincessShahrzad;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished for a map file that is not current (SET_DOWNLOADED): marks KEY
 * downloaded and pinned with PATH in the map file AUDIO_CACHE_FILENAME (the registered map, else
 * the file's), writes the file back and reports SAVED or ERROR, echoing the request's extras (KEY,
 * PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {
    /**
     * Differs from AudioCacheSaver's id, so both notifications can be shown together.
     */
    private static final int NOTIFICATION_ID = 521002;
    private static final String PREFIX = "com.eldenia.yasari.PrincessShahrzad.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * startForeground comes before the intent is queued, as a service started with
     * startForegroundService requires.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // started with startForegroundService
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setCategory(NotificationCompat.CATEGORY_SERVICE).build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(PREFIX + "extra.KEY");
        // The registered map comes first, so its in-memory changes are written too. Otherwise the
        // file's items are used, and with no file only this key is written.
        AudioCacheMap map = AudioCacheService.getMap(filename);
        String result = "SAVED";
        try {
            if (map == null) {
                map = new AudioCacheMap(null);
                try {
                    // A missing file is not an error. Any other read failure gives ERROR and
                    // nothing is written.
                    map.read(this, filename);
                } catch (FileNotFoundException e) {
                    // the file is written new
                }
            }
            // The path and pin are set before the state, so a registered map's listener sees
            // DOWNLOADED only after both are in place. The pin change is reported first, with the
            // old state.
            map.setFilePath(key, intent.getStringExtra(PREFIX + "extra.PATH"));
            map.setFlag(key, true);
            map.setState(key, CacheItem.Status.DOWNLOADED);
            // The whole map is written, including items unrelated to this key.
            map.write(this, filename);
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied, AUDIO_CACHE_FILENAME as well as KEY, PATH, AUTOPLAY and
        // AUTOPLAY_INTENT.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        stopForeground(true);
    }
}
