// Stand-in for the pose-detection engine: it analyses nothing. It only leaves the pose mark
// (a TB_BOOKMARK row whose description is BKBookmarkView.BOOKMARK_POSE_PREFIX) that the real
// engine leaves after a detection, so BKFileFinderAdaptor.isPoseSetted(filename) turns true.
package kr.velrovio.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import kr.velrovio.billing.BKBillingActivity;
import kr.velrovio.iclooplayer.BKBookmarkView;
import kr.velrovio.tools.BKBigFileAdaptor2;
import kr.velrovio.tools.BKFileFinderAdaptor;

public class BKPoseDetector {
    static final String TAG = "BKPoseDetector";

    public static boolean detect(Context context, String filename) {
        if (filename == null || filename.length() < 1)
            return false;
        if (BKFileFinderAdaptor.isPoseSetted(filename))
            return true;
        SQLiteDatabase db = BKBillingActivity.getDB();
        ContentValues values = new ContentValues();
        values.put("file_key", BKBigFileAdaptor2.getRecKey(db, filename));
        values.put("position", 0);
        values.put("description", BKBookmarkView.BOOKMARK_POSE_PREFIX);
        boolean bMarked = db.insert("TB_BOOKMARK", null, values) != -1;
        Log.d(TAG, "detect :" + filename + " -> " + bMarked);
        return bMarked;
    }
}
