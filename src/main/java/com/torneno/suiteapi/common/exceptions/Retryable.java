package com.torneno.suiteapi.common.exceptions;

/**
 * Marks a failure after which the same operation may be tried again.
 */
public interface Retryable {
}
