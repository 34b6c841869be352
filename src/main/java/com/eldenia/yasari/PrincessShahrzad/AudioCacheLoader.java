package com.eldenia.yasari.PrincessShahrzad;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the map file FILENAME from the app's files into the map AudioCacheService registered
 * under that name (a new map, then registered, when there is none: the merge case) and reports
 * LOADED, FILE_NOT_FOUND or ERROR, echoing FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX = "com.eldenia.yasari.PrincessShahrzad.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        // When a map is already registered, the file's items are read into it. Items already in
        // memory win over the file's, because read only adds missing keys.
        AudioCacheMap map = AudioCacheService.getMap(filename);
        if (map == null) map = new AudioCacheMap(null);
        String result = "LOADED";
        try {
            // The map is registered only after a full read. After a failure a new map is dropped,
            // but a registered map keeps any entries added before the error.
            map.read(this, filename);
            AudioCacheService.registerMap(filename, map);
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }
        // For example, the LOADED case uses the action
        // "com.eldenia.yasari.PrincessShahrzad.AudioCacheLoader.broadcast.LOADED".
        Intent broadcast = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(PREFIX + "extra.FILENAME", filename);
        // MERGE_AND_DELETE is only echoed back here and defaults to false.
        broadcast.putExtra(PREFIX + "extra.MERGE_AND_DELETE", intent.getBooleanExtra(PREFIX + "extra.MERGE_AND_DELETE", false));
        // LocalBroadcastManager delivers only inside this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
