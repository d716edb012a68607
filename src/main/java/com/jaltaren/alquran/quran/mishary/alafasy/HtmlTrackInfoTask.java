package com.jaltaren.alquran.quran.mishary.alafasy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its server's page 7.html, found at the stream's base URL
 * (http://host:port/stream gives http://host:port/7.html). The result is null when the page
 * could not be read or parsed.
 */
public class HtmlTrackInfoTask extends LoadTask<String, StreamMetadata> {
    private final MetadataCallback callback;

    public HtmlTrackInfoTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected StreamMetadata doInBackground(String... uris) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(uris[0]);
            connection = (HttpURLConnection)new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // Stream servers send the audio instead of the page to clients that are not browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            try {
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    page.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
            return StreamMetadata.parse(page.toString("UTF-8"));
        } catch (IOException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        callback.onLoaded(metadata);
    }
}
