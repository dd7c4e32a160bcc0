/*
 * Watches the default light sensor while auto-torch is enabled in the camera settings, and
 * switches the torch through the camera manager. A reading at or below 45 turns the torch on, and
 * one at or above 450 turns it off. Readings in between change nothing, so the torch does not
 * flicker near a single threshold. Torch calls are posted to a Handler bound to the thread that
 * built this object. start() and stop() must be paired so the listener is released.
 */
package app.ui.device;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;

import com.journeyapps.barcodescanner.camera.CameraManager;
import com.journeyapps.barcodescanner.camera.CameraSettings;

public final class ProximityScreenController implements SensorEventListener {

    private final Context context;
    private final CameraManager callback;
    private final CameraSettings settings;
    private final Handler handler;
    private Sensor sensor;

    public ProximityScreenController(final Context context, final CameraManager callback, final CameraSettings settings) {
        super();
        this.context = context;
        this.callback = callback;
        this.settings = settings;
        this.handler = new Handler();
    }

    public void start() {
        // Without auto-torch nothing is registered, sensor stays null, and stop() then does
        // nothing.
        if (settings.isAutoTorchEnabled()) {
            final SensorManager systemService = (SensorManager) context.
                    getSystemService("sensor");
            // 5 = light sensor
            final Sensor defaultSensor = systemService.getDefaultSensor(5);
            this.sensor = defaultSensor;
            // A device without the sensor simply never gets readings, and the torch is left alone.
            if (defaultSensor != null) {
                systemService.registerListener(this,
                        this.sensor, 3);
            }
        }
    }

    @Override
    public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
    }

    @Override
    public void onSensorChanged(final SensorEvent sensorEvent) {
        final float n = sensorEvent.values[0];
        if (this.callback != null) {
            // values[0] is the sensor's first reading. The gap between 45 and 450 gives the
            // hysteresis, so a reading of 200 keeps whatever state the torch last had.
            if (n <= 45.0f) {
                this.notifyProximity(true);
                return;
            }
            if (n >= 450.0f) {
                this.notifyProximity(false);
            }
        }
    }

    public void stop() {
        if (this.sensor != null) {
            ((SensorManager) this.context.getSystemService("sensor")).
                    unregisterListener(this);
            // Clearing the field makes a second stop() do nothing.
            this.sensor = null;
        }
    }

    /**
     * The torch change is posted rather than called directly, so it always runs on the handler's
     * thread and not on the thread that delivers sensor events.
     */
    private void notifyProximity(final boolean b) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                ProximityScreenController.this.callback.setTorch(b);
            }
        });
    }
}
