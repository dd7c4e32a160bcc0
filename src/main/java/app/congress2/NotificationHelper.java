/*
 * Builds and posts notifications and reports whether the active network is Wi-Fi.
 * buildNotification sends a broadcast for an action when tapped, while buildChannelNotification
 * opens an activity and can route a congress to its own channel. Both methods post the
 * notification through the given NotificationManager themselves instead of handing it back. The
 * small icon depends on whether the app is in the foreground.
 */
package app.congress2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Parcelable;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;

import app.prefs.CongressSelection;
import state.AppState;
import pl.bramevex.euromit2023.R;

public class NotificationHelper {

    public static Notification buildNotification(final String ticker, final String message, final String contentTitle,
                                                 final int largeIconResourceId, final Class<?> activityCls,
                                                 final int notificationId, final Context context,
                                                 final NotificationManager notificationManager, final String action,
                                                 final String extraKey, final ArrayList<? extends Parcelable> parcelableList,
                                                 final String actionTitle, final Integer iconId) {
        // Implicit intent by action only; activityCls is ignored here. The intent goes out as a
        // broadcast to the receivers registered for the action (MainActivity).
        Intent intent = new Intent(action);
        // The extra is attached only when both the list and its key are present; otherwise the
        // broadcast carries no extras.
        if (parcelableList != null && extraKey != null) {
            intent.putParcelableArrayListExtra(extraKey, parcelableList);
        }
        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // FLAG_IMMUTABLE exists from API 23 and is required for PendingIntents on newer
            // releases. Because the request code is always 0 and intents with the same action
            // match, FLAG_UPDATE_CURRENT replaces the extras of any earlier pending broadcast for
            // that action.
            pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        Resources res = context.getResources();
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
        notificationBuilder.setContentIntent(pendingIntent)
                .setSmallIcon(getSmallIcon(context))
                .setLargeIcon(BitmapFactory.decodeResource(res,largeIconResourceId))
                .setTicker(contentTitle)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentTitle(message)
                .setContentText(ticker);
        if (actionTitle != null && iconId != null) {
            // The action reuses the content PendingIntent, so tapping it does the same as
            // tapping the notification.
            notificationBuilder.addAction(iconId, actionTitle, pendingIntent);
        }
        // From API 26 a notification without a channel is not shown; these go to the shared channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel with an id that already exists leaves the user's settings for
            // that channel unchanged, so calling this on every notification is harmless.
            notificationManager.createNotificationChannel(new NotificationChannel("c4me-channel-1",
                    res.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH));
            notificationBuilder.setChannelId("c4me-channel-1");
        }
        notificationManager.notify(notificationId,notificationBuilder.build());

        return null;
    }

    public static Notification buildChannelNotification(final CongressSelection congressSelection, final String ticker, final String message, final String contentTitle,
                                                        final int largeIconResourceId, final Class<?> activityCls,
                                                        final int notificationId, final Context context,
                                                        final NotificationManager notificationManager, final String action,
                                                        final String extraKey, final ArrayList<? extends Parcelable> parcelableList,
                                                        final String actionTitle, final Integer iconId) {
        // This is an explicit intent to activityCls, unlike buildNotification, which broadcasts by
        // action.
        Intent intent = new Intent(context, activityCls);
        if (parcelableList != null && extraKey != null) {
            intent.putParcelableArrayListExtra(extraKey, parcelableList);
        }
        // CLEAR_TOP with SINGLE_TOP brings an existing instance of the activity forward and
        // delivers the intent to it, instead of stacking a new copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        Resources res = context.getResources();
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
        notificationBuilder.setContentIntent(pendingIntent)
                .setSmallIcon(getSmallIcon(context))
                .setLargeIcon(BitmapFactory.decodeResource(res,largeIconResourceId))
                .setTicker(contentTitle)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentTitle(message)
                .setContentText(ticker);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId;
            // A congress marked dedicated gets its own channel; for example, congress id 42 uses
            // "c4me-channel-42". All other congresses share "c4me-channel-1" with
            // buildNotification.
            if (congressSelection.isDedicated()) {
                channelId = "c4me-channel-" + congressSelection.getCongressId();
            } else {
                channelId = "c4me-channel-1";
            }
            String name = res.getString(R.string.app_name);
            NotificationChannel notificationChannel = new NotificationChannel(channelId,
                    name,
                    NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);
            notificationBuilder.setChannelId(notificationChannel.getId());
        }
        // BigTextStyle shows the full ticker text when the notification is expanded. The vibration
        // pattern means no delay, 400 ms on, 200 ms off, then 400 ms on.
        notificationManager.notify(notificationId,notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(ticker)).setVibrate(new long[]{0,400,200,400}).build());

        return null;
    }

    /**
     * Returns true only when an active network exists, its type is Wi-Fi, and it is connected;
     * mobile data or no network gives false.
     */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo == null) {
           return false;
        }
        if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return networkInfo.isConnected();
        }
        return false;
    }

    /**
     * A null context, or an app that is not in the foreground, gets the app's notification
     * drawable; otherwise the framework star icon is used.
     */
    private static int getSmallIcon(Context context) {
        boolean useDefaultIcon = true;
        if (context != null) {
            useDefaultIcon = !AppState.getInstance().isInForeground(context);
        }
        return useDefaultIcon ? R.drawable.notification_lollipop : android.R.drawable.star_big_off;
    }
}
