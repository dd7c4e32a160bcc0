/*
 * Listens for battery broadcasts and runs a callback five minutes after the broadcast reports that
 * no power source is connected. Each new broadcast cancels the pending run and, if the state still
 * calls for it, starts a new five-minute wait. start() registers the receiver and schedules, and
 * cancel() drops pending work and unregisters. The registered flag makes repeated start or cancel
 * calls do nothing extra. All state changes and callbacks run on the Handler created in the
 * constructor, which is bound to the Looper of the constructing thread.
 */
package app.ui.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

public final class ChargerStateMonitor {

    private final Context context;
    private final BroadcastReceiver receiver;
    /**
     * Set from the receiver. True means the last broadcast reported no power source, and only then
     * does schedule() post the callback.
     */
    private boolean plugged;
    private Handler handler;
    private Runnable callback;
    private boolean registered;

    public ChargerStateMonitor(final Context context, final Runnable callback) {
        super();
        this.registered = false;
        this.context = context;
        this.callback = callback;
        this.receiver = new ChargerReceiver();
        this.handler = new Handler();
    }

    private void setPlugged(final boolean b) {
        this.plugged = b;
        // After cancel() the new state is still recorded, but nothing is scheduled until start()
        // is called again.
        if (this.registered) {
            this.schedule();
        }
    }

    private void register() {
        if (!this.registered) {
            // BATTERY_CHANGED is a sticky broadcast, so registering delivers the current state
            // soon after start().
            this.context.
                    registerReceiver(this.receiver, new IntentFilter("android.intent.action.BATTERY_CHANGED"));
            this.registered = true;
        }
    }

    private void unregister() {
        if (this.registered) {
            this.context.unregisterReceiver(this.receiver);
            this.registered = false;
        }
    }

    /**
     * Cancels first so there is never more than one pending run. 5 × 60 × 1000 = 300000 ms, which
     * is five minutes, and it starts again from each call.
     */
    public void schedule() {
        this.cancelPending();
        if (this.plugged) {
            this.handler.postDelayed(this.callback, 5L * 60 * 1000);
        }
    }

    public void cancel() {
        this.cancelPending();
        this.unregister();
    }

    public void start() {
        this.register();
        // Before any broadcast has arrived plugged is false, so this first schedule() posts
        // nothing.
        this.schedule();
    }

    private void cancelPending() {
        // The null token removes everything queued on this handler. That includes state updates
        // the receiver has posted but that have not run yet.
        this.handler.removeCallbacksAndMessages(null);
    }

    private final class ChargerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context receiverContext, final Intent intent) {
            if ("android.intent.action.BATTERY_CHANGED".equals(intent.getAction())) {
                // true when the device is not plugged in
                final boolean onBattery = intent.getIntExtra("plugged", -1) <= 0;
                // The update is posted rather than applied here so that the flag and the
                // scheduling always change on the handler's thread.
                ChargerStateMonitor.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ChargerStateMonitor.this.setPlugged(onBattery);
                    }
                });
            }
        }
    }
}
