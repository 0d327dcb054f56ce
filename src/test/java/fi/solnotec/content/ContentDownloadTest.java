/*
 * Runs RawContentManager against local HTTP servers: ContentServer instances that serve temporary
 * folders, and JDK HttpServer handlers for redirects. Each test requests a URI with a Listener,
 * then pumps Robolectric's main looper until the listener records content or an error, because the
 * manager's callbacks are delivered there. The tests cover cache reuse after the server stops,
 * fallback across server addresses, redirects, redirect loops, content without an address, release
 * before a retry, and absolute https feed URIs.
 */
package fi.solnotec.content;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.melrelix.motorsports.content.SubaruJSONContentManager;
import com.melrelix.motorsports.content.subaru.SubaruKeys;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ContentServer;

/**
 * Downloads through ContentManager, ContentDownloader and Cache from the content server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentDownloadTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * This server serves an empty folder, so every path it is asked for is not found.
   */
  private ContentServer mEmptyServer;
  private ContentServer mServer;

  /** Records what the content manager reports. */
  static class Listener implements RawContent.UpdateListener {
    /**
     * ready is set by onRawContentReady and error by onRawContentRetrievalError. await stops on
     * whichever comes first.
     */
    RawContent ready;
    boolean error;

    public void onRawDownloadProgress(RawContent content, int downloaded, int total) {}
    public boolean onRawContentDownloadReady(RawContent content) { return false; }
    public boolean onRawContentReady(RawContent content) { ready = content; return true; }
    public boolean onRawContentRetrievalError(RawContent content) { error = true; return true; }
    public void onRawDownloadRedirected(RawContent content, String url) {}

    /**
     * Runs up to 500 rounds of idling the main looper and sleeping 10 ms, about five seconds of
     * real time. It returns itself either way, so a timeout shows up in the caller's assertion.
     */
    Listener await() throws InterruptedException {
      for (int i = 0; i < 500 && ready == null && !error; i++) {
        shadowOf(Looper.getMainLooper()).idle();
        // The real sleep gives background download threads time to finish between looper passes.
        Thread.sleep(10);
      }
      return this;
    }
  }

  /** Runs the main looper for the given time of its clock. */
  static void idleFor(int millis) throws InterruptedException {
    // Advances the looper's clock in 100 ms steps with a 10 ms real sleep after each. For example,
    // 5000 gives 50 steps: five seconds of looper time in about half a second of real time. Values
    // under 100 run no steps at all.
    for (int i = 0; i < millis / 100; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
      Thread.sleep(10);
    }
  }

  @Before
  public void setUp() throws Exception {
    // site/feeds/news.json holds {"a":1}, the body every successful download below expects.
    Files.write(folder.newFolder("site", "feeds").toPath().resolve("news.json"), "{\"a\":1}".getBytes("UTF-8"));
    // Port 0 lets the system choose a free port, which getPort reads back.
    mEmptyServer = new ContentServer(folder.newFolder("empty"), 0);
    mServer = new ContentServer(new File(folder.getRoot(), "site"), 0);
  }

  @After
  public void tearDown() {
    mEmptyServer.stop();
    mServer.stop();
  }

  private static String address(int port) {
    return "http://127.0.0.1:" + port;
  }

  private RawContentManager manager(String... servers) {
    RawContentManager manager = new RawContentManager(RuntimeEnvironment.getApplication(), "test");
    for (String server : servers) {
      manager.addServerAddress(server);
    }
    return manager;
  }

  @Test
  public void downloadsIntoCacheAndReadsTheCachedCopyBack() throws Exception {
    Listener first = new Listener();
    manager(address(mServer.getPort())).request("/feeds/news.json", first);
    assertEquals("{\"a\":1}", new String(first.await().ready.getBytes(), "UTF-8"));
    // Once the content is ready, the first manager has already written it to its cache.
    assertTrue(first.ready.isCached());

    // The server is gone: a new manager reads the same URI from its cache file
    mServer.stop();
    Listener second = new Listener();
    // The new manager has the same name, test, as the first, which lets it find the first one's
    // cache file after the server has stopped.
    manager(address(mServer.getPort())).request("/feeds/news.json", second);
    assertArrayEquals(first.ready.getBytes(), second.await().ready.getBytes());
  }

  @Test
  public void notFoundOnTheFirstServerFallsToTheNext() throws Exception {
    Listener listener = new Listener();
    manager(address(mEmptyServer.getPort()), address(mServer.getPort())).request("/feeds/news.json", listener);
    assertEquals("{\"a\":1}", new String(listener.await().ready.getBytes(), "UTF-8"));
    // Index 1 is the second address added, the server that has the file.
    assertEquals(1, listener.ready.getDownloadServerIndex());
  }

  @Test
  public void notFoundOnEveryServerIsAnError() throws Exception {
    Listener listener = new Listener();
    manager(address(mEmptyServer.getPort())).request("/feeds/missing.json", listener);
    assertTrue(listener.await().error);
  }

  @Test
  public void followsRedirects() throws Exception {
    HttpServer redirecting = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    final String target = address(mServer.getPort()) + "/feeds/news.json";
    redirecting.createContext("/", exchange -> {
      // /moved answers 301 to /found on this same server, and /found answers 302 to the real feed,
      // so the manager must follow two hops.
      int status = exchange.getRequestURI().getPath().equals("/moved") ? 301 : 302;
      exchange.getResponseHeaders().set("Location", status == 301 ? "http://127.0.0.1:" + exchange.getLocalAddress().getPort() + "/found" : target);
      // A length of -1 sends the headers with no response body.
      exchange.sendResponseHeaders(status, -1);
      exchange.close();
    });
    redirecting.start();
    try {
      Listener listener = new Listener();
      manager(address(redirecting.getAddress().getPort())).request("/moved", listener);
      assertEquals("{\"a\":1}", new String(listener.await().ready.getBytes(), "UTF-8"));
    } finally {
      redirecting.stop(0);
    }
  }

  @Test
  public void aRedirectLoopEndsInAnError() throws Exception {
    HttpServer looping = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    looping.createContext("/", exchange -> {
      // Every path redirects to /again on this same server, so the chain never ends and the
      // manager must give up and report an error.
      exchange.getResponseHeaders().set("Location", "http://127.0.0.1:" + exchange.getLocalAddress().getPort() + "/again");
      exchange.sendResponseHeaders(302, -1);
      exchange.close();
    });
    looping.start();
    try {
      Listener listener = new Listener();
      manager(address(looping.getAddress().getPort())).request("/again", listener);
      assertTrue(listener.await().error);
    } finally {
      looping.stop(0);
    }
  }

  @Test
  public void contentWithoutAnAddressEndsInAnError() throws Exception {
    // The manager has no server addresses and the content is built with null for both other
    // arguments, so there is nowhere to download from.
    RawContent content = new RawContent(manager(), null, null);
    Listener listener = new Listener();
    content.addRealizedListener(listener);
    content.requestDownload();
    assertTrue(listener.await().error);
  }

  @Test
  public void aReleasedContentIsNotDownloadedWhenItsRetryIsDue() throws Exception {
    // Binding port 0 and closing the socket at once yields a free port that nobody listens on, so
    // the first connection is refused.
    ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
    int port = socket.getLocalPort();
    socket.close();
    RawContentManager manager = manager(address(port));
    Listener listener = new Listener();
    // The connection is refused: a retry is due in three seconds
    manager.request("/feeds/news.json", listener);
    idleFor(1000);
    // The release comes one second in, before the retry is due. Then a server comes up on the same
    // port, and five seconds pass, well past the retry time. The file must still not be cached.
    manager.release("/feeds/news.json", listener, null);

    ContentServer server = new ContentServer(new File(folder.getRoot(), "site"), port);
    try {
      idleFor(5000);
      assertFalse(manager.isCached("/feeds/news.json"));
    } finally {
      server.stop();
    }
  }

  @Test
  public void aSecureFeedAddressIsRequestedAsItIs() {
    SubaruJSONContentManager manager = new SubaruJSONContentManager(RuntimeEnvironment.getApplication(), "json");
    manager.addServerAddress(address(mServer.getPort()));
    // Finding the content under the very same https string shows that the absolute URI was kept as
    // given and not joined to the server address.
    manager.request("https://127.0.0.1/feeds/news.json", SubaruKeys.Article.class, null);
    assertNotNull(manager.getContent("https://127.0.0.1/feeds/news.json"));
  }
}
