/*
 * On the IntentService worker thread, marshals the AudioCacheMap extra into a Parcel and writes
 * those bytes to the named file in private mode, replacing what was there. AudioCacheLoader reads
 * the same format back. The reply carries only the filename, with SAVED or ERROR as its action.
 */
package com.Torvevio.Tamer.Hossni;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;

/**
 * Writes the cache map given in the intent to an app-internal file and broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		String action = "com.Torvevio.Tamer.Hossni.AudioCacheSaver.broadcast.SAVED";
		Parcel parcel = Parcel.obtain();
		try {
			AudioCacheMap cache = intent.getParcelableExtra("com.Torvevio.Tamer.Hossni.extra.AUDIO_CACHE");
			cache.writeToParcel(parcel, 0);
			FileOutputStream out = openFileOutput(filename, MODE_PRIVATE);
			try {
				out.write(parcel.marshall());
			} finally {
				out.close();
			}
		} catch(Exception e) {
			action = "com.Torvevio.Tamer.Hossni.AudioCacheSaver.broadcast.ERROR";
		} finally {
			parcel.recycle();
		}
		Intent reply = new Intent(action);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		sendBroadcast(reply);
	}
}
