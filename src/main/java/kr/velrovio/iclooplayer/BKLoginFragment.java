package kr.velrovio.iclooplayer;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import kr.velrovio.billing.BKBillingActivity;
import kr.velrovio.tools.BKTools;
import kr.velrovio.tools.BKURLTools;

// Holds the login check; the login screen itself is not part of this app.
public class BKLoginFragment {
    static final String TAG = "BKLoginFragment";

    // The login check's answer.
    static class LoginResult {
        Integer ret;
        String user_name;
        String user_email;
        int user_ispro;
    }

    // Sends the saved user, the push token and the purchase value to the login check and stores
    // the user fields it answers. Every caller passes null for handler and txtView.
    public static class CheckLoginTask extends Thread {
        private final Context mContext;

        public CheckLoginTask(Context context, Handler handler, TextView txtView) {
            mContext = context;
        }

        @Override
        public void run() {
            Map<String, String> formData = new HashMap<String, String>();
            formData.put("user_id", MainActivity.getPrefString(BKBillingActivity.BKPREF_USERID));
            formData.put("user_id_type", MainActivity.getPrefString(BKBillingActivity.BKPREF_USERID_TYPE));
            formData.put("push_token", MainActivity.getPrefString(BKBillingActivity.BKPREF_FCM_TOKEN_STRING));
            formData.put("purchase", Integer.toString(BKBillingActivity.getPurchaseValue()));
            String strEncAuthinfo = BKTools.makeAuthString(mContext, BKURLTools.makeAuthInfo(mContext, formData));

            String strResultOrg = BKTools.requestURL("https://service.example/app/users/user_login_check.php", "authinfo=" + strEncAuthinfo);
            LoginResult result = BKTools.parseJson(BKTools.makeAuthResult(strResultOrg), LoginResult.class);
            int ret = (result == null || result.ret == null) ? -1 : result.ret;
            Log.d(TAG, "CheckLoginTask ret :" + ret);

            if (ret == 0) {
                MainActivity.setPrefString(BKBillingActivity.BKPREF_USERNAME, result.user_name == null ? "" : result.user_name);
                MainActivity.setPrefString(BKBillingActivity.BKPREF_USEREMAIL, result.user_email == null ? "" : result.user_email);
                MainActivity.setPref(BKBillingActivity.BKPREF_USERISPRO, result.user_ispro);
            }
        }
    }
}
