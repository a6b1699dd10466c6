package com.garravel.characters;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files in the background, then tells its completion on the main thread whether all are gone. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface DeleteCompletion {
		void onComplete(boolean success);
	}

	private final DeleteCompletion completion;

	public FileDeleteTask(DeleteCompletion completion) {
		this.completion = completion;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean success = true;
		for (String path : paths) {
			File file = new File(path);
			success &= file.delete() || !file.exists();
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		if (completion != null) {
			completion.onComplete(success);
		}
	}
}
