/*
 * A check that runs before the event bus is used, with two ready-made implementations. NO_OP
 * allows any thread. MAIN_THREAD_CHECKER throws IllegalStateException when the calling thread's
 * looper is not the main looper.
 */
package app.events;

import android.os.Looper;

import com.squareup.otto.Bus;

public interface ThreadGuard {

    void dispatch(Bus eventBus);

    ThreadGuard NO_OP = new ThreadGuard() {
        @Override
        public void dispatch(final Bus eventBus) {
        }
    };

    ThreadGuard MAIN_THREAD_CHECKER = new ThreadGuard() {
        @Override
        public void dispatch(Bus eventBus) {
            // A thread without a looper has a null myLooper, so it also fails this check.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                throw new IllegalStateException("Event bus " + eventBus + " accessed from non-main thread " + Looper.myLooper());
            }
        }
    };


}
