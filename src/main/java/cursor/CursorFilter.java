/*
 * Bridges Android's Filter to a client that owns the cursor. performFiltering asks the client for
 * a cursor matching the constraint and wraps it in FilterResults; publishResults hands that cursor
 * back through changeCursor. convertResultToString lets the client turn a cursor into display
 * text.
 */
package cursor;

import android.database.Cursor;
import android.widget.Filter;

class CursorFilter extends Filter {

    interface FilterClient {
        Cursor runQuery(CharSequence constraint);

        CharSequence convertToString(Cursor cursor);

        Cursor getCursor();

        void changeCursor(Cursor cursor);
    }

    FilterClient client;

    CursorFilter(FilterClient client) {
        this.client = client;
    }

    @Override
    public CharSequence convertResultToString(Object resultValue) {
        return client.convertToString((Cursor) resultValue);
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        // A null cursor from the client gives a count of zero and null values.
        Cursor cursor = client.runQuery(constraint);

        FilterResults results = new FilterResults();
        if (cursor != null) {
            results.count = cursor.getCount();
            results.values = cursor;
        } else {
            results.count = 0;
            results.values = null;
        }
        return results;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        Cursor oldCursor = client.getCursor();

        // A null result keeps the current cursor, and the same cursor is not handed back again.
        if (results.values != null && results.values != oldCursor) {
            client.changeCursor((Cursor) results.values);
        }
    }
}
