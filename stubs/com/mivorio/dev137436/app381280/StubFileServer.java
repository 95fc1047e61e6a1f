// Stand-in for the feed and episode servers that the shipped URLs name, which cannot be reached
// here: a small HTTP server that serves the files of one folder (stubs/www by default) for any
// host. Pointing the JVM's http.proxyHost/http.proxyPort at it sends the app's plain-http fetches
// here unchanged; the request path picks the file.
package com.mivorio.dev137436.app381280;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public final class StubFileServer {
  private final HttpServer server;
  private final File root;

  public StubFileServer(File root) throws IOException {
    this.root = root;
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", this::serve);
    server.start();
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  /** Sends every plain-http request of this JVM to this server. */
  public StubFileServer useAsHttpProxy() {
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", Integer.toString(getPort()));
    return this;
  }

  public void stop() {
    System.clearProperty("http.proxyHost");
    System.clearProperty("http.proxyPort");
    server.stop(0);
  }

  private void serve(HttpExchange exchange) throws IOException {
    File file = new File(root, exchange.getRequestURI().getPath());
    try {
      if (!file.isFile() || !file.getCanonicalPath().startsWith(root.getCanonicalPath())) {
        exchange.sendResponseHeaders(404, -1);
        return;
      }
      exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
      exchange.sendResponseHeaders(200, file.length());
      try (InputStream in = new FileInputStream(file); OutputStream out = exchange.getResponseBody()) {
        byte[] buffer = new byte[16 * 1024];
        int n;
        while ((n = in.read(buffer)) != -1) {
          out.write(buffer, 0, n);
        }
      }
    } finally {
      exchange.close();
    }
  }

  private static String contentType(String name) {
    if (name.endsWith(".xml") || name.endsWith(".rss")) {
      return "application/rss+xml";
    } else if (name.endsWith(".mp3")) {
      return "audio/mpeg";
    } else if (name.endsWith(".html")) {
      return "text/html";
    }
    return "application/octet-stream";
  }
}
