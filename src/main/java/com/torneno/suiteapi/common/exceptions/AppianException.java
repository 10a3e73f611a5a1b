package com.torneno.suiteapi.common.exceptions;

/**
 * The checked base exception of the product's own exceptions.
 */
public class AppianException extends Exception {
  private static final long serialVersionUID = 1L;

  public AppianException() {}
}
