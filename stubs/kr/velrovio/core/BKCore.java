// STAND-IN: this class replaces the app's native playback engine (libBKCore), which is not
// available here. It decodes nothing: it keeps a play clock (speed and elapsed time), reads the
// file's duration, size and frame rate once with MediaMetadataRetriever, and keeps a REC state.
package kr.velrovio.core;

import android.media.MediaMetadataRetriever;
import android.os.SystemClock;
import android.util.Log;

public class BKCore {
    public static final String TAG = "BKCore";

    /** Stays false: nothing sets it (isPurchaseReg would pass a purchase check with it). */
    public static boolean bSuperAccept = false;

    public String strFilename;

    private long lDuration = 0;         // ms, 0 when unknown
    private int nWidth = 1280;
    private int nHeight = 720;
    private float fFps = 30;

    private long lBase = 0;             // clock value at lStartedAt
    private long lStartedAt = SystemClock.uptimeMillis();
    private float fSpeed = 0;           // 0 = pause

    private boolean bREC = false;

    public BKCore(String strFilename) {
        this.strFilename = strFilename;
        readMediaInfo();
    }

    private void readMediaInfo() {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(strFilename);
            lDuration = parseLong(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION), 0);
            int w = (int) parseLong(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH), 0);
            int h = (int) parseLong(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT), 0);
            long rot = parseLong(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION), 0);
            if (w > 0 && h > 0) {
                nWidth = (rot == 90 || rot == 270) ? h : w;
                nHeight = (rot == 90 || rot == 270) ? w : h;
            }
            long frames = parseLong(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT), 0);
            if (frames > 0 && lDuration > 0) fFps = frames * 1000f / lDuration;
        } catch (Exception e) {
            Log.d(TAG, "no media info: " + strFilename);
        } finally {
            try { mmr.release(); } catch (Exception e) { }
        }
        if (fFps <= 0 || fFps > 1000) fFps = 30;
    }

    private static long parseLong(String s, long def) {
        try { return s == null ? def : Long.parseLong(s.trim()); } catch (NumberFormatException e) { return def; }
    }

    private long clamp(long t) {
        if (t < 0) return 0;
        if (lDuration > 0 && t > lDuration) return lDuration;
        return t;
    }

    /** Fills a long[] {duration, width, height} when given one; returns the duration (ms). */
    public int getMediaInfo(Object mInfo) {
        if (mInfo instanceof long[] && ((long[]) mInfo).length >= 3) {
            long[] arr = (long[]) mInfo;
            arr[0] = lDuration;
            arr[1] = nWidth;
            arr[2] = nHeight;
        }
        return (int) lDuration;
    }

    /** Play position in ms. Playing stops (speed 0) when the clock reaches either end. */
    public synchronized long getCurrentTime() {
        if (fSpeed == 0) return clamp(lBase);
        long now = SystemClock.uptimeMillis();
        long t = lBase + (long) ((now - lStartedAt) * fSpeed);
        if (t < 0 || (lDuration > 0 && t > lDuration)) {
            lBase = clamp(t);
            lStartedAt = now;
            fSpeed = 0;
            return lBase;
        }
        return t;
    }

    public long getDuration() {
        return lDuration;
    }

    public synchronized float getPlaySpeed() {
        getCurrentTime();   // stops at the end
        return fSpeed;
    }

    public synchronized void setPlaySpeed(float speed) {
        long t = getCurrentTime();
        // Playing forward from the end starts again from the beginning.
        if (speed > 0 && lDuration > 0 && t >= lDuration) t = 0;
        lBase = t;
        lStartedAt = SystemClock.uptimeMillis();
        fSpeed = speed;
    }

    public synchronized int seekTime(long ms) {
        lBase = clamp(ms);
        lStartedAt = SystemClock.uptimeMillis();
        return 0;
    }

    /** Moves by nFrames frames (1000/fps ms each), keeping the play speed. */
    public synchronized int moveStep(int nFrames) {
        return seekTime(getCurrentTime() + Math.round(nFrames * 1000f / fFps));
    }

    public boolean isREC() {
        return bREC;
    }

    public int startREC(String strRecFilename, boolean bAlarm) {
        bREC = true;
        return 0;
    }

    public int stopREC() {
        bREC = false;
        return 0;
    }

    public int getVideoWidth() {
        return nWidth;
    }

    public int getVideoHeight() {
        return nHeight;
    }
}
