/*
 * Stand-in for Android's legacy android.net.http.AndroidHttpClient, which SDK 35 and the
 * package registries no longer have. Only the members that the project calls; the work is
 * handed on to Apache httpclient 4.5. Like the original it follows no redirect itself.
 * Plain http only: under Robolectric, android-all's own org.apache.http.conn.ssl classes
 * stand in front of httpclient's, so its SSL socket factory can't load.
 */
package android.net.http;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public final class AndroidHttpClient {

  private static final int SOCKET_OPERATION_TIMEOUT = 60 * 1000;

  private final CloseableHttpClient mClient;

  private AndroidHttpClient(CloseableHttpClient client) {
    mClient = client;
  }

  /**
   * Creates a client with the given user agent, connect and read timeouts and no redirects.
   */
  public static AndroidHttpClient newInstance(String userAgent) {
    RequestConfig config = RequestConfig.custom()
        .setConnectTimeout(SOCKET_OPERATION_TIMEOUT)
        .setSocketTimeout(SOCKET_OPERATION_TIMEOUT)
        .setRedirectsEnabled(false)
        .build();
    return new AndroidHttpClient(HttpClients.custom()
        .setUserAgent(userAgent)
        .setDefaultRequestConfig(config)
        .setConnectionManager(new BasicHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
            .register("http", PlainConnectionSocketFactory.getSocketFactory()).build()))
        .disableRedirectHandling()
        .build());
  }

  public HttpResponse execute(HttpUriRequest request) throws IOException {
    return mClient.execute(request);
  }

  public void close() {
    try {
      mClient.close();
    } catch (IOException e) {
      // nothing to do
    }
  }
}
