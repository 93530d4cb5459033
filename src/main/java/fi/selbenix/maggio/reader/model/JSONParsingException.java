/*
 * Checked exception, with an optional cause, that callers of the model JSON constructors must
 * catch or declare.
 */
package fi.selbenix.maggio.reader.model;

/**
 * Thrown when a model's JSON form misses a required key or holds an invalid value.
 */
public class JSONParsingException extends Exception {
    public JSONParsingException(String message) {
        super(message);
    }

    public JSONParsingException(String message, Throwable cause) {
        super(message, cause);
    }
}
