package com.garravel.characters;

/** Who hears from a StreamInfoTask. */
public interface LoaderListener {

	/** Told on the main thread: first of a failure, if any, then always of the status. */
	interface LoadCallback {

		/** The stream's status, or StreamInfo.empty() when it could not be read. */
		void onLoaded(StreamInfo info);

		/** The status of the stream at url could not be read; code is one of StreamInfoTask's ERROR_*, or the HTTP status. */
		void onError(String url, int code);
	}
}
