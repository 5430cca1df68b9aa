package com.belletix.laguwajibnasionalindonesia;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths off the main thread and reports whether all went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface FileDeleteCallback {
		void onResult(boolean success);
	}

	private final FileDeleteCallback callback;

	public FileDeleteTask(FileDeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean success = true;
		for (String path : paths) {
			File file = new File(path);
			if (file.exists() && !file.delete()) success = false;
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		if (callback != null) callback.onResult(success);
	}
}
