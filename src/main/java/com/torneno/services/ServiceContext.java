package com.torneno.services;

import java.io.Serializable;

/**
 * The user a service acts for.
 */
public class ServiceContext implements Serializable {
  private static final long serialVersionUID = 1L;

  private final String userName;

  public ServiceContext(String userName) {
    this.userName = userName;
  }
}
