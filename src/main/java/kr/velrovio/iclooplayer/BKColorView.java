/*
 * Keeps five colour-adjustment values, each held as a 0–1 fraction of a slider percentage, and
 * edits them through a panel of five SeekBars that starts hidden. A user drag writes the new value
 * into the live array and posts CHANGE_COLOR to the Handler given at construction, so the owner
 * can read getColor() and redraw. save() and restore() copy between the live and backup arrays.
 * Apply keeps the current values as the new snapshot, and Cancel reverts to the last snapshot and
 * pushes it back onto the sliders. Every button that closes the panel hides it through
 * BKBaseDrawView.showLayerAnim.
 */
package kr.velrovio.iclooplayer;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class BKColorView extends FrameLayout implements View.OnClickListener {
    /**
     * Message code posted to mHandler each time the values change, whether from a drag or from a
     * reset or cancel.
     */
    public static final int CHANGE_COLOR = 201;
    /**
     * Live values indexed 0–4 in slider order; each is progress / 100, so a slider at 50 stores
     * 0.5.
     */
    private float[] colorValues = new float[5];
    private float[] colorFilterValues = new float[2];
    /**
     * Snapshot written by save() and read back by restore(), so Cancel returns to the state at the
     * last Apply.
     */
    private float[] backupColorValues = new float[5];
    private float[] backupColorFilterValues = new float[2];
    /**
     * A default of 50 on a maximum of 100 places every slider at its midpoint, stored as 0.5.
     */
    final int[] defaultColorValues = {50, 50, 50, 50, 50};
    final int[] maxColorValues = {100, 100, 100, 100, 100};
    // 색변화 (기준 : 50%)
    public float[] getColor() {
        // Returns the live array itself, so the caller sees later slider changes without calling
        // again.
        return colorValues;
    }
    public float[] getColorFilter() { return colorFilterValues; }
    private Handler mHandler;
    public BKColorView(Context context, Handler inHandler){
        super(context);
        mHandler = inHandler;

        // With this frame passed as root, inflate attaches the layout and returns the frame, so
        // hiding v hides the whole panel.
        View v = inflate(context, R.layout.viewmode_color, this);
        v.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        v.setVisibility(View.GONE);

        initButtonEvent();
    }

    public void save() {
        for ( int i = 0 ; i < colorValues.length ; i++) backupColorValues[i] = colorValues[i];
        for ( int i = 0 ; i < colorFilterValues.length ; i++) backupColorFilterValues[i] = colorFilterValues[i];
    }
    public void restore() {
        for ( int i = 0 ; i < colorValues.length ; i++) colorValues[i] = backupColorValues[i];
        for ( int i = 0 ; i < colorFilterValues.length ; i++) colorFilterValues[i] = backupColorFilterValues[i];
    }

    void initButtonEvent() {
        for ( int i = 0 ; i < 5 ; i++ ) {
            // Relies on the five SeekBar ids being consecutive from sbColorAll, and the label ids
            // being consecutive from tvColorAll.
            SeekBar skBar = findViewById(R.id.sbColorAll + i);
            skBar.setMax( maxColorValues[i] );
            skBar.setProgress( defaultColorValues[i] );
            // The backup is set too, so a Cancel before any Apply returns to the defaults.
            backupColorValues[i] = colorValues[i] =  defaultColorValues[i] / 100.f;

            // Captures the loop index in a local the listener can use; the listener's own int
            // parameter is the progress.
            int nColorIndex = i;
            // Seekbar 에 붙인 TextView에 추가 반영
            skBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    // Only user drags write the value and notify; updateColorProperty's own
                    // setProgress calls skip this and decide on notifying themselves, while the
                    // label is refreshed in both cases.
                    if ( b ) {
                        colorValues[ nColorIndex ] = i / 100.0f;
                        if(mHandler != null ) mHandler.sendEmptyMessage(CHANGE_COLOR);
                    }
                    TextView tv = findViewById(R.id.tvColorAll + nColorIndex);
                    if (tv != null) tv.setText(String.format("%d", i));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });
        }
        findViewById(R.id.btnColorReset).setOnClickListener(this);
        findViewById(R.id.btnFilterReset).setOnClickListener(this);
        findViewById(R.id.btnColorApply).setOnClickListener(this);
        findViewById(R.id.btnColorCancel).setOnClickListener(this);
        findViewById(R.id.btnViewFold).setOnClickListener(this);
    }

    public void updateColorProperty(boolean bFromUser) {
        for ( int i = 0 ; i < 5 ; i++ ) {
            SeekBar skBar = findViewById(R.id.sbColorAll + i);
            // Converts a fraction back to a percentage, e.g. 0.5 → 50; the cast truncates, so
            // 0.499 → 49.
            skBar.setProgress( (int) ( colorValues[i] * 100.0f ) );
        }
        if ( bFromUser ) {
            if(mHandler != null ) mHandler.sendEmptyMessage(CHANGE_COLOR);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnColorReset:
                // Resets indexes 0–3 only; index 4 has its own reset button.
                for ( int i = 0 ; i < 4 ; i++ ) {
                    colorValues[i] = defaultColorValues[i] / 100.f;
                }
                updateColorProperty(true);
                break;
            case R.id.btnFilterReset:
                colorValues[4] = defaultColorValues[4] / 100.f;
                updateColorProperty(true);
                break;
            case R.id.btnColorApply:
                // Commits the current values as the snapshot a later Cancel returns to.
                save();
                BKBaseDrawView.showLayerAnim(this, false);
                break;
            case R.id.btnColorCancel:
                // The reverted values are pushed back onto the sliders, and CHANGE_COLOR is sent
                // so the owner redraws with them.
                restore();
                updateColorProperty(true);
                BKBaseDrawView.showLayerAnim(this, false);
                break;
            case R.id.btnViewFold:
                BKBaseDrawView.showLayerAnim(this, false);
                break;
        }
    }
}
