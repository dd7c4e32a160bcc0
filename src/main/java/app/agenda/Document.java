/*
 * Pairs a key with a value, but getName returns the key and getId returns the value, so callers
 * must read them in that order.
 */
package app.agenda;

public class Document {

    /**
     * Przechowalnia klucza dokumentu
     */
    private String key;

    /**
     * Przechowalnia wartosci dokumentu
     */
    private String value;

    /**
     * Konstruktor dokumentow
     */
    public Document(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getId() {
        return value;
    }

    public String getName() {
        return key;
    }
}
