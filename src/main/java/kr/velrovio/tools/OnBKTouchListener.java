/*
 * Turns raw touches on a view into gesture callbacks: tap down, one-finger drag, two-finger pinch
 * scale, a scroll fallback, tap up and double tap up. onTouch caches the screen density on its
 * first call, sets the first inner handler's parent view and forwards the event to it. That
 * handler keeps a copy of the gesture's start event and the last handled offsets between calls.
 * The outer callback methods only log, and most return false, so a subclass overrides them to act;
 * when onDrag or onScale returns false, onScroll is tried for the same move. The second inner
 * handler wraps the platform GestureDetector and only logs what it detects.
 */
package kr.velrovio.tools;

import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class  OnBKTouchListener implements View.OnTouchListener{
	
	final	int	MIN_SCROLL_X		= 20;
	final	int	MIN_SCROLL_Y		= 20;
	
	/**
	 * Per-gesture state: a copy of the start event, the last handled drag offset and pinch ratio,
	 * the chosen gesture type, and whether any move was handled since the last down.
	 */
	public class	BKPlayerControlListener
	{
		View	viewParent			= null;
		/**
		 * Own copy made with MotionEvent.obtain, recycled on the next down or up, and null between
		 * gestures.
		 */
		public MotionEvent event_start	= null;
		
		float fpos_startX = 0, fpos_startY = 0;
		/**
		 * Offsets from the start event as of the last handled move, so onDrag can be given the
		 * step since that move.
		 */
		float diffXOld = 0, diffYOld = 0;
		/**
		 * Last pinch ratio; zero means no ratio yet, which only lets the next move record one;
		 * only the X value is read.
		 */
		float	fChangeDistanceRateX_old = 0, fChangeDistanceRateY_old = 0;
		
		/**
		 * Becomes true once any move is handled and is passed to onTapUp as bDrag.
		 */
		boolean	bActionDownEventProc = false;
		
		final int	EVENT_ACTTYPE_DRAG_VIEWMOVE = 10;
		final int	EVENT_ACTTYPE_DRAG_VIEWZOOM = 11;
		/**
		 * Zero, VIEWMOVE or VIEWZOOM; once it is zoom it stays zoom until the next down resets it.
		 */
		int	nActionEventProcType	= 0;
		/**
		 * Time of the last single tap up in milliseconds; it is set to zero after a double tap, so
		 * a third quick tap counts as a single tap.
		 */
		long nLastTapupTime = 0;
		
		public boolean onTouchEvent(MotionEvent event)
		{
			boolean	bResult = false;
			
			float	diffx, diffy;
			int action = 0;
			
			// The masked action drops the pointer index, so a second finger going down matches
			// ACTION_POINTER_DOWN.
			action = event.getActionMasked();
			switch(action)
            {
            case  MotionEvent.ACTION_DOWN:
            case  MotionEvent.ACTION_POINTER_DOWN :
            	// A second finger going down replaces the start event, so the pinch is measured
            	// from the two-finger layout.
            	if( event_start != null ) event_start.recycle();
            	event_start = MotionEvent.obtain(event);
            	
            	bActionDownEventProc = false;
            	nActionEventProcType = 0;

            	fChangeDistanceRateY_old= 0; fChangeDistanceRateX_old= 0;
            	
            	onTapDown(event);
            	
            	Log.d("OnBKTourch", String.format("ACTION_DOWN event count:%d",event.getPointerCount()));
            	break;
            	
            case MotionEvent.ACTION_MOVE:
            	diffx = event.getX() - event_start.getX();
            	diffy = event.getY() - event_start.getY();
            	// Zoom needs two pointers both now and in the start event, which holds only after
            	// a second finger has gone down.
            	if( event.getPointerCount() == 2 && event_start.getPointerCount() == 2){ 
            		nActionEventProcType = EVENT_ACTTYPE_DRAG_VIEWZOOM;
            	}
            	else{
            		// After a zoom, lifting one finger does not turn into a drag: the move is
            		// skipped with no callback, no onScroll and no offset update.
            		if( nActionEventProcType == EVENT_ACTTYPE_DRAG_VIEWZOOM ){
            			break;
            		}
            		nActionEventProcType = EVENT_ACTTYPE_DRAG_VIEWMOVE;
            	}
            	
            	switch( nActionEventProcType )
            	{
            	case EVENT_ACTTYPE_DRAG_VIEWMOVE :
                	// The third and fourth arguments are the step since the last handled move; for
                	// example, diffx 30 with diffXOld 18 gives 12.
                	bResult = onDrag(diffx, diffy, diffx-diffXOld, diffy-diffYOld, event_start, event);
            		break ;
            		
            	case EVENT_ACTTYPE_DRAG_VIEWZOOM :
            		if( event.getPointerCount()> 1 ){
                		float	diffX1 = event_start.getX(0)-event_start.getX(1);
                		float	diffY1 = event_start.getY(0)-event_start.getY(1);
                		float	dist_start = (float) Math.sqrt(diffY1*diffY1 + diffX1*diffX1);
                		float	diffX2 = event.getX(0)-event.getX(1);
                		float	diffY2 = event.getY(0)-event.getY(1);
                		float	dist = (float) Math.sqrt(diffY2*diffY2 + diffX2*diffX2);
                		// The ratio is start distance over current distance; fingers spreading
                		// from 100 px to 200 px give 0.5, so it falls below 1 as the fingers
                		// spread.
                		float	changedist = (dist_start/dist);
                		Log.d("OnBKTouch", String.format(" drag_zoom :  dist:%.1f, dist_start:%.1f, 변동:%.1f", dist, dist_start, changedist));
                		
                		// Moves with the fingers closer than 20 px are ignored, and the previous
                		// ratio is kept.
                		if( dist>= 20.0f ) {
                			// The first qualifying move only records a ratio; later moves pass old
                			// minus new, so a change from 0.8 to 0.5 passes 0.3.
                			if( fChangeDistanceRateX_old > 0.0f ){
	                			bResult = onScale(changedist, changedist, fChangeDistanceRateX_old-changedist, fChangeDistanceRateX_old-changedist,
	                					event_start, event);
                			}
                			fChangeDistanceRateX_old = changedist;
                		}
	            	}
            		break ;
            	}
            	// onScroll is tried whenever the drag or scale callback did not handle the move.
            	if( bResult == false ){
            		bResult = onScroll(event_start, event);
            	}
            	
            	//최초 이벤트가 처리될시에 변수 초기화
            	if( bResult )
            	{
            		// Offsets are stored only when a move is handled, so unhandled moves fold into
            		// the next reported step.
            		diffXOld = diffx;
            		diffYOld = diffy;
            		
            		bActionDownEventProc = true;
            	}
            	break;
            	
            case MotionEvent.ACTION_UP:
            	if( event_start != null ) event_start.recycle();
            	event_start = null;
            	

            	long time = System.currentTimeMillis();
            	
            	// Two ups less than 300 ms apart make a double tap; for example, ups at 1000 ms
            	// and 1250 ms give onDoubleTapUp for the second.
            	if( time - nLastTapupTime < 300 ) {
            		Log.d("OnBKTourch", "onDoubleTapUp, "+bActionDownEventProc);
                	onDoubleTapUp(event, false);
                	nLastTapupTime = 0;
            	}
            	else {
            		Log.d("OnBKTourch", "onTapUp, "+bActionDownEventProc);
            		onTapUp(event, bActionDownEventProc);
            		nLastTapupTime = time;
            	}
            	
            	Log.d("OnBKTourch", String.format("ACTION_UP event count:%d",event.getPointerCount())+", diff:"+(time-nLastTapupTime)+", NewTime:"+time+", LastTime:"+nLastTapupTime);
            	
            	// Clears the offsets and ratio so the next gesture starts from zero.
            	diffXOld = diffYOld = 0;
            	fChangeDistanceRateY_old= 0; fChangeDistanceRateX_old= 0;
            	
            	break;

            case MotionEvent.ACTION_CANCEL:
            	// A cancelled gesture reports no tap, but its values are cleared as on up.
            	diffXOld = diffYOld = 0;
            	fChangeDistanceRateY_old= 0; fChangeDistanceRateX_old= 0;
            	break;
            }
			
			Log.d("onTouchEvent", String.format("nAction:%d, bActionDownEventProc:%d", action, bActionDownEventProc?1:0 ));
			// Returning true consumes the event, so the view keeps receiving the rest of the
			// gesture.
			return	true;
		}		
	}

	/**
	 * Alternative handler that builds its GestureDetector lazily on the first event; viewParent
	 * must be set before that event because its context is needed.
	 */
	public class	BKPlayerControlListener2
	{
		View	viewParent			= null;
		GestureDetector	mGestureDet		= null;
		
		public boolean onTouchEvent(MotionEvent event)
		{
			if( mGestureDet == null ){
				mGestureDet	= new GestureDetector( viewParent.getContext(), new GestureDetector.SimpleOnGestureListener(){
					@Override
					public boolean onDoubleTapEvent(MotionEvent e) {
						Log.d("BKPlayer2", "onDoubleTapEvent");
						return super.onDoubleTapEvent(e);
					}
					@Override
					public boolean onDown(MotionEvent e) {
						Log.d("BKPlayer2", "onDown");
						return false;
					}
					@Override
					public void onShowPress(MotionEvent e) {
						Log.d("BKPlayer2", "onShowPress");
					}
					@Override
					public boolean onSingleTapUp(MotionEvent e) {
						Log.d("BKPlayer2", "onSingleTapUp");
						return false;
					}
					@Override
					public boolean onScroll(MotionEvent e1, MotionEvent e2,
							float distanceX, float distanceY) {
						Log.d("BKPlayer2", "onScroll");
						return false;
					}
					@Override
					public void onLongPress(MotionEvent e) {
						Log.d("BKPlayer2", "onLongPress");
					}
					@Override
					public boolean onFling(MotionEvent e1, MotionEvent e2,
							float velocityX, float velocityY) {
						Log.d("BKPlayer2", "onFling");
						return false;
					}
				});
			}
			
			mGestureDet.onTouchEvent(event);
			
			return	true;
		}
	}
	
	/**
	 * Display density; it stays zero until the first onTouch, so dpToPx returns 0 before then.
	 */
	private	float	density	= 0;
	/**
	 * For example, density 2.0 and 10 dp give 20 px.
	 */
	public	int dpToPx(int dp) {
	    return Math.round(dp * density);
	}
	
	public	BKPlayerControlListener mBKPlayerTL	= new BKPlayerControlListener();
	public	BKPlayerControlListener2 mBKPlayerTL2	= new BKPlayerControlListener2();

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if( density == 0 ) density	= v.getResources().getDisplayMetrics().density;
		
		// The parent view is set on every event before the event is forwarded.
		mBKPlayerTL.viewParent	= v;
		return	mBKPlayerTL.onTouchEvent(event);
	}
	
	
	  /**
	   * Default tap callbacks only log; a subclass overrides them to react.
	   */
	  public void onTapUp(MotionEvent e, boolean bDrag ) {
	        Log.d("OnSwipe", String.format("onTapUp : e1:%f,%f", e.getX(), e.getY()) );
	    }

	  public void onDoubleTapUp(MotionEvent e, boolean bDrag ) {
	        Log.d("OnSwipe", String.format("onDoubleTapUp : e1:%f,%f", e.getX(), e.getY()) );
	    }
	  public void onTapDown(MotionEvent e) {
	  }
	  
	    /**
	     * The default returns false, so each drag move also falls through to onScroll.
	     */
	    public boolean onDrag(float distance, float distanceY, float dx, float dy, MotionEvent e1, MotionEvent e2) {
	        Log.d("OnSwipe", String.format("onDrag :%f,  e1:%f,%f > %f,%f", distance, e1.getX(), e1.getY(), e2.getX()-e1.getX(), e2.getY()-e1.getY()) );
	        return false;
	    }
	  

	    public boolean onScale(float distance, float distanceY, float dx, float dy, MotionEvent e1, MotionEvent e2) {
	        Log.d("OnSwipe", String.format("onScale :%f,%f", distance, distanceY) );
	        return false;
	    }
	  
	  
	  /**
	   * The last fallback for a move; its return value decides whether the stored offsets advance.
	   */
	  public boolean onScroll(MotionEvent e1, MotionEvent e2) {
        Log.d("OnSwipe", String.format("onScroll : e1:%f,%f > %f,%f", e1.getX(), e1.getY(), e2.getX()-e1.getX(), e2.getY()-e1.getY()) );
        return false;
    }
	  
	  /**
	   * These defaults report every call as handled.
	   */
	  public boolean onBrightness(float distance, float diff, MotionEvent e1, MotionEvent e2) {
        return true;
    }
	  
	  public boolean onStepMove(float distance, float diff, MotionEvent e1, MotionEvent e2){
		  return true;
	  }
	  
	  public boolean onVolume(float distance, float diff, MotionEvent e1, MotionEvent e2){
		  return true;
	  }
	  
}
