package com.belletix.laguwajibnasionalindonesia;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Sets a track as the ringtone, notification sound or alarm sound: copies it (or fetches a remote
 * file from its URL) into the public
 * folder for that type, adds it to the media store, makes it the default, and answers with a
 * local broadcast ({@link #ACTION_RINGTONE_SET} or {@link #ACTION_ERROR}).
 */
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "com.belletix.laguwajibnasionalindonesia.SetRingtoneService.";
	public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	/** RingtoneManager.TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) or TYPE_ALARM (4). */
	public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	/** The media store Uri of the sound that was set. */
	public static final String EXTRA_RINGTONE_URI = PREFIX + "RINGTONE_URI";
	public static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
	/** Carries EXTRA_RINGTONE_TYPE and EXTRA_RINGTONE_URI. */
	public static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
	/** Carries EXTRA_RINGTONE_TYPE and EXTRA_ERROR_MESSAGE. */
	public static final String ACTION_ERROR = PREFIX + "ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0);

		int typeName;
		String directory;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				typeName = R.string.ringtone;
				directory = Environment.DIRECTORY_RINGTONES;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = R.string.notification_sound;
				directory = Environment.DIRECTORY_NOTIFICATIONS;
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = R.string.alarm_sound;
				directory = Environment.DIRECTORY_ALARMS;
				break;
			default:
				sendError(type, getString(R.string.error_invalid_parameters) + ": type " + type);
				return;
		}
		if (item == null || item.url == null || item.type == null) {
			sendError(type, getString(R.string.error_invalid_parameters));
			return;
		}
		if (item.type.isLive()) {
			sendError(type, getString(R.string.unable_to_set_live_stream, getString(typeName)));
			return;
		}
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			sendError(type, getString(R.string.unable_to_set_no_external_storage, getString(typeName)));
			return;
		}
		String fileName = fileName(item.url);
		if (fileName.length() == 0) {
			sendError(type, getString(R.string.unable_to_determine_filename));
			return;
		}

		try {
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Unable to create " + dir);
			File file = new File(dir, fileName);
			if (item.url.startsWith("http://") || item.url.startsWith("https://")) {
				// A remote file is fetched from its URL; a server error ends in an IOException.
				HttpDownloader.download(item.url, file, null, null, null);
			} else {
				copy(open(item, folder), file);
			}

			String path = file.getAbsolutePath();
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, path);
			values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : fileName);
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType(fileName));
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			// A file set before is replaced rather than listed twice.
			getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
			Uri uri = getContentResolver().insert(contentUri, values);
			if (uri == null) throw new IOException("The media store did not take " + path);

			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			Intent result = new Intent(ACTION_RINGTONE_SET);
			result.addCategory(Intent.CATEGORY_DEFAULT);
			result.putExtra(EXTRA_RINGTONE_TYPE, type);
			result.putExtra(EXTRA_RINGTONE_URI, uri);
			LocalBroadcastManager.getInstance(this).sendBroadcast(result);
		} catch (IOException | RuntimeException e) {
			// RuntimeException covers a SecurityException when the app may not write settings.
			sendError(type, e.toString());
		}
	}

	/** Opens the track: an asset in the playlist folder, or a file already on this device. */
	private InputStream open(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			String name = (folder != null && folder.length() > 0) ? folder + "/" + item.url : item.url;
			return getAssets().open(name);
		}
		String path = item.url.startsWith("file://") ? Uri.parse(item.url).getPath() : item.url;
		File file = path != null ? new File(path) : null;
		if (file == null || !file.isAbsolute() || !file.isFile() || !file.canRead()) {
			throw new FileNotFoundException("Not a file on this device: " + item.url);
		}
		return new FileInputStream(file);
	}

	private static void copy(InputStream in, File file) throws IOException {
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/** The url's last path segment, without a query or fragment. */
	private static String fileName(String url) {
		String name = url;
		int end = name.indexOf('?');
		if (end >= 0) name = name.substring(0, end);
		end = name.indexOf('#');
		if (end >= 0) name = name.substring(0, end);
		return name.substring(name.lastIndexOf('/') + 1).trim();
	}

	private static String mimeType(String fileName) {
		int dot = fileName.lastIndexOf('.');
		String mime = dot >= 0
				? MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(dot + 1).toLowerCase(Locale.US))
				: null;
		return mime != null ? mime : "audio/*";
	}

	private void sendError(int type, String message) {
		Intent result = new Intent(ACTION_ERROR);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(EXTRA_RINGTONE_TYPE, type);
		result.putExtra(EXTRA_ERROR_MESSAGE, message);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
