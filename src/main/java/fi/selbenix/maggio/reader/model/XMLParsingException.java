package fi.selbenix.maggio.reader.model;

/**
 * Thrown when issue XML is not shaped as the parser expects.
 */
public class XMLParsingException extends Exception {
    public XMLParsingException(String message) {
        super(message);
    }

    public XMLParsingException(String message, Throwable cause) {
        super(message, cause);
    }
}
