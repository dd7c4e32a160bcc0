/*
 * Narrows a list of library entries to those whose class-path names a class the app's own class
 * loader can find. Entries with an empty class-path are dropped, and the order of the rest is
 * kept. Lookup failures are swallowed per entry, so one bad entry never stops the rest of the
 * scan.
 */
package app.melvevex;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import com.mikepenz.aboutlibraries.entity.Library;

public class ClassAvailabilityFilter {

    public static List<Library> filterLoadable(final Context context, final List<Library> list) {
        final ArrayList<Library> list2 = new ArrayList<>();

        for (final Library pluginInfo : list) {
            if (!TextUtils.isEmpty(pluginInfo.getClassPath())) {
                try {
                    // The class is only loaded, not initialised, because the second argument is
                    // false. This means no static initialisers run just to test whether it exists.
                    // The loader comes from a package context built for the app's own package, and
                    // that context is created again for every entry.
                    if (Class.forName(pluginInfo.getClassPath(), false,
                            context.createPackageContext(context.getPackageName(), 3).getClassLoader()) != null) {
                        list2.add(pluginInfo);
                    }
                } catch (PackageManager.NameNotFoundException ex) {
                    // entries whose class cannot be loaded are skipped
                } catch (ClassNotFoundException ex2) {
                    // entries whose class cannot be loaded are skipped
                }
            }
        }
        return list2;
    }
}
