package com.torneno.kougar.driver.exceptions;

/**
 * A call to a back-end server failed in a way that is safe to retry.
 */
public class SafeRetryException extends Exception {
  private static final long serialVersionUID = 1L;

  public SafeRetryException(String message) {
    super(message);
  }
}
