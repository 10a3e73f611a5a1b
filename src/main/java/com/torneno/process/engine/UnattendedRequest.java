package com.torneno.process.engine;

import java.io.Serializable;

/**
 * A request that a back-end server hands out to be run without a user.
 */
public class UnattendedRequest implements Serializable {
  private static final long serialVersionUID = 1L;
}
