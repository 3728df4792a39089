/*
 * An IntentService handles download intents one at a time on its worker thread, streams each URL
 * into a .part file and renames it to the target path. Each step is broadcast with the uri. Cancel
 * intents are caught in onStartCommand on the main thread, because onHandleIntent would see them
 * only after the running download ended. The two threads share downloading and cancelled, which is
 * why those fields are volatile.
 */
package com.Torvevio.Tamer.Hossni;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads one file at a time to a temp file beside its path, renamed on success. Broadcasts
 * DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR. The CANCEL action stops the download now
 * running for its uri.
 */
public class FileDownloader extends IntentService {

	static final String ACTION_CANCEL = "com.Torvevio.Tamer.Hossni.FileDownloader.action.CANCEL";

	/**
	 * The uri now downloading, or null between downloads; cancels are matched against it.
	 */
	private volatile String downloading;
	private volatile boolean cancelled;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
			// A cancel for another uri, or one sent while nothing runs, is dropped, so downloads
			// still waiting in the queue cannot be cancelled this way.
			if(uri != null && uri.equals(downloading)) {
				cancelled = true;
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The superclass still queues the cancel intent, so it reaches this method later and is
		// ignored here.
		if(intent == null || ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
		String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
		// Reset for each download, so a flag left from an earlier cancel cannot stop this one.
		cancelled = false;
		downloading = uri;
		sendBroadcast(reply("DOWNLOADING", uri, path));

		File file = new File(path);
		// Without the overwrite extra, an existing file counts as downloaded and no request is
		// made.
		if(! intent.getBooleanExtra("com.Torvevio.Tamer.Hossni.extra.OVERWRITE", false) && file.exists()) {
			downloaded(intent, uri, path);
			downloading = null;
			return;
		}
		File temp = new File(path + ".part");
		HttpURLConnection connection = null;
		String error = null;
		try {
			connection = (HttpURLConnection) new URL(uri).openConnection();
			connection.setRequestProperty("Accept", intent.getStringExtra("com.Torvevio.Tamer.Hossni.extra.ACCEPT_HEADER"));
			int code = connection.getResponseCode();
			String type = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.Torvevio.Tamer.Hossni.extra.UNACCEPTABLE_MIME_TYPES");
			// Integer division keeps the hundreds digit: 206 gives 2 and passes, while 404 gives 4
			// and becomes an error.
			if(code / 100 != 2) {
				error = "HTTP " + code;
			} else if(type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
				error = "Unacceptable type " + type;
			} else {
				InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream(temp);
				try {
					byte[] buffer = new byte[8192];
					// The flag is checked before each read, so a cancel takes effect at the next
					// 8192-byte buffer.
					for(int n; ! cancelled && (n = in.read(buffer)) != -1; ) {
						out.write(buffer, 0, n);
					}
				} finally {
					out.close();
					in.close();
				}
				// A cancelled download deletes its partial file, and its broadcast carries no
				// path.
				if(cancelled) {
					temp.delete();
					sendBroadcast(reply("CANCELLED", uri, null));
				} else if(temp.renameTo(file)) {
					downloaded(intent, uri, path);
				} else {
					error = "Cannot rename " + temp;
				}
			}
		} catch(Exception e) {
			// Any exception, from the network or the file, becomes the error text sent in the
			// broadcast.
			error = String.valueOf(e);
		} finally {
			if(connection != null) {
				connection.disconnect();
			}
			// Cleared on every path, so a later cancel for this uri finds nothing to stop.
			downloading = null;
		}
		if(error != null) {
			// The partial file is removed on every error.
			temp.delete();
			Intent reply = reply("ERROR", uri, null);
			reply.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, error);
			sendBroadcast(reply);
		}
	}

	private void downloaded(Intent intent, String uri, String path) {
		Intent reply = reply("DOWNLOADED", uri, path);
		reply.putExtra(AudioCacheService.EXTRA_AUTOPLAY, intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
		sendBroadcast(reply);
	}

	private Intent reply(String what, String uri, String path) {
		Intent reply = new Intent("com.Torvevio.Tamer.Hossni.FileDownloader.broadcast." + what);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
		if(path != null) {
			reply.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
		}
		return reply;
	}
}
