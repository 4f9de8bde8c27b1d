package com.fentanix.deployment.common;

import java.util.Observable;

public class LogCapture extends Observable {

  /**
   * This class broadcasts log messages received from a logger (adapter), by
   * notifying observers.
   * 
   */

  private static String message;

  /**
   * message is static, so this returns the last text set through any instance.
   */
  public static String getMessage() {
    return message;
  }

  /**
   * setChanged must come first; otherwise Observable skips notifyObservers.
   */
  public void setMessage(String sMessage) {
    message = sMessage;
    // Assert that state changed
    setChanged();
    // Notify observers
    notifyObservers(sMessage);
  }
}
