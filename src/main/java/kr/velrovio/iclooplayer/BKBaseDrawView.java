package kr.velrovio.iclooplayer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Locale;

import kr.velrovio.tools.OnBKTouchListener;

/**
 * The drawing layer over the video: it keeps the shape list, draws it under its children (the
 * panel), edits it by touch and keeps an undo/redo history of snapshots of the list.
 */
public class BKBaseDrawView extends FrameLayout {
    static final String TAG = "BKBaseDrawView";
    static final int MAX_HISTORY = 50;

    protected Context mContextParent = null;
    protected Handler mHandler = null;
    protected int nSelectedObjectID = -1;

    private final ArrayList<BKObjectItem> mObjList = new ArrayList<BKObjectItem>();
    // Snapshots of mObjList; mHistory.get(nHistoryPos) matches the current list.
    private final ArrayList<ArrayList<BKObjectItem>> mHistory = new ArrayList<ArrayList<BKObjectItem>>();
    private int nHistoryPos = 0;

    /**
     * One shape. Points by type: 0 and 5 free (up to MAX_FREE_POINT, following the finger),
     * 1 rectangle and 2 circle (4 corners: top-left, top-right, bottom-right, bottom-left; the circle
     * is the ellipse in their box), 3 line and 6 line arrow (2), 4 angle (3, the vertex in the
     * middle), 7 and 8 triangle (3), 9 text (1, the top-left or top-centre of the text),
     * 10 curve (3, passes through all) and 11 curve 2 (4, passes through all).
     */
    static class BKObjectItem implements Cloneable {
        static final int MAX_FREE_POINT = 1000;
        static float fScale = 1.0f;     // display density, set by the view

        int nShapeType = 0;
        int nMaskType = 0;              // 0 drawing, 1 mosaic
        int nShapeColor = Color.WHITE;
        int nTextColor = Color.WHITE;
        float fShapeWidth = 5;
        float fShapeStrokeAlpha = 1.0f;
        float fShapeAlpha = 0.4f;       // fill alpha, or effect strength for a mask item
        float fTextSize = 80;
        boolean bUseArrowStart = false;
        boolean bUseArrowEnd = false;
        String strText = "";
        int nTextType = 0;              // 0 outline, 1 filled box
        int nTextAlign = 0;             // 0 left, 1 centre
        int nTextShadow = 0;
        boolean bFreeNew = false;       // a new free shape: the next stroke on the view replaces its points
        ArrayList<PointF> arrPoints = new ArrayList<PointF>();

        BKObjectItem copy() {
            try {
                BKObjectItem item = (BKObjectItem) super.clone();
                item.arrPoints = new ArrayList<PointF>();
                for (PointF p : arrPoints) item.arrPoints.add(new PointF(p.x, p.y));
                return item;
            } catch (CloneNotSupportedException e) {
                throw new IllegalStateException(e);
            }
        }

        boolean isFree() { return nShapeType == 0 || nShapeType == 5; }
        boolean isClosed() { return nShapeType == 1 || nShapeType == 2 || nShapeType == 7 || nShapeType == 8; }
        PointF pt(int i) { return arrPoints.get(i); }

        public int getMaxPoint() {
            switch (nShapeType) {
                case 0: case 5: return MAX_FREE_POINT;
                case 1: case 2: case 11: return 4;
                case 4: case 7: case 8: case 10: return 3;
                case 9: return 1;
                default: return 2;   // 3, 6
            }
        }

        void offset(float dx, float dy) {
            for (PointF p : arrPoints) p.offset(dx, dy);
        }

        /** Moves one point; a rectangle or circle keeps its box upright by moving the two neighbours. */
        void movePoint(int i, float dx, float dy) {
            PointF p = pt(i);
            p.offset(dx, dy);
            if ((nShapeType == 1 || nShapeType == 2) && arrPoints.size() == 4) {
                pt(3 - i).x = p.x;   // the corner above or below
                pt(i ^ 1).y = p.y;   // the corner beside
            }
        }

        Paint textPaint() {
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setTextSize(fTextSize);
            p.setTextAlign(nTextAlign == 1 ? Paint.Align.CENTER : Paint.Align.LEFT);
            return p;
        }

        /** The box of a text item (with its padding), from its point, size and alignment. */
        RectF textBox(Paint p) {
            String[] lines = strText.split("\n", -1);
            float w = 0;
            for (String line : lines) w = Math.max(w, p.measureText(line));
            Paint.FontMetrics fm = p.getFontMetrics();
            float pad = fTextSize / 4;
            PointF o = pt(0);
            float left = nTextAlign == 1 ? o.x - w / 2 : o.x;
            return new RectF(left - pad, o.y - pad, left + w + pad, o.y + (fm.descent - fm.ascent) * lines.length + pad);
        }

        RectF getBounds() {
            if (nShapeType == 9) return textBox(textPaint());
            RectF r = new RectF(pt(0).x, pt(0).y, pt(0).x, pt(0).y);
            for (PointF p : arrPoints) r.union(p.x, p.y);
            return r;
        }

        /** Index of the control point within r of (x, y), nearest first; free shapes have none. */
        int hitPoint(float x, float y, float r) {
            if (isFree()) return -1;
            int found = -1;
            float best = r;
            for (int i = 0; i < arrPoints.size(); ++i) {
                float d = dist(x, y, pt(i).x, pt(i).y);
                if (d <= best) { best = d; found = i; }
            }
            return found;
        }

        /** Inside the box of a closed shape, text or mask; within r of the polyline of the others. */
        boolean hitTest(float x, float y, float r) {
            if (arrPoints.isEmpty()) return false;
            if (nShapeType == 9 || isClosed() || nMaskType > 0) {
                RectF b = getBounds();
                b.inset(-r, -r);
                return b.contains(x, y);
            }
            if (arrPoints.size() == 1) return dist(x, y, pt(0).x, pt(0).y) <= r;
            for (int i = 1; i < arrPoints.size(); ++i)
                if (distToSegment(x, y, pt(i - 1), pt(i)) <= r) return true;
            return false;
        }

        Path makePath() {
            Path path = new Path();
            int n = arrPoints.size();
            if (nShapeType == 2 && n == 4) {
                path.addOval(getBounds(), Path.Direction.CW);
            } else if (nShapeType == 10 && n == 3) {
                // the control point that makes the curve pass through the middle point
                PointF a = pt(0), m = pt(1), b = pt(2);
                path.moveTo(a.x, a.y);
                path.quadTo(2 * m.x - (a.x + b.x) / 2, 2 * m.y - (a.y + b.y) / 2, b.x, b.y);
            } else if (nShapeType == 11 && n == 4) {
                // control points that make the curve pass through points 1 and 2 at t = 1/3 and 2/3
                PointF a = pt(0), b = pt(1), c = pt(2), d = pt(3);
                path.moveTo(a.x, a.y);
                path.cubicTo((-5 * a.x + 18 * b.x - 9 * c.x + 2 * d.x) / 6, (-5 * a.y + 18 * b.y - 9 * c.y + 2 * d.y) / 6,
                        (2 * a.x - 9 * b.x + 18 * c.x - 5 * d.x) / 6, (2 * a.y - 9 * b.y + 18 * c.y - 5 * d.y) / 6,
                        d.x, d.y);
            } else if (nShapeType == 9) {
                path.addRect(getBounds(), Path.Direction.CW);
            } else if (n > 0) {
                path.moveTo(pt(0).x, pt(0).y);
                for (int i = 1; i < n; ++i) path.lineTo(pt(i).x, pt(i).y);
                if (isClosed()) path.close();
            }
            return path;
        }

        /**
         * bScreen true: the view's own drawing (mask items hatched, the selected item's control
         * points). bScreen false: into a bitmap such as the mask layer of saveToBitmap, where a
         * mask item is its shape filled with alpha = effect strength (fShapeAlpha) and nothing else.
         */
        public void draw(Canvas canvas, boolean bScreen, boolean bSelected) {
            if (arrPoints.isEmpty()) return;
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            if (nMaskType > 0) {
                drawMask(canvas, paint, bScreen);
            } else if (nShapeType == 9) {
                drawText(canvas);
            } else {
                Path path = makePath();
                if (isClosed() && fShapeAlpha > 0) {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(withAlpha(nShapeColor, fShapeAlpha));
                    canvas.drawPath(path, paint);
                }
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(fShapeWidth);
                paint.setColor(withAlpha(nShapeColor, fShapeStrokeAlpha));
                canvas.drawPath(path, paint);
                if (!isClosed()) {
                    if (bUseArrowStart) drawArrow(canvas, paint, true);
                    if (bUseArrowEnd) drawArrow(canvas, paint, false);
                }
                if (nShapeType == 4 && arrPoints.size() == 3) drawAngle(canvas, paint, 1, 0, 2);
                if (nShapeType == 8 && arrPoints.size() == 3)
                    for (int i = 0; i < 3; ++i) drawAngle(canvas, paint, i, (i + 1) % 3, (i + 2) % 3);
            }
            if (bScreen && bSelected) drawHandles(canvas);
        }

        void drawMask(Canvas canvas, Paint paint, boolean bScreen) {
            Path path = makePath();
            paint.setStyle(Paint.Style.FILL);
            if (!bScreen) {
                paint.setColor(Color.argb(Math.max(1, Math.min(255, (int) (255 * fShapeAlpha))), 255, 255, 255));
                canvas.drawPath(path, paint);
                return;
            }
            // On screen: a translucent hatched region, so the mosaic area can be seen and grabbed.
            paint.setColor(0x40FFFFFF);
            canvas.drawPath(path, paint);
            RectF b = getBounds();
            canvas.save();
            canvas.clipPath(path);
            paint.setColor(0x80FFFFFF);
            paint.setStrokeWidth(2 * fScale);
            for (float d = -b.height(); d < b.width(); d += 16 * fScale)
                canvas.drawLine(b.left + d, b.bottom, b.left + d + b.height(), b.top, paint);
            canvas.restore();
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(path, paint);
        }

        void drawText(Canvas canvas) {
            Paint p = textPaint();
            RectF box = textBox(p);
            if (nTextType == 1) {
                Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
                bg.setColor(withAlpha(nShapeColor, fShapeAlpha));
                canvas.drawRoundRect(box, fTextSize / 8, fTextSize / 8, bg);
            }
            int c = nTextColor;
            int outline = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000 > 128 ? Color.BLACK : Color.WHITE;
            Paint.FontMetrics fm = p.getFontMetrics();
            String[] lines = strText.split("\n", -1);
            PointF o = pt(0);
            for (int i = 0; i < lines.length; ++i) {
                float y = o.y - fm.ascent + (fm.descent - fm.ascent) * i;
                if (nTextShadow == 1) p.setShadowLayer(fTextSize / 10, fTextSize / 20, fTextSize / 20, 0xA0000000);
                if (nTextType == 0) {
                    p.setStyle(Paint.Style.STROKE);
                    p.setStrokeWidth(fTextSize / 8);
                    p.setColor(outline);
                    canvas.drawText(lines[i], o.x, y, p);
                    p.clearShadowLayer();
                }
                p.setStyle(Paint.Style.FILL);
                p.setColor(nTextColor);
                canvas.drawText(lines[i], o.x, y, p);
                p.clearShadowLayer();
            }
        }

        /** An arrow head at the first or last point, pointing away from the points before it. */
        void drawArrow(Canvas canvas, Paint paint, boolean bStart) {
            int n = arrPoints.size();
            if (n < 2) return;
            float len = Math.max(16 * fScale, fShapeWidth * 3);
            PointF tip = bStart ? pt(0) : pt(n - 1), from = tip;
            for (int k = 1; k < n; ++k) {
                from = pt(bStart ? k : n - 1 - k);
                if (dist(from.x, from.y, tip.x, tip.y) >= len) break;
            }
            double ang = Math.atan2(tip.y - from.y, tip.x - from.x);
            Path head = new Path();
            head.moveTo(tip.x, tip.y);
            head.lineTo(tip.x - len * (float) Math.cos(ang - 0.45), tip.y - len * (float) Math.sin(ang - 0.45));
            head.lineTo(tip.x - len * (float) Math.cos(ang + 0.45), tip.y - len * (float) Math.sin(ang + 0.45));
            head.close();
            Paint fill = new Paint(paint);
            fill.setStyle(Paint.Style.FILL_AND_STROKE);
            canvas.drawPath(head, fill);
        }

        /** The angle at point v between the rays to a and b: an arc and its value in degrees. */
        void drawAngle(Canvas canvas, Paint paint, int v, int a, int b) {
            PointF pv = pt(v), pa = pt(a), pb = pt(b);
            double a1 = Math.atan2(pa.y - pv.y, pa.x - pv.x), a2 = Math.atan2(pb.y - pv.y, pb.x - pv.x);
            double sweep = Math.toDegrees(a2 - a1);
            while (sweep > 180) sweep -= 360;
            while (sweep <= -180) sweep += 360;
            float r = 28 * fScale;
            Paint arc = new Paint(paint);
            arc.setStrokeWidth(Math.max(1, fShapeWidth / 2));
            canvas.drawArc(new RectF(pv.x - r, pv.y - r, pv.x + r, pv.y + r), (float) Math.toDegrees(a1), (float) sweep, false, arc);

            Paint tp = new Paint(Paint.ANTI_ALIAS_FLAG);
            tp.setTextSize(16 * fScale + fShapeWidth);
            tp.setTextAlign(Paint.Align.CENTER);
            tp.setColor(withAlpha(nShapeColor, 1));
            tp.setShadowLayer(3 * fScale, 1, 1, Color.BLACK);
            double mid = a1 + Math.toRadians(sweep) / 2;   // the bisector, inside the angle
            float tr = r + tp.getTextSize();
            canvas.drawText(String.format(Locale.US, "%.1f\u00B0", Math.abs(sweep)),
                    pv.x + tr * (float) Math.cos(mid), pv.y + tr * (float) Math.sin(mid) + tp.getTextSize() / 3, tp);
        }

        void drawHandles(Canvas canvas) {
            Paint hp = new Paint(Paint.ANTI_ALIAS_FLAG);
            int n = arrPoints.size();
            for (int i = 0; i < n; ++i) {
                if (isFree() && i != 0 && i != n - 1) continue;
                PointF p = pt(i);
                hp.setStyle(Paint.Style.FILL);
                hp.setColor(Color.WHITE);
                canvas.drawCircle(p.x, p.y, 8 * fScale, hp);
                hp.setStyle(Paint.Style.STROKE);
                hp.setStrokeWidth(2 * fScale);
                hp.setColor(0xFF2196F3);
                canvas.drawCircle(p.x, p.y, 8 * fScale, hp);
            }
        }

        static int withAlpha(int color, float alpha) {
            int a = (int) (Math.max(0, Math.min(1, alpha)) * 255);
            return (color & 0x00FFFFFF) | (a << 24);
        }

        static float dist(float x1, float y1, float x2, float y2) {
            return (float) Math.hypot(x2 - x1, y2 - y1);
        }

        static float distToSegment(float x, float y, PointF a, PointF b) {
            float dx = b.x - a.x, dy = b.y - a.y, len2 = dx * dx + dy * dy;
            float t = len2 == 0 ? 0 : Math.max(0, Math.min(1, ((x - a.x) * dx + (y - a.y) * dy) / len2));
            return dist(x, y, a.x + t * dx, a.y + t * dy);
        }
    }

    public BKBaseDrawView(Context context, Handler handler) {
        super(context);
        mContextParent = context;
        mHandler = handler;
        BKObjectItem.fScale = context.getResources().getDisplayMetrics().density;
        setWillNotDraw(false);
        setOnTouchListener(new DrawTouchListener());
        mHistory.add(new ArrayList<BKObjectItem>());
    }

    // Hooks for the subclass.
    public void onItemAdded(BKObjectItem item) {
        Log.d(TAG, "onItemAdded type:" + item.nShapeType + " mask:" + item.nMaskType);
    }
    public void onItemSelectChanged(BKObjectItem item) { }
    public void onItemPropertyChanged(BKObjectItem item) { }

    public ArrayList<BKObjectItem> getCurOBJLIST() {
        return mObjList;
    }

    public int getSelectedObjectIndex() {
        return (nSelectedObjectID >= 0 && nSelectedObjectID < mObjList.size()) ? nSelectedObjectID : -1;
    }

    public BKObjectItem getSelectedObject() {
        int i = getSelectedObjectIndex();
        return i < 0 ? null : mObjList.get(i);
    }

    /** Adds a shape with default points in the middle of the view, selects it and records it. */
    public BKObjectItem addNewObject(int nMaskType, int nShapeType) {
        BKObjectItem item = new BKObjectItem();
        item.nMaskType = nMaskType;
        item.nShapeType = nShapeType;
        item.bUseArrowEnd = (nShapeType == 5 || nShapeType == 6);
        item.bFreeNew = item.isFree();
        setDefaultPoints(item);
        onItemAdded(item);

        mObjList.add(item);
        nSelectedObjectID = mObjList.size() - 1;
        onItemSelectChanged(item);
        recordHistory();
        onItemPropertyChanged(item);
        invalidate();
        return item;
    }

    void setDefaultPoints(BKObjectItem item) {
        float w = getWidth() > 0 ? getWidth() : 400, h = getHeight() > 0 ? getHeight() : 400;
        float cx = w / 2, cy = h / 2, s = Math.min(w, h) / 5;
        float[] xy;
        switch (item.nShapeType) {
            case 1: case 2: xy = new float[]{-1, -1, 1, -1, 1, 1, -1, 1}; break;
            case 4: xy = new float[]{1, 0, 0, 0, 0.5f, -0.87f}; break;      // 60 degrees
            case 7: case 8: xy = new float[]{0, -1, 1, 0.7f, -1, 0.7f}; break;
            case 9: xy = new float[]{-1, 0}; break;
            case 10: xy = new float[]{-1, 0.5f, 0, -0.5f, 1, 0.5f}; break;
            case 11: xy = new float[]{-1, 0, -0.33f, -0.5f, 0.33f, 0.5f, 1, 0}; break;
            case 0: case 5:   // a short wave, shown until the first stroke replaces it
                xy = new float[34];
                for (int k = 0; k < 17; ++k) {
                    xy[2 * k] = -1 + k / 8f;
                    xy[2 * k + 1] = 0.25f * (float) Math.sin(k * Math.PI / 4);
                }
                break;
            default: xy = new float[]{-1, 0, 1, 0}; break;   // 3, 6
        }
        item.arrPoints.clear();
        for (int k = 0; k + 1 < xy.length; k += 2)
            item.arrPoints.add(new PointF(cx + xy[k] * s, cy + xy[k + 1] * s));
    }

    public void removeObject(int nIndex) {
        if (nIndex < 0 || nIndex >= mObjList.size()) return;
        mObjList.remove(nIndex);
        afterListChange();
    }

    public void clear() {
        mObjList.clear();
        afterListChange();
    }

    void afterListChange() {
        nSelectedObjectID = -1;
        recordHistory();
        onItemSelectChanged(null);
        onItemPropertyChanged(null);
        invalidate();
    }

    static ArrayList<BKObjectItem> copyList(ArrayList<BKObjectItem> src) {
        ArrayList<BKObjectItem> list = new ArrayList<BKObjectItem>();
        for (BKObjectItem item : src) list.add(item.copy());
        return list;
    }

    /** Appends a snapshot of the current list; after an undo this drops the redo tail. */
    void recordHistory() {
        while (mHistory.size() > nHistoryPos + 1) mHistory.remove(mHistory.size() - 1);
        mHistory.add(copyList(mObjList));
        if (mHistory.size() > MAX_HISTORY) mHistory.remove(0);
        nHistoryPos = mHistory.size() - 1;
    }

    public int getCurHistory() {
        return nHistoryPos;
    }

    /** Undo/redo: restores snapshot nPos (out of range: nothing). */
    public void setHistoryPos(int nPos) {
        if (nPos < 0 || nPos >= mHistory.size()) return;
        // Property changes made since the last snapshot (palettes, bars, text) are kept in the
        // current slot, so a redo brings them back.
        mHistory.set(nHistoryPos, copyList(mObjList));
        nHistoryPos = nPos;
        mObjList.clear();
        mObjList.addAll(copyList(mHistory.get(nPos)));
        nSelectedObjectID = -1;
        onItemSelectChanged(null);
        onItemPropertyChanged(null);
        invalidate();
    }

    // The shapes are drawn here, before the children (the panel) are drawn over them.
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < mObjList.size(); ++i)
            mObjList.get(i).draw(canvas, true, i == nSelectedObjectID);
    }

    /**
     * Tap selects (a control point of the selected item, else the topmost item under the finger),
     * drag moves the grabbed point or item, a new free shape follows the finger, a tap on empty
     * space deselects. With nothing hit and nothing selected the gesture is left to the views below.
     */
    class DrawTouchListener extends OnBKTouchListener {
        int nGrabItem = -1, nGrabPoint = -1;
        boolean bMoved = false, bFreeDrawing = false;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean bResult = super.onTouch(v, event);
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN && nGrabItem < 0 && null == getSelectedObject())
                return false;
            return bResult;
        }

        @Override
        public void onTapDown(MotionEvent e) {
            if (e.getActionMasked() != MotionEvent.ACTION_DOWN) return;
            nGrabItem = -1;
            nGrabPoint = -1;
            bMoved = bFreeDrawing = false;
            float x = e.getX(), y = e.getY(), r = 24 * BKObjectItem.fScale;
            BKObjectItem sel = getSelectedObject();
            if (null != sel) {
                if (sel.bFreeNew) {
                    sel.arrPoints.clear();
                    sel.arrPoints.add(new PointF(x, y));
                    nGrabItem = nSelectedObjectID;
                    bFreeDrawing = true;
                    invalidate();
                    return;
                }
                nGrabPoint = sel.hitPoint(x, y, r);
                if (nGrabPoint >= 0 || sel.hitTest(x, y, r)) {
                    nGrabItem = nSelectedObjectID;
                    return;
                }
            }
            for (int i = mObjList.size() - 1; i >= 0; --i) {
                if (mObjList.get(i).hitTest(x, y, r)) {
                    nGrabItem = nSelectedObjectID = i;
                    onItemSelectChanged(mObjList.get(i));
                    invalidate();
                    return;
                }
            }
        }

        @Override
        public boolean onDrag(float distance, float distanceY, float dx, float dy, MotionEvent e1, MotionEvent e2) {
            if (nGrabItem < 0 || nGrabItem >= mObjList.size()) return false;
            BKObjectItem item = mObjList.get(nGrabItem);
            if (bFreeDrawing) {
                PointF last = item.arrPoints.get(item.arrPoints.size() - 1);
                if (item.arrPoints.size() < BKObjectItem.MAX_FREE_POINT
                        && BKObjectItem.dist(last.x, last.y, e2.getX(), e2.getY()) >= 3 * BKObjectItem.fScale)
                    item.arrPoints.add(new PointF(e2.getX(), e2.getY()));
            } else if (nGrabPoint >= 0) {
                item.movePoint(nGrabPoint, dx, dy);
            } else {
                item.offset(dx, dy);
            }
            bMoved = true;
            invalidate();
            return true;
        }

        @Override
        public void onTapUp(MotionEvent e, boolean bDrag) {
            endTouch();
        }

        @Override
        public void onDoubleTapUp(MotionEvent e, boolean bDrag) {
            endTouch();
        }

        void endTouch() {
            BKObjectItem item = (nGrabItem >= 0 && nGrabItem < mObjList.size()) ? mObjList.get(nGrabItem) : null;
            if (bFreeDrawing && null != item) {
                item.bFreeNew = false;
                PointF p = item.arrPoints.get(0);
                if (item.arrPoints.size() < 2) item.arrPoints.add(new PointF(p.x + 1, p.y + 1));
            }
            if (bMoved && null != item) {
                recordHistory();
                onItemPropertyChanged(item);
            } else if (null == item && getSelectedObjectIndex() >= 0) {
                nSelectedObjectID = -1;
                onItemSelectChanged(null);
            }
            nGrabItem = nGrabPoint = -1;
            bMoved = bFreeDrawing = false;
            invalidate();
        }
    }

    /** Shows (VISIBLE at once) or hides (GONE at the end of the animation) a panel with fab_show / fab_hide. */
    public static void showLayerAnim(final View view, final boolean bShow) {
        if (!bShow && !view.isShown()) {   // not on screen: no animation would run
            view.setVisibility(View.GONE);
            return;
        }
        final Animation anim = AnimationUtils.loadAnimation(view.getContext(), bShow ? R.anim.fab_show : R.anim.fab_hide);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) {
                // A show started meanwhile replaces this animation and keeps the view.
                if (!bShow && (null == view.getAnimation() || anim == view.getAnimation()))
                    view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) { }
        });
        if (bShow) view.setVisibility(View.VISIBLE);
        view.startAnimation(anim);
    }
}
