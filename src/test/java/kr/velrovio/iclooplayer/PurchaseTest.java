/*
 * Checks purchase handling and the dialogs that sell features. BillingStandIn.addPurchase feeds in
 * a purchase, and the tests poll until the app has acknowledged or consumed it and updated the
 * regs, purchase value, banner and cash. Dialog tests open screens from the main activity, press
 * their buttons and count the launchBillingFlow lines logged under the BillingClient tag. The file
 * helpers create empty videos in the private folder and lay out the list so its rows exist before
 * they are tapped. The pose-dialog tests read the file extras of the player intent the list
 * starts.
 */
package kr.velrovio.iclooplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingStandIn;
import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import kr.velrovio.billing.BKBillingActivity;
import kr.velrovio.tools.BKFileFinderAdaptor;
import kr.velrovio.tools.BKTools;

/** Purchases, the subscription and point dialogs, the buy prompt of the drawing panel, the pose dialog. */
public class PurchaseTest extends AppTestBase {

    private static String file(String name) throws Exception {
        // Returns the absolute path because that is what the player intent carries in its file
        // extras.
        File f = new File(BKTools.getPrivatePath(RuntimeEnvironment.getApplication()), name);
        new FileOutputStream(f).close();
        return f.getAbsolutePath();
    }

    private static long flows() {
        // Counts every launched flow logged so far, so a value of 1 means exactly one launch in
        // the test.
        return ShadowLog.getLogsForTag("BillingClient").stream().filter(l -> l.msg.contains("launchBillingFlow")).count();
    }

    private static boolean reg(String key) {
        return BKBillingActivity.isPurchaseReg(key);
    }

    private static void tapFile(MainActivity main, String name) {
        View root = content(main);
        // RecyclerView only creates rows during layout, so the root is measured and laid out at a
        // fixed 720×1280 px before the rows are searched.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        RecyclerView list = main.findViewById(R.id.listview);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(name)) {
                list.getChildAt(i).performClick();
                idle();
                return;
            }
        }
        fail("no " + name + " in the list");
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static int image(Dialog d) {
        // Compares dialogs by the resource id their preview drawable was created from, read
        // through the Robolectric shadow.
        return shadowOf(((ImageView) d.findViewById(R.id.imageView)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void subscriptionAcknowledgedSetsRegsAndFlags() {
        MainActivity main = startMain();
        Purchase mania = BillingStandIn.addPurchase("subs", "subscribe_m");
        // The purchase is acknowledged asynchronously, so the regs are checked only after the poll
        // succeeds.
        waitFor(mania::isAcknowledged);
        assertTrue(reg(BKBillingActivity.ITEM_PREG_DRAWPROTRACTOR) && reg(BKBillingActivity.ITEM_PREG_DRAWTEXT)
                && reg(BKBillingActivity.ITEM_PREG_BANNER) && reg(BKBillingActivity.ITEM_PREG_RECFHD));
        assertFalse(reg(BKBillingActivity.ITEM_PREG_SWINGTRACER));     // pro only
        // A monthly mania subscription gives purchase value 512 and hides the banner ad.
        assertEquals(512, BKBillingActivity.getPurchaseValue());
        assertEquals(View.GONE, main.findViewById(R.id.adView).getVisibility());
        // The last-subscription pref is written after the acknowledgement, so it is polled
        // separately.
        waitFor(() -> MainActivity.getPrefString(BKBillingActivity.BKPREF_SUBSCRIBE_LAST).equals("subscribe_m"));

        // an upgrade to pro: the other plans' regs are reset, the pro features are set
        Purchase pro = BillingStandIn.addPurchase("subs", "subscribepro_y");
        waitFor(pro::isAcknowledged);
        assertTrue(reg(BKBillingActivity.ITEM_PREG_SWINGTRACER) && reg(BKBillingActivity.ITEM_PREG_USES_PRODOWNLOAD));
        // Upgrading to yearly pro clears the mania month reg and raises the value to 4096.
        assertFalse(reg(BKBillingActivity.ITEM_PURPOSE_SUBSCRIBE_MANIA_MONTH));
        assertEquals(4096, BKBillingActivity.getPurchaseValue());
    }

    @Test
    public void pointItemConsumedAndCashUploaded() {
        MainActivity main = startMain();
        String device = BKTools.getAndroidID(main);
        int before = server.cashOf(device);
        BillingStandIn.addPurchase("inapp", "buypoint2");
        // The buypoint2 item adds 550 to this device's cash on the server.
        waitFor(() -> server.cashOf(device) == before + 550);
        TextView cash = main.findViewById(R.id.txtCash);
        // The cash label is filled from the desc_mycash format with the new total.
        waitFor(() -> cash.getText().toString().equals(main.getString(R.string.desc_mycash, before + 550)));
        // a point item unlocks nothing and leaves the banner
        assertFalse(reg(BKBillingActivity.ITEM_PREG_BANNER));
        assertEquals(0, BKBillingActivity.getPurchaseValue());
        assertEquals(View.VISIBLE, main.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void subscriptionDialogPricesAndUnpaidFlow() {
        MainActivity main = startMain();
        click(content(main), R.id.btnSubscribe);
        Dialog d = latestDialog();
        // Each plan label has the price and its range text; the yearly label leads with its
        // discount.
        assertEquals("$2.99\n" + main.getString(R.string.title_price_range1), text(d, R.id.chkPrice11));
        assertEquals("30% Off\n$24.99\n" + main.getString(R.string.title_price_range2), text(d, R.id.chkPrice12));
        assertTrue(text(d, R.id.chkPrice21).startsWith("$4.99"));
        assertTrue(text(d, R.id.chkPrice22).startsWith("33% Off\n$39.99"));

        d.findViewById(R.id.btnselect_price1).performClick();
        // Choosing the first plan group shows that group and hides the second plan's section.
        assertEquals(View.VISIBLE, d.findViewById(R.id.layBuysubgroup1).getVisibility());
        assertEquals(View.GONE, d.findViewById(R.id.layBuysub02).getVisibility());
        d.findViewById(R.id.chkPrice12).performClick();
        d.findViewById(R.id.btnsubscribe1).performClick();
        // Subscribing launches exactly one billing flow and closes the dialog.
        waitFor(() -> flows() == 1);
        idle();
        assertFalse(d.isShowing());
        // the flow ends USER_CANCELED: nothing is set
        assertFalse(reg(BKBillingActivity.ITEM_PURPOSE_SUBSCRIBE_MANIA_YEAR) || reg(BKBillingActivity.ITEM_PREG_BANNER));
        assertEquals(0, BKBillingActivity.getPurchaseValue());
        assertEquals(View.VISIBLE, main.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void pointShopProductsFlowAndFreeCash() {
        MainActivity main = startMain();
        // offline: no shop, a toast, and the cash info is asked again
        MainActivity.mProductInfo = null;
        Dialog first = latestDialog();
        click(content(main), R.id.btnPoints);
        assertSame(first, latestDialog());
        assertEquals(main.getString(R.string.main_shop_offline), ShadowToast.getTextOfLatestToast());
        // The tap also asks for the product info again, which arrives later.
        waitFor(() -> MainActivity.mProductInfo != null);

        click(content(main), R.id.btnPoints);
        Dialog d = latestDialog();
        String pts = " " + main.getString(R.string.cash);
        // Each point item label shows a price and a point count.
        assertEquals("$0.99\n100" + pts, text(d, R.id.chkPrice11));
        assertEquals("$4.99\n550" + pts, text(d, R.id.chkPrice12));
        assertEquals("$9.99\n1200" + pts, text(d, R.id.chkPrice13));
        assertEquals("$19.99\n2600" + pts, text(d, R.id.chkPrice14));
        // a choice in one group clears the other
        d.findViewById(R.id.chkPrice11).performClick();
        d.findViewById(R.id.chkPrice14).performClick();
        // Checking 14 after 11 clears the group that holds 11, so only one item is chosen across
        // the groups.
        assertEquals(-1, ((android.widget.RadioGroup) d.findViewById(R.id.chkPrice1)).getCheckedRadioButtonId());
        d.findViewById(R.id.btnsubscribe1).performClick();
        waitFor(() -> flows() == 1);

        click(content(main), R.id.btnPoints);
        // The free-cash button opens a view intent for the product info's chargecash_url.
        latestDialog().findViewById(R.id.btnFreeCash).performClick();
        idle();
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://service.example/app/freecash.html", view.getDataString());

        // With an empty URL the free-cash button is hidden.
        MainActivity.mProductInfo.chargecash_url = "";
        click(content(main), R.id.btnPoints);
        assertEquals(View.GONE, latestDialog().findViewById(R.id.btnFreeCash).getVisibility());
    }

    @Test
    public void drawingPanelPromptsWhileUnpaid() throws Exception {
        file("swingA.mp4");
        MainActivity main = startMain();
        // The pose dialog is answered No so the player opens at once.
        tapFile(main, "swingA");
        click(latestDialog().getWindow().getDecorView(), R.id.btnNo);
        BKVideoActivity player = Robolectric.buildActivity(BKVideoActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        idle();
        BKDrawView draw = player.mDrawLayerView;
        click(content(player), R.id.btnShowDraw);

        click(draw, R.id.btnDrawAngler);
        // While unpaid, each angle tool shows a buy prompt with its own preview and adds no
        // object.
        assertEquals(R.drawable.preview_item_protector, image(latestDialog()));
        click(draw, R.id.btnDrawTriangleAngler);
        assertEquals(R.drawable.preview_item_protector2, image(latestDialog()));
        assertEquals(0, draw.getCurOBJLIST().size());

        click(draw, R.id.btnDrawText);
        ((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        BKBaseDrawView.BKObjectItem text = draw.getSelectedObject();
        // The text tool itself is free and adds a text object, shape type 9.
        assertEquals(9, text.nShapeType);
        click(draw, R.id.btnTextType02);
        AlertDialog prompt = (AlertDialog) latestDialog();
        assertEquals(R.drawable.preview_item_drawtext, image(prompt));
        // The paid text style shows a prompt and leaves the type at 0.
        assertEquals(0, text.nTextType);
        // the prompt's Buy opens the subscription dialog
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Dialog subs = latestDialog();
        assertNotNull(subs.findViewById(R.id.chkPrice11));

        BillingStandIn.addPurchase("subs", "subscribe_m");
        // Once the mania subscription is registered, the same buttons work without prompts.
        waitFor(() -> reg(BKBillingActivity.ITEM_PREG_DRAWPROTRACTOR));
        click(draw, R.id.btnTextType02);
        assertEquals(1, text.nTextType);
        click(draw, R.id.btnDrawAngler);
        click(draw, R.id.btnDrawTriangleAngler);
        int n = draw.getCurOBJLIST().size();
        // The angle tools add shape types 4 and 8 as the last two objects, and no dialog opens
        // after the subscription dialog.
        assertEquals(4, draw.getCurOBJLIST().get(n - 2).nShapeType);
        assertEquals(8, draw.getCurOBJLIST().get(n - 1).nShapeType);
        assertSame(subs, latestDialog());
    }

    @Test
    public void poseDialogNeverShowAndNo() throws Exception {
        String a = file("swingA.mp4");
        MainActivity main = startMain();
        tapFile(main, "swingA");
        Dialog d = latestDialog();
        // For a single file the dialog shows the notice_noposeinfo3 text.
        assertEquals(main.getString(R.string.notice_noposeinfo3), text(d, R.id.txtPriceDesc1));
        click(d.getWindow().getDecorView(), R.id.btnClose);
        // Close starts no player.
        assertNull(shadowOf(main).getNextStartedActivity());

        tapFile(main, "swingA");
        // No starts the player without detection, so the file gets no pose mark.
        click(latestDialog().getWindow().getDecorView(), R.id.btnNo);
        assertEquals(a, shadowOf(main).getNextStartedActivity().getStringExtra("file1"));
        assertFalse(BKFileFinderAdaptor.isPoseSetted(a));

        tapFile(main, "swingA");
        d = latestDialog();
        // Never-show stores 1 in the pref and still starts the player.
        click(d.getWindow().getDecorView(), R.id.btnNeverShow);
        assertEquals(a, shadowOf(main).getNextStartedActivity().getStringExtra("file1"));
        assertEquals(1, MainActivity.getPref(BKBillingActivity.BKPREF_NEVERSHOW_POSESETTING, 0));
        tapFile(main, "swingA");
        // After that, tapping the file opens no new dialog and starts the player directly.
        assertSame(d, latestDialog());
        assertEquals(a, shadowOf(main).getNextStartedActivity().getStringExtra("file1"));
    }

    @Test
    public void poseDialogOkDetectsThenPlays() throws Exception {
        String a = file("swingA.mp4");
        String b = file("swingB.mp4");
        String c = file("swingC.mp4");
        MainActivity main = startMain();
        Intent[] started = new Intent[1];
        boolean[] setAtStart = new boolean[1];

        tapFile(main, "swingC");
        click(latestDialog().getWindow().getDecorView(), R.id.btnOK);
        // The pose mark is read in the same poll that finds the intent, so it shows whether
        // detection finished before the launch.
        waitFor(() -> {
            started[0] = shadowOf(main).getNextStartedActivity();
            setAtStart[0] = BKFileFinderAdaptor.isPoseSetted(c);
            return started[0] != null;
        });
        assertTrue(setAtStart[0]);
        assertEquals(c, started[0].getStringExtra("file1"));
        // already detected: no detection job, the player starts at once
        tapFile(main, "swingC");
        click(latestDialog().getWindow().getDecorView(), R.id.btnOK);
        assertEquals(c, shadowOf(main).getNextStartedActivity().getStringExtra("file1"));

        click(content(main), R.id.btnCompare);
        tapFile(main, "swingA");
        tapFile(main, "swingB");
        Dialog d = latestDialog();
        // Comparing two files shows the notice_noposeinfo2 text, and OK detects both before
        // starting one player with file1 and file2.
        assertEquals(main.getString(R.string.notice_noposeinfo2), text(d, R.id.txtPriceDesc1));
        click(d.getWindow().getDecorView(), R.id.btnOK);
        waitFor(() -> (started[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertTrue(BKFileFinderAdaptor.isPoseSetted(a) && BKFileFinderAdaptor.isPoseSetted(b));
        assertEquals(a, started[0].getStringExtra("file1"));
        assertEquals(b, started[0].getStringExtra("file2"));
    }
}
