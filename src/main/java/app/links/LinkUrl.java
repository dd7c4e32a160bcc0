/*
 * Sorts a link address by its scheme, so that only http and https addresses count as web links.
 */
package app.links;

/**
 * Kind of the address in a stream's link info: a web address (http or https) or any other text,
 * such as a bare host name.
 */
public enum LinkUrl {

    /** An http or https address. */
    WEB,

    /** No address, or one without a web scheme. */
    OTHER;

    /**
     * The kind of {@code link}.
     */
    public static LinkUrl parse(String link) {
        if (link != null) {
            String lower = link.trim().toLowerCase(java.util.Locale.ROOT);
            if (lower.startsWith("http://") || lower.startsWith("https://")) {
                return WEB;
            }
        }
        return OTHER;
    }
}
