/*
 * A HorizontalScrollView that snaps to whole promotion images when the finger is lifted. Each
 * image slot is PromotionSlidingFragment.IMAGE_WIDTH plus a 30-unit gap converted by
 * Util.convertPixelToDP. The view is its own touch listener and also feeds events to a
 * GestureDetector whose callbacks all return false.
 */
package au.net.ralvenia.customcontrols;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;

import au.net.ralvenia.util.Util;

public class PromotionsCustomScrollView extends HorizontalScrollView implements GestureDetector.OnGestureListener, ViewTreeObserver.OnScrollChangedListener,View.OnTouchListener{

    GestureDetector gestureDedector;
    int curIndex;
    /**
     * Set on the first touch to half of IMAGE_WIDTH, because that value exists only after the
     * fragment's onCreateView.
     */
    private int MAX_SCROLL_PIXELS_TO_MOVE;

	public PromotionsCustomScrollView(Context context,AttributeSet attrset) {
		super(context,attrset);
		setOnTouchListener(this);
		curIndex = 0;
        gestureDedector = new GestureDetector(context, this);
		
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		System.out.println("InterceptTouchEvent");
		return super.onInterceptTouchEvent(ev);
	}
	@Override
    public int computeScrollDeltaToGetChildRectOnScreen(Rect rect) {
        System.out.println("computeScrollDeltaToGetChildRectOnScreen");
        // Returning 0 stops child focus and rectangle requests from scrolling the view.
        return 0;
    }
    @Override
    public void computeScroll() {
       System.err.println();
    }
    @Override
    public boolean onTouch(View view, MotionEvent me) {
		
		System.out.println("onTouch");
		gestureDedector.onTouchEvent(me);
        if(MAX_SCROLL_PIXELS_TO_MOVE == 0){
        	MAX_SCROLL_PIXELS_TO_MOVE = (PromotionSlidingFragment.IMAGE_WIDTH / 2);
        }
		switch (me.getAction()) {
		// With IMAGE_WIDTH 864 and a gap of 60, scrollX 1500 gives index 1 and remainder 576.
		// Since 576 > 432, curIndex becomes 2 and scrollTo moves to 1848.
		case MotionEvent.ACTION_UP: 
			// Snap to the nearest image once the finger is lifted
			 // Image i starts at i * (IMAGE_WIDTH + margin), as scrollTo below places it.
			 int currentImageIndex = getScrollX() / (PromotionSlidingFragment.IMAGE_WIDTH + (int) Util.convertPixelToDP(30,getContext()));
			 int additionalScrollVol = getScrollX() % (PromotionSlidingFragment.IMAGE_WIDTH + (int) Util.convertPixelToDP(30, getContext()));
			 if(additionalScrollVol > (PromotionSlidingFragment.IMAGE_WIDTH / 2)){
				 curIndex  = currentImageIndex + 1;
			 }else{
				 curIndex	 = currentImageIndex;
			 }
			 scrollTo(curIndex * (PromotionSlidingFragment.IMAGE_WIDTH) + (curIndex * (int) Util.convertPixelToDP(30,getContext())) , getScrollY());
			System.out.println("current Index:"+curIndex +"get max scroll amount"  + getMaxScrollAmount());
			break;
		default:
			break;
		}
		// Returning false lets HorizontalScrollView still handle every event itself.
		return false;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		System.out.println(" On scroll changed");
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		System.out.println(" On scrolllll");
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	/**
	 * The last snapped index, which is 0 until the first finger lift.
	 */
	public int getCurrentIndex(){
		return curIndex;
	}

	@Override
	public void onScrollChanged() {
		System.out.println(" On scroll changed");
	}


}
