/*
 * Opens an Android camera by list position with camera2, streams its preview into a TextureView
 * and, when asked, records video and audio from it through MediaRecorder into an MP4 under the
 * public DCIM folder. initCamera must run first: it stores the context and view and starts the
 * background HandlerThread that receives camera and session callbacks. openCamera closes any
 * current device, takes the open/close semaphore and opens the camera. Its onOpened callback
 * prepares the recorder when recording, then runCamera builds the capture session and, once
 * configured, starts the repeating request, the recorder and the elapsed-time tick. Recording ends
 * through a DEF_MSG_EVENT_REC_STOP message on a main-thread handler, sent by the countdown timer
 * or the recorder's max-duration event, which calls closeCamera and then onRecordStopped.
 */
package kr.velrovio.iclooplayer;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraConstrainedHighSpeedCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaCodec;
import android.media.MediaRecorder;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Surface;
import android.view.TextureView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.IntConsumer;

import kr.velrovio.tools.BKTools;

/**
 * Implements OnInfoListener so that each recorder built in setupRecorder reports back to onInfo,
 * which is registered with setOnInfoListener(this).
 */
public class BKCamera implements MediaRecorder.OnInfoListener {
	static final String TAG = BKCamera.class.getSimpleName();

	static final int RECORDTYPE_30FPS = 1;
	static final int RECORDTYPE_60FPS = 2;
	static final int RECORDTYPE_SLOW = 4;
	static final int RECORDTYPE_HIGHFPS = 3;

	String strCamIdList[] = null;
	/**
	 * Chooses the orientation table in setupRecorder: 0 uses FIXLAYOUT_ORIENTATIONS, and any other
	 * value uses FIXLAYOUT_INVERSE_ORIENTATIONS.
	 */
	int nLastCamIndex = 0;
	int nRecordType = RECORDTYPE_30FPS;
	private Context mContext = null;
	private TextureView mTxtview = null;

	private CameraDevice mCameraDevice = null;
	private MediaRecorder mMediaRecorder = null;
	private Surface mRecorderSurface = null;
	private String strOutputFilename = "";
	private BKRecordcamTextureView mTextureView = null;
	/**
	 * Becomes true only after mMediaRecorder.start() in onConfigured. closeCamera reads it to
	 * decide whether stop() may be called, then clears it.
	 */
	private boolean mIsRecordingVideo = false;
	private Size mPreviewSize;
	/**
	 * Single permit. openCamera holds it from tryAcquire until a device state callback releases
	 * it, and closeCamera blocks on it, so a close waits until a pending open has reached
	 * onOpened, onDisconnected or onError.
	 */
	private Semaphore mCameraOpenCloseLock = new Semaphore(1);

	long mTimeLeft = 0;
	boolean bTimerRunning = false;
	CountDownTimer mCountdownTimer = null;
	/**
	 * Index into the orientation tables. Keys 0 to 3 are mapped, and any other key gives
	 * SparseIntArray's default of 0 degrees.
	 */
	int mOrientation = 0;

	private static final SparseIntArray FIXLAYOUT_ORIENTATIONS = new SparseIntArray();
	private static final SparseIntArray FIXLAYOUT_INVERSE_ORIENTATIONS = new SparseIntArray();
	private static final String[] VIDEO_PERMISSIONS = {
			Manifest.permission.CAMERA,
			Manifest.permission.RECORD_AUDIO,
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
	};

	static {
		// Maps a rotation index to the recorder's orientation hint in degrees. Index 0 gives 90
		// here and 270 in the inverse table, and index 1 gives 180 in both.
		FIXLAYOUT_ORIENTATIONS.append(0, 90);
		FIXLAYOUT_ORIENTATIONS.append(1, 180);
		FIXLAYOUT_ORIENTATIONS.append(2, 270);
		FIXLAYOUT_ORIENTATIONS.append(3, 0);

		FIXLAYOUT_INVERSE_ORIENTATIONS.append(0, 270);
		FIXLAYOUT_INVERSE_ORIENTATIONS.append(1, 180);
		FIXLAYOUT_INVERSE_ORIENTATIONS.append(2, 90);
		FIXLAYOUT_INVERSE_ORIENTATIONS.append(3, 0);
	}

	/**
	 * One flattened entry per camera, size and fps-range combination produced by enumerateCamera.
	 * A camera with 3 sizes and 2 ranges yields 6 entries that share camID and facing.
	 */
	public static class NSCamInfo {
		String camID;
		Range<Integer> fps;
		int facing;
		Size size;
		/**
		 * Holds 1 when the camera's capability list contains the value tested in enumerateCamera,
		 * and 0 otherwise, in both enumeration modes.
		 */
		int support_highspeed;

		public void print() {
			Log.d(TAG, String.format("NSCamInfo - camID:%s(highspeed?:%d), facing:%d,   %dx%d,  [%d,%d]",
					camID, support_highspeed, facing, size.getWidth(), size.getHeight(), fps.getLower(), fps.getUpper()));
		}
	}

	public BKCamera() {

	}

	/**
	 * With highspeed_supports set, it lists high-speed video sizes and the high-speed fps ranges
	 * for each size. Otherwise it lists MediaRecorder output sizes, each paired with every
	 * camera-wide AE target fps range. A CameraAccessException is logged, and the entries
	 * collected up to that point are returned.
	 */
	public static List<NSCamInfo> enumerateCamera(Context context, boolean highspeed_supports) {
		List<NSCamInfo> ncams = new ArrayList<>();

		CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
		Log.d(TAG, String.format("===========ENUM DEVICE  highspeed_supports : %d ================", (highspeed_supports ? 1 : 0)));

		// The counter n is used only to number the log lines.
		int n = 0;
		try {
			for (String camID : manager.getCameraIdList()) {
				CameraCharacteristics cameraCharacteristics = manager.getCameraCharacteristics(camID);
				int facing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);

				List<Integer> capsIntegerArrayList = new ArrayList<Integer>();
				for (int iCaps : cameraCharacteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES)) {
					capsIntegerArrayList.add(iCaps);
				}

				StreamConfigurationMap streamConfigurationMap = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
				// Computed for each camera regardless of highspeed_supports and copied into each
				// entry's support_highspeed.
				boolean bSupportedHighSpeedConstrainedHighSpeedCaptureSession = capsIntegerArrayList.contains(9);
				Size[] videoSizes;

				if (highspeed_supports) {
					videoSizes = streamConfigurationMap.getHighSpeedVideoSizes();
				} else {
					videoSizes = streamConfigurationMap.getOutputSizes(MediaRecorder.class);
				}
				for (Size size : videoSizes) {
					Range[] fpsranges;
					if (highspeed_supports) {
						fpsranges = streamConfigurationMap.getHighSpeedVideoFpsRangesFor(size);
					} else {
						// In normal mode the ranges do not depend on size, so every size gets the
						// same range list.
						fpsranges = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);

					}
					for (Range rFps : fpsranges) {
						Log.d(TAG, String.format("ENUM DEVICE [%d] camID:%s(highspeed?:%d), facing:%d,   %dx%d,  [%d,%d]",
								n, camID, (bSupportedHighSpeedConstrainedHighSpeedCaptureSession ? 1 : 0),
								facing,
								size.getWidth(), size.getHeight(), rFps.getLower(), rFps.getUpper()));
						n++;
						NSCamInfo nsCamInfo = new NSCamInfo();
						nsCamInfo.camID = camID;
						nsCamInfo.facing = facing;
						nsCamInfo.support_highspeed = bSupportedHighSpeedConstrainedHighSpeedCaptureSession ? 1 : 0;
						nsCamInfo.size = size;
						nsCamInfo.fps = rFps;
						ncams.add(nsCamInfo);
					}
				}
			}

		} catch (CameraAccessException e) {
			e.printStackTrace();
		}

		return ncams;
	}

	/**
	 * Returns the first entry, in list order, with the same camera ID, the exact size and an upper
	 * fps bound of at least nFPS, or null when none matches. For example, with ranges [30,30] and
	 * [120,120] and nFPS 120, only the second range qualifies.
	 */
	static public NSCamInfo findCamItem(List<NSCamInfo> v, String strCamID, int nWidth, int nHeight, int nFPS) {
		for (NSCamInfo o : v) {
			if (o.camID.equals(strCamID)) {
				if (o.size.getWidth() == nWidth && o.size.getHeight() == nHeight) {
					if (o.fps.getUpper() >= nFPS) {
						return o;
					}
				}

			}
		}
		return null;
	}

	/**
	 * Prefers an exact match to _shape. Failing that, it takes the first 4:3 size no wider than
	 * _shape: for 1920x1080, a 1440x1080 size passes, since 1080*4/3 = 1440. Otherwise it falls
	 * back to the last choice, and an empty array throws ArrayIndexOutOfBoundsException.
	 */
	private Size chooseVideoSize(Size[] choices, Size _shape) {

		for (Size size : choices) {
			if (size.getWidth() == _shape.getWidth() && size.getHeight() == _shape.getHeight()) {
				return size;
			}
		}
		for (Size size : choices) {
			if (size.getWidth() == size.getHeight() * 4 / 3 && size.getWidth() <= _shape.getWidth()) {
				return size;
			}
		}
		Log.e(TAG, "Couldn't find any suitable video size");
		return choices[choices.length - 1];
	}
	/**
	 * Keeps the choices whose aspect ratio matches aspectRatio in integer math and that are at
	 * least width x height, then returns the minimum under BKRecordCamFragment.CompareSizesByArea.
	 * For a 1920x1080 ratio, 1280x720 matches, because 1280*1080/1920 = 720. With no match it
	 * returns choices[0].
	 */
	private Size chooseOptimalSize(Size[] choices, int width, int height, Size aspectRatio) {
		List<Size> bigEnough = new ArrayList<Size>();
		int w = aspectRatio.getWidth();
		int h = aspectRatio.getHeight();
		for (Size option : choices) {
			if (option.getHeight() == option.getWidth() * h / w &&
					option.getWidth() >= width && option.getHeight() >= height) {
				bigEnough.add(option);
			}
		}

		if (bigEnough.size() > 0) {
			return Collections.min(bigEnough, new BKRecordCamFragment.CompareSizesByArea());
		} else {
			Log.e(TAG, "Couldn't find any suitable preview size");
			return choices[0];
		}
	}
	/**
	 * Must run before openCamera, because the camera, the session and the repeating requests all
	 * post their callbacks to mBackgroundHandler, which is created here.
	 */
	public void initCamera(Context context, TextureView txt) {
		mContext = context;
		mTxtview = txt;
		mBackgroundThread = new HandlerThread("CameraBackground");
		mBackgroundThread.start();
		mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
	}

	public boolean isCamHighSpeed() {
		return false;
	}

	/**
	 * Re-enumerates the high-speed configurations on every call and compares each camera ID with
	 * the index written as a decimal string, so index 1 matches ID "1".
	 */
	boolean isSupportedHighspeed(int nCamIndex) {

		boolean bFound = false;
		String strCamIndex = String.format("%d", nCamIndex);
		List<NSCamInfo> ncams = BKCamera.enumerateCamera(mContext, true);

		for (NSCamInfo camInfo : ncams) {
			if (camInfo.camID.equals(strCamIndex)) {
				bFound = true;
			}
		}
		return bFound;
	}
	/**
	 * Like isSupportedHighspeed, but the entry must also have exactly nW x nH, and bHighspeed
	 * chooses which enumeration to search.
	 */
	boolean isSupported(int nCamIndex, int nW, int nH, boolean bHighspeed) {

		boolean bFound = false;
		String strCamIndex = String.format("%d", nCamIndex);
		List<NSCamInfo> ncams = BKCamera.enumerateCamera(mContext, bHighspeed);

		for (NSCamInfo camInfo : ncams) {
			if (camInfo.camID.equals(strCamIndex)) {
				if (camInfo.size.getWidth() == nW && camInfo.size.getHeight() == nH)
					bFound = true;
			}
		}
		return bFound;
	}
	/**
	 * Returns silently without the CAMERA permission. nCamIndex is a position in
	 * getCameraIdList(), not an ID. closeCamera runs first, so the earlier device and recorder are
	 * released before the semaphore is taken again.
	 */
	public void openCamera( int width, int height, final int nCamIndex, final boolean bRecording) {
		if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			return;
		}

		closeCamera();
		final CameraManager manager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);

		try {
			Log.d(TAG,"tryAcquire");
			// If the permit is not free within 2.5 seconds, this throws instead of opening a
			// second device.
			if (!mCameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
				throw new RuntimeException("Time out waiting to lock camera opening.");
			}
			String[] list = manager.getCameraIdList();
			// An index past the end of the list releases the permit and returns without opening
			// anything.
			if(list.length<=nCamIndex) { mCameraOpenCloseLock.release(); return; }
			final String cameraId = list[nCamIndex];

			Log.d(TAG,"openCamera  :"+width+"x"+height+", CamID:"+nCamIndex+"/"+cameraId);
			// High-speed fallback: if the requested size has no range reaching 120 fps, 1280x720
			// is used instead when that size does reach it.
			if(isCamHighSpeed()) {
				List<BKCamera.NSCamInfo> v = BKCamera.enumerateCamera(mContext, true);
				BKCamera.NSCamInfo camInfo = BKCamera.findCamItem(v, cameraId, width, height, 120);
				if (camInfo == null) {
					BKCamera.NSCamInfo info = BKCamera.findCamItem(v, cameraId, 1280, 720, 120);
					if (info != null) {
						width = 1280;
						height = 720;
					}
				}
			}


			int orientation = mContext.getResources().getConfiguration().orientation;

			CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
			StreamConfigurationMap configs = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
			Size videoSize = chooseVideoSize(configs.getOutputSizes(MediaRecorder.class), new Size(1920, 1080));
			mPreviewSize = chooseOptimalSize(configs.getOutputSizes(SurfaceTexture.class),
					width, height, videoSize);

			if (orientation == Configuration.ORIENTATION_LANDSCAPE){
				mPreviewSize = new Size(height, width);
			}else {
				mPreviewSize = new Size(width, height);
			}
			// onOpened uses this width x height, as passed in or as replaced by the high-speed
			// fallback, for the buffer, recorder and transform sizes.
			mPreviewSize = new Size(width, height);

			// Device callbacks run on the background thread.
			manager.openCamera(cameraId, new CameraDevice.StateCallback() {

				@Override
				public void onOpened(CameraDevice device) {
					Surface surface = null;

					if(bRecording) {

						// The recorder is prepared before runCamera so that its input surface can
						// be included as a session output.
						surface = setupRecorder( cameraId, mPreviewSize.getWidth(), mPreviewSize.getHeight(), isCamHighSpeed() );
					}
					runCamera(device, mTxtview, mPreviewSize.getWidth(), mPreviewSize.getHeight(), isCamHighSpeed(), surface);


					// mCameraDevice is assigned and the permit released only after session
					// creation has been requested. closeCamera waiting on the permit therefore
					// sees the new device.
					mCameraDevice = device;
					mCameraOpenCloseLock.release();
					configureTransform(mTxtview, mPreviewSize.getWidth(),mPreviewSize.getHeight());
				}

				@Override
				public void onDisconnected(CameraDevice device) {
					// On disconnect or error the device is closed and the permit released, but
					// mCameraDevice is not set on these paths.
					mCameraOpenCloseLock.release();
					device.close();
				}

				@Override
				public void onError(CameraDevice device, int error) {
					mCameraOpenCloseLock.release();
					device.close();
				}
			}, mBackgroundHandler);

			// Runs only when recording with a positive BKRecordCamFragment.nCamTimerEnd, in
			// seconds. For example, 10 gives a 10000 ms timer that posts a stop when it finishes.
			if(bRecording&&BKRecordCamFragment.nCamTimerEnd>0) {
				mCountdownTimer = new CountDownTimer(BKRecordCamFragment.nCamTimerEnd * 1000, 1000) {
					@Override
					public void onTick(long millisUntilFinished) { //매 시간마다 호출되는 함수

					}

					@Override
					public void onFinish() { //제한시간 종료  시 호출되는 함수
						mHandlerRECEvent.sendEmptyMessage(DEF_MSG_EVENT_REC_STOP);
					}
				};
				mCountdownTimer.start();
			}
		} catch (CameraAccessException e) {
			mCameraOpenCloseLock.release();
			Toast.makeText(mContext, "Cannot access the camera.", Toast.LENGTH_SHORT).show();
		} catch (NullPointerException e) {
			mCameraOpenCloseLock.release();
		} catch (InterruptedException e) {
			// An interrupt here happens during tryAcquire, before the permit is held, so nothing
			// is released.
			throw new RuntimeException("Interrupted while trying to lock camera opening.");
		}
	}

	/**
	 * Blocks until the permit is free. It then cancels the countdown, closes the device, finalizes
	 * and frees the recorder and its persistent surface, stops the elapsed-time tick and passes
	 * the output path to BKTools.sendMediaScan.
	 */
	public void closeCamera() {
		try {
			mCameraOpenCloseLock.acquire();
			if (mCountdownTimer != null) mCountdownTimer.cancel();
			if (null != mCameraDevice) {
				mCameraDevice.close();
				mCameraDevice = null;
			}
			if (null != mMediaRecorder) {
				// A started recorder is stopped before reset and release so the output file is
				// finalized first; stop would throw on one that never started.
				if (mIsRecordingVideo) mMediaRecorder.stop();
				mMediaRecorder.reset();
				mMediaRecorder.release();
				mMediaRecorder = null;
				if (mRecorderSurface != null) mRecorderSurface.release();
				mRecorderSurface = null;

				// Removing the runnable ends its self-reposting 10 ms loop.
				if(mHandlerRecordingTimer!=null) mHandlerRecordingTimer.removeCallbacks(mRecordingTimerTick);

				BKTools.sendMediaScan(mContext, strOutputFilename);
			}
			mIsRecordingVideo = false;
		} catch (InterruptedException e) {
			throw new RuntimeException("Interrupted while trying to lock camera closing.");
		} finally {
			mCameraOpenCloseLock.release();
		}
	}

	void configureTransform(final TextureView  view,int nWidth, int nHeight) {
	}

	/**
	 * Returns without a session when the device is null or the TextureView has no SurfaceTexture
	 * yet. A non-null recorderSurface switches the request to TEMPLATE_RECORD and adds that
	 * surface both as a session output and as a request target.
	 */
	private void runCamera(CameraDevice device, final TextureView view, int nWidth, int nHeight, boolean bIsHighSpeed, Surface recorderSurface) {

		CaptureRequest.Builder mPreviewBuilder;

		if(null == device) return;
		try {
			SurfaceTexture surface = view.getSurfaceTexture();
			if(null == surface) return;

			// Sizes the preview buffers to match the stream, for example 1280x720.
			surface.setDefaultBufferSize(nWidth, nHeight);
			Surface previewSurface = new Surface(surface);



			boolean bRecording = (recorderSurface != null);

			mPreviewBuilder = device.createCaptureRequest(bRecording ? CameraDevice.TEMPLATE_RECORD : CameraDevice.TEMPLATE_PREVIEW);

			// Picks a fixed AE range: 120 in high-speed mode gives [120,120], and otherwise
			// [30,30].
			int nFPS = bIsHighSpeed ? 120 : 30;
			List<Surface> surfaces = new ArrayList<>();
			surfaces.add(previewSurface);
			if (bRecording) {
				surfaces.add(recorderSurface);
			}
			mPreviewBuilder.addTarget(previewSurface);
			if (bRecording) {
				mPreviewBuilder.addTarget(recorderSurface);
			}


			Log.d(TAG,String.format(" startPreview : %dx%d, Rec:%d", nWidth, nHeight, (bRecording?1:0)));
			CameraCaptureSession.StateCallback sessionCallback = new CameraCaptureSession.StateCallback() {
				@Override
				public void onConfigured(CameraCaptureSession session) {
					mPreviewBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, new Range<Integer>(nFPS, nFPS));
					try {
						if (bIsHighSpeed) {
							// A constrained high-speed session accepts only burst lists built by
							// createHighSpeedRequestList, which is why the cast and burst call are
							// used here.
							CameraConstrainedHighSpeedCaptureSession highSpeedCaptureSession = (CameraConstrainedHighSpeedCaptureSession) session;
							highSpeedCaptureSession.setRepeatingBurst(highSpeedCaptureSession.createHighSpeedRequestList(mPreviewBuilder.build()), null, mBackgroundHandler);
						} else {
							session.setRepeatingRequest(mPreviewBuilder.build(), null, mBackgroundHandler);
						}

						if (bRecording) {
							// The recorder starts only after the repeating request is running, so
							// frames are already flowing to its surface. startHTime then sets the
							// zero point for the elapsed-time tick.
							mMediaRecorder.start();
							mIsRecordingVideo = true;

							startHTime = SystemClock.uptimeMillis();
							mHandlerRecordingTimer.postDelayed(mRecordingTimerTick, 0);

						}

					} catch (CameraAccessException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onConfigureFailed(CameraCaptureSession session) {
					// On failure only a toast is shown, and the prepared recorder is never
					// started.
					Toast.makeText(mContext, "Failed", Toast.LENGTH_SHORT).show();
				}
			};
			// The session type must match the cast in onConfigured.
			if (bIsHighSpeed) {
				device.createConstrainedHighSpeedCaptureSession(surfaces, sessionCallback, mBackgroundHandler);
			} else {
				device.createCaptureSession(surfaces, sessionCallback, mBackgroundHandler);
			}

		} catch (CameraAccessException e) {
			e.printStackTrace();
			Log.e(TAG,String.format("FAIL!!!!  createCaptureSession  bIsHighSpeed:%d, %dx%d ", (bIsHighSpeed?1:0), nWidth, nHeight));
		}



	}

	/**
	 * Builds a path in the public DCIM folder named yyyyMMdd_HHmmss.mp4. One is added to
	 * Calendar.MONTH because it counts from 0, so the first month prints as 01. Two recordings
	 * started in the same second get the same name.
	 */
	private String getNewFilename() {
		mContext.getExternalFilesDir(null).getPath();

		Calendar calendar = Calendar.getInstance();
		String strPathSD = Environment.getExternalStoragePublicDirectory(Environment
				.DIRECTORY_DCIM).getAbsolutePath();
		strPathSD += String.format("/%04d%02d%02d_%02d%02d%02d.mp4", calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY),
				calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));

		return strPathSD;
	}

	private Surface setupRecorder(String camID, int nWidth, int nHeight, boolean bHighspeed) {
		// A persistent codec input surface, passed in through setInputSurface, lets the camera
		// session target the encoder before recording starts.
		Surface surface = MediaCodec.createPersistentInputSurface();
		String newFilename = getNewFilename();
		try {
			mMediaRecorder = new MediaRecorder();
			// MediaRecorder needs its sources set before setOutputFormat, and its encoders, sizes
			// and rates after it. Here the audio bit rate is 256*1024 = 262144 bps and the video
			// bit rate is 100,000,000 bps.
			mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
			mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
			mMediaRecorder.setAudioChannels(2);
			mMediaRecorder.setAudioSamplingRate(48000);
			mMediaRecorder.setAudioEncodingBitRate(256*1024);
			mMediaRecorder.setOutputFile(newFilename);
			mMediaRecorder.setVideoEncodingBitRate(100000000);
			mMediaRecorder.setVideoSize(nWidth, nHeight);
			mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.DEFAULT);
			mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			// The frame rate follows the mode, at 120 fps for high speed and 30 fps otherwise,
			// matching the AE range set in runCamera.
			if (bHighspeed) {
				mMediaRecorder.setVideoFrameRate(120);
			} else {
				mMediaRecorder.setVideoFrameRate(30);
			}

			if (nLastCamIndex == 0) {
				mMediaRecorder.setOrientationHint(FIXLAYOUT_ORIENTATIONS.get(mOrientation));
			} else {
				mMediaRecorder.setOrientationHint(FIXLAYOUT_INVERSE_ORIENTATIONS.get(mOrientation));
			}

			mMediaRecorder.setInputSurface(surface);
			mMediaRecorder.setOnInfoListener(this);

			mMediaRecorder.prepare();
			// The filename is kept only after prepare succeeds. On failure it is cleared, the
			// recorder and the surface are released and null is returned, so only the preview runs.
			strOutputFilename = newFilename;
			mRecorderSurface = surface;
			return surface;

		} catch (IOException e) {
			e.printStackTrace();
			mMediaRecorder.release();
			mMediaRecorder = null;
			surface.release();
		}
		strOutputFilename = "";
		return null;
	}

	@Override
	public void onInfo(MediaRecorder mr, int what, int extra) {
		if (mMediaRecorder == null) return;

		if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
			mHandlerRECEvent.sendEmptyMessage(DEF_MSG_EVENT_REC_STOP);
		}
	}



	/**
	 * Runs on the main looper, so onRecTime is called on the UI thread.
	 */
	private Handler mHandlerRecordingTimer = new Handler(Looper.getMainLooper());
	long startHTime = 0L, timeInMilliseconds = 0L, timeSwapBuff = 0L, updatedTime = 0L;
	/**
	 * Reposts itself every 10 ms from the start in onConfigured until closeCamera removes it. Each
	 * run sends updatedTime, which is timeSwapBuff plus the time elapsed since startHTime.
	 */
	private Runnable mRecordingTimerTick = new Runnable(){
		@Override
		public void run() {
			final int DEF_MS_SEC = 1000;


			timeInMilliseconds = SystemClock.uptimeMillis() - startHTime;
			updatedTime = timeSwapBuff + timeInMilliseconds;

			// A new Message is built each time, because a message already sent cannot be queued
			// again.
			Message message = new Message();
			message.what = DEF_MSG_EVENT_UPDATE_RECTIME;
			// arg1 holds whole seconds; for example, 2750 ms gives 2.
			message.arg1 = (int)(updatedTime/DEF_MS_SEC);
			if(mHandlerRECEvent!=null) mHandlerRECEvent.sendMessage(message);
			mHandlerRecordingTimer.postDelayed(this, 10);
		}
	};
	/**
	 * Message codes that mHandlerRECEvent handles. DEF_MSG_EVENT_REC_START has no action.
	 */
	final int DEF_MSG_EVENT_UPDATE_RECTIME = 1000;
	final int DEF_MSG_EVENT_REC_START = 11;
	final int DEF_MSG_EVENT_REC_STOP = 12;
	private static final int REQUEST_VIDEO_PERMISSIONS = 1;
	private static final String FRAGMENT_DIALOG = "dialog";
	private Handler mHandlerRECEvent = new Handler(Looper.getMainLooper()){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what){
				case DEF_MSG_EVENT_UPDATE_RECTIME:
					if (onRecTime != null) onRecTime.accept(msg.arg1);
					break;

				case DEF_MSG_EVENT_REC_START:
					break;

				case DEF_MSG_EVENT_REC_STOP:
					// Skipped when no recorder exists, so a second stop, for example from the
					// timer after the max-duration event, closes nothing twice and does not call
					// onRecordStopped again.
					if (mMediaRecorder == null) break;
					closeCamera();
					if (onRecordStopped != null) onRecordStopped.run();
					break;

			}
		}
	};
	// Run on the main thread after DEF_MSG_EVENT_REC_STOP has stopped the recording.
	public Runnable onRecordStopped = null;
	// Given the recording's whole seconds on the main thread (DEF_MSG_EVENT_UPDATE_RECTIME).
	public IntConsumer onRecTime = null;
	/**
	 * Created by initCamera, and handles every camera, session and repeating-request callback.
	 */
	private Handler mBackgroundHandler;

	private HandlerThread mBackgroundThread;

}
