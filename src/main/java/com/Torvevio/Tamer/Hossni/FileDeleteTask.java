package com.Torvevio.Tamer.Hossni;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a cached file off the main thread and reports the result to its callback.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	private final FileDeleteCallback callback;

	FileDeleteTask(FileDeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		File f = new File(paths[0]);
		// A file that is already gone counts as deleted, so a repeated delete of the same path
		// still succeeds.
		return f.delete() || ! f.exists();
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		callback.onResult(deleted);
	}
}
