/*
 * Exception type adding no members; all behavior comes from AppianException.
 */
package com.torneno.ra.workpoller;

import com.torneno.suiteapi.common.exceptions.AppianException;

public class InvalidTokenException extends AppianException {
  private static final long serialVersionUID = 1L;
}
