/*
 * Base checked exception for update failures; ExtractException and VersionException extend it.
 */
package app.congress2;

public class UpdateException extends Exception {
    public UpdateException(String message) {
        super(message);
    }
}
