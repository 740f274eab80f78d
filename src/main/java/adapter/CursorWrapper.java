/*
 * Holds a cursor and whether it is requeried on its own when its content changes; dataValid keeps
 * the outcome of the last requery.
 */
package adapter;

import android.database.Cursor;

import app.observer.ChangeObserver;

public class CursorWrapper {
    public final boolean autoRequery;
    public final Cursor cursor;
    public boolean dataValid;

    public CursorWrapper(Cursor cursor, boolean autoRequery) {
        this.cursor = cursor;
        this.autoRequery = autoRequery;
        this.dataValid = cursor != null;
        if (cursor != null) cursor.registerContentObserver(new ChangeObserver(this));
    }
}
