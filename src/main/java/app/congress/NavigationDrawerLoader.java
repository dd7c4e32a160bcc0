/*
 * Builds the navigation drawer header for one congress from its name and logo. The left join keeps
 * the congress row even when it has no logo. ImageStore is asked for the drawable at the stored
 * image location, and the bundled default logo is used whenever that yields null.
 */
package app.congress;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;

import pl.bramevex.euromit2023.R;

import app.common.AppLog;
import app.common.ImageStore;
import navigation.NavigationDrawerItem;

public class NavigationDrawerLoader {
    public static NavigationDrawerItem load(Context context, int congressID, SQLiteDatabase db){
        String sql = "select c.name, i.image_location from congress c left outer join "+
                "image_data i on (c.logo_id = i.id) where c.id = ?";
        String[] params = {String.valueOf(congressID)};
        AppLog.verbose("NavigationDrawerProvider","QUERY = "+sql);
        Cursor cursor = db.rawQuery(sql,params);
        if(cursor.getCount() == 0){
            cursor.close();
            return null;
        }
        cursor.moveToFirst();

        Drawable drawable = ImageStore.loadDrawable(cursor.getString(1), context);
        if (drawable == null) {
            drawable = context.getResources().getDrawable(R.drawable.c4me_logo_2_200_200);
        }

        // The name is read before the cursor is closed; the method returns null when no congress
        // has that ID.
        NavigationDrawerItem  navigationDrawerItem = new NavigationDrawerItem(cursor.getString(0),drawable);
        cursor.close();
        return navigationDrawerItem;
    }
}
