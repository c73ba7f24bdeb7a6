package com.syleren.enginecarsound;

/**
 * One entry of the audio cache. Only AudioCacheMap changes it, under the map's lock.
 */
public final class CacheItem
{
	public enum Status
	{
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
	}
	
	String path = "";
	int progress;
	/** The copy at path was downloaded and is still usable. */
	boolean available;
	Status status = Status.NONE;
	
	/** A fresh entry: no path, no progress, not downloaded, status NONE. */
	public static CacheItem empty()
	{
		return new CacheItem();
	}
	
	public boolean isDownloaded()
	{
		return available;
	}
	
	public Status getStatus()
	{
		return status;
	}
}
