/*
 * Persists each congress's surveys in a private SharedPreferences file as Gson JSON strings, keyed
 * by survey id, and reads them back for display and notifications. saveSurveys and updateSurveys
 * merge incoming surveys into the stored ones. getSurveys decodes every stored entry, and
 * getActiveSurveys filters that result by the active flag and the start date. A separate
 * per-congress preferences file holds the last refresh time, which isRefreshDue uses to allow at
 * most one refresh per minute. Each getInstance call builds a new helper with its own Gson.
 */
package app.survey;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import pl.bramevex.myconf.gson.model.surveys.Survey;

import com.google.gson.Gson;

import app.common.AppLog;

/**
 * Stores surveys per congress in SharedPreferences as strings from gson.toJson, keyed by survey id.
 */
public class CongressCheckHelper {

    private Gson gson;

    private CongressCheckHelper(){
        this.gson = new Gson();
    }

    /**
     * Returns true when no refresh time is stored or when at least 60000 ms (one minute) have
     * passed since it, and in that case stores the current time as the new mark, so a true result
     * also starts the next minute. Example: with the mark at t, a call at t+59 s gives false and
     * leaves the mark; a call at t+60 s gives true and moves the mark to t+60 s.
     */
    public static boolean isRefreshDue(Context context, int congressId){
        boolean result = false;
        SharedPreferences pref = context.getSharedPreferences(congressId + "_" + "survey_config", Context.MODE_PRIVATE);
        Date dateNow = new Date();
        long timeNow = dateNow.getTime();

        if(!pref.contains("pl.bramevex.myconf.surveys.INTERVAL")) {
            result = true;
        }else{
            if(timeNow - (pref.getLong("pl.bramevex.myconf.surveys.INTERVAL", 0)) >= 60000L){
                result = true;
            }
        }
        if(result){
            SharedPreferences.Editor edit = pref.edit();
            edit.remove("pl.bramevex.myconf.surveys.INTERVAL");
            edit.putLong("pl.bramevex.myconf.surveys.INTERVAL", timeNow);
            edit.commit();
        }
        return result;
    }

    public List<Survey> getSurveys(Context context, int congressId){
        SharedPreferences pref = context.getSharedPreferences("SURVEY_EXT_" + congressId, Context.MODE_PRIVATE);
        Map<String, ?> surveyMap = pref.getAll();
        List<Survey> resultSurveys = null;

        // Returns null rather than an empty list when nothing is stored, so callers must check for
        // null; getActiveSurveys does.
        if(surveyMap != null && !surveyMap.isEmpty()){
           resultSurveys = new ArrayList<Survey>(surveyMap.size());
            for(Map.Entry<String, ?> pair : surveyMap.entrySet()){
                try {
                    // Each stored value must be a JSON string; an entry that fails the cast or the
                    // parse is logged and left out, so the list can be shorter than the stored
                    // map, and its order follows the map's iteration.
                    Survey sv = gson.fromJson((String) pair.getValue(), Survey.class);
                    resultSurveys.add(sv);
                }catch(Exception ie){
                    AppLog.debug("SurveyStorageHelper", ie.getMessage() != null ? ie.getMessage() : "Error in SSH.get()");
                }
            }
        }
        return resultSurveys;
    }

    public List<Survey> getActiveSurveys(Context context, int congressId){
        List<Survey> surveys = this.getSurveys(context, congressId);
        List<Survey> result = new ArrayList<Survey>();
        // nothing stored yet
        if(surveys == null){
            return result;
        }
        Date currentDate = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date startSurvey;
        for(Survey survey : surveys){
            try {
                startSurvey = sdf.parse(survey.getStartDate());
                // The start date parses to midnight while currentDate holds the present time, so a
                // survey starting today passes once midnight is past and one starting tomorrow
                // does not; a missing or malformed start date goes to the catch and that survey is
                // skipped.
                if(survey.isActive() && (startSurvey.equals(currentDate) || startSurvey.before(currentDate))){
                    result.add(survey);
                }
            }catch(Exception ie){
                AppLog.debug("SurveyStorageHelper", "Problem with parsing date");
            }
        }
        return result;
    }

    public synchronized void saveSurveys(Context context, int congressId, List<Survey> surveys){
        SharedPreferences pref = context.getSharedPreferences("SURVEY_EXT_" + congressId, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();

        Survey localCopy;
        if(surveys != null && !surveys.isEmpty()) {
            for (Survey surv : surveys) {
                // A survey already stored keeps its other stored fields, including the notified
                // flag, and takes only the active flag, start date, notification date and
                // description from the incoming copy; an unknown id is stored whole. Stored
                // surveys absent from the list stay as they are, and a null or empty list writes
                // nothing.
                if(pref.contains(String.valueOf(surv.getId())))
                {
                    localCopy = gson.fromJson(pref.getString(String.valueOf(surv.getId()), null), Survey.class);
                    localCopy.setActive(surv.isActive());
                    localCopy.setStartDate(surv.getStartDate());
                    localCopy.setNotificationDate(surv.getNotificationDate());
                    localCopy.setDescription(surv.getDescription());
                    edit.putString(String.valueOf(localCopy.getId()), gson.toJson(localCopy, Survey.class));
                    edit.commit();
                }else
                {
                    edit.putString(String.valueOf(surv.getId()), gson.toJson(surv, Survey.class));
                    edit.commit();
                }
            }
        }
    }

    public synchronized void updateSurveys(Context context, int congressId, List<Survey> surveys){
        SharedPreferences pref = context.getSharedPreferences("SURVEY_EXT_" + congressId, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        Survey localCopy;
        if(surveys != null && !surveys.isEmpty()) {
            for (Survey surv : surveys) {
                if(pref.contains(String.valueOf(surv.getId())))
                {
                    localCopy = gson.fromJson(pref.getString(String.valueOf(surv.getId()), null), Survey.class);
                    localCopy.setActive(surv.isActive());
                    localCopy.setStartDate(surv.getStartDate());
                    // Unlike saveSurveys, this merge also copies the notified flag, so the
                    // incoming value overwrites the stored one.
                    localCopy.setNotified(surv.isNotified());
                    localCopy.setNotificationDate(surv.getNotificationDate());
                    localCopy.setDescription(surv.getDescription());
                    edit.putString(String.valueOf(localCopy.getId()), gson.toJson(localCopy, Survey.class));
                    edit.commit();
                }else
                {
                    edit.putString(String.valueOf(surv.getId()), gson.toJson(surv, Survey.class));
                    edit.commit();
                }
            }
        }
    }

    public static CongressCheckHelper getInstance(){
        return new CongressCheckHelper();
    }

}
