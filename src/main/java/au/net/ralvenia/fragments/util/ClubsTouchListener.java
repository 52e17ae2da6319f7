/*
 * Gives a view a pressed and released look. The constructor picks the colours and backgrounds,
 * then sets the starting look from the view's focus state. onTouch switches to the active look on
 * ACTION_DOWN and back to the inactive look on ACTION_UP. It returns false, so the view's normal
 * click handling still runs.
 */
package au.net.ralvenia.fragments.util;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import au.net.ralvenia.preloadedimages.ImageNames;
import au.net.ralvenia.util.Util;

public class ClubsTouchListener implements View.OnTouchListener
{

    private final String DEFAULT_TEXT_COLOR="ffffff";
    private Drawable mActive;
    private Drawable mInActive;
    private int mActiveColor;
    private int mInActiveColor;

    public ClubsTouchListener(View v, String colorActive, String colorInActive, String activeImgPath, String inactiveImgPath)
    {
	// Each colour falls back to the other, then to white. For example, with colorActive null and
	// colorInActive "00ff00", both colours become #00ff00. Color.parseColor throws
	// IllegalArgumentException on text it cannot parse.
	mActiveColor=Color.parseColor("#"+(colorActive!=null?colorActive:(colorInActive!=null?colorInActive:DEFAULT_TEXT_COLOR)));
	mInActiveColor=Color.parseColor("#"+(colorInActive!=null?colorInActive:(colorActive!=null?colorActive:DEFAULT_TEXT_COLOR)));
	
	// Fall back to the inactive image, then to the active colour value
	activeImgPath=activeImgPath==null?inactiveImgPath:activeImgPath;
	activeImgPath=activeImgPath==null?colorActive:activeImgPath;
	
	// A remote URL falls back to the preloaded active image below.
	if (activeImgPath != null && activeImgPath.startsWith("http"))
	    activeImgPath = null;
	
	// A local file name is resolved under Util.clubImagesPath. Otherwise the preloaded large
	// active button image is used. Drawable.createFromPath returns null if the file cannot be
	// decoded.
	mActive=activeImgPath!=null && !activeImgPath.startsWith("http") ?
		Drawable.createFromPath(Util.clubImagesPath+"/"+activeImgPath) :
		Drawable.createFromPath(Util.clubPreloadedImagePath+"/"+ImageNames.LARGE_BUTTON_ACTIVE.getImageName());
	
	
	// The inactive image has no fallback to the active one. A null or remote path goes straight to
	// the preloaded inactive image.
	mInActive=inactiveImgPath!=null && !inactiveImgPath.startsWith("http") ?
		Drawable.createFromPath(Util.clubImagesPath+"/"+inactiveImgPath) :
		Drawable.createFromPath(Util.clubPreloadedImagePath+"/"+ImageNames.LARGE_BUTTON_INACTIVE.getImageName());
	
	initializeOnce(v);
    }

    private void initializeOnce(View v)
    {
	// A focused view starts in the active look, and any other view starts inactive.
	if (v.isFocused())
	{
	    v.setBackgroundDrawable(mActive);
	    if (v instanceof TextView)
		((TextView)v).setTextColor(mActiveColor);
	}
	else
	{
	    v.setBackgroundDrawable(mInActive);
	    if (v instanceof TextView)
		((TextView)v).setTextColor(mInActiveColor);
	}
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
	// Only press and release change the look. Moves and other actions leave it as it is.
	switch(event.getAction())
	{
	    case MotionEvent.ACTION_DOWN:
		v.setBackgroundDrawable(mActive);
		if (v instanceof TextView)
		    ((TextView)v).setTextColor(mActiveColor);
		break;

	    case MotionEvent.ACTION_UP:
		v.setBackgroundDrawable(mInActive);
		if (v instanceof TextView)
		    ((TextView)v).setTextColor(mInActiveColor);
		break;

		default:
		    break;
	}
	// Returning false leaves the event unconsumed, so click listeners on the view still fire.
	return false;
    }
}
