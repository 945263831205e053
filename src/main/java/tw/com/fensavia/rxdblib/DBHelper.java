/*
 * Opens the contacts database at schema version 1 and creates its single table on first use.
 * getById reads one row by RXID into a DBContactModel, and update writes a model's name and push
 * setting back to its existing row.
 */
package tw.com.fensavia.rxdblib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The local contact database: one table of camera receivers keyed by RXID.
 */
public class DBHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "contacts.db";
    private static final String TABLE = "contacts";

    public DBHelper(Context context) {
        super(context, DB_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // rxid is the primary key, so no RXID can have two rows.
        db.execSQL("CREATE TABLE " + TABLE + " (rxid TEXT PRIMARY KEY, name TEXT, push_setting INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * @return The receiver with this RXID, or null when it isn't there
     */
    public DBContactModel getById(String rxid) {
        // The RXID is bound as an argument, not joined into the SQL; the column order here fixes
        // indices 0, 1 and 2 below.
        Cursor cursor = getReadableDatabase().query(TABLE, new String[] { "rxid", "name", "push_setting" },
                "rxid = ?", new String[] { rxid }, null, null, null);
        try {
            // An empty result means the RXID has no row; the finally block still closes the cursor
            // on this early return.
            if (!cursor.moveToFirst())
                return null;
            return new DBContactModel(cursor.getString(0), cursor.getString(1), cursor.getInt(2));
        } finally {
            cursor.close();
        }
    }

    public void update(DBContactModel contact) {
        ContentValues values = new ContentValues();
        values.put("name", contact.getName());
        values.put("push_setting", contact.getPushSetting());
        // Only changes a row that already exists: an unknown RXID matches nothing, and no row is
        // inserted.
        getWritableDatabase().update(TABLE, values, "rxid = ?", new String[] { contact.getRxid() });
    }
}
