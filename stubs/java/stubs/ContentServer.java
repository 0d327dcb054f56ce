/*
 * Stand-in for the app's content server, which can't be had: a small static file server
 * on localhost that serves the files of one folder (GET and HEAD, 200 with the file, 404
 * for a missing one). The content addresses in res point at it.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;

public class ContentServer implements HttpHandler {

  private final File mRoot;
  private final HttpServer mServer;

  /**
   * Starts serving the folder on localhost at the given port (0 picks a free one).
   */
  public ContentServer(File root, int port) throws IOException {
    mRoot = root;
    mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    mServer.createContext("/", this);
    mServer.start();
  }

  public int getPort() {
    return mServer.getAddress().getPort();
  }

  public void stop() {
    mServer.stop(0);
  }

  @Override
  public void handle(HttpExchange exchange) throws IOException {
    String path = URI.create(exchange.getRequestURI().getRawPath()).getPath();
    File file = new File(mRoot, path);
    boolean found = file.isFile();
    boolean head = "HEAD".equals(exchange.getRequestMethod());
    if (!found) {
      exchange.sendResponseHeaders(404, -1);
    } else {
      String type = Files.probeContentType(file.toPath());
      exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
      exchange.sendResponseHeaders(200, head ? -1 : file.length());
      if (!head) {
        OutputStream out = exchange.getResponseBody();
        Files.copy(file.toPath(), out);
        out.close();
      }
    }
    exchange.close();
  }

  /**
   * Serves a folder until the process is stopped: ContentServer FOLDER [PORT] (the app's 48080 by default).
   */
  public static void main(String[] args) throws IOException {
    ContentServer server = new ContentServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 48080);
    System.out.println("Serving " + args[0] + " at http://127.0.0.1:" + server.getPort());
  }
}
