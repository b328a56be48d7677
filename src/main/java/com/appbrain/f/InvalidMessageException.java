/*
 * Checked exception that MediationMessages decoding throws for bytes it cannot read, and that
 * ConfigFetcher passes on.
 */
package com.appbrain.f;

/**
 * Thrown for bytes that are not a valid mediation message.
 */
public class InvalidMessageException extends Exception {
  public InvalidMessageException(String message) {
    super(message);
  }
}
