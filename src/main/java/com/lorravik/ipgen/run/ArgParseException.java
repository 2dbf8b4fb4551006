/*
 * Checked exception for argument parsing failures, carrying a message and optional cause.
 */
package com.lorravik.ipgen.run;

public class ArgParseException extends Exception {
  public ArgParseException(String message, Throwable cause) {
    super(message, cause);
  }

  public ArgParseException(String message) {
    super(message);
  }
}
