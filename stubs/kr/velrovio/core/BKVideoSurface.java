// STAND-IN: this view replaces the app's native video renderer (an OpenGL surface fed by
// libBKCore), which is not available here. It decodes no picture: it draws a frame rectangle where
// the video would be (fit-centre of the video's size, times zoom, plus pan), the file name and the
// play time, the colour values it is given (a ColorMatrix) and the mask layers (a grey overlay).
package kr.velrovio.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

import java.io.File;

import kr.velrovio.tools.BKTools;

public class BKVideoSurface extends View {
    static final int MAX_MASK = 10;

    private BKMultiCore mCore;
    private float fZoom = 1.0f;
    private float fPanX = 0, fPanY = 0;
    private final Bitmap[] mMasks = new Bitmap[MAX_MASK];

    private final Paint mFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mMaskPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BKVideoSurface(Context context, BKMultiCore core) {
        super(context);
        mCore = core;
        setBackgroundColor(Color.BLACK);
        mMaskPaint.setColor(0xE0808080);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextSize(14 * context.getResources().getDisplayMetrics().density);
        mTextPaint.setShadowLayer(2, 1, 1, Color.BLACK);
    }

    public int getCapturedWidth() {
        BKCore core = mCore == null ? null : mCore.mBKCore[0];
        return core == null ? 1280 : core.getVideoWidth();
    }

    public int getCapturedHeight() {
        BKCore core = mCore == null ? null : mCore.mBKCore[0];
        return core == null ? 720 : core.getVideoHeight();
    }

    /**
     * Colour values 0..1, 0.5 = neutral: brightness, contrast, saturation, hue, warmth.
     */
    public void setColor(float[] v) {
        if (v == null || v.length < 5) return;
        ColorMatrix cm = new ColorMatrix();
        ColorMatrix sat = new ColorMatrix();
        sat.setSaturation(v[2] * 2);
        cm.postConcat(sat);
        cm.postConcat(hueMatrix((v[3] - 0.5f) * 360));
        float c = v[1] * 2;                                     // contrast around mid grey
        float b = (v[0] - 0.5f) * 255 + 128 * (1 - c);          // brightness offset
        float w = (v[4] - 0.5f) * 100;                          // warmth: red up, blue down
        cm.postConcat(new ColorMatrix(new float[]{
                c, 0, 0, 0, b + w,
                0, c, 0, 0, b,
                0, 0, c, 0, b - w,
                0, 0, 0, 1, 0}));
        mFramePaint.setColorFilter(new ColorMatrixColorFilter(cm));
        invalidate();
    }

    private static ColorMatrix hueMatrix(float degrees) {
        double a = Math.toRadians(degrees);
        float cos = (float) Math.cos(a), sin = (float) Math.sin(a);
        float lr = 0.213f, lg = 0.715f, lb = 0.072f;
        return new ColorMatrix(new float[]{
                lr + cos * (1 - lr) + sin * (-lr), lg + cos * (-lg) + sin * (-lg), lb + cos * (-lb) + sin * (1 - lb), 0, 0,
                lr + cos * (-lr) + sin * (0.143f), lg + cos * (1 - lg) + sin * (0.140f), lb + cos * (-lb) + sin * (-0.283f), 0, 0,
                lr + cos * (-lr) + sin * (-(1 - lr)), lg + cos * (-lg) + sin * (lg), lb + cos * (1 - lb) + sin * (lb), 0, 0,
                0, 0, 0, 1, 0});
    }

    /** Mask layer n (an ALPHA_8 bitmap of the captured size, or null to clear). */
    public void setMask(int n, Bitmap bmp) {
        if (n < 0 || n >= MAX_MASK) return;
        mMasks[n] = bmp;
        invalidate();
    }

    public float getZoom() {
        return fZoom;
    }

    public void moveBy(float dx, float dy) {
        fPanX += dx;
        fPanY += dy;
        clampPan();
        invalidate();
    }

    public void zoomBy(float factor) {
        if (!(factor > 0)) return;
        fZoom = Math.max(1.0f, Math.min(8.0f, fZoom * factor));
        clampPan();
        invalidate();
    }

    public void resetView() {
        fZoom = 1.0f;
        fPanX = fPanY = 0;
        invalidate();
    }

    // The pan may move the frame only as far as it is bigger than the view.
    private void clampPan() {
        if (getWidth() <= 0 || getHeight() <= 0) return;
        float[] out = new float[4];
        float px = fPanX, py = fPanY;
        fPanX = fPanY = 0;
        drawmeasure(new float[]{0, 0, getWidth(), getHeight()}, out);
        float mx = Math.max(0, (out[2] - getWidth()) / 2), my = Math.max(0, (out[3] - getHeight()) / 2);
        fPanX = Math.max(-mx, Math.min(mx, px));
        fPanY = Math.max(-my, Math.min(my, py));
    }

    /**
     * viewRect = {left, top, right, bottom} of the view area; out = left, top, width, height of the
     * shown video inside it (fit-centre, times zoom, plus pan).
     */
    public void drawmeasure(float[] viewRect, float[] out) {
        float vw = viewRect[2] - viewRect[0], vh = viewRect[3] - viewRect[1];
        float cw = getCapturedWidth(), ch = getCapturedHeight();
        float scale = (cw > 0 && ch > 0) ? Math.min(vw / cw, vh / ch) * fZoom : 0;
        float w = cw * scale, h = ch * scale;
        out[0] = viewRect[0] + (vw - w) / 2 + fPanX;
        out[1] = viewRect[1] + (vh - h) / 2 + fPanY;
        out[2] = w;
        out[3] = h;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float[] m = new float[4];
        drawmeasure(new float[]{0, 0, getWidth(), getHeight()}, m);
        RectF rc = new RectF(m[0], m[1], m[0] + m[2], m[1] + m[3]);
        mFramePaint.setShader(new LinearGradient(0, rc.top, 0, rc.bottom, 0xFF34506E, 0xFF2F5A32, Shader.TileMode.CLAMP));
        canvas.drawRect(rc, mFramePaint);
        for (Bitmap mask : mMasks) {
            if (mask != null && !mask.isRecycled()) canvas.drawBitmap(mask, null, rc, mMaskPaint);
        }

        if (mCore == null) return;
        float line = mTextPaint.getTextSize() * 1.4f;
        float y = line;
        for (int i = 0; i < mCore.mBKCore.length; i++) {
            BKCore core = mCore.mBKCore[i];
            if (core == null) continue;
            String name = core.strFilename == null ? "" : new File(core.strFilename).getName();
            canvas.drawText(name + "  " + BKTools.getStringFromTime(core.getCurrentTime(), true), line / 2, y, mTextPaint);
            y += line;
        }
        if (mCore.getPlaySpeed() != 0) postInvalidateDelayed(100);
    }
}
