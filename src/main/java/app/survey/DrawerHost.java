/*
 * Callback receiving a downloaded survey list, or notice that none arrived.
 */
package app.survey;

import java.util.List;

import pl.bramevex.myconf.gson.model.surveys.Survey;

public interface DrawerHost {
    void onExternalSurveysLoaded(List<Survey> surveys);
    void onNoExternalSurveys();
}
