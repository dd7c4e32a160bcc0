/*
 * Signals that the server's database version could not be obtained.
 */
package app.congress2;

public class VersionException extends UpdateException {
    public VersionException(String message) {
        super(message);
    }
}
