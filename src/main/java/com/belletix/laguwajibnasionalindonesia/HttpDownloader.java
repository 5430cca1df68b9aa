/*
 * Downloads one URL into a file in a single blocking call: only a 200 reply with an acceptable
 * MIME type is read, in 8 KB chunks, while the listener gets the total size and periodic byte
 * counts and may cancel. The connection is always disconnected.
 */
package com.belletix.laguwajibnasionalindonesia;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URL into a file over HTTP, reporting progress to a listener that can cancel it. A
 * failed or cancelled download leaves no file behind.
 */
public final class HttpDownloader {

	public interface ProgressListener {
		/** Bytes to receive between two progress reports. */
		int getUpdateThreshold();

		void setTotalBytes(long totalBytes);

		/** Returns true when the download is to stop. */
		boolean onProgress(long progressBytes);
	}

	private HttpDownloader() {
	}

	public static void download(String fromUri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
		try {
			if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
			int responseCode = connection.getResponseCode();
			// Any other status, such as 206 or 404, throws before a file is created.
			if (responseCode != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage());
			}
			String contentType = connection.getContentType();
			if (contentType != null && unacceptableMimeTypes != null) {
				// Parameters are cut off and compared case-insensitively: "text/html;
				// charset=UTF-8" matches "TEXT/HTML".
				String mimeType = contentType.split(";")[0].trim();
				for (String unacceptable : unacceptableMimeTypes) {
					if (unacceptable.equalsIgnoreCase(mimeType)) {
						throw new IOException("Unacceptable MIME type: " + mimeType);
					}
				}
			}
			long totalBytes = connection.getContentLength();
			// An unknown length (-1) reaches the listener as 0.
			if (listener != null) listener.setTotalBytes(Math.max(totalBytes, 0));

			File parent = toFile.getParentFile();
			if (parent != null) parent.mkdirs();
			boolean complete = false;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(toFile);
			try {
				byte[] buffer = new byte[8192];
				long received = 0;
				long reported = 0;
				int count;
				boolean cancelled = false;
				while (!cancelled && (count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					received += count;
					// With a threshold of 100000 and full 8192-byte reads, the first report comes
					// at 106496 bytes, after thirteen reads.
					if (listener != null && received - reported >= listener.getUpdateThreshold()) {
						reported = received;
						cancelled = listener.onProgress(received);
					}
				}
				// A final report always carries the end total, and cancelling there still deletes
				// the finished file.
				if (!cancelled && listener != null) cancelled = listener.onProgress(received);
				complete = !cancelled;
			} finally {
				out.close();
				in.close();
				// The file is deleted after a cancel or any exception during the copy.
				if (!complete) toFile.delete();
			}
		} finally {
			connection.disconnect();
		}
	}
}
