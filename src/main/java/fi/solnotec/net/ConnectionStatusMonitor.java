package fi.solnotec.net;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import fi.solnotec.log.Logger;

import java.util.LinkedHashSet;

/**
 * Follows the network connection state and tells the listeners when it changes.
 * Without a connectivity manager the connection is taken to be always available.
 */
public class ConnectionStatusMonitor {

  private final static String TAG = "ConnectionStatusMonitor";

  /**
   * Receives the changes of the network connection state.
   */
  public interface ConnectionStatusListener {
    void onNetworkConnectionFailure();

    void onNetworkConnectionSuccess();
  }

  private static ConnectivityManager mConnectivityManager = null;
  /**
   * Listeners are told in the order they were added; adding the same one twice keeps one.
   */
  private static final LinkedHashSet<ConnectionStatusListener> mListeners = new LinkedHashSet<ConnectionStatusListener>();
  /**
   * Null means not yet checked, so the first check always tells the listeners, whatever the state.
   */
  private static Boolean mConnected = null;

  public static synchronized void setConnectivityManager(ConnectivityManager manager) {
    mConnectivityManager = manager;
    // The next check reports the new manager's state even if it equals the last one.
    mConnected = null;
  }

  public static synchronized void addConnectionStatusListener(ConnectionStatusListener listener) {
    mListeners.add(listener);
  }

  /**
   * Reads the network state and tells the listeners if it has changed since the last check.
   */
  public static void checkConnectionStatus() {
    ConnectionStatusListener[] listeners;
    boolean connected;
    synchronized (ConnectionStatusMonitor.class) {
      connected = isConnected();
      if (mConnected != null && mConnected == connected) {
        return;
      }
      mConnected = connected;
      // The listeners are copied under the lock and called outside it, so a listener can add
      // listeners or check again without changing the set being walked.
      listeners = mListeners.toArray(new ConnectionStatusListener[mListeners.size()]);
    }
    Logger.logD(TAG, "Network connection " + (connected ? "available" : "lost"));
    for (ConnectionStatusListener listener : listeners) {
      if (connected) {
        listener.onNetworkConnectionSuccess();
      } else {
        listener.onNetworkConnectionFailure();
      }
    }
  }

  /**
   * Blocks the calling (background) thread until the network is connected or the timeout passes.
   *
   * @param timeoutMs the longest time to wait for one try
   * @param n         how many times to try
   * @return true when connected, or when no connectivity manager has been set
   */
  public static boolean waitConnection(int timeoutMs, int n) {
    // Up to n tries of timeoutMs each, n * timeoutMs in all; with n of 0 or less it returns false
    // without checking.
    for (int i = 0; i < n; i++) {
      long end = System.currentTimeMillis() + timeoutMs;
      while (true) {
        synchronized (ConnectionStatusMonitor.class) {
          if (isConnected()) {
            return true;
          }
        }
        long left = end - System.currentTimeMillis();
        if (left <= 0) {
          break;
        }
        try {
          // Polls every 200 ms at most; the last sleep is cut to the time left.
          Thread.sleep(Math.min(left, 200));
        } catch (InterruptedException e) {
          // The interrupt flag is set again so the caller still sees it.
          Thread.currentThread().interrupt();
          return false;
        }
      }
    }
    return false;
  }

  private static boolean isConnected() {
    if (mConnectivityManager == null) {
      return true;
    }
    NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
    // No active network counts as not connected.
    return info != null && info.isConnected();
  }
}
