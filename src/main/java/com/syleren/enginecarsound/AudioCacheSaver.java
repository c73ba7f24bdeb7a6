package com.syleren.enginecarsound;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap handed in EXTRA_AUDIO_CACHE to the app's private file named in
 * EXTRA_FILENAME and answers with SAVED, CANCELLED or ERROR. The map is written to a temp file
 * that replaces the old one only when complete, so a failed save keeps the last good file.
 */
public class AudioCacheSaver extends IntentService
{
	private static final String TAG = "com.syleren.enginecarsound.AudioCacheSaver";
	public static final String BROADCAST_SAVED = TAG + ".broadcast.SAVED";
	public static final String BROADCAST_CANCELLED = TAG + ".broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = TAG + ".broadcast.ERROR";
	public static final String EXTRA_AUDIO_CACHE = "com.syleren.enginecarsound.extra.AUDIO_CACHE";
	public static final String EXTRA_FILENAME = "com.syleren.enginecarsound.extra.FILENAME";
	
	/** Set when the service is destroyed while a save runs; that save is then dropped. */
	private volatile boolean cancelled;
	
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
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
		String fileName = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap cache = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
		if (fileName == null || fileName.length() == 0 || cache == null)
		{
			broadcast(BROADCAST_ERROR, fileName);
			return;
		}
		
		File file = getFileStreamPath(fileName);
		File temp = new File(AudioCacheMap.tempPathFor(file.getPath()));
		try
		{
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
			try
			{
				cache.writeTo(out);
			}
			finally
			{
				out.close();
			}
			if (cancelled)
			{
				temp.delete();
				broadcast(BROADCAST_CANCELLED, fileName);
			}
			else if (temp.renameTo(file))
			{
				broadcast(BROADCAST_SAVED, fileName);
			}
			else
			{
				temp.delete();
				broadcast(BROADCAST_ERROR, fileName);
			}
		}
		catch (IOException e)
		{
			temp.delete();
			broadcast(BROADCAST_ERROR, fileName);
		}
	}
	
	private void broadcast(String action, String fileName)
	{
		Intent i = new Intent(action);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// AudioCacheService listens with a receiver that is not exported.
		i.setPackage(getPackageName());
		i.putExtra(EXTRA_FILENAME, fileName);
		sendBroadcast(i);
	}
}
