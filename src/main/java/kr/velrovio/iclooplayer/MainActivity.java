/*
 * Runs the launcher screen: a file list fragment, an ad banner, a cash label and buttons for
 * buying, subscribing, comparing and hiding the banner. A file tap opens a link card, opens pose
 * settings for one file, or, in compare mode, collects two files before opening pose settings for
 * the pair. runProcess drains mJobList in order, running pose detection on a worker thread and
 * starting the player. A main-thread handler, also set as mParentHandler, takes state-change codes
 * and refreshes the banner, list or cash label. Static pref helpers read default SharedPreferences
 * through g_main, so they return defaults and drop writes until a MainActivity has been created.
 */
package kr.velrovio.iclooplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;

import kr.velrovio.billing.BKBillingActivity;
import kr.velrovio.core.BKPoseDetector;
import kr.velrovio.tools.BKDeviceInfo;
import kr.velrovio.tools.BKFileFinderAdaptor;
import kr.velrovio.tools.BKProductInfo;
import kr.velrovio.tools.BKTools;

public class MainActivity extends BKBillingActivity implements BKFileFinderAdaptor.OnItemClickListener {
    public static final String TAG = "MainActivity";

    /**
     * Set in onCreate; the pref helpers and popup_notice depend on it.
     */
    public static MainActivity g_main = null;
    public static Activity mForgroundActivity = null;
    public static BKProductInfo mProductInfo = null;
    public static BKDeviceInfo mDeviceInfo = null;
    public static ArrayList<BKTools.BKMetaData> mDataEventitem = new ArrayList<BKTools.BKMetaData>();
    public static boolean CHECKED_DEVICE_INFO = false;
    public static boolean bShowListBanner = false;
    public static boolean bShowPlayerBanner = false;
    public static String strLastFilename = "";

    public interface BKCallback {
        void onEvent(int value, SeekBar seekBar, boolean fromUser);
    }

    // One job of runProcess: type 1 = pose detection of strFilename1, type 0 = play the files.
    public static class sRunProces {
        public int type;
        public String strFilename1;
        public String strFilename2;
    }

    public BKFileListFragment mFileListFrag = null;
    /**
     * Used as a FIFO: runProcess always takes index 0.
     */
    public ArrayList<sRunProces> mJobList = new ArrayList<sRunProces>();

    private AdView adView = null;
    private View btnHideBanner = null;
    private TextView txtCash = null;
    private Button btnCompare = null;
    private boolean bCompareMode = false;
    private String strCompareFirst = null;

    public final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG, "handleMessage :" + msg.what);
            switch (msg.what) {
                case 100:       // purchase/registration state changed
                    refreshBanner();
                    refreshList();      // event cards may have changed too
                    break;
                case 199:       // file renamed
                case 202:       // file deleted
                    refreshList();
                    break;
                case 603:       // "shortcut://99,<url>"
                    if (msg.obj instanceof String) {
                        String strLink = (String) msg.obj;
                        int pos = strLink.indexOf(',');
                        if (strLink.startsWith("shortcut://") && pos >= 0)
                            strLink = strLink.substring(pos + 1);
                        openUrl(MainActivity.this, strLink);
                    }
                    break;
                case 607:       // cash changed
                    // Re-reads the cash and writes it into txtCash.
                    new CheckCashTask(MainActivity.this, txtCash).start();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        g_main = this;
        mForgroundActivity = this;      // setPurchaseReg reads it already in onStart
        super.onCreate(savedInstanceState);
        mParentHandler = mHandler;
        setContentView(R.layout.activity_main);

        txtCash = findViewById(R.id.txtCash);
        // Filled only when product info is already loaded; otherwise the label keeps its layout
        // text until CheckCashTask, given txtCash below, fills it.
        if (mProductInfo != null)
            txtCash.setText(String.format(getString(R.string.desc_mycash), mProductInfo.cash));
        adView = findViewById(R.id.adView);
        btnHideBanner = findViewById(R.id.btnHideBanner);
        btnCompare = findViewById(R.id.btnCompare);

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.btnPoints:
                        // With no product info the shop cannot open, so the user is told and the
                        // cash fetch is retried.
                        if (mProductInfo == null) {
                            Toast.makeText(MainActivity.this, R.string.main_shop_offline, Toast.LENGTH_SHORT).show();
                            new CheckCashTask(MainActivity.this, txtCash).start();
                        } else {
                            popup_buyitem(MainActivity.this, mBiltools);
                        }
                        break;
                    case R.id.btnSubscribe:
                        popup_buysubscribe(MainActivity.this, mBiltools, ITEM_PURPOSE_SUBSCRIBE_MANIA_MONTH);
                        break;
                    case R.id.btnCompare:
                        setCompareMode(!bCompareMode);
                        break;
                    case R.id.btnHideBanner:
                        run_hidebanner_today(System.currentTimeMillis());
                        break;
                }
            }
        };
        findViewById(R.id.btnPoints).setOnClickListener(clickListener);
        findViewById(R.id.btnSubscribe).setOnClickListener(clickListener);
        btnCompare.setOnClickListener(clickListener);
        btnHideBanner.setOnClickListener(clickListener);

        // Installed with replace, so the container holds only this fragment.
        mFileListFrag = new BKFileListFragment(0, this);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, mFileListFrag).commit();

        refreshBanner();

        // Each onCreate starts the registration check, the notice fetch for the "main" screen with
        // the purchase value, and the cash fetch.
        new CheckRegAsyncTask().start();
        new NoticeAsyncTask2(this, "main", String.valueOf(getPurchaseValue())).start();
        new CheckCashTask(this, txtCash).start();
    }

    void refreshBanner() {
        if (adView == null)
            return;
        bannerAd(adView);
        // The hide button mirrors the banner's visibility as bannerAd left it.
        btnHideBanner.setVisibility(adView.getVisibility());
    }

    void refreshList() {
        // Skipped until the fragment has built its adaptor.
        if (mFileListFrag != null && mFileListFrag.mFileAdaptor != null)
            mFileListFrag.refresh();
    }

    // Compare: the next two taps on files pick the pair; a tap on the button again cancels.
    void setCompareMode(boolean bOn) {
        bCompareMode = bOn;
        // Every mode change drops any half-made pick, so a cancel or a finished pair starts fresh.
        strCompareFirst = null;
        btnCompare.setText(bOn ? R.string.main_compare_pick1 : R.string.main_compare);
    }

    @Override
    public void onItemClick(BKTools.BKMetaData item) {
        if (item == null)
            return;
        // Event cards open their link through the handler's 603 path, in both compare and normal
        // mode.
        if (item.type == 2) {       // event card: strFilename holds its url
            mHandler.sendMessage(Message.obtain(mHandler, 603, 0, 0, "shortcut://99," + item.strFilename));
            return;
        }
        if (!bCompareMode) {
            popup_poseSetting(this, item.strFilename, null);
        } else if (strCompareFirst == null) {
            strCompareFirst = item.strFilename;
            btnCompare.setText(R.string.main_compare_pick2);
        } else {
            // Copied first because setCompareMode clears strCompareFirst.
            String strFirst = strCompareFirst;
            setCompareMode(false);
            popup_poseSetting(this, strFirst, item.strFilename);
        }
    }

    // Runs the jobs of mJobList in order; pose detection runs off the main thread.
    public void runProcess() {
        // An empty list ends the chain; removing the head makes each job run once.
        if (mJobList.isEmpty())
            return;
        final sRunProces job = mJobList.remove(0);
        if (job.type == 1) {
            // Detection runs off the main thread; its result is only logged, and the next job is
            // posted back so mJobList is touched only on the main thread.
            new Thread() {
                @Override
                public void run() {
                    boolean bDone = BKPoseDetector.detect(getApplicationContext(), job.strFilename1);
                    Log.d(TAG, "pose detection :" + job.strFilename1 + " -> " + bDone);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            runProcess();
                        }
                    });
                }
            }.start();
        } else {
            // Starting the player returns at once, so the next job runs directly; a run of several
            // play jobs starts one player each.
            BKVideoBaseActivity.StartPlayer(this, job.strFilename1, job.strFilename2, false);
            runProcess();
        }
    }

    public boolean rename_file(String from, String to) {
        File fileTo = new File(to);
        // Refuses to overwrite: an existing target returns false without trying; otherwise the
        // result is renameTo's.
        if (fileTo.exists())
            return false;
        boolean bDone = new File(from).renameTo(fileTo);
        Log.d(TAG, "rename_file :" + from + " -> " + to + " : " + bDone);
        return bDone;
    }

    public boolean delete_file(String file, long rec_key) {
        boolean bDone = new File(file).delete();
        Log.d(TAG, "delete_file :" + file + " : " + bDone);
        // Bookmark rows for rec_key are removed only after the file itself was deleted.
        if (bDone) {
            SQLiteDatabase db = getDB();
            db.delete("TB_BOOKMARK", "file_key=?", new String[]{String.valueOf(rec_key)});
        }
        return bDone;
    }

    static void openUrl(Context context, String strUrl) {
        // Null or empty urls are ignored.
        if (strUrl == null || strUrl.length() < 1)
            return;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl));
            if (!(context instanceof Activity))
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.d(TAG, "openUrl failed :" + strUrl);
        }
    }

    // Shows the event link saved by CheckRegAsyncTask once: it is marked read when shown.
    public static void popup_notice(Activity activity) {
        String strId = getPrefString(BKPREF_EVENT_LINK_ID);
        // An empty id, or one equal to the last read id, shows nothing, so each id is shown at
        // most once.
        if (activity == null || strId.length() < 1 || strId.equals(getPrefString(BKPREF_EVENT_LINK_LASTREAD)))
            return;
        // Marked read before the dialog appears, so closing it without opening still counts as
        // read.
        setPrefString(BKPREF_EVENT_LINK_LASTREAD, strId);

        String strUrl = getPrefString(BKPREF_EVENT_LINK_URL);
        String strLink = getPrefString(BKPREF_EVENT_LINK_LINK);
        // The link is preferred over the url; the url, when set, is also the dialog text.
        final String strTarget = strLink.length() > 0 ? strLink : strUrl;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.main_notice_title);
        builder.setMessage(strUrl.length() > 0 ? strUrl : activity.getString(R.string.main_notice_desc));
        builder.setNegativeButton(R.string.main_close, null);
        // The open button is added only when there is somewhere to go.
        if (strTarget.length() > 0) {
            builder.setPositiveButton(R.string.main_open, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Goes through the main screen's 603 path when one exists, otherwise opens the
                    // link from the given activity.
                    if (g_main != null)
                        g_main.mHandler.sendMessage(Message.obtain(g_main.mHandler, 603, 0, 0, "shortcut://99," + strTarget));
                    else
                        openUrl(activity, strTarget);
                }
            });
        }
        builder.create().show();
    }

    public static void bannerLoad(AdView adView) {
        if (adView != null)
            adView.loadAd();
    }

    // Binds a SeekBar to its value label; starts from the pref (nDefault when unset) if prefKey is given.
    public static void MapBKSeekbar(View root, int seekId, int textId, int nDefault, String prefKey, final BKCallback callback) {
        SeekBar seekBar = root.findViewById(seekId);
        final TextView txtValue = root.findViewById(textId);
        // Without the SeekBar nothing is bound; a missing label is tolerated throughout.
        if (seekBar == null)
            return;
        // Without a key the layout's own progress is kept; the listener below never writes the
        // value back to prefs.
        if (prefKey != null)
            seekBar.setProgress(getPref(prefKey, nDefault));
        if (txtValue != null)
            txtValue.setText(String.valueOf(seekBar.getProgress()));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Runs for every change, including setProgress calls; the callback gets fromUser
                // to tell them apart.
                if (txtValue != null)
                    txtValue.setText(String.valueOf(progress));
                if (callback != null)
                    callback.onEvent(progress, seekBar, fromUser);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * Null before any MainActivity is created; uses the application context so the prefs outlive
     * the activity.
     */
    static SharedPreferences getPrefs() {
        if (g_main == null)
            return null;
        return PreferenceManager.getDefaultSharedPreferences(g_main.getApplicationContext());
    }

    /**
     * The int and long overloads read different stored types; SharedPreferences throws
     * ClassCastException when a key was written with the other one.
     */
    public static int getPref(String key, int defValue) {
        SharedPreferences prefs = getPrefs();
        return prefs == null ? defValue : prefs.getInt(key, defValue);
    }

    public static long getPref(String key, long defValue) {
        SharedPreferences prefs = getPrefs();
        return prefs == null ? defValue : prefs.getLong(key, defValue);
    }

    public static String getPrefString(String key) {
        SharedPreferences prefs = getPrefs();
        // Missing keys read as "" and a null store is normalised to "", so callers can call
        // length() directly.
        String value = prefs == null ? null : prefs.getString(key, "");
        return value == null ? "" : value;
    }

    public static void setPref(String key, int value) {
        SharedPreferences prefs = getPrefs();
        // apply() writes asynchronously; a following read in this process still sees the new
        // value.
        if (prefs != null)
            prefs.edit().putInt(key, value).apply();
    }

    public static void setPref(String key, long value) {
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            prefs.edit().putLong(key, value).apply();
    }

    public static void setPrefString(String key, String value) {
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            prefs.edit().putString(key, value).apply();
    }
}
