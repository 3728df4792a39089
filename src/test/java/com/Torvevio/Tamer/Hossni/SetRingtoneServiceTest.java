/*
 * Drives SetRingtoneService through ServiceHost. Each setSound call starts the service with a
 * track, its folder and a ringtone type, then runs the host so the service's work and its
 * broadcasts finish before the asserts. MediaStoreHost is registered under MediaStore.AUTHORITY
 * and keeps every row the service inserts, so the test can read what was recorded. A receiver for
 * the RINGTONE_SET and ERROR actions appends each action's suffix to results in order of arrival.
 */
package com.Torvevio.Tamer.Hossni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * This prefix is shared by the service's extras and broadcast actions; the receiver strips it,
     * so results holds bare names such as RINGTONE_SET.
     */
    private static final String PREFIX = "com.Torvevio.Tamer.Hossni.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost(app);
    private final List<String> results = new ArrayList<>();

    /** Plays the device's media store: keeps the inserted rows and answers their MIME type. */
    public static class MediaStoreHost extends ContentProvider {
        /**
         * A row's id is its list index plus one: insert returns rows.size() after adding, so the
         * first row gets id 1.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            // This inverts insert's numbering; for example, id 2 reads rows.get(1), and the result
            // is the MIME type the service stored in that row.
            return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private void setSound(AudioItem item, String folder, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", folder);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        // Under Robolectric startService only records the intent; host.run delivers it and idles
        // the loopers, so the broadcasts reach results before setSound returns.
        app.startService(intent);
        host.run();
    }

    @Test
    public void anAssetTrackBecomesTheDefaultSoundOfEachType() {
        // Registering under the media store authority routes the service's content resolver calls
        // for media store URIs to this instance.
        MediaStoreHost media = Robolectric.setupContentProvider(MediaStoreHost.class, MediaStore.AUTHORITY);
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // A broadcast matches only if the filter holds all of its categories, so DEFAULT is added
        // here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
        Playlist playlist = new PlaylistBuilder(app).setPath("Audio71711/playlist_487275_503402_71711")
                .setTrackResources(app, R.array.Audio71711_track_files, R.array.Audio71711_track_titles,
                        R.array.Audio71711_track_descriptions, R.array.Audio71711_track_types)
                .build();
        // These three arrays are parallel: entry i pairs a ringtone type with its public folder
        // and its media store flag.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        for (int i = 0; i < types.length; i++) {
            setSound(playlist.getItem(0), playlist.getFolder(), types[i]);
            // Each pass copies the same first track, as tone_a.wav, into the public folder for
            // that type, and checks the copy against a fixed length.
            File file = new File(Environment.getExternalStoragePublicDirectory(dirs[i]), "tone_a.wav");
            assertEquals(8044, file.length());
            // Row i is the one inserted by pass i, so its DATA column must name that pass's copied
            // file.
            assertEquals(file.getAbsolutePath(), media.rows.get(i).getAsString(MediaStore.MediaColumns.DATA));
            assertTrue(media.rows.get(i).getAsBoolean(flags[i]));
            // The default URI for the type must carry the id insert returned for row i; the alarm
            // pass, for example, is row 2 and so has id 3.
            assertEquals(i + 1, ContentUris.parseId(RingtoneManager.getActualDefaultRingtoneUri(app, types[i])));
        }
        // A null track with an empty folder must yield ERROR instead of RINGTONE_SET.
        setSound(null, "", RingtoneManager.TYPE_RINGTONE);
        assertEquals(List.of("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET", "ERROR"), results);
    }
}
