/*
 * Plays one playlist row at a time through a MediaPlayer. Transport intents reach onStartCommand:
 * PLAY goes to playAt, or, with no playlist yet, fires the playlist-load PendingIntent and waits
 * for handOver; NEXT and PREV move the playlist and then call moved. load builds a new player per
 * track from an asset, a cached file or the URL and prepares it asynchronously; onPrepared starts
 * it, onCompletion advances and onError stops. Each state change is published as a local
 * broadcast, and bound clients read position, duration, modes and the playlist through the
 * getters.
 */
package com.eldenia.yasari.PrincessShahrzad;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer. The screen binds it to read its state and
 * starts it with the transport actions; it reports back through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Stopped is both the initial state and the state after stop or fail; Preparing lasts from
     * load until onPrepared.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.eldenia.yasari.PrincessShahrzad.";
    private static final String ACTION = PREFIX + "audio.action.";

    /** The running instance, which the playlist manager's statics hand playlists to. */
    private static volatile AudioService running;

    /** Where the next track starts playing, in ms; reset to 0 once applied. */
    public int startPosition;

    /**
     * Main-looper handler: handOver posts here, so the playlist and playAt are only touched on the
     * main thread, not the manager's worker.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem item;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * True only between onPrepared and release; getPosition, getDuration and seekTo check it
     * before asking the player.
     */
    private boolean prepared;
    private boolean streaming;
    /**
     * When false, handOver stores the awaited playlist without playing it.
     */
    private boolean playOnLoad = true;
    /**
     * Non-null only while a requested playlist is awaited; awaitedIndex is the row to play then,
     * possibly -1.
     */
    private String awaitedPlaylistId;
    private int awaitedIndex;
    /**
     * Null until the cache connection completes, and after a disconnect; load then streams every
     * non-asset track.
     */
    private AudioCacheApi cache;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast requires the binder to be a ServiceBinder whose referenced service
            // implements AudioCacheApi.
            cache = (AudioCacheApi) ((ServiceBinder) binder).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    /** Called on the playlist manager's worker thread when a saved playlist is loaded. */
    public static void onPlaylistLoaded(Playlist loaded) {
        handOver(loaded);
    }

    /** Called on the playlist manager's worker thread with the source of an expanded playlist. */
    public static void onPlaylistExpanded(Playlist source) {
        handOver(source);
    }

    private static void handOver(final Playlist p) {
        // running is read once into a local, so an onDestroy clearing it cannot change the
        // instance between the check and the post.
        final AudioService service = running;
        if (service != null && p != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Clearing awaitedPlaylistId means a second delivery of the same id, say
                    // loaded and then expanded, fails the equals check and is ignored.
                    if (p.id != null && p.id.equals(service.awaitedPlaylistId)) {
                        service.awaitedPlaylistId = null;
                        service.playlist = p;
                        if (service.playOnLoad) {
                            service.playAt(service.awaitedIndex);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
        // Binding is asynchronous, so a track loaded right after start may find cache still null
        // and stream.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (getPlayAction().equals(action)) {
            // -1 when the extra is missing; playAt then picks the first row in play order.
            int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
            PendingIntent load = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
            // A playlist already held plays directly, whatever playlist id the intent names.
            if (playlist == null && load != null) {
                // The playlist is loaded by the manager first; handOver then plays the row.
                awaitedPlaylistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
                awaitedIndex = index;
                try {
                    load.send();
                } catch (PendingIntent.CanceledException e) {
                    // The wait is dropped; nothing plays and no error is broadcast.
                    awaitedPlaylistId = null;
                }
            } else {
                playAt(index);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (playlist != null && getNextAction().equals(action)) {
            moved(playlist.advance(Playlist.AdvanceReason.MANUAL));
        } else if (playlist != null && getPrevAction().equals(action)) {
            moved(playlist.previous());
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        release();
        unbindService(cacheConnection);
        // Only clears the static when it still points here, so a newer instance keeps its
        // registration.
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    /**
     * Selects the row and plays it; a paused row resumes where it was paused. With no row selected
     * (-1) the first row in play order plays.
     */
    private void playAt(int index) {
        // Example: PLAY with index -1 and no current row calls advance(MANUAL), whose step from -1
        // lands on play-order slot 0, row 0 when SEQUENTIAL; with a current row, -1 fails
        // isValidIndex and nothing happens.
        if (index == -1 && playlist != null && playlist.currentIndex() == -1
                && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            index = playlist.currentIndex();
        }
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        playlist.setCurrentIndex(index);
        AudioItem next = playlist.itemAt(index);
        // The same item with a player already built is not reloaded: paused resumes, playing or
        // preparing is left alone.
        if (player == null || !AudioItem.isSame(next, item)) {
            load(next);
        } else if (state == PlaybackState.Paused) {
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    /** After the playlist moved: a loaded player goes on with the new row, or stops at the end. */
    private void moved(boolean go) {
        // With go false, stop also ends the service's started state.
        if (player != null) {
            if (go) {
                load(playlist.currentItem());
            } else {
                stop();
            }
        }
    }

    private void load(AudioItem next) {
        // Computed before release, because release clears item.
        boolean changed = !AudioItem.isSame(next, item);
        release();
        item = next;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (next.isAsset()) {
                String folder = playlist.folder;
                // Example: folder "audio" and url "a.mp3" open "audio/a.mp3"; a null or empty
                // folder uses the url alone.
                AssetFileDescriptor fd = getAssets().openFd(folder == null || folder.isEmpty() ? next.url : folder + "/" + next.url);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                // A downloaded copy plays from its file, anything else from the network.
                String path = cache != null && cache.isCached(next.url) ? cache.getFilePath(next.url) : null;
                // A cache entry whose file no longer exists also streams.
                streaming = path == null || !new File(path).exists();
                player.setDataSource(streaming ? next.url : path);
            }
            player.prepareAsync();
        } catch (IOException e) {
            // fail stops and sends ERROR; TRACK_CHANGED and the Preparing state are skipped.
            fail("Unable to play " + next.title + ": " + e.getMessage());
            return;
        }
        if (changed) {
            send("TRACK_CHANGED", null, null);
        }
        setState(PlaybackState.Preparing);
        send("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT", getTitle());
    }

    private void pause() {
        // A pause while Preparing is ignored, so the track still starts once prepared.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        release();
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    /** Stops and reports the message; the screen shows it in the title bar. */
    private void fail(String message) {
        stop();
        send("ERROR", "ERROR_MESSAGE", message);
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        item = null;
        prepared = false;
        streaming = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        send("STATE_CHANGED", "STATE", newState.name());
    }

    /** Sends a local broadcast with category DEFAULT and one String or int extra. */
    private void send(String broadcast, String extra, Object value) {
        Intent intent = new Intent(PREFIX + "broadcast." + broadcast).addCategory(Intent.CATEGORY_DEFAULT);
        // An Integer goes in as an int extra; any other non-null value is cast to String.
        if (value instanceof Integer) {
            intent.putExtra(PREFIX + "extra." + extra, ((Integer) value).intValue());
        } else if (value != null) {
            intent.putExtra(PREFIX + "extra." + extra, (String) value);
        }
        // Every STATE broadcast also carries PLAYER_TYPE 0.
        if ("STATE".equals(extra)) {
            intent.putExtra(PREFIX + "extra.PLAYER_TYPE", 0);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // A start position stored by seekTo before preparation is applied once, then reset so the
        // next track starts at 0.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        startPosition = 0;
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // A null playlist or a false advance, e.g. the last row with repeat OFF, stops the service
        // through moved.
        moved(playlist != null && playlist.advance(Playlist.AdvanceReason.END_OF_TRACK));
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail("Unable to play " + (item != null ? item.title : "") + " (error " + what + ", " + extra + ")");
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /** True while no track is loaded: before the first play and after a stop. */
    public boolean isLoading() {
        return player == null;
    }

    public boolean hasTrack() {
        return player != null;
    }

    public boolean isStreamingNow() {
        // Streaming counts only while Playing; a paused stream reports false.
        return streaming && isPlaying();
    }

    public AudioItem getCurrentItem() {
        return item;
    }

    public String getTitle() {
        return item != null ? item.title : getString(R.string.no_track);
    }

    /** Elapsed time in ms, or -1 when not known. */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** Track length in ms, or -1 when not known. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            send("POSITION_CHANGED", "SEEK_POSITION", position);
        } else {
            // Example: seekTo(30000) during Preparing is stored, and onPrepared seeks there before
            // starting.
            startPosition = position;
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Replaces the list without touching the player, the awaited id or the current row's
        // loaded track.
        this.playlist = playlist;
    }

    public void setPlayOnLoad(boolean playOnLoad) {
        this.playOnLoad = playOnLoad;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Without a playlist the mode is dropped and getRepeatMode reports OFF.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPrevAction() {
        return ACTION + "PREV";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }
}
