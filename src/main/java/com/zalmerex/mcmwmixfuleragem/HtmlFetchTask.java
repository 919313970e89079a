/*
 * doInBackground builds the status page address from the stream uri's protocol, host and port and
 * reads the body as UTF-8. It strips the tags and parses seven comma-separated fields into a
 * ShoutcastInfo, recording -1 in error for a fetch failure or -3 for a parse failure.
 * onPostExecute calls onError first when there is no result, then calls onResult in every case.
 */
package com.zalmerex.mcmwmixfuleragem;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status page (7.html) of a live stream's Shoutcast server and parses it.
 */
public class HtmlFetchTask extends TrackInfoTask<String, ShoutcastInfo> {
    /** Gets the parsed page, or null when none could be fetched or read. */
    public interface ResultListener {
        void onResult(ShoutcastInfo result);

        /** The page of the given address could not be fetched (-1) or read (-3). */
        default void onError(String error, int code) {
        }
    }

    private final ResultListener listener;
    private String uri;
    private int error;

    public HtmlFetchTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... uris) {
        uri = uris[0];
        String page;
        try {
            URL stream = new URL(uri);
            // A uri without a port gives -1, which keeps the protocol's default port; any path in
            // the stream uri is replaced.
            HttpURLConnection connection = (HttpURLConnection)new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // Shoutcast serves the status page only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                page = out.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            error = -1;
            return null;
        }
        // CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        try {
            return new ShoutcastInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (RuntimeException e) {
            error = -3;
            return null;
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info == null) {
            listener.onError(uri, error);
        }
        listener.onResult(info);
    }
}
