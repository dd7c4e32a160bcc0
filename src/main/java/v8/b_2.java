package v8;

/**
 * Loading failure reason
 */
public class b_2 {
    /**
     * Both fields are final and set only by the constructor. Neither argument is checked for null.
     */
    private final a_2 a;
    private final Throwable b;

    public b_2(a_2 type, Throwable error) {
        this.a = type;
        this.b = error;
    }

    public enum a_2 {
        /**
         * IO error
         */
        IO_ERROR,
        /**
         * Error during decoding
         */
        DECODING_ERROR,
        /**
         * Network access denied
         */
        NETWORK_DENIED,
        /**
         * Out of memory
         */
        OUT_OF_MEMORY,
        /**
         * Unknown error
         */
        UNKNOWN
    }
}
