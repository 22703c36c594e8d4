package kr.velrovio.iclooplayer;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

// Only the path helper of the video editor (its screen is not part of this app).
public class BKVideoEditActivity {

    // file: -> its path; content: -> the _data column; anything else -> the uri as written.
    public static String getPath(Context context, Uri uri) {
        if (uri == null)
            return null;
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()))
            return uri.getPath();
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            try (Cursor cs = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
                if (cs != null && cs.moveToFirst()) {
                    String path = cs.getString(0);
                    if (path != null)
                        return path;
                }
            } catch (Exception e) {
            }
        }
        return uri.toString();
    }
}
