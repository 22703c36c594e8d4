// Stand-in for the pose-detection engine: it analyses nothing. It only leaves the pose mark
// (a TB_BOOKMARK row whose description is BKBookmarkView.BOOKMARK_POSE_PREFIX) that the real
// engine leaves after a detection, so BKFileFinderAdaptor.isPoseSetted(filename) turns true.
package kr.velrovio.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import kr.velrovio.billing.BKBillingActivity;
import kr.velrovio.iclooplayer.BKBookmarkView;
import kr.velrovio.tools.BKDB;

public class BKPoseDetector {
    static final String TAG = "BKPoseDetector";

    public static boolean detect(Context context, String filename) {
        if (filename == null || filename.length() < 1)
            return false;
        if (BKBillingActivity.mDB_main == null)
            BKBillingActivity.mDB_main = new BKDB(context.getApplicationContext());
        SQLiteDatabase db = BKBillingActivity.getDB();

        long recKey = getRecKey(db, filename);
        if (recKey < 0) {
            ContentValues values = new ContentValues();
            values.put("filename", filename);
            db.insertWithOnConflict("TB_FILE_INFO", null, values, SQLiteDatabase.CONFLICT_IGNORE);
            recKey = getRecKey(db, filename);
        }
        if (recKey < 0)
            return false;

        Cursor cs = db.rawQuery("select count(*) from TB_BOOKMARK where file_key=? and instr(description, ?)=1",
                new String[]{String.valueOf(recKey), BKBookmarkView.BOOKMARK_POSE_PREFIX});
        boolean bMarked = cs.moveToFirst() && cs.getInt(0) > 0;
        cs.close();
        if (!bMarked) {
            ContentValues values = new ContentValues();
            values.put("file_key", recKey);
            values.put("position", 0);
            values.put("description", BKBookmarkView.BOOKMARK_POSE_PREFIX);
            bMarked = db.insert("TB_BOOKMARK", null, values) != -1;
        }
        Log.d(TAG, "detect :" + filename + " (rec_key " + recKey + ") -> " + bMarked);
        return bMarked;
    }

    static long getRecKey(SQLiteDatabase db, String filename) {
        Cursor cs = db.rawQuery("select rec_key from TB_FILE_INFO where filename=?", new String[]{filename});
        long recKey = cs.moveToFirst() ? cs.getLong(0) : -1;
        cs.close();
        return recKey;
    }
}
