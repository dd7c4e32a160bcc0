package cursor;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.cursoradapter.widget.CursorAdapter;

/**
 * This adapter inflates one fixed layout per row, and binding row data is left to subclasses.
 */
public abstract class LayoutCursorAdapter extends CursorAdapter {
    private int layoutId;
    private int dropDownLayoutId;
    private LayoutInflater inflater;

    /**
     * Constructor.
     *
     * @param context                      The context used to obtain the layout inflater
     * @param c                            The database cursor.
     * @param layoutId                     identifier of layout of view representing certain cursor content,
     *                                     used for both list and drop-down views
     * @param autoRequery                  passed on to the base adapter
     */
    @Deprecated
    public LayoutCursorAdapter(Context context, int layoutId, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
        this.layoutId = layoutId;
        // Drop-down rows use the same layout as list rows.
        this.dropDownLayoutId = layoutId;
        // The inflater is looked up once here and reused for every row.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Passing false makes the parent supply layout params only, and the list attaches the view
        // itself.
        return inflater.inflate(layoutId,parent,false);
    }

    @Override
    public View newDropDownView(Context context, Cursor cursor, ViewGroup parent) {
        return inflater.inflate(dropDownLayoutId,parent,false);
    }
}
