/*
 * Runs one save per start intent on the IntentService worker thread. The map is looked up by file
 * name in AudioCacheService, so only a map registered there can be written.
 */
package com.eldenia.yasari.PrincessShahrzad;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map AudioCacheService registered under FILENAME to that file in the app's files, as
 * a foreground service, and reports SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    private static final int NOTIFICATION_ID = 521001;
    private static final String PREFIX = "com.eldenia.yasari.PrincessShahrzad.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // started with startForegroundService
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .setCategory(NotificationCompat.CATEGORY_SERVICE).build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getMap(filename);
        boolean saved = false;
        try {
            // With no registered map, nothing is written and the result is ERROR.
            if (map != null) {
                map.write(this, filename);
                saved = true;
            }
        } catch (IOException | JSONException e) {
            // reported as ERROR
        }
        // A result is broadcast after every attempt, successful or not.
        Intent result = new Intent(PREFIX + "AudioCacheSaver.broadcast." + (saved ? "SAVED" : "ERROR"));
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(PREFIX + "extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        // This removes the notification once the intent has been handled.
        stopForeground(true);
    }
}
