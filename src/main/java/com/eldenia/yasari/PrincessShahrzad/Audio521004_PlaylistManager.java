package com.eldenia.yasari.PrincessShahrzad;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This service loads, expands or saves a {@link Playlist} object in the background.
 * Upon completion of loading/expanding/saving the playlist, a local broadcast intent is fired which
 * allows listeners to update themselves as a result.
 * The status of the last action is persisted in shared preferences.
 */

public class Audio521004_PlaylistManager extends IntentService
{
	
	
	// Keys
	
	static final String INTENT_ACTION_LOAD 
		= "com.eldenia.yasari.PrincessShahrzad.Audio521004.PlaylistManager.action.LOAD";
	static final String INTENT_ACTION_EXPAND 
		= "com.eldenia.yasari.PrincessShahrzad.Audio521004.PlaylistManager.action.EXPAND";
	static final String INTENT_ACTION_SAVE 
		= "com.eldenia.yasari.PrincessShahrzad.Audio521004.PlaylistManager.action.SAVE";
	static final String INTENT_ACTION_CANCEL 
		= "com.eldenia.yasari.PrincessShahrzad.Audio521004.PlaylistManager.action.CANCEL";
	
	/**
	 * When this action is fired it means a playlist has been loaded.
	 */

	private static final String INTENT_BROADCAST_PLAYLIST_LOADED
		= "com.eldenia.yasari.PrincessShahrzad.Audio521004.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String INTENT_BROADCAST_PLAYLIST_NOT_LOADED
		= "com.eldenia.yasari.PrincessShahrzad.Audio521004.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String INTENT_BROADCAST_PLAYLIST_EXPANDED
		= "com.eldenia.yasari.PrincessShahrzad.Audio521004.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String INTENT_BROADCAST_ERROR
		= "com.eldenia.yasari.PrincessShahrzad.Audio521004.PlaylistManager.broadcast.ERROR";
	
	/**
	 * When this action is fired it means a playlist has been saved.
	 */

	private static final String INTENT_BROADCAST_PLAYLIST_SAVED
		= "com.eldenia.yasari.PrincessShahrzad.Audio521004.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	
	public static final String EXTRA_KEY_PLAYLIST_FILENAME
		= "com.eldenia.yasari.PrincessShahrzad.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_KEY_PLAYLIST_ID
		= "com.eldenia.yasari.PrincessShahrzad.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_KEY_MAX_AGE_MILLISECS
		= "com.eldenia.yasari.PrincessShahrzad.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_KEY_STATUS
		= "com.eldenia.yasari.PrincessShahrzad.PlaylistManager.extra.STATUS";
	private static final String EXTRA_KEY_SAVE_AFTER_EXPANDING
		= "com.eldenia.yasari.PrincessShahrzad.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_KEY_FILES_RES_ID
		= "com.eldenia.yasari.PrincessShahrzad.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_KEY_TITLES_RES_ID
		= "com.eldenia.yasari.PrincessShahrzad.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_KEY_DESCRIPTIONS_RES_ID
		= "com.eldenia.yasari.PrincessShahrzad.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_KEY_TRACK_TYPES_RES_ID
		= "com.eldenia.yasari.PrincessShahrzad.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	
	/**
	 * Preference key holding the persisted status.
	 */
	
	private static final String PREF_KEY_STATUS
		= "STATUS";


	/**
	 * Broadcast manager for sending notifications.
	 * Avoids having to bind to the service.
	 */
	
	private LocalBroadcastManager broadcastManager;
	
	
	/**
	 * Status of the current action.
	 */
	
	private volatile PlaylistLoadStatus status = PlaylistLoadStatus.UNKNOWN;
	
	
	/**
	 * Current playlist.
	 */
	
	private static Playlist currentPlaylist;
	
	
	/**
	 * Reads or writes the playlist file.
	 */
	
	private volatile Playlist.Storage loader;
	
	
	/**
	 * Expands the current playlist from resources.
	 */
	
	private volatile Playlist.Expander expander;
	
	
	/**
	 * True if the operation was cancelled.
	 */
	
	private volatile boolean cancelled;
	
	
	public Audio521004_PlaylistManager()
	{
		super("Audio521004_PlaylistManager");
	}
	
	
	
	/**
	 * Creates an intent for loading a playlist.
	 * 
	 * @param filename The filename of the playlist.
	 * @return An intent containing the necessary parameters for this service.
	 */
	
	static Intent createLoadIntent(
			final Context context,
			final String filename)
	{
		Intent intent = new Intent(
				INTENT_ACTION_LOAD,
				null,
				context,
				Audio521004_PlaylistManager.class);
		intent.putExtra(EXTRA_KEY_PLAYLIST_FILENAME, filename);
		// A zero maximum age disables the staleness check in loadPlaylist, unlike the one day used
		// when the extra is absent.
		intent.putExtra(EXTRA_KEY_MAX_AGE_MILLISECS, 0L); // Disable checking of maximum age.
		return intent;
	}
	
	
	/**
	 * Loads a playlist from the given file.
	 * 
	 * @param filename The file name of the playlist.
	 * @param maxAgeMillisecs Maximum age of the playlist, zero or less for unlimited.
	 * @return The loaded playlist or null if it is out of date, cancelled or could not be loaded.
	 */
	
	private Playlist loadPlaylist(
			final String filename,
			final long maxAgeMillisecs)
	{
		Playlist result;
		// A new Storage replaces the field each time so that onStartCommand and onDestroy can
		// cancel the load currently running.
		loader = new Playlist.Storage();
		if (loader != null)
		{
			try
			{
				// The time is taken before loading so the time spent reading the file does not
				// count towards the playlist's age.
				long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() 
					|| (loader.state == Playlist.Storage.State.FAILED))
				{

					
					// Cancelled or failed
				
					result = null;
					
					
				}
				else
				{
			
					long ageMillisecs = currentTimeMillis - loader.timestampMillis;
					// A timestamp in the future (negative age) is treated as stale too, but only
					// when a maximum age is set.
					if ((maxAgeMillisecs > 0)
						&& ((ageMillisecs < 0L) || (ageMillisecs > maxAgeMillisecs)))
					{
					
						result = null;
						// A stale playlist returns null with the status STALE. A cancelled or
						// failed load returns null and leaves the status unchanged (LOADING).
						setStatus(PlaylistLoadStatus.STALE);
					}
					else
					{
			
						result = new Playlist(loader, this);
				
						setStatus(PlaylistLoadStatus.FRESH);
				
						// The audio service is notified only for a fresh load, before the playlist
						// becomes current in onHandleIntent.
						AudioService.onPlaylistLoaded(result);
						
					}					
			
				}
			}
			catch (FileNotFoundException e)
			{
				result = null;
				setStatus(PlaylistLoadStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				result = null;
				setStatus(PlaylistLoadStatus.ERROR_LOADING);
			}
		}
		else
		{
			result = null;
		}
		return result;
	}
	
	
	/**
	 * Reads the status of the service from the shared preferences.
	 * 
	 * @param contextWrapper Something to get the shared preferences from.
	 * @return The saved status or {@link PlaylistLoadStatus#UNKNOWN}.
	 */
	
	static PlaylistLoadStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistLoadStatus result = PlaylistLoadStatus.UNKNOWN;
        
		SharedPreferences preferences 
			= contextWrapper.getSharedPreferences(
				"com.example.app.PrincessShahrzad.Audio521004.PlaylistManager", 
				Context.MODE_PRIVATE);
		if ((preferences != null)
			&& (preferences.contains(PREF_KEY_STATUS)))
		{
			// valueOf throws IllegalArgumentException if the stored name does not match a
			// constant, for example after a constant has been renamed.
			result = PlaylistLoadStatus.valueOf(
					preferences.getString(
							PREF_KEY_STATUS, 
							PlaylistLoadStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	
	/**
	 * Obtains prefix for the names of intents this service will be listening for.
	 * 
	 * @return Intent names prefix.
	 */
	
	public static String getActionPrefix() 
	{
		return "com.eldenia.yasari.PrincessShahrzad.Audio521004.PlaylistManager.";
	}
	
	
	/**
	 * Sets the current playlist - can be null if there isn't one.
	 * 
	 * @param playlist The new current playlist or null.
	 */
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	
	/**
	 * Saves a playlist to a file.
	 * 
	 * @param playlist Playlist to save.
	 * @param filename File to save the playlist to.
	 */
	
	private void savePlaylist(
			final Playlist playlist,
			final String filename)
	{
		// A null or empty filename still reaches broadcastError, which omits the filename extra
		// when it is null.
		if ((playlist == null) 
			|| (filename == null) 
			|| ("".equals(filename)))
		{
			setStatus(PlaylistLoadStatus.ERROR_SAVING);
			broadcastError(filename, null);	
		}
		else
		{
			setStatus(PlaylistLoadStatus.SAVING);
			loader = new Playlist.Storage(playlist);
			if (loader != null)
			{
				try
				{

					// Save
					
					loader.state = Playlist.Storage.State.SAVING;
					DataOutputStream outputStream = null;
					try
					{
						outputStream = new DataOutputStream(
								new BufferedOutputStream(
										openFileOutput(filename, Context.MODE_PRIVATE)));
						loader.write(outputStream);
						loader.state = Playlist.Storage.State.COMPLETED;
					}
					catch (IOException e)
					{
						loader.state = Playlist.Storage.State.FAILED;
						throw e;
					}
					finally
					{
						// The stream is flushed and closed even on failure; an IOException from
						// close here replaces the original one and is handled by the outer catch.
						if (outputStream != null)
						{
							try
							{
								outputStream.flush();
							}
							finally
							{
								outputStream.close();
							}
						}
					}
					
					
					// Let clients know
					
					setStatus(PlaylistLoadStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(INTENT_BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_KEY_PLAYLIST_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
					
					
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistLoadStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
			
		}
	}
	
	
	/**
	 * Sets the status of the service and persists it.
	 * 
	 * @param value New value of the status.
	 */
	
	private void setStatus(final PlaylistLoadStatus value)
	{
		status = value;
		SharedPreferences sharedPreferences
			= getSharedPreferences(
				"com.example.app.PrincessShahrzad.Audio521004.PlaylistManager", 
				Context.MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor 
				= sharedPreferences.edit();
			if (editor != null)
			{
				editor.putString(PREF_KEY_STATUS, value.name());
				// commit writes synchronously so other components calling readStatus see the new
				// status at once; this runs on the service's worker thread.
				editor.commit();
			}
		}
	}


	/**
	 * Broadcasts an error.
	 * 
	 * @param playlistFilename Name of the file that failed, if any.
	 * @param playlistID ID of the playlist, if any exists yet.
	 */
	
	private void broadcastError(
			final String playlistFilename,
			final String playlistID)
	{
		Intent intent = new Intent();
		intent.setAction(INTENT_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status goes into the broadcast, so setStatus must always be called before
		// broadcastError.
		intent.putExtra(EXTRA_KEY_STATUS, status.name());
		if (playlistFilename != null)
		{
			intent.putExtra(EXTRA_KEY_PLAYLIST_FILENAME, playlistFilename);
		}
		if (playlistID != null)
		{
			intent.putExtra(EXTRA_KEY_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(intent);
	}


	/**
	 * The current playlist - can be null if there isn't one.
	 * 
	 * @return The current playlist or null.
	 */
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}


	/**
	 * Checks whether the given context wrapper is in the expanding state.
	 * 
	 * @param contextWrapper Something to get the shared preferences from.
	 * @return True if expanding else false.
	 */
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		boolean result = 
			(readStatus(contextWrapper) 
				== PlaylistLoadStatus.EXPANDING);
		return result;
	}


	/**
	 * Checks whether the given context wrapper is in either loading or expanding state.
	 * 
	 * @param contextWrapper Something to get the shared preferences from.
	 * @return True if loading or expanding else false.
	 */
	
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistLoadStatus status = readStatus(contextWrapper);
		boolean result = 
			(status == PlaylistLoadStatus.LOADING)
				|| (status == PlaylistLoadStatus.EXPANDING);
		return result;
	}


	/**
	 * Checks whether the given context wrapper is in either save or expanding state.
	 * 
	 * @param contextWrapper Something to get the shared preferences from.
	 * @return True if saving or expanding else false.
	 */
	
	static boolean isSaving(ContextWrapper contextWrapper)
	{
		// EXPANDING also counts as saving because an expansion may end with a save.
		PlaylistLoadStatus status = readStatus(contextWrapper);
		boolean result = 
			(status == PlaylistLoadStatus.SAVING)
				|| (status == PlaylistLoadStatus.EXPANDING);
		return result;
	}


	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy()
	{
		// A save in progress is not cancelled on destroy, so the file is not left half written.
		if (status != PlaylistLoadStatus.SAVING)
		{
			if ((loader != null) 
				&& ((loader.state == Playlist.Storage.State.LOADING)
					|| (loader.state == Playlist.Storage.State.SAVING)))
			{
				loader.state = Playlist.Storage.State.CANCELLED; // Cancel
			}
		}
		if ((expander != null) 
				&& ((expander.state == Playlist.Expander.State.PENDING) 
						|| (expander.state == Playlist.Expander.State.RUNNING)))
		{
			expander.cancel();
		}
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (INTENT_ACTION_LOAD.equals(action))
			{
				
				setStatus(PlaylistLoadStatus.LOADING);
				
				final String filename
					= intent.getStringExtra(EXTRA_KEY_PLAYLIST_FILENAME);
				// Without the extra the maximum age defaults to one day; createLoadIntent always
				// sets zero.
				final long maxAgeMillisecs
					= intent.getLongExtra(
							EXTRA_KEY_MAX_AGE_MILLISECS,
							DateUtils.DAY_IN_MILLIS);
				if ((filename == null)
						|| ("".equals(filename)))
				{
					
					// Can't load a playlist without a name
					
					setStatus(PlaylistLoadStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
				
					// Load the playlist
					
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					
					// Check for exit conditions
					
					if ((cancelled)
						|| ((loader != null) && (loader.isCancelled()))
						|| ((expander != null) && (expander.isCancelled())))
					{
						
						setStatus(PlaylistLoadStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}					
					
					// Tell the listener whether we succeeded
					
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent sendIntent = new Intent();
							sendIntent.setAction(INTENT_BROADCAST_PLAYLIST_LOADED);
							sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist becomes current before the broadcast so receivers
							// calling getCurrentPlaylist see it.
							currentPlaylist = playlist;
							sendIntent.putExtra(EXTRA_KEY_PLAYLIST_FILENAME, filename);
							sendIntent.putExtra(EXTRA_KEY_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(sendIntent);
						}
					}						
					else
					{
						Intent sendIntent = new Intent();
						sendIntent.setAction(INTENT_BROADCAST_PLAYLIST_NOT_LOADED);
						sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status left by loadPlaylist (STALE, NOT_FOUND, ERROR_LOADING
						// or LOADING) so receivers can tell the reasons apart.
						sendIntent.putExtra(EXTRA_KEY_STATUS, status.name());
						sendIntent.putExtra(EXTRA_KEY_PLAYLIST_FILENAME, filename);
						broadcastManager.sendBroadcast(sendIntent);
					}
					
				}
				
			}
			else if (INTENT_ACTION_EXPAND.equals(action))
			{
				
				// Status
				
				setStatus(PlaylistLoadStatus.EXPANDING);

				
				// Obtain source playlist
				
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null)
				{
					
					String playlistID = sourcePlaylist.id;
					int filesResID
						= intent.getIntExtra(EXTRA_KEY_FILES_RES_ID, 0);
					int titlesResID
						= intent.getIntExtra(EXTRA_KEY_TITLES_RES_ID, 0);
					int descriptionsResID
						= intent.getIntExtra(EXTRA_KEY_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResID
						= intent.getIntExtra(EXTRA_KEY_TRACK_TYPES_RES_ID, 0);
					String filename 
						= intent.getStringExtra(EXTRA_KEY_PLAYLIST_FILENAME);
					// An empty filename turns saving off; a missing (null) filename does not, and
					// savePlaylist then reports ERROR_SAVING.
					boolean save = "".equals(filename) ? false :
						intent.getBooleanExtra(EXTRA_KEY_SAVE_AFTER_EXPANDING, false);
					
					
					// Expand the playlist
					
					Playlist playlist = null;
					if (cancelled)
					{
						
						// Cancelled before starting
						
						setStatus(PlaylistLoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						
					}
					else if (sourcePlaylist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							expander 
								= new Playlist.Expander(
										sourcePlaylist.id,
										sourcePlaylist.name);
							if (expander != null)
							{
								String[] files = resources.getStringArray(filesResID);
								String[] titles = resources.getStringArray(titlesResID);
								String[] descriptions = resources.getStringArray(descriptionsResID);
								String[] trackTypes = resources.getStringArray(trackTypesResID);
								expander.locale = sourcePlaylist.locale;
								expander.source = sourcePlaylist.source;
								expander.category = sourcePlaylist.category;
								expander.extras = sourcePlaylist.extras;
								playlist 
									= expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
						
					}
					
					
					// Check for exit conditions
					
					if ((expander != null) && (expander.isCancelled()))
					{
						
						setStatus(PlaylistLoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					}					
					
					// Tell the listener whether we succeeded
					
					else if (playlist != null)
					{
	
						
						// Expanded
						
						setStatus(PlaylistLoadStatus.EXPANDED);
						
						
						// Let the audio service know about the source playlist
						
						AudioService.onPlaylistExpanded(sourcePlaylist);

						
						// Current playlist is replaced
						
						if (playlist != null)
						{
							Intent sendIntent = new Intent();
							sendIntent.setAction(INTENT_BROADCAST_PLAYLIST_EXPANDED);
							sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one, whereas the audio
							// service receives the source playlist.
							currentPlaylist = playlist;
							sendIntent.putExtra(EXTRA_KEY_PLAYLIST_ID, 
									playlist.id);
							broadcastManager.sendBroadcast(sendIntent);
						}
						
						if (save)
						{
						
							// Save the playlist using the new name
							
							savePlaylist(playlist, filename);
						}
					}						
					else if (! cancelled)
					{
						
						setStatus(PlaylistLoadStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				}
				else
				{
					setStatus(PlaylistLoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			}
			else if (INTENT_ACTION_SAVE.equals(action))
			{
				
				// Status
				
				setStatus(PlaylistLoadStatus.SAVING);
				
				savePlaylist(
						currentPlaylist,
						intent.getStringExtra(EXTRA_KEY_PLAYLIST_FILENAME));
			}
			else if (INTENT_ACTION_CANCEL.equals(action))
			{
				
				// Cancellation is handled in onStartCommand
				
			}
		}
	}



	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if ((intent != null)
			&& (INTENT_ACTION_CANCEL.equals(intent.getAction())))
		{
			
			// The super will be called eventually
			
			cancelled = true;
			
			if (loader != null)
			{
				loader.state = Playlist.Storage.State.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			// Stops the service once the queued work drains; onDestroy then cancels any loader or
			// expander still running.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}


}
