/*
 * Builds the drawing panel shown over the video. Its buttons add shapes, text and mosaic masks to
 * the base drawing view, and its palettes, seek bars and check boxes edit the selected object's
 * colour, stroke, fill, text and arrow settings. Each edit writes the value into the selected
 * BKObjectItem and usually saves it as a preference, which onItemAdded reads back as the default
 * for the next object. It then calls onItemPropertyChanged and invalidate so the parent handler
 * redraws the right layer. onItemSelectChanged swaps between the add-object tab and the property
 * tab, and saveToBitmap renders one mask type into an alpha-only bitmap scaled to the captured
 * video size, cached for getMaskBitmap.
 */
package kr.velrovio.iclooplayer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import kr.velrovio.billing.BKBillingActivity;
import kr.velrovio.tools.BKSpectrumPalette;
import kr.velrovio.tools.BKTools;

/**
 * Extends the base drawing view with a toolbar and a property panel, and handles every toolbar
 * button click itself through onClick.
 */
public class BKDrawView extends BKBaseDrawView implements View.OnClickListener {
    /**
     * Palette for the item's shape colour. For shape type 9, which this class handles as text, it
     * sets the text background colour instead.
     */
    BKSpectrumPalette mPaletteBkgColor= null;
    BKSpectrumPalette mPaletteTextColor= null;
    /**
     * Hosting activity, used to reach its collapse button and draw layer view; the selection code
     * checks it for null before each use.
     */
    BKVideoBaseActivity mRootActivity= null;
    /**
     * Inflates the panel layout and wires each control to edit whatever object is selected at the
     * moment it fires.
     */
    public BKDrawView(BKVideoBaseActivity root_activity , Handler in_parent_handler)
    {
        super(root_activity, in_parent_handler);
        mRootActivity= root_activity;

        // The child layout is inflated unattached and then added, so every later findViewById call
        // on this view resolves inside it.
        View layout_child= inflate(root_activity, R.layout.viewmode_draw2, null);
        addView(layout_child);

        mPaletteBkgColor= layout_child.findViewById(R.id.paletteBkgColor);
        // Shape type 9 keeps its colour under its own preference key, so text backgrounds and
        // shape colours are remembered apart and onItemAdded reads the matching one back.
        mPaletteBkgColor.setOnColorSelectedListener(new BKSpectrumPalette.OnColorSelectedListener() {
            @Override
            public void onColorSelected(int nSelectedColor) {
                BKObjectItem item= getSelectedObject();
                if(null!=item) {
                    if(item.nShapeType == 9) {
                        MainActivity.setPref("draw_textbkcolor", nSelectedColor);
                    }
                    else
                        MainActivity.setPref("draw_color", nSelectedColor);

                    item.nShapeColor = nSelectedColor;
                    onItemPropertyChanged(item);
                    invalidate();
                }
            }
        });
        // Text colour uses a single preference for all shape types, matching onItemAdded, which
        // sets nTextColor on every new item.
        mPaletteTextColor= layout_child.findViewById(R.id.paletteTextColor);
        mPaletteTextColor.setOnColorSelectedListener(new BKSpectrumPalette.OnColorSelectedListener() {
            @Override
            public void onColorSelected(int nSelectedColor) {
                BKObjectItem item= getSelectedObject();
                if(null!=item) {
                    MainActivity.setPref("draw_textcolor", nSelectedColor);
                    item.nTextColor = nSelectedColor;
                    onItemPropertyChanged(item);
                    invalidate();
                }
            }
        });

        // The seek bar's integer value goes straight into fShapeWidth. Text items do not save it
        // because onItemAdded always gives them width 0.
        MainActivity.MapBKSeekbar(layout_child, R.id.seekStrokeWidth, R.id.txtStrokeWidth, 0, null, new MainActivity.BKCallback() {
            @Override
            public void onEvent(int value, SeekBar seekBar, boolean fromUser) {
                BKObjectItem item= getSelectedObject();
                if(null!=item) {
                    if(item.nShapeType != 9)
                        MainActivity.setPref("draw_width", value);

                    item.fShapeWidth= value;
                    onItemPropertyChanged(item);
                    invalidate();
                }
            }
        });

        // The seek bar gives a percentage and the item stores a fraction, so 75 becomes 0.75;
        // onItemSelectChanged reverses this with Math.round(alpha * 100).
        MainActivity.MapBKSeekbar(layout_child, R.id.seekStrokeTransparent, R.id.txtStrokeTransparent, 0, "draw_stroke_alpha", new MainActivity.BKCallback() {
            @Override
            public void onEvent(int value, SeekBar seekBar, boolean fromUser) {
                BKObjectItem item= getSelectedObject();
                if(null!=item) {
                    if(item.nShapeType != 9)
                        MainActivity.setPref("draw_stroke_alpha", value);

                    item.fShapeStrokeAlpha=  value/100.0f;
                    onItemPropertyChanged(item);
                    invalidate();
                }
            }
        });

        // Fill and effect seek bars both write fShapeAlpha. The preference key follows the mask
        // type the same way onItemAdded reads it: draw_alpha for mask type 0 and draw_effectvalue
        // otherwise. A value of 40 gives alpha 0.4.
        MainActivity.MapBKSeekbar(layout_child, R.id.seekSolidfill, R.id.txtSolidfill, 0, null, new MainActivity.BKCallback() {
            @Override
            public void onEvent(int value, SeekBar seekBar, boolean fromUser) {
                BKObjectItem item= getSelectedObject();
                if(null!=item) {
                    if(item.nMaskType==0)
                        MainActivity.setPref("draw_alpha", value);
                    else
                        MainActivity.setPref("draw_effectvalue", value);

                    item.fShapeAlpha=  value/100.0f;
                    onItemPropertyChanged(item);
                    invalidate();
                }
            }
        });
        MainActivity.MapBKSeekbar(layout_child, R.id.seekSizeText, R.id.txtSizeText, 0, null, new MainActivity.BKCallback() {
            @Override
            public void onEvent(int value, SeekBar seekBar, boolean fromUser) {
                BKObjectItem item= getSelectedObject();
                if(null!=item) {
                    MainActivity.setPref("draw_textsize", value);
                    item.fTextSize=  value;
                    onItemPropertyChanged(item);
                    invalidate();
                }
            }
        });
        // onItemSelectChanged shows this bar instead of the fill bar when the selection is a mask
        // object, so the two never drive fShapeAlpha for the same item from the panel.
        MainActivity.MapBKSeekbar(layout_child, R.id.seekEffectValue, R.id.txtEffectValue, 0, null, new MainActivity.BKCallback() {
            @Override
            public void onEvent(int value, SeekBar seekBar, boolean fromUser) {
                BKObjectItem item= getSelectedObject();
                if(null!=item) {
                    if(item.nMaskType==0)
                        MainActivity.setPref("draw_alpha", value);
                    else
                        MainActivity.setPref("draw_effectvalue", value);

                    item.fShapeAlpha=  value/100.0f;
                    onItemPropertyChanged(item);
                    invalidate();
                }
            }
        });
        // The check box has already toggled when the click arrives, so isChecked is the new state
        // to store; arrow choices are not saved as preferences.
        findViewById(R.id.chkArrowFirst).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                BKObjectItem item = getSelectedObject();
                if (null != item) {
                    item.bUseArrowStart = ((CheckBox)findViewById(R.id.chkArrowFirst)).isChecked();
                    onItemPropertyChanged(item);
                    invalidate();
                }
            }
        });
        findViewById(R.id.chkArrowEnd).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                BKObjectItem item = getSelectedObject();
                if (null != item) {
                    item.bUseArrowEnd = ((CheckBox)findViewById(R.id.chkArrowEnd)).isChecked();
                    onItemPropertyChanged(item);
                    invalidate();
                }
            }
        });

        // All tool, history, text-style and fold buttons share the onClick dispatcher below, which
        // branches on the view id.
        findViewById(R.id.btnDrawFree).setOnClickListener(this);

        findViewById(R.id.btnDrawLine).setOnClickListener(this);
        findViewById(R.id.btnDrawRectangle).setOnClickListener(this);
        findViewById(R.id.btnDrawCircle).setOnClickListener(this);

        findViewById(R.id.btnDrawFreeArrow).setOnClickListener(this);
        findViewById(R.id.btnDrawLineArrow).setOnClickListener(this);

        findViewById(R.id.btnDrawTriangle).setOnClickListener(this);
        findViewById(R.id.btnDrawTriangleAngler).setOnClickListener(this);
        findViewById(R.id.btnDrawAngler).setOnClickListener(this);

        findViewById(R.id.btnDrawText).setOnClickListener(this);
        findViewById(R.id.btnModifyItemText).setOnClickListener(this);
        findViewById(R.id.btnDrawMosaic).setOnClickListener(this);
        findViewById(R.id.btnDrawBezier).setOnClickListener(this);
        findViewById(R.id.btnDrawBezier2).setOnClickListener(this);
        findViewById(R.id.btnDrawUndo).setOnClickListener(this);
        findViewById(R.id.btnDrawRedo).setOnClickListener(this);
        findViewById(R.id.btnDrawEraseAll).setOnClickListener(this);
        findViewById(R.id.btnDeleteItem).setOnClickListener(this);
        findViewById(R.id.btnTextType01).setOnClickListener(this); // 0:outline, 1:color fill
        findViewById(R.id.btnTextType02).setOnClickListener(this);
        findViewById(R.id.btnTextAlign01).setOnClickListener(this);
        findViewById(R.id.btnTextAlign02).setOnClickListener(this);
        findViewById(R.id.btnTextShadow01).setOnClickListener(this);
        findViewById(R.id.btnTextShadow02).setOnClickListener(this);
        findViewById(R.id.btnViewFold).setOnClickListener(this);

        // Starts with nothing selected, so the add-object tab is shown and the property tab is
        // hidden.
        onItemSelectChanged(null);
    }
    /**
     * Rebuilds the panel for a new selection. Null returns to the add-object tab; otherwise
     * property groups are shown or hidden by mask type, shape type and point count, and then every
     * control is loaded from the item's values.
     */
    @Override
    public void onItemSelectChanged(BKObjectItem item) {
        if(null== item) {
            findViewById(R.id.tab_addobjectroot).setVisibility(View.VISIBLE);
            findViewById(R.id.tab_property).setVisibility(View.GONE);
            if(null!=mRootActivity && null!= mRootActivity.findViewById(R.id.btnCollapseRight))
                mRootActivity.findViewById(R.id.btnCollapseRight).setVisibility(View.GONE);
            return;
        }

        // The collapse button is shown only when the draw layer's panel root is not visible. This
        // gives a way back to the properties of the selected object once the panel is folded away.
        if(null!=mRootActivity) {
            if (null != mRootActivity.mDrawLayerView) {
                if (mRootActivity.mDrawLayerView.findViewById(R.id.viewmode_root).getVisibility() != View.VISIBLE) {
                    mRootActivity.findViewById(R.id.btnCollapseRight).setVisibility(View.VISIBLE);
                }
            }
        }

        findViewById(R.id.tab_addobjectroot).setVisibility(View.GONE);
        findViewById(R.id.tab_property).setVisibility(View.VISIBLE);
        // Mask objects get only the effect seek bar: stroke, fill, text, the text edit button,
        // text options and the colour palette are all hidden.
        if(item.nMaskType >0) { // 마스크모드 일경우
            findViewById(R.id.tab_property_item_stroke).setVisibility(View.GONE);
            findViewById(R.id.tab_property_item_solidfill).setVisibility(View.GONE);
            findViewById(R.id.tab_property_item_text).setVisibility(View.GONE);
            findViewById(R.id.tab_property_item_effect).setVisibility(View.VISIBLE);

            findViewById(R.id.btnModifyItemText).setVisibility(View.GONE);
            findViewById(R.id.tab_text_option).setVisibility(View.GONE);
            findViewById(R.id.paletteBkgColor).setVisibility(View.GONE);
        }
        else {
            findViewById(R.id.tab_property_item_effect).setVisibility(View.GONE);
            findViewById(R.id.paletteBkgColor).setVisibility(View.VISIBLE);

            // Text items hide the stroke group and show the text and fill groups. updateTextStyle
            // may then hide the fill again for outline text and decides the palette's visibility,
            // so it must run after these lines.
            if (item.nShapeType == 9) {
                findViewById(R.id.tab_property_item_stroke).setVisibility(View.GONE);
                findViewById(R.id.tab_property_item_text).setVisibility(View.VISIBLE);
                findViewById(R.id.tab_property_item_solidfill).setVisibility(View.VISIBLE);

                findViewById(R.id.btnModifyItemText).setVisibility(View.VISIBLE);
                findViewById(R.id.tab_text_option).setVisibility(View.VISIBLE);

                updateTextStyle(item);
            } else {
                findViewById(R.id.tab_property_item_stroke).setVisibility(View.VISIBLE);
                findViewById(R.id.tab_property_item_text).setVisibility(View.GONE);

                findViewById(R.id.btnModifyItemText).setVisibility(View.GONE);
                findViewById(R.id.tab_text_option).setVisibility(View.GONE);

                // Fill is offered only for items whose getMaxPoint is 3 or 4, except shape types
                // 4, 10 and 11. For example, an item with 3 points and type 7 shows it, the same
                // point count with type 10 hides it, and a 2-point item never shows it.
                int nMaxPoint = item.getMaxPoint();
                if (3 == nMaxPoint || 4 == nMaxPoint) {
                    if((item.nShapeType!= 4) &&
                            (item.nShapeType!= 11)&&
                            (item.nShapeType!= 10)
                            ) {
                                findViewById(R.id.tab_property_item_solidfill).setVisibility(View.VISIBLE);
                    }
                    else {
                        findViewById(R.id.tab_property_item_solidfill).setVisibility(View.GONE);
                    }
                } else {
                    findViewById(R.id.tab_property_item_solidfill).setVisibility(View.GONE);
                }
            }
        }
        // 화살표 옵션...
        if(item.nShapeType==0 || item.nShapeType==3
                || item.nShapeType==4 || item.nShapeType==5 ||
                item.nShapeType==6 ||
                item.nShapeType==10 ||
                item.nShapeType==11 ) {
            // Arrow check boxes appear for shape types 0, 3, 4, 5, 6, 10 and 11; this check does
            // not look at the mask type.
            findViewById(R.id.tab_property_item_arrow).setVisibility(View.VISIBLE);
        }
        else {
            findViewById(R.id.tab_property_item_arrow).setVisibility(View.GONE);
        }

        // Controls are loaded after the groups are set. Fractions are turned back into
        // percentages, so alpha 0.4 shows as 40, while width and text size are truncated to int.
        mPaletteBkgColor.setSelectedColor(item.nShapeColor);
        mPaletteTextColor.setSelectedColor(item.nTextColor);
        ((SeekBar)findViewById(R.id.seekStrokeWidth)).setProgress((int)item.fShapeWidth);
        ((SeekBar)findViewById(R.id.seekStrokeTransparent)).setProgress(Math.round(item.fShapeStrokeAlpha *100));
        ((SeekBar)findViewById(R.id.seekSizeText)).setProgress((int)(item.fTextSize));
        ((SeekBar)findViewById(R.id.seekSolidfill)).setProgress(Math.round(item.fShapeAlpha *100));
        ((SeekBar)findViewById(R.id.seekEffectValue)).setProgress(Math.round(item.fShapeAlpha *100));
        ((CheckBox)findViewById(R.id.chkArrowFirst)).setChecked(item.bUseArrowStart);
        ((CheckBox)findViewById(R.id.chkArrowEnd)).setChecked(item.bUseArrowEnd);

    }
    /**
     * Fills a new item with the last values the user chose, read from preferences with built-in
     * fallbacks, before passing it on to the base class.
     */
    @Override
    public void onItemAdded(BKObjectItem item) {
        item.nTextColor = MainActivity.getPref("draw_textcolor", Color.WHITE);

        // Text items get the text background colour and no stroke at all (width 0, stroke alpha
        // 0), whatever the stroke preferences hold.
        if(item.nShapeType == 9) {
            item.nShapeColor = MainActivity.getPref("draw_textbkcolor",Color.BLACK);
            item.fShapeWidth = 0;
            item.fShapeStrokeAlpha = 0;
        }
        else {
            item.nShapeColor = MainActivity.getPref("draw_color", Color.WHITE);
            item.fShapeWidth = MainActivity.getPref("draw_width", 5);
            item.fShapeStrokeAlpha = MainActivity.getPref("draw_stroke_alpha",100)/100.0f;
        }

        // Percent preferences become fractions. With no saved value, a mask type 0 object gets
        // fill 0.4 and any other mask type gets effect 0.5; text size falls back to 80.
        item.fTextSize= MainActivity.getPref("draw_textsize", 80);
        if(item.nMaskType == 0)
            item.fShapeAlpha = MainActivity.getPref("draw_alpha", 40)/100.0f;
        else
            item.fShapeAlpha= MainActivity.getPref("draw_effectvalue", 50)/100.0f;

        super.onItemAdded(item);
    }
    /**
     * Tells the parent handler which layer to redraw; nothing is sent when no handler was given.
     */
    @Override
    public void onItemPropertyChanged(BKObjectItem item) {
        Log.d(TAG, "onItemPropertyChanged");
        if(null!=mHandler) {
            if(null== item)  {
                // Message codes: a null item refreshes everything (MSG_REDRAW, 101 and 102). Mask
                // type 0 sends MSG_REDRAW, and mask type n sends 100 + n, so the mosaic layer (mask
                // type 1) sends 101.
                mHandler.sendEmptyMessage(BKVideoActivity.MSG_REDRAW);
                mHandler.sendEmptyMessage(101);
                mHandler.sendEmptyMessage(102);
            }
            else if(item.nMaskType == 0)
                mHandler.sendEmptyMessage(BKVideoActivity.MSG_REDRAW);
            else
                mHandler.sendEmptyMessage(item.nMaskType + 100);
        }
    }
    final boolean USING_CORRECT_SURFACEVIEW= true;
    /**
     * Ten cache slots indexed directly by mask type, each holding the last bitmap built by
     * saveToBitmap for that type.
     */
    final int MAX_EFFECT_LAYER= 10;
    private Bitmap[] returnedBitmap=  new Bitmap[MAX_EFFECT_LAYER];
    /**
     * Returns the cached result of the last saveToBitmap call for that type, or null before one;
     * no drawing happens here, and an index outside 0 to 9 throws ArrayIndexOutOfBoundsException.
     */
    public Bitmap getMaskBitmap(int nMaskType) {
        return returnedBitmap[nMaskType];
    }
    /**
     * Renders a layer only if at least one object has the given mask type, and returns null
     * otherwise. The first matching object triggers a render of all objects of that type, and the
     * method returns right after it.
     */
    public Bitmap saveToBitmap(int nMaskType){
        if(nMaskType< 1 && nMaskType> MAX_EFFECT_LAYER) return null;
        if(null== returnedBitmap) return null;
        // Works on the base view's current object list; a null list yields null.
        ArrayList<BKObjectItem> arrObjectList= getCurOBJLIST();
        if(null== arrObjectList) return null;
        for(int i= 0; i< arrObjectList.size(); ++i) {
            BKObjectItem b= arrObjectList.get(i);
            if(null== b) continue;
            if(b.nMaskType==nMaskType) {
                // Width is rounded down to a multiple of 4, so a 1081-pixel-wide view gives 1080.
                // A cached bitmap of any other size is recycled and replaced so the capture
                // matches the current view.
                if(returnedBitmap[nMaskType] != null) {
                    int mWidth= getWidth()/4*4, mHeight= getHeight();
                    if(returnedBitmap[nMaskType].getWidth() != mWidth
                        || returnedBitmap[nMaskType].getHeight() != mHeight) {
                        returnedBitmap[nMaskType].recycle();
                        returnedBitmap[nMaskType]= null;
                    }
                }
                if(returnedBitmap[nMaskType]== null) {
                    int mWidth= getWidth()/4*4, mHeight= getHeight();
                    // With a zero-size view no bitmap is made, the null slot skips the drawing,
                    // and null is returned.
                    if(mWidth>0 && mHeight>0)
                        returnedBitmap[nMaskType]= Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ALPHA_8);
                }
                if(returnedBitmap[nMaskType] != null) {
                    Canvas cvCapture = new Canvas(returnedBitmap[nMaskType]);
                    // ALPHA_8 keeps only coverage. The clear wipes shapes left from the last call
                    // because the bitmap in the slot can be reused.
                    cvCapture.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    cvCapture.save();

                    float[] arrViewMeasure= new float[4];
                    float[] arrViewMeasureRect= new float[]{0,0, returnedBitmap[nMaskType].getWidth(), returnedBitmap[nMaskType].getHeight()};
                    // drawmeasure fills arrViewMeasure with the video area (left, top, width,
                    // height) measured against this bitmap's rectangle. Its first two values can be
                    // negative, so the crop below clamps the area to the bitmap.
                    BKVideoActivity.pMain.mVSurface.drawmeasure(arrViewMeasureRect, arrViewMeasure);
                    if (null != arrObjectList) {
                        // Every object of this mask type is drawn, with the third argument true
                        // only for the index held in nSelectedObjectID.
                        for (int k = 0; k < arrObjectList.size(); ++k) {
                            BKObjectItem objitem = arrObjectList.get(k);
                            if (null == objitem) continue;
                            if (objitem.nMaskType == nMaskType)
                                objitem.draw(cvCapture, false, nSelectedObjectID == k);
                        }
                    }

                    // crop the drawn mask to the measured video area and scale it to the captured size
                    Rect rcCrop= new Rect(0,0,0,0);
                    // For a measure of (-20, 10, 1000, 500) on a 960x540 bitmap, the crop is left
                    // 0, top 10, right min(980, 960) = 960 and bottom 510, a 960x500 region.
                    rcCrop.left= Math.max((int)arrViewMeasure[0],0);
                    rcCrop.top= Math.max((int)arrViewMeasure[1],0);
                    rcCrop.right= Math.min((int)(arrViewMeasure[0] + arrViewMeasure[2]), returnedBitmap[nMaskType].getWidth());
                    rcCrop.bottom= Math.min((int)(arrViewMeasure[1] + arrViewMeasure[3]), returnedBitmap[nMaskType].getHeight());
                    try {
                        Log.d(TAG, String.format("saveToBitmap crop 2  (%d,%d - %d,%d)", rcCrop.left, rcCrop.top, rcCrop.right, rcCrop.bottom));
                        Bitmap croppedBitmap = Bitmap.createBitmap(returnedBitmap[nMaskType], rcCrop.left, rcCrop.top, rcCrop.width(), rcCrop.height(), null, false);

                        // The output has the captured video's size rather than the view's, and
                        // starts fully cleared so areas outside the drawn region stay transparent.
                        Bitmap textureBitmap= Bitmap.createBitmap(BKVideoActivity.pMain.mVSurface.getCapturedWidth(), BKVideoActivity.pMain.mVSurface.getCapturedHeight(), Bitmap.Config.ALPHA_8);
                        Canvas tmpCanvas = new Canvas(textureBitmap);
                        tmpCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

                        // Places the crop where it sits within the full video frame at captured
                        // size, offsetting past any part of the video that lies before the
                        // bitmap's edge. With a capture of 1920x1080 and the example above, new_l
                        // = 20*1920/1000 = 38.4, new_t = 0, new_w = 960*1920/1000 = 1843.2 and
                        // new_h = 500*1080/500 = 1080.
                        float new_l = Math.max(0, -arrViewMeasure[0] * textureBitmap.getWidth() / arrViewMeasure[2]);
                        float new_t = Math.max(0, -arrViewMeasure[1] * textureBitmap.getHeight() / arrViewMeasure[3]);
                        float new_w = croppedBitmap.getWidth() * textureBitmap.getWidth() / arrViewMeasure[2];
                        float new_h = croppedBitmap.getHeight() * textureBitmap.getHeight() / arrViewMeasure[3];
                        Log.d(TAG, String.format("saveToBitmap crop 3   new (%d,%d - %d,%d)", (int)new_l, (int)new_t, (int)new_w, (int)new_h));
                        Log.d(TAG, String.format("saveToBitmap crop 3  (%d,%d - %d,%d)", (int)arrViewMeasure[0], (int)arrViewMeasure[1], (int)arrViewMeasure[2], (int)arrViewMeasure[3]));
                        Log.d(TAG, String.format("saveToBitmap crop 4  (%d,%d - %d,%d)", (int)new_l, (int)arrViewMeasure[1], (int)new_w, (int)arrViewMeasure[3]));
                        tmpCanvas.drawBitmap(croppedBitmap, new Rect(0, 0, croppedBitmap.getWidth() , croppedBitmap.getHeight()), new RectF(new_l, new_t, new_l + new_w, new_t+new_h), null);
                        // The slot now holds the captured-size bitmap instead of the view-sized
                        // drawing, and that is what getMaskBitmap returns.
                        returnedBitmap[nMaskType] = textureBitmap;

                    } catch (IllegalArgumentException e) // try..catch needs to be used b\c sometimes bounds can be off...
                    {
                        // If createBitmap rejects the crop, for example because its width is zero
                        // or negative, the slot keeps the uncropped view-sized drawing, and that
                        // is what gets returned.
                        Log.e(TAG, "ERROR bitmap create");
                    }
                    cvCapture.restore();
                }
                return returnedBitmap[nMaskType];
            }
        }
        return null;
    }

    /**
     * Dispatches every toolbar click by view id. Tool buttons call addNewObject with two codes;
     * the mosaic button differs from the rectangle button only in its first code, 1 instead of 0.
     */
    @Override
    public void onClick(View v) {
        int id= v.getId();
        if(id== R.id.btnDeleteItem) {
            removeObject(getSelectedObjectIndex());
        }
        else if(id== R.id.btnDrawAngler || id==R.id.btnDrawTriangleAngler) {
            // Both angle tools need the protractor purchase. Without it, a purchase popup shows
            // the preview image of the tool pressed, and no object is added.
            if(!MainActivity.isCanUses(BKBillingActivity.ITEM_PREG_DRAWPROTRACTOR)) {
                int nImageID = v.getId()== R.id.btnDrawTriangleAngler? R.drawable.preview_item_protector2 : R.drawable.preview_item_protector;
                BKBillingActivity.popup_buyitem(BKBillingActivity.ITEM_PURPOSE_DRAWPROTRACTOR, BKVideoActivity.pMain.getString(R.string.notice_buy_protector), nImageID);
            }
            else if(v.getId()== R.id.btnDrawTriangleAngler)
                addNewObject(0, 8);
            else
                addNewObject(0, 4);
        }
        else if(id== R.id.btnModifyItemText || id== R.id.btnDrawText) {
            AlertDialog.Builder alert = new AlertDialog.Builder(BKVideoActivity.pMain);
            alert.setTitle(BKVideoActivity.pMain.getString(R.string.title_addtext));
            final EditText input = new EditText(BKVideoActivity.pMain);
            alert.setView(input);
            // Editing pre-fills and selects the current text. Adding clears the selection index,
            // so the OK handler finds no selected object and creates a new one.
            if(id== R.id.btnModifyItemText) {
                input.setText(getSelectedObject().strText);
                input.selectAll();
            }
            else
                nSelectedObjectID= -1;

            alert.setPositiveButton(BKVideoActivity.pMain.getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                    String strInput= input.getEditableText().toString();
                    // With no selected object, a new object with codes 0 and 9 is created to hold
                    // the text. The text is set, and the layer redrawn, only when it differs from
                    // the current text.
                    BKObjectItem item= getSelectedObject();
                    if(null== item)
                        item= addNewObject(0, 9);
                    if(null!= item) {
                        if (!item.strText.equals(strInput)) {
                            item.strText = strInput;
                            onItemPropertyChanged(item);
                            invalidate();
                        }
                    }
                }
            });

            alert.setNegativeButton(BKVideoActivity.pMain.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Cancel closes the dialog without touching the selection or any object.
                    dialog.cancel();
                }
            });
            alert.create().show();
        }
        else if(id== R.id.btnDrawRectangle) {
            addNewObject(0, 1);
        }
        else if(id== R.id.btnDrawMosaic) {
            addNewObject(1, 1);
        }
        else if(id== R.id.btnDrawLine)
            addNewObject(0, 3);
        else if(id== R.id.btnDrawTriangle)
            addNewObject(0, 7);
        else if(id== R.id.btnDrawCircle)
            addNewObject(0, 2);
        else if(id== R.id.btnDrawFree)
            addNewObject(0, 0);
        else if(id== R.id.btnDrawFreeArrow)
            addNewObject(0, 5);
        else if(id== R.id.btnDrawLineArrow)
            addNewObject(0, 6);
        else if(id== R.id.btnDrawBezier)
            addNewObject(0, 10);
        else if(id== R.id.btnDrawBezier2)
            addNewObject(0, 11);
        else if(id== R.id.btnDrawUndo)
            setHistoryPos(getCurHistory()-1);
        else if(id== R.id.btnDrawRedo)
            setHistoryPos(getCurHistory()+1);
        else if(id== R.id.btnDrawEraseAll)  {
            // The whole drawing is cleared only when the confirm popup returns its positive
            // button; any other button just closes it.
            BKTools.AlertConfirmPopup(mContextParent, mContextParent.getString(R.string.notice_delete_all), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if(DialogInterface.BUTTON_POSITIVE== which)
                        clear();
                }
            });

        }
        else if(id== R.id.btnViewFold) {
            // Folding plays the hide animation on this view; when it ends, showLayerAnim2 shows
            // the collapse button again if an object is selected.
            showLayerAnim2(BKDrawView.this, mRootActivity, false);
        }
        else if(id== R.id.btnTextType01 || id== R.id.btnTextType02) {
            BKObjectItem item= getSelectedObject();
            // The two buttons of a pair are told apart by the difference of their ids, which
            // relies on btnTextType02's id being exactly one above btnTextType01's; the align and
            // shadow pairs rely on the same. Switching to value 1 needs the draw-text purchase;
            // without it a purchase popup appears and nothing changes.
            int nValue= v.getId()-R.id.btnTextType01;
            if(nValue==1)
                 if(!BKVideoActivity.isCanUses(BKBillingActivity.ITEM_PREG_DRAWTEXT) )
                 {
                     BKBillingActivity.popup_buyitem(BKBillingActivity.ITEM_PURPOSE_DRAWTEXT, BKVideoActivity.pMain.getString(R.string.notice_buy_drawtext), R.drawable.preview_item_drawtext);
                     return;
                 }
            if(null!= item)
                item.nTextType= nValue;
            // Text type, align and shadow are neither sent through onItemPropertyChanged nor saved
            // as preferences; only the buttons are refreshed and this view invalidated.
            updateTextStyle(item);
            invalidate();
        }
        else if(id== R.id.btnTextAlign01 || id== R.id.btnTextAlign02) {
            BKObjectItem item= getSelectedObject();
            int nValue= v.getId()-R.id.btnTextAlign01;
            if(null!= item)
                item.nTextAlign= nValue;
            updateTextStyle(item);
            invalidate();
        }
        else if(id== R.id.btnTextShadow01 || id== R.id.btnTextShadow02) {
            BKObjectItem item= getSelectedObject();
            int nValue= v.getId()-R.id.btnTextShadow01;
            if(nValue==1) {
                // Shadow uses a different gate: the popup appears only while banners are shown and
                // the draw-text purpose is not registered as purchased.
                if (MainActivity.g_main.isBannerShow() && !BKVideoActivity.isPurchaseReg(BKBillingActivity.ITEM_PURPOSE_DRAWTEXT)) {
                    BKBillingActivity.popup_buyitem(BKBillingActivity.ITEM_PURPOSE_DRAWTEXT, BKVideoActivity.pMain.getString(R.string.notice_buy_drawtext), R.drawable.preview_item_drawtext);
                    return;
                }
            }
            if(null!= item)
                item.nTextShadow= nValue;
            updateTextStyle(item);
            invalidate();
        }
    }

    /**
     * Shows only the button that switches each text option to its other state, so each pair acts
     * as a toggle: with nTextType 0 the visible button is btnTextType02, whose click sets 1.
     * Values other than 0 or 1 leave that pair as it was.
     */
    void updateTextStyle(BKObjectItem item)
    {
        switch(item.nTextType)  {
            case 0: // outline
                findViewById(R.id.tab_property_item_solidfill).setVisibility(View.GONE);

                findViewById(R.id.btnTextType01).setVisibility(View.GONE);
                findViewById(R.id.btnTextType02).setVisibility(View.VISIBLE);
                break;
            case 1: // fill color
                findViewById(R.id.tab_property_item_solidfill).setVisibility(View.VISIBLE);

                findViewById(R.id.btnTextType01).setVisibility(View.VISIBLE);
                findViewById(R.id.btnTextType02).setVisibility(View.GONE);
                break;
        }
        // The palette follows the stroke and fill groups, so outline text, where both are hidden,
        // also hides the colour palette.
        if(findViewById(R.id.tab_property_item_stroke).getVisibility()==View.VISIBLE ||
                findViewById(R.id.tab_property_item_solidfill).getVisibility()==View.VISIBLE )
            findViewById(R.id.paletteBkgColor).setVisibility(View.VISIBLE);
        else
            findViewById(R.id.paletteBkgColor).setVisibility(View.GONE);
        switch(item.nTextAlign)  {
            case 0:
                findViewById(R.id.btnTextAlign01).setVisibility(View.GONE);
                findViewById(R.id.btnTextAlign02).setVisibility(View.VISIBLE);
                break;
            case 1:
                findViewById(R.id.btnTextAlign01).setVisibility(View.VISIBLE);
                findViewById(R.id.btnTextAlign02).setVisibility(View.GONE);
                break;
        }
        switch(item.nTextShadow)  {
            case 0:
                findViewById(R.id.btnTextShadow01).setVisibility(View.GONE);
                findViewById(R.id.btnTextShadow02).setVisibility(View.VISIBLE);
                break;
            case 1:
                findViewById(R.id.btnTextShadow01).setVisibility(View.VISIBLE);
                findViewById(R.id.btnTextShadow02).setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Plays the show or hide animation on the panel root. Visibility changes at the start of a
     * show and at the end of a hide, so the panel stays visible for the whole animation.
     */
    public void showLayerAnim2(final View view, final AppCompatActivity rootActivity, final boolean bShow) {
        Animation animShow = AnimationUtils.loadAnimation(view.getContext(), bShow ? R.anim.fab_show : R.anim.fab_hide);

        animShow.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Showing the panel hides the collapse button, which only serves to bring a folded
                // panel back.
                if(bShow) {
                    view.findViewById(R.id.viewmode_root).setVisibility(View.VISIBLE);
                    if (null != rootActivity)
                        rootActivity.findViewById(R.id.btnCollapseRight).setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if(!bShow) {
                    view.findViewById(R.id.viewmode_root).setVisibility(View.GONE);
                    // After hiding, the collapse button returns only when an object is still
                    // selected, as onItemSelectChanged also requires.
                    if (getSelectedObjectIndex() >= 0 && null != rootActivity)
                        rootActivity.findViewById(R.id.btnCollapseRight).setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        // The outer view is made visible first, so the animation on its root can be seen even if
        // this view was hidden before.
        view.setVisibility(View.VISIBLE);
        view.findViewById(R.id.viewmode_root).startAnimation(animShow);
    }
}
