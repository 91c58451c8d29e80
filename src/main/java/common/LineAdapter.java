package common;

import android.content.Context;
import android.database.Cursor;
import android.widget.SimpleCursorAdapter;

/**
 * The cursor adapter of the product lists. Its two last arguments are CursorAdapter flags
 * (FLAG_AUTO_REQUERY is 1, FLAG_REGISTER_CONTENT_OBSERVER is 2); both are applied.
 */
public class LineAdapter extends SimpleCursorAdapter {

    public LineAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to,
                       int flags, int observerFlags) {
        super(context, layout, cursor, from, to, flags | observerFlags);
    }
}
