/*
 * Runs an audio playlist screen: a list of tracks above a control bar with play, pause, previous,
 * next, shuffle, repeat, a seek bar and elapsed and total times. Playback runs in AudioService and
 * downloads in AudioCacheService; onStart binds both and registers three local broadcast
 * receivers, and onStop undoes all of that, so the service fields can be null and callers check
 * them before use. The playlist is either built from resource arrays in onCreate or supplied by
 * Audio521004_PlaylistManager, which loads, expands or saves it in the background and reports back
 * by broadcast. The playlist field, the service's own playlist and the list adapter are kept in
 * step by the connection callbacks, syncServicePlaylist and refreshPlaylistView, while shuffle and
 * repeat modes are kept in shared preferences. Row context actions set a track as ringtone,
 * notification or alarm sound after permission checks, share it, show a track info dialog, or
 * drive the download cache.
 */
package com.eldenia.yasari.PrincessShahrzad;

import android.Manifest;
import android.app.AlertDialog;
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
import android.content.pm.PackageManager;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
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
import android.text.format.DateUtils;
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
import java.util.ArrayList;

public class Audio521004 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.OnTrackClickListener,
        AudioListAdapter.OnTrackContextMenuListener
{
    /**
     * Id given to every Playlist this activity builds, both the resource playlist in onCreate and
     * the seed playlist handed to the manager in expandPlaylist, so both routes yield playlists
     * carrying the same id.
     */
    private static final String PLAYLIST_ID = "Audio521004/playlist_960555_833090_521004";

    /**
     * Key in the activity's private preferences under which savePlaybackState writes the name of
     * the playlist's player state, next to the listIndex and currentTrack entries.
     */
    private static final String PLAYLIST_STATE_KEY = "playerState";

    /**
     * Static and shared by every instance of this activity; only isParentReachable uses it,
     * passing this activity and the "material" argument.
     */
    private static AndromoActivity.NavigationHelper navHelper = new AndromoActivity.NavigationHelper();

    /**
     * Asks for the first track to start once both the playlist and the bound service exist.
     * onServiceConnected and refreshPlaylistView consume it and reset it to false; a non-negative
     * autoPlayTrack takes precedence over it. onCreate sets it to false.
     */
    private boolean autoPlayPending;

    /**
     * Bound cache service, set in cacheServiceConnection. While it is null, the context actions
     * fall back to starting AudioCacheService with DOWNLOAD or DELETE intents, and CacheSyncTask
     * changes nothing.
     */
    private AudioCacheService audioCacheService;

    /**
     * On connection, points the cache service at audio_cache.dat as its current file, has any
     * separate Audio521004_cache.dat merged into it, then starts CacheSyncTask to reconcile the
     * cache with the playlist.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name,
                IBinder service) {
            // The binder is a ServiceBinder whose serviceReference holds the service instance; the
            // cast fails if another binder type is returned.
            Audio521004.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            Audio521004.this.cacheServiceBound = true;
            AudioCacheService audioCacheService =
                    Audio521004.this.audioCacheService;

            // When a map is already loaded under a different, non-empty file name, that map is
            // registered and saved under its own name before switching, so its entries are kept.
            // With a map but no file name, setCurrentFile gets true; with no map, it gets false.
            // If the current file is already audio_cache.dat, nothing changes.
            if ("audio_cache.dat".length() > 0) {
                if (audioCacheService.cacheMap != null) {
                    if (!"audio_cache.dat".equals(audioCacheService.currentFile)) {
                        if (audioCacheService.currentFile == null || audioCacheService.currentFile.length() <= 0) {
                            audioCacheService.setCurrentFile("audio_cache.dat", true);
                        } else {
                            AudioCacheService.registerMap(audioCacheService.currentFile, audioCacheService.cacheMap);
                            audioCacheService.saveFile(audioCacheService.currentFile);
                            audioCacheService.setCurrentFile("audio_cache.dat", false);
                        }
                    }
                } else {
                    audioCacheService.setCurrentFile("audio_cache.dat", false);
                }
            }

            audioCacheService = Audio521004.this.audioCacheService;

            // The loader runs only when isNotFound reports the file as present and it is not
            // already the current file. MERGE_AND_DELETE asks AudioCacheLoader to fold the file's
            // entries into the cache and remove it.
            if ("Audio521004_cache.dat".length() > 0 && !AudioCacheService.isNotFound(audioCacheService, "Audio521004_cache.dat") && !"Audio521004_cache.dat".equals(audioCacheService.currentFile)) {
                Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
                intent.putExtra("com.eldenia.yasari.PrincessShahrzad.extra.FILENAME", "Audio521004_cache.dat");
                intent.putExtra("com.eldenia.yasari.PrincessShahrzad.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(intent);
            }
            // The sync task starts here rather than in onStart because it needs audioCacheService
            // set; it gets an explicit reference to the activity and is cancelled in onStop.
            Audio521004.this.cacheSyncTask = Audio521004.this.new CacheSyncTask();
            Audio521004.this.cacheSyncTask.activity = Audio521004.this;
            Audio521004.this.cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flags are cleared; audioCacheService keeps its last reference, so the null
            // checks elsewhere do not detect a disconnect.
            Audio521004.this.cacheServiceBound = false;
            Audio521004.this.cacheLoadTask = null;
        }
    };

    /**
     * True between onServiceConnected of the cache connection and onStop or a disconnect; onStart
     * binds again only when it is false.
     */
    private boolean cacheServiceBound;

    private LocalBroadcastManager broadcastManager;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    private ImageButton playButton;

    private ImageButton pauseButton;

    private TextView currentTimeView;

    private TextView totalTimeView;

    private TextView trackTitleView;

    private SeekBar seekBar;

    /**
     * Last text given to setTrackTitle, saved under StatusText so the title survives recreation;
     * updatePlayerUi compares it with the no_track string to decide whether to take the service's
     * title.
     */
    private String statusText;

    /**
     * Bound playback service, set in serviceConnection and cleared in onDestroy. Null means
     * controls act only on the local playlist or do nothing.
     */
    private AudioService audioService;

    /**
     * On connection, refreshes the control bar, starts the blink for a paused session of this
     * playlist, reconciles the two playlists, runs any pending auto-play and repaints the shuffle
     * and repeat icons.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name,
                IBinder service) {
            // Same ServiceBinder unwrapping as the cache connection; serviceBound is set before
            // updatePlayerUi so later playTrackAt calls do not bind again.
            Audio521004.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            Audio521004.this.serviceBound = true;
            Audio521004.this.updatePlayerUi();
            // A paused session of this playlist makes the elapsed time blink so the pause shows at
            // a glance.
            if (Audio521004.this.audioService != null && Audio521004.this.isPlayingCurrentPlaylist() &&
                    Audio521004.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio521004.this.startBlinking();
            }
            // Reconciliation needs the local playlist, which is null while the manager is still
            // loading; in that case the PLAYLIST_LOADED receiver does the reconciling later.
            if (Audio521004.this.playlist != null && Audio521004.this.audioService != null) {
                Playlist playlist = Audio521004.this.audioService.getPlaylist();
                // An empty service receives this screen's playlist without starting playback,
                // since play-on-load is turned off.
                if (playlist == null || playlist.size() == 0) {
                    Audio521004.this.audioService.setPlaylist(Audio521004.this.playlist);
                    Audio521004.this.audioService.startPosition = 0;
                    Audio521004.this.audioService.setPlayOnLoad(false);
                } else if (Audio521004.this.playlist.matches(playlist)) {
                    Audio521004.this.playlist = playlist;
                    Audio521004.this.audioService.startPosition = 0;
                    Audio521004.this.audioService.setPlayOnLoad(false);
                    AudioListAdapter adapter = (AudioListAdapter) Audio521004.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }
                // An AutoPlayTrack index from the launching intent wins over autoPlayPending; both
                // are cleared after use so a later reconnect does not restart playback.
                if (Audio521004.this.autoPlayTrack >= 0) {
                    Audio521004.this.playTrackAt(Audio521004.this.autoPlayTrack);
                    Audio521004.this.autoPlayTrack = -1;
                    Audio521004.this.autoPlayPending = false;
                } else if (Audio521004.this.autoPlayPending) {
                    Audio521004.this.playTrackAt(0);
                    Audio521004.this.autoPlayPending = false;
                }
            }
            // Icons are repainted after connection because loadShuffleMode and loadRepeatMode may
            // fall back to the service's modes when preferences are unavailable.
            Playlist.ShuffleMode shuffleMode = Audio521004.this.loadShuffleMode();
            Audio521004.this.updateShuffleIcon(shuffleMode);
            Playlist.RepeatMode repeatMode = Audio521004.this.loadRepeatMode();
            Audio521004.this.updateRepeatIcon(repeatMode);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // serviceBindRequested stays true, so onStop still unbinds this connection and onStart
            // does not bind a second time.
            Audio521004.this.serviceBound = false;
        }
    };

    /**
     * Running cache reconciliation task; set in the cache connection callback and cancelled and
     * cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    private boolean serviceBound;

    private AudioCacheApi cacheLoadTask;

    /**
     * Index of this class in the activity_000_classes array, found in onCreate by comparing full
     * class names; stays -1 when absent. Share text falls back to ActivityTitleUtils.getTitle for
     * this index.
     */
    int activityIndex = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none; consumed once
     * by onServiceConnected or refreshPlaylistView.
     */
    private int autoPlayTrack = -1;

    /**
     * Playlist shown in the list and acted on by the controls. It is null until onCreate builds it
     * from resources or a manager broadcast delivers it, and after onServiceConnected it may be
     * the very object the service holds.
     */
    private Playlist playlist;

    /**
     * Set when a bind to AudioService is started and cleared in onStop; together with serviceBound
     * it prevents overlapping binds.
     */
    private boolean serviceBindRequested = false;

    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Single reused Toast, so rapid shuffle or repeat toggles replace the visible text instead of
     * queueing one toast per tap.
     */
    private Toast toast = null;

    /**
     * These four flags gate the ringtone, notification, alarm and share entries of the row context
     * menu and their handlers; shareIconEnabled below places share on the toolbar.
     */
    private boolean ringtoneEnabled = true;

    private boolean notificationEnabled = true;

    private boolean alarmEnabled = true;

    private boolean shareEnabled = true;

    private boolean shareIconEnabled = true;

    /**
     * Whether the refresh progress should appear once the refresh menu item exists.
     * updateRefreshAction sets it when the menu is not built yet and onCreateOptionsMenu applies
     * it; it is saved as StartProgressWhenActionReady.
     */
    private boolean progressPending;

    /**
     * Keeps the refresh item in the options menu; true only when a saved playlist exists, since
     * refresh re-expands it.
     */
    private boolean needRefreshAction;

    /**
     * True when Playlist.hasSavedPlaylist found a stored playlist. It switches the screen to the
     * manager route: loading in onCreate, status re-reads in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean changingConfigurations;

    /**
     * Display rotation captured in onCreate, or -1 when the display is unavailable.
     */
    private int lastRotationIndex = -1;

    private int toolbarColor;

    private static boolean defaultFlag = true;

    /**
     * Created on the thread that constructs the activity; fetch callbacks post through it so
     * removeDialog, showDialog and the info fields change on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Starting tint for the active controls; applyControlColors, first called from onCreate,
     * assigns the value the controls actually use, and inactiveColor is derived from it.
     */
    private int activeColor = -536870913;

    private int inactiveColor = -536870913;

    /**
     * Each receiver is created and registered in onStart and unregistered and nulled in onStop, so
     * null means it is not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Context-menu group (1 ringtone, 2 notification, 3 alarm) of a sound action waiting on a
     * permission, or -1. It always travels with pendingTrackIndex, and both are reset together
     * once the action completes or is refused.
     */
    private int pendingRequestCode = -1;

    private int pendingTrackIndex = -1;

    /**
     * Refresh item found in onCreateOptionsMenu; null when the menu is not built or the item was
     * removed, and updateRefreshAction then defers through progressPending.
     */
    private MenuItem refreshMenuItem;

    /**
     * The trackInfo fields feed dialog 2; onSaveInstanceState stores them and onCreate restores
     * them so a recreated activity can rebuild the dialog with the same text and scroll position.
     */
    int trackInfoScrollY;

    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * URL of the last live stream whose metadata fetch failed; shouldFetchMetadata refuses a new
     * fetch for that same URL. It is saved under the LastBad7Html key.
     */
    volatile String lastBadHtml;

    /**
     * True while dialog 2 is meant to be visible; the dialog's OK and cancel handlers clear it,
     * and onPrepareDialog leaves the view unfilled when it is false.
     */
    boolean showingTrackInfo;

    /**
     * Item whose info is being fetched behind progress dialog 3. onPrepareDialog reads it to start
     * the fetch; it is saved as GettingTrackInfo so a recreated activity prepares dialog 3 again
     * for the same item.
     */
    AudioItem pendingInfoItem;

    /**
     * Running metadata task, kept so cancelling dialog 3 or onDestroy can cancel it; the callbacks
     * clear it on completion.
     */
    AsyncLoadTask currentInfoTask;

    /**
     * Root of the info layout inflated in onCreateDialog(2); onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Visibility the next blink tick applies. Starting from false, the first tick hides the
     * elapsed time and flips the flag to true, the second shows it again, and so on.
     */
    private boolean blinkVisible = false;

    /**
     * Task handed to Blinker; each run toggles the elapsed time view once. startBlinking posts it
     * with the Blinker's interval and stopBlinking removes it and leaves the view visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (Audio521004.this.currentTimeView != null) {
                int visibility;
                if (Audio521004.this.blinkVisible) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                Audio521004.this.currentTimeView.setVisibility(visibility);
                Audio521004.this.blinkVisible = !Audio521004.this.blinkVisible;
            }
        }
    });

    // Updates the seek bar and elapsed time every second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio521004.this.audioService != null) {
                if (Audio521004.this.seekBar != null) {
                    // getPosition returns -1 when there is no position; the bar is still given -1
                    // but the text shows 0:00.
                    int position = Audio521004.this.audioService.getPosition();
                    if (position != -1) {
                        Audio521004.this.seekBar.setProgress(position);
                        Audio521004.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audio521004.this.seekBar.setProgress(position);
                        Audio521004.this.setCurrentTimeText("0:00");
                    }
                    // Reposts itself one second later only while playing, so a pause or stop ends
                    // the loop; updatePlayerUi starts it again.
                    if (Audio521004.this.audioService.isPlaying()) {
                        Audio521004.this.seekBar.postDelayed(Audio521004.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share line for a track and formats it into R.string.listening_to. A null item, or
     * one with neither a title nor a URL, formats an empty string.
     */
    private String buildTrackText(AudioItem audioItem) {
        boolean hasAlbum;
        boolean hasArtist;
        boolean hasYear;
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                hasAlbum = album != null && album.length() > 0;
                hasArtist = artist != null && artist.length() > 0;
                hasYear = year != null && year.length() > 0;
                // Album, artist and year are joined by commas inside one pair of parentheses.
                // Example: title "Song", artist "A", year "1999" and no album give "Song (A,
                // 1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                text = title;
                // Radio items also carry their stream URL, separated by a space, so the recipient
                // can open the station.
                if (audioItem.isRadio()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.url;
                }
            } else if (audioItem.url != null) {
                if (audioItem.url.length() > 0) {
                    text = audioItem.url;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Lower-cases the fixed type name, giving "audio_event".
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Negative positions are ignored; any other position goes to playTrackAt, which also checks
     * for a usable item.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the track position and its group id selects the action that
     * onContextItemSelected switches on: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. An
     * invalid position adds nothing, not even a header.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        if (this.playlist != null) {
            // A null item still gets the generic header and the sound and share entries, but no
            // info entry.
            if (this.playlist.isValidIndex(position)) {
                AudioItem item = this.playlist.itemAt(position);
                if (item != null) {
                    contextMenu.setHeaderTitle(item.title);
                    contextMenu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
                } else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // Ringtone is offered only on devices that report telephony; notification and
                // alarm have no such check.
                if (this.ringtoneEnabled && hasTelephony()) {
                    contextMenu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
                if (this.notificationEnabled) {
                    contextMenu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }
                if (this.alarmEnabled) {
                    contextMenu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }
                if (this.shareEnabled) {
                    contextMenu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio521004_activity_title);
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the return from the system write-settings screen opened by
     * requestSettingsPermission. The permission itself is re-checked instead of trusting
     * resultCode; if granted, the stored action resumes, otherwise the stored pair is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // setTrackAsSound clears the pair when it completes, or hands it to the
                // storage-permission request.
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    setTrackAsSound(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * All control-bar buttons share this handler, told apart by view id; taps are ignored while
     * the matching service call is impossible.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            Intent intent;
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // The service receives this screen's playlist first, then a PLAY intent for
                    // the current index (0 without a playlist) and player type 0, delivered
                    // through startService so the service handles it as a command.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.eldenia.yasari.PrincessShahrzad.extra.TRACK_INDEX",
                            this.playlist != null ? this.playlist.currentIndex() : 0);
                    intent.putExtra("com.eldenia.yasari.PrincessShahrzad.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist, prev goes to the service; otherwise only
                // the local selection moves and the list is redrawn so the highlight follows.
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
                    startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    startService(intent);
                } else if (this.playlist != null) {
                    // The local advance is marked MANUAL, separate from end-of-track advances.
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so the tap turns shuffle off.
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to
                // OFF, with a toast naming the new mode.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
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
    }

    /**
     * The item id is the track position set when the menu was built, and the group picks the
     * action; groups 1 to 4 and 6 come from onCreateTrackContextMenu, and 11 to 19 act on the
     * row's download or playback.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // Id -1 carries no track position, so the superclass handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        Intent intent;
        AudioItem itemAt;
        switch (menuItem.getGroupId()) {
            // Groups 1 to 3 need WRITE_SETTINGS; without it requestSettingsPermission stores the
            // group and track and onActivityResult resumes them. The item is consumed even when
            // the flag is off.
            case 1:
                if (this.ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setTrackAsSound(1, itemId);
                    } else {
                        requestSettingsPermission(1, itemId);
                    }
                }
                return true;
            case 2:
                if (this.notificationEnabled) {
                    if (canWriteSettings()) {
                        setTrackAsSound(2, itemId);
                    } else {
                        requestSettingsPermission(2, itemId);
                    }
                }
                return true;
            case 3:
                if (this.alarmEnabled) {
                    if (canWriteSettings()) {
                        setTrackAsSound(3, itemId);
                    } else {
                        requestSettingsPermission(3, itemId);
                    }
                }
                return true;
            case 4:
                // Sharing uses a plain-text ACTION_SEND; a missing playlist or item only shows a
                // toast and starts nothing.
                if (this.shareEnabled) {
                    intent = null;
                    if (this.playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    } else {
                        itemAt = this.playlist.itemAt(itemId);
                        if (itemAt != null) {
                            String text = buildTrackText(itemAt);
                            // Empty text falls back to the activity title inside the same
                            // listening_to string.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        ActivityTitleUtils.getTitle(this, this.activityIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            // Stores the item and opens progress dialog 3; onPrepareDialog then starts the fetch
            // for pendingInfoItem.
            case 6:
                if (this.playlist != null) {
                    AudioItem infoItem = this.playlist.itemAt(itemId);
                    if (infoItem != null) {
                        infoItem.streamType.isLive();
                        this.pendingInfoItem = infoItem;
                        showDialog(3);
                    }
                }
                return true;
            // Downloads the row and plays it afterwards. A PLAY intent for this track, carrying
            // playlist id, manager prefix, title and a nested PendingIntent that reloads the saved
            // playlist file, is wrapped in a PendingIntent that the cache service fires when the
            // download finishes. Live or non-downloadable items are skipped.
            case 11:
                if (this.playlist != null) {
                    itemAt = this.playlist.itemAt(itemId);
                    if (itemAt != null && itemAt.isDownloadable() && !itemAt.streamType.isLive()) {
                        // Each PendingIntent gets its own request code from IdGenerator; intents
                        // differing only in extras would otherwise resolve to the same
                        // PendingIntent and share extras.
                        int requestId = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String trackTitle = itemAt.title;
                        Intent playIntent = new Intent("com.eldenia.yasari.PrincessShahrzad.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.eldenia.yasari.PrincessShahrzad.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.eldenia.yasari.PrincessShahrzad.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.eldenia.yasari.PrincessShahrzad.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.eldenia.yasari.PrincessShahrzad.extra.PLAYLIST_MANAGER_PREFIX", Audio521004_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.eldenia.yasari.PrincessShahrzad.extra.TITLE", trackTitle);
                        }
                        // The nested load intent lets the service rebuild the playlist from
                        // Audio521004_playlist.json if this activity is gone when the download
                        // completes.
                        Intent loadIntent = Audio521004_PlaylistManager.createLoadIntent(this, "Audio521004_playlist.json");
                        playIntent.putExtra("com.eldenia.yasari.PrincessShahrzad.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestId, playIntent, 0);
                        // A null PendingIntent aborts with a toast before any download is queued.
                        if (service == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With the cache service bound the call is direct; otherwise the same
                        // request is sent as a DOWNLOAD intent carrying the URL, AUTOPLAY true and
                        // the callback.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(itemAt.url, false, true, service);
                        } else {
                            Intent downloadIntent = new Intent("com.eldenia.yasari.PrincessShahrzad.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.eldenia.yasari.PrincessShahrzad.extra.FROM_URI", itemAt.url);
                            downloadIntent.putExtra("com.eldenia.yasari.PrincessShahrzad.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.eldenia.yasari.PrincessShahrzad.extra.AUTOPLAY_INTENT", service);
                            startService(downloadIntent);
                        }
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            // Queues a download without playback: downloadIfNeeded when bound, otherwise a
            // DOWNLOAD intent with AUTOPLAY false.
            case 12:
                if (this.playlist != null) {
                    itemAt = this.playlist.itemAt(itemId);
                    if (itemAt != null && itemAt.isDownloadable() && !itemAt.streamType.isLive()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.downloadIfNeeded(itemAt.url);
                        } else {
                            Intent downloadIntent = new Intent("com.eldenia.yasari.PrincessShahrzad.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.eldenia.yasari.PrincessShahrzad.extra.FROM_URI", itemAt.url);
                            downloadIntent.putExtra("com.eldenia.yasari.PrincessShahrzad.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                return true;
            // Cancels a download only when the bound cache service lists the URL as QUEUED or
            // DOWNLOADING. The cancel goes to FileDownloader with a timestamp and the cache file
            // name so the right cache record is updated.
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    itemAt = this.playlist.itemAt(itemId);
                    if (itemAt != null) {
                        AudioCacheService audioCacheService = this.audioCacheService;
                        String url = itemAt.url;
                        if (audioCacheService.cacheMap != null && url != null && url.length() > 0) {
                            CacheItem.Status status = audioCacheService.cacheMap.stateOf(url);
                            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                                Intent cancelIntent = new Intent(FileDownloader.ACTION_CANCEL, null, audioCacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra(FileDownloader.EXTRA_FROM_URI, url);
                                cancelIntent.putExtra(FileDownloader.EXTRA_TIMESTAMP, System.currentTimeMillis());
                                cancelIntent.putExtra("com.eldenia.yasari.PrincessShahrzad.extra.AUDIO_CACHE_FILENAME", audioCacheService.currentFile);
                                audioCacheService.startService(cancelIntent);
                            }
                        }
                    }
                }
                return true;
            // Groups 14 and 15 both play the row.
            case 14:
            case 15:
                playTrackAt(itemId);
                analyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop apply only when the service holds a matching playlist and the row is
            // selectable, so another playlist's session is not touched.
            case 16:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isSelectable(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setPlayOnLoad(false);
                    intent = new Intent(this.audioService.getPauseAction(),
                            null, this, this.audioService.getClass());
                    startService(intent);
                }
                return true;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isSelectable(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setPlayOnLoad(false);
                    intent = new Intent(this.audioService.getStopAction(),
                            null, this, this.audioService.getClass());
                    startService(intent);
                }
                return true;
            // Resets the row's saved progress to 0. While the service plays this playlist the
            // player also seeks to 0; otherwise only the cache record is reset, which needs the
            // bound cache service. The list is redrawn only when something changed.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isSelectable(itemId)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setPlayOnLoad(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.urlAt(itemId), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.urlAt(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Removes the row's cached file through the cache service, directly or by a DELETE
            // intent.
            case 19:
                if (this.playlist != null) {
                    AudioItem itemToDelete = this.playlist.itemAt(itemId);
                    if (itemToDelete != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.delete(itemToDelete.url);
                        } else {
                            Intent deleteIntent = new Intent("com.eldenia.yasari.PrincessShahrzad.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.eldenia.yasari.PrincessShahrzad.extra.FROM_URI", itemToDelete.url);
                            startService(deleteIntent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * Order matters: the control bar is inflated before the buttons are looked up, and the
     * RecyclerView and layout manager are set up before refreshPlaylistView can run for the
     * resource playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        int i = 0;
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio521004_activity_title);
        // The stub is replaced by the music_controls layout; the toolbar swatch callback later
        // finds it by the same id to color it.
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // An inflated id of View.NO_ID keeps the layout's own root id. Without it,
            // findViewById(R.id.music_controls) in onToolbarSwatchReady would not find the
            // inflated bar.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up lazily and cached; each null check lets the layout omit that
        // control.
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton skipButton = findViewById(R.id.prev);
        if (skipButton != null) {
            skipButton.setOnClickListener(this);
        }
        skipButton = findViewById(R.id.next);
        if (skipButton != null) {
            skipButton.setOnClickListener(this);
        }
        ImageButton modeButton = findViewById(R.id.indicator_shuffle);
        if (modeButton != null) {
            modeButton.setOnClickListener(this);
        }
        modeButton = findViewById(R.id.indicator_repeat);
        if (modeButton != null) {
            modeButton.setOnClickListener(this);
        }
        // No null check here: the audio_main layout must contain R.id.recycler or the next line
        // throws.
        this.recyclerView = findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Example: class name com.eldenia.yasari.PrincessShahrzad.Audio521004 is compared with the
        // package name plus "." plus each array entry; the first equal entry's index is kept, and
        // with no match the index stays -1.
        if (this.activityIndex == -1) {
            String[] activityClasses = getResources().getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String packagePrefix = getPackageName() + ".";
            int length = activityClasses.length;
            while (i < length) {
                if (className.equals(packagePrefix + activityClasses[i])) {
                    this.activityIndex = i;
                    break;
                }
                i++;
            }
        }
        boolean restoringTrackInfo;
        // Restores the info dialog fields, the title and the refresh flags saved by
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending info item means dialog 3 was open, so the playlist load below is treated
            // as a track-info restore.
            if (this.pendingInfoItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            // The refresh flags are restored so an expansion still running keeps its progress
            // indicator.
            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack names a track to start once service and playlist are both ready; -1
            // when the extra is absent.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // If the manager is idle, a saved playlist is loaded asynchronously, with the result
        // arriving as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; without one, a playlist is built
        // synchronously from the four resource arrays. If the manager is already busy, only the
        // refresh flags are set on a fresh start and a running expansion shows progress.
        if (!Audio521004_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.hasSavedPlaylist(this);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The maximum age is one day. When reopening with the info dialog up, the maximum
                // age is 0.
                loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // The four arrays are parallel: entry i of files, titles, descriptions and types
                // describes track i.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.playlistId = PLAYLIST_ID;
                builder.mode = Playlist.Builder.Mode.RESOURCES;
                Resources resources = getResources();
                builder.setTracks(resources.getStringArray(R.array.Audio521004_track_files),
                        resources.getStringArray(R.array.Audio521004_track_titles),
                        resources.getStringArray(R.array.Audio521004_track_descriptions),
                        resources.getStringArray(R.array.Audio521004_track_types));
                builder.source = Playlist.Source.AUTOMATIC;
                builder.shuffleMode = loadShuffleMode();
                builder.repeatMode = loadRepeatMode();
                builder.managerClassName = getClass().getName();
                this.playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // On recreation the flags were restored from the bundle, so they are recomputed only
            // on a fresh start.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.hasSavedPlaylist(this);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio521004_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }
        // The volume keys adjust playback volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.load(this, findViewById(R.id.contentAdLayout));
        // getDefaultDisplay may be null, in which case lastRotationIndex keeps -1.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotationIndex = defaultDisplay.getRotation();
        }
        // -1 makes applyControlColors take the icon color from the toolbar theme;
        // onToolbarSwatchReady repaints with the toolbar's own colors later.
        applyControlColors(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the progress shown while it is fetched;
     * onPrepareDialog fills 2 and starts the fetch for 3.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The view is kept because onPrepareDialog fills it each time the dialog shows,
                // and onSaveInstanceState reads its scroll offset.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Closing the dialog clears showingTrackInfo so a later save does not
                        // restore it as open.
                        Audio521004.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio521004.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes dialog 3 so the
                // next showDialog(3) builds a fresh one; with no task running, nothing is cleared.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Audio521004.this.currentInfoTask != null) {
                            Audio521004.this.currentInfoTask.cancel(true);
                            Audio521004.this.currentInfoTask = null;
                            Audio521004.this.pendingInfoItem = null;
                            Audio521004.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // SHOW_AS_ACTION_ALWAYS puts share on the toolbar as an icon.
        if (this.shareIconEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only when a saved playlist can be re-expanded; if progress was
        // requested before the menu existed, it is shown now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                updateRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.load(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * The running info task is cancelled so it cannot post dialog changes to a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        if (this.currentInfoTask != null) {
            this.currentInfoTask.cancel(true);
            this.currentInfoTask = null;
        }
        this.pendingInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Items left unhandled go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // This item only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saves the scroll position and player state before re-expanding, so the list can
            // return to the same row afterwards.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Repeat choices need a playlist; without one they pass to the superclass. A null
            // message suppresses the toast because the menu shows the check mark instead.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            // Prefers the service's current track, using its title unless that is the no_track
            // text and adding the URL for radio. Without a service track, buildTrackText describes
            // the playlist's current item; an empty result falls back to the activity title.
            case R.id.share:
                String shareText = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRadio()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.url;
                    }
                } else if (this.playlist != null && this.playlist.currentIndex() != -1) {
                    shareText = buildTrackText(this.playlist.currentItem());
                }
                String messageBody = shareText.length() == 0
                        ? getString(R.string.listening_to, ActivityTitleUtils.getTitle(this, this.activityIndex)) : shareText;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, messageBody);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Stop sends the service's stop action; without a bound service the item is still
            // consumed.
            case R.id.stop:
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Saves the list position and player state on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        this.changingConfigurations = false;
    }

    /**
     * For dialog 2, each section of the info view is shown only when its text is non-empty;
     * heading, divider and text are hidden together. For dialog 3, a fetch for pendingInfoItem
     * starts and its result replaces dialog 3 with dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // When the dialog is not marked as showing, the view keeps its previous contents.
            if (!this.showingTrackInfo) {
                return;
            }
            if (this.trackInfoView != null) {
                TextView titleText = this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the track_has_no_title text instead of a blank line.
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        titleText.setText(getString(R.string.track_has_no_title));
                    } else {
                        titleText.setText(this.trackInfoTitle);
                    }
                }
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView text = this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                text = this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                text = this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                text = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                // Description is the last section; its hidden branch returns here, and the visible
                // branch also restores the scroll offset.
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                text = this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                        return;
                    }
                    return;
                }
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(this.trackInfoDescription);
                    text.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after the dialog has laid out the new text;
                    // trackInfoScrollY is 0 for a fresh dialog and the saved offset after
                    // recreation.
                    final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio521004.this.trackInfoScrollY);
                            }
                        });
                        return;
                    }
                    return;
                }
                return;
            }
        } else if (id == 3) {
            // Three routes: live streams get server metadata, asset tracks are read through an
            // AssetFileDescriptor, and other URLs go to UrlMetadataTask.
            final AudioItem audioItem = this.pendingInfoItem;
            if (audioItem != null) {
                if (audioItem.streamType.isLive()) {
                    // A URL whose last fetch failed is not fetched again; the dialog shows with
                    // empty metadata.
                    if (shouldFetchMetadata(audioItem.url)) {
                        this.pendingInfoItem = audioItem;
                        StreamMetadataListener metadataListener = new StreamMetadataListener() {
                            @Override
                            public final void onMetadataLoaded(StreamMetadata streamMetadata) {
                                Audio521004.this.showTrackInfo(audioItem, streamMetadata);
                            }

                            @Override
                            public final void onMetadataFailed() {
                                // Remembering the URL makes the next request for it skip the
                                // network and show bare info.
                                Audio521004.this.lastBadHtml = audioItem.url;
                                Audio521004.this.showTrackInfo(audioItem, StreamMetadata.empty());
                            }
                        };
                        MetadataFetchTask metadataTask = new MetadataFetchTask(metadataListener);
                        this.currentInfoTask = metadataTask;
                        metadataTask.execute(new String[]{audioItem.url});
                        return;
                    }
                    showTrackInfo(audioItem, StreamMetadata.empty());
                    return;
                }
                this.pendingInfoItem = audioItem;
                TrackInfoListener infoListener = new TrackInfoListener() {
                    @Override
                    public final void onTrackInfoLoaded(final String title, final String album,
                            final String artist, final String year) {
                        // Task references are cleared at once, while dialog and field changes are
                        // posted to the handler so they run on the UI thread.
                        Audio521004.this.currentInfoTask = null;
                        Audio521004.this.pendingInfoItem = null;
                        if (Audio521004.this.handler != null) {
                            Audio521004.this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio521004.this.removeDialog(3);
                                    // An empty title from the file falls back to the playlist's
                                    // title.
                                    Audio521004.this.trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
                                    Audio521004.this.trackInfoAlbum = album;
                                    Audio521004.this.trackInfoArtist = artist;
                                    Audio521004.this.trackInfoYear = year;
                                    // Non-live tracks have no stream section, so it is emptied.
                                    Audio521004.this.trackInfoShoutcast = "";
                                    Audio521004.this.trackInfoDescription = audioItem.description;
                                    Audio521004.this.trackInfoScrollY = 0;
                                    Audio521004.this.showingTrackInfo = true;
                                    Audio521004.this.showDialog(2);
                                }
                            });
                        }
                    }

                    @Override
                    public final void onTrackInfoFailed() {
                        Audio521004.this.currentInfoTask = null;
                        Audio521004.this.pendingInfoItem = null;
                        if (Audio521004.this.handler != null) {
                            Audio521004.this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio521004.this.removeDialog(3);
                                }
                            });
                        }
                    }
                };
                if (audioItem.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(infoListener);
                    this.currentInfoTask = assetTask;
                    try {
                        String url = audioItem.url;
                        // Asset tracks live under the playlist's folder inside assets. An empty or
                        // null folder means the asset root. A dialog restored before the playlist
                        // has reloaded uses the packaged tracks' folder.
                        String folder = this.playlist != null ? this.playlist.folder : Playlist.ASSETS_FOLDER;
                        // Example: folder "music" and URL "a.mp3" open "music/a.mp3"; an empty
                        // folder opens "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.currentInfoTask = null;
                        this.pendingInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio521004.this.showTrackInfo(audioItem, null);
                                }
                            });
                        }
                        return;
                    }
                }
                UrlMetadataTask urlTask = new UrlMetadataTask(infoListener);
                this.currentInfoTask = urlTask;
                urlTask.execute(new String[]{audioItem.url});
                return;
            }
            // Without an item there is nothing to fetch, so the progress dialog is removed.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio521004.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Marks the submenu choices that match the modes stored in preferences, so the menu agrees
     * with the control bar icons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null) {
            SubMenu subMenu = modeItem.getSubMenu();
            if (subMenu != null) {
                MenuItem shuffleChoice = subMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleChoice != null) {
                    shuffleChoice.setChecked(true);
                }
            }
        }
        modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null) {
            SubMenu subMenu = modeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatChoice = subMenu.findItem(id);
                if (repeatChoice != null) {
                    repeatChoice.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request codes 1–3 are the context-menu groups, mapped to the ringtone, notification
        // and alarm sound types.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        // The pending index is used here because the permission request carried only the group
        // code.
        switch (requestCode) {
            case 1:
                if (granted) {
                    setTrackAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (granted) {
                    setTrackAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (granted) {
                    setTrackAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared whatever the outcome, so a later grant cannot replay the action.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * On return from another screen with a saved playlist, the manager's status decides: EXPANDED
     * re-runs expansion and SAVED reloads with a one-day limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.resume();
            PlaylistLoadStatus readStatus = Audio521004_PlaylistManager.readStatus(this);
            if (readStatus == PlaylistLoadStatus.EXPANDED) {
                expandPlaylist();
            } else if (readStatus == PlaylistLoadStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks a configuration change in progress; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.changingConfigurations = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys mirror those read in onCreate; the pending item is written only when a fetch is
     * running.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view only while dialog 2 is showing; otherwise
        // the field keeps its last value and is not written.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Re-read on every start so a changed preference applies without recreating the activity.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // serviceBindRequested stops a second bind while the first is still connecting.
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            // Binding with the START action and player type 0; BIND_AUTO_CREATE creates the
            // service if it is not running.
            Intent startIntent = new Intent("com.eldenia.yasari.PrincessShahrzad.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.eldenia.yasari.PrincessShahrzad.extra.PLAYER_TYPE", 0);
            bindService(startIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheServiceBound) {
            // The cache service is bound on each start while not bound; its callback sets
            // cacheServiceBound.
            bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null, so no receiver is registered
        // twice.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.eldenia.yasari.PrincessShahrzad.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.eldenia.yasari.PrincessShahrzad.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.eldenia.yasari.PrincessShahrzad.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.eldenia.yasari.PrincessShahrzad.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.eldenia.yasari.PrincessShahrzad.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.eldenia.yasari.PrincessShahrzad.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.eldenia.yasari.PrincessShahrzad.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.eldenia.yasari.PrincessShahrzad.Audio521004.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.eldenia.yasari.PrincessShahrzad.Audio521004.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.eldenia.yasari.PrincessShahrzad.Audio521004.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.eldenia.yasari.PrincessShahrzad.Audio521004.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.eldenia.yasari.PrincessShahrzad.Audio521004.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        // Refreshes the control bar at once, since the service may already be bound from an
        // earlier start.
        updatePlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels cache sync,
     * releases both services and all receivers, and drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio521004_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // A bind still connecting, or one whose service disconnected, is unbound too.
        if (this.serviceBound || this.serviceBindRequested) {
            unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        // onStart always leaves the cache service bound or binding, so it is unbound either way.
        unbindService(this.cacheServiceConnection);
        this.cacheServiceBound = false;
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Dropping these views makes the next setTrackTitle look the view up again, and makes
        // updatePlayerUi take the title from the service.
        this.trackTitleView = null;
        this.seekBar = null;
        // Any refresh progress still showing is collapsed, and progressPending is cleared.
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int iconColor) {
        // -1 means no primary color was found, so the bar keeps its background and only the icon
        // colors are applied.
        if (primaryColor != -1) {
            this.toolbarColor = primaryColor;
            View musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyControlColors(iconColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Before Android M there is no runtime WRITE_SETTINGS grant, so writing is treated as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A null manager is treated as having telephony. Only an explicit PHONE_TYPE_NONE
        // hides ringtone options.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Remembers the action and track, then explains why the system settings screen is needed. A
     * positive answer opens it with request code 50, and any other answer clears the pending
     * action.
     */
    private void requestSettingsPermission(final int requestCode, final int trackIndex) {
        // The pair is stored before the dialog so onActivityResult can resume the action after the
        // settings screen.
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio521004.this.pendingRequestCode = -1;
                        Audio521004.this.pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI opens the write-settings page of this application.
                        intent.setData(Uri.parse("package:com.eldenia.yasari.PrincessShahrzad"));
                        Audio521004.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio521004.this.pendingRequestCode = -1;
                        Audio521004.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio521004.this.pendingRequestCode = -1;
                Audio521004.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Stores the pair, then ensures WRITE_EXTERNAL_STORAGE. With the permission missing, the
     * request uses the group code as request code so onRequestPermissionsResult can map it back to
     * a sound type; with it held, the sound is set at once and the pair cleared.
     */
    private void setTrackAsSound(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            // When the system advises an explanation, the rationale dialog comes first and its OK
            // button makes the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio521004.this.pendingRequestCode = -1;
                                Audio521004.this.pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode is read when OK is tapped, so it must still
                                // hold the group stored above.
                                ActivityCompat.requestPermissions(Audio521004.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Audio521004.this.pendingRequestCode);
                                return;
                            default:
                                Audio521004.this.pendingRequestCode = -1;
                                Audio521004.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio521004.this.pendingRequestCode = -1;
                        Audio521004.this.pendingTrackIndex = -1;
                    }
                });
                return;
            } else {
                ActivityCompat.requestPermissions(this, new String[] { permission }, requestCode);
                return;
            }
        }
        // Request codes 1, 2 and 3 map to the ringtone, notification and alarm sound types, as in
        // getSoundTypeName.
        switch (requestCode) {
            case 1:
                setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Callers tell the two buttons apart by the which argument; dismissing with back reaches
     * onCancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener);
        // Cancel button shares the click listener
        builder.setNegativeButton(android.R.string.cancel, onClickListener);
        builder.setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Only the ringtone, notification and alarm types are valid. Any other value throws, so callers
     * must pass one of the three sound types.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resId);
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
     * and telephony for the ringtone type; each failure shows its own toast. On success
     * SetRingtoneService receives the item, the playlist folder and the sound type.
     */
    private void setTrackAsRingtone(int trackIndex, int soundType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            String unableText = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
            Toast.makeText(this, unableText, Toast.LENGTH_LONG).show();
        } else if (this.playlist != null) {
            AudioItem audioItem = null;
            if (this.playlist.isValidIndex(trackIndex)) {
                audioItem = this.playlist.itemAt(trackIndex);
            }
            if (audioItem != null) {
                if (audioItem.streamType.isLive()) {
                    String unableText = getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(soundType));
                    Toast.makeText(this, unableText, Toast.LENGTH_LONG).show();
                } else if (!(hasTelephony() || soundType != RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("com.eldenia.yasari.PrincessShahrzad.SetRingtoneService.AUDIO_ITEM", audioItem);
                    serviceIntent.putExtra("com.eldenia.yasari.PrincessShahrzad.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    serviceIntent.putExtra("com.eldenia.yasari.PrincessShahrzad.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(serviceIntent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Hands the manager a seed playlist with this id, source, modes and class name, then asks it
     * to fill it from the four resource arrays and save it to the JSON file. The result arrives as
     * PLAYLIST_EXPANDED or ERROR; progress is shown right away.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(Audio521004_PlaylistManager.INTENT_ACTION_EXPAND,
                null, getApplicationContext(), Audio521004_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.playlistId = PLAYLIST_ID;
        builder.source = Playlist.Source.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.managerClassName = getClass().getName();
        // The manager reads its input from the static current-playlist slot, so it is set before
        // the intent is sent.
        Audio521004_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.eldenia.yasari.PrincessShahrzad.PlaylistManager.extra.FILES_RES_ID", R.array.Audio521004_track_files);
        expandIntent.putExtra("com.eldenia.yasari.PrincessShahrzad.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio521004_track_titles);
        expandIntent.putExtra("com.eldenia.yasari.PrincessShahrzad.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio521004_track_descriptions);
        expandIntent.putExtra("com.eldenia.yasari.PrincessShahrzad.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio521004_track_types);
        expandIntent.putExtra(Audio521004_PlaylistManager.EXTRA_KEY_PLAYLIST_FILENAME, "Audio521004_playlist.json");
        expandIntent.putExtra("com.eldenia.yasari.PrincessShahrzad.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        updateRefreshAction();
    }

    /**
     * The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; onCreate passes 0 when
     * restoring the info dialog and otherwise a one-day limit.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent(Audio521004_PlaylistManager.INTENT_ACTION_LOAD,
                null, this, Audio521004_PlaylistManager.class);
        loadIntent.putExtra(Audio521004_PlaylistManager.EXTRA_KEY_PLAYLIST_FILENAME, "Audio521004_playlist.json");
        loadIntent.putExtra("com.eldenia.yasari.PrincessShahrzad.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Sets the static slot first because the save intent carries only the file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(Audio521004_PlaylistManager.INTENT_ACTION_SAVE,
                null, this, Audio521004_PlaylistManager.class);
        saveIntent.putExtra(Audio521004_PlaylistManager.EXTRA_KEY_PLAYLIST_FILENAME, "Audio521004_playlist.json");
        Audio521004_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(saveIntent);
    }

    // Hands the given playlist to the service, keeping the service's current track selected when it changed
    private void syncServicePlaylist(Playlist playlist) {
        if (this.audioService != null && playlist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Identical objects skip the comparison; different objects are compared field by
                // field to decide whether the service's track must be located again.
                Playlist.prepareComparison();
                Playlist currentPlaylist = this.playlist;
                boolean same = true;
                if (currentPlaylist != servicePlaylist) {
                    if (currentPlaylist instanceof Playlist) {
                        if (!EqualityUtils.equal(servicePlaylist.name, currentPlaylist.name)
                                || !EqualityUtils.equal(servicePlaylist.id, currentPlaylist.id)
                                || !EqualityUtils.equal(servicePlaylist.source, currentPlaylist.source)
                                || !EqualityUtils.equal(servicePlaylist.folder, currentPlaylist.folder)
                                || !EqualityUtils.equal(servicePlaylist.shuffleMode, currentPlaylist.shuffleMode)
                                || !EqualityUtils.equal(servicePlaylist.loadedAt, currentPlaylist.loadedAt)
                                || !EqualityUtils.equal(servicePlaylist.repeatMode, currentPlaylist.repeatMode)
                                || !EqualityUtils.equal(servicePlaylist.position, currentPlaylist.position)
                                || !EqualityUtils.equal(servicePlaylist.items, currentPlaylist.items)
                                || !EqualityUtils.equal(servicePlaylist.shuffleOrder, currentPlaylist.shuffleOrder)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                // For differing playlists the service's current track is found in the new one: by
                // the service's index when that item is the one playing, else by equals over the
                // items, else by URL ignoring case. Example: service plays x.MP3 and the new
                // playlist has x.mp3 at position 4, giving index 4.
                if (!same) {
                    // A service playlist that does not match is left alone, and the method returns
                    // without handing over the new one.
                    if (!servicePlaylist.matches(playlist)) {
                        return;
                    }
                    int index = servicePlaylist.currentIndex();
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.itemAt(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            if (playlist.items != null) {
                                int size = playlist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (currentItem.equals(playlist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String url = currentItem.url;
                                if (playlist.items != null && url != null) {
                                    int size = playlist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (url.equalsIgnoreCase(playlist.items.get(i).url)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index not found stays -1 and leaves the current selection unchanged.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's player state so the list shows the
                // same playing or paused marks.
                playlist.playerState = this.audioService.getState();
            }
            // Also reached when the service has no playlist yet; startPosition 0 makes the next
            // start begin at the track's start.
            this.audioService.setPlaylist(playlist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Creates the adapter on first use and afterwards swaps its playlist; restores the scroll
     * position saved under listIndex, then runs any pending auto-play.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // getPreferences is this activity's private file, separate from getPreferencesStore used
        // for the modes.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int savedIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(savedIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                // Auto-play starts only when the service is still loading or is paused on a
                // different playlist; in any case the request is consumed so it runs at most once.
                if (this.audioService.isLoading() || (this.audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
                this.autoPlayPending = false;
            } else if (this.autoPlayPending) {
                boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isLoading() || (this.audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
                this.autoPlayPending = false;
            }
        }
    }

    /**
     * Selects the index locally, then starts it through the service only when the adapter has an
     * item at that index and the service is bound.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        // The item is read from the adapter's playlist, which can differ from the field while a
        // new playlist is being swapped in.
        AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.playlist != null ? adapter.playlist.itemAt(index) : null;
        }
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setPlayOnLoad(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.eldenia.yasari.PrincessShahrzad.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the title view makes updatePlayerUi take the new track's title.
            this.trackTitleView = null;
            // If the service is not bound yet, the play intent doubles as the bind intent; the
            // connection callback refreshes the bar.
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Mode 0 is MODE_PRIVATE; the file name is shared by audio activities, and it holds
     * REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences getPreferencesStore() {
        return getSharedPreferences("com.eldenia.yasari.PrincessShahrzad.AudioActivity", 0);
    }

    /**
     * A missing key yields OFF; the playlist, then the service, then OFF are consulted only when
     * the preferences object is null.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences preferences = getPreferencesStore();
        Playlist.RepeatMode repeatMode = null;
        if (preferences != null) {
            String repeatModeName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // Enum.valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
            // constant.
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Applies the mode to the service and the local playlist, repaints the icon, stores it with a
     * synchronous commit, and shows the message only when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getPreferencesStore();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF uses the plain icon in the inactive color, ONE_TRACK the repeat-one icon in the active
     * color, and ALL_TRACKS the plain icon in the active color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int tintColor;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tintColor = this.inactiveColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tintColor = this.activeColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    tintColor = this.activeColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same rules as loadRepeatMode, with SEQUENTIAL as the default and the same valueOf behavior
     * for an unknown name.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences preferences = getPreferencesStore();
        Playlist.ShuffleMode shuffleMode = null;
        if (preferences != null) {
            String shuffleModeName = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Turning shuffle on reshuffles the local playlist first, so the service can copy that order
     * below.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.reshuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean isSameSequence = false;
                if (this.playlist != null) {
                    Playlist currentPlaylist = this.playlist;
                    // The local order is copied when the service has no items or the same count,
                    // so both play one sequence. Example: local order of 10 entries with 10
                    // service items is copied; with 12 service items the service reshuffles on its
                    // own.
                    if (currentPlaylist != null && currentPlaylist.shuffleOrder != null
                            && (servicePlaylist.items == null || servicePlaylist.items.size() == 0
                            || currentPlaylist.shuffleOrder.size() == servicePlaylist.items.size())) {
                        servicePlaylist.shuffleOrder = new ArrayList<>(currentPlaylist.shuffleOrder);
                        isSameSequence = true;
                    }
                }
                if (!isSameSequence) {
                    servicePlaylist.reshuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences preferences = getPreferencesStore();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL restores the shuffle drawable in the inactive color; SHUFFLE keeps the current
     * drawable and tints it active.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int tintColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tintColor = this.inactiveColor;
                    break;
                case SHUFFLE:
                    tintColor = this.activeColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    // Tints the player controls; -1 takes the icon color from the toolbar theme
    private void applyControlColors(int iconColor) {
        if (iconColor == -1) {
            int styleId = ThemeUtils.resolveStyleAttr(this, R.attr.toolbar_theme);
            // A style id of 0 means the attribute did not resolve; activeColor then keeps its
            // previous value.
            if (styleId != 0) {
                iconColor = ThemeUtils.themeIconColor(ThemeUtils.obtainStyle(this, styleId));
                this.activeColor = iconColor;
            }
        } else {
            this.activeColor = iconColor;
        }
        // The inactive color starts equal to the active one and is replaced by the theme's
        // inactive color when the toolbar style resolves.
        this.inactiveColor = this.activeColor;
        int styleId = ThemeUtils.resolveStyleAttr(this, R.attr.toolbar_theme);
        if (styleId != 0) {
            this.inactiveColor = ThemeUtils.themeInactiveColor(ThemeUtils.obtainStyle(this, styleId), this.activeColor);
        }
        // Transport controls, times and title take the active color; shuffle and repeat take the
        // inactive one until their update methods tint them by mode.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.activeColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.activeColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.activeColor);
        }
    }

    /**
     * True when the service's playlist matches this screen's; it decides whether the controls,
     * seek bar and broadcasts act on the service.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Writes the first fully visible row for refreshPlaylistView, plus the player state and
     * current index when a playlist exists; nothing is written before the layout manager exists.
     */
    private void savePlaybackState() {
        int listIndex;
        if (this.layoutManager != null) {
            listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, which is stored as 0.
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString(PLAYLIST_STATE_KEY, this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * expandActionView shows the refresh progress; without the menu item, progressPending defers
     * it to onCreateOptionsMenu.
     */
    private void updateRefreshAction() {
        boolean pending;
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.expandActionView();
            pending = false;
        } else {
            pending = true;
        }
        this.progressPending = pending;
    }

    /**
     * Collapses the progress and cancels any deferred request.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.collapseActionView();
        }
        this.progressPending = false;
    }

    /**
     * The seek bar is looked up on every call because onStop clears it. With this playlist in the
     * service, it fills the bar from the service; otherwise it resets the bar to the no_track
     * state.
     */
    private void updatePlayerUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when the view was dropped or no real title is
                    // shown, so a now-playing text is not overwritten by each refresh.
                    if (this.trackTitleView == null || this.statusText == null ||
                            this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(this.audioService.getTitle());
                    }
                    // A position of -1 shows 0:00 with the bar at 0, and a duration of -1 shows
                    // 0:00 as total.
                    int seekPosition = this.audioService.getPosition();
                    String timeText;
                    if (seekPosition != -1) {
                        this.seekBar.setProgress(seekPosition);
                        timeText = TimeFormatter.format(seekPosition);
                    } else {
                        this.seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                    int duration = this.audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // The one-second updater starts only while playing and stops itself when
                    // playback does.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // A fresh listener is installed on each refresh; only one listener is kept by the
                // bar.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; setProgress calls from the updater report fromUser
                        // as false and are ignored.
                        if (fromUser && Audio521004.this.audioService != null) {
                            if (Audio521004.this.isPlayingCurrentPlaylist()) {
                                Audio521004.this.audioService.seekTo(progress);
                            }
                            Audio521004.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            // Also redraws the list so no row keeps a playing mark.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Exactly one of play and pause is visible; pause shows only when playing and the service
     * holds this playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playingNow = isPlaying && isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playingNow) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playingNow) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The view is cached after the first lookup; a layout without it ignores the text.
     */
    private void setCurrentTimeText(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    /**
     * statusText is stored even when no title view exists, so it is still saved and compared
     * later.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    private void startBlinking() {
        if (this.blinker != null) {
            Blinker blinker = this.blinker;
            // The running flag stops a second post while a blink is already scheduled.
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.task, blinker.interval);
                blinker.running = true;
            }
        }
    }

    /**
     * Needs the elapsed time view; the blink is removed and the view ends visible.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            Blinker blinker = this.blinker;
            blinker.handler.removeCallbacks(blinker.task);
            blinker.running = false;
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void showToast(String text) {
        if (text != null) {
            if (text.length() > 0) {
                if (this.toast == null) {
                    // Created once and reused, so only one toast is shown at a time.
                    this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (this.toast != null) {
                    this.toast.setText(text);
                    this.toast.show();
                }
            }
        }
    }

    /**
     * Resolves the path through the cache service; false without a bound service or for an empty
     * path.
     */
    private boolean cacheFileExists(String path) {
        return this.audioCacheService != null && path != null && path.length() > 0
                && new File(this.audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Clears the fetch references at once, then on the UI thread replaces dialog 3 with dialog 2.
     * Without metadata, dialog 2 shows the item's title and no stream section; the artist, album
     * and year sections are emptied in either case.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamMetadata streamMetadata) {
        this.currentInfoTask = null;
        this.pendingInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio521004.this.removeDialog(3);
                    String shoutcastText;
                    // Compared by identity, so only the object returned by StreamMetadata.empty()
                    // counts as empty metadata.
                    if (streamMetadata == null || streamMetadata == StreamMetadata.empty()) {
                        Audio521004.this.trackInfoTitle = audioItem.title;
                        shoutcastText = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        // A stream title is appended after a blank line. Example: title "Radio"
                        // and stream title "Song" give "Radio", an empty line, then "Song".
                        if (streamMetadata.getStreamTitle().length() > 0) {
                            Audio521004.this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + streamMetadata.getStreamTitle();
                        } else {
                            Audio521004.this.trackInfoTitle = audioItem.title;
                        }
                        // Status, current and total listeners, peak, maximum and bitrate are each
                        // placed on their own line in the stream section.
                        shoutcastText = Audio521004.this.getString(streamMetadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcastText = shoutcastText + lineSeparator;
                        shoutcastText = shoutcastText + Audio521004.this.getString(R.string.metadata_current_listeners, streamMetadata.currentListeners, streamMetadata.totalListeners);
                        shoutcastText = shoutcastText + lineSeparator;
                        shoutcastText = shoutcastText + Audio521004.this.getString(R.string.metadata_peak_listeners, streamMetadata.peakListeners);
                        shoutcastText = shoutcastText + lineSeparator;
                        shoutcastText = shoutcastText + Audio521004.this.getString(R.string.metadata_max_listeners, streamMetadata.maxListeners);
                        shoutcastText = shoutcastText + lineSeparator;
                        shoutcastText = shoutcastText + Audio521004.this.getString(R.string.metadata_bitrate, streamMetadata.bitrate);
                    }
                    Audio521004.this.trackInfoShoutcast = shoutcastText;
                    Audio521004.this.trackInfoArtist = "";
                    Audio521004.this.trackInfoAlbum = "";
                    Audio521004.this.trackInfoYear = "";
                    Audio521004.this.trackInfoDescription = audioItem.description;
                    Audio521004.this.trackInfoScrollY = 0;
                    Audio521004.this.showingTrackInfo = true;
                    Audio521004.this.showDialog(2);
                    Audio521004.this.shouldFetchMetadata(audioItem.url);
                }
            });
        }
    }

    /**
     * Null URLs and the last failed URL are not fetched.
     */
    private boolean shouldFetchMetadata(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.eldenia.yasari.PrincessShahrzad.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.eldenia.yasari.PrincessShahrzad.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's playlist with modes from preferences, sync it
     * to the service and repaint the list and icons; LOADED also saves and refreshes the bar, and
     * EXPANDED hides the progress. NOT_LOADED starts an expansion, and an ERROR from expanding
     * hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.eldenia.yasari.PrincessShahrzad.Audio521004.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service with the old
                // playlist. A null service gives false; a service without a playlist gives true.
                boolean samePlaylist = true;
                if (Audio521004.this.audioService == null || (Audio521004.this.audioService.getPlaylist() != null && !Audio521004.this.audioService.getPlaylist().matches(Audio521004.this.playlist))) {
                    samePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = Audio521004.this.loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio521004.this.loadShuffleMode();
                // The loaded playlist is read from the manager's static slot, which the broadcast
                // does not carry.
                Playlist loadedPlaylist = Audio521004_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio521004.this.playlist = loadedPlaylist;
                    Audio521004.this.playlist.repeatMode = repeatMode;
                    Audio521004.this.playlist.shuffleMode = shuffleMode;
                    Audio521004.this.syncServicePlaylist(Audio521004.this.playlist);
                    Audio521004.this.refreshPlaylistView();
                    shuffleMode = Audio521004.this.loadShuffleMode();
                    Audio521004.this.updateShuffleIcon(shuffleMode);
                    repeatMode = Audio521004.this.loadRepeatMode();
                    Audio521004.this.updateRepeatIcon(repeatMode);
                    // Writes the playlist back to the file at once, now carrying the current
                    // modes.
                    Audio521004.this.savePlaylist();
                    // samePlaylist being true implies a bound service, so the direct call cannot
                    // hit a null service.
                    if (samePlaylist) {
                        Audio521004.this.audioService.setPlaylist(Audio521004.this.playlist);
                        Audio521004.this.audioService.startPosition = 0;
                    }
                    Audio521004.this.updatePlayerUi();
                    if (Audio521004.this.audioService != null && Audio521004.this.isPlayingCurrentPlaylist() &&
                            Audio521004.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio521004.this.startBlinking();
                    }
                }
            } else if ("com.eldenia.yasari.PrincessShahrzad.Audio521004.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved playlist, it is rebuilt from the resource arrays.
                Audio521004.this.expandPlaylist();
            } else if ("com.eldenia.yasari.PrincessShahrzad.Audio521004.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = true;
                if (Audio521004.this.audioService == null || (Audio521004.this.audioService.getPlaylist() != null && !Audio521004.this.audioService.getPlaylist().matches(Audio521004.this.playlist))) {
                    samePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = Audio521004.this.loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio521004.this.loadShuffleMode();
                Playlist loadedPlaylist = Audio521004_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio521004.this.playlist = loadedPlaylist;
                    Audio521004.this.playlist.repeatMode = repeatMode;
                    Audio521004.this.playlist.shuffleMode = shuffleMode;
                    Audio521004.this.syncServicePlaylist(Audio521004.this.playlist);
                    Audio521004.this.refreshPlaylistView();
                    shuffleMode = Audio521004.this.loadShuffleMode();
                    Audio521004.this.updateShuffleIcon(shuffleMode);
                    repeatMode = Audio521004.this.loadRepeatMode();
                    Audio521004.this.updateRepeatIcon(repeatMode);
                    if (samePlaylist) {
                        Audio521004.this.audioService.setPlaylist(Audio521004.this.playlist);
                        Audio521004.this.audioService.startPosition = 0;
                    }
                }
                // Progress is hidden even when the slot held no playlist.
                Audio521004.this.hideRefreshAction();
            } else if (!"com.eldenia.yasari.PrincessShahrzad.Audio521004.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if ("com.eldenia.yasari.PrincessShahrzad.Audio521004.PlaylistManager.broadcast.ERROR".equals(action)) {
                    // The status extra names a PlaylistLoadStatus; only ERROR_EXPANDING changes
                    // the screen.
                    String status = intent.getStringExtra("com.eldenia.yasari.PrincessShahrzad.PlaylistManager.extra.STATUS");
                    if (status != null) {
                        switch (PlaylistLoadStatus.valueOf(status)) {
                            case ERROR_SAVING:
                            case ERROR_LOADING:
                                break;
                            case ERROR_EXPANDING:
                                Audio521004.this.hideRefreshAction();
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Broadcasts are ignored unless the service holds this playlist, so another playlist's session
     * never changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int position;
            String action = intent.getAction();
            if (Audio521004.this.isPlayingCurrentPlaylist()) {
                String text;
                if ("com.eldenia.yasari.PrincessShahrzad.broadcast.STATE_CHANGED".equals(action)) {
                    text = intent.getStringExtra("com.eldenia.yasari.PrincessShahrzad.extra.STATE");
                    intent.getIntExtra("com.eldenia.yasari.PrincessShahrzad.extra.PLAYER_TYPE", 0);
                    // The state extra is a PlaybackState name; a null extra throws in valueOf.
                    switch (AudioService.PlaybackState.valueOf(text)) {
                        // Preparing shows the new title, shows pause and stops the blink while the
                        // position resets.
                        case Preparing:
                            if (Audio521004.this.audioService != null) {
                                Audio521004.this.setTrackTitle(Audio521004.this.audioService.getTitle());
                            }
                            Audio521004.this.updatePlayPauseButtons(true);
                            Audio521004.this.stopBlinking();
                            if (Audio521004.this.seekBar != null) {
                                Audio521004.this.seekBar.setProgress(0);
                            }
                            Audio521004.this.setCurrentTimeText("0:00");
                            break;
                        // Stopped resets the position and buttons and clears the title unless it
                        // shows no_track.
                        case Stopped:
                            if (Audio521004.this.seekBar == null) {
                                Audio521004.this.seekBar = (SeekBar) Audio521004.this.findViewById(R.id.seekbar);
                            }
                            if (Audio521004.this.seekBar != null) {
                                Audio521004.this.seekBar.setProgress(0);
                            }
                            Audio521004.this.setCurrentTimeText("0:00");
                            Audio521004.this.updatePlayPauseButtons(false);
                            Audio521004.this.stopBlinking();
                            if (Audio521004.this.statusText != null && !Audio521004.this.statusText.equals(Audio521004.this.getString(R.string.no_track))) {
                                Audio521004.this.setTrackTitle("");
                            }
                            break;
                        // Playing refreshes the whole bar, which also restarts the one-second
                        // updater.
                        case Playing:
                            Audio521004.this.updatePlayerUi();
                            Audio521004.this.updatePlayPauseButtons(true);
                            Audio521004.this.stopBlinking();
                            break;
                        // Paused shows play and starts the blink.
                        case Paused:
                            Audio521004.this.updatePlayPauseButtons(false);
                            Audio521004.this.startBlinking();
                            break;
                        default:
                            break;
                    }
                    // The list is redrawn after every state change so row marks follow the
                    // service.
                    RecyclerView.Adapter adapter = Audio521004.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    return;
                } else if ("com.eldenia.yasari.PrincessShahrzad.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio521004.this.seekBar != null) {
                        position = intent.getIntExtra("com.eldenia.yasari.PrincessShahrzad.extra.SEEK_POSITION", 0);
                        Audio521004.this.seekBar.setProgress(position);
                        Audio521004.this.setCurrentTimeText(TimeFormatter.format(position));
                        return;
                    }
                    return;
                } else if ("com.eldenia.yasari.PrincessShahrzad.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    text = intent.getStringExtra("com.eldenia.yasari.PrincessShahrzad.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track. While stopped, a non-empty text becomes
                    // empty when a real title is showing.
                    if (text == null || text.length() == 0) {
                        text = Audio521004.this.getString(R.string.no_track);
                    } else if (Audio521004.this.audioService != null && Audio521004.this.audioService.getState() == AudioService.PlaybackState.Stopped &&
                            Audio521004.this.statusText != null && !Audio521004.this.statusText.equals(Audio521004.this.getString(R.string.no_track))) {
                        text = "";
                    }
                    Audio521004.this.setTrackTitle(text);
                    return;
                } else if (!"com.eldenia.yasari.PrincessShahrzad.broadcast.TRACK_CHANGED".equals(action)) {
                    // Service errors show their message in the title line; a null message is
                    // ignored.
                    if ("com.eldenia.yasari.PrincessShahrzad.broadcast.ERROR".equals(action)) {
                        text = intent.getStringExtra("com.eldenia.yasari.PrincessShahrzad.extra.ERROR_MESSAGE");
                        if (text == null) {
                            return;
                        }
                        Audio521004.this.setTrackTitle(text);
                        return;
                    }
                    return;
                } else {
                    return;
                }
            }
        }
    }

    /**
     * Runs off the UI thread and reconciles the cache service's record for each playlist row with
     * the files on storage and with what the service is playing. It returns whether anything
     * changed so onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio521004 activity;

        @Override
        protected final Object doInBackground(Object[] objectArr) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                String externalStorageState = Environment.getExternalStorageState();
                // Read-only storage still counts as available, because the files only need to
                // exist.
                boolean storageAvailable = "mounted".equals(externalStorageState) || "mounted_ro".equals(externalStorageState);
                // Connectivity is sampled once for the whole pass.
                boolean isConnected = NetworkChecker.isConnected();
                if (activity.audioService != null) {
                    boolean matches = activity.playlist.matches(activity.audioService.getPlaylist());
                    // AudioItem.empty() stands for no current track when the service plays another
                    // playlist, so no row matches.
                    AudioItem currentItem = matches ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.itemAt(i);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrent;
                            if (currentItem != null && item.url != null && currentItem.url != null) {
                                // URLs are compared after normalizeUrl and ignoring case, so
                                // differently written forms of one URL match.
                                isCurrent = AudioItem.normalizeUrl(item.url).equalsIgnoreCase(AudioItem.normalizeUrl(currentItem.url));
                            } else {
                                isCurrent = false;
                            }
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A flagged row whose file is missing or whose storage is
                                // unavailable loses its flag. A DOWNLOADED unflagged row gains the
                                // flag if its file exists, else returns to NONE.
                                if (cacheItem.pinned) {
                                    if (!(storageAvailable && activity.cacheFileExists(cacheItem.filePath))) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.Status.DOWNLOADED) {
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.filePath)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemState(url, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.Status state = cacheItem.state;
                                // Queued rows resume downloading when connected, skipping live or
                                // non-downloadable ones.
                                if (isConnected && state == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.streamType.isLive()) {
                                        activity.audioCacheService.downloadIfNeeded(item.url);
                                    }
                                } else if ((state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING)
                                        && (!matches || !isCurrent)) {
                                    // PLAYING or STREAMING left on a row that is not playing now
                                    // becomes STOPPED.
                                    activity.audioCacheService.setItemState(url, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row gets STREAMING or PLAYING when playing, PAUSED when
                            // paused, and keeps its state otherwise.
                            if (matches && isCurrent) {
                                CacheItem.Status newState;
                                if (activity.audioService.isPlaying()) {
                                    newState = activity.audioService.isStreamingNow()
                                            ? CacheItem.Status.STREAMING
                                            : CacheItem.Status.PLAYING;
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.Status.PAUSED;
                                }
                                activity.audioCacheService.setItemState(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound playback service, only the flag and file checks run; no row
                    // is marked playing.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.itemAt(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.filePath)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.filePath)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemState(url, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            // The list is redrawn only when the pass finished uncancelled and changed something,
            // and the RecyclerView still exists.
            if (!isCancelled() && ((Boolean) obj).booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
