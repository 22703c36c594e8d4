/*
 * Drives the player's drawing panel through its buttons, palettes, seek bars and dialogs, then
 * checks the drawing objects that result and which property sub-panels are shown. Each test first
 * reaches the panel along the app's own path through openPanel. It then acts with press,
 * tapSwatch, bar, textDialog and answer, each of which idles the main looper so the UI settles
 * before the next assertion. The layout width is a field, so a test can change it before openPanel
 * to get another screen size. The mask tests draw the video surface and compare pixels before and
 * after a mosaic.
 */
package kr.velrovio.iclooplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.billingclient.api.BillingStandIn;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;

import kr.velrovio.billing.BKBillingActivity;
import kr.velrovio.iclooplayer.BKBaseDrawView.BKObjectItem;
import kr.velrovio.tools.BKTools;

/** The drawing panel of the player (BKDrawView over BKBaseDrawView). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DrawPanelTest extends AppTestBase {
    /**
     * Set by openPanel: the player activity built from the intent that the list started.
     */
    private BKVideoActivity player;
    /**
     * The draw layer of that player, which holds every button, palette and bar under test.
     */
    private BKDrawView draw;

    /** Opens the player as the app does (list tap, pose dialog "No"), then its draw panel. */
    private void openPanel() throws Exception {
        // An empty file, so that the list shows a swing1 tile to tap.
        new File(BKTools.getPrivatePath(RuntimeEnvironment.getApplication()), "swing1.mp4").createNewFile();
        MainActivity main = startMain();
        layout(content(main));
        ViewGroup list = main.findViewById(R.id.listview);
        for (int i = 0; i < list.getChildCount(); i++)
            if (texts(list.getChildAt(i)).contains("swing1")) list.getChildAt(i).performClick();
        idle();
        // Answering No on the dialog that the tap opened leads to the player's start intent, which
        // is read below.
        click(latestDialog().getWindow().getDecorView(), R.id.btnNo);
        // Robolectric records started activities instead of launching them, so the player is built
        // from the recorded intent.
        player = Robolectric.buildActivity(BKVideoActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        draw = player.mDrawLayerView;
        // Showing the panel changes visibilities, so the window is laid out again before any size
        // is read.
        click(content(player), R.id.btnShowDraw);
        layout(content(player));
        assertEquals(View.VISIBLE, draw.findViewById(R.id.viewmode_root).getVisibility());
    }

    /**
     * Window width in pixels for layout; 720 matches 360 dp at xhdpi, and
     * zoomedMosaicMaskOnAnyScreenWidth sets 722 before openPanel to match its 361 dp qualifier.
     */
    private int width = 720;

    private void layout(View root) {
        int exact = View.MeasureSpec.EXACTLY;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, exact), View.MeasureSpec.makeMeasureSpec(1280, exact));
        root.layout(0, 0, width, 1280);
    }

    private BKObjectItem press(int id) {
        click(draw, id);
        // Laid out again because a new item shows or hides property panels; the returned item is
        // whatever the panel now has selected, the one just added when the button adds an item.
        layout(content(player));
        return draw.getSelectedObject();
    }

    private List<BKObjectItem> items() {
        return draw.getCurOBJLIST();
    }

    /** Which of stroke, solidfill, arrow, effect, text, background palette are shown, as 1/0. */
    private String subPanels() {
        // The digits follow the id order below: "110001", for example, means stroke, solid fill
        // and background palette are shown, while arrow, effect and text are hidden.
        String s = "";
        for (int id : new int[]{R.id.tab_property_item_stroke, R.id.tab_property_item_solidfill, R.id.tab_property_item_arrow,
                R.id.tab_property_item_effect, R.id.tab_property_item_text, R.id.paletteBkgColor})
            s += draw.findViewById(id).getVisibility() == View.VISIBLE ? 1 : 0;
        return s;
    }

    // a finger's tap on swatch i of 12
    private void tapSwatch(int paletteId, int i) {
        View p = draw.findViewById(paletteId);
        // Aims at the centre of slot i with the palette split into 12 equal slots: for a palette
        // 600 px wide, i = 4 gives x = 4.5 * 50 = 225.
        float x = (i + 0.5f) * p.getWidth() / 12;
        // A down and an up 10 ms later at the same spot, 5 px below the palette's top, make one
        // tap.
        p.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 5, 0));
        p.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, 5, 0));
        idle();
    }

    /**
     * Sets the progress in code, with animation, then idles so the listener's effects have run.
     */
    private void bar(int id, int value) {
        ((SeekBar) draw.findViewById(id)).setProgress(value, true);
        idle();
    }

    /**
     * Opens the text dialog through the given button and types into the first child of its custom
     * view, which this helper takes to be the EditText; the dialog stays open for answer to
     * confirm or cancel.
     */
    private AlertDialog textDialog(int id, String text) {
        click(draw, id);
        AlertDialog d = (AlertDialog) latestDialog();
        ((EditText) ((ViewGroup) d.findViewById(android.R.id.custom)).getChildAt(0)).setText(text);
        return d;
    }

    /**
     * Presses BUTTON_POSITIVE or BUTTON_NEGATIVE and idles so the dialog's handler has run.
     */
    private static void answer(Dialog d, int which) {
        ((AlertDialog) d).getButton(which).performClick();
        idle();
    }

    @Test
    public void eachShapeButtonAddsItsTypeAndShowsItsProperties() throws Exception {
        openPanel();
        // button, "shape type/mask type sub-panels end-arrow"
        Object[][] cases = {
                {R.id.btnDrawFree, "0/0 101001 false"}, {R.id.btnDrawRectangle, "1/0 110001 false"},
                {R.id.btnDrawCircle, "2/0 110001 false"}, {R.id.btnDrawLine, "3/0 101001 false"},
                {R.id.btnDrawFreeArrow, "5/0 101001 true"}, {R.id.btnDrawLineArrow, "6/0 101001 true"},
                {R.id.btnDrawTriangle, "7/0 110001 false"}, {R.id.btnDrawBezier, "10/0 101001 false"},
                {R.id.btnDrawBezier2, "11/0 101001 false"}, {R.id.btnDrawMosaic, "1/1 000100 false"}};
        // Each press adds and selects a new item, so every assertion reads the item just added;
        // the mosaic is the only case with mask type 1, and it shows only the effect panel.
        for (Object[] c : cases) {
            BKObjectItem item = press((Integer) c[0]);
            assertEquals(c[1], item.nShapeType + "/" + item.nMaskType + " " + subPanels() + " " + item.bUseArrowEnd);
        }
        // One item per case: no press replaced or merged with an earlier item.
        assertEquals(cases.length, items().size());
    }

    @Test
    public void palettesBarsAndArrowsChangeTheItemAndTheDefaults() throws Exception {
        openPanel();
        // Every palette and bar change below goes to this selected rectangle.
        BKObjectItem rect = press(R.id.btnDrawRectangle);
        tapSwatch(R.id.paletteBkgColor, 4);
        tapSwatch(R.id.paletteTextColor, 9);
        bar(R.id.seekStrokeWidth, 12);
        // The value 60 on this bar is expected below as a stroke alpha of 0.6.
        bar(R.id.seekStrokeTransparent, 60);
        bar(R.id.seekSolidfill, 53);     // 0.53f * 100 truncates to 52
        assertEquals("12", ((TextView) draw.findViewById(R.id.txtStrokeWidth)).getText().toString());
        // The rectangle takes them, and so does the next item.
        for (BKObjectItem item : new BKObjectItem[]{rect, press(R.id.btnDrawCircle)}) {
            // The circle is pressed after the changes and still starts with the same values, so
            // the changes also became the defaults for new items.
            assertEquals(0xFFFF0000, item.nShapeColor);
            assertEquals(0xFF0000FF, item.nTextColor);
            // The stroke width takes the bar's value as it is, while the two alpha bars are read
            // as fractions of 100.
            assertEquals(12f, item.fShapeWidth, 0);
            assertEquals(0.6f, item.fShapeStrokeAlpha, 1e-6);
            assertEquals(0.53f, item.fShapeAlpha, 1e-6);
        }

        BKObjectItem line = press(R.id.btnDrawLine);
        // Each checkbox click toggles one end's arrow on the selected line, so clicking the first
        // one again turns only the start off.
        click(draw, R.id.chkArrowFirst);
        click(draw, R.id.chkArrowEnd);
        assertTrue(line.bUseArrowStart && line.bUseArrowEnd);
        click(draw, R.id.chkArrowFirst);
        assertTrue(!line.bUseArrowStart && line.bUseArrowEnd);

        // The effect bar of a mosaic keeps its own default, apart from the fill of shapes.
        BKObjectItem mosaic = press(R.id.btnDrawMosaic);
        // A new mosaic starts at 0.5, although the solid fill bar was just set to 53.
        assertEquals(0.5f, mosaic.fShapeAlpha, 1e-6);
        bar(R.id.seekEffectValue, 70);
        assertEquals(0.7f, mosaic.fShapeAlpha, 1e-6);
        // The effect bar's 70 carries over to the next mosaic, while a triangle still gets 0.53
        // from the solid fill bar.
        assertEquals(0.7f, press(R.id.btnDrawMosaic).fShapeAlpha, 1e-6);
        assertEquals(0.53f, press(R.id.btnDrawTriangle).fShapeAlpha, 1e-6);
    }

    @Test
    public void textDialogAddsAndEditsTextAndUnpaidStylesPrompt() throws Exception {
        openPanel();
        // Cancelling must add no item, even with text typed.
        answer(textDialog(R.id.btnDrawText, "Never"), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(0, items().size());
        answer(textDialog(R.id.btnDrawText, "Hello"), AlertDialog.BUTTON_POSITIVE);
        BKObjectItem text = draw.getSelectedObject();
        assertEquals("9 Hello", text.nShapeType + " " + text.strText);
        assertEquals(Color.BLACK, text.nShapeColor);
        // A text item shows only its text sub-panel.
        assertEquals("000010", subPanels());
        assertEquals(View.VISIBLE, draw.findViewById(R.id.btnModifyItemText).getVisibility());

        // Editing uses the same dialog but changes the selected item in place instead of adding
        // one.
        answer(textDialog(R.id.btnModifyItemText, "Bye"), AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, items().size());
        assertEquals("Bye", text.strText);

        // The second align button sets nTextAlign to 1 and swaps which of the two align buttons is
        // visible.
        click(draw, R.id.btnTextAlign02);
        assertEquals(1, text.nTextAlign);
        assertEquals(View.VISIBLE, draw.findViewById(R.id.btnTextAlign01).getVisibility());
        assertEquals(View.GONE, draw.findViewById(R.id.btnTextAlign02).getVisibility());

        // Unpaid with banners shown: shadow and fill prompt the purchase and change nothing.
        assertTrue(MainActivity.g_main.isBannerShow());
        // Each locked button must open a dialog whose texts include the purchase notice; it is
        // dismissed so that the next button's dialog becomes the latest.
        for (int id : new int[]{R.id.btnTextShadow02, R.id.btnTextType02}) {
            click(draw, id);
            assertTrue(latestDialog().isShowing());
            assertTrue(texts(latestDialog().getWindow().getDecorView()).contains(player.getString(R.string.notice_buy_drawtext)));
            latestDialog().dismiss();
        }
        // Type and shadow both still read 0, so the prompts changed nothing.
        assertEquals("00", "" + text.nTextType + text.nTextShadow);
    }

    @Test
    public void paidProtractorsAndTextFillWithItsOwnColour() throws Exception {
        BillingStandIn.addPurchase("subs", "subscribepro_m");
        openPanel();
        // The test waits until the protractor item counts as usable before it presses that item's
        // buttons.
        waitFor(() -> MainActivity.isCanUses(BKBillingActivity.ITEM_PREG_DRAWPROTRACTOR));
        // The protractor shapes show the same panels as their plain counterparts: the angle like a
        // line, the triangle angle like a triangle.
        assertEquals(4, press(R.id.btnDrawAngler).nShapeType);
        assertEquals("101001", subPanels());
        assertEquals(8, press(R.id.btnDrawTriangleAngler).nShapeType);
        assertEquals("110001", subPanels());

        answer(textDialog(R.id.btnDrawText, "Go"), AlertDialog.BUTTON_POSITIVE);
        BKObjectItem text = draw.getSelectedObject();
        click(draw, R.id.btnTextType02);
        click(draw, R.id.btnTextShadow02);
        assertEquals("11", "" + text.nTextType + text.nTextShadow);
        // With fill and shadow on, a text item shows solid fill, text and the background palette.
        assertEquals("010011", subPanels());
        // The text background colour is a default of its own: shapes keep theirs.
        tapSwatch(R.id.paletteBkgColor, 7);
        assertEquals(0xFF00C000, text.nShapeColor);
        assertEquals(Color.WHITE, press(R.id.btnDrawLine).nShapeColor);
        // A new text item takes the text background default set by swatch 7, not the line's
        // colour.
        answer(textDialog(R.id.btnDrawText, "Next"), AlertDialog.BUTTON_POSITIVE);
        assertEquals(0xFF00C000, draw.getSelectedObject().nShapeColor);
    }

    @Test
    public void undoRedoDeleteAndEraseAll() throws Exception {
        openPanel();
        press(R.id.btnDrawRectangle);
        press(R.id.btnDrawLine);
        // Undo removes the line, the last item added.
        click(draw, R.id.btnDrawUndo);
        assertEquals(1, items().size());
        click(draw, R.id.btnDrawRedo);
        assertEquals(3, items().get(1).nShapeType);
        click(draw, R.id.btnDrawRedo);          // nothing left to redo
        assertEquals(2, items().size());
        click(draw, R.id.btnDrawUndo);
        press(R.id.btnDrawCircle);              // a new item drops the undone line
        click(draw, R.id.btnDrawRedo);
        assertEquals(2, items().size());
        // The redo after the circle did nothing, so the list is the rectangle followed by the
        // circle (type 2).
        assertEquals(2, items().get(1).nShapeType);

        press(R.id.btnDrawTriangle);
        // Deleting the selected triangle leaves nothing selected, so the add-object tab is shown
        // again.
        click(draw, R.id.btnDeleteItem);
        assertEquals(2, items().size());
        assertEquals(View.VISIBLE, draw.findViewById(R.id.tab_addobjectroot).getVisibility());

        click(draw, R.id.btnDrawEraseAll);
        // Cancelling the erase-all confirmation keeps both items.
        answer(latestDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(2, items().size());
        click(draw, R.id.btnDrawEraseAll);
        answer(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, items().size());
        // Erase all can itself be undone: one undo brings back both items.
        click(draw, R.id.btnDrawUndo);
        assertEquals(2, items().size());
    }

    @Test
    public void mosaicMakesTheMaskOfTheSurface() throws Exception {
        openPanel();
        // Centre pixel of the surface with no mosaic, kept as the reference for the checks after
        // adding and deleting one.
        int plain = centre(player.mVSurface);
        press(R.id.btnDrawMosaic);
        // The mask must have the size of the surface's captured frame.
        Bitmap mask = draw.getMaskBitmap(1);
        int w = player.mVSurface.getCapturedWidth(), h = player.mVSurface.getCapturedHeight();
        assertEquals(w + "x" + h, mask.getWidth() + "x" + mask.getHeight());
        // Alpha 127 at the centre, where the new mosaic sits, and 0 at (2, 2), outside it.
        assertEquals(127, Color.alpha(mask.getPixel(w / 2, h / 2)));
        assertEquals(0, Color.alpha(mask.getPixel(2, 2)));
        // With a mosaic present, the surface draws something else at its centre.
        assertNotEquals(plain, centre(player.mVSurface));

        click(draw, R.id.btnDeleteItem);        // no mosaic left: the surface drops the mask
        assertEquals(plain, centre(player.mVSurface));
    }

    /** Zoomed in on a screen 722 px wide (no multiple of 4): the mask is still cut to the shown video. */
    @Test
    @Config(qualifiers = "w361dp-h640dp-xhdpi")
    public void zoomedMosaicMaskOnAnyScreenWidth() throws Exception {
        width = 722;
        openPanel();
        // Zooming by 2 shows only part of the video, so the mask has to follow the shown region
        // inside the captured frame.
        player.mVSurface.zoomBy(2);
        press(R.id.btnDrawMosaic);
        Bitmap mask = draw.getMaskBitmap(1);
        int w = player.mVSurface.getCapturedWidth(), h = player.mVSurface.getCapturedHeight();
        assertEquals(w + "x" + h, mask.getWidth() + "x" + mask.getHeight());
        assertEquals(127, Color.alpha(mask.getPixel(w / 2, h / 2)));
        assertEquals(0, Color.alpha(mask.getPixel(w / 8, h / 2)));     // left of the shown half
    }

    private static int centre(View v) {
        // Draws the view into an ARGB bitmap of its own size and returns the centre pixel; the
        // view must be laid out first, since createBitmap rejects a zero size.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b.getPixel(v.getWidth() / 2, v.getHeight() / 2);
    }
}
