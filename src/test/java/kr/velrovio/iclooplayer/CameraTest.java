package kr.velrovio.iclooplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaCodec;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Range;
import android.view.Surface;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Semaphore;

/** The camera recorder, opened from the file list's "New recording" tile. */
@Config(shadows = CameraTest.ShadowPersistentSurface.class)
public class CameraTest extends AppTestBase {

    /** Robolectric lacks MediaCodec's native persistent input surface (it returns null): hand out an empty one. */
    @Implements(MediaCodec.class)
    public static class ShadowPersistentSurface extends ShadowMediaCodec {
        @Implementation
        protected static Surface createPersistentInputSurface() throws Exception {
            return (Surface) ReflectionHelpers.callConstructor(Class.forName("android.media.MediaCodec$PersistentSurface"));
        }
    }

    private MainActivity main;

    /** Starts the app, taps "New recording" and gives the preview its surface, as the window would. */
    private BKRecordCamFragment openRecorder(boolean withCamera) {
        BKRecordCamFragment.nCamTimerEnd = 0;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (withCamera) addCamera();
        main = startMain();
        layout();
        RecyclerView list = main.findViewById(R.id.listview);
        View tile = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.txtBigfileName);
            if (name.getText().toString().equals(main.getString(R.string.tools_new_recording))) tile = list.getChildAt(i);
        }
        assertNotNull("New recording tile", tile);
        tile.performClick();
        idle();
        layout();
        BKRecordCamFragment cam = (BKRecordCamFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        if (withCamera) { // the camera thread is slow: the preview's open stays pending until the main thread waits for it
            // BKCamera's REC timer sets the status every 10 ms: frames must not advance the clock by themselves, or idle() never ends.
            ShadowChoreographer.setPaused(true);
            Semaphore lock = (Semaphore) field(cam, "mCameraOpenCloseLock");
            long end = System.currentTimeMillis() + 10000;
            camThread(cam).post(() -> { while (!lock.hasQueuedThreads() && System.currentTimeMillis() < end) Thread.yield(); });
        }
        SurfaceTexture st = new SurfaceTexture(false);
        cam.mTextureView.setSurfaceTexture(st);
        cam.mTextureView.getSurfaceTextureListener().onSurfaceTextureAvailable(st, 720, 1280);
        return cam;
    }

    private void layout() {
        View root = content(main);
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
    }

    private static void addCamera() {
        CameraCharacteristics cc = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics s = shadowOf(cc);
        s.set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_BACK);
        s.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[]{0});
        s.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, new Range[]{new Range<>(15, 30), new Range<>(30, 30)});
        int impl = 0x22; // HAL_PIXEL_FORMAT_IMPLEMENTATION_DEFINED: MediaRecorder and SurfaceTexture outputs
        StreamConfiguration[] sizes = {new StreamConfiguration(impl, 1920, 1080, false), new StreamConfiguration(impl, 1280, 720, false)};
        StreamConfigurationDuration[] none = new StreamConfigurationDuration[0];
        s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, new StreamConfigurationMap(sizes, none, none,
                null, null, null, null, null, null, null, null, null, null, null, null, null, null, false));
        CameraManager cm = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CAMERA_SERVICE);
        shadowOf(cm).addCamera("0", cc);
    }

    private static Object field(BKRecordCamFragment cam, String name) {
        return ReflectionHelpers.getField(cam.mCamera, name);
    }

    private static Handler camThread(BKRecordCamFragment cam) {
        return (Handler) field(cam, "mBackgroundHandler");
    }

    /** Lets the camera thread finish its opens and sessions, then the main looper. */
    private static void camIdle(BKRecordCamFragment cam) {
        shadowOf(camThread(cam).getLooper()).idle();
        idle();
    }

    /** REC (even before the preview's camera has opened) records into a new DCIM file; STOP and the countdown stop it and scan it; the preview returns. */
    @Test
    public void recordsAndStopsByButtonAndByCountdown() {
        BKRecordCamFragment cam = openRecorder(true);
        TextView status = cam.getView().findViewById(R.id.tvCamStatus);
        TextView rec = cam.getView().findViewById(R.id.btnRecord);
        assertEquals("Preview", status.getText().toString());
        assertNull(field(cam, "mCameraDevice"));

        // REC while the open is pending: the main thread waits for the open, not forever, and the recording starts.
        ShadowMediaRecorder sr = record(cam);
        File out = new File(sr.getOutputPath());
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), out.getParentFile());
        assertTrue(out.getName(), out.getName().matches("\\d{8}_\\d{6}\\.mp4"));
        assertEquals("STOP", rec.getText().toString());

        click(cam.getView(), R.id.btnRecord);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, sr.getState());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(out.getPath()));
        assertEquals("REC", rec.getText().toString());
        assertEquals("Recording saved", status.getText().toString());
        camIdle(cam);
        assertNotNull(field(cam, "mCameraDevice"));
        assertNull(field(cam, "mMediaRecorder"));

        // Countdown Off -> 5 s: REC stops by itself after 5 s and is scanned.
        click(cam.getView(), R.id.btnCamTimer);
        assertEquals("Timer: 5 s", ((TextView) cam.getView().findViewById(R.id.btnCamTimer)).getText().toString());
        ShadowMediaScannerConnection.reset();
        ShadowMediaRecorder r2 = record(cam);
        idleFor(4900);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, r2.getState());
        assertEquals("REC 00:04", status.getText().toString());   // BKCamera's recording timer, in whole seconds
        idleFor(200);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, r2.getState());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(r2.getOutputPath()));
        assertEquals("REC", rec.getText().toString());
        camIdle(cam);
        assertNotNull(field(cam, "mCameraDevice"));

        // A countdown of a recording stopped by hand must not cut the next recording short.
        record(cam);
        idleFor(3000);
        click(cam.getView(), R.id.btnRecord);
        ShadowMediaRecorder r3 = record(cam);
        idleFor(4000);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, r3.getState());
        idleFor(1100);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, r3.getState());
    }

    private static ShadowMediaRecorder record(BKRecordCamFragment cam) {
        click(cam.getView(), R.id.btnRecord);
        camIdle(cam);
        ShadowMediaRecorder r = shadowOf((MediaRecorder) field(cam, "mMediaRecorder"));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, r.getState());
        return r;
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** With no camera the screen opens and says so, REC records nothing, and Back leaves to the list without blocking. */
    @Test
    public void noCameraOpensAndLeaves() {
        BKRecordCamFragment cam = openRecorder(false);
        TextView status = cam.getView().findViewById(R.id.tvCamStatus);
        assertEquals("No camera found", status.getText().toString());
        click(cam.getView(), R.id.btnRecord);
        assertEquals("REC", ((TextView) cam.getView().findViewById(R.id.btnRecord)).getText().toString());
        assertEquals("No camera found", status.getText().toString());
        click(cam.getView(), R.id.btnCamBack);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof BKFileListFragment);
    }
}
