/*
 * Builds the player screen from the intent's paths: one or two BKCore instances go into the shared
 * BKMultiCore, which the video surface renders, while the drawing layer sits over the surface and
 * the color and bookmark panels go into a side container. Gestures on the surface, read by
 * OnBKTouchListener2, toggle play, step the position, change brightness and volume, and pan or
 * zoom. Panel views report back through the main-thread handler with codes handled in
 * onHandlerMessage. While resumed, a ticker on that handler refreshes the time label and button
 * texts every 100 ms; onDestroy stops recording and playback and clears the handler.
 */
package kr.velrovio.iclooplayer;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import kr.velrovio.billing.BKBillingActivity;
import kr.velrovio.core.BKCore;
import kr.velrovio.core.BKMultiCore;
import kr.velrovio.core.BKVideoSurface;
import kr.velrovio.tools.BKTools;
import kr.velrovio.tools.OnBKTouchListener2;

// 플레이어 화면: 동영상(1개 또는 비교용 2개), 그리기/색상/북마크 패널, 재생/녹화 버튼.
public class BKVideoActivity extends BKVideoBaseActivity implements View.OnClickListener {
    public static final String TAG = "BKVideoActivity";

    /**
     * Handled in onHandlerMessage by finishing the activity.
     */
    public static final int MSG_CLOSE = 3;
    /**
     * Invalidates both the drawing layer and the surface; sent after every pan, zoom or view
     * reset.
     */
    public static final int MSG_REDRAW = 112;

    /**
     * Created at field init, so it exists before onCreate builds the surface, the touch handler
     * and the status label that all read it.
     */
    public BKMultiCore mMultiCore = new BKMultiCore();
    public BKColorView mColorView;
    public BKBookmarkView mBookmarkView;
    public OnBKTouchListener2 mTouchListener;

    private TextView mTxtTime;
    private Button mBtnPlay;
    private Button mBtnRec;
    /**
     * Starts at -1, so the first updateStatus writes the label unless the core itself reports -1.
     */
    private long lShownTime = -1;

    // 재생 시간 표시 갱신 (화면에 있는 동안만)
    private final Runnable mTicker = new Runnable() {
        @Override
        public void run() {
            updateStatus();
            // Reposts itself every 100 ms; it keeps running until onPause or onDestroy removes it
            // from mHandler.
            mHandler.postDelayed(this, 100);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before any view, because BKDrawView, BKColorView and BKBookmarkView all take
        // this handler in their constructors.
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                onHandlerMessage(msg);
            }
        };
        setContentView(R.layout.activity_video);

        String strFile1 = getIntent().getStringExtra(EXTRA_FILE1);
        String strFile2 = getIntent().getStringExtra(EXTRA_FILE2);
        // A null first path becomes "", so BKCore always gets a string; a null or empty second
        // path leaves core1 null, which is single-video mode.
        if (strFile1 == null) strFile1 = "";
        BKCore core0 = new BKCore(strFile1);
        BKCore core1 = (strFile2 != null && strFile2.length() > 0) ? new BKCore(strFile2) : null;
        mMultiCore.initBKCore(core0, core1);

        // 비디오 표면과 그리기 레이어는 같은 크기로 겹친다 (마스크 좌표가 맞도록).
        mVSurface = new BKVideoSurface(this, mMultiCore);
        mDrawLayerView = new BKDrawView(this, mHandler);
        View drawRoot = mDrawLayerView.findViewById(R.id.viewmode_root);
        // The drawing tools start hidden; showPanel opens and closes them.
        if (drawRoot != null) drawRoot.setVisibility(View.GONE);
        // The drawing layer lies over the surface; a touch that it does not take (no shape hit
        // and none selected) falls through to the surface below.
        ViewGroup videoRoot = findViewById(R.id.layVideoRoot);
        // Add order sets the stacking: the surface is added first, so the draw layer added next is
        // drawn above it.
        videoRoot.addView(mVSurface, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        videoRoot.addView(mDrawLayerView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mColorView = new BKColorView(this, mHandler);
        // Bookmarks are bound to the first core and file only, so in compare mode they follow the
        // first video.
        mBookmarkView = new BKBookmarkView(this, mHandler, BKBillingActivity.mDB_main, core0, strFile1);
        ViewGroup panels = findViewById(R.id.layPanels);
        panels.addView(mColorView);
        panels.addView(mBookmarkView);

        mTouchListener = new OnBKTouchListener2(new OnBKTouchListener2.OnCheckDragMode() {
            @Override
            public boolean isDragMode(MotionEvent mEvt) {
                return mVSurface.getZoom() > 1.0f;     // 확대 중에는 드래그 = 화면 이동
            }
        }) {
            @Override
            public void onTapUp(MotionEvent e, boolean bDrag) {
                // A single tap toggles play only when the finger did not drag.
                if (!bDrag) togglePlay();
            }

            @Override
            public void onDoubleTapUp(MotionEvent e, boolean bDrag) {
                // The first tap of the pair toggled play: toggle back, and reset zoom and pan.
                togglePlay();
                mVSurface.resetView();
                mHandler.sendEmptyMessage(MSG_REDRAW);
            }

            @Override
            public boolean onStepMove(float distance, float diff, MotionEvent e1, MotionEvent e2) {
                // The cast truncates toward zero and the max(1, …) guards against a zero divisor;
                // if dpToPx(4) is 12, diff 30 gives 2 steps and diff -11 gives 0.
                int nStep = (int) (diff / Math.max(1, dpToPx(4)));
                if (nStep == 0) return false;           // 남은 거리는 다음 이동에 더해진다
                mMultiCore.moveStep(nStep);
                updateStatus();
                return true;
            }

            @Override
            public boolean onBrightness(float distance, float diff, MotionEvent e1, MotionEvent e2) {
                // Clamped to 1 so an unlaid-out surface cannot divide by zero; a drag of the whole
                // height changes brightness by 1.0, e.g. 500 px up on a 1000 px view adds 0.5.
                float h = Math.max(1, mVSurface.getHeight());
                return changeBrightness(-diff / h);     // 위로 끌면 밝게
            }

            @Override
            public boolean onVolume(float distance, float diff, MotionEvent e1, MotionEvent e2) {
                // Drags shorter than 20 dp do nothing; a negative diff raises the music volume by
                // one step, a positive one lowers it, and the system volume UI is shown.
                if (Math.abs(diff) < dpToPx(20)) return false;
                AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                if (am != null) am.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                        diff < 0 ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                return true;
            }

            @Override
            public boolean onDrag(float distance, float distanceY, float dx, float dy, MotionEvent e1, MotionEvent e2) {
                mVSurface.moveBy(dx, dy);
                mHandler.sendEmptyMessage(MSG_REDRAW);
                return true;                            // 다음 dx, dy는 이번 위치부터
            }

            @Override
            public boolean onScale(float distance, float distanceY, float dx, float dy, MotionEvent e1, MotionEvent e2) {
                // distance = start/current finger distance, dx = previous ratio - this ratio.
                if (distance <= 0) return false;
                // The factor is 1 + dx / distance: with distance 2 and dx 0.2 the zoom is
                // multiplied by 1.1; a negative dx shrinks it.
                mVSurface.zoomBy(1 + dx / distance);
                mHandler.sendEmptyMessage(MSG_REDRAW);
                return true;
            }
        };
        // Only the surface gets the listener; touches reach it when the draw layer above does not
        // take them.
        mVSurface.setOnTouchListener(mTouchListener);

        mTxtTime = findViewById(R.id.txtPlayTime);
        mBtnPlay = findViewById(R.id.btnPlay);
        mBtnRec = findViewById(R.id.btnRec);
        mBtnPlay.setOnClickListener(this);
        mBtnRec.setOnClickListener(this);
        findViewById(R.id.btnShowDraw).setOnClickListener(this);
        findViewById(R.id.btnShowColor).setOnClickListener(this);
        findViewById(R.id.btnShowBookmark).setOnClickListener(this);
        findViewById(R.id.btnCollapseRight).setOnClickListener(this);

        // The pref holds a percent 1..100; the -1 default or any value outside that range leaves
        // the window brightness unchanged.
        int nBright = MainActivity.getPref(BKBillingActivity.BKPREF_BRIGHTNESS, -1);
        if (nBright >= 1 && nBright <= 100) setBrightness(nBright / 100f);

        // Playback starts at normal speed as soon as the screen opens.
        mMultiCore.setPlaySpeed(1);
        updateStatus();
    }

    void togglePlay() {
        // Speed 0 means paused; 0 becomes 1 and any other speed becomes 0, so a speed other than 1
        // is not restored on resume.
        mMultiCore.setPlaySpeed(mMultiCore.getPlaySpeed() == 0 ? 1 : 0);
        updateStatus();
    }

    // fDelta: change of brightness (0.01 .. 1)
    boolean changeBrightness(float fDelta) {
        float cur = getWindow().getAttributes().screenBrightness;
        // A negative screenBrightness means the window follows the system setting, so the start
        // value comes from the saved percent, or 0.5.
        if (cur < 0) {
            int nPref = MainActivity.getPref(BKBillingActivity.BKPREF_BRIGHTNESS, 50);
            cur = (nPref >= 1 && nPref <= 100) ? nPref / 100f : 0.5f;
        }
        // Result clamped to 0.01..1 and saved as a percent: cur 0.95 plus 0.1 gives 1.0, stored as
        // 100.
        float fNew = Math.max(0.01f, Math.min(1.0f, cur + fDelta));
        setBrightness(fNew);
        MainActivity.setPref(BKBillingActivity.BKPREF_BRIGHTNESS, Math.round(fNew * 100));
        return true;
    }

    void setBrightness(float fValue) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Clamped again so direct callers such as onCreate also stay within 0.01..1.
        lp.screenBrightness = Math.max(0.01f, Math.min(1.0f, fValue));
        getWindow().setAttributes(lp);
    }

    void updateStatus() {
        long lTime = mMultiCore.getCurrentTime();
        // Label and surface are refreshed only when the time changed; the button texts below are
        // set on every call.
        if (lTime != lShownTime) {
            lShownTime = lTime;
            BKCore core0 = mMultiCore.mBKCore[0];
            // Duration comes from the first core only; when it is 0 or the core is missing, the
            // label shows just the current time.
            long lDuration = core0 == null ? 0 : core0.getDuration();
            String strTime = BKTools.getStringFromTime(lTime, true);
            if (lDuration > 0) strTime += " / " + BKTools.getStringFromTime(lDuration, true);
            mTxtTime.setText(strTime);
            mVSurface.invalidate();
        }
        mBtnPlay.setText(mMultiCore.getPlaySpeed() == 0 ? R.string.player_play : R.string.player_pause);
        mBtnRec.setText(mMultiCore.isREC() ? R.string.player_rec_stop : R.string.player_rec);
    }

    void toggleREC() {
        if (mMultiCore.isREC()) {
            mMultiCore.stopREC();
            Log.d(TAG, "REC stop: " + mMultiCore.strRecFilename);
        } else {
            // Name from local time to the second; Locale.US keeps the digits ASCII.
            String strName = "REC_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".mp4";
            // Stored on the core before startREC so the stop branch can log the same path.
            mMultiCore.strRecFilename = new File(BKTools.getPrivatePath(this), strName).getPath();
            mMultiCore.startREC(mMultiCore.strRecFilename, true);
            Log.d(TAG, "REC start: " + mMultiCore.strRecFilename);
        }
        updateStatus();
    }

    void onHandlerMessage(Message msg) {
        switch (msg.what) {
            case MSG_CLOSE:
                finish();
                break;
            case BKColorView.CHANGE_COLOR:
                mVSurface.setColor(mColorView.getColor());
                break;
            // Codes 101 and 102 map to mask indexes 1 and 2 by subtracting 100; the draw layer's
            // bitmap for that index becomes the surface mask.
            case 101:
            case 102:
                mVSurface.setMask(msg.what - 100, mDrawLayerView.saveToBitmap(msg.what - 100));
                break;
            case MSG_REDRAW:
                mDrawLayerView.invalidate();
                mVSurface.invalidate();
                break;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnPlay) {
            togglePlay();
        } else if (id == R.id.btnRec) {
            toggleREC();
        } else if (id == R.id.btnShowDraw || id == R.id.btnCollapseRight
                || id == R.id.btnShowColor || id == R.id.btnShowBookmark) {
            showPanel(id);
        }
    }

    // The panels share the right side: showing one folds the others.
    void showPanel(int id) {
        // The collapse button counts as the draw button, so it also calls showLayerAnim2 with
        // true.
        boolean bDraw = (id == R.id.btnShowDraw || id == R.id.btnCollapseRight);
        View drawRoot = mDrawLayerView.findViewById(R.id.viewmode_root);
        // The draw layer is folded only when currently visible, so other panel buttons don't
        // animate an already hidden layer.
        if (bDraw)
            mDrawLayerView.showLayerAnim2(mDrawLayerView, this, true);
        else if (drawRoot.getVisibility() == View.VISIBLE)
            mDrawLayerView.showLayerAnim2(mDrawLayerView, this, false);
        // Each of the color and bookmark panels is shown only for its own button and folded for
        // any other id.
        BKBaseDrawView.showLayerAnim(mColorView, id == R.id.btnShowColor);
        BKBaseDrawView.showLayerAnim(mBookmarkView, id == R.id.btnShowBookmark);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Removing first keeps a second onResume from running two tickers at once.
        mHandler.removeCallbacks(mTicker);
        mHandler.post(mTicker);
    }

    @Override
    protected void onPause() {
        mHandler.removeCallbacks(mTicker);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Recording is stopped before playback so the file is closed while the cores still exist;
        // clearing all callbacks and messages stops the ticker and any pending handler work.
        if (mMultiCore.isREC()) mMultiCore.stopREC();
        mMultiCore.setPlaySpeed(0);
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
