package com.belletix.laguwajibnasionalindonesia;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's status from its SHOUTcast v1 server: the page "/7.html" on the stream's
 * host and port, whose body is "CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,
 * UNIQUELISTENERS,BITRATE,SONGTITLE". The listener gets the stream's URL as its html, so that a
 * screen can remember the stream whose status page failed.
 */
public class MetadataTask2 extends MetadataTask<String> {
	/** A screen's callback for one stream: a failure first (if any), then the status. */
	public interface DialogCallback {
		/** The stream's status, or {@link TrackInfo2#empty()} after {@link #onError}. */
		void onMetadata(TrackInfo2 info);

		/**
		 * @param html the stream whose status page failed
		 * @param code {@link #ERROR_NO_STATUS}, {@link #ERROR_TIMEOUT} or {@link #ERROR_IO}
		 */
		void onError(String html, int code);
	}

	/** The server answered, but with no status page: asking it again gives the same. */
	public static final int ERROR_NO_STATUS = -1;
	/** The server did not answer in time; it may next time. */
	public static final int ERROR_TIMEOUT = -2;
	/** The server could not be reached or read. */
	public static final int ERROR_IO = -3;

	private static final int TIMEOUT_MS = 10000;
	/** More than a status page ever holds; a server that streams audio instead is cut off here. */
	private static final int MAX_PAGE_BYTES = 16 * 1024;
	/** SHOUTcast v1 sends the stream instead of the page unless the agent says "Mozilla". */
	private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Mobile";
	private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)(</body>|$)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern NUMERIC_ENTITY = Pattern.compile("&#(x?)([0-9a-fA-F]+);");

	public MetadataTask2(Listener listener) {
		super(listener);
	}

	public MetadataTask2(final DialogCallback callback) {
		this(new Listener() {
			@Override
			public void onResult(String html, TrackInfo2 trackInfo, Exception exception) {
				if (exception != null) callback.onError(html, errorCode(exception));
				callback.onMetadata(trackInfo);
			}
		});
	}

	static int errorCode(Exception exception) {
		if (exception instanceof ProtocolException) return ERROR_NO_STATUS;
		if (exception instanceof SocketTimeoutException) return ERROR_TIMEOUT;
		return ERROR_IO;
	}

	@Override
	protected TrackInfo2 load(String streamUrl) throws Exception {
		html = streamUrl;
		URL stream = new URL(streamUrl);
		URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
		HttpURLConnection connection = (HttpURLConnection)page.openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			connection.setRequestProperty("User-Agent", USER_AGENT);
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new ProtocolException("HTTP " + code + " for " + page);
			}
			String text = read(connection.getInputStream());
			TrackInfo2 info = parse(text);
			if (info == null) throw new ProtocolException("Not a SHOUTcast status page: " + page);
			return info;
		} finally {
			connection.disconnect();
		}
	}

	private String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[4096];
			int n;
			while (out.size() < MAX_PAGE_BYTES && !isCancelled() && (n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
		}
		return out.toString("UTF-8");
	}

	/**
	 * Parses a status page into a new TrackInfo2; values missing at the end stay 0 or "".
	 * Returns null when the page holds no such list (no text, or a count that is no number).
	 */
	static TrackInfo2 parse(String html) {
		if (html == null) return null;
		Matcher body = BODY.matcher(html);
		String text = (body.find() ? body.group(1) : html).replaceAll("<[^>]*>", "").trim();
		if (text.length() == 0) return null;
		String[] fields = text.split(",", 7);
		int[] numbers = new int[6];
		for (int i = 0; i < numbers.length && i < fields.length; i++) {
			String field = fields[i].trim();
			if (field.length() == 0) continue;
			try {
				numbers[i] = Integer.parseInt(field);
			} catch (NumberFormatException e) {
				return null;
			}
		}
		TrackInfo2 info = new TrackInfo2();
		info.currentListeners = numbers[0];
		info.online = numbers[1];
		info.peakListeners = numbers[2];
		info.maxListeners = numbers[3];
		info.uniqueListeners = numbers[4];
		info.bitrate = numbers[5];
		if (fields.length > 6) info.songTitle = decodeEntities(fields[6].trim());
		return info;
	}

	private static String decodeEntities(String s) {
		Matcher m = NUMERIC_ENTITY.matcher(s);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String ch;
			try {
				ch = new String(Character.toChars(Integer.parseInt(m.group(2), m.group(1).length() > 0 ? 16 : 10)));
			} catch (IllegalArgumentException e) {
				ch = m.group();
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(ch));
		}
		m.appendTail(sb);
		return sb.toString().replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
				.replace("&apos;", "'").replace("&amp;", "&");
	}
}
