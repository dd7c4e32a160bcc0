package app.common;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * Holds the process-wide event bus over which the congress list, downloads and removals tell
 * each other of changes; every post and registration happens on the main thread.
 */
public class AppStateHolder {

    /**
     * ThreadEnforcer.MAIN makes Otto throw when a post or registration happens off the main
     * thread.
     */
    private static final Bus BUS = new Bus(ThreadEnforcer.MAIN);

    public static Bus getInstance() {
        return BUS;
    }
}
