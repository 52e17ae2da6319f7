/*
 * Draws a row of page dots, the current page in a selected color, and reports which dot was
 * tapped. onDraw centers the row and stores its left edge in mStartx, and onTouchEvent reuses that
 * value to turn a touch x into a dot index, so touches map correctly only after a first draw.
 * Callers set the count with setNumberOfPages and move the highlight with onPageChanged, which
 * redraws.
 */
package au.net.ralvenia.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import au.net.ralvenia.R;
import au.net.ralvenia.util.Util;

public class PageIndicatorView extends View{

    
    int  mNoOfPages=2,mCurPage=0;
    Paint mPaint = new Paint();
    int mDotRadius =0,mDotGap =0,mStartx=0;
    onPageIndicatorClickListener mListener;
    public PageIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDotRadius = (int) Util.convertDPToPixel(8, context);
        mDotGap = (int) Util.convertDPToPixel(5, context);
        mPaint.setStyle(Paint.Style.FILL);
    }
    
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Each dot takes a slot of 3 radii, a 2-radius circle plus 1 radius of space. With
                // radius 16px, 3 pages and width 300, mStartx is (300-144)/2 = 78 and endx 222; a
                // touch at x=140 gives (140-78)/48 = 1, the second dot. The vertical band is one
                // radius tall around the center.
                int endx = mStartx + (mDotRadius * 3 * mNoOfPages);
                int xPos = (int) event.getX();
                int starty = (getHeight()/2) - (mDotRadius/2);
                int endy =  (getHeight()/2) + (mDotRadius/2);
                int yPos = (int) event.getY();
                // if user touches outside this container
                if (!(yPos >= starty && yPos <= endy && xPos >= mStartx && xPos < endx)) {
                } else {
                    xPos -= mStartx;
                    int touchPos = xPos / (mDotRadius * 3);
                    if (mListener!= null) {
                        mListener.onPageIndicatorClicked(touchPos);
                    }
                }
                break;
        }
        // Returning false leaves the gesture unconsumed, so this view gets only the down event of
        // each touch.
        return false;
    };
    
    public void onDraw(Canvas canvas) {
        mStartx = (getWidth() - mNoOfPages* (mDotRadius * 3))/2;
        int startx =mStartx, starty = getHeight()/2;
        for(int i=0;i<mNoOfPages;i++){
            if(i== mCurPage){

                mPaint.setColor(getResources().getColor(R.color.page_indicator_sel_dot_color));
                canvas.drawCircle(startx+mDotRadius, starty,mDotRadius, mPaint);
            }else{
                mPaint.setColor(getResources().getColor(R.color.page_indicator_unsel_dot_color));
                canvas.drawCircle(startx+mDotRadius, starty, mDotRadius, mPaint);
            }
            startx+=mDotRadius*3;
        }
        
    }
    
    public void onPageChanged(int pageNum){
        mCurPage = pageNum;
        // invalidate schedules onDraw to repaint; an index outside 0 to count-1 highlights no dot.
        invalidate();
    }
    
    
    public void setOnPageIndicatorClickListener(onPageIndicatorClickListener listener){
        mListener = listener;
    }
    
    public void setNumberOfPages(int numOfPages){
        // No redraw is requested, so the new count appears at the next draw.
        this.mNoOfPages = numOfPages;
    }
    
    public interface onPageIndicatorClickListener{
        public void onPageIndicatorClicked(int selectedPageNumber);
    }
    



}
