package com.garravel.characters;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's status from its SHOUTcast server: the "7.html" page beside the stream, whose body is
 * "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title".
 */
public class StreamInfoTask extends TrackInfoTask<String, StreamInfo> {

	/** The stream's URL is not an http(s) URL. */
	public static final int ERROR_BAD_URL = -1;
	/** The server could not be reached or read. */
	public static final int ERROR_NO_CONNECTION = -2;
	/** The server's answer is not a SHOUTcast status page. */
	public static final int ERROR_NOT_STATUS = -3;

	private static final Pattern BODY = Pattern.compile("<body>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private final LoaderListener.LoadCallback listener;
	private String url;
	private int error;

	public StreamInfoTask(LoaderListener.LoadCallback listener) {
		this.listener = listener;
	}

	@Override
	protected StreamInfo doInBackground(String... urls) {
		// Only the first URL is used.
		url = urls[0];
		URL page;
		try {
			URL stream = new URL(url);
			if (!"http".equals(stream.getProtocol()) && !"https".equals(stream.getProtocol())) {
				throw new MalformedURLException(url);
			}
			page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
		} catch (MalformedURLException e) {
			return fail(ERROR_BAD_URL);
		}
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) page.openConnection();
			// SHOUTcast serves its status page to browsers, and the stream itself to anyone else
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			// 15000 ms each for connecting and reading, so an unreachable server ends in
			// ERROR_NO_CONNECTION.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				// A non-200 status is passed on as the code itself; it is positive, so it never
				// equals an ERROR_* value.
				return fail(code);
			}
			StreamInfo info = parse(read(connection.getInputStream()));
			return info != null ? info : fail(ERROR_NOT_STATUS);
		} catch (IOException e) {
			return fail(ERROR_NO_CONNECTION);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(StreamInfo info) {
		// 0 means success. The listener hears onError, then always onLoaded, on the main thread.
		if (error != 0) {
			listener.onError(url, error);
		}
		listener.onLoaded(info);
	}

	private StreamInfo fail(int code) {
		error = code;
		// A failure still yields the shared empty instance, never null.
		return StreamInfo.empty();
	}

	/** The status in a 7.html page, or null if the page is not one. */
	static StreamInfo parse(String page) {
		Matcher body = BODY.matcher(page);
		if (!body.find()) {
			return null;
		}
		// The limit of 7 keeps commas inside the title. Example: "5,1,10,100,4,128,Artist, Song"
		// gives bitrate 128 and the title "Artist, Song".
		String[] values = body.group(1).trim().split(",", 7);
		if (values.length < 7) {
			return null;
		}
		// The title is not trimmed; the six numbers are.
		StreamInfo info = new StreamInfo(values[6]);
		try {
			info.currentListeners = Integer.parseInt(values[0].trim());
			info.status = Integer.parseInt(values[1].trim());
			info.peakListeners = Integer.parseInt(values[2].trim());
			info.maxListeners = Integer.parseInt(values[3].trim());
			info.uniqueListeners = Integer.parseInt(values[4].trim());
			info.bitrate = Integer.parseInt(values[5].trim());
		} catch (NumberFormatException e) {
			return null;
		}
		return info;
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) >= 0; ) {
				out.write(buffer, 0, n);
			}
			// The body is decoded as UTF-8 whatever charset the server declares.
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
