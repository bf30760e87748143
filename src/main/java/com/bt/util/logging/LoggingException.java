/*
 * Unchecked exception for logging failures, created with or without a message.
 */
package com.bt.util.logging;

public class LoggingException extends RuntimeException {

  public LoggingException() {
  }

  public LoggingException(String s) {
    super(s);
  }
}
