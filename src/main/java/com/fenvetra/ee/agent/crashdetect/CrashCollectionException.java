package com.fenvetra.ee.agent.crashdetect;

/**
 * Thrown when the crash files of a process cannot be uploaded.
 */
public class CrashCollectionException extends Exception {

  public CrashCollectionException(String message, Throwable cause) {
    super(message, cause);
  }
}
