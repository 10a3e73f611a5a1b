package com.torneno.process.engine;

import java.io.Serializable;

/**
 * The response that a listener returns for an {@link UnattendedRequest}.
 */
public class ContinuationResponse implements Serializable {
  private static final long serialVersionUID = 1L;
}
