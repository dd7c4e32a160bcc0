/*
 * Handles the app's version: reads the installed version name, asks the master servers for the
 * offered version and compares dotted versions part by part. It also posts the update notification
 * and opens the app's store page through a market: intent.
 */
package app.common;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import app.network.NetworkUtils;

/**
 * The app's own version: its installed version name, the version the master servers offer, the
 * comparison of two versions and the way to the store page of the app.
 */
public class AppInfo {

    /**
     * Notification channel id used for update notifications on API 26 and above.
     */
    private static final String UPDATE_CHANNEL = "c4me-app-update";

    public static String getVersionName(Context context) {
        // Looks up this app's own package, so the not-found case returns null only if that lookup
        // fails.
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * The newest app version as the first answering master server tells it; null when none
     * answers.
     */
    public static String getMarketVersion(String[] servers) {
        // The request goes to the servers in the given order and returns the first answer.
        String version = NetworkUtils.getStringWithFallback("/availableCon2/resources/version", servers, null);
        // A blank answer counts the same as no answer; surrounding whitespace is removed from a
        // real version.
        if (version == null || version.trim().isEmpty()) {
            return null;
        }
        return version.trim();
    }

    /**
     * True when other is a higher dotted version than current ("3.0.10" > "3.0.9"; a missing part
     * counts as 0). A part that is not a number compares as text.
     */
    public static boolean isNewerVersion(Context context, String current, String other) {
        // A null on either side means the versions can't be compared, so no update is reported.
        if (current == null || other == null) {
            return false;
        }
        String[] a = current.trim().split("\\.");
        String[] b = other.trim().split("\\.");
        // Compares part by part and stops at the first difference, so "3.0" against "3.0.1"
        // compares "0" with "1" in the third place and returns true.
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            String x = i < a.length ? a[i] : "0";
            String y = i < b.length ? b[i] : "0";
            int cmp;
            try {
                // The order is reversed so a positive result means other is higher.
                cmp = Long.compare(Long.parseLong(y), Long.parseLong(x));
            } catch (NumberFormatException e) {
                // If either part is not a number, both parts are compared as strings.
                cmp = y.compareTo(x);
            }
            if (cmp != 0) {
                return cmp > 0;
            }
        }
        // All parts are equal, as in "3.1" against "3.1.0", so other is not newer.
        return false;
    }

    /**
     * Posts the "new app version" notification; tapping it opens the store page of the app.
     */
    public static void showUpdateNotification(String text, String title, String ticker, int iconRes, int id,
                                              Context context, NotificationManager notificationManager) {
        // From API 23 the PendingIntent is made immutable; FLAG_UPDATE_CURRENT lets a later post
        // update the intent under the same request code 0.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
        // NEW_TASK is needed because the store activity starts from a notification rather than
        // from an activity.
        Intent store = storeIntent(context).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26 and above a notification needs a channel; creating one that already exists
            // does not add a second channel.
            notificationManager.createNotificationChannel(new NotificationChannel(UPDATE_CHANNEL, title,
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, UPDATE_CHANNEL)
                .setSmallIcon(iconRes)
                .setTicker(ticker)
                .setContentTitle(title)
                .setContentText(text)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, 0, store, flags));
        // Posting again with the same id replaces the earlier update notification.
        notificationManager.notify(id, builder.build());
    }

    /**
     * Opens the app's store page; throws ActivityNotFoundException when nothing can show it.
     */
    public static void openStorePage(Activity activity) {
        activity.startActivity(storeIntent(activity));
    }

    private static Intent storeIntent(Context context) {
        // Builds a market: details link for this package, handled by whatever app on the device
        // claims that scheme.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
    }
}
