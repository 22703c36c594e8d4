/*
 * An activity base class that keeps purchase and feature-unlock flags as integers in the default
 * SharedPreferences and shows the buy and pose-setting dialogs. onCreate opens the shared BKDB
 * once. onStart clears the product flags, installs a purchase listener on the shared BKBillTool6
 * and calls initBilling. That listener reports each purchase to the server, sets the product flag,
 * derives the feature flags and stores a bit mask of owned items. onResume runs a once-per-day
 * reset and FCM token and topic refresh. CheckRegAsyncTask loads server device info, or the cached
 * copy of it, into the banner flags, event-link preferences and feature flags, then sends message
 * 100 to MainActivity's handler.
 */
package kr.velrovio.billing;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.velrovio.core.BKCore;
import kr.velrovio.iclooplayer.BKLoginFragment;
import kr.velrovio.iclooplayer.BKVideoActivity;
import kr.velrovio.iclooplayer.BKVideoBaseActivity;
import kr.velrovio.iclooplayer.MainActivity;
import kr.velrovio.iclooplayer.R;
import kr.velrovio.tools.BKDB;
import kr.velrovio.tools.BKDeviceInfo;
import kr.velrovio.tools.BKFileFinderAdaptor;
import kr.velrovio.tools.BKProductInfo;
import kr.velrovio.tools.BKRadioButton;
import kr.velrovio.tools.BKTools;
import kr.velrovio.tools.BKURLTools;

public class BKBillingActivity extends AppCompatActivity {
    public static final String TAG = "BKBillingActivity";

    public static final String BKPREF_BRIGHTNESS = "brightness";
    public static final String BKPREF_CAMERA_GHOTST = "camera_ghost_type";
    public static final String BKPREF_COMPARENOTICE_NEVERSHOW = "compare_notice_nevershow";
    public static final String BKPREF_EVENT_LINK_ID = "eventlink_id";
    public static final String BKPREF_EVENT_LINK_LASTREAD = "eventlink_link_readid";
    public static final String BKPREF_EVENT_LINK_LINK = "eventlink_link";
    public static final String BKPREF_EVENT_LINK_URL = "eventlink_url";
    public static final String BKPREF_FCM_TOKEN_STRING = "fcm_token";
    public static final String BKPREF_FIRST_RUN = "first_open_this";
    public static final String BKPREF_GHOST_FIRST_OPEN = "first_open_ghost";
    public static final String BKPREF_LAST_REGIST_DATE = "last_token_reg_date";
    public static final String BKPREF_LOGSEND_ENABLE = "logcat_send_enabled";
    public static final String BKPREF_NEVERSHOW_GUIDE01 = "nevershow_guide01";
    public static final String BKPREF_NEVERSHOW_GUIDE02 = "nevershow_guide02";
    public static final String BKPREF_NEVERSHOW_GUIDE04 = "nevershow_guide04";
    public static final String BKPREF_NEVERSHOW_GUIDE05 = "nevershow_guide05";
    public static final String BKPREF_NEVERSHOW_GUIDE06 = "nevershow_guide06";
    public static final String BKPREF_NEVERSHOW_GUIDE07 = "nevershow_guide07";
    public static final String BKPREF_NEVERSHOW_GUIDE08 = "nevershow_guide08";
    public static final String BKPREF_NEVERSHOW_GUIDE09 = "nevershow_guide09";
    public static final String BKPREF_NEVERSHOW_POSESETTING = "nevershow_pose";
    public static final String BKPREF_NEVERSHOW_REMOVE_PLAYBANNER = "nevershow_playbanner";
    public static final String BKPREF_PLAYBANNER_HIDE_DATE = "hide_playbanner_date2";
    public static final String BKPREF_PLAY_OPTION = "play_option";
    public static final String BKPREF_RECLIMIT_NEVERSHOW = "notice_reclimit_nevershow";
    public static final String BKPREF_REGIST = "is_regist";
    /**
     * The SETTINGS keys are format patterns, not finished keys: String.format with an index gives
     * the real key, for example "setting_gesture%02d" with 3 gives "setting_gesture03".
     */
    public static final String BKPREF_SETTINGS_GESTURE = "setting_gesture%02d";
    public static final String BKPREF_SETTINGS_JOGSENSIBILITY = "setting_jogsensibility";
    public static final String BKPREF_SETTINGS_PLAY_SEEKING = "setting_playseeking";
    public static final String BKPREF_SETTINGS_RECORD = "setting_record%02d";
    public static final String BKPREF_SETTINGS_VISIBLE = "setting_visible%02d";
    public static final String BKPREF_SORTASC = "view_sortasc";
    public static final String BKPREF_SORTTYPE = "view_sortcolumn";
    public static final String BKPREF_STREAM_URL_OPEN_COUNT = "streamurl_opencount";
    public static final String BKPREF_SUBSCRIBE_LAST = "subscribeid_last";
    public static final String BKPREF_USERCLUB = "user_club";
    public static final String BKPREF_USEREMAIL = "user_email";
    public static final String BKPREF_USEREPURPOSE = "user_purpose";
    public static final String BKPREF_USERID = "user_id";
    public static final String BKPREF_USERID_TYPE = "user_id_type";
    public static final String BKPREF_USERISPRO = "user_isproplayer";
    public static final String BKPREF_USERNAME = "user_name";
    public static final String BKPREF_USERPHONE = "user_phone";
    public static final String BKPREF_USERRECOMM = "user_recomm";
    public static final String BKPREF_USERREGIST = "user_registinfo";
    public static final String BKPREF_USERREGIST_FIRSTTIME = "user_registinfo_firsttime";
    public static final String BKPREF_VIEW_OPTION = "view_option";

    /**
     * Preference key under which CheckRegAsyncTask caches the last non-empty decoded device-info
     * JSON, so a later run that gets no server answer can still parse the same data.
     */
    public static final String ITEM_PURPOSE_CHK_STRING = "check_regstrings";

    public static boolean USING_ALWAY_CLEAR_PURPOSE = false;
    /**
     * ITEM_PURPOSE_* values are store product IDs passed to reqBilling. ITEM_PREG_* values are
     * feature keys turned on by CheckRegAsyncTask or by the purchase listener. Both kinds are also
     * used directly as SharedPreferences keys by setPurchaseReg and isPurchaseReg.
     */
    public static String ITEM_PURPOSE_POINT01 = "buypoint1";
    public static String ITEM_PURPOSE_POINT02 = "buypoint2";
    public static String ITEM_PURPOSE_POINT03 = "buypoint3";
    public static String ITEM_PURPOSE_POINT04 = "buypoint4";
    public static String ITEM_PURPOSE_NOADS = "purchase";
    public static String ITEM_PREG_BANNER = "reg_no_banner_ad";
    public static String ITEM_PURPOSE_RECFHD = "rec_fhd";
    public static String ITEM_PREG_RECFHD = "reg_fhd_record";
    public static String ITEM_PURPOSE_DRAWTEXT = "draw_text";
    public static String ITEM_PREG_DRAWTEXT = "reg_text_effect";
    public static String ITEM_PURPOSE_DRAWPROTRACTOR = "draw_protractor";
    public static String ITEM_PREG_DRAWPROTRACTOR = "reg_protractor";
    public static String ITEM_PURPOSE_SWINGTRACER = "posetrace";
    public static String ITEM_PREG_SWINGTRACER = "reg_swing_trace";
    public static String ITEM_PURPOSE_REMOVE_WATERMARK = "remove_watermark";
    public static String ITEM_PREG_REMOVE_WATERMARK = "reg_no_watermark";
    public static String ITEM_PURPOSE_REMOVE_REWARD = "reward_ads";
    public static String ITEM_PREG_REMOVE_REWARDADS = "reg_no_reward_ad";
    public static String ITEM_PURPOSE_REMOVE_RECTIMELIMIT = "remove_rectime_limit";
    public static String ITEM_PREG_REMOVE_RECTIMELIMIT = "reg_unlimited_rectime";
    public static String ITEM_PREG_NOFILEINFOAD = "reg_no_fileinfo_ad";
    /**
     * Holds the same string as ITEM_PREG_NOFILEINFOAD, so reading or writing either name touches
     * one preference entry.
     */
    public static String ITEM_PREG_NO_FILEINFO_AD = "reg_no_fileinfo_ad";
    public static String ITEM_PREG_USES_PRODOWNLOAD = "reg_download";
    public static String ITEM_PREG_USES_GHOSTPRODOWNLOAD = "reg_ghostdownload";

    /**
     * Neither value appears in strRegProductArray or strPurposeArray, so the resets in onStart and
     * onResume never clear flags stored under these keys.
     */
    public static String ITEM_PURPOSE_POINT_BUYCONTENT = "buycontent";
    public static String ITEM_PURPOSE_POINT_REWARD = "viewreward";

    public static String NOTIFY_PUSH_INTENT_KEY = "notify_shortcut";

    public static String ITEM_PURPOSE_SUBSCRIBE_MANIA_MONTH = "subscribe_m";
    public static String ITEM_PURPOSE_SUBSCRIBE_MANIA_YEAR = "subscribe_y";

    public static String ITEM_PURPOSE_SUBSCRIBE_PRO_MONTH = "subscribepro_m";
    public static String ITEM_PURPOSE_SUBSCRIBE_PRO_YEAR = "subscribepro_y";
    public static String ITEM_PURPOSE_BUY_LIFETIME = "lifetime";
    public static String ITEM_PURPOSE_DOWNLOAD = "download";

    /**
     * Preference key for the owned-items bit mask written by the purchase listener.
     * getPurchaseValue reads it back, and it is sent to the server as the "purchase" form field.
     */
    public static String ITEM_LAST_PURCHASE_INFO = "last_purchaseinfo_value";

    /**
     * Keys cleared to 0 in onStart and in the daily branch of onResume. ITEM_PURPOSE_BUY_LIFETIME
     * and ITEM_PURPOSE_SWINGTRACER are also in strPurposeArray, so the daily reset writes them
     * twice.
     */
    public static String[] strRegProductArray = {
            ITEM_PURPOSE_POINT01, ITEM_PURPOSE_POINT02, ITEM_PURPOSE_POINT03, ITEM_PURPOSE_POINT04,
            ITEM_PURPOSE_BUY_LIFETIME,
            ITEM_PURPOSE_SWINGTRACER,
            ITEM_PREG_BANNER, ITEM_PREG_DRAWPROTRACTOR, ITEM_PREG_DRAWTEXT,
            ITEM_PREG_SWINGTRACER, ITEM_PREG_REMOVE_WATERMARK, ITEM_PREG_REMOVE_RECTIMELIMIT,
            ITEM_PREG_RECFHD,
            ITEM_PREG_USES_PRODOWNLOAD, ITEM_PREG_USES_GHOSTPRODOWNLOAD,
            ITEM_PREG_NO_FILEINFO_AD,
            ITEM_PREG_REMOVE_REWARDADS
    };

    /**
     * Purchasable product and subscription IDs. Their flags are cleared only in the daily branch
     * of onResume, and later set to 1 again by the purchase listener.
     */
    public static String[] strPurposeArray = {
            ITEM_PURPOSE_NOADS, ITEM_PURPOSE_DRAWPROTRACTOR, ITEM_PURPOSE_DRAWTEXT,
            ITEM_PURPOSE_SWINGTRACER, ITEM_PURPOSE_REMOVE_WATERMARK, ITEM_PURPOSE_REMOVE_RECTIMELIMIT,
            ITEM_PURPOSE_RECFHD,
            ITEM_PURPOSE_SUBSCRIBE_MANIA_MONTH, ITEM_PURPOSE_SUBSCRIBE_MANIA_YEAR,
            ITEM_PURPOSE_SUBSCRIBE_PRO_MONTH, ITEM_PURPOSE_SUBSCRIBE_PRO_YEAR, ITEM_PURPOSE_BUY_LIFETIME
    };

    /**
     * CheckRegAsyncTask posts the event-link notice to this handler. No code here assigns it, so
     * while it stays null the notice is never posted.
     */
    protected Handler mParentHandler = null;

    /**
     * Static and shared by every instance; the first onCreate creates it and later activities
     * reuse that instance.
     */
    public static BKDB mDB_main = null;
    /**
     * Created by the first onStart. Each onStart replaces its listener, so purchase callbacks go
     * to the activity that started most recently.
     */
    public static BKBillTool6 mBiltools = null;
    public static int nDEBUG_CASHINFOTEST = 0;

    /**
     * Synchronized on the class so threads take the writable database one at a time. Requires an
     * earlier onCreate to have set mDB_main; before that the call dereferences null.
     */
    public static synchronized SQLiteDatabase getDB(){
        return mDB_main.getWritableDatabase();
    }

    /**
     * Returns false as soon as any of no-ads, the four subscriptions, lifetime or the banner
     * feature flag reads as owned. Otherwise it returns MainActivity.bShowListBanner, which
     * CheckRegAsyncTask sets and which the 24-hour hide window can turn off.
     */
    public boolean isBannerShow(){
        Log.d(TAG, "REG,PURCHA,  PREG_BANNER:" + MainActivity.isPurchaseReg(ITEM_PREG_BANNER) + ",  bShowListBanner:" + MainActivity.bShowListBanner + ",  bShowPlayerBanner:" + MainActivity.bShowPlayerBanner);

        if(MainActivity.isPurchaseReg(ITEM_PURPOSE_NOADS) ||
                MainActivity.isPurchaseReg(ITEM_PURPOSE_SUBSCRIBE_MANIA_MONTH) || MainActivity.isPurchaseReg(ITEM_PURPOSE_SUBSCRIBE_MANIA_YEAR) ||
                MainActivity.isPurchaseReg(ITEM_PURPOSE_SUBSCRIBE_PRO_MONTH) || MainActivity.isPurchaseReg(ITEM_PURPOSE_SUBSCRIBE_PRO_YEAR) ||
                MainActivity.isPurchaseReg(ITEM_PURPOSE_BUY_LIFETIME) ||
                MainActivity.isPurchaseReg(ITEM_PREG_BANNER)
        ) {
            return false;
        }
        return MainActivity.bShowListBanner;
    }
    /**
     * Does nothing when the view is null or MainActivity.g_main is not yet set. Otherwise it hides
     * the view or makes it visible and asks MainActivity to load an ad into it, depending on
     * isBannerShow.
     */
    public void bannerAd(AdView banner){
        if(banner == null || MainActivity.g_main==null)
            return;

        // Locks on the view so two threads configuring the same AdView do not interleave their
        // visibility and load calls.
        synchronized (banner) {
            banner.setLayerType(AdView.LAYER_TYPE_SOFTWARE, null);

            if (!isBannerShow()) {
                banner.setVisibility(View.GONE);
                Log.d(TAG, "REG,PURCHA, Banner GONE");
            } else {
                banner.setVisibility(View.VISIBLE);
                Log.d(TAG, "REG,PURCHA, Banner VISIBLE");
                MainActivity.bannerLoad(banner);
            }
        }
    }

    /**
     * Stores the given time and reruns the device check. CheckRegAsyncTask turns both banner flags
     * off while now is within 24 hours of this time. For example, a time stored 3 hours ago gives
     * a difference of 10,800,000 ms, which is below 86,400,000 ms, so both banners stay hidden.
     */
    public void run_hidebanner_today(long currentTime){
        MainActivity.setPref(BKPREF_PLAYBANNER_HIDE_DATE, currentTime);
        CheckRegAsyncTask checkTask = new CheckRegAsyncTask();
        checkTask.start();
    }

    /**
     * Empty until onCreate fills it from BKTools.getAndroidID; NoticeAsyncTask2 reads it through
     * MainActivity.g_main.
     */
    String strDeviceID = "";
    public String getDeviceID() {
        return strDeviceID;
    }

    /**
     * Per instance: the event-link notice can be posted only by the first CheckRegAsyncTask run of
     * this activity. The flag is cleared after that run even when nothing was posted.
     */
    boolean bFirstTimeRunning = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Uses the base context so the database helper is not tied to this particular activity's
        // window.
        if(mDB_main == null) {
            mDB_main = new BKDB(getBaseContext());
        }

        strDeviceID = BKTools.getAndroidID(this);


        List<String> skuList = new ArrayList<>();
        for(String itemPID:strRegProductArray){
            skuList.add(itemPID);
        }
        List<String> subsList = new ArrayList<>();
        for(String itemPID:strPurposeArray){
            subsList.add(itemPID);
        }
    }

    /**
     * Background thread that asks the server for the user's cash info. It sends the owned-items
     * mask and the last subscription ID, decodes the reply, and replaces MainActivity.mProductInfo
     * when the JSON parses. When parsing yields null, the old product info and the text view are
     * left as they were. Start it with start(), never run(), because it performs network I/O.
     */
    public static class CheckCashTask extends Thread{
        public CheckCashTask(Context context, TextView txtView){
            mContext = context;
            this.txtView = txtView;

        }
        private Context mContext=null;
        private TextView txtView = null;
        @Override
        public void run() {
            Log.d(TAG, "CheckCashTask start");

            Map<String, String> formData = new HashMap<String, String>();
            // The "purchase" value is the bit mask from getPurchaseValue, sent as decimal text; it
            // is 0 when no purchase has been recorded.
            formData.put("purchase", Integer.toString(getPurchaseValue()));
            formData.put("subscribe", MainActivity.getPrefString(BKPREF_SUBSCRIBE_LAST));
            String strAuthInfo = BKURLTools.makeAuthInfo(mContext, formData);
            String strEncAuthinfo = BKTools.makeAuthString(mContext, strAuthInfo);

            // The encoded auth string is sent as the single authinfo form field. makeAuthResult
            // turns the raw reply into the JSON that parseJson expects.
            String strResultOrg = BKTools.requestURL("https://service.example/app/users/user_cash_info.php", "authinfo=" + strEncAuthinfo);
            String strResult = BKTools.makeAuthResult(strResultOrg);

            Log.d(TAG, "LOG : strEncAuthinfo made");
            Log.d(TAG, "LOG : strResultOrg:" + strResultOrg);
            Log.d(TAG, "LOG : strResult (decoded):" + strResult);

            BKProductInfo tempInfo = BKTools.parseJson(strResult, BKProductInfo.class);
            if(tempInfo != null) {
                synchronized (tempInfo) {
                    MainActivity.mProductInfo = tempInfo;
                }
                if(txtView != null){
                    // run() executes off the UI thread, so the text update is posted to the view's
                    // own thread.
                    txtView.post(new Runnable() {
                        @Override
                        public void run() {
                            // Fills the desc_mycash format string with the cash field of the
                            // product info just stored.
                            txtView.setText(String.format(mContext.getString(R.string.desc_mycash), MainActivity.mProductInfo.cash));
                        }
                    });
                }
            }
        }
    }

    /**
     * Background thread that reports package name, app version, device ID, method, recommender and
     * purchase info to the server in one GET URL. The first report ever also carries firstrun=1.
     */
    public static class NoticeAsyncTask2 extends Thread{
        Context mContext = null;
        String strMethod = "";
        String strPurchase= "";
        public NoticeAsyncTask2(Context context, String strMethod, String strPurchase){
            this.strMethod = strMethod;
            this.strPurchase = strPurchase;
            mContext = context;
            Log.d(TAG, "NoticeAsyncTask2 start");
        }

        @Override
        public void run() {
            if(mContext == null)
                return;
            // Fallback version sent when MainActivity.g_main is null or the package lookup throws.
            String strVersion = "0.0";
            try {
                if(MainActivity.g_main != null) {
                    PackageInfo info = mContext.getPackageManager().getPackageInfo(
                            MainActivity.g_main.getPackageName(), 0);
                    strVersion = info.versionName;
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            } catch (Exception e){
                e.printStackTrace();
            }

            try {
                // Any exception here, including a null MainActivity.g_main, is caught below, and
                // the request is then skipped.
                String server_url = String.format("http://service.example/app/main_ad_m2.html?pkg=%s&version=%s&uid=%s&method=%s&recommender=%s&purchase_info=%s",
                        BKTools.getPkgname(mContext), strVersion, MainActivity.g_main.getDeviceID(), strMethod, MainActivity.getPrefString(BKPREF_USERRECOMM), strPurchase);
                String strFirstRun = MainActivity.getPrefString(BKBillingActivity.BKPREF_FIRST_RUN);

                // An empty stored value marks the first report. Writing "ok" right after means
                // every later report omits the firstrun parameter.
                if (strFirstRun.length() < 1) {
                    server_url = server_url + "&firstrun=1";
                    MainActivity.setPrefString(BKBillingActivity.BKPREF_FIRST_RUN, "ok");
                }
                BKTools.requestURL(server_url);
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Inner thread, so it uses this activity for context, mParentHandler and bFirstTimeRunning. It
     * resolves device info, then sets the event list, banner flags, event-link preferences and
     * feature flags in that order, and finally signals MainActivity's handler.
     */
    public class CheckRegAsyncTask extends Thread{
        @Override
        public void run() {
            String strResult = "";
            String strResultOrg = "";
            // The server is queried only while CHECKED_DEVICE_INFO is false. A successful reply
            // below sets it, and so does the daily branch of onResume. When the query is skipped,
            // strResult stays empty and the cached JSON is used.
            if(!MainActivity.CHECKED_DEVICE_INFO) {
                Map<String, String> formData = new HashMap<String, String>();
                formData.put("push_token", MainActivity.getPrefString(BKPREF_FCM_TOKEN_STRING));
                formData.put("purchase", Integer.toString(getPurchaseValue()));
                String strAuthInfo = BKURLTools.makeAuthInfo(BKBillingActivity.this, formData);
                String strEncAuthinfo = BKTools.makeAuthString(BKBillingActivity.this.getBaseContext(), strAuthInfo);
                Log.d(TAG, "LOG : strEncAuthinfo made");
                strResultOrg = BKTools.requestURL("https://service.example/app/get_device_info3.php", "authinfo=" + strEncAuthinfo);
                strResult = BKTools.makeAuthResult(strResultOrg);
                Log.d(TAG, "LOG : strResultOrg:" + strResultOrg);
            }

            if(strResult.length() < 1){
                //인터넷에 붙지 못하면 기존에 저장된 상태정보를 읽어와 처리한다.
                strResult = MainActivity.getPrefString(ITEM_PURPOSE_CHK_STRING);
            } else {
                // A non-empty reply marks device info as checked and is cached, so later and
                // offline runs parse this same JSON.
                MainActivity.CHECKED_DEVICE_INFO = true;
                MainActivity.setPrefString(ITEM_PURPOSE_CHK_STRING, strResult);
            }
            // parseJson can give null, for example from an empty cache on a first offline run.
            // Every step below checks mDeviceInfo for null and then keeps the defaults.
            MainActivity.mDeviceInfo = BKTools.parseJson(strResult, BKDeviceInfo.class);

            // The event list is rebuilt on each run. It holds at most one entry, of type 2 and
            // rec_key 0, and only when eventitem_url is non-empty. uses_eventitem equal to "0"
            // empties it again even when a URL was given.
            MainActivity.mDataEventitem.clear();
            BKTools.BKMetaData dataEvent = new BKTools.BKMetaData();
            dataEvent.type = 2;
            dataEvent.rec_key = 0;
            // Defaults before server values apply: player banner off, list banner on. With null
            // device info these defaults remain.
            MainActivity.bShowPlayerBanner = false;
            MainActivity.bShowListBanner = true;
            if(MainActivity.mDeviceInfo != null) {
                if(MainActivity.mDeviceInfo.eventitem_main_title !=null && MainActivity.mDeviceInfo.eventitem_main_title.length()>0) {
                    dataEvent.strFolder = MainActivity.mDeviceInfo.eventitem_main_title;
                }
                if(MainActivity.mDeviceInfo.eventitem_sub_title !=null && MainActivity.mDeviceInfo.eventitem_sub_title.length()>0) {
                    dataEvent.strSubFolder = MainActivity.mDeviceInfo.eventitem_sub_title;
                }
                if(MainActivity.mDeviceInfo.eventitem_thumb !=null && MainActivity.mDeviceInfo.eventitem_thumb.length()>0) {
                    dataEvent.strThumb = MainActivity.mDeviceInfo.eventitem_thumb;
                }

                if(MainActivity.mDeviceInfo.eventitem_url !=null && MainActivity.mDeviceInfo.eventitem_url.length()>0) {
                    dataEvent.strFilename = MainActivity.mDeviceInfo.eventitem_url;
                    MainActivity.mDataEventitem.add(dataEvent);
                }
                if(MainActivity.mDeviceInfo.uses_eventitem !=null && MainActivity.mDeviceInfo.uses_eventitem.equals("0")) {
                    MainActivity.mDataEventitem.clear();
                }
                // Only an explicit 0 turns the player banner off. A null field or any other
                // number, for example 1, turns it on.
                if(MainActivity.mDeviceInfo.uses_video_banner !=null && MainActivity.mDeviceInfo.uses_video_banner == 0) {
                    MainActivity.bShowPlayerBanner = false;
                } else {
                    MainActivity.bShowPlayerBanner = true;
                }
            }

            // -1 means no hide time was ever stored. Math.abs makes a stored time up to 24 hours
            // in the future count as well; 1000*60*60*24 is 86,400,000 ms.
            long hideBannerDate = MainActivity.getPref(BKPREF_PLAYBANNER_HIDE_DATE, -1L);
            Log.d(TAG, "BKPREF_PLAYBANNER_HIDE_DATE :" + hideBannerDate + ", " +
                        System.currentTimeMillis() + ",  Diff:" + (System.currentTimeMillis() - hideBannerDate) +
                        ",  banner:" + (Math.abs(System.currentTimeMillis() - hideBannerDate) < 1000*60*60*24)
                        );
            if(hideBannerDate > 0 && Math.abs(System.currentTimeMillis() - hideBannerDate) < 1000*60*60*24) {
                MainActivity.bShowPlayerBanner = false;
                MainActivity.bShowListBanner = false;
            }

            boolean bEventLinkAvailble = false;
            // An event link counts as new only when uses_eventitem is present, uses_eventlink is
            // 1, and eventlink_id is non-empty and differs from the last-read ID. Missing URL or
            // link fields are stored as empty strings, so stale values from an earlier link are
            // overwritten.
            if(MainActivity.mDeviceInfo != null && MainActivity.mDeviceInfo.uses_eventitem != null
                    && MainActivity.mDeviceInfo.uses_eventlink != null && MainActivity.mDeviceInfo.uses_eventlink == 1){
                String strLinkReadLast = MainActivity.getPrefString(BKPREF_EVENT_LINK_LASTREAD);
                if(MainActivity.mDeviceInfo.eventlink_id!=null && MainActivity.mDeviceInfo.eventlink_id.length()>0
                        && !strLinkReadLast.equals(MainActivity.mDeviceInfo.eventlink_id)) {
                    MainActivity.setPrefString(BKPREF_EVENT_LINK_ID, MainActivity.mDeviceInfo.eventlink_id);

                    if(MainActivity.mDeviceInfo.eventlink_url == null || MainActivity.mDeviceInfo.eventlink_url.length()<1) {
                        MainActivity.setPrefString(BKPREF_EVENT_LINK_URL, "");
                    } else {
                        MainActivity.setPrefString(BKPREF_EVENT_LINK_URL, MainActivity.mDeviceInfo.eventlink_url);
                    }

                    if(MainActivity.mDeviceInfo.eventlink_link == null || MainActivity.mDeviceInfo.eventlink_link.length()<1) {
                        MainActivity.setPrefString(BKPREF_EVENT_LINK_LINK, "");
                    } else {
                        MainActivity.setPrefString(BKPREF_EVENT_LINK_LINK, MainActivity.mDeviceInfo.eventlink_link);
                    }

                    bEventLinkAvailble = true;
                }
            }

            // Posting to the handler runs popup_notice on the handler's thread rather than this
            // worker thread, and shows it on whichever activity is in the foreground at that
            // moment.
            if(bFirstTimeRunning) {
                if(bEventLinkAvailble == true && mParentHandler != null){
                    mParentHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            MainActivity.popup_notice(MainActivity.mForgroundActivity);
                        }
                    });
                }
                bFirstTimeRunning = false;
            }

            // Each feature whose expiry value passes BKTools.checkExpireDate gets its flag set to
            // 1. This method never sets a flag to 0; clearing happens only in onStart and
            // onResume.
            if(MainActivity.mDeviceInfo != null && MainActivity.mDeviceInfo.feature_info!=null){
                if(BKTools.checkExpireDate(MainActivity.mDeviceInfo.feature_info.no_banner_ad)){
                    setPurchaseReg(ITEM_PREG_BANNER, 1);
                }
                if(BKTools.checkExpireDate(MainActivity.mDeviceInfo.feature_info.protractor)){
                    setPurchaseReg(ITEM_PREG_DRAWPROTRACTOR, 1);
                }
                if(BKTools.checkExpireDate(MainActivity.mDeviceInfo.feature_info.text_effect)){
                    setPurchaseReg(ITEM_PREG_DRAWTEXT, 1);
                }
                if(BKTools.checkExpireDate(MainActivity.mDeviceInfo.feature_info.no_watermark)){
                    setPurchaseReg(ITEM_PREG_REMOVE_WATERMARK, 1);
                }
                if(BKTools.checkExpireDate(MainActivity.mDeviceInfo.feature_info.unlimited_rectime)){
                    setPurchaseReg(ITEM_PREG_REMOVE_RECTIMELIMIT, 1);
                }
                if(BKTools.checkExpireDate(MainActivity.mDeviceInfo.feature_info.fhd_record)){
                    setPurchaseReg(ITEM_PREG_RECFHD, 1);
                }
                if(BKTools.checkExpireDate(MainActivity.mDeviceInfo.feature_info.swing_trace)){
                    setPurchaseReg(ITEM_PREG_SWINGTRACER, 1);
                }
                if(BKTools.checkExpireDate(MainActivity.mDeviceInfo.feature_info.no_fileinfo_ad)){
                    setPurchaseReg(ITEM_PREG_NOFILEINFOAD, 1);
                }
                if(BKTools.checkExpireDate(MainActivity.mDeviceInfo.feature_info.no_reward_ad)){
                    setPurchaseReg(ITEM_PREG_REMOVE_REWARDADS, 1);
                }

                if(BKTools.checkExpireDate(MainActivity.mDeviceInfo.feature_info.download)){
                    setPurchaseReg(ITEM_PREG_USES_PRODOWNLOAD, 1);
                }
                if(BKTools.checkExpireDate(MainActivity.mDeviceInfo.feature_info.ghost_download)){
                    setPurchaseReg(ITEM_PREG_USES_GHOSTPRODOWNLOAD, 1);
                }
            }
            // Sent after every flag above is written, so the handler reads final values.
            if(MainActivity.g_main != null && MainActivity.g_main.mHandler != null) {
                MainActivity.g_main.mHandler.sendEmptyMessage(100);
            }
        }
    }

    /**
     * Product flags are cleared before the listener is installed and initBilling is called. Flags
     * set afterwards therefore come from onUpdateInfo or CheckRegAsyncTask, not from an earlier
     * session.
     */
    @Override
    protected void onStart() {
        super.onStart();

        for(String value:strRegProductArray) {
            MainActivity.setPurchaseReg(value, 0);
        }

        if(mBiltools==null) {
            mBiltools = new BKBillTool6();
        }
        // The listener captures this activity for context and replaces any listener a previous
        // activity installed.
        mBiltools.setListener(new BKBillTool6.OnPurchaseListener() {
            @Override
            public void onUpdateInfo(Purchase purchase) {
                // The server report runs on its own thread because it does network I/O. It records
                // the first SKU as the last subscription and sends the cash amount from findCash
                // (0 when the SKU is not listed), the product ID, the purchase token and the order
                // ID. A decoded reply with ret equal to 0 sends message 607 to MainActivity's
                // handler.
                new Thread(){
                    @Override
                    public void run() {
                        String strSKU = purchase.getSkus().get(0);
                        MainActivity.setPrefString(BKPREF_SUBSCRIBE_LAST, strSKU);
                        Log.d(TAG, "onPurchase  set BKPREF_SUBSCRIBE_LAST :" + purchase.getSkus());

                        Map<String, String> formData = new HashMap<String, String>();
                        String cash = String.valueOf(findCash(strSKU));
                        formData.put("cash", String.valueOf(findCash(strSKU)));
                        formData.put("product", strSKU);
                        formData.put("product_token", purchase.getPurchaseToken());
                        formData.put("product_id", purchase.getOrderId());
                        String strAuthInfo = BKURLTools.makeAuthInfo(BKBillingActivity.this, formData);
                        String strEncAuthinfo = BKTools.makeAuthString(BKBillingActivity.this, strAuthInfo);
                        Log.d(TAG, "LOG onPurchasesUpdated: strEncAuthinfo made");

                        String strResult = BKTools.requestURL("https://service.example/app/users/user_cash_update.php", "authinfo=" + strEncAuthinfo);
                        Log.d(TAG, "LOG onPurchasesUpdated: strResult :" + strResult);
                        BKProductInfo info = BKTools.parseJson(BKTools.makeAuthResult(strResult), BKProductInfo.class);
                        if(info!=null){
                            if(info.ret == 0) {
                                MainActivity.g_main.mHandler.sendEmptyMessage(607);
                            }
                        }
                    }
                }.start();

                // A subscription purchase first clears all four subscription flags, so only the
                // newest subscription reads as owned. For example, moving from the mania month
                // plan to the pro year plan clears all four, then sets only subscribepro_y to 1.
                for(String itemProduct:purchase.getProducts()){
                    if(itemProduct.equals(ITEM_PURPOSE_SUBSCRIBE_MANIA_MONTH) || itemProduct.equals(ITEM_PURPOSE_SUBSCRIBE_MANIA_YEAR) ||
                            itemProduct.equals(ITEM_PURPOSE_SUBSCRIBE_PRO_MONTH) || itemProduct.equals(ITEM_PURPOSE_SUBSCRIBE_PRO_YEAR)) {
                        // 초기화
                        setPurchaseReg(ITEM_PURPOSE_SUBSCRIBE_MANIA_MONTH, 0);
                        setPurchaseReg(ITEM_PURPOSE_SUBSCRIBE_MANIA_YEAR, 0);
                        setPurchaseReg(ITEM_PURPOSE_SUBSCRIBE_PRO_MONTH, 0);
                        setPurchaseReg(ITEM_PURPOSE_SUBSCRIBE_PRO_YEAR, 0);
                    }
                    setPurchaseReg(itemProduct, 1);
                    if(itemProduct.equals(ITEM_PURPOSE_POINT01)){

                    } else if(itemProduct.equals(ITEM_PURPOSE_POINT02)){

                    } else if(itemProduct.equals(ITEM_PURPOSE_POINT03)){

                    } else if(itemProduct.equals(ITEM_PURPOSE_POINT04)){

                    } else if(itemProduct.equals(ITEM_PURPOSE_BUY_LIFETIME)){

                    } else if(itemProduct.equals(ITEM_PURPOSE_SWINGTRACER)){

                    } else if(itemProduct.equals(ITEM_PURPOSE_POINT_REWARD)){

                    }

                    if(USING_ALWAY_CLEAR_PURPOSE) {
                    }
                }
                // Derived entitlements: any subscription or lifetime unlocks six features, and the
                // pro plans or lifetime also unlock swing trace, both download features and
                // reward-ad removal. For example, a mania year subscription alone sets six feature
                // flags, while pro month sets all ten.
                if(isPurchaseReg(ITEM_PURPOSE_SUBSCRIBE_MANIA_MONTH) || isPurchaseReg(ITEM_PURPOSE_SUBSCRIBE_MANIA_YEAR) ||
                        isPurchaseReg(ITEM_PURPOSE_SUBSCRIBE_PRO_MONTH) || isPurchaseReg(ITEM_PURPOSE_SUBSCRIBE_PRO_YEAR) ||
                        isPurchaseReg(ITEM_PURPOSE_BUY_LIFETIME)) {
                    setPurchaseReg(ITEM_PREG_BANNER, 1);
                    setPurchaseReg(ITEM_PREG_REMOVE_WATERMARK, 1);
                    setPurchaseReg(ITEM_PREG_RECFHD, 1);
                    setPurchaseReg(ITEM_PREG_REMOVE_RECTIMELIMIT, 1);
                    setPurchaseReg(ITEM_PREG_DRAWPROTRACTOR, 1);
                    setPurchaseReg(ITEM_PREG_DRAWTEXT, 1);

                    if(isPurchaseReg(ITEM_PURPOSE_SUBSCRIBE_PRO_MONTH) || isPurchaseReg(ITEM_PURPOSE_SUBSCRIBE_PRO_YEAR) ||
                            isPurchaseReg(ITEM_PURPOSE_BUY_LIFETIME)){
                        setPurchaseReg(ITEM_PREG_SWINGTRACER, 1);
                        setPurchaseReg(ITEM_PREG_USES_PRODOWNLOAD, 1);
                        setPurchaseReg(ITEM_PREG_USES_GHOSTPRODOWNLOAD, 1);
                        setPurchaseReg(ITEM_PREG_REMOVE_REWARDADS, 1);
                    }
                }
                // bit flags of the owned items
                int onoff_new_Version = (isPurchaseReg(ITEM_PURPOSE_NOADS) ? 1 : 0) |
                        (isPurchaseReg(ITEM_PURPOSE_NOADS) ? 2 : 0) |
                        (isPurchaseReg(ITEM_PURPOSE_DRAWPROTRACTOR) ? 4 : 0) |
                        (isPurchaseReg(ITEM_PURPOSE_DRAWTEXT) ? 8 : 0) |
                        (isPurchaseReg(ITEM_PURPOSE_SWINGTRACER) ? 16 : 0) |
                        (isPurchaseReg(ITEM_PURPOSE_SUBSCRIBE_MANIA_MONTH) ? 512 : 0) |
                        (isPurchaseReg(ITEM_PURPOSE_SUBSCRIBE_MANIA_YEAR) ? 1024 : 0) |
                        (isPurchaseReg(ITEM_PURPOSE_SUBSCRIBE_PRO_MONTH) ? 2048 : 0) |
                        (isPurchaseReg(ITEM_PURPOSE_SUBSCRIBE_PRO_YEAR) ? 4096 : 0) |
                        (isPurchaseReg(ITEM_PURPOSE_BUY_LIFETIME) ? 8192 : 0);
                // Example: owning no-ads and lifetime gives 1|2|8192 = 8195, and owning text
                // drawing and the mania year plan gives 8|1024 = 1032. No-ads always sets both of
                // the two lowest bits together.
                MainActivity.setPref(ITEM_LAST_PURCHASE_INFO, onoff_new_Version);
                Log.d(TAG, "onPurchasesUpdated  update PurchaseValue:" + onoff_new_Version);

                // The login check and the refresh message are sent only when MainActivity's
                // handler exists.
                if(MainActivity.g_main != null && MainActivity.g_main.mHandler != null) {
                    new BKLoginFragment.CheckLoginTask(getBaseContext(), null, null).start();
                    MainActivity.g_main.mHandler.sendEmptyMessage(100);
                }
            }

        });
        // Called after setListener so that purchase callbacks from the billing helper already have
        // a receiver.
        mBiltools.initBilling(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // setPurchaseReg and isPurchaseReg take their preferences from this field, so it must
        // point at a live activity before they run.
        MainActivity.mForgroundActivity = this;

        Date today = Calendar.getInstance().getTime();
        // The pattern gives day, abbreviated month and year in the default locale, so two resumes
        // on the same calendar day produce equal strings.
        SimpleDateFormat formatter = new SimpleDateFormat("ddMMMyyyy");
        String dateString = formatter.format(today);
        String strPrevDate = MainActivity.getPrefString(BKPREF_LAST_REGIST_DATE);

        // Same day and already checked: only MainActivity itself starts a login check. Otherwise
        // the day is recorded, every flag in both arrays is reset to 0, and the FCM token and
        // topic are refreshed.
        if(MainActivity.CHECKED_DEVICE_INFO && strPrevDate!=null && strPrevDate.length()>=1 && strPrevDate.equals(dateString)){
            if (this.getClass() == MainActivity.class) {
                new BKLoginFragment.CheckLoginTask(getBaseContext(), null, null).start();
            }
        } else {
            MainActivity.CHECKED_DEVICE_INFO = true;
            MainActivity.setPrefString(BKPREF_LAST_REGIST_DATE, dateString);

            for(String value:strRegProductArray) {
                setPurchaseReg(value, 0);
            }
            for (String key : strPurposeArray) {
                setPurchaseReg(key, 0);
            }

            Log.d(TAG, "COMM,FCM,  FCM TOKEN date:" + dateString);
            FirebaseMessaging firebaseMessengr = FirebaseMessaging.getInstance();
            try {
                // The token is stored only on success, but the login check runs either way, so it
                // uses the new token, a previous one, or none.
                firebaseMessengr.getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "COMM,FCM,  Fetching FCM registration token failed", task.getException());
                        } else {
                            // Get new FCM registration token
                            String token = task.getResult();
                            MainActivity.setPrefString(BKPREF_FCM_TOKEN_STRING, token);
                            Log.d(TAG, "COMM,FCM,  FCM TOKEN received");
                        }
                        new BKLoginFragment.CheckLoginTask(getBaseContext(), null, null).start();
                    }
                });
                // All three language topics are left before the current one is joined, so after a
                // language change the device stays subscribed to one topic only. Any exception,
                // such as a null MainActivity.g_main, is swallowed, and the subscription is then
                // skipped.
                firebaseMessengr.unsubscribeFromTopic("golf_notice_" + "ko");
                firebaseMessengr.unsubscribeFromTopic("golf_notice_" + "en");
                firebaseMessengr.unsubscribeFromTopic("golf_notice_" + "jp");
                String subTopic = "golf_notice_" + MainActivity.g_main.getString(R.string.lang_name);

                Log.d(TAG, "subscribeToTopic :" + subTopic);
                firebaseMessengr.subscribeToTopic(subTopic)
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                            }
                        });
            } catch (Exception e){
            }
        }
        Log.d(TAG, "BKBilling onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Delegates to MainActivity.g_main, so it requires g_main to be set; with a null g_main the
     * call throws.
     */
    public static boolean isCanUses(String productFeatureName) {
        if (MainActivity.g_main.isPurchaseReg(productFeatureName)) {
            return true;
        }

        return false;
    }

    /**
     * Stores the flag as an int: 1 means owned and 0 means reset. apply() writes to disk
     * asynchronously, but the in-memory value is visible at once. An empty key falls back to
     * BKPREF_REGIST. The call does nothing while MainActivity.g_main is null.
     */
    public static void setPurchaseReg(String strFeatureName, int isRegisted) {
        if(MainActivity.g_main == null)
            return;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.mForgroundActivity);
        SharedPreferences.Editor editor = prefs.edit();
        if(strFeatureName.length()<1)
            strFeatureName = BKPREF_REGIST;

        editor.putInt(strFeatureName, isRegisted);
        editor.apply();
    }

    /**
     * A missing key reads as 2 and a reset key as 0; only exactly 1 counts as owned. Returns false
     * while MainActivity.g_main is null. The override compares with ==, so it applies when the
     * caller passes the same String instance as ITEM_PURPOSE_SUBSCRIBE_PRO_MONTH and
     * BKCore.bSuperAccept is true.
     */
    public static boolean isPurchaseReg(String strFeatureName) {
        if(MainActivity.g_main == null)
            return false;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.mForgroundActivity);
        String tempString = strFeatureName;
        if(tempString.length()<1)
            tempString = BKPREF_REGIST;
        int value = prefs.getInt(tempString, 2);
        if(ITEM_PURPOSE_SUBSCRIBE_PRO_MONTH == strFeatureName &&
                BKCore.bSuperAccept == true) {
            return true;
        }
        return (value == 1) ;
    }

    /**
     * Returns 0 until the purchase listener has stored a mask.
     */
    public static int getPurchaseValue() {
        return MainActivity.getPref(ITEM_LAST_PURCHASE_INFO, 0);
    }

    /**
     * Confirmation dialog built on BKVideoActivity.pMain, showing the given image and title. Its
     * positive button opens popup_buysubscribe with MainActivity.mBiltools for the same purpose,
     * and any exception thrown on that path is swallowed.
     */
    static public void popup_buyitem(final String strItemPurpose, String title, int imgResID) {
        AlertDialog.Builder builder = new AlertDialog.Builder(BKVideoActivity.pMain);
        builder.setTitle(BKVideoActivity.pMain.getString(R.string.title_buycomplete));

        // Get the layout inflater
        LayoutInflater inflater = (LayoutInflater) BKVideoActivity.pMain.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View dialogview = inflater.inflate(R.layout.popup_buyitem, null);
        ImageView imgInfo = dialogview.findViewById(R.id.imageView);
        imgInfo.setImageResource(imgResID);

        TextView purpose = dialogview.findViewById(R.id.txtDescription);
        purpose.setText(title);
        builder.setView(dialogview);
        builder.setNegativeButton(BKVideoActivity.pMain.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
            }
        });
        builder.setPositiveButton(BKVideoActivity.pMain.getString(R.string.title_buycomplete), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                try {
                    if (BKVideoActivity.pMain != null && MainActivity.g_main != null) {
                        BKBillingActivity.popup_buysubscribe(
                                BKVideoActivity.pMain,
                                MainActivity.mBiltools,
                                strItemPurpose);
                    }
                } catch (Exception e){

                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Subscription dialog with three price sections. Sections 1 and 2 expand into a radio group
     * when selected, and section 3 buys the lifetime item immediately. Prices are read from
     * billtools.mSkuDetails, so they only appear after the billing helper has loaded SKU details.
     */
    static public void popup_buysubscribe(BKBillingActivity context, BKBillTool6 billtools, String strItemPurpose){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // Get the layout inflater
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View dialogview = inflater.inflate(R.layout.popup_buysubscribe, null);
        builder.setView(dialogview);
        AlertDialog alertDialog = builder.create();

        dialogview.findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        // Choosing section 1 hides the other sections and its own teaser, leaving only its
        // month/year radio group visible.
        dialogview.findViewById(R.id.btnselect_price1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogview.findViewById(R.id.layBuysub02).setVisibility(View.GONE);
                dialogview.findViewById(R.id.layBuysub03).setVisibility(View.GONE);
                dialogview.findViewById(R.id.btnselect_price1).setVisibility(View.GONE);
                dialogview.findViewById(R.id.layBuysubgroup1_pre).setVisibility(View.GONE);
                dialogview.findViewById(R.id.layBuysubgroup1).setVisibility(View.VISIBLE);
            }
        });
        dialogview.findViewById(R.id.btnselect_price2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogview.findViewById(R.id.layBuysub01).setVisibility(View.GONE);
                dialogview.findViewById(R.id.layBuysub03).setVisibility(View.GONE);
                dialogview.findViewById(R.id.btnselect_price2).setVisibility(View.GONE);
                dialogview.findViewById(R.id.layBuysubgroup2_pre).setVisibility(View.GONE);
                dialogview.findViewById(R.id.layBuysubgroup2).setVisibility(View.VISIBLE);
            }
        });
        dialogview.findViewById(R.id.btnselect_price3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "BKBill inapp : ");
                billtools.reqBilling("inapp", ITEM_PURPOSE_BUY_LIFETIME);
                alertDialog.dismiss();
            }
        });

        // With no radio button checked, the switch matches nothing, so no billing starts but the
        // dialog still closes.
        dialogview.findViewById(R.id.btnsubscribe1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RadioGroup radiogroup = dialogview.findViewById(R.id.chkPrice1);
                switch(radiogroup.getCheckedRadioButtonId()) {
                    case R.id.chkPrice11:
                        billtools.reqBilling("subs", ITEM_PURPOSE_SUBSCRIBE_MANIA_MONTH);
                        break;
                    case R.id.chkPrice12:
                        billtools.reqBilling("subs", ITEM_PURPOSE_SUBSCRIBE_MANIA_YEAR);
                        break;
                }
                alertDialog.dismiss();
            }
        });
        dialogview.findViewById(R.id.btnsubscribe2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RadioGroup radiogroup = dialogview.findViewById(R.id.chkPrice2);
                switch(radiogroup.getCheckedRadioButtonId()) {
                    case R.id.chkPrice21:
                        billtools.reqBilling("subs", ITEM_PURPOSE_SUBSCRIBE_PRO_MONTH);
                        break;
                    case R.id.chkPrice22:
                        billtools.reqBilling("subs", ITEM_PURPOSE_SUBSCRIBE_PRO_YEAR);
                        break;
                }
                alertDialog.dismiss();
            }
        });
        dialogview.findViewById(R.id.layBuysubgroup1).setVisibility(View.GONE);
        dialogview.findViewById(R.id.layBuysubgroup2).setVisibility(View.GONE);
        dialogview.findViewById(R.id.layBuysub02).setVisibility(View.VISIBLE);

        // For the swing-trace and download purposes the section-1 button is hidden, so the mania
        // plans cannot be expanded; those features are among the ones unlocked only by the pro
        // plans or lifetime.
        if(strItemPurpose.equals(ITEM_PURPOSE_SWINGTRACER) ||
            strItemPurpose.equals(ITEM_PURPOSE_DOWNLOAD)){
            dialogview.findViewById(R.id.btnselect_price1).setVisibility(View.GONE);
        }

        long priceMicrosSub1 = 0;
        long priceMicrosSub2 = 0;
        for(SkuDetails item:billtools.mSkuDetails){
            Log.d(TAG, " SkuDetails:" + item.getOriginalJson());

            if(item.getSku().equals(ITEM_PURPOSE_SUBSCRIBE_MANIA_MONTH)){
                priceMicrosSub1 = item.getPriceAmountMicros();
                final BKRadioButton btnOption = dialogview.findViewById(R.id.chkPrice11);
                btnOption.setTextColor(context.getColor(R.color.colorActionbarTitle),context.getColor(R.color.colorFocus));
                btnOption.setString("", item.getPrice(), context.getString(R.string.title_price_range1));
            } else if(item.getSku().equals(ITEM_PURPOSE_SUBSCRIBE_MANIA_YEAR)){
                final BKRadioButton btnOption = dialogview.findViewById(R.id.chkPrice12);
                btnOption.setTextColor(context.getColor(R.color.colorActionbarTitle),context.getColor(R.color.colorFocus));
                // Discount compared with twelve monthly payments, using the monthly price seen
                // earlier in the loop. For example, monthly 1,000,000 micros and yearly 9,600,000
                // give 9,600,000 / 12,000,000 = 0.8, and 100 - 80 shows "20% Off". The int cast
                // truncates, so 19.7 shows as 19.
                int nOffPrecent = (int) (100.f - (((float)item.getPriceAmountMicros() / (priceMicrosSub1*12)) *100.f));
                btnOption.setString(String.format("%d%% Off",nOffPrecent), item.getPrice(), context.getString(R.string.title_price_range2));

            } else if(item.getSku().equals(ITEM_PURPOSE_SUBSCRIBE_PRO_MONTH)){
                priceMicrosSub2 = item.getPriceAmountMicros();
                final BKRadioButton btnOption = dialogview.findViewById(R.id.chkPrice21);
                btnOption.setTextColor(context.getColor(R.color.colorActionbarTitle),context.getColor(R.color.colorFocus));
                btnOption.setString("", item.getPrice(), context.getString(R.string.title_price_range1));
            } else if(item.getSku().equals(ITEM_PURPOSE_SUBSCRIBE_PRO_YEAR)){
                final BKRadioButton btnOption = dialogview.findViewById(R.id.chkPrice22);
                btnOption.setTextColor(context.getColor(R.color.colorActionbarTitle),context.getColor(R.color.colorFocus));
                int nOffPrecent = (int) (100.f - (((float)item.getPriceAmountMicros() / (priceMicrosSub2*12)) *100.f));
                btnOption.setString(String.format("%d%% Off",nOffPrecent), item.getPrice(), context.getString(R.string.title_price_range2));

            }
        }

        // An owner of the lifetime item does not need the lifetime purchase section.
        if(isPurchaseReg(ITEM_PURPOSE_BUY_LIFETIME)){
            dialogview.findViewById(R.id.layBuysub03).setVisibility(View.GONE);
        }
        dialogview.findViewById(R.id.layBuysub03).setVisibility(View.GONE);

        alertDialog.show();

    }

    /**
     * Point-purchase dialog. Its two radio groups act as one: checking a button in one group
     * clears the other. It is shown only when MainActivity.mProductInfo and its cashproduct list
     * are set, for example after CheckCashTask has run.
     */
    static public void popup_buyitem(Context context, BKBillTool6 billtools){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // Get the layout inflater
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View dialogview = inflater.inflate(R.layout.popup_buypointitems, null);
        builder.setView(dialogview);
        AlertDialog alertDialog = builder.create();

        dialogview.findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        // Both groups can hold a check at the same time, so a click in one clears the other.
        View.OnClickListener mClickList = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RadioGroup radiogroup = dialogview.findViewById(R.id.chkPrice1);
                RadioGroup radiogroup2 = dialogview.findViewById(R.id.chkPrice2);

                Log.d(TAG, "onClick  :" + v.getId());
                switch (v.getId()) {
                    case R.id.chkPrice11:
                    case R.id.chkPrice12:
                        radiogroup2.clearCheck();
                        break;
                    case R.id.chkPrice13:
                    case R.id.chkPrice14:
                        radiogroup.clearCheck();
                        break;
                }
            }
        };
        dialogview.findViewById(R.id.chkPrice11).setOnClickListener(mClickList);
        dialogview.findViewById(R.id.chkPrice12).setOnClickListener(mClickList);
        dialogview.findViewById(R.id.chkPrice13).setOnClickListener(mClickList);
        dialogview.findViewById(R.id.chkPrice14).setOnClickListener(mClickList);
        Button btnCharge = dialogview.findViewById(R.id.btnFreeCash);
        // Adds the underline flag while keeping the button's existing paint flags.
        btnCharge.setPaintFlags(btnCharge.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        dialogview.findViewById(R.id.btnFreeCash).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(MainActivity.mProductInfo == null || MainActivity.mProductInfo.chargecash_url == null)
                    return;

                MainActivity.g_main.mHandler.sendMessage(Message.obtain(MainActivity.g_main.mHandler, 603, 0,0,"shortcut://99,"+MainActivity.mProductInfo.chargecash_url));
            }
        });

        dialogview.findViewById(R.id.btnsubscribe1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RadioGroup radiogroup = dialogview.findViewById(R.id.chkPrice1);
                RadioGroup radiogroup2 = dialogview.findViewById(R.id.chkPrice2);

                int nOptionID = -1;
                // getCheckedRadioButtonId returns -1 when nothing is checked, so group 1 wins when
                // it has a check. Otherwise group 2's ID is used, which may itself be -1, and then
                // nothing is billed.
                if(radiogroup.getCheckedRadioButtonId() > 0) {
                    nOptionID = radiogroup.getCheckedRadioButtonId();
                } else {
                    nOptionID = radiogroup2.getCheckedRadioButtonId();
                }
                switch(nOptionID) {
                    case R.id.chkPrice11:
                        billtools.reqBilling("inapp", ITEM_PURPOSE_POINT01);
                        break;
                    case R.id.chkPrice12:
                        billtools.reqBilling("inapp", ITEM_PURPOSE_POINT02);
                        break;
                    case R.id.chkPrice13:
                        billtools.reqBilling("inapp", ITEM_PURPOSE_POINT03);
                        break;
                    case R.id.chkPrice14:
                        billtools.reqBilling("inapp", ITEM_PURPOSE_POINT04);
                        break;
                }
                alertDialog.dismiss();
            }
        });
        if(
                MainActivity.mProductInfo == null || MainActivity.mProductInfo.chargecash_url==null || MainActivity.mProductInfo.chargecash_url.length()<1
        ){
            dialogview.findViewById(R.id.btnFreeCash).setVisibility(View.GONE);
        }

        if(MainActivity.mProductInfo!=null && MainActivity.mProductInfo.cashproduct != null) {
            for (BKProductInfo.BKCashProductItem item : MainActivity.mProductInfo.cashproduct) {
                Log.d(TAG, " BKCashProductItem :" + item.name + ", " + item.cash);
            }

            for (SkuDetails item : billtools.mSkuDetails) {
                Log.d(TAG, " SkuDetails : " + item.getSku());

                if (item.getSku().equals(ITEM_PURPOSE_POINT01)) {
                    Log.d(TAG, " >> found SkuDetails : " + item.getSku());
                    final BKRadioButton btnOption = dialogview.findViewById(R.id.chkPrice11);
                    btnOption.setTextColor(context.getColor(R.color.colorActionbarTitle), context.getColor(R.color.colorFocus));
                    // The label shows the store price and the cash amount from findCash, which is
                    // 0 when the product is not in the server list.
                    btnOption.setString("", item.getPrice(), findCash(ITEM_PURPOSE_POINT01) + " " + context.getString(R.string.cash));
                } else if (item.getSku().equals(ITEM_PURPOSE_POINT02)) {
                    final BKRadioButton btnOption = dialogview.findViewById(R.id.chkPrice12);
                    btnOption.setTextColor(context.getColor(R.color.colorActionbarTitle), context.getColor(R.color.colorFocus));
                    btnOption.setString("", item.getPrice(), findCash(ITEM_PURPOSE_POINT02) + " " + context.getString(R.string.cash));

                    btnOption.setString("", item.getPrice(), findCash(ITEM_PURPOSE_POINT02) + " " + context.getString(R.string.cash));
                } else if (item.getSku().equals(ITEM_PURPOSE_POINT03)) {
                    final BKRadioButton btnOption = dialogview.findViewById(R.id.chkPrice13);
                    btnOption.setTextColor(context.getColor(R.color.colorActionbarTitle), context.getColor(R.color.colorFocus));
                    btnOption.setString("", item.getPrice(), findCash(ITEM_PURPOSE_POINT03) + " " + context.getString(R.string.cash));
                } else if (item.getSku().equals(ITEM_PURPOSE_POINT04)) {
                    final BKRadioButton btnOption = dialogview.findViewById(R.id.chkPrice14);
                    btnOption.setTextColor(context.getColor(R.color.colorActionbarTitle), context.getColor(R.color.colorFocus));
                    btnOption.setString("", item.getPrice(), findCash(ITEM_PURPOSE_POINT04) + " " + context.getString(R.string.cash));
                }
            }
            // Show is inside the product-info branch, so without server product info the dialog is
            // built but never displayed.
            alertDialog.show();
        }
    }


    /**
     * Linear search by product name that returns the cash of the first match. For example, with an
     * entry named buypoint2 worth 500, findCash("buypoint2") returns 500. Returns 0 when product
     * info, its list or a matching entry is missing.
     */
    static public int findCash(String strItem){
        if(MainActivity.mProductInfo!=null && MainActivity.mProductInfo.cashproduct != null) {
            for (BKProductInfo.BKCashProductItem item : MainActivity.mProductInfo.cashproduct) {
                if(item.name.equals(strItem)){
                    return item.cash;
                }
            }
        }

        return 0;
    }

    static public void CancPrice(String strPID, String Price){
    }

    /**
     * If the never-show preference is non-zero, the player starts at once. Otherwise a dialog
     * offers pose setup: Close does nothing, No and Never Show start the player (Never Show also
     * saves the preference), and OK queues pose jobs and runs them. Every button dismisses the
     * dialog.
     */
    static public void popup_poseSetting(Context context, String strFilename1, String strFilename2){
        int bNeverShow = MainActivity.getPref(BKPREF_NEVERSHOW_POSESETTING, 0);
        if(bNeverShow != 0) {
            BKVideoBaseActivity.StartPlayer(context, strFilename1, strFilename2, false);
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // Get the layout inflater
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View dialogview = inflater.inflate(R.layout.popup_posesetting, null);
        builder.setView(dialogview);

        // Two non-empty filenames select notice_noposeinfo2; every other case ends with
        // notice_noposeinfo3.
        String strDesc = context.getString(R.string.notice_noposeinfo3);
        if(strFilename1!=null&&strFilename1.length()>0 && strFilename2!=null&&strFilename2.length()>0) {
            strDesc = context.getString(R.string.notice_noposeinfo2);
        } else if(strFilename1!=null&&strFilename1.length()>0) {
            strDesc = context.getString(R.string.notice_noposeinfo3);
        }
        TextView txtDesc = dialogview.findViewById(R.id.txtPriceDesc1);
        txtDesc.setText(strDesc);

        AlertDialog alertDialog = builder.create();

        View.OnClickListener mClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()){
                    case R.id.btnClose:
                        break;
                    case R.id.btnNeverShow:
                        MainActivity.setPref(BKPREF_NEVERSHOW_POSESETTING, 1);
                        BKVideoBaseActivity.StartPlayer(context, strFilename1, strFilename2, false);
                        break;
                    case R.id.btnNo:
                        BKVideoBaseActivity.StartPlayer(context, strFilename1, strFilename2, false);
                        break;
                    case R.id.btnOK:

                        // The shared job list is cleared so that only this request's jobs run. A
                        // type 1 job is queued for each file that has no pose set yet, then a type
                        // 0 job with the file or files. For example, two files where only the
                        // second lacks a pose gives [type 1 for file 2, type 0 for files 1 and 2].
                        MainActivity.g_main.mJobList.clear();
                        if(strFilename1!=null&&strFilename1.length()>0 && strFilename2!=null&&strFilename2.length()>0) {
                            MainActivity.sRunProces procItem = new MainActivity.sRunProces();
                            if(strFilename1!=null && strFilename1.length()>0 && !BKFileFinderAdaptor.isPoseSetted(strFilename1)) {
                                procItem.type = 1;
                                procItem.strFilename1 = strFilename1;
                                procItem.strFilename2 = "";
                                MainActivity.g_main.mJobList.add(procItem);
                            }
                            if(strFilename2!=null && strFilename2.length()>0 && !BKFileFinderAdaptor.isPoseSetted(strFilename2)) {
                                procItem = new MainActivity.sRunProces();
                                procItem.type = 1;
                                procItem.strFilename1 = strFilename2;
                                procItem.strFilename2 = "";
                                MainActivity.g_main.mJobList.add(procItem);
                            }

                            procItem = new MainActivity.sRunProces();
                            procItem.type = 0;
                            procItem.strFilename1 = strFilename1;
                            procItem.strFilename2 = strFilename2;
                            MainActivity.g_main.mJobList.add(procItem);
                        } else if(strFilename1!=null&&strFilename1.length()>0) {
                            MainActivity.sRunProces procItem = new MainActivity.sRunProces();
                            if(strFilename1!=null && strFilename1.length()>0 && !BKFileFinderAdaptor.isPoseSetted(strFilename1)) {
                                procItem.type = 1;
                                procItem.strFilename1 = strFilename1;
                                procItem.strFilename2 = "";
                                MainActivity.g_main.mJobList.add(procItem);
                            }
                            procItem = new MainActivity.sRunProces();
                            procItem.type = 0;
                            procItem.strFilename1 = strFilename1;
                            procItem.strFilename2 = "";
                            MainActivity.g_main.mJobList.add(procItem);
                        }
                        MainActivity.g_main.runProcess();
                        break;
                }

                alertDialog.dismiss();
            }
        };
        dialogview.findViewById(R.id.btnClose).setOnClickListener(mClickListener);
        dialogview.findViewById(R.id.btnNo).setOnClickListener(mClickListener);
        dialogview.findViewById(R.id.btnOK).setOnClickListener(mClickListener);
        dialogview.findViewById(R.id.btnNeverShow).setOnClickListener(mClickListener);
        alertDialog.show();
    }

}
