package com.syleren.enginecarsound;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread, then tells its callback on the main thread whether the
 * file was deleted.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean>
{
	public interface DeleteCallback
	{
		void onComplete(boolean deleted);
	}
	
	private final DeleteCallback callback;
	
	public FileDeleter(DeleteCallback callback)
	{
		this.callback = callback;
	}
	
	@Override
	protected Boolean doInBackground(String... paths)
	{
		return paths.length > 0 && paths[0] != null && new File(paths[0]).delete();
	}
	
	@Override
	protected void onPostExecute(Boolean deleted)
	{
		if (callback != null) callback.onComplete(deleted);
	}
}
