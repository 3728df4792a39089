/*
 * Handles one intent at a time on the IntentService worker thread: it reads the item, folder and
 * type extras, copies the track, then broadcasts the outcome. The broadcast's action is the class
 * prefix plus RINGTONE_SET or ERROR, in the default category. A missing item, an I/O failure or a
 * permission refusal all end as ERROR, with no detail passed on.
 */
package com.Torvevio.Tamer.Hossni;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track into the public ringtone, notification or alarm folder, registers it in the
 * MediaStore and makes it the default sound of that type. Reports RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

	private static final String PREFIX = "com.Torvevio.Tamer.Hossni.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String result = "ERROR";
		try {
			AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
			if (item != null) {
				String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
				// A missing folder counts as empty, so assets are opened from the assets root; a
				// missing type defaults to ringtone.
				setSound(item, (folder != null) ? folder : "", intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE));
				result = "RINGTONE_SET";
			}
		} catch (IOException | SecurityException e) {
			// reported as ERROR below
		}
		Intent broadcast = new Intent(PREFIX + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(broadcast);
	}

	private void setSound(AudioItem item, String folder, int type) throws IOException {
		String location = item.getLocation();
		InputStream in;
		// Three sources: bundled assets under the folder, any location starting with http over a
		// URL connection, and otherwise a local file path.
		if (item.isAsset()) {
			in = getAssets().open((folder.length() > 0) ? folder + "/" + location : location);
		} else if (location.startsWith("http")) {
			in = new URL(location).openConnection().getInputStream();
		} else {
			in = new FileInputStream(location);
		}
		// Notification and alarm types get their own public folder; every other type value goes to
		// the ringtones folder.
		File dir = Environment.getExternalStoragePublicDirectory((type == RingtoneManager.TYPE_NOTIFICATION)
				? Environment.DIRECTORY_NOTIFICATIONS
				: (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES);
		dir.mkdirs();
		// The file takes the last path segment of the location, so an existing file of that name
		// is overwritten.
		File file = new File(dir, location.substring(location.lastIndexOf('/') + 1));
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}

		String path = file.getAbsolutePath();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
		values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
				.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path).toLowerCase()));
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
		// Deleting any row for this path first keeps setting the same file again from leaving a
		// duplicate MediaStore entry.
		getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
		Uri uri = getContentResolver().insert(table, values);
		if (uri == null) {
			throw new IOException("MediaStore refused " + path);
		}
		// Only reached after a successful insert, so the default always points at the new row.
		RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
	}
}
