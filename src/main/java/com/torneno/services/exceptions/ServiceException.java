package com.torneno.services.exceptions;

/**
 * A service could not be found or created.
 */
public class ServiceException extends Exception {
  private static final long serialVersionUID = 1L;

  public ServiceException(String message) {
    super(message);
  }
}
