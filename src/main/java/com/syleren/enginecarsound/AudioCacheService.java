/*
 * Keeps an in-memory audio cache map that records, for each source URI, a status, a local path and
 * availability, and runs three worker services around it: a downloader, a saver that writes the
 * map to a file, and a loader that reads one back. Requests arrive through onStartCommand or
 * through direct calls from clients bound via ServiceBinder, and each one starts the matching
 * worker with an intent. Worker results come back as broadcasts that three inner receivers catch.
 * The receivers update the map and re-broadcast them under AudioCache action names. Switching
 * files is ordered: the loaded map is saved first, and the requested file is loaded only when that
 * save ends.
 */
package com.syleren.enginecarsound;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.syleren.enginecarsound.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheStore by forwarding every store call to the current map, so bound clients read
 * and write the same state the receivers update.
 */
public class AudioCacheService extends Service implements CacheStore
{
	/**
	 * Replaced as a whole when the loader delivers a map, and set to null in onDestroy, which is
	 * why every forwarding method checks it for null.
	 */
	private CacheStore cache = new AudioCacheMap();
	/**
	 * The single client listener. The map never holds it directly; it holds a wrapper that
	 * broadcasts each change and then calls this field.
	 */
	private CacheListener listener;
	private final Handler handler = new Handler();

	private AudioCacheSaverReceiver saveReceiver;
	private AudioCacheLoaderReceiver loadReceiver;
	private FileDownloaderReceiver downloadReceiver;
	/**
	 * saving/savingFileName mark the save in flight. Saver results whose file name differs from
	 * savingFileName are ignored.
	 */
	private boolean saving;
	private String savingFileName;
	/**
	 * loading/loadingFileName play the same role for the load in flight.
	 */
	private boolean loading;
	private String loadingFileName;
	/**
	 * Empty until a load succeeds. After that, selectFile compares requests against it and
	 * onDestroy saves the map under it.
	 */
	private String loadedFileName = "";
	/**
	 * The file to load once the current save finishes. Empty means nothing is waiting.
	 */
	private String pendingFileName = "";
	
	@Override
	public void onCreate()
	{
		// The field initializer already made a map; this replaces it when it is null or is the
		// same object as AudioCacheMap.DEFAULT_CACHE, so the service never edits that shared
		// instance.
		if (cache == null || cache == AudioCacheMap.DEFAULT_CACHE)
		{
			cache = new AudioCacheMap();
		}
		
		// Every status change in the map becomes a STATUS_CHANGE broadcast and also reaches the
		// client listener. The loader receiver must attach the same wrapper to each newly loaded
		// map.
		cache.setListener(new CacheListener()
		{
			@Override
			public final void onStatusChanged(String fileName, Status status)
			{
				broadcastStatusChange(fileName, status);
				if (listener != null) listener.onStatusChanged(fileName, status);
			}
		});
		
		// Registration happens only while the field is null, and onDestroy unregisters and nulls
		// it, so each receiver is registered at most once per service life.
		if (downloadReceiver == null)
		{
			IntentFilter downloadFilter = new IntentFilter("com.syleren.enginecarsound.FileDownloader.broadcast.DOWNLOADED");
			downloadFilter.addAction("com.syleren.enginecarsound.FileDownloader.broadcast.DOWNLOADING");
			downloadFilter.addAction("com.syleren.enginecarsound.FileDownloader.broadcast.CANCELLED");
			downloadFilter.addAction("com.syleren.enginecarsound.FileDownloader.broadcast.ERROR");
			downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloadReceiver = new FileDownloaderReceiver();
			if (downloadReceiver != null) registerAppReceiver(downloadReceiver, downloadFilter);
		}
		
		// Listens for the three outcomes a save can end with.
		if (saveReceiver == null)
		{
			IntentFilter saveFilter = new IntentFilter("com.syleren.enginecarsound.AudioCacheSaver.broadcast.SAVED");
			saveFilter.addAction("com.syleren.enginecarsound.AudioCacheSaver.broadcast.CANCELLED");
			saveFilter.addAction("com.syleren.enginecarsound.AudioCacheSaver.broadcast.ERROR");
			saveFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saveReceiver = new AudioCacheSaverReceiver();
			if (saveReceiver != null)
			{
				registerAppReceiver(saveReceiver, saveFilter);
				// A freshly registered save receiver starts with no save in flight.
				saving = false;
				savingFileName = "";
			}
		}
		
		// Listens for the three outcomes a load can end with.
		if (loadReceiver == null)
		{
			IntentFilter loadFilter = new IntentFilter("com.syleren.enginecarsound.AudioCacheLoader.broadcast.LOADED");
			loadFilter.addAction("com.syleren.enginecarsound.AudioCacheLoader.broadcast.CANCELLED");
			loadFilter.addAction("com.syleren.enginecarsound.AudioCacheLoader.broadcast.ERROR");
			loadFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loadReceiver = new AudioCacheLoaderReceiver();
			if (loadReceiver != null)
			{
				registerAppReceiver(loadReceiver, loadFilter);
				loading = false;
				loadingFileName = "";
			}
		}
	}
	
	/**
	 * From API 33 (TIRAMISU) a runtime-registered receiver must declare whether other apps may
	 * reach it. RECEIVER_NOT_EXPORTED limits it to this app's broadcasts; older versions have no
	 * such flag, so the two-argument form is used.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else
		{
			registerReceiver(receiver, filter);
		}
	}
	
	/**
	 * Maps downloader events onto the cache. Each branch acts only when the URI is non-empty and
	 * already an entry in the map, so events for unknown URIs change nothing.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
	    {
	        String action = intent.getAction();
	        
	        if ("com.syleren.enginecarsound.FileDownloader.broadcast.DOWNLOADING".equals(action))
	        {
	            String fromUri = intent.getStringExtra("com.syleren.enginecarsound.extra.FROM_URI");
	            if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri))
	            {
	                String path = intent.getStringExtra("com.syleren.enginecarsound.extra.TO_PATH");
	                // The map is updated before the AudioCache DOWNLOADING broadcast goes out, so
	                // a receiver reacting to it reads the new status.
	                cache.setStatus(fromUri, Status.DOWNLOADING);
	                broadcastDownloading(fromUri, path);
	            }
	        }
	        
	        if ("com.syleren.enginecarsound.FileDownloader.broadcast.DOWNLOADED".equals(action))
	        {
	            String fromUri = intent.getStringExtra("com.syleren.enginecarsound.extra.FROM_URI");
	            
	            if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri))
	            {
	                String path = intent.getStringExtra("com.syleren.enginecarsound.extra.TO_PATH");
	                // Availability is set before the DOWNLOADED status, so anything reacting to
	                // the status change finds the item already available.
	                cache.setAvailable(fromUri, true);
	                cache.setStatus(fromUri, Status.DOWNLOADED);
	                // The autoplay flag given to downloadFile travels through the downloader and
	                // is handed back here, defaulting to false.
	                boolean autoplay = intent.getBooleanExtra("com.syleren.enginecarsound.extra.AUTOPLAY", false);
	                broadcastDownloaded(fromUri, path, autoplay);
	            }
	        }
	        else if ("com.syleren.enginecarsound.FileDownloader.broadcast.CANCELLED".equals(action))
	        {
	            String fromUri = intent.getStringExtra("com.syleren.enginecarsound.extra.FROM_URI");
	            
	            if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri))
	            cache.setStatus(fromUri, Status.CANCELLED);
	        }
	        else if ("com.syleren.enginecarsound.FileDownloader.broadcast.ERROR".equals(action))
	        {
	            String fromUri = intent.getStringExtra("com.syleren.enginecarsound.extra.FROM_URI");
	            
	            if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri))
	            {
	                cache.setStatus(fromUri, Status.ERROR);
	                String errMsg = intent.getStringExtra("com.syleren.enginecarsound.extra.ERROR_MESSAGE");
	                // A message from the downloader is forwarded with the URI. Without one, a
	                // generic ERROR with an empty FILE extra is sent instead.
	                if (errMsg != null && errMsg.length() > 0)
	                {
	                    broadcastErrorMessage(fromUri, errMsg);
	                }
	                else
	                {
	                    broadcastGenericError();
	                }
	            }
	        }
	    }
	}
	
	/**
	 * Handles the end of a save. SAVED, CANCELLED and ERROR all clear the save state and then
	 * start any pending load, so a file switch goes ahead even when the save failed or was
	 * cancelled.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
	    {
	        String action = intent.getAction();
	        
	        if ("com.syleren.enginecarsound.AudioCacheSaver.broadcast.SAVED".equals(action))
	        {
	        	String savedFileName = intent.getStringExtra("com.syleren.enginecarsound.extra.FILENAME");
	            // Example: after selectFile("b.dat") while "a.dat" is loaded, pendingFileName is
	            // "b.dat" and savingFileName is "a.dat". SAVED for "a.dat" passes this check,
	            // clears the save state and calls startLoad("b.dat").
	            if (savedFileName != null && savedFileName.equals(savingFileName))
	            {
	            	broadcastSaved(savedFileName);
	            	saving = false;
	    			savingFileName = "";
	    			if (pendingFileName != null && pendingFileName.length() > 0)
	    			{
	    				startLoad(pendingFileName);
	    				// Cleared after startLoad, which already clears it when the names match.
	    				// This also covers the case where startLoad declines because that file is
	    				// already loading.
	    				pendingFileName = "";
	    			}
	            }
	        }
	        else if ("com.syleren.enginecarsound.AudioCacheSaver.broadcast.CANCELLED".equals(action))
	        {
	            String savedFileName = intent.getStringExtra("com.syleren.enginecarsound.extra.FILENAME");
	            if (savedFileName != null && savedFileName.equals(savingFileName))
	            {
	            	broadcastCancelled(savedFileName);
	            	saving = false;
	    			savingFileName = "";
	    			if (pendingFileName != null && pendingFileName.length() > 0)
	    			{
	    				startLoad(pendingFileName);
	    				pendingFileName = "";
	    			}
	            }
	        }
	        else if ("com.syleren.enginecarsound.AudioCacheSaver.broadcast.ERROR".equals(action))
	        {
	            String savedFileName = intent.getStringExtra("com.syleren.enginecarsound.extra.FILENAME");
	            if (savedFileName != null && savedFileName.equals(savingFileName))
	            {
	            	broadcastGenericError();
	            	saving = false;
	    			savingFileName = "";
	    			if (pendingFileName != null && pendingFileName.length() > 0)
	    			{
	    				startLoad(pendingFileName);
	    				pendingFileName = "";
	    			}
	            }
	        }
	    }
	}
	
	/**
	 * Handles the end of a load. Only results for loadingFileName count, and on success the
	 * parcelled map replaces the current one entirely.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
	    {
	        String action = intent.getAction();
	        
	        if ("com.syleren.enginecarsound.AudioCacheLoader.broadcast.LOADED".equals(action))
	        {
	        	String fileName = intent.getStringExtra("com.syleren.enginecarsound.extra.FILENAME");
	            if (fileName != null && fileName.equals(loadingFileName))
	            {
	            	// Recording the loaded name here is what onDestroy and selectFile later rely
	            	// on.
	            	loadedFileName = fileName;
	            	// The new map arrives from the parcel without the service's wrapper listener,
	            	// hence the reattachment below.
	            	cache = (AudioCacheMap) intent.getParcelableExtra("com.syleren.enginecarsound.extra.AUDIO_CACHE");
	            	if (fileName.equals(pendingFileName))
	    			{
	            		pendingFileName = "";
	    			}
	            	cache.setListener(new CacheListener()
	        		{
	        			@Override
	        			public final void onStatusChanged(String fileName, Status status)
	        			{
	        				broadcastStatusChange(fileName, status);
	        				if (listener != null) listener.onStatusChanged(fileName, status);
	        			}
	        		});
	            	// Sent only after the listener is attached, so a client reacting to LOADED
	            	// sees later status changes.
	            	broadcastLoaded(fileName);
	            	loading = false;
	    			loadingFileName = "";
	            }
	        }
	        else if ("com.syleren.enginecarsound.AudioCacheLoader.broadcast.CANCELLED".equals(action))
	        {
	            String fileName = intent.getStringExtra("com.syleren.enginecarsound.extra.FILENAME");
	            if (fileName != null && fileName.equals(loadingFileName))
	            {
	            	broadcastCancelled(fileName);
	            	loading = false;
	    			loadingFileName = "";
	            }
	        }
	        else if ("com.syleren.enginecarsound.AudioCacheLoader.broadcast.ERROR".equals(action))
	        {
	            String fileName = intent.getStringExtra("com.syleren.enginecarsound.extra.FILENAME");
	            if (fileName != null && fileName.equals(loadingFileName))
	            {
	            	broadcastGenericError();
	            	loading = false;
	    			loadingFileName = "";
	            }
	        }
	    }
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		if (action.equals("com.syleren.enginecarsound.AudioCache.action.START"))
		{
			
		}
		else if (action.equals("com.syleren.enginecarsound.AudioCache.action.SAVE_CACHE"))
		{
			String fileName = intent.getStringExtra("com.syleren.enginecarsound.extra.FILENAME");
			if (fileName == null || fileName.length() == 0)
			{
				fileName = "com.syleren.enginecarsound_cache.dat";
			}
			startSave(fileName);
		}
		else if (action.equals("com.syleren.enginecarsound.AudioCache.action.LOAD_CACHE"))
		{
			String fileName = intent.getStringExtra("com.syleren.enginecarsound.extra.FILENAME");
			if (fileName == null || fileName.length() == 0)
			{
				fileName = "com.syleren.enginecarsound_cache.dat";
			}
			startLoad(fileName);
		}
		else if (action.equals("com.syleren.enginecarsound.AudioCache.action.SET_ITEM"))
		{
			
		}
		else if (action.equals("com.syleren.enginecarsound.AudioCache.action.DOWNLOAD"))
		{
			String fromUri = intent.getStringExtra("com.syleren.enginecarsound.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.syleren.enginecarsound.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.syleren.enginecarsound.extra.AUTOPLAY", false);
			downloadFile(fromUri, overwrite, autoplay);
		}
		else if (action.equals("com.syleren.enginecarsound.AudioCache.action.DELETE"))
		{
			String fromUri = intent.getStringExtra("com.syleren.enginecarsound.extra.FROM_URI");
			deleteCachedFile(fromUri);
		}
		
		// START_NOT_STICKY: if the system kills the service, it is not restarted just to receive a
		// null intent.
		return Service.START_NOT_STICKY;
	}
	
	/**
	 * Parcels the current map into an intent for AudioCacheSaver. A second save of the same file
	 * while one is running is refused. A save of a different file replaces savingFileName, so
	 * results for the earlier file are then ignored.
	 */
	private void startSave(final String fileName)
	{
		if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFileName))
		{
			Intent saveIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
			saveIntent.putExtra("com.syleren.enginecarsound.extra.AUDIO_CACHE", (AudioCacheMap)cache);
			saveIntent.putExtra("com.syleren.enginecarsound.extra.FILENAME", fileName);
			saving = true;
			savingFileName = fileName;
			startService(saveIntent);
		}
	}
	
	/**
	 * Starts AudioCacheLoader for the file and marks it as loading. A repeated request for the
	 * file already loading is refused.
	 */
	final void startLoad(final String fileName)
	{
		if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(loadingFileName))
		{
			Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
			loadIntent.putExtra("com.syleren.enginecarsound.extra.FILENAME", fileName);
			loading = true;
			loadingFileName = fileName;
			startService(loadIntent);
			
			// Clearing a matching pending name stops the saver receiver from starting the same
			// load again.
			if (fileName.equals(pendingFileName))
			{
				pendingFileName = "";
			}
		}
	}
	
	/**
	 * Empty name: nothing happens. No file loaded yet: load it now. A different file is loaded:
	 * remember the request and save the loaded one first, and the saver receiver starts the load
	 * afterwards. Same file: only drop any pending request.
	 */
	public final void selectFile(final String fileName)
	{
		if (fileName == null || fileName.length() <= 0) return;
		
		if (loadedFileName == null || loadedFileName.length() == 0)
		{
			startLoad(fileName);
		}
		else if (!fileName.equals(loadedFileName))
		{
			pendingFileName = fileName;
			startSave(loadedFileName);
		}
		else
		{
			pendingFileName = "";
		}
	}
	
	/**
	 * Returns true when the cached copy is reused or a download is started. Returns false for an
	 * empty URI, a null map, or no network. An entry marked cached whose file is gone falls
	 * through to a fresh download.
	 */
	public final boolean downloadFile(final String fromUri, final boolean overwrite, final boolean autoplay)
	{
		if (cache == null || fromUri == null || fromUri.length() <= 0) return false;
		
		if (!overwrite && cache.isCached(fromUri))
		{
			final String path = cache.getPath(fromUri);
			final File cacheFile = new File(path);
			if (cacheFile.exists())
			{
				// A cached copy is reported as READY with ALREADY_IN_CACHE, carrying the path and
				// autoplay flag, so clients can play it without a download.
				cache.setStatus(fromUri, Status.READY);
				
				Intent i = new Intent();
				i.setAction("com.syleren.enginecarsound.AudioCache.broadcast.ALREADY_IN_CACHE");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra("com.syleren.enginecarsound.extra.FROM_URI", fromUri);
				i.putExtra("com.syleren.enginecarsound.extra.TO_PATH", path);
				i.putExtra("com.syleren.enginecarsound.extra.AUTOPLAY", autoplay);
				sendBroadcast(i);
				return true;
			}
		}
		
		if (NetworkChecker.isAvailable())
		{
			cache.setStatus(fromUri, Status.QUEUED);
			File cacheDir = new File(cache.getCacheDirectory());
			// mkdirs makes sure the cache directory exists before the downloader writes into it.
			cacheDir.mkdirs();
			String path = cache.createPath(fromUri);
			// The new path is stored before the intent is built, so getPath below returns it and
			// later receiver events see the same path.
			cache.setPath(fromUri, path);
			
			Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);
			downloadIntent.putExtra("com.syleren.enginecarsound.extra.FROM_URI", fromUri);
			downloadIntent.putExtra("com.syleren.enginecarsound.extra.TO_PATH", cache.getPath(fromUri));
			downloadIntent.putExtra("com.syleren.enginecarsound.extra.ACCEPT_HEADER", "audio/*");
			downloadIntent.putExtra("com.syleren.enginecarsound.extra.AUTOPLAY", autoplay);
			// The caller's overwrite flag only decides whether the cached copy is reused; the
			// downloader is always sent false.
			downloadIntent.putExtra("com.syleren.enginecarsound.extra.OVERWRITE", false);
			ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
			unacceptableMimeTypes.add("text/html");
			downloadIntent.putStringArrayListExtra("com.syleren.enginecarsound.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes); 
			startService(downloadIntent);
			
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Only a download in DOWNLOADING state gets a CANCEL intent to FileDownloader; its CANCELLED
	 * broadcast later sets the status. QUEUED and every other status are left as they are.
	 */
	public final void cancelDownload(final String fromUri)
	{
		if (cache == null || fromUri == null || fromUri.length() <= 0) return;
		final Status status = cache.getStatus(fromUri);
		
		if (status == Status.QUEUED)
		{
			// queued downloads are left as they are
		}
		else if (status == Status.DOWNLOADING)
		{
			Intent cancelIntent = new Intent("com.syleren.enginecarsound.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
			cancelIntent.putExtra("com.syleren.enginecarsound.extra.FROM_URI", fromUri);
			startService(cancelIntent);
		}
	}
	
	/**
	 * Returns false for an empty URI, a null map, no network, or an entry not cached. An empty
	 * stored path returns true and changes nothing.
	 */
	public final boolean deleteCachedFile(final String fromUri)
	{
		if (cache == null || fromUri == null || fromUri.length() <= 0 || !NetworkChecker.isAvailable() || !cache.isCached(fromUri)) return false;
		
		final String path = cache.getPath(fromUri);
		if (path == null || path.length() <= 0) return true;
		
		final File cacheFile = new File(path);
		if (cacheFile.exists())
		{
			// The map is updated only inside the callback once deletion reports success, so this
			// method returns true whether or not the callback has run yet. On failure the error
			// message includes the path.
			new FileDeleter(new FileDeleter.DeleteCallback()
			{
				@Override
				public void onComplete(boolean deleted)
				{
					if (deleted)
					{
						cache.setAvailable(fromUri, false);
						cache.setStatus(fromUri, Status.READY);
						broadcastDeleted(fromUri, path);
					}
					else
					{
						broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
					}
				}
			}).execute(path);
		}
		else
		{
			// With no file on disk, the entry is simply marked unavailable and READY.
			cache.setAvailable(fromUri, false);
			cache.setStatus(fromUri, Status.READY);
		}
		
		return true;
	}
	
	/**
	 * The CacheStore methods from here on forward to the map. Once onDestroy has set it to null,
	 * getters return "", false, Status.NONE or CacheItem.empty(), and setters do nothing.
	 */
	@Override
	public final String getCacheDirectory()
	{
		if (cache != null) return cache.getCacheDirectory();
		else return "";
	}

	@Override
	public final CacheItem getItem(String fromUri)
	{
		if (cache != null) return cache.getItem(fromUri);
		else return CacheItem.empty();
	}
	
	@Override
	public final boolean contains(String fromUri)
	{
		if (cache != null) return cache.contains(fromUri);
		else return false;
	}

	@Override
	public final boolean isCached(String fromUri)
	{
		if (cache != null) return cache.isCached(fromUri);
		else return false;
	}
	
	@Override
	public final void setAvailable(String fromUri, boolean isAvailable)
	{
		if (cache != null) cache.setAvailable(fromUri, isAvailable);
	}
	
	@Override
	public final void setProgress(String fromUri, int progress)
	{
		if (cache != null) cache.setProgress(fromUri, progress);
	}
	
	@Override
	public final Status getStatus(String fromUri)
	{
		if (cache != null) return cache.getStatus(fromUri);
		else return Status.NONE;
	}
	
	@Override
	public final void setStatus(String fromUri, Status status)
	{
		if (cache != null) cache.setStatus(fromUri, status);
	}
	
	@Override
	public final void setStatusWithProgress(String fromUri, int progress, Status status)
	{
		if (cache != null) cache.setStatusWithProgress(fromUri, progress, status);
	}
	
	@Override
	public final void setPath(String fromUri, String path)
	{
		if (cache != null) cache.setPath(fromUri, path);
	}
	
	@Override
	public final String getPath(String fromUri)
	{
		if (cache != null) return cache.getPath(fromUri);
		else return "";
	}
	
	@Override
	public final String getTempPath(String fromUri)
	{
		if (cache != null) return cache.getTempPath(fromUri);
		else return "";
	}
	
	@Override
	public final String createPath(String fromUri)
	{
		if (cache != null) return cache.createPath(fromUri);
		else return "";
	}
	
	/**
	 * Stores the client listener only; the map keeps its wrapper, which reads this field on every
	 * change.
	 */
	@Override
	public final void setListener(CacheListener listener)
	{
		this.listener = listener;
	}
	
	/**
	 * Receivers are unregistered first and the map is then saved under loadedFileName. Because the
	 * save receiver is already gone, the outcome of this save is not handled here. startSave skips
	 * an empty name, so nothing is saved if no file was ever loaded. The save must run before
	 * cache is nulled, since it parcels the map.
	 */
	@Override
	public void onDestroy()
	{
		if (downloadReceiver != null)
		{
			unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}
		if (saveReceiver != null)
		{
			unregisterReceiver(saveReceiver);
			saveReceiver = null;
			saving = false;
			savingFileName = "";
		}
		if (loadReceiver != null)
		{
			unregisterReceiver(loadReceiver);
			loadReceiver = null;
			loading = false;
			loadingFileName = "";
		}
		startSave(loadedFileName);
		if (cache != null)
		{
			cache.setListener(null);
		}
		cache = null;
	}
	
	// A new instance of ServiceBinder is returned for each call to onBind.
	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true means that when rebinding, onRebind will be called:
		return true;
	}
	
	/**
	 * Downloader progress is re-sent under AudioCache action names, so clients register for
	 * AudioCache broadcasts only.
	 */
	final void broadcastDownloading(String fromUri, String path)
	{
		Intent i = new Intent();
		i.setAction("com.syleren.enginecarsound.AudioCache.broadcast.DOWNLOADING");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.syleren.enginecarsound.extra.FROM_URI", fromUri);
		i.putExtra("com.syleren.enginecarsound.extra.TO_PATH", path);
		sendBroadcast(i);
	}
	
	final void broadcastDownloaded(String fromUri, String path, boolean autoplay)
	{
		Intent i = new Intent();
		i.setAction("com.syleren.enginecarsound.AudioCache.broadcast.DOWNLOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.syleren.enginecarsound.extra.FROM_URI", fromUri);
		i.putExtra("com.syleren.enginecarsound.extra.TO_PATH", path);
		i.putExtra("com.syleren.enginecarsound.extra.AUTOPLAY", autoplay);
		sendBroadcast(i);
	}
	
	/**
	 * The status is sent as the string from name(), so it can be turned back with Status.valueOf.
	 * The FILE extra carries whatever key the map reported, here a URI.
	 */
	final void broadcastStatusChange(String fileName, Status status)
	{
		Intent i = new Intent();
		i.setAction("com.syleren.enginecarsound.AudioCache.broadcast.STATUS_CHANGE");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.syleren.enginecarsound.extra.STATUS", status.name());
		i.putExtra("com.syleren.enginecarsound.extra.FILE", fileName);
		sendBroadcast(i);
	}
	
	final void broadcastSaved(String fileName)
	{
		Intent i = new Intent();
		i.setAction("com.syleren.enginecarsound.AudioCache.broadcast.SAVED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.syleren.enginecarsound.extra.FILENAME", fileName);
		sendBroadcast(i);
	}
	
	final void broadcastLoaded(String fileName)
	{
		Intent i = new Intent();
		i.setAction("com.syleren.enginecarsound.AudioCache.broadcast.LOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.syleren.enginecarsound.extra.FILENAME", fileName);
		sendBroadcast(i);
	}
	
	final void broadcastCancelled(String fileName)
	{
		Intent i = new Intent();
		i.setAction("com.syleren.enginecarsound.AudioCache.broadcast.CANCELLED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.syleren.enginecarsound.extra.FILENAME", fileName);
		sendBroadcast(i);
	}
	
	final void broadcastDeleted(String fromUri, String path)
	{
		Intent i = new Intent();
		i.setAction("com.syleren.enginecarsound.AudioCache.broadcast.DELETED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.syleren.enginecarsound.extra.FROM_URI", fromUri);
		i.putExtra("com.syleren.enginecarsound.extra.TO_PATH", path);
		sendBroadcast(i);
	}
	
	/**
	 * An empty FILE extra tells receivers the error is not tied to a particular file.
	 */
	final void broadcastGenericError()
	{
		Intent i = new Intent();
		i.setAction("com.syleren.enginecarsound.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.syleren.enginecarsound.extra.FILE", "");
		sendBroadcast(i);
	}
	
	/**
	 * Same ERROR action, with the file named.
	 */
	final void broadcastError(String fileName)
	{
		Intent i = new Intent();
		i.setAction("com.syleren.enginecarsound.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.syleren.enginecarsound.extra.FILE", fileName);
		sendBroadcast(i);
	}
	
	/**
	 * Uses the same ERROR action with the URI in FILE and a readable message in ERROR_MESSAGE.
	 */
	final void broadcastErrorMessage(String fromUri, String errorMessage)
	{
		Intent i = new Intent();
		i.setAction("com.syleren.enginecarsound.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.syleren.enginecarsound.extra.ERROR_MESSAGE", errorMessage);
		i.putExtra("com.syleren.enginecarsound.extra.FILE", fromUri);
		sendBroadcast(i);
	}
}
