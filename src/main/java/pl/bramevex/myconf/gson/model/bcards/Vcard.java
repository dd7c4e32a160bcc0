/*
 * Pairs an export that returns a Vcard with an in-place import that takes no argument.
 */
package pl.bramevex.myconf.gson.model.bcards;

/**
 * A model that can be turned into a vCard and filled from one.
 */
public interface Vcard {

	Vcard exportAsVcard();

	void readFromVcard();
}
