/*
 * Exception with no members; WorkItemListener catches it from completeWork and only logs it.
 */
package com.torneno.ra.workpoller;

import com.torneno.suiteapi.common.exceptions.AppianException;

public class InvalidWorkItemException extends AppianException {
  private static final long serialVersionUID = 1L;
}
