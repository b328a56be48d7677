package com.appbrain.f;

/**
 * Thrown for bytes that are not a valid mediation message.
 */
public class a extends Exception {
  public a(String message) {
    super(message);
  }
}
