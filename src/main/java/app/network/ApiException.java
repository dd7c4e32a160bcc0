/*
 * Unchecked exception that carries only a message.
 */
package app.network;

public class ApiException extends RuntimeException {

    public ApiException(String message) {

        super(message);
    }
}
