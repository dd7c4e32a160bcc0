/*
 * Normalises day strings to "yyyy-MM-dd" keys in their original order. Text that does not parse is
 * kept unchanged, so each key stays at its day's index.
 */
package app.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Turns the day strings read from the database into the "yyyy-MM-dd" keys of the day pagers, one
 * key per day at the same index.
 */
public final class DateListBuilder {

    private DateListBuilder() {
    }

    /**
     * The "yyyy-MM-dd" key of each day (a day may carry a time, as in "2023-05-10 09:00:00"); a
     * text that is no date is kept as it is. Null gives null.
     */
    public static ArrayList<String> build(ArrayList<String> days) {
        if (days == null) {
            return null;
        }
        // The format is created here and used only within this call.
        SimpleDateFormat keyFormat = new SimpleDateFormat("yyyy-MM-dd");
        ArrayList<String> keys = new ArrayList<String>(days.size());
        for (String day : days) {
            String key = day;
            if (day != null) {
                try {
                    // parse reads only the leading date and ignores the rest, so "2023-05-10
                    // 09:00:00" gives "2023-05-10". The format is lenient by default, so an
                    // out-of-range day rolls over into the next month.
                    key = keyFormat.format(keyFormat.parse(day.trim()));
                } catch (ParseException e) {
                    // not a date: kept as it is
                }
            }
            // Null and unparseable entries are added too, which keeps the list the same length as
            // days.
            keys.add(key);
        }
        return keys;
    }
}
