/*
 * Fetches a stream server's /7.html statistics page in the background and turns its
 * comma-separated body into a StreamMetadata. doInBackground derives the page address from the
 * stream address, reads the whole body as UTF-8 and hands it to parse. Every failure, including a
 * bad number in the page, ends as StreamMetadata.empty().
 */
package com.mivorio.dev137436.app381280;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;

/**
 * Reads the listener statistics of a Shoutcast stream server from its /7.html page, whose body is
 * "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title".
 * Anything that cannot be read gives StreamMetadata.empty().
 */
public class ShoutcastMetadataTask extends MetadataTask<String> {

  public ShoutcastMetadataTask(Listener listener) {
    super(listener);
  }

  @Override
  protected StreamMetadata doInBackground(String... streamUris) {
    uri = streamUris[0];
    try {
      URL streamUrl = new URL(uri);
      String statsUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html").toString();
      // The server sends the stream itself instead of the page unless the client looks like a browser.
      HttpURLConnection conn = HttpFetcher.openConnection(statsUrl, "text/html",
          Collections.singletonMap("User-Agent", "Mozilla/5.0"), 30000, 60000);
      if (conn == null) {
        return StreamMetadata.empty();
      }
      String body;
      try (InputStream in = conn.getInputStream()) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // A cancelled task stops reading and parses whatever has arrived so far.
        while ((n = in.read(buffer)) != -1 && !isCancelled()) {
          out.write(buffer, 0, n);
        }
        body = out.toString("UTF-8");
      } finally {
        conn.disconnect();
      }
      return parse(body);
    } catch (IOException | RuntimeException e) {
      return StreamMetadata.empty();
    }
  }

  static StreamMetadata parse(String page) {
    String text = page.replaceAll("<[^>]*>", "").trim();
    // The limit of seven keeps commas that belong to the title in the last field, so "Artist, Band
    // - Song" stays whole.
    String[] fields = text.split(",", 7);
    if (fields.length < 7) {
      return StreamMetadata.empty();
    }
    StreamMetadata info = new StreamMetadata(fields[6].trim());
    // A non-numeric field throws NumberFormatException out of parse; doInBackground turns that
    // into the empty result.
    info.currentListeners = Integer.parseInt(fields[0].trim());
    info.status = Integer.parseInt(fields[1].trim());
    info.peakListeners = Integer.parseInt(fields[2].trim());
    info.maxListeners = Integer.parseInt(fields[3].trim());
    info.uniqueListeners = Integer.parseInt(fields[4].trim());
    info.bitrate = Integer.parseInt(fields[5].trim());
    return info;
  }
}
