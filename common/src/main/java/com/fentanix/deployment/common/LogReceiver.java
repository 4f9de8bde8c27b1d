package com.fentanix.deployment.common;

public class LogReceiver {

  /**
   * This <HTML><code>class</code></HTML> receives log messages from a
   * logger (adapter).
   * 
   */

  private static LogCapture logCapture = new LogCapture();

  public static LogCapture getLogCapture() {

    return logCapture;
  }

  /**
   * Every message goes through the single shared LogCapture, so observers registered on
   * getLogCapture() receive all of them.
   */
  public static void ProcessLogMessage(String text) {
    // Store capture log message.
    logCapture.setMessage(text);
  }
}
