package com.garravel.characters;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/** Downloads a URL to a file, reporting progress; failures are IOExceptions with a readable message. */
public final class DownloadUtils {

	/** Told the size, then the bytes received every step and at the end; onProgress returns true to cancel. */
	public interface ProgressListener {
		int getProgressStep();

		boolean onProgress(long progressBytes);

		void setTotalBytes(long totalBytes);
	}

	/**
	 * Fetches fromUri (asking for acceptMimeTypes) into toFile. The body is written to toFile's ".tmp" file and
	 * becomes toFile only when it is complete; when the listener cancels, nothing is left.
	 */
	public static void download(String fromUri, File toFile, String acceptMimeTypes,
			Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
		File tempFile = new File(toFile.getPath() + ".tmp");
		try {
			if (acceptMimeTypes != null) {
				connection.setRequestProperty("Accept", acceptMimeTypes);
			}
			int code = connection.getResponseCode();
			if (code / 100 != 2) {
				throw new IOException("The server answered " + code + " " + connection.getResponseMessage() + " for " + fromUri);
			}
			String type = connection.getContentType();
			if (type != null && unacceptableMimeTypes != null) {
				String mimeType = type.split(";")[0].trim().toLowerCase(Locale.US);
				for (String unacceptable : unacceptableMimeTypes) {
					if (unacceptable.equalsIgnoreCase(mimeType)) {
						throw new IOException(fromUri + " is " + mimeType + ", not a track");
					}
				}
			}
			long total = connection.getContentLengthLong();
			listener.setTotalBytes(total);
			long step = listener.getProgressStep();
			long received = 0;
			long reported = 0;
			boolean cancelled = false;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(tempFile);
			try {
				byte[] buffer = new byte[16384];
				for (int n; !cancelled && (n = in.read(buffer)) >= 0; ) {
					out.write(buffer, 0, n);
					received += n;
					if (received - reported >= step) {
						reported = received;
						cancelled = listener.onProgress(received);
					}
				}
			} finally {
				out.close();
				in.close();
			}
			if (!cancelled && total >= 0 && received < total) {
				throw new IOException("The connection closed after " + received + " of " + total + " bytes of " + fromUri);
			}
			if (cancelled || (reported < received && listener.onProgress(received))) {
				tempFile.delete();
				return;
			}
			if (!tempFile.renameTo(toFile)) {
				throw new IOException("Cannot write " + toFile);
			}
		} catch (IOException e) {
			tempFile.delete();
			throw e;
		} finally {
			connection.disconnect();
		}
	}
}
