package com.syleren.enginecarsound;

/**
 * The audio cache index: for each remote URI, where its copy lives, how far its download got,
 * whether the copy can be used and the entry's status. Setters add the entry for a URI the
 * store does not hold yet; getters of an unknown URI give neutral values and add nothing.
 */
public interface CacheStore
{
	String getCacheDirectory();
	CacheItem getItem(String fromUri);
	boolean contains(String fromUri);
	/** True when the URI's copy was downloaded and is still marked available. */
	boolean isCached(String fromUri);
	void setAvailable(String fromUri, boolean isAvailable);
	void setProgress(String fromUri, int progress);
	CacheItem.Status getStatus(String fromUri);
	void setStatus(String fromUri, CacheItem.Status status);
	void setStatusWithProgress(String fromUri, int progress, CacheItem.Status status);
	void setPath(String fromUri, String path);
	String getPath(String fromUri);
	/** Where a download of the URI is written before it is renamed to the URI's path. */
	String getTempPath(String fromUri);
	/** A new path in the cache directory for the URI's copy; it is not stored. */
	String createPath(String fromUri);
	void setListener(CacheListener listener);
}
