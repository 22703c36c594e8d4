/*
 * Draws the COLORS as equal-width swatches across the view's width and outlines the selected one.
 * The selection changes either from code through setSelectedColor, which only redraws, or when a
 * finger is lifted over a swatch, which also calls performClick and the listener.
 */
package kr.velrovio.tools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

// A row of colour swatches; a tap selects one and reports its colour.
public class BKSpectrumPalette extends View {

    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }

    /**
     * The order fixes the swatch positions from left to right.
     */
    static final int[] COLORS = {
            Color.WHITE, Color.LTGRAY, Color.GRAY, Color.BLACK,
            0xFFFF0000, 0xFFFF8000, 0xFFFFFF00, 0xFF00C000,
            0xFF00FFFF, 0xFF0000FF, 0xFF8000FF, 0xFFFF00FF
    };

    private OnColorSelectedListener mListener = null;
    /**
     * -1 means no swatch is outlined.
     */
    private int nSelected = -1;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BKSpectrumPalette(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnColorSelectedListener(OnColorSelectedListener listener) {
        mListener = listener;
    }

    // Marks the swatch of that colour (none when the colour is not in the palette).
    public void setSelectedColor(int color) {
        nSelected = -1;
        for (int i = 0; i < COLORS.length; i++) {
            // Alpha is forced to full on both sides, so a translucent colour with matching RGB
            // still selects its swatch; if several match, the last one wins.
            if ((COLORS[i] | 0xFF000000) == (color | 0xFF000000))
                nSelected = i;
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Asks for 32 dp of height, e.g. 96 px at density 3, which resolveSize then fits to the
        // parent's height spec.
        int height = (int) (32 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // E.g. a 600 px wide view gives 50 px cells with 5 px insets on every side.
        float cell = (float) getWidth() / COLORS.length;
        float inset = cell * 0.1f;
        for (int i = 0; i < COLORS.length; i++) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(COLORS[i]);
            canvas.drawRect(i * cell + inset, inset, (i + 1) * cell - inset, getHeight() - inset, mPaint);
            if (i == nSelected) {
                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setStrokeWidth(inset);
                // A white swatch gets a red outline so the outline stays visible against it.
                mPaint.setColor(COLORS[i] == Color.WHITE ? Color.RED : Color.WHITE);
                // Drawn half an inset in, so the stroke, centred on this rectangle, fills the gap
                // around the swatch.
                canvas.drawRect(i * cell + inset / 2, inset / 2, (i + 1) * cell - inset / 2, getHeight() - inset / 2, mPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && getWidth() > 0) {
            // Maps x to a cell: at 600 px wide, x = 130 gives 130 * 12 / 600 = 2, the third
            // swatch; an x at or past the width gives 12 or more and is ignored.
            int index = (int) (event.getX() * COLORS.length / getWidth());
            if (index >= 0 && index < COLORS.length) {
                nSelected = index;
                invalidate();
                performClick();
                if (mListener != null)
                    mListener.onColorSelected(COLORS[index]);
            }
        }
        // Returning true for every event, ACTION_DOWN included, keeps the gesture coming so that
        // ACTION_UP arrives.
        return true;
    }
}
