package kr.velrovio.iclooplayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import kr.velrovio.billing.BKBillingActivity;
import kr.velrovio.core.BKVideoSurface;

// 플레이어 화면의 공통 부분: 현재 플레이어(pMain), 핸들러, 그리기 레이어, 비디오 표면.
public class BKVideoBaseActivity extends BKBillingActivity {
    public static final String TAG = "BKVideoBaseActivity";
    public static final String EXTRA_FILE1 = "file1";
    public static final String EXTRA_FILE2 = "file2";

    public static BKVideoBaseActivity pMain = null;     // 열려 있는 플레이어

    public Handler mHandler;
    public BKDrawView mDrawLayerView;
    public BKVideoSurface mVSurface;

    /**
     * Opens the player for file1, or file1 compared with file2 when file2 is not
     * empty. The last argument is not used.
     */
    public static void StartPlayer(Context context, String strFilename1, String strFilename2, boolean bOption) {
        Log.d(TAG, "StartPlayer " + strFilename1 + ", " + strFilename2);
        Intent intent = new Intent(context, BKVideoActivity.class);
        intent.putExtra(EXTRA_FILE1, strFilename1);
        intent.putExtra(EXTRA_FILE2, strFilename2);
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pMain = this;
    }

    @Override
    protected void onDestroy() {
        if (pMain == this) pMain = null;
        super.onDestroy();
    }
}
