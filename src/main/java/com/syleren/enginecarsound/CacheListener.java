package com.syleren.enginecarsound;

/** Hears each change of an entry's status; fileName is the entry's URI. */
public interface CacheListener
{
	void onStatusChanged(String fileName, CacheItem.Status status);
}
