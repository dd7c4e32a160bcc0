/*
 * A single shared instance answers from two sources: the stored congress selection read through
 * PreferencesStore, and the running processes that ActivityManager reports. Nothing is cached, so
 * every call reads the current state.
 */
package state;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

import app.prefs.CongressSelection;
import app.prefs.PreferencesStore;
import data.congress.Congress;

/**
 * Answers questions about the app's state: whether a congress is selected, which one is saved,
 * and whether the app is in the foreground.
 */
public class AppState {

    /**
     * Created eagerly when the class loads; it holds no fields, so sharing it needs no locking.
     */
    private static final AppState INSTANCE = new AppState();

    public static AppState getInstance() {
        return INSTANCE;
    }

    /**
     * True when the current selection names a congress (id other than -1).
     */
    public boolean isCongressSelected(Context context) {
        CongressSelection selection = PreferencesStore.getCurrentCongress(context);
        // Both a missing selection and the -1 sentinel count as no congress.
        return selection != null && selection.getCongressId() != -1;
    }

    /**
     * The selected congress as stored among the loaded ones; null when none is selected or it is
     * not stored.
     */
    public Congress getSavedCongress(Context context) {
        CongressSelection selection = PreferencesStore.getCurrentCongress(context);
        // Same test as isCongressSelected; when it passes, the result is whatever the selection
        // holds, which may itself be null.
        return selection != null && selection.getCongressId() != -1 ? selection.getCongress() : null;
    }

    public boolean isInForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // A missing service and a null process list both lead to false.
        List<ActivityManager.RunningAppProcessInfo> processes = am != null ? am.getRunningAppProcesses() : null;
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            // Matches only a process whose name equals the package name, which is the app's main
            // process; the app's other processes, with suffixed names, are not counted.
            if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && context.getPackageName().equals(info.processName)) {
                return true;
            }
        }
        return false;
    }
}
