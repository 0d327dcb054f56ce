package fi.solnotec.log;

import android.util.Log;

/**
 * Static logging helpers over android.util.Log.
 */
public class Logger {

  /**
   * Logs a verbose message.
   */
  public static void logV(String tag, String message) {
    Log.v(tag, message);
  }

  /**
   * Logs a debug message.
   */
  public static void logD(String tag, String message) {
    Log.d(tag, message);
  }

  /**
   * Logs an info message.
   */
  public static void logI(String tag, String message) {
    Log.i(tag, message);
  }

  /**
   * Logs a warning message.
   */
  public static void logW(String tag, String message) {
    Log.w(tag, message);
  }

  /**
   * Logs an error message.
   */
  public static void logE(String tag, String message) {
    Log.e(tag, message);
  }

  /**
   * Logs an error message with the stack trace of the given throwable.
   */
  public static void logE(String tag, String message, Throwable throwable) {
    Log.e(tag, message, throwable);
  }

  /**
   * Logs the class and method from which this method was called.
   */
  public static void logF() {
    StackTraceElement caller = new Throwable().getStackTrace()[1];
    String className = caller.getClassName();
    Log.d(className.substring(className.lastIndexOf('.') + 1), caller.getMethodName() + "()");
  }
}
