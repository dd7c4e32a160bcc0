/*
 * Background task that reads every stored survey of one congress and posts a single notification
 * when any active survey not yet notified has a notification date from today back through the
 * previous four days. showNotifications collects those surveys in sorted order and passes them,
 * with the action and string resources, to NotificationHelper.buildNotification. Nothing is posted
 * when storage is empty or no survey qualifies.
 */
package app.survey;

import android.app.NotificationManager;
import android.content.Context;
import android.os.AsyncTask;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import pl.bramevex.euromit2023.R;
import pl.bramevex.myconf.gson.model.surveys.Survey;

import app.common.MainActivity;
import app.congress2.NotificationHelper;

public class SurveyNotificationTask extends AsyncTask<Void, Void, Void> {

    private Context context;
    private NotificationManager notificationManager;
    private int congressId;

    private SurveyNotificationTask(int congressId, Context context, NotificationManager notificationManager){
        this.congressId = congressId;
        this.context = context;
        this.notificationManager = notificationManager;
    }

    private void showNotifications(final Context context, final NotificationManager mng, List<Survey> surveys){
        ArrayList<Survey> eligibleSurveys = null;
        Date now = new Date();
        long currentTime = now.getTime();
        // The product is 432,000,000 ms, which stays below the int limit, so the int arithmetic
        // does not overflow before it is widened.
        final long fiveDaysInMillis = 5 * 24 * 60 * 60 * 1000;
        Date fiveDaysAgo = new Date(currentTime - fiveDaysInMillis);
        Date notificationDate;
        Date currentDate;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        boolean alertAppeared = false;

        if(surveys == null){
            return;
        }

        for(Survey surv : surveys){
            if(surv.isNotified()){
                continue;
            }
            if(!surv.isActive()){
                continue;
            }
            notificationDate = null;
            try {
                notificationDate = sdf.parse(surv.getNotificationDate());
                // Formatting and then reparsing now drops the time of day, so currentDate is
                // today's midnight and compares exactly with the parsed notification date.
                currentDate = sdf.parse(sdf.format(now));
            } catch (ParseException e) {
                e.printStackTrace();
                // a survey whose notification date cannot be read is skipped
                continue;
            }
            // notification date is not in the future and at most five days old
            if(!currentDate.before(notificationDate) && (currentDate.equals(notificationDate) || fiveDaysAgo.before(notificationDate))){
                if(eligibleSurveys == null){
                    eligibleSurveys = new ArrayList<Survey>();
                }
                eligibleSurveys.add(surv);
                Collections.sort(eligibleSurveys);
                alertAppeared = true;
            }
        }
        if(alertAppeared){
            // The helper receives eligibleSurveys only when alertAppeared is true, which
            // guarantees the list is non-null.
            NotificationHelper.buildNotification(context.getString(R.string.notification_surveys_content_text),
                    context.getString(R.string.notification_surveys_title), context.getString(R.string.notification_surveys_content_text),
                    R.drawable.c4me_512, MainActivity.class, 7879397, context, mng,
                    MainActivity.EXT_SURVEYS_ALERT_ACTION, "notifiedList",
                    eligibleSurveys, context.getString(R.string.notification_surveys_action_text), R.drawable.ic_drawer);
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        List<Survey> surveys = CongressCheckHelper.getInstance().getSurveys(context, congressId);
        showNotifications(context, notificationManager, surveys);
        return null;
    }

    public static SurveyNotificationTask create(int congressId, Context context, NotificationManager notificationManager){
        return new SurveyNotificationTask(congressId, context, notificationManager);
    }

}
