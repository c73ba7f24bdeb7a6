package com.syleren.enginecarsound;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The in-memory audio cache, keyed by URI. It travels as a Parcelable to AudioCacheSaver and
 * back from AudioCacheLoader, which keep it in a file through writeTo and readFrom. The
 * listener is not carried along: whoever receives a map attaches its own.
 */
public class AudioCacheMap implements CacheStore, Parcelable
{
	public static final AudioCacheMap DEFAULT_CACHE = new AudioCacheMap();
	
	/** Appended to a copy's path while it is being downloaded. */
	static final String TEMP_SUFFIX = ".part";
	private static final int FILE_VERSION = 1;
	
	private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
	private volatile CacheListener listener;
	
	public AudioCacheMap()
	{
	}
	
	@Override
	public String getCacheDirectory()
	{
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.syleren.enginecarsound/cache").getPath();
	}
	
	/** A copy of the URI's entry, or an empty one when the URI is unknown. */
	@Override
	public synchronized CacheItem getItem(String fromUri)
	{
		CacheItem copy = CacheItem.empty();
		CacheItem item = items.get(fromUri);
		if (item != null)
		{
			copy.path = item.path;
			copy.progress = item.progress;
			copy.available = item.available;
			copy.status = item.status;
		}
		return copy;
	}
	
	@Override
	public synchronized boolean contains(String fromUri)
	{
		return items.containsKey(fromUri);
	}
	
	@Override
	public synchronized boolean isCached(String fromUri)
	{
		CacheItem item = items.get(fromUri);
		return item != null && item.available;
	}
	
	@Override
	public synchronized void setAvailable(String fromUri, boolean isAvailable)
	{
		itemFor(fromUri).available = isAvailable;
	}
	
	@Override
	public synchronized void setProgress(String fromUri, int progress)
	{
		itemFor(fromUri).progress = progress;
	}
	
	@Override
	public synchronized CacheItem.Status getStatus(String fromUri)
	{
		CacheItem item = items.get(fromUri);
		return item != null ? item.status : CacheItem.Status.NONE;
	}
	
	@Override
	public void setStatus(String fromUri, CacheItem.Status status)
	{
		CacheItem.Status old;
		synchronized (this)
		{
			CacheItem item = itemFor(fromUri);
			old = item.status;
			item.status = status;
		}
		notifyChange(fromUri, old, status);
	}
	
	@Override
	public void setStatusWithProgress(String fromUri, int progress, CacheItem.Status status)
	{
		CacheItem.Status old;
		synchronized (this)
		{
			CacheItem item = itemFor(fromUri);
			old = item.status;
			item.status = status;
			item.progress = progress;
		}
		notifyChange(fromUri, old, status);
	}
	
	@Override
	public synchronized void setPath(String fromUri, String path)
	{
		itemFor(fromUri).path = path != null ? path : "";
	}
	
	@Override
	public synchronized String getPath(String fromUri)
	{
		CacheItem item = items.get(fromUri);
		return item != null ? item.path : "";
	}
	
	@Override
	public String getTempPath(String fromUri)
	{
		String path = getPath(fromUri);
		return tempPathFor(path.length() > 0 ? path : createPath(fromUri));
	}
	
	static String tempPathFor(String path)
	{
		return path + TEMP_SUFFIX;
	}
	
	/**
	 * The SHA-1 of the URI in hex, plus the extension of the URI's last path segment when it
	 * has a short alphanumeric one, so the same URI always maps to the same file.
	 */
	@Override
	public String createPath(String fromUri)
	{
		String extension = "";
		String segment = Uri.parse(fromUri).getLastPathSegment();
		int dot = segment != null ? segment.lastIndexOf('.') : -1;
		if (dot >= 0 && segment.length() - dot <= 6 && segment.substring(dot + 1).matches("[A-Za-z0-9]+"))
		{
			extension = segment.substring(dot).toLowerCase();
		}
		StringBuilder name = new StringBuilder();
		try
		{
			for (byte b : MessageDigest.getInstance("SHA-1").digest(fromUri.getBytes(StandardCharsets.UTF_8)))
			{
				name.append(String.format("%02x", b));
			}
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
		return new File(getCacheDirectory(), name + extension).getPath();
	}
	
	@Override
	public void setListener(CacheListener listener)
	{
		this.listener = listener;
	}
	
	/** Called with the map's lock held; adds the entry for an unknown URI. */
	private CacheItem itemFor(String fromUri)
	{
		CacheItem item = items.get(fromUri);
		if (item == null)
		{
			item = CacheItem.empty();
			items.put(fromUri, item);
		}
		return item;
	}
	
	private void notifyChange(String fromUri, CacheItem.Status old, CacheItem.Status status)
	{
		CacheListener l = listener;
		if (l != null && old != status) l.onStatusChanged(fromUri, status);
	}
	
	synchronized void writeTo(DataOutputStream out) throws IOException
	{
		out.writeInt(FILE_VERSION);
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> e : items.entrySet())
		{
			CacheItem item = e.getValue();
			out.writeUTF(e.getKey());
			out.writeUTF(item.path);
			out.writeInt(item.progress);
			out.writeBoolean(item.available);
			out.writeUTF(item.status.name());
		}
	}
	
	/**
	 * Reads what writeTo wrote. A download that was running when the map was written did not
	 * finish, so its entry comes back QUEUED, ready for the next sync pass to resume it.
	 */
	static AudioCacheMap readFrom(DataInputStream in) throws IOException
	{
		int version = in.readInt();
		if (version != FILE_VERSION) throw new IOException("Unknown cache file version " + version);
		AudioCacheMap map = new AudioCacheMap();
		for (int count = in.readInt(); count > 0; count--)
		{
			CacheItem item = map.itemFor(in.readUTF());
			item.path = in.readUTF();
			item.progress = in.readInt();
			item.available = in.readBoolean();
			try
			{
				item.status = CacheItem.Status.valueOf(in.readUTF());
			}
			catch (IllegalArgumentException e)
			{
				throw new IOException(e.getMessage());
			}
			if (item.status == CacheItem.Status.DOWNLOADING) item.status = CacheItem.Status.QUEUED;
		}
		return map;
	}
	
	@Override
	public int describeContents()
	{
		return 0;
	}
	
	@Override
	public synchronized void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(items.size());
		for (Map.Entry<String, CacheItem> e : items.entrySet())
		{
			CacheItem item = e.getValue();
			dest.writeString(e.getKey());
			dest.writeString(item.path);
			dest.writeInt(item.progress);
			dest.writeInt(item.available ? 1 : 0);
			dest.writeString(item.status.name());
		}
	}
	
	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>()
	{
		@Override
		public AudioCacheMap createFromParcel(Parcel source)
		{
			AudioCacheMap map = new AudioCacheMap();
			for (int count = source.readInt(); count > 0; count--)
			{
				CacheItem item = map.itemFor(source.readString());
				item.path = source.readString();
				item.progress = source.readInt();
				item.available = source.readInt() != 0;
				item.status = CacheItem.Status.valueOf(source.readString());
			}
			return map;
		}
		
		@Override
		public AudioCacheMap[] newArray(int size)
		{
			return new AudioCacheMap[size];
		}
	};
}
