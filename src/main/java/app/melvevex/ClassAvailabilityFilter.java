package app.melvevex;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import plugin.PluginInfo;

public class ClassAvailabilityFilter {

    public static List<PluginInfo> filterLoadable(final Context context, final List<PluginInfo> list) {
        final ArrayList<PluginInfo> list2 = new ArrayList<>();

        for (final PluginInfo pluginInfo : list) {
            if (!TextUtils.isEmpty(pluginInfo.getClassName())) {
                try {
                    if (Class.forName(pluginInfo.getClassName(), false,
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
