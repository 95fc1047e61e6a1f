/*
 * Opens a checked HTTP connection with timeouts, redirects and headers, tests its content type,
 * and streams its body to a file with throttled progress callbacks. openConnection hands back a
 * connection that the caller owns. downloadTo always disconnects that connection when it ends, and
 * removes the file when the transfer does not finish.
 */
package com.mivorio.dev137436.app381280;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Map;

/**
 * Opens HTTP connections and downloads their content to files.
 */
public final class HttpFetcher {

  /** Receives the size and the progress of a download. */
  public interface DownloadListener {
    int getProgressInterval();

    void setTotalBytes(long totalBytes);

    /** Returns true to stop the download. */
    boolean onProgress(long progressBytes);
  }

  private HttpFetcher() {
  }

  /**
   * Connects to url and checks the response code. Returns null when the URL is not an HTTP URL;
   * a response other than 2xx throws.
   */
  public static HttpURLConnection openConnection(String url, String acceptHeader, Map<String, String> headers,
      int connectTimeout, int readTimeout) throws IOException {
    URLConnection connection = new URL(url).openConnection();
    if (!(connection instanceof HttpURLConnection)) {
      // A non-HTTP scheme, such as file:, returns null, so callers must check the result before
      // using it.
      return null;
    }
    HttpURLConnection conn = (HttpURLConnection) connection;
    conn.setConnectTimeout(connectTimeout);
    conn.setReadTimeout(readTimeout);
    conn.setInstanceFollowRedirects(true);
    if (acceptHeader != null) {
      conn.setRequestProperty("Accept", acceptHeader);
    }
    if (headers != null) {
      for (Map.Entry<String, String> header : headers.entrySet()) {
        conn.setRequestProperty(header.getKey(), header.getValue());
      }
    }
    // getResponseCode sends the request and follows redirects, so the timeouts and headers above
    // must be set before this call.
    int code = conn.getResponseCode();
    if (code < 200 || code >= 300) {
      // The connection is closed before throwing, since the caller never receives it.
      conn.disconnect();
      throw new IOException("HTTP " + code + " for " + url);
    }
    return conn;
  }

  /** True when the response's content type, without its parameters, is one of mimeTypes. */
  public static boolean hasContentType(HttpURLConnection conn, Collection<String> mimeTypes) {
    String type = conn.getContentType();
    if (type == null) {
      return false;
    }
    // For example, "text/xml; charset=UTF-8" is compared as "text/xml", ignoring case.
    int semicolon = type.indexOf(';');
    if (semicolon >= 0) {
      type = type.substring(0, semicolon);
    }
    type = type.trim();
    for (String mimeType : mimeTypes) {
      if (mimeType.equalsIgnoreCase(type)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Writes the response body to file, reporting progress to listener every getProgressInterval
   * bytes. Returns false when the listener stopped the download; the partial file is deleted then,
   * and also when the transfer fails.
   */
  public static boolean downloadTo(HttpURLConnection conn, File file, DownloadListener listener) throws IOException {
    // The total is -1 when the server sends no length.
    listener.setTotalBytes(conn.getContentLengthLong());
    // The interval is clamped to 1, so a zero or negative value still reports once per read.
    long interval = Math.max(1, listener.getProgressInterval());
    long done = 0;
    long nextReport = interval;
    boolean stopped = false;
    File parent = file.getParentFile();
    if (parent != null) {
      parent.mkdirs();
    }
    try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
      byte[] buffer = new byte[16 * 1024];
      int n;
      while ((n = in.read(buffer)) != -1) {
        out.write(buffer, 0, n);
        done += n;
        if (done >= nextReport) {
          // The next report is set from the current total, not from the last threshold. With
          // interval 100000 and reads of 16384 bytes, reports come at 114688 and then at 229376.
          nextReport = done + interval;
          if (listener.onProgress(done)) {
            stopped = true;
            break;
          }
        }
      }
    } catch (IOException e) {
      // A failed open, read or write deletes the partial file before rethrowing.
      file.delete();
      throw e;
    } finally {
      conn.disconnect();
    }
    if (stopped) {
      // The file is deleted here, after both streams have closed.
      file.delete();
    }
    return !stopped;
  }
}
