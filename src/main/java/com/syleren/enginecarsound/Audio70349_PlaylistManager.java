/*
 * Runs playlist work off the main thread as a queued service: loading a saved playlist from a file
 * with a freshness check, expanding the current playlist with tracks named in string-array
 * resources, and saving a playlist to a file. The result of each action is announced by broadcast
 * intents. The static currentPlaylist is shared state: a successful load or expand replaces it,
 * and expand and save read it. Each status change is written both to a volatile field and to
 * private shared preferences, so other components can query progress through the static status
 * helpers. Cancel requests are handled as they arrive, before the worker thread reaches them, by
 * flagging the live file task or builder.
 */
package com.syleren.enginecarsound;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio70349_PlaylistManager extends IntentService {
	
	// *** Variables for loading and expanding playlists ***
	
	// Current playlist
	private static Playlist currentPlaylist = null;
	
	/**
	 * Replaces the playlist that the expand and save actions read; it is static, so every instance
	 * of the service sees the same value.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	// Current status of playlist processing (e.g. loading, expanding)
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Playlist file task used when loading and saving playlists
	private volatile Playlist.FileTask loadTask;
	
	// Playlist builder used when expanding original playlists
	private volatile Playlist.Builder expandBuilder;
	
	// Used to indicate when the service has been cancelled (stopped)
	private volatile boolean cancelled;
	
	// *** Standard Service overrides ***
	
	public Audio70349_PlaylistManager() {
		// NOTE: the superclass constructor sets the worker
		// thread name, which is used for debugging purposes
		super("Audio70349_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		
		// Don't interrupt saving of playlist to file
		if (status != PlaylistStatus.SAVING) {
			// If we aren't actively saving a playlist, cancel a load or
			// queue load pending task if running
			if (loadTask != null && (loadTask.isRunning() || loadTask.isPending())) {
				// The task is marked cancelled through its state field rather than a method, and
				// only when it is still running or pending.
				loadTask.state = Playlist.FileTask.State.CANCELLED;
			}
		}
		
		// Expansion is cancelled even while a save is in progress, since the saving guard above
		// covers only the file task.
		if (expandBuilder != null && (expandBuilder.isRunning() || expandBuilder.isPending())) {
			expandBuilder.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			
			// onStartCommand runs as each intent arrives, while onHandleIntent works through
			// intents one at a time on the worker thread, so handling cancel here lets it reach an
			// action that is already running.
			if (ACTION_CANCEL.equals(action)) {
				// The load and expand branches of onHandleIntent check this flag after their work
				// to report the outcome as cancelled.
				cancelled = true;
				if (loadTask != null) {
					loadTask.state = Playlist.FileTask.State.CANCELLED;
				}
				if (expandBuilder != null) {
					expandBuilder.cancel();
				}
				
				stopSelf();
			}
		}
		
		// The superclass queues the intent, including a cancel intent, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist p;
		String filename;
		long ttl;
		Resources res;
		Intent broadcastIntent;
		String[] files;
		String[] titles;
		String[] descriptions;
		String[] trackTypes;
		String resultFilename;
		int filesResourceId;
		int titlesResourceId;
		int descriptionsResourceId;
		int trackTypesResourceId;
		boolean saveResult = false;
		
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default maximum age is one day
				ttl = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null or empty filename skips the load and broadcasts ERROR_LOADING.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					// Load the saved playlist
					p = loadPlaylist(filename, ttl);
					
					// Cancellation is checked before the result, so a playlist that loaded but was
					// cancelled is reported as cancelled and not stored.
					if (cancelled || (loadTask != null && loadTask.isCancelled())
							|| (expandBuilder != null && expandBuilder.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (p != null) {
						// Successfully loaded the saved playlist
						if (p != null) {
							// Broadcast status
							broadcastIntent = new Intent();
					        broadcastIntent.setAction(BCAST_PLAYLIST_LOADED);
					        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					        // The shared playlist is replaced before the broadcast goes out, so
					        // receivers that read it see the new one.
					        currentPlaylist = p;
					        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					        
					        sendBroadcast(broadcastIntent);
						}
					}
					else {
						broadcastIntent = new Intent();
				        broadcastIntent.setAction(BCAST_PLAYLIST_NOT_LOADED);
				        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        // The status set by loadPlaylist, such as STALE, NOT_FOUND or
				        // ERROR_LOADING, tells receivers why nothing was loaded.
				        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				        
				        sendBroadcast(broadcastIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expanding the current playlist
				Playlist original = currentPlaylist;
				
				if (original == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					String originalId = original.getId();
					// A missing resource id extra yields 0.
					filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					resultFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, so saveResult can be true; savePlaylist
					// then rejects the null name and broadcasts ERROR_SAVING.
					if (!"".equals(resultFilename)) {
						saveResult = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					
					p = null;
					
					// A cancel that arrived before expansion began ends the action without
					// building anything.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, original.getId());
						return;
					}
					else if (original != null) {
						res = getResources();
						if (res != null) {
							// The builder is kept in a field so that onStartCommand and onDestroy
							// can cancel it while build runs.
							expandBuilder = new Playlist.Builder(original.getId(), original.getName());
							if (expandBuilder != null) {
								// Get string arrays from the resource ids given in the extras
								files = res.getStringArray(filesResourceId);
								titles = res.getStringArray(titlesResourceId);
								descriptions = res.getStringArray(descriptionsResourceId);
								trackTypes = res.getStringArray(trackTypesResourceId);
								
								// The new playlist keeps the original's id, name, attributes,
								// settings, metadata and options; the four arrays supply the
								// tracks.
								p = expandBuilder
										.withAttributes(original.getAttributes())
										.withSettings(original.getSettings())
										.withMetadata(original.getMetadata())
										.withOptions(original.getOptions())
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					
					// The builder may have been cancelled from another thread during build, and
					// that outcome is reported ahead of any result.
					if (expandBuilder != null && expandBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalId);
					}
					else if (p != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						if (p != null) {
							// Broadcast status
							broadcastIntent = new Intent();
					        broadcastIntent.setAction(BCAST_PLAYLIST_EXPANDED);
					        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					        currentPlaylist = p;
					        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.getId());
					        
					        sendBroadcast(broadcastIntent);
						}
						
						// Saving happens after the expanded broadcast, so status moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveResult) {
							savePlaylist(p, resultFilename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalId);
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the shared current playlist holds; if it is null, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Do nothing here; the onStartCommand method performs the cancelling
			}
		}
	}
	
	// *** Methods for loading and expanding playlists ***
	
	// Loads the specified saved playlist
	private Playlist loadPlaylist(String filename, long ttl) {
		Playlist p = null;
		// Stored in the field so that cancel requests and onDestroy can reach the running load.
		loadTask = new Playlist.FileTask();
		
		if (loadTask != null) {
			try {
				// The current time is taken before reading, so time spent loading does not count
				// toward the playlist's age.
				long now = System.currentTimeMillis();
				loadTask.load(this, filename);
				if (loadTask.isCancelled() || loadTask.isFailed()) {
					// A cancel is reported by the caller; a failed read is a loading error
					if (loadTask.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else {
					// With ttl 86400000 and a file saved 25 hours ago, age is 90000000, which is
					// above ttl, so the result is STALE; a negative age, meaning a timestamp in
					// the future, is also STALE.
					long age = now - loadTask.timestamp;
					if (ttl > 0 && (age < 0 || age > ttl)) {
						// Playlist is not fresh (expired; past time to live)
						setStatus(PlaylistStatus.STALE);
					}
					else {
						p = loadTask.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return p;
	}
	
	// Saves the specified playlist to the given filename
	private void savePlaylist(Playlist playlist, String filename) {
		Intent broadcastIntent;
		
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Reuses the loadTask field while status is SAVING, which keeps onDestroy from
			// cancelling the write.
			loadTask = new Playlist.FileTask(playlist);
			if (loadTask == null) {
				return;
			}
			try {
				loadTask.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				
				broadcastIntent = new Intent();
		        broadcastIntent.setAction(BCAST_PLAYLIST_SAVED);
		        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		        sendBroadcast(broadcastIntent);
		        
		        return;
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				// Set saving error status below
			}
		}
		
		// Reached when the playlist or filename is missing or empty, or when the write throws.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The field serves broadcasts from this instance; the preference lets other components read
	 * status through getStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences(TAG, MODE_PRIVATE);
		SharedPreferences.Editor editor;
		
		if (prefs != null) {
			editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_KEY_STATUS, status.name());
				// commit writes synchronously, so the stored status is up to date when this method
				// returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * Reads the status last written by setStatus, which persists across service instances.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {	
		// UNKNOWN here indicates a problem reading the current status,
		// not the status of the service (not started or currently stopped)
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(TAG, MODE_PRIVATE);
		
		// A preference file that has never been written leaves the result as UNKNOWN.
		if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(
					PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	static boolean isExpanding(ContextWrapper wrapper) {
		return (getStatus(wrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}
	
	// Public constants/strings
	
	public static final String TAG = "com.syleren.enginecarsound.Audio70349.PlaylistManager";
	
	/**
	 * Key of the status entry inside the preferences file named by TAG.
	 */
	private static final String PREF_KEY_STATUS = "STATUS";
	
	// Prefix of the intent extra keys
	private static final String EXTRA_PREFIX = "com.syleren.enginecarsound.PlaylistManager";
	
	// Constants/strings for broadcasting playlist status
	
	public static final String ACTION_LOAD = TAG + ".action.LOAD";
	public static final String ACTION_EXPAND = TAG + ".action.EXPAND";
	public static final String ACTION_CANCEL = TAG + ".action.CANCEL";
	public static final String ACTION_SAVE = TAG + ".action.SAVE";
	
	public static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
	
	public static final String BCAST_PLAYLIST_LOADED = TAG + ".broadcast.PLAYLIST_LOADED";
	public static final String BCAST_PLAYLIST_NOT_LOADED = TAG + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String BCAST_PLAYLIST_EXPANDED = TAG + ".broadcast.PLAYLIST_EXPANDED";
	public static final String BCAST_PLAYLIST_SAVED = TAG + ".broadcast.PLAYLIST_SAVED";
	public static final String BCAST_PLAYLIST_ERROR = TAG + ".broadcast.ERROR";
	
	// Broadcast the relevant error status or exception
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BCAST_PLAYLIST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);
	}
}
