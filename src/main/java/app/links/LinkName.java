/*
 * Maps the name in a stream's link info to how the stream is played. Any name it does not know,
 * and a missing name, falls back to opening the link in the browser.
 */
package app.links;

/**
 * How a stream is watched, read from the name of its link info: {@link #NATIVE} streams play in the
 * app's own player, all others open their link in the browser.
 */
public enum LinkName {

    /** Played in the app (link info name "native"). */
    NATIVE,

    /** Opened outside the app. */
    EXTERNAL;

    /**
     * The behaviour named by {@code name}, compared without case; an unknown or missing name means
     * {@link #EXTERNAL}.
     */
    public static LinkName parse(String name) {
        // Spaces around the name and its case are ignored, so " Native " gives NATIVE. A null name
        // skips the loop entirely.
        if (name != null) {
            for (LinkName value : values()) {
                if (value.name().equalsIgnoreCase(name.trim())) {
                    return value;
                }
            }
        }
        return EXTERNAL;
    }
}
