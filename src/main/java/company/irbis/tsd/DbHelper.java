/*
 * Opens the local SQLite file tsd.db at version 1. Both lifecycle callbacks are empty, so creating
 * or changing tables is left entirely to other code.
 */
package company.irbis.tsd;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Локальная база терминала. Таблицы создает Main.initDB.
 */
public class DbHelper extends SQLiteOpenHelper {

    public DbHelper(Context context) {
        super(context, "tsd.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
