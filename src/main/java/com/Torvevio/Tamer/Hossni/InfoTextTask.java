/*
 * Builds the SHOUTcast /7.html address from a stream URL, fetches the page on a worker thread and
 * splits its body into the seven statistics fields. The result goes to the listener on the main
 * thread. A network error, a bad number or a body without seven parts gives StreamInfo2.empty(),
 * and cancelling drops the listener.
 */
package com.Torvevio.Tamer.Hossni;

import android.os.AsyncTask;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a SHOUTcast stream's statistics from its server's /7.html page:
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE in the body.
 */
final class InfoTextTask extends AsyncTask<String, Void, StreamInfo2> implements AsyncMediaTask
{
    private static final Pattern BODY = Pattern.compile("<body>(.*)</body>", Pattern.CASE_INSENSITIVE);

    private OnMetadataListener listener;

    InfoTextTask(OnMetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected final StreamInfo2 doInBackground(String... url) {
        try {
            URL stream = new URL(url[0]);
            HttpURLConnection conn = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
                    stream.getPort(), "/7.html").openConnection();
            // A v1 server answers agents other than browsers with the audio stream itself.
            conn.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Connecting and each read give up after 10 seconds, ending in the empty result.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            StringBuilder page = new StringBuilder();
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                // Lines are joined with no separator, so the body regex, whose dot does not match
                // line breaks, still sees the whole page on one line.
                for (String line; (line = in.readLine()) != null;) {
                    page.append(line);
                }
                in.close();
            } finally {
                conn.disconnect();
            }
            Matcher body = BODY.matcher(page);
            // The limit keeps commas inside the song title in the seventh part.
            String[] part = body.find() ? body.group(1).split(",", 7) : new String[0];
            // For "<body>12,1,40,100,9,128,Artist - Song, Live</body>", part[5] is 128 and part[6]
            // is "Artist - Song, Live"; a body with six or fewer fields gives the empty result.
            if (part.length == 7) {
                return new StreamInfo2(Integer.parseInt(part[0].trim()), Integer.parseInt(part[1].trim()),
                        Integer.parseInt(part[2].trim()), Integer.parseInt(part[3].trim()),
                        Integer.parseInt(part[4].trim()), Integer.parseInt(part[5].trim()), part[6]);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return StreamInfo2.empty();
    }

    @Override
    protected final void onPostExecute(StreamInfo2 result) {
        if (!isCancelled() && listener != null) {
            listener.onMetadataReceived(result);
        }
    }

    @Override
    protected final void onCancelled() {
        listener = null;
    }
}
