/*
 * Classifies one touch gesture on a view as step move, brightness, volume, view move or pinch
 * zoom, and reports taps and double taps through overridable callbacks. A down copies the start
 * event and locks movement until the finger passes a small pixel threshold on either axis. The
 * first unlocked move that fits a rule picks the gesture type, and that type holds until up or
 * cancel. Each move then passes both the total offset from the start event and the step since the
 * last handled move. The OnCheckDragMode given to the constructor decides, from the start event,
 * whether a one-finger drag moves the view.
 */
package kr.velrovio.tools;

import android.graphics.PointF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that sorts a drag into step move, brightness, volume, view move
 * or pinch zoom and reports taps and double taps.
 */
public class OnBKTouchListener2 implements View.OnTouchListener {
	public static final String TAG = "OnBKTouchListener2";

	/**
	 * These thresholds are raw pixels, unlike the dp limits used when picking a gesture.
	 */
	final int MIN_SCROLL_X = 10;
	final int MIN_SCROLL_Y = 10;

	//	2. SEEK 한스텝
	//	3. 밝기
	//	4. 볼륨
	//	10. VIEWMOVE
	//	11. ZOOM
	final int EVENT_ACTTYPE_DRAG_STEPMOVE = 2;
	final int EVENT_ACTTYPE_DRAG_BRIGHTNESS = 3;
	final int EVENT_ACTTYPE_DRAG_VOLUME = 4;
	final int EVENT_ACTTYPE_DRAG_VIEWMOVE = 10;
	final int EVENT_ACTTYPE_DRAG_VIEWZOOM = 11;

	/**
	 * Zero until the first onTouch caches it.
	 */
	private float density = 0;

	public int dpToPx(int dp) {
		return Math.round(dp * density);
	}


	/**
	 * Own copy made with MotionEvent.obtain; it is recycled on the next down or up.
	 */
	private MotionEvent event_start = null;

	/**
	 * Zero until a move picks a type, and reset on down, up and cancel.
	 */
	private int nActionEventProcType = 0;
	/**
	 * Null between gestures; it is set from the first unlocked move, so that move reports a step
	 * of zero.
	 */
	private PointF    mDiffPointOld            = null;

	/**
	 * Last pinch ratio; zero means the next zoom move only records a ratio.
	 */
	private float     fChangeDistanceRateX_old = 0;
	/**
	 * Time of the last single tap up; it is zeroed after a double tap so a third quick tap is
	 * single.
	 */
	private long      nLastTapupTime           = 0;
	private boolean   bDragMode                = false;
	/**
	 * True from each down until movement passes the threshold.
	 */
	boolean           bActionLock              = true;
	private OnCheckDragMode mCheckInter;

	/**
	 * Asked with the start event whether a one-finger drag should move the view.
	 */
	public interface OnCheckDragMode {
		boolean isDragMode(MotionEvent mEvt);
	}

	public OnBKTouchListener2(OnCheckDragMode checkInter) {
		this.mCheckInter = checkInter;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (density == 0) density = v.getResources().getDisplayMetrics().density;

		boolean bResult = false;
		long time       = 0;

		int action = event.getActionMasked();
		switch (action) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				// A second finger going down replaces the start event and resets the type and
				// lock, so the gesture can be classified again as a zoom.
				if (event_start != null) event_start.recycle();
				event_start = MotionEvent.obtain(event);

				nActionEventProcType = 0;

				bActionLock = true;

				onTapDown(event);

				Log.d(TAG, "On ACTION_DOWN :" + nActionEventProcType + ",  mDiffPoint:");
				break;

			case MotionEvent.ACTION_MOVE:
				PointF diffPoint = new PointF();
				diffPoint.x = event.getX() - event_start.getX();
				diffPoint.y = event.getY() - event_start.getY();

				// The test is strict and per axis: starting at x 100, a move to x 108 stays locked
				// and a move to x 111 unlocks.
				if (Math.abs(diffPoint.y) > MIN_SCROLL_Y || Math.abs(diffPoint.x) > MIN_SCROLL_X) {
					bActionLock = false;
				}

				// Locked moves are consumed with no callback and no stored offset.
				if (bActionLock) //움직임이 thres 보다 작을경우 이동액션 lock
					return true;


				if (mDiffPointOld == null) {
					mDiffPointOld = new PointF(diffPoint.x, diffPoint.y);
				}

				// Rules apply in order: two pointers, then the callback, then horizontal, then
				// vertical; when none fit, the type stays zero and the next move is tried again.
				if (nActionEventProcType == 0) {
					if (event.getPointerCount() == 2 && event_start.getPointerCount() == 2) {
						nActionEventProcType = EVENT_ACTTYPE_DRAG_VIEWZOOM;
					} else if (mCheckInter != null && mCheckInter.isDragMode(event_start)) {
						nActionEventProcType = EVENT_ACTTYPE_DRAG_VIEWMOVE;
					} else if (Math.abs(diffPoint.x) > Math.abs(diffPoint.y)
							&& Math.abs(diffPoint.x) > dpToPx(10)) {   //가로 이동
						nActionEventProcType = EVENT_ACTTYPE_DRAG_STEPMOVE;
					} else if (Math.abs(diffPoint.y) > dpToPx(5)) {   //세로이동

						// The side is chosen by the start x; with a width of 1080, a start at x
						// 400 is left of 540 and gives brightness.
						int nHalfwidth = v.getWidth() / 2;
						if (nHalfwidth > event_start.getX())
							nActionEventProcType = EVENT_ACTTYPE_DRAG_BRIGHTNESS;
						else
							nActionEventProcType = EVENT_ACTTYPE_DRAG_VOLUME;
					}
				}

				switch (nActionEventProcType) {
					case EVENT_ACTTYPE_DRAG_STEPMOVE:
						bResult = onStepMove(diffPoint.x, diffPoint.x - mDiffPointOld.x, event_start, event);
						break;
					case EVENT_ACTTYPE_DRAG_BRIGHTNESS:
						bResult = onBrightness(diffPoint.y, diffPoint.y - mDiffPointOld.y, event_start, event);
						break;
					case EVENT_ACTTYPE_DRAG_VOLUME:
						bResult = onVolume(diffPoint.y, diffPoint.y - mDiffPointOld.y, event_start, event);
						break;
					case EVENT_ACTTYPE_DRAG_VIEWMOVE:
						bResult = onDrag(diffPoint.x, diffPoint.y, diffPoint.x - mDiffPointOld.x, diffPoint.y - mDiffPointOld.y, event_start, event);

						break;

					case EVENT_ACTTYPE_DRAG_VIEWZOOM:
						if (event.getPointerCount() > 1) {

							float diffX1 = event_start.getX(0) - event_start.getX(1);
							float diffY1 = event_start.getY(0) - event_start.getY(1);
							float dist_start = (float) Math.sqrt(diffY1 * diffY1 + diffX1 * diffX1);
							float diffX2 = event.getX(0) - event.getX(1);
							float diffY2 = event.getY(0) - event.getY(1);
							float dist = (float) Math.sqrt(diffY2 * diffY2 + diffX2 * diffX2);
							// Start distance over current distance; spreading from 100 px to 200
							// px gives 0.5.
							float changedist = (dist_start / dist);
							Log.d("OnBKTouch", String.format(" drag_zoom :  dist:%.1f, dist_start:%.1f, 변동:%.1f", dist, dist_start, changedist));

							if (dist >= 20.0f) {
								// The first qualifying move only records the ratio; later moves
								// pass old minus new, for example 0.8 to 0.5 gives 0.3.
								if (fChangeDistanceRateX_old > 0.0f) {
									bResult = onScale(changedist, changedist, fChangeDistanceRateX_old - changedist, fChangeDistanceRateX_old - changedist,
											event_start, event);
								}
								fChangeDistanceRateX_old = changedist;
							}
						}
						break;
				}


				Log.d(TAG, "On ACTION_MOVE :" + nActionEventProcType + ",  mDiffPoint:" + diffPoint);
				// The old offset moves only when the callback handles the move; the default onDrag
				// returns false, so its steps are measured from the first unlocked offset.
				if (bResult) {
					mDiffPointOld = new PointF(diffPoint.x, diffPoint.y);
				}
				break;

			case MotionEvent.ACTION_UP:
				if (event_start != null) event_start.recycle();
				event_start = null;


				time = System.currentTimeMillis();

				// Two ups less than 300 ms apart count as a double tap.
				if (time - nLastTapupTime < 300) {
					onDoubleTapUp(event, false);
					nLastTapupTime = 0;
				} else {
					// bDrag is true when any gesture type was picked during this touch.
					onTapUp(event, nActionEventProcType != 0); // 액션이 존재하였으면 roll 로 인식하고 아니면 tapup으로 인식하도록..
					nLastTapupTime = time;
				}

				Log.d(TAG, "On ACTION_UP :" + nActionEventProcType + ",  mDiffPoint:");
				Log.d("OnBKTourch", String.format("ACTION_UP event count:%d", event.getPointerCount()) + ", diff:" + (time - nLastTapupTime) + ", NewTime:" + time + ", LastTime:" + nLastTapupTime);

				mDiffPointOld = null;
				fChangeDistanceRateX_old = 0;
				nActionEventProcType = 0;

				break;

			case MotionEvent.ACTION_CANCEL:
				// A cancelled gesture reports no tap, but its values are cleared as on up.
				mDiffPointOld = null;
				fChangeDistanceRateX_old = 0;
				nActionEventProcType = 0;
				break;
		}

		// Consuming every event keeps the rest of the gesture coming to this listener.
		return true;
	}

	public void onTapUp(MotionEvent e, boolean bDrag) {
		Log.d(TAG, String.format("onTapUp : e1:%f,%f", e.getX(), e.getY()));
	}

	public void onDoubleTapUp(MotionEvent e, boolean bDrag) {
		Log.d(TAG, String.format("onDoubleTapUp : e1:%f,%f", e.getX(), e.getY()));
	}

	public void onTapDown(MotionEvent e) {
	}

	/**
	 * The default step, brightness and volume callbacks return true, so each reported step is
	 * measured from the previous move.
	 */
	public boolean onStepMove(float distance, float diff, MotionEvent e1, MotionEvent e2) {
		Log.d(TAG, String.format("onStepMove :%f,  e1:%f,%f > %f,%f", distance, e1.getX(), e1.getY(), e2.getX() - e1.getX(), e2.getY() - e1.getY()));
		return true;
	}

	public boolean onBrightness(float distance, float diff, MotionEvent e1, MotionEvent e2) {
		Log.d(TAG, String.format("onBrightness :%f,  e1:%f,%f > %f,%f", distance, e1.getX(), e1.getY(), e2.getX() - e1.getX(), e2.getY() - e1.getY()));
		return true;
	}

	public boolean onVolume(float distance, float diff, MotionEvent e1, MotionEvent e2) {
		Log.d(TAG, String.format("onVolume :%f,  e1:%f,%f > %f,%f", distance, e1.getX(), e1.getY(), e2.getX() - e1.getX(), e2.getY() - e1.getY()));
		return true;
	}


	public boolean onDrag(float distance, float distanceY, float dx, float dy, MotionEvent e1, MotionEvent e2) {
		Log.d(TAG, String.format("onDrag :%f,  e1:%f,%f > %f,%f", distance, e1.getX(), e1.getY(), e2.getX() - e1.getX(), e2.getY() - e1.getY()));
		return false;
	}


	/**
	 * Like onDrag, this returns false by default, so the stored offset does not advance.
	 */
	public boolean onScale(float distance, float distanceY, float dx, float dy, MotionEvent e1, MotionEvent e2) {
		Log.d(TAG, String.format("onScale :%f,%f", distance, distanceY));
		return false;
	}

}
