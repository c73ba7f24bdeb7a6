package com.syleren.enginecarsound;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the AudioCacheMap kept by AudioCacheSaver in the app's private file named in
 * EXTRA_FILENAME and answers with LOADED (the map in EXTRA_AUDIO_CACHE), CANCELLED or ERROR.
 * A file not written yet loads as an empty cache.
 */
public class AudioCacheLoader extends IntentService
{
	private static final String TAG = "com.syleren.enginecarsound.AudioCacheLoader";
	public static final String BROADCAST_LOADED = TAG + ".broadcast.LOADED";
	public static final String BROADCAST_CANCELLED = TAG + ".broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = TAG + ".broadcast.ERROR";
	
	/** Set when the service is destroyed while a load runs; that load is then dropped. */
	private volatile boolean cancelled;
	
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}
	
	@Override
	public void onDestroy()
	{
		cancelled = true;
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null) return;
		String fileName = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
		if (fileName == null || fileName.length() == 0)
		{
			broadcast(BROADCAST_ERROR, fileName, null);
			return;
		}
		
		File file = getFileStreamPath(fileName);
		AudioCacheMap cache;
		if (!file.exists())
		{
			cache = new AudioCacheMap();
		}
		else
		{
			try
			{
				DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
				try
				{
					cache = AudioCacheMap.readFrom(in);
				}
				finally
				{
					in.close();
				}
			}
			catch (IOException e)
			{
				broadcast(BROADCAST_ERROR, fileName, null);
				return;
			}
		}
		
		if (cancelled) broadcast(BROADCAST_CANCELLED, fileName, null);
		else broadcast(BROADCAST_LOADED, fileName, cache);
	}
	
	private void broadcast(String action, String fileName, AudioCacheMap cache)
	{
		Intent i = new Intent(action);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// AudioCacheService listens with a receiver that is not exported.
		i.setPackage(getPackageName());
		i.putExtra(AudioCacheSaver.EXTRA_FILENAME, fileName);
		if (cache != null) i.putExtra(AudioCacheSaver.EXTRA_AUDIO_CACHE, cache);
		sendBroadcast(i);
	}
}
