/*
 * Checks MainActivity's start-up jobs against the test base's server object: the device check,
 * banner hiding, cash, the notice visit and the login check. Each test starts the activity and
 * then calls settle or waitFor until BKBillingActivity's background tasks have answered. It then
 * reads MainActivity's static fields, the default shared preferences and the views on screen. The
 * offline cases point the iclooplayer.service.url property at closedUrl and restore it in a
 * finally block, so later starts reach the server again. Static fields are reset by hand because
 * they outlive each activity instance.
 */
package kr.velrovio.iclooplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingStandIn;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.Date;

import kr.velrovio.billing.BKBillingActivity;
import kr.velrovio.tools.BKTools;

/** The start-up jobs that talk to the web service: device check, banner, cash, notice visit. */
public class ServiceJobsTest extends AppTestBase {
    /**
     * Name of the system property that holds the service's base address; the offline cases swap it
     * for closedUrl and then put the old value back.
     */
    private static final String URL_KEY = "iclooplayer.service.url";

    @Test
    public void deviceCheckStoresAnswerShowsEventAndNoticeOnceAndWorksOffline() throws Exception {
        MainActivity main = startMain();
        settle();
        // The device check's answer is stored as raw JSON text under ITEM_PURPOSE_CHK_STRING, and
        // the offline start below rebuilds mDeviceInfo from that text.
        assertTrue(MainActivity.getPrefString(BKBillingActivity.ITEM_PURPOSE_CHK_STRING).contains("\"eventlink_id\":\"notice-0001\""));
        assertTrue(MainActivity.bShowListBanner && MainActivity.bShowPlayerBanner);
        assertEquals(1, MainActivity.mDataEventitem.size());
        assertEquals("https://service.example/app/event/clinic.html", MainActivity.mDataEventitem.get(0).strFilename);
        assertTrue(shown(main).contains("Swing clinic\nFree lesson videos this month\n"));
        Dialog notice = latestDialog();
        assertTrue(notice.isShowing());
        assertEquals("https://service.example/app/event/notice-0001.png", shadowOf((AlertDialog) notice).getMessage().toString());
        notice.dismiss();

        // Server out of reach: the stored answer is used; the notice was read and does not show again.
        String url = System.getProperty(URL_KEY);
        System.setProperty(URL_KEY, closedUrl());
        try {
            // Clearing the static results and CHECKED_DEVICE_INFO makes the second start send the
            // check again. Because that request fails, any event item or banner flag seen
            // afterwards can only come from the stored answer.
            MainActivity.CHECKED_DEVICE_INFO = false;
            MainActivity.mDeviceInfo = null;
            MainActivity.mDataEventitem.clear();
            MainActivity.bShowPlayerBanner = false;
            main = startMain();
            settle();
        } finally {
            System.setProperty(URL_KEY, url);
        }
        assertEquals("notice-0001", MainActivity.mDeviceInfo.eventlink_id);
        assertTrue(MainActivity.bShowPlayerBanner);
        assertTrue(shown(main).contains("Swing clinic\n"));
        // This is the same dialog object as before, so the second start opened no new notice,
        // because notice-0001 had already been read.
        assertSame(notice, latestDialog());
    }

    @Test
    public void storedAnswerRulesWhenAlreadyChecked() {
        // The stored feature_info holds one date that has passed, one far ahead and one that is
        // not a date at all. The isPurchaseReg checks at the end show that only the future date
        // unlocks. The last-regist date is today's date in the ddMMMyyyy pattern of the default
        // locale.
        prefs().edit().putString(BKBillingActivity.ITEM_PURPOSE_CHK_STRING, "{\"eventitem_main_title\":\"Old\","
                + "\"eventitem_url\":\"https://service.example/old\",\"uses_eventitem\":\"0\",\"uses_video_banner\":0,"
                + "\"feature_info\":{\"protractor\":\"2000-01-01\",\"text_effect\":\"2999-12-31\",\"no_watermark\":\"soon\"}}")
                .putString(BKBillingActivity.BKPREF_LAST_REGIST_DATE, new SimpleDateFormat("ddMMMyyyy").format(new Date()))
                .commit();
        MainActivity.CHECKED_DEVICE_INFO = true;     // checked today: no request, the stored answer counts
        MainActivity main = startMain();
        settle();
        assertTrue(MainActivity.mDataEventitem.isEmpty());      // uses_eventitem "0"
        assertFalse(shown(main).contains("Old"));
        assertTrue(MainActivity.bShowListBanner);
        assertFalse(MainActivity.bShowPlayerBanner);            // uses_video_banner 0

        // Run the check again after the start (onStart clears the regs): only a date not yet passed unlocks.
        click(content(main), R.id.btnHideBanner);
        settle();
        assertFalse(MainActivity.isPurchaseReg(BKBillingActivity.ITEM_PREG_DRAWPROTRACTOR));
        assertFalse(MainActivity.isPurchaseReg(BKBillingActivity.ITEM_PREG_REMOVE_WATERMARK));
        assertTrue(MainActivity.isPurchaseReg(BKBillingActivity.ITEM_PREG_DRAWTEXT));
    }

    @Test
    public void bannerShownUnpaidHiddenForTheDayAfterHideToday() {
        MainActivity main = startMain();
        settle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.adView).getVisibility());
        click(content(main), R.id.btnHideBanner);
        settle();
        assertEquals(View.GONE, main.findViewById(R.id.adView).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.btnHideBanner).getVisibility());
        assertFalse(MainActivity.bShowPlayerBanner);
        for (String reg : BKBillingActivity.strRegProductArray) {      // the server's empty dates unlock nothing
            assertFalse(reg, MainActivity.isPurchaseReg(reg));
        }

        // Set back to true so that the GONE below can only come from the stored hide time, not
        // from a flag the earlier hide left behind.
        MainActivity.bShowListBanner = true;
        main = startMain();          // next start the same day
        settle();
        assertEquals(View.GONE, main.findViewById(R.id.adView).getVisibility());

        // Moves the stored hide time back 25 hours (25 * 3600 * 1000 = 90,000,000 ms), more than a
        // day, so the banner shows again.
        prefs().edit().putLong(BKBillingActivity.BKPREF_PLAYBANNER_HIDE_DATE, System.currentTimeMillis() - 25 * 3600 * 1000L).commit();
        main = startMain();          // a day later
        settle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void cashFromServerAndNewCashAfterPurchaseUpload() {
        MainActivity main = startMain();
        TextView cash = main.findViewById(R.id.txtCash);
        // The starting cash is read from the server's record for this device, so the test holds
        // for any seeded amount.
        int before = server.cashOf(main.getDeviceID());
        waitFor(() -> cash.getText().toString().equals(main.getString(R.string.desc_mycash, before)));
        // addPurchase reports the purchase to the billing client that connected last. The app
        // uploads it, and both the shown cash and the server's record rise by 550.
        BillingStandIn.addPurchase("inapp", "buypoint2");
        waitFor(() -> cash.getText().toString().equals(main.getString(R.string.desc_mycash, before + 550)));
        assertEquals(before + 550, server.cashOf(main.getDeviceID()));
    }

    @Test
    public void cashOfflineKeepsLineAndShopButtonRetries() throws Exception {
        String url = System.getProperty(URL_KEY);
        System.setProperty(URL_KEY, closedUrl());
        MainActivity main;
        try {
            main = Robolectric.buildActivity(MainActivity.class).setup().get();
            settle();
            click(content(main), R.id.btnPoints);
            assertEquals(main.getString(R.string.main_shop_offline), ShadowToast.getTextOfLatestToast());
            settle();
        } finally {
            System.setProperty(URL_KEY, url);
        }
        TextView cash = main.findViewById(R.id.txtCash);
        // The failed fetch leaves mProductInfo null and shows main_cash_unknown in the cash line
        // instead of a number.
        assertNull(MainActivity.mProductInfo);
        assertEquals(main.getString(R.string.main_cash_unknown), cash.getText().toString());
        click(content(main), R.id.btnPoints);       // server back: the tap fetches the cash again
        waitFor(() -> cash.getText().toString().equals(main.getString(R.string.desc_mycash, server.cashOf(main.getDeviceID()))));
    }

    @Test
    public void noticeVisitCarriesFirstrunOnlyOnFirstStart() {
        // Waits out any notice visit still running from an earlier start, so n counts only the
        // visits made before this test's first start.
        waitFor(() -> !running(BKBillingActivity.NoticeAsyncTask2.class));
        int n = server.visits().size();
        MainActivity main = startMain();
        waitFor(() -> server.visits().size() == n + 1);
        String first = server.visits().get(n);
        // Only the first start ends the visit query with &firstrun=1; the visit also carries the
        // device ID as uid and method=main.
        assertTrue(first, first.endsWith("&firstrun=1") && first.contains("&uid=" + main.getDeviceID() + "&method=main&"));
        startMain();
        waitFor(() -> server.visits().size() == n + 2);
        assertFalse(server.visits().get(n + 1).contains("firstrun"));
    }

    @Test
    public void loginCheckStoresTheServersUserAndKeepsThePushToken() {
        // The server knows the user and the stored BKPREF_USERID names it before start. The login
        // check then copies the name, email and pro flag from the server into the preferences.
        server.addUser("golfer1", "Kim", "kim@example.com", 1);
        prefs().edit().putString(BKBillingActivity.BKPREF_USERID, "golfer1").commit();
        MainActivity main = startMain();
        waitFor(() -> MainActivity.getPrefString(BKBillingActivity.BKPREF_USERNAME).equals("Kim"));
        assertEquals("kim@example.com", MainActivity.getPrefString(BKBillingActivity.BKPREF_USEREMAIL));
        assertEquals(1, MainActivity.getPref(BKBillingActivity.BKPREF_USERISPRO, 0));
        String token = MainActivity.getPrefString(BKBillingActivity.BKPREF_FCM_TOKEN_STRING);
        assertFalse(token.isEmpty());
        // The server files the push token under the Android ID from BKTools.
        waitFor(() -> server.pushTokenOf(BKTools.getAndroidID(main)).equals(token));
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static String closedUrl() throws Exception {
        // Port 0 lets the system pick a free loopback port. Try-with-resources closes the socket
        // before the address is returned, so connections there are refused unless another socket
        // takes the port in the meantime.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return "http://127.0.0.1:" + s.getLocalPort();
        }
    }

    private static boolean running(Class<?> type) {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Threads are matched by class, so only tasks that subclass Thread are found; a task
            // that has finished or never started counts as not running.
            if (type.isInstance(t) && t.isAlive()) return true;
        }
        return false;
    }

    /** Waits until the start-up threads have answered and the main looper has run what they posted. */
    private static void settle() {
        // All three start-up tasks must end before idle(); otherwise their posted results could
        // arrive after the assertions run.
        waitFor(() -> !running(BKBillingActivity.CheckRegAsyncTask.class) && !running(BKBillingActivity.CheckCashTask.class)
                && !running(BKBillingActivity.NoticeAsyncTask2.class));
        idle();
    }

    private static String shown(MainActivity main) {
        View root = content(main);
        // Measuring and laying out at a fixed 720 by 1280 pixels gives the views their sizes
        // before texts walks the tree.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        return texts(root);
    }
}
