/*
 * Stores values as Gson JSON strings in named, private SharedPreferences files. getValue reads one
 * key and putValue writes one key. getValues parses every entry of a file into the given class.
 * replaceValues empties a file and then writes each list element under its hash code. Readers
 * return null rather than an empty result when nothing is found.
 */
package storage;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.Array;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;

import app.common.AppLog;

/**
 * Helper operating on Android SharedPreferences API, storing values as JSON
 */
public class PrefsStorage {

    public static <T> T getValue(Context context, String prefsPackage, String key, Class<T> type) {
        SharedPreferences prefs = context.getSharedPreferences(prefsPackage, Context.MODE_PRIVATE);
        T result = null;
        if (prefs != null) {
            // A missing key returns null without parsing.
            if (prefs.contains(key)) {
                String json = prefs.getString(key, null);
                AppLog.verbose("OfflineStorage", "Property value [" + key + "]=[" + json + "]");
                if (json != null) {
                    Gson jsonMapper = new Gson();
                    result = jsonMapper.fromJson(json, type);
                }
            }
        }
        return result;
    }

    public static <T> List<T> getValues(Context context, String prefsPackage, Class<T> type) {
        SharedPreferences prefs = context.getSharedPreferences(prefsPackage, Context.MODE_PRIVATE);
        List<T> result = null;

        if (prefs != null) {
            for (Map.Entry<String, ?> property : prefs.getAll().entrySet()) {
                // Every entry must be a String, as putValue and replaceValues write them. Any
                // other stored type fails this cast.
                String json = (String) property.getValue();
                Gson jsonMapper = new Gson();
                T nextItem = jsonMapper.fromJson(json, type);
                // Gson yields null for a JSON "null" entry, and such entries are skipped. The list
                // is created only on the first parsed item.
                if (nextItem != null) {
                    if (result == null) {
                        result = new ArrayList<>();
                    }

                    result.add(nextItem);
                }
            }
        }
        return result;
    }


    /**
     * Saves one value to {@link SharedPreferences}
     *
     * @param prefsPackage     name of the SharedPreferences file
     */
    public synchronized static <T> void putValue(Context context, String prefsPackage, String key, T value, Type type) {
        SharedPreferences prefs = context.getSharedPreferences(prefsPackage, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        Gson jsonMapper = new Gson();
        // The explicit type guides Gson's serialization, so generic values keep their declared
        // shape.
        String json = jsonMapper.toJson(value, type);

        AppLog.verbose("OfflineStorage", "Saving property " + key + " = " + json);
        editor.putString(key, json);
        editor.apply();
    }

    /**
     * Saves list of values to {@link SharedPreferences} clearing earlier values,
     * each one keyed by its hash code
     *
     * @param prefsPackage     name of the SharedPreferences file
     */
    public synchronized static <T> void replaceValues(Context context, String prefsPackage, List<T> values, Class<T[]> type) {
        SharedPreferences prefs = context.getSharedPreferences(prefsPackage, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // The clear is applied on its own, so even a null or empty list leaves the file empty.
        editor.clear().apply();

        // For example, Note[].class gives Note.class, which is used both to build the array and to
        // serialize each entry.
        Class<T> entryType = (Class<T>) type.getComponentType();

        T[] array = null;
        if (values != null && values.size() > 0) {
            array = PrefsStorage.toArray(entryType, values);
        }

        if (array == null)
            return;

        for (T entry : array) {
            // Entries with equal hash codes share one key, so the later entry overwrites the
            // earlier one.
            String hashCode = String.valueOf(entry.hashCode());

            Gson jsonMapper = new Gson();
            String value = jsonMapper.toJson(entry, entryType);

            editor.putString(hashCode, value);
        }

        // Every put queued in the loop is persisted with a single apply.
        editor.apply();
    }

    public static <T> T[] toArray(Class<T> entryType, Collection<T> values) {
        // A typed array sized to the collection lets toArray fill it instead of returning
        // Object[].
        return values.toArray((T[]) Array.newInstance(entryType, values.size()));
    }
}
