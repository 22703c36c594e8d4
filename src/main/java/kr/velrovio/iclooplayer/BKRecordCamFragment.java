/*
 * Runs the camera screen: it builds the views, creates a BKCamera bound to the TextureView, and
 * asks for any missing permissions. Preview starts from onResume, the permission result or the
 * surface callback, whichever finds the surface available. REC reopens the camera in record mode,
 * and STOP, onPause or BKCamera's onRecordStopped callback end the recording through
 * recordingStopped. bRecording is the shared flag that keeps these paths from acting on a
 * recording twice. The static nCamTimerEnd is cycled by the timer button and survives the
 * fragment.
 */
package kr.velrovio.iclooplayer;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.os.Bundle;
import android.util.Log;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.function.IntConsumer;

/** The camera screen: preview, REC/STOP, the stop countdown (nCamTimerEnd) and Back. */
public class BKRecordCamFragment extends Fragment implements View.OnClickListener, TextureView.SurfaceTextureListener {

    static final String TAG = "BKRecordCamFragment";
    private static final int REQUEST_CAM_PERMISSIONS = 1;
    /**
     * Every missing permission here is requested on creation, but recording only checks CAMERA and
     * RECORD_AUDIO.
     */
    private static final String[] CAM_PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };
    /**
     * The timer button cycles through these in order and wraps from 30 back to 0.
     */
    private static final int[] TIMER_STEPS = {0, 5, 10, 30};

    /** Seconds after which a recording stops by itself; 0 = off. */
    public static int nCamTimerEnd = 0;

    /**
     * Orders sizes by pixel area. The products are taken in long, and signum turns the difference
     * into -1, 0 or 1, so large sizes cannot overflow an int. For example, 1920x1080 against
     * 1280x720 gives 2073600 - 921600 > 0, which returns 1.
     */
    public static class CompareSizesByArea implements Comparator<Size> {
        @Override
        public int compare(Size lhs, Size rhs) {
            return Long.signum((long) lhs.getWidth() * lhs.getHeight() - (long) rhs.getWidth() * rhs.getHeight());
        }
    }

    BKCamera mCamera;
    BKRecordcamTextureView mTextureView;
    TextView mTvStatus;
    Button mBtnRecord, mBtnTimer;
    /**
     * True from startRecording until recordingStopped; the camera callbacks and the surface
     * callback check it.
     */
    boolean bRecording = false;
    /**
     * Index into the system camera id list; nothing in this class changes it from 0.
     */
    int nCamIndex = 0;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_recordcam, container, false);
        mTextureView = root.findViewById(R.id.camTextureView);
        mTvStatus = root.findViewById(R.id.tvCamStatus);
        mBtnRecord = root.findViewById(R.id.btnRecord);
        mBtnTimer = root.findViewById(R.id.btnCamTimer);
        mBtnRecord.setOnClickListener(this);
        mBtnTimer.setOnClickListener(this);
        root.findViewById(R.id.btnCamBack).setOnClickListener(this);
        updateTimerText();

        mCamera = new BKCamera();
        mCamera.initCamera(getContext(), mTextureView);
        // The callback does nothing once bRecording is cleared. It reopens the preview only if the
        // fragment is still resumed.
        mCamera.onRecordStopped = new Runnable() {
            @Override
            public void run() {
                if (bRecording) recordingStopped(isResumed());
            }
        };
        // sec is shown as minutes and seconds, so 125 gives 2 and 5.
        mCamera.onRecTime = new IntConsumer() {
            @Override
            public void accept(int sec) {
                if (bRecording) mTvStatus.setText(getString(R.string.cam_status_rec, sec / 60, sec % 60));
            }
        };
        mTextureView.setSurfaceTextureListener(this);

        ArrayList<String> missing = new ArrayList<>();
        for (String p : CAM_PERMISSIONS) {
            if (!hasPermission(p)) missing.add(p);
        }
        // All missing permissions go in one request, and onRequestPermissionsResult retries the
        // preview.
        if (!missing.isEmpty()) requestPermissions(missing.toArray(new String[0]), REQUEST_CAM_PERMISSIONS);
        return root;
    }

    boolean hasPermission(String permission) {
        Context context = getContext();
        return context != null && ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The grant results are not read; startPreview checks CAMERA again and shows the
        // no-permission status if it is still denied.
        if (requestCode == REQUEST_CAM_PERMISSIONS && isResumed() && !bRecording) startPreview();
    }

    @Override
    public void onResume() {
        super.onResume();
        // If the surface is not ready yet, onSurfaceTextureAvailable starts the preview later.
        if (mTextureView.isAvailable()) startPreview();
    }

    @Override
    public void onPause() {
        mCamera.closeCamera();
        // false because the fragment is pausing, so no preview is reopened.
        if (bRecording) recordingStopped(false);
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        mCamera.closeCamera();
        // Cleared so the camera can no longer call back into this fragment after its views are
        // destroyed.
        mCamera.onRecordStopped = null;
        super.onDestroyView();
    }

    /** The device has the camera at nCamIndex (BKCamera.openCamera opens nothing otherwise). */
    boolean hasCamera() {
        try {
            // True when the id list is longer than nCamIndex; an access error counts as no camera.
            return ((CameraManager) requireContext().getSystemService(Context.CAMERA_SERVICE)).getCameraIdList().length > nCamIndex;
        } catch (CameraAccessException e) {
            return false;
        }
    }

    void startPreview() {
        if (mCamera == null || !mTextureView.isAvailable()) return;
        if (!hasPermission(Manifest.permission.CAMERA)) {
            mTvStatus.setText(R.string.cam_status_noperm);
            return;
        }
        if (!hasCamera()) {
            mTvStatus.setText(R.string.cam_status_nocamera);
            return;
        }
        Log.d(TAG, "startPreview");
        // The last argument false opens for preview; startRecording passes true.
        mCamera.openCamera(mTextureView.getWidth(), mTextureView.getHeight(), nCamIndex, false);
        mTvStatus.setText(R.string.cam_status_preview);
    }

    void startRecording() {
        if (!mTextureView.isAvailable()) return;
        if (!hasPermission(Manifest.permission.CAMERA) || !hasPermission(Manifest.permission.RECORD_AUDIO)) {
            mTvStatus.setText(R.string.cam_status_noperm);
            requestPermissions(CAM_PERMISSIONS, REQUEST_CAM_PERMISSIONS);
            return;
        }
        if (!hasCamera()) {
            mTvStatus.setText(R.string.cam_status_nocamera);
            return;
        }
        Log.d(TAG, "startRecording, timer " + nCamTimerEnd);
        // The display rotation is stored before opening, so the camera has it when recording
        // starts.
        mCamera.mOrientation = requireActivity().getWindowManager().getDefaultDisplay().getRotation();
        mCamera.openCamera(mTextureView.getWidth(), mTextureView.getHeight(), nCamIndex, true);
        bRecording = true;
        mBtnRecord.setText(R.string.cam_stop);
    }

    /** The camera is already closed (file scanned): update the screen and the list. */
    void recordingStopped(boolean bShowPreview) {
        Log.d(TAG, "recordingStopped");
        bRecording = false;
        // Sent before the view check, so the main handler hears of the finished recording even
        // after the view is gone.
        if (MainActivity.g_main != null) MainActivity.g_main.mHandler.sendEmptyMessage(199);
        // Without a view the buttons and status below belong to no screen.
        if (getView() == null) return;
        mBtnRecord.setText(R.string.cam_rec);
        if (bShowPreview) startPreview();
        // Set after startPreview, so the saved status replaces the preview status it wrote.
        mTvStatus.setText(R.string.cam_status_saved);
    }

    void updateTimerText() {
        if (nCamTimerEnd > 0) mBtnTimer.setText(getString(R.string.cam_timer_sec, nCamTimerEnd));
        else mBtnTimer.setText(R.string.cam_timer_off);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnRecord) {
            if (bRecording) {
                // The camera is closed first, matching recordingStopped's precondition.
                mCamera.closeCamera();
                recordingStopped(true);
            } else {
                startRecording();
            }
        } else if (id == R.id.btnCamTimer) {
            int next = 0;
            // A match picks the following step, so 10 gives 30 and 30 gives 0. An unlisted value
            // leaves next at 0.
            for (int i = 0; i < TIMER_STEPS.length; i++) {
                if (TIMER_STEPS[i] == nCamTimerEnd) next = TIMER_STEPS[(i + 1) % TIMER_STEPS.length];
            }
            nCamTimerEnd = next;
            updateTimerText();
        } else if (id == R.id.btnCamBack) {
            getParentFragmentManager().popBackStack();
        }
    }

    @Override
    public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surface, int width, int height) {
        // Covers a surface that appears after onResume, which only starts the preview when the
        // surface was already available.
        if (isResumed() && !bRecording) startPreview();
    }

    @Override
    public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surface) {
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surface) {
    }
}
