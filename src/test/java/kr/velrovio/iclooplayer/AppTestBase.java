package kr.velrovio.iclooplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.billingclient.api.BillingStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import kr.velrovio.billing.BKBillingActivity;
import kr.velrovio.webservice.WebServiceStandIn;

/** Starts the web-service stand-in, points the app at it and resets the app's statics for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Static so the server outlives a single test; the null check in startServer starts it only
     * once while this field holds it.
     */
    protected static WebServiceStandIn server;
    protected ActivityController<MainActivity> mainController;

    @Before
    public void startServer() throws Exception {
        if (server == null) {
            server = WebServiceStandIn.start(0);
            System.setProperty("iclooplayer.service.url", server.baseUrl());
        }
        // The app keeps its activity, database, billing helper and fetched info in statics;
        // clearing them makes each test start as on a fresh launch instead of reusing objects tied
        // to an earlier activity.
        BillingStandIn.clear();
        BKBillingActivity.mDB_main = null;
        BKBillingActivity.mBiltools = null;
        MainActivity.g_main = null;
        MainActivity.CHECKED_DEVICE_INFO = false;
        MainActivity.mProductInfo = null;
        MainActivity.mDeviceInfo = null;
        MainActivity.mDataEventitem.clear();
        BKVideoBaseActivity.pMain = null;
    }

    @After
    public void closeDb() {
        // Closes the database the app opened during the test; startServer only drops the reference
        // to it.
        if (BKBillingActivity.mDB_main != null) BKBillingActivity.mDB_main.close();
    }

    /** Starts the app as its launcher activity and waits for the start-up requests to answer. */
    protected MainActivity startMain() {
        // setup() takes the activity through create, start and resume until it is visible.
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainController.get();
        waitFor(() -> MainActivity.mProductInfo != null && MainActivity.mDeviceInfo != null);
        return main;
    }

    /** Runs the main looper while background threads work, until the condition holds (10 s at most). */
    protected static void waitFor(BooleanSupplier condition) {
        // The condition is checked after every idle, so one that already holds returns after a
        // single pass; once past the 10 s deadline the loop fails with an AssertionError instead
        // of hanging the run.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // The short sleep gives background threads time to post their results before the next
            // idle.
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    protected static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    /** The visible texts of a view tree, one per line. */
    protected static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        // A view that is INVISIBLE or GONE is skipped together with its whole subtree, so the
        // texts of hidden panels never appear; visible texts come in depth-first order.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
        }
    }

    protected static View content(Activity a) {
        return a.getWindow().getDecorView();
    }
}
