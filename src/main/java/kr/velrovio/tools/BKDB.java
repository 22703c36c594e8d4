/*
 * Creates the app's SQLite schema on first open: TB_FILE_INFO keeps one row per file path with
 * tags and a thumbnail, TB_BOOKMARK rows point at a file through file_key, and TB_TAGLIST keeps
 * each tag once.
 */
package kr.velrovio.tools;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

// The app's database: file info (tags, thumbnail), bookmarks of a file, and the tag list.
public class BKDB extends SQLiteOpenHelper {
    static final String DB_NAME = "iclooplayer.db";
    /**
     * onUpgrade runs only when this number is higher than the one stored in the database.
     */
    static final int DB_VERSION = 1;

    public BKDB(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE TB_FILE_INFO (rec_key INTEGER PRIMARY KEY AUTOINCREMENT, filename TEXT UNIQUE, tags TEXT, thumb BLOB)");
        db.execSQL("CREATE TABLE TB_BOOKMARK (file_key INTEGER, position INTEGER, description TEXT, thumb BLOB)");
        db.execSQL("CREATE TABLE TB_TAGLIST (rec_key INTEGER PRIMARY KEY AUTOINCREMENT, tag TEXT UNIQUE)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
