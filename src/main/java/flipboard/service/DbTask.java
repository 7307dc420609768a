package flipboard.service;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * A unit of work on one table of the app's database, run by {@link FlipboardManager#runDbTask} or
 * {@link FlipboardManager#runDbTransaction}. {@link #run()} sees the database, the table, and the
 * cursor of its last {@link #query}, whose current row the getters read.
 */
public abstract class DbTask {
    protected SQLiteDatabase db;
    protected String table;
    protected Cursor cursor;

    protected abstract void run();

    final void execute(SQLiteDatabase db, String table) {
        this.db = db;
        this.table = table;
        try {
            run();
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
    }

    protected void query(String sql, String... args) {
        if (cursor != null) {
            cursor.close();
        }
        cursor = db.rawQuery(sql, args);
    }

    /** Inserts a row into the table; returns its id, or -1. */
    protected long insert(ContentValues values) {
        return db.insert(table, null, values);
    }

    /** Updates the matching rows; true if there was any. */
    protected boolean update(ContentValues values, String where, String[] whereArgs) {
        return db.update(table, values, where, whereArgs) > 0;
    }

    protected int delete(String where, String[] whereArgs) {
        return db.delete(table, where, whereArgs);
    }

    protected boolean tableExists(String name) {
        try (Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?", new String[]{name})) {
            return c.moveToNext();
        }
    }

    public byte[] getBlob(String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? null : cursor.getBlob(index);
    }

    public long getLong(String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 ? 0 : cursor.getLong(index);
    }

    public boolean getBoolean(String column) {
        return getLong(column) != 0;
    }
}
