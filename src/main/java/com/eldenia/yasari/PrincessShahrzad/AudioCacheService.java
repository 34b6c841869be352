/*
 * Keeps an in-memory map of cached audio items keyed by source URI, and drives helper services
 * that download files, save and load maps under file names, and take finished downloads tagged
 * with a non-current file. Requests arrive as start intents or through the AudioCacheApi methods.
 * Helpers reply with local broadcasts, which four inner receivers turn into item state changes,
 * updates to the pending set and active count, and this service's own AudioCache broadcasts. A
 * static registry shares maps by file name. Status changes stamp lastChangeTime and completed
 * saves stamp lastSaveTime, and comparing the two decides whether a save is needed.
 */
package com.eldenia.yasari.PrincessShahrzad;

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
 * Bound clients get a ServiceBinder wrapping this instance, while started clients send action
 * intents to onStartCommand. Receivers registered with LocalBroadcastManager run on the main
 * thread, as do the service callbacks, so the fields are read and written there.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
	
	/**
	 * Static, so it outlives any one service instance. It is created lazily by registerMap and
	 * stays null until the first registration, which is why getMap and onDestroy test it for null.
	 */
	private static Map<String, AudioCacheMap> mapsByName;

	/**
	 * A null or empty name is ignored. A null map removes the entry, because ConcurrentHashMap
	 * rejects null values. Otherwise the map replaces any map already stored under that name.
	 */
	public static void registerMap(String name, AudioCacheMap map) {
		if (name == null || name.length() == 0) return;
		if (mapsByName == null) mapsByName = new ConcurrentHashMap<String, AudioCacheMap>();
		if (mapsByName == null) return;
		if (map == null) {
			mapsByName.remove(name);
		} else {
			mapsByName.put(name, map);
		}
	}

	/**
	 * Returns null for a null or empty name, before any registration, or when nothing is stored
	 * under the name.
	 */
	public static AudioCacheMap getMap(String name) {
		if (name == null || name.length() == 0 || mapsByName == null) return null;
		return mapsByName.get(name);
	}

	/**
	 * Writes a true flag under "notfound_" plus the name into this service's private preferences.
	 * apply() stores it asynchronously. Nothing in this class clears the flag again.
	 */
	private static void markNotFound(Context context, String name) {
		if (name == null || name.length() == 0) return;
		SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (preferences == null) return;
		SharedPreferences.Editor editor = preferences.edit();
		if (editor == null) return;
		editor.putBoolean("notfound_" + name, true);
		editor.apply();
	}

	/**
	 * Reads the flag that markNotFound writes and returns false when it was never set or when the
	 * name is empty.
	 */
	static boolean isNotFound(Context context, String name) {
		if (name.length() <= 0) return false;
		SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (preferences == null) return false;
		return preferences.getBoolean("notfound_" + name, false);
	}

	/**
	 * Set in onCreate. Every request reply and every event this service sends travels through this
	 * app-local manager.
	 */
	LocalBroadcastManager broadcastManager;
	private FileDownloaderReceiver downloaderReceiver;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Name of the file the saver is working on, or "" when idle. It blocks a second save of the
	 * same name and matches the saver's replies. loadingFile below plays the same role for the
	 * loader.
	 */
	private String savingFile;
	private AudioCacheLoaderReceiver loaderReceiver;
	private String loadingFile;
	/**
	 * Turns a map's delete outcome into a DELETED broadcast or an ERROR broadcast carrying the
	 * key. It is attached to each map this service makes current and is detached in onDestroy.
	 */
	private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
		@Override
		public final void onDeleted(String key, String filePath, boolean result) {
			if (result) {
				AudioCacheService.this.broadcastDeleted(key, filePath);
			} else {
				AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, filePath));
			}
		}
	};
	/**
	 * The current map. setCurrentFile and the merge-and-delete load replace it, and onDestroy sets
	 * it to null, which is why every API method checks it first.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
	/**
	 * Each state change stamps lastChangeTime, which makes hasChanges true until a later save
	 * completes. It then broadcasts STATUS_CHANGE with the state name and key, and forwards the
	 * change to listener when one is set.
	 */
	private StatusListener statusListener = new StatusListener() {
		@Override
		public final void onStatusChanged(String key, CacheItem.Status state) {
			AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.eldenia.yasari.PrincessShahrzad.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.eldenia.yasari.PrincessShahrzad.extra.STATUS", state.name());
			intent.putExtra("com.eldenia.yasari.PrincessShahrzad.extra.FILE", key);
			AudioCacheService.this.broadcastManager.sendBroadcast(intent);
			if (AudioCacheService.this.listener != null) AudioCacheService.this.listener.onStatusChanged(key, state);
		}
	};
	private AudioCacheUpdaterReceiver updaterReceiver;
	private StatusListener listener;
	/**
	 * Keys handed to the downloader and not yet finished. The set is reset to null whenever its
	 * last key is removed, so each check tests for null first. Being an ArraySet, a key added
	 * twice is stored once.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Incremented once per started download and decremented when a current or pending download
	 * finishes, is cancelled or fails. It is clamped at 0, and reaching 0 saves changes and drops
	 * the foreground notification.
	 */
	private int activeDownloads;
	/**
	 * Milliseconds of the last status change and of the last completed save. For example, a change
	 * at 1000 followed by SAVED at 1500 means no changes, and another change at 1600 means changes
	 * again.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * File to load once the running save ends. The saver receiver starts it after SAVED, CANCELLED
	 * or ERROR, and startLoader clears it when it is the file being started.
	 */
	private String pendingFile = "";
	/**
	 * Name of the file backing cacheMap, or "" until setCurrentFile runs. It is the default name
	 * for save and load requests and is stamped on download requests so that replies can be
	 * matched to it.
	 */
	String currentFile = "";

	public AudioCacheService() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		// A new binder wrapping this same service is returned for every bind.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// From Android O on, a notification needs a channel. The id "audio_cache" must match the
		// one getNotificationBuilder uses. The channel is quiet: low importance, no lights,
		// vibration or badge, and hidden on the lock screen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// The field initializer already made a map, so this replaces it only if it is null or the
		// EMPTY sentinel. The initializer passes only mapListener, so statusListener is attached
		// here.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(mapListener);
		}
		cacheMap.statusListener = statusListener;
		// Each receiver is created and registered only while its field is null. onDestroy
		// unregisters each one and sets it back to null, so registrations stay paired.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.eldenia.yasari.PrincessShahrzad.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.eldenia.yasari.PrincessShahrzad.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.eldenia.yasari.PrincessShahrzad.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.eldenia.yasari.PrincessShahrzad.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.eldenia.yasari.PrincessShahrzad.FileDownloader.broadcast.ERROR");
			filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) broadcastManager.registerReceiver(downloaderReceiver, filter);
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.eldenia.yasari.PrincessShahrzad.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.eldenia.yasari.PrincessShahrzad.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.eldenia.yasari.PrincessShahrzad.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				// Starts idle so that the first save request is not taken for a duplicate.
				// loadingFile is reset the same way below.
				savingFile = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.eldenia.yasari.PrincessShahrzad.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.eldenia.yasari.PrincessShahrzad.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.eldenia.yasari.PrincessShahrzad.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.eldenia.yasari.PrincessShahrzad.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFile = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.eldenia.yasari.PrincessShahrzad.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.eldenia.yasari.PrincessShahrzad.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.eldenia.yasari.PrincessShahrzad.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) broadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}

	@Override
	public void onDestroy() {
		// Receivers go first, so helper replies arriving during teardown no longer change state.
		// Clearing savingFile lets saveCurrentIfChanged start a save even for a name whose earlier
		// save never replied.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Must run before cacheMap is set to null at the end, since startSaver returns without
		// saving when the map is null. The saver's reply will not be received because its receiver
		// is already unregistered.
		saveCurrentIfChanged();
		// The map stays in the registry after this service is gone, so its listeners are removed
		// to keep later changes from calling back into a dead service.
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.mapListener = null;
		}
		// Maps that were current before, still in the registry, drop this service's listeners too.
		if (mapsByName != null) {
			for (AudioCacheMap map : mapsByName.values()) {
				if (map.statusListener == statusListener) map.statusListener = null;
				if (map.mapListener == mapListener) map.mapListener = null;
			}
		}
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals("com.eldenia.yasari.PrincessShahrzad.AudioCache.action.START")) {
			// no action needed
		} else if (action.equals("com.eldenia.yasari.PrincessShahrzad.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.eldenia.yasari.PrincessShahrzad.extra.FILENAME");
			// A missing or empty FILENAME falls back to currentFile. If both are empty, startSaver
			// returns without doing anything.
			if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) filename = currentFile;
			// With ONLY_IF_CHANGED, the save runs only when a status change is newer than the last
			// completed save.
			boolean onlyIfChanged = intent.getBooleanExtra("com.eldenia.yasari.PrincessShahrzad.extra.ONLY_IF_CHANGED", false);
			if (onlyIfChanged) {
				if (hasChanges()) saveFile(filename);
			} else {
				saveFile(filename);
			}
		} else if (action.equals("com.eldenia.yasari.PrincessShahrzad.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.eldenia.yasari.PrincessShahrzad.extra.FILENAME");
			// Same fallback as for saving. startLoader ignores an empty name and a name that is
			// already loading.
			if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) filename = currentFile;
			startLoader(filename);
		} else if (action.equals("com.eldenia.yasari.PrincessShahrzad.AudioCache.action.SET_ITEM")) {
			// no action needed
		} else if (action.equals("com.eldenia.yasari.PrincessShahrzad.AudioCache.action.DOWNLOAD")) {
			// The key is the source URI. The boolean result of download is not reported back to
			// the sender.
			String key = intent.getStringExtra("com.eldenia.yasari.PrincessShahrzad.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.eldenia.yasari.PrincessShahrzad.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.eldenia.yasari.PrincessShahrzad.extra.AUTOPLAY", false);
			PendingIntent pendingIntent = intent.getParcelableExtra("com.eldenia.yasari.PrincessShahrzad.extra.AUTOPLAY_INTENT");
			download(key, overwrite, autoplay, pendingIntent);
		} else if (action.equals("com.eldenia.yasari.PrincessShahrzad.AudioCache.action.DELETE")) {
			String key = intent.getStringExtra("com.eldenia.yasari.PrincessShahrzad.extra.FROM_URI");
			delete(key);
		}
		// START_NOT_STICKY: if the process is killed, the system does not restart the service
		// unless commands are still pending.
		return START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when clients bind again, rather than
		// onBind.
		return true;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Built once and reused, so the download and progress paths change the same builder and keep
	 * whatever text and progress the last call set. Its channel id matches the one created in
	 * onCreate.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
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

	/**
	 * With no map registered under path, a fresh map becomes current, is registered, and is filled
	 * by starting the loader. The loader's LOADED reply then calls back here with load true.
	 * Because the name is now registered, that second call takes the else branch and adopts the
	 * registered map. That branch also moves both listeners to the map and hands the previous
	 * current map to its merge.
	 */
	void setCurrentFile(String path, boolean load) {
		AudioCacheMap map = getMap(path);
		if (map == null) {
			cacheMap = new AudioCacheMap(mapListener);
			cacheMap.statusListener = statusListener;
			registerMap(path, cacheMap);
			startLoader(path);
		} else {
			map.mapListener = mapListener;
			map.statusListener = statusListener;
			if (load && cacheMap != null && map != cacheMap) map.merge(cacheMap);
			cacheMap = map;
		}
		// Set after startLoader, but the loader answers through a later broadcast, so by the time
		// that reply is handled currentFile already equals path.
		currentFile = path;
	}

	/**
	 * Saves the current map under the given name. A name that is empty or already being saved is
	 * dropped in startSaver.
	 */
	void saveFile(String filename) {
		startSaver(filename, cacheMap);
	}

	@Override
	public CacheItem getItem(String key) {
		if (cacheMap != null) return cacheMap.getItem(key);
		return CacheItem.empty();
	}

	@Override
	public boolean hasItem(String key) {
		if (cacheMap != null) return cacheMap.hasItem(key);
		return false;
	}

	@Override
	public boolean isCached(String key) {
		if (cacheMap != null) return cacheMap.isCached(key);
		return false;
	}

	@Override
	public String getFilePath(String key) {
		if (cacheMap != null) return cacheMap.getFilePath(key);
		return "";
	}

	@Override
	public boolean download(final String key, boolean overwrite, boolean autoplay, PendingIntent autoplayPendingIntent) {
		// Runs before the key checks, so a key already handed to the downloader returns true
		// without starting a second request.
		if (isPending(key)) return true;
		if (cacheMap == null || key == null || key.length() <= 0) return false;
		if (! overwrite && cacheMap.isCached(key)) {
			final String path = cacheMap.getFilePath(key);
			File file = new File(path);
			if (file.exists()) {
				cacheMap.setState(key, CacheItem.Status.READY);
				Intent intent = new Intent();
				intent.setAction("com.eldenia.yasari.PrincessShahrzad.AudioCache.broadcast.ALREADY_IN_CACHE");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.eldenia.yasari.PrincessShahrzad.extra.FROM_URI", key);
				intent.putExtra("com.eldenia.yasari.PrincessShahrzad.extra.TO_PATH", path);
				broadcastManager.sendBroadcast(intent);
				return true;
			}
		}
		if (! NetworkChecker.isConnected()) return false;
		// Only a download that is started raises the foreground notification and the active count;
		// the key and network checks and the already-cached path return before it.
		Notification notification = getNotificationBuilder().setContentText("").build();
		activeDownloads ++;
		// The same notification id is used each time, so concurrent downloads share one foreground
		// notification.
		startForeground(R.id.audio_download_notification, notification);
		cacheMap.setState(key, CacheItem.Status.QUEUED);
		// Makes sure the cache directory exists before the downloader writes into it; the result
		// of mkdirs is not checked.
		new File(cacheMap.getDirectory()).mkdirs();
		String toPath = cacheMap.makeFilePath(key);
		// The target path is recorded before the request goes out, so getFilePath answers for the
		// item while it downloads.
		cacheMap.setFilePath(key, toPath);
		Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra("com.eldenia.yasari.PrincessShahrzad.extra.FROM_URI", key);
		intent.putExtra("com.eldenia.yasari.PrincessShahrzad.extra.TO_PATH", cacheMap.getFilePath(key));
		intent.putExtra("com.eldenia.yasari.PrincessShahrzad.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra("com.eldenia.yasari.PrincessShahrzad.extra.AUTOPLAY", autoplay);
		// Tags the request with the file that is current now. The receiver compares the tag with
		// currentFile, which may have changed by the time the reply arrives.
		intent.putExtra("com.eldenia.yasari.PrincessShahrzad.extra.AUDIO_CACHE_FILENAME", currentFile);
		intent.putExtra("com.eldenia.yasari.PrincessShahrzad.extra.TIMESTAMP", System.currentTimeMillis());
		if (autoplayPendingIntent != null) intent.putExtra("com.eldenia.yasari.PrincessShahrzad.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
		// The overwrite argument only skips the cached-file check above; the downloader itself
		// always receives false.
		intent.putExtra("com.eldenia.yasari.PrincessShahrzad.extra.OVERWRITE", false);
		// Listed as unacceptable types, in addition to the audio-only Accept header set above.
		ArrayList<String> mimes = new ArrayList<String>();
		mimes.add("text/html");
		intent.putStringArrayListExtra("com.eldenia.yasari.PrincessShahrzad.extra.UNACCEPTABLE_MIME_TYPES", mimes);
		startService(intent);
		// The key is marked pending after the request is sent. The DOWNLOADING reply adds it
		// again, which changes nothing because the set holds it once.
		addPending(key);
		return true;
	}

	@Override
	public boolean downloadIfNeeded(String key) {
		// Plain download with no overwrite and no autoplay, so a cached item whose file exists is
		// reported as already in cache.
		return download(key, false, false, null);
	}

	@Override
	public boolean delete(final String key) {
		if (cacheMap == null || key == null || key.length() <= 0) return false;
		if (! NetworkChecker.isConnected()) return false;
		if (! cacheMap.isCached(key)) return false;
		final String path = cacheMap.getFilePath(key);
		// A cached item with no recorded path is reported as done without changing the item.
		if (path == null || path.length() <= 0) return true;
		File file = new File(path);
		if (! file.exists()) {
			// The file is already gone, so only the item's flag and state are reset and no
			// broadcast is sent.
			cacheMap.setFlag(key, false);
			cacheMap.setState(key, CacheItem.Status.READY);
			return true;
		}
		// The file is deleted off the main thread. The flag and state change only after a
		// successful result, on the map the delete was asked of, which onDestroy leaves intact.
		final AudioCacheMap map = cacheMap;
		new FileDeleter(
			new FileDeleter.DeleteCallback() {
				@Override
				public final void onResult(boolean result) {
					if (result) {
						map.setFlag(key, false);
						map.setState(key, CacheItem.Status.READY);
						broadcastDeleted(key, path);
					} else {
						broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
					}
				}
			}
		).execute(path);
		return true;
	}

	@Override
	public void setItemFlag(String key, boolean flag) {
		if (cacheMap != null) cacheMap.setFlag(key, flag);
	}

	@Override
	public void setItemState(String key, CacheItem.Status state) {
		if (cacheMap != null) cacheMap.setState(key, state);
	}

	@Override
	public void setItemProgress(String key, int value) {
		if (cacheMap != null) cacheMap.setProgress(key, value);
	}


	/**
	 * Each broadcast below carries CATEGORY_DEFAULT and goes out through the local broadcast
	 * manager, so only receivers inside this app see it.
	 */
	void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.eldenia.yasari.PrincessShahrzad.AudioCache.broadcast.LOADED");
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.eldenia.yasari.PrincessShahrzad.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.eldenia.yasari.PrincessShahrzad.AudioCache.broadcast.SAVED");
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.eldenia.yasari.PrincessShahrzad.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastDownloading(String key, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.eldenia.yasari.PrincessShahrzad.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.eldenia.yasari.PrincessShahrzad.extra.FROM_URI", key);
		intent.putExtra("com.eldenia.yasari.PrincessShahrzad.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastDownloaded(String key, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.eldenia.yasari.PrincessShahrzad.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.eldenia.yasari.PrincessShahrzad.extra.FROM_URI", key);
		intent.putExtra("com.eldenia.yasari.PrincessShahrzad.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The removed path travels in the TO_PATH extra, the same extra the download broadcasts use.
	 */
	void broadcastDeleted(String key, String fromPath) {
		Intent intent = new Intent();
		intent.setAction("com.eldenia.yasari.PrincessShahrzad.AudioCache.broadcast.DELETED");
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.eldenia.yasari.PrincessShahrzad.extra.FROM_URI", key);
		intent.putExtra("com.eldenia.yasari.PrincessShahrzad.extra.TO_PATH", fromPath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Generic error with an empty FILE extra, sent when no message is available.
	 */
	void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.eldenia.yasari.PrincessShahrzad.AudioCache.broadcast.ERROR");
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.eldenia.yasari.PrincessShahrzad.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	// the message is sent as the file extra
	void broadcastErrorMessage(String message) {
		Intent intent = new Intent();
		intent.setAction("com.eldenia.yasari.PrincessShahrzad.AudioCache.broadcast.ERROR");
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.eldenia.yasari.PrincessShahrzad.extra.FILE", message);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Used by the delete paths, which pass the item key as FILE together with a readable
	 * ERROR_MESSAGE.
	 */
	void broadcastErrorMessage(String filename, String message) {
		Intent intent = new Intent();
		intent.setAction("com.eldenia.yasari.PrincessShahrzad.AudioCache.broadcast.ERROR");
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.eldenia.yasari.PrincessShahrzad.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.eldenia.yasari.PrincessShahrzad.extra.FILE", filename);
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.eldenia.yasari.PrincessShahrzad.AudioCache.broadcast.CANCELLED");
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.eldenia.yasari.PrincessShahrzad.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Both times start at 0, so this is false until the first status change. A change and a save
	 * stamped in the same millisecond count as saved.
	 */
	private boolean hasChanges() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Saves under currentFile, so nothing is written while currentFile is still "".
	 */
	private void saveCurrentIfChanged() {
		if (hasChanges()) {
			System.currentTimeMillis();
			// cacheMap may already be null here after onDestroy has run; startSaver then returns
			// without saving.
			startSaver(currentFile, cacheMap);
		}
	}

	private void startSaver(String filename, AudioCacheMap map) {

		// Drops a null or empty name, a null map, and a name whose save is still running.
		if (filename == null || filename.length() <= 0 || map == null || filename.equals(savingFile)) return;

		Intent intent = new Intent(this, AudioCacheSaver.class);
		// The map is registered under the file name before the saver starts, so it can be found by
		// that name once the saver runs.
		registerMap(filename, map);
		intent.putExtra("com.eldenia.yasari.PrincessShahrzad.extra.FILENAME", filename);
		// Marks the save as running until the saver's reply clears it.
		savingFile = filename;
		// ContextCompat calls startForegroundService on Android O and later, and startService
		// before that.
		ContextCompat.startForegroundService(this, intent);

	}

	void startLoader(String filename) {
		// Drops an empty name and a name whose load is still running; loadingFile is cleared by
		// the loader receiver.
		if (filename == null || filename.length() <= 0 || filename.equals(loadingFile)) return;
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.eldenia.yasari.PrincessShahrzad.extra.FILENAME", filename);
		loadingFile = filename;
		startService(intent);
		// A deferred load that is started here no longer needs to wait for the saver.
		if (filename.equals(pendingFile)) pendingFile = "";
	}

	private void addPending(String key) {
		if (pendingDownloads == null) pendingDownloads = new ArraySet<String>();
		pendingDownloads.add(key);
	}

	boolean isPending(String key) {
		return (pendingDownloads != null) && (key != null) && pendingDownloads.contains(key);
	}

	// FileDownloaderReceiver
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String filename = intent.getStringExtra("com.eldenia.yasari.PrincessShahrzad.extra.AUDIO_CACHE_FILENAME");
			// For example, a download requested while "a" was current replies with "a". If "b" has
			// become current since, isCurrent is false.
			boolean isCurrent = (filename != null) && filename.equals(currentFile);
			// Marks the item as downloading and re-adds it to the pending set; the active count is
			// left unchanged.
			if ("com.eldenia.yasari.PrincessShahrzad.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String key = intent.getStringExtra("com.eldenia.yasari.PrincessShahrzad.extra.FROM_URI");
				if (key == null || key.length() <= 0) return;
				if (! isCurrent && ! cacheMap.hasItem(key)) return; // ignore items not in the current cache
				String toPath = intent.getStringExtra("com.eldenia.yasari.PrincessShahrzad.extra.TO_PATH");
				cacheMap.setState(key, CacheItem.Status.DOWNLOADING);
				addPending(key);
				broadcastDownloading(key, toPath);
			} else if ("com.eldenia.yasari.PrincessShahrzad.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String key = intent.getStringExtra("com.eldenia.yasari.PrincessShahrzad.extra.FROM_URI");
				if (key == null || key.length() <= 0) return;
				// Sets the cached flag and DOWNLOADED state, then fires the autoplay PendingIntent
				// if one was given. A cancelled PendingIntent is ignored.
				if (isCurrent || cacheMap.hasItem(key)) {
					String toPath = intent.getStringExtra("com.eldenia.yasari.PrincessShahrzad.extra.TO_PATH");
					cacheMap.setFlag(key, true);
					cacheMap.setState(key, CacheItem.Status.DOWNLOADED);
					boolean autoplay = intent.getBooleanExtra("com.eldenia.yasari.PrincessShahrzad.extra.AUTOPLAY", false);
					if (autoplay) {
						PendingIntent pendingIntent = intent.getParcelableExtra("com.eldenia.yasari.PrincessShahrzad.extra.AUTOPLAY_INTENT");
						if (pendingIntent != null) {
							try {
								pendingIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}
					// Computed before the key is removed from the pending set below, because
					// isPending would return false afterwards.
					boolean decreaseActive = isCurrent || isPending(key);
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) pendingDownloads = null;
					}
					broadcastDownloaded(key, toPath);
					if (decreaseActive) {
						activeDownloads --;
						// The last active download has ended, so the count is clamped to 0,
						// pending changes are saved and the foreground notification is removed.
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrentIfChanged();
							stopForeground(true);
						}
					}
				}
				// The tagged file is not current, so the result is handed to AudioCacheUpdater
				// with that file, key and path. This also happens when the branch above already
				// updated the current map. Its reply reaches AudioCacheUpdaterReceiver.
				if (! isCurrent) {
					String toPath = intent.getStringExtra("com.eldenia.yasari.PrincessShahrzad.extra.TO_PATH");
					if (          filename != null && ! filename.isEmpty() &&
					              key != null && ! key.isEmpty() &&
					              toPath != null && ! toPath.isEmpty()     ) {
						Intent updaterIntent = new Intent("com.eldenia.yasari.PrincessShahrzad.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
						// The original extras, including AUTOPLAY and AUTOPLAY_INTENT, are copied
						// first. The three puts below then set the file name, key and path
						// explicitly.
						if (intent != null) updaterIntent.putExtras(intent.getExtras());
						updaterIntent.putExtra("com.eldenia.yasari.PrincessShahrzad.extra.AUDIO_CACHE_FILENAME", filename);
						updaterIntent.putExtra("com.eldenia.yasari.PrincessShahrzad.extra.KEY", key);
						updaterIntent.putExtra("com.eldenia.yasari.PrincessShahrzad.extra.PATH", toPath);
						ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
					}
				}
			} else if ("com.eldenia.yasari.PrincessShahrzad.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String key = intent.getStringExtra("com.eldenia.yasari.PrincessShahrzad.extra.FROM_URI");
				if (key == null || key.length() <= 0) return;
				if (! isCurrent && ! cacheMap.hasItem(key)) return; // ignore items not in the current cache
				long value = intent.getLongExtra("com.eldenia.yasari.PrincessShahrzad.extra.PROGRESS_BYTES", 0);
				long length = intent.getLongExtra("com.eldenia.yasari.PrincessShahrzad.extra.TOTAL_BYTES", 0);
				String fileName = "";
				// Shows only the last path segment, split on '/' or, if there is none, on '\\'.
				// For example, "/data/cache/abc.mp3" is shown as "abc.mp3".
				String toPath = intent.getStringExtra("com.eldenia.yasari.PrincessShahrzad.extra.TO_PATH");
				if (toPath != null) {
					fileName = toPath;
					int pos = fileName.lastIndexOf('/');
					if (pos < 0) pos = fileName.lastIndexOf('\\');
					if (pos >= 0) fileName = fileName.substring(pos + 1);
				}

				// The byte counts are narrowed to int for the progress bar.
				Notification notification = getNotificationBuilder()
					.setContentText(fileName)
					.setProgress((int) length, (int) value, false)
					.build();
				// Uses the foreground notification's id, so it updates that notification rather
				// than adding a second one.
				notificationManager.notify(R.id.audio_download_notification, notification);
			} else if ("com.eldenia.yasari.PrincessShahrzad.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.eldenia.yasari.PrincessShahrzad.extra.FROM_URI");
				if (key == null || key.length() <= 0) return;
				if (! isCurrent && ! cacheMap.hasItem(key)) return; // ignore items not in the current cache
				cacheMap.setState(key, CacheItem.Status.CANCELLED);
				// Only current or pending downloads lower the count, so replies for downloads not
				// counted here leave it unchanged.
				if (isCurrent || isPending(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) pendingDownloads = null;
					}
					activeDownloads --;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveCurrentIfChanged();
						stopForeground(true);
					}
				}
			} else if ("com.eldenia.yasari.PrincessShahrzad.FileDownloader.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.eldenia.yasari.PrincessShahrzad.extra.FROM_URI");
				if (key == null || key.length() <= 0) return;
				if (! isCurrent && ! cacheMap.hasItem(key)) return; // ignore items not in the current cache
				cacheMap.setState(key, CacheItem.Status.ERROR);
				String errorMessage = intent.getStringExtra("com.eldenia.yasari.PrincessShahrzad.extra.ERROR_MESSAGE");
				// A downloader message goes out in the FILE extra through the one-argument
				// overload. Without one, the generic empty error is sent.
				if (errorMessage != null && errorMessage.length() > 0) {
					broadcastErrorMessage(errorMessage);
				} else {
					broadcastError();
				}
				if (isCurrent || isPending(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) pendingDownloads = null;
					}
					activeDownloads --;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveCurrentIfChanged();
						stopForeground(true);
					}

				}
			}
		}
	} // FileDownloaderReceiver
	// AudioCacheLoaderReceiver
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// With MERGE_AND_DELETE, the loaded map for another file is absorbed into the current
			// one. Without it, only the reply for the current file is adopted, and replies for
			// other files are ignored.
			if ("com.eldenia.yasari.PrincessShahrzad.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.eldenia.yasari.PrincessShahrzad.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					boolean delete = intent.getBooleanExtra("com.eldenia.yasari.PrincessShahrzad.extra.MERGE_AND_DELETE", false);
					if (delete) {
						boolean done = false;
						// Example: current "main", loaded "old". The "old" map becomes current,
						// its merge receives the "main" map, and it is registered as "main". The
						// stored "old" file is then deleted, marked not found and dropped from the
						// registry.
						if (filename.length() > 0 && ! filename.equals(currentFile)) {
							AudioCacheMap map = getMap(filename);
							if (map != null) {
								done = true;
								if (map != null) {
									map.mapListener = mapListener;
									map.statusListener = statusListener;
									if (map != cacheMap && cacheMap != null) map.merge(cacheMap);
									cacheMap = map;
									// Registered under the current name before the loaded name is
									// removed below, so the merged map stays reachable. With
									// currentFile "" this registration is ignored.
									registerMap(currentFile, cacheMap);
								}
								// getFileStreamPath resolves the name inside the app's private
								// files directory. The delete runs in the background and its
								// result is not used.
								File file = getFileStreamPath(filename);
								String path = file.getAbsolutePath();
								if (file.exists()) {
									new FileDeleter (
										new FileDeleter.DeleteCallback() {
											@Override
											public final void onResult(boolean result) {
												// the result is not used
											}
										}
									).execute(path);
								}
								markNotFound(AudioCacheService.this, filename);
								if (mapsByName != null) mapsByName.remove(filename);
							}
						}
						// Only when a registered map was found. The fresh change time makes the
						// next save-if-changed write the merged map.
						if (done) {
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else if (filename.equals(currentFile)) {
						// With load true, the registered map is adopted and merged with the map
						// that was current until now.
						setCurrentFile(filename, true);
						if (filename.equals(pendingFile)) pendingFile = "";
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFile = "";
					}
				}
			} else if ("com.eldenia.yasari.PrincessShahrzad.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.eldenia.yasari.PrincessShahrzad.extra.FILENAME");
				// Only the file that is actually loading reports a cancel, and the loading slot is
				// freed.
				if (filename != null && filename.equals(loadingFile)) {
					broadcastCancelled(filename);
					loadingFile = "";
				}
			} else if ("com.eldenia.yasari.PrincessShahrzad.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.eldenia.yasari.PrincessShahrzad.extra.FILENAME");
				boolean delete = intent.getBooleanExtra("com.eldenia.yasari.PrincessShahrzad.extra.MERGE_AND_DELETE", false);
				// In merge mode the missing file is only marked not found (a null name is
				// ignored). Otherwise the file being loaded is reported as a generic error.
				if (delete) {
					markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename != null && filename.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
			} else if ("com.eldenia.yasari.PrincessShahrzad.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				boolean delete = intent.getBooleanExtra("com.eldenia.yasari.PrincessShahrzad.extra.MERGE_AND_DELETE", false);
				String filename = intent.getStringExtra("com.eldenia.yasari.PrincessShahrzad.extra.FILENAME");
				// Errors during a merge-and-delete load are dropped. A failed normal load of the
				// file being loaded is reported and frees the loading slot.
				if ((! delete) && filename != null && filename.equals(loadingFile)) {
					broadcastError();
					loadingFile = "";
				}
			}
		}
	}
	// AudioCacheSaverReceiver
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only the reply for the file being saved counts. Each of the three outcomes frees the
			// saving slot and then starts any deferred load.
			if ("com.eldenia.yasari.PrincessShahrzad.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.eldenia.yasari.PrincessShahrzad.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					// Stamped when the reply arrives, so every change stamped earlier counts as
					// saved. For example, a change at 1000 and SAVED at 1200 make hasChanges
					// false.
					lastSaveTime = System.currentTimeMillis();
					broadcastSaved(filename);
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0) {
						startLoader(pendingFile);
						pendingFile = "";
					}
				}
			} else if ("com.eldenia.yasari.PrincessShahrzad.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.eldenia.yasari.PrincessShahrzad.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					broadcastCancelled(filename);
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0) {
						startLoader(pendingFile);
						pendingFile = "";
					}
				}
			} else if ("com.eldenia.yasari.PrincessShahrzad.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.eldenia.yasari.PrincessShahrzad.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					broadcastError();
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0) {
						startLoader(pendingFile);
						pendingFile = "";
					}
				}
			}
		}
	}
	// AudioCacheUpdaterReceiver
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Fires autoplay if requested. If the downloader receiver already released the key
			// (the current map held it), only DOWNLOADED is rebroadcast. Otherwise the key is
			// released here and the active count drops, so each download lowers the count once.
			if ("com.eldenia.yasari.PrincessShahrzad.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.eldenia.yasari.PrincessShahrzad.extra.KEY");
				if (key == null || key.length() <= 0) return;
				String toPath = intent.getStringExtra("com.eldenia.yasari.PrincessShahrzad.extra.PATH");
				boolean autoplay = intent.getBooleanExtra("com.eldenia.yasari.PrincessShahrzad.extra.AUTOPLAY", false);
				if (autoplay) {
					PendingIntent pendingIntent = intent.getParcelableExtra("com.eldenia.yasari.PrincessShahrzad.extra.AUTOPLAY_INTENT");
					if (pendingIntent != null) {
						try {
							pendingIntent.send();
						} catch (PendingIntent.CanceledException e) {
						}
					}
				}
				if (isPending(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) pendingDownloads = null;
					}
					broadcastDownloaded(key, toPath);
					activeDownloads --;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveCurrentIfChanged();
						stopForeground(true);
					}
				} else {
					broadcastDownloaded(key, toPath);
				}
			} else if ("com.eldenia.yasari.PrincessShahrzad.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.eldenia.yasari.PrincessShahrzad.extra.KEY");
				if (key == null || key.length() <= 0) return;
				if (isPending(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) pendingDownloads = null;
					}
					activeDownloads --;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveCurrentIfChanged();
						stopForeground(true);
					}

				}
			} else if ("com.eldenia.yasari.PrincessShahrzad.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.eldenia.yasari.PrincessShahrzad.extra.KEY");
				if (key == null || key.length() <= 0) return;
				if (isPending(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) pendingDownloads = null;
					}
					activeDownloads --;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveCurrentIfChanged();
						stopForeground(true);
					}

				}
			}
		}
	}

}
