/*
 * Runs on the IntentService worker thread. It reads the named file whole into memory, unmarshalls
 * the bytes into a Parcel and rebuilds an AudioCacheMap through its CREATOR. The reply always
 * echoes the filename so a listener can match it to its request; on ERROR the cache extra is null.
 */
package com.Torvevio.Tamer.Hossni;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Reads a cache map from an app-internal file and broadcasts it with LOADED, or ERROR. A file
 * that does not exist yet loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		Intent reply = new Intent("com.Torvevio.Tamer.Hossni.AudioCacheLoader.broadcast.LOADED");
		AudioCacheMap cache;
		Parcel parcel = Parcel.obtain();
		try {
			InputStream in = openFileInput(filename);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try {
				byte[] buffer = new byte[8192];
				for(int n; (n = in.read(buffer)) != -1; ) {
					bytes.write(buffer, 0, n);
				}
			} finally {
				in.close();
			}
			// unmarshall leaves the read position at the end of the data, so it is rewound to 0
			// before CREATOR reads the entries.
			parcel.unmarshall(bytes.toByteArray(), 0, bytes.size());
			parcel.setDataPosition(0);
			cache = AudioCacheMap.CREATOR.createFromParcel(parcel);
		} catch(FileNotFoundException e) {
			cache = new AudioCacheMap();
		} catch(Exception e) {
			cache = null;
			reply.setAction("com.Torvevio.Tamer.Hossni.AudioCacheLoader.broadcast.ERROR");
		} finally {
			// Runs on every path, so the pooled Parcel is returned even after a failure.
			parcel.recycle();
		}
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		reply.putExtra("com.Torvevio.Tamer.Hossni.extra.AUDIO_CACHE", cache);
		sendBroadcast(reply);
	}
}
