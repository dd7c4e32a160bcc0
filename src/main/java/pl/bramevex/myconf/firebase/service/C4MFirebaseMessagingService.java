/*
 * Handles incoming push messages. It logs the message metadata, then reads title, body, timestamp,
 * action, topic and congressId from the data payload and saves a DetailedPushMessage built from
 * them. A notification opening the inbox is shown only when the action is "c4me_open_inbox" and
 * the topic names the congress currently selected in preferences. Any exception in the payload
 * handling is caught and logged at debug level, and no notification is shown for that message.
 */
package pl.bramevex.myconf.firebase.service;

import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.common.AppLog;
import app.common.MainActivity;
import app.congress2.NotificationHelper;
import app.prefs.CongressSelection;
import app.prefs.PreferencesStore;

import pl.bramevex.euromit2023.R;
import pl.bramevex.myconf.activities.InboxSherlockFragmentActivity;
import pl.bramevex.myconf.gson.model.push.DetailedPushMessage;

public class C4MFirebaseMessagingService extends FirebaseMessagingService {

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {

		// Log data to Log Cat
		AppLog.verbose("C4MFirebaseMessagingService", "From: " + remoteMessage.getFrom());
		AppLog.verbose("C4MFirebaseMessagingService", "MessageId: " + remoteMessage.getMessageId());

		AppLog.verbose("C4MFirebaseMessagingService", "CollapseKey: " + remoteMessage.getCollapseKey());
		AppLog.verbose("C4MFirebaseMessagingService", "MessageType: " + remoteMessage.getMessageType());
		AppLog.verbose("C4MFirebaseMessagingService", "SentTime: " + remoteMessage.getSentTime());
		AppLog.verbose("C4MFirebaseMessagingService", "TTL: " + remoteMessage.getTtl());
		AppLog.verbose("C4MFirebaseMessagingService", "To: " + remoteMessage.getTo());

		// check if message contains a data payload
		if (remoteMessage.getData() != null) {
			try{
				String title = (String)remoteMessage.getData().get("title");
				String body = (String)remoteMessage.getData().get("body");
				// A missing timestamp key makes parseLong receive null, which throws
				// NumberFormatException and lands in the second catch; the same holds for
				// congressId below.
				long timestamp = Long.parseLong((String)remoteMessage.getData().get("timestamp"));
				String action = (String)remoteMessage.getData().get("action");
				String topic = (String)remoteMessage.getData().get("topic");
				int cId = Integer.parseInt((String)remoteMessage.getData().get("congressId"));
				
				// For timestamp "12345" and congressId "7", the message is built with "12345",
				// 12345, title, body, action and "ID7".
				DetailedPushMessage detPushMsg = new DetailedPushMessage(String.valueOf(timestamp), timestamp, title, body, action, "ID"+cId);

				
				Context context = getApplicationContext();				
				NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

				
				// Saving happens before the congress check, so messages meant for other congresses
				// are still stored; they only get no notification.
				detPushMsg.save(context);
				
				CongressSelection currentCongress = PreferencesStore.getCurrentCongress(context);
				int currentCongressId = currentCongress.getCongressId();
				
				// check if receiver of the message belongs to the same congress
				// as the push message
				if ("c4me_open_inbox".equals(action) && topic.equals("C4ME"+currentCongressId)) {
                    NotificationHelper.buildChannelNotification(currentCongress, 
                    		body, 
                    		title, 
                    		title, 
                    		R.drawable.c4me_512, 
                    		InboxSherlockFragmentActivity.class, 
                    		20,
                    		context,
                    		notificationManager,
                    		MainActivity.GENERAL_INFO_ACTION,
                    		null, 
                    		null, 
                    		title,
                    		R.drawable.ic_drawer);
                }
	                
				// else ignore		
			} catch (NullPointerException e) {
				String msg = "Something was null";
				if (e.getMessage() != null) {
					msg = e.getMessage();
				}
				AppLog.debug("C4MFirebaseMessagingService", msg);
			} catch (NumberFormatException e) {
				String msg = "Can't parse the timestamp or congressId";
				if (e.getMessage() != null) {
					msg = e.getMessage();
				}
				AppLog.debug("C4MFirebaseMessagingService", msg);
			} catch (Exception e) {
				String msg = "Something went very wrong!";
				if (e.getMessage() != null) {
					msg = e.getMessage();
				}
				AppLog.debug("C4MFirebaseMessagingService", msg);
			}
		}
	}

}
