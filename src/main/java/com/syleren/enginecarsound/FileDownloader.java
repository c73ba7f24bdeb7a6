package com.syleren.enginecarsound;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads EXTRA_FROM_URI to EXTRA_TO_PATH, one intent at a time, through a temp file that is
 * renamed to the path once complete. Sends DOWNLOADING when a download starts, then DOWNLOADED,
 * CANCELLED or ERROR. ACTION_CANCEL stops the running download of its EXTRA_FROM_URI.
 */
public class FileDownloader extends IntentService
{
	private static final String TAG = "com.syleren.enginecarsound.FileDownloader";
	public static final String ACTION_CANCEL = TAG + ".action.CANCEL";
	public static final String BROADCAST_DOWNLOADING = TAG + ".broadcast.DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED = TAG + ".broadcast.DOWNLOADED";
	public static final String BROADCAST_CANCELLED = TAG + ".broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = TAG + ".broadcast.ERROR";
	public static final String EXTRA_FROM_URI = "com.syleren.enginecarsound.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.syleren.enginecarsound.extra.TO_PATH";
	public static final String EXTRA_ACCEPT_HEADER = "com.syleren.enginecarsound.extra.ACCEPT_HEADER";
	public static final String EXTRA_AUTOPLAY = "com.syleren.enginecarsound.extra.AUTOPLAY";
	public static final String EXTRA_OVERWRITE = "com.syleren.enginecarsound.extra.OVERWRITE";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.syleren.enginecarsound.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_ERROR_MESSAGE = "com.syleren.enginecarsound.extra.ERROR_MESSAGE";
	
	private static final int TIMEOUT_MS = 30000;
	
	/** The URI being downloaded on the worker thread, null between downloads. */
	private volatile String runningUri;
	private volatile HttpURLConnection connection;
	private volatile boolean cancelled;
	
	public FileDownloader()
	{
		super("FileDownloader");
	}
	
	/**
	 * Runs on the main thread as soon as an intent arrives, so CANCEL reaches a download that is
	 * already running: the worker stops at its next read, and closing the connection ends a
	 * wait on a server that has stopped sending.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			if (fromUri != null && fromUri.equals(runningUri))
			{
				cancelled = true;
				final HttpURLConnection c = connection;
				// disconnect closes the socket the worker waits on; it can itself wait for a read
				// in progress, so it runs on a thread of its own.
				if (c != null) new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						c.disconnect();
					}
				}, "FileDownloader cancel").start();
			}
		}
		// CANCEL is still queued like any intent; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null || ACTION_CANCEL.equals(intent.getAction())) return;
		String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0)
		{
			broadcast(BROADCAST_ERROR, intent, getString(R.string.download_missing_uri));
			return;
		}
		
		File target = new File(toPath);
		// Without OVERWRITE a copy already at the path is kept and counts as downloaded.
		if (target.exists() && !intent.getBooleanExtra(EXTRA_OVERWRITE, false))
		{
			broadcast(BROADCAST_DOWNLOADED, intent, null);
			return;
		}
		
		File temp = new File(AudioCacheMap.tempPathFor(toPath));
		cancelled = false;
		runningUri = fromUri;
		broadcast(BROADCAST_DOWNLOADING, intent, null);
		try
		{
			String refused = download(fromUri, intent, temp);
			if (refused != null)
			{
				temp.delete();
				broadcast(BROADCAST_ERROR, intent, refused);
			}
			else if (cancelled)
			{
				temp.delete();
				broadcast(BROADCAST_CANCELLED, intent, null);
			}
			else
			{
				if ((target.exists() && !target.delete()) || !temp.renameTo(target))
				{
					throw new IOException("cannot move " + temp + " to " + target);
				}
				broadcast(BROADCAST_DOWNLOADED, intent, null);
			}
		}
		catch (IOException e)
		{
			temp.delete();
			if (cancelled) broadcast(BROADCAST_CANCELLED, intent, null);
			else broadcast(BROADCAST_ERROR, intent, getString(R.string.download_failed, fromUri, e.getMessage()));
		}
		finally
		{
			runningUri = null;
			connection = null;
		}
	}
	
	/**
	 * Writes the URI's body to temp. Returns the message of a refusal (an HTTP error or an
	 * unacceptable Content-Type), or null when the body was read or the download cancelled.
	 */
	private String download(String fromUri, Intent intent, File temp) throws IOException
	{
		HttpURLConnection c = (HttpURLConnection) new URL(fromUri).openConnection();
		connection = c;
		if (cancelled) return null;
		try
		{
			c.setConnectTimeout(TIMEOUT_MS);
			c.setReadTimeout(TIMEOUT_MS);
			String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
			if (accept != null && accept.length() > 0) c.setRequestProperty("Accept", accept);
			
			int code = c.getResponseCode();
			if (code < 200 || code >= 300)
			{
				return getString(R.string.download_http_error, fromUri, code);
			}
			String mimeType = c.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
			if (mimeType != null && unacceptable != null)
			{
				mimeType = mimeType.split(";")[0].trim().toLowerCase(Locale.US);
				for (String refused : unacceptable)
				{
					if (mimeType.equalsIgnoreCase(refused)) return getString(R.string.download_refused, fromUri, mimeType);
				}
			}
			
			File dir = temp.getParentFile();
			if (dir != null) dir.mkdirs();
			InputStream in = c.getInputStream();
			try
			{
				OutputStream out = new FileOutputStream(temp);
				try
				{
					byte[] buffer = new byte[8192];
					int n;
					while (!cancelled && (n = in.read(buffer)) != -1) out.write(buffer, 0, n);
				}
				finally
				{
					out.close();
				}
			}
			finally
			{
				in.close();
			}
			return null;
		}
		finally
		{
			c.disconnect();
		}
	}
	
	/** Sends action with the intent's URI, path and autoplay flag, plus message when given. */
	private void broadcast(String action, Intent intent, String message)
	{
		Intent i = new Intent(action);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// AudioCacheService listens with a receiver that is not exported.
		i.setPackage(getPackageName());
		i.putExtra(EXTRA_FROM_URI, intent.getStringExtra(EXTRA_FROM_URI));
		i.putExtra(EXTRA_TO_PATH, intent.getStringExtra(EXTRA_TO_PATH));
		i.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
		if (message != null) i.putExtra(EXTRA_ERROR_MESSAGE, message);
		sendBroadcast(i);
	}
}
