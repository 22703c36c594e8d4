package kr.velrovio.tools;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import kr.velrovio.billing.BKBillingActivity;
import kr.velrovio.iclooplayer.BKBookmarkView;

// File-list queries and the item listener of the file list.
public class BKFileFinderAdaptor {

    public interface OnItemClickListener {
        void onItemClick(BKTools.BKMetaData item);
    }

    // The callers pass the values of the ? queries as arguments and String.format the %d ones.
    public static String QUERY_UPDATE_FILEINFO = "update TB_FILE_INFO set filename=? where rec_key=?";
    public static String QUERY_UPDATE_FILETAGS = "update TB_FILE_INFO set tags=? where rec_key=?";
    public static String QUERY_SELECT_RECKEY_TAGLIST = "select rec_key from TB_TAGLIST where tag=?";
    public static String QUERY_INSERT_TAGLIST = "insert or ignore into TB_TAGLIST (tag) values (?)";
    public static String QUERY_SELECT_FILETAGS = "select tags from TB_FILE_INFO where rec_key=%d";
    public static String QUERY_FILE_THUMB_FROM_FILENAME = "select thumb from TB_FILE_INFO where filename=?";
    public static String QUERY_DELETE_FILE = "delete from TB_FILE_INFO where rec_key=%d";

    // True when the file has a pose-detection mark (a BOOKMARK_POSE_PREFIX bookmark).
    public static boolean isPoseSetted(String strFilename) {
        if (strFilename == null || BKBillingActivity.mDB_main == null)
            return false;
        SQLiteDatabase db = BKBillingActivity.getDB();
        Cursor cs = db.rawQuery("select count(*) from TB_BOOKMARK b join TB_FILE_INFO f on b.file_key=f.rec_key"
                        + " where f.filename=? and instr(b.description, ?)=1",
                new String[]{strFilename, BKBookmarkView.BOOKMARK_POSE_PREFIX});
        boolean bSet = cs.moveToFirst() && cs.getInt(0) > 0;
        cs.close();
        return bSet;
    }
}
