/*
 * Gathers static helpers shared across the app: HTTP requests to the web service with an optional
 * base override, Base64 wrapping of texts sent and received, Gson parsing, expiry-date checks,
 * dialogs, time and path formatting, and media reads. requestURL passes every URL through
 * serviceURL first, and the answers come back as strings that parseJson turns into objects.
 * BKMetaData is the entry type the file list is built from, with durations in milliseconds.
 */
package kr.velrovio.tools;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Base64;
import android.util.Log;
import android.widget.EditText;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import kr.velrovio.iclooplayer.R;

public class BKTools {
    static final String TAG = "BKTools";

    // Java system property that points the service.example base at another server (e.g. the stand-in).
    public static final String SERVICE_URL_PROPERTY = "iclooplayer.service.url";
    /**
     * Both schemes of the same host are swapped by serviceURL; URLs on any other host are left as
     * they are.
     */
    static final String[] SERVICE_BASES = {"https://service.example", "http://service.example"};
    /**
     * Applies to connecting and to each read separately, so a slow body can take longer than 5 s
     * in total.
     */
    static final int TIMEOUT_MS = 5000;
    static final Gson gson = new Gson();

    // One entry of the file list: a video file (type 0) or an event card (type 2).
    public static class BKMetaData implements Cloneable {
        /**
         * BKBigFileAdaptor2 also uses 1 here for its new-recording tile.
         */
        public int type = 0;
        public long rec_key = 0;
        public String strFolder = "";
        public String strSubFolder = "";
        public String strThumb = "";
        public String strFilename = "";
        /**
         * Milliseconds, as read by getMediadata; 0 when unknown.
         */
        public long lDuration = 0;

        @Override
        public BKMetaData clone() {
            try {
                return (BKMetaData) super.clone();
            } catch (CloneNotSupportedException e) {
                // Cannot happen, since the class implements Cloneable.
                throw new AssertionError(e);
            }
        }
    }

    public static String getAndroidID(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id != null && id.length() > 0)
            return id;
        // No ANDROID_ID: a random id made once and kept in the app's own preferences.
        SharedPreferences prefs = context.getSharedPreferences("bk_device", Context.MODE_PRIVATE);
        id = prefs.getString("device_id", "");
        if (id.length() < 1) {
            // 16 hex digits taken from a random UUID.
            id = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
            // commit writes synchronously, so the id is stored before it is returned.
            prefs.edit().putString("device_id", id).commit();
        }
        return id;
    }

    public static String getPkgname(Context context) {
        return context.getPackageName();
    }

    static String serviceURL(String url) {
        // Read on every call, so setting the property later affects the next request.
        String base = System.getProperty(SERVICE_URL_PROPERTY);
        if (base == null || base.length() < 1)
            return url;
        // A trailing slash is dropped because the kept path starts with '/', which would otherwise
        // give "//a.php".
        if (base.endsWith("/"))
            base = base.substring(0, base.length() - 1);
        // Only the matched prefix is swapped; the path and query are kept.
        for (String prefix : SERVICE_BASES) {
            if (url.startsWith(prefix))
                return base + url.substring(prefix.length());
        }
        return url;
    }

    // GET; the answer's body, "" on any failure.
    public static String requestURL(String url) {
        return requestURL(url, null);
    }

    // POST of a form-encoded body (GET when postBody is null); the answer's body, "" on any failure.
    public static String requestURL(String url, String postBody) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(serviceURL(url)).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            // setDoOutput has to come before getOutputStream; the body is fully sent before the
            // response code is read.
            if (postBody != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = conn.getOutputStream();
                out.write(postBody.getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            // Any non-2xx status, e.g. 404 or 500, returns "" without reading the error body.
            if (conn.getResponseCode() / 100 != 2)
                return "";
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Ends when read returns -1 at the end of the stream.
            for (int n = in.read(buffer); n > 0; n = in.read(buffer))
                body.write(buffer, 0, n);
            in.close();
            return new String(body.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.d(TAG, "requestURL failed :" + url + " : " + e);
            return "";
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }

    /**
     * URL-safe alphabet with no padding or line breaks, so the text can go into a query or form
     * field unescaped; encoding and decoding share these flags.
     */
    static final int BASE64_FLAGS = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;

    public static String makeAuthString(Context context, String s) {
        if (s == null || s.length() < 1)
            return "";
        // E.g. "ab" encodes as "YWI", with the trailing '=' left off.
        return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), BASE64_FLAGS);
    }

    public static String makeAuthResult(String s) {
        // Trimming lets an answer with surrounding whitespace or a trailing newline still decode.
        if (s == null || s.trim().length() < 1)
            return "";
        try {
            return new String(Base64.decode(s.trim(), BASE64_FLAGS), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    public static <T> T parseJson(String json, Class<T> type) {
        // Gives null for blank text and for JSON that doesn't match the type; fields missing from
        // the JSON keep their defaults.
        if (json == null || json.trim().length() < 1)
            return null;
        try {
            return gson.fromJson(json, type);
        } catch (Exception e) {
            Log.d(TAG, "parseJson failed : " + e);
            return null;
        }
    }

    // True while the date ("yyyy-MM-dd HH:mm:ss", or "yyyy-MM-dd" = to the end of that day) has not passed.
    public static boolean checkExpireDate(String strDate) {
        if (strDate == null || strDate.trim().length() < 1)
            return false;
        // The full date-time is tried first; a bare date fails that non-lenient parse and falls
        // through to the date-only pattern.
        Date expire = parseDate(strDate.trim(), "yyyy-MM-dd HH:mm:ss");
        if (expire == null) {
            expire = parseDate(strDate.trim(), "yyyy-MM-dd");
            if (expire == null)
                return false;
            Calendar cal = Calendar.getInstance();
            cal.setTime(expire);
            // A bare date becomes the next day's 00:00, so it stays valid through 23:59:59 of the
            // given day.
            cal.add(Calendar.DAY_OF_MONTH, 1);
            expire = cal.getTime();
        }
        // The parsed times use the device's default time zone, since no zone is set on the format.
        return System.currentTimeMillis() < expire.getTime();
    }

    static Date parseDate(String strDate, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        // Non-lenient, so out-of-range parts such as month 13 fail instead of rolling over.
        format.setLenient(false);
        try {
            return format.parse(strDate);
        } catch (ParseException e) {
            return null;
        }
    }

    public static byte[] getByteFromBitmap(Bitmap bitmap) {
        if (bitmap == null)
            return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    public static void AlertErrorPopup(Context context, String message, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(context.getString(R.string.ok), listener)
                .create().show();
    }

    // The listener gets BUTTON_POSITIVE (OK) or BUTTON_NEGATIVE (cancel).
    public static void AlertConfirmPopup(Context context, String message, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(context.getString(R.string.ok), listener)
                .setNegativeButton(context.getString(R.string.cancel), listener)
                .create().show();
    }

    // "mm:ss" ("h:mm:ss" from one hour), with ".cc" (hundredths) when bWithMs.
    public static String getStringFromTime(long ms, boolean bWithMs) {
        // Negative input shows as zero.
        long t = Math.max(0, ms);
        // E.g. 3723450 ms gives h=1, m=2, s=3 and "1:02:03", plus ".45" with bWithMs.
        long h = t / 3600000, m = t / 60000 % 60, s = t / 1000 % 60;
        String str = h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, s) : String.format(Locale.US, "%02d:%02d", m, s);
        if (bWithMs)
            str += String.format(Locale.US, ".%02d", t % 1000 / 10);
        return str;
    }

    public static String makeDurationFromSec(int sec) {
        // The long multiply keeps large second counts from overflowing int.
        return getStringFromTime(sec * 1000L, false);
    }

    // "/a/b/c.mp4" -> "/a/b"
    public static String getOnlyFilepath(String path) {
        if (path == null)
            return "";
        int pos = path.lastIndexOf('/');
        // With no '/' the result is "", e.g. "c.mp4" gives "".
        return pos < 0 ? "" : path.substring(0, pos);
    }

    // "/a/b/c.mp4" -> "c.mp4"
    public static String getOnlyFilename(String path) {
        if (path == null)
            return "";
        // With no '/', lastIndexOf returns -1 and the whole string is returned.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    // "/a/b/c.mp4" -> "c"
    public static String getOnlyFiletitle(String path) {
        String name = getOnlyFilename(path);
        int pos = name.lastIndexOf('.');
        // Only the last dot counts: "a.b.mp4" gives "a.b", and ".mp4" gives "".
        return pos < 0 ? name : name.substring(0, pos);
    }

    // "/a/b/c.mp4" -> "mp4"
    public static String getOnlyFileext(String path) {
        String name = getOnlyFilename(path);
        int pos = name.lastIndexOf('.');
        // A trailing dot and no dot at all both give an empty extension.
        return pos < 0 ? "" : name.substring(pos + 1);
    }

    // The app's own folder, where its videos live.
    public static String getPrivatePath(Context context) {
        File dir = context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is unavailable; the internal files
        // folder is used then.
        if (dir == null)
            dir = context.getFilesDir();
        // mkdirs returns false when the folder already exists; the path is returned either way.
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    public static boolean isWritable(String dir) {
        return dir != null && new File(dir).canWrite();
    }

    public static void sendMediaScan(Context context, String path) {
        if (context == null || path == null)
            return;
        // Asks the media scanner to index the file so other apps can see it; no completion
        // callback is registered.
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }

    // The file's duration (ms) in lDuration; null when it can't be read.
    public static BKMetaData getMediadata(Context context, String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // setDataSource throws for missing or unreadable files, and the catch below then gives
            // null.
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (duration == null)
                return null;
            BKMetaData item = new BKMetaData();
            item.strFilename = path;
            item.strFolder = getOnlyFilepath(path);
            // The duration metadata is milliseconds as text; a non-numeric value throws and gives
            // null.
            item.lDuration = Long.parseLong(duration.trim());
            return item;
        } catch (Exception e) {
            Log.d(TAG, "getMediadata failed :" + path + " : " + e);
            return null;
        } finally {
            try {
                // Any error from release is swallowed so it cannot replace the result.
                retriever.release();
            } catch (Exception e) {
            }
        }
    }

    // Tags: at most 20 characters, without '#' (the tag separator) and '"'.
    public static void applyTextlimit(EditText edit) {
        InputFilter noSeparator = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Returning null keeps the input as typed; otherwise the typed text is replaced by
                // a copy without '#' and '"', which drops any spans.
                String text = source.subSequence(start, end).toString();
                if (text.indexOf('#') < 0 && text.indexOf('"') < 0)
                    return null;
                return text.replace("#", "").replace("\"", "");
            }
        };
        // Order matters: the separators are stripped before LengthFilter counts, so all 20 allowed
        // characters are kept ones.
        edit.setFilters(new InputFilter[]{noSeparator, new InputFilter.LengthFilter(20)});
    }
}
