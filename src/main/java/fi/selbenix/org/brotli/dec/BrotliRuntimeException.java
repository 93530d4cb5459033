/*
 * Unchecked exception carrying a message and, through the second constructor, an underlying cause.
 */
package fi.selbenix.org.brotli.dec;

/**
 * Unchecked exception used internally.
 */
public class BrotliRuntimeException extends RuntimeException {

  public BrotliRuntimeException(String message) {
    super(message);
  }

  public BrotliRuntimeException(String message, Throwable cause) {
    super(message, cause);
  }
}
