/*
 * Describes one statistics event with the app client, device, OS, congress and user uuid.
 * StatsBuilder gathers the values: its field initializers read Android Build constants and the
 * current time, and its constructor adds the stored user uuid, the client name and a composed
 * device label. The chained action, server and congress calls fill the rest, and build then copies
 * the values into a new entry.
 */
package pl.bramevex.myconf.gson.model.stats;

import android.content.Context;
import android.os.Build;

import app.prefs.CongressSelection;
import app.prefs.PreferencesStore;

import java.util.Date;

import pl.bramevex.euromit2023.R;

import app.common.AppInfo;

public class DownloadStatsEntry {
    private String action;
    private String client;
    private int congress;
    private String device;
    private String id;
    private String os;
    private String osVersion;
    private String server;
    private long timestamp;
    private String uuid;

    public String getAction() {
        return this.action;
    }

    public String getClient() {
        return this.client;
    }

    public int getCongress() {
        return this.congress;
    }

    public String getDevice() {
        return this.device;
    }

    public String getOs() {
        return this.os;
    }

    public String getOsVersion() {
        return this.osVersion;
    }

    public String getServer() {
        return this.server;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public String getUuid() {
        return this.uuid;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public void setCongress(int congress) {
        this.congress = congress;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * Private, so instances are created through StatsBuilder.build; the builder has no id, so id
     * keeps its default of null.
     */
    private DownloadStatsEntry(StatsBuilder builder) {
        this.action = builder.getAction();
        this.client = builder.getClient();
        this.timestamp = builder.getTimestamp();
        this.congress = builder.getCongress();
        this.device = builder.getDevice();
        this.os = builder.getOs();
        this.osVersion = builder.getOsVersion();
        this.server = builder.getServer();
        this.uuid = builder.getUuid();
    }

    public static class StatsBuilder {
        private String action;
        private String client;
        private int congress;
        private String server;
        private String uuid;
        /**
         * Field initializers run before the constructor body, so these Build values are already
         * set when the device label is composed. Manufacturer, product and model only feed that
         * label and are not copied into the entry.
         */
        private String manufacturer = Build.MANUFACTURER;
        private String device = Build.DEVICE;
        private String os = "Android";
        private String osVersion = Build.VERSION.RELEASE;
        private String product = Build.PRODUCT;
        private String model = Build.MODEL;
        /**
         * Seconds since the epoch, taken when the builder is created rather than when build is
         * called; 1,700,000,000,123 ms becomes 1,700,000,000.
         */
        private long timestamp = new Date().getTime() / 1000;

        public StatsBuilder(Context context, CongressSelection congressSelection) {
            this.uuid = PreferencesStore.getUserUuid(context.getSharedPreferences("chat_settings", Context.MODE_PRIVATE));
            // The client reads as the app name, a space and the version name.
            this.client = context.getString(R.string.app_name) + " " + AppInfo.getVersionName(context);
            // The device label puts a space before the manufacturer and before the product, adds
            // the model in parentheses only when it differs from both, and then trims the leading
            // space. For manufacturer Maker, product alpha and model A1 this gives Maker alpha
            // (A1); with model alpha it gives Maker alpha.
            StringBuilder sb = new StringBuilder();
            if (this.manufacturer != null) {
                sb.append(" ");
                sb.append(this.manufacturer);
            }
            if (this.product != null) {
                sb.append(" ");
                sb.append(this.product);
            }
            String model = this.model;
            if (model != null && !model.equals(this.product) && !this.model.equals(this.manufacturer)) {
                sb.append(" (");
                sb.append(this.model);
                sb.append(")");
            }
            this.device = sb.toString().trim();
            // Starts from the selected congress; congress() can replace it afterwards.
            this.congress = congressSelection.getCongressId();
        }

        /**
         * The chaining methods action, congress and server return this, unlike the plain setters
         * below, so several calls can be strung together before build.
         */
        public StatsBuilder action(String action) {
            this.action = action;
            return this;
        }

        /**
         * Each call creates a new entry from the builder's current values, so one builder can
         * produce several entries that share the same timestamp.
         */
        public DownloadStatsEntry build() {
            return new DownloadStatsEntry(this);
        }

        public StatsBuilder congress(int congress) {
            this.congress = congress;
            return this;
        }

        public String getAction() {
            return this.action;
        }

        public String getClient() {
            return this.client;
        }

        public int getCongress() {
            return this.congress;
        }

        public String getDevice() {
            return this.device;
        }

        public String getModel() {
            return this.model;
        }

        public String getOs() {
            return this.os;
        }

        public String getOsVersion() {
            return this.osVersion;
        }

        public String getProduct() {
            return this.product;
        }

        public String getServer() {
            return this.server;
        }

        public long getTimestamp() {
            return this.timestamp;
        }

        public String getUuid() {
            return this.uuid;
        }

        public StatsBuilder server(String server) {
            this.server = server;
            return this;
        }

        public void setAction(String action) {
            this.action = action;
        }

        public void setClient(String client) {
            this.client = client;
        }

        public void setCongress(int congress) {
            this.congress = congress;
        }

        /**
         * Builder setters affect only entries built after the call; setDevice replaces the
         * composed label.
         */
        public void setDevice(String device) {
            this.device = device;
        }

        public void setModel(String model) {
            this.model = model;
        }

        public void setOs(String os) {
            this.os = os;
        }

        public void setOsVersion(String osVersion) {
            this.osVersion = osVersion;
        }

        public void setProduct(String product) {
            this.product = product;
        }

        public void setServer(String server) {
            this.server = server;
        }

        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }

        public void setUuid(String uuid) {
            this.uuid = uuid;
        }
    }
}
