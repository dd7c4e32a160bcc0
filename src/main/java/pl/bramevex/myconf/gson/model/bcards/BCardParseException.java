/*
 * Carries only a message, and callers may catch it without any throws clause.
 */
package pl.bramevex.myconf.gson.model.bcards;

/**
 * Thrown when a scanned text holds no readable vCard. Unchecked, because the BusinessCard
 * constructor that throws it declares nothing.
 */
public class BCardParseException extends RuntimeException {

	public BCardParseException(String message) {
		super(message);
	}
}
