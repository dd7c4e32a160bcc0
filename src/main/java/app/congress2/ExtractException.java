/*
 * Signals that a downloaded database could not be decompressed or saved.
 */
package app.congress2;

public class ExtractException extends UpdateException {
    public ExtractException(String message) {
        super(message);
    }
}
