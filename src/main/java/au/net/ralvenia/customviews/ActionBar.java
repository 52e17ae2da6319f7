/*
 * Builds the app's top bar as a Fragment: a left text or menu button with an optional arrow, a
 * title, and a right text or refresh button, with taps passed to one listener. onCreateView
 * inflates the layout, caches each child view in fields, makes this fragment the click listener of
 * the left text, the arrow and the right text, and paints the background. The setters all write to
 * those cached views, so they work only after onCreateView has run. setItemsVisibility and
 * setItemsText both change the left view's background, so whichever runs last decides between menu
 * icon and text.
 */
package au.net.ralvenia.customviews;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import au.net.ralvenia.R;
import au.net.ralvenia.util.Util;

public class ActionBar extends Fragment implements View.OnClickListener{
    
    /**
     * Root of the inflated layout, kept so setActionbarColor can paint the whole bar later.
     */
    View actionbar;
    TextView leftNavigationView;
    TextView rightNavigationView;
    TextView titleView;
    RelativeLayout rightNavigationContainer;
    /**
     * Receiver of left and right taps; null until setActionBarListener is called, and taps do
     * nothing while it is null.
     */
    ActionBarListener actionbarListener;
    ImageView navigationImage;
    
    /**
     * Callbacks for the two tappable sides; the left one fires for both the left text and the
     * arrow image.
     */
    public static interface ActionBarListener{
        public void onLeftNavigationItemClicked();
        public void onRightNavigationItemClicked();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_actionbar,container,false);
        navigationImage = (ImageView) view.findViewById(R.id.actionbarNavigationArrow);
        leftNavigationView = (TextView) view.findViewById(R.id.actionbarLeftView);
        titleView = (TextView) view.findViewById(R.id.actionbarTitle);
        rightNavigationContainer = (RelativeLayout) view.findViewById(R.id.actionbarRightContainer);
        rightNavigationView = (TextView) view.findViewById(R.id.actionbarRightNavigationText);
        
        leftNavigationView.setOnClickListener(this);
        navigationImage.setOnClickListener(this);
        rightNavigationView.setOnClickListener(this);
        
        //save actionbar view
        actionbar =  view;
        
        //use the club tint color, or the default actionbar color
        setActionbarColor((Util.club != null && Util.club.getTintColor()!=null)? Color.parseColor("#"+Util.club.getTintColor()):getResources().getColor(R.color.actionbar_default_background_color));
       
        // The root is stored in actionbar before the color is applied because setActionbarColor
        // paints that field; the club tint gets a '#' prefix so Color.parseColor reads it as a hex
        // color, and the default resource color is used when there is no club or no tint.
        return view;
    }
    

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * The first flag shows or hides the left text and the second the right container, using
     * INVISIBLE so their space is kept. The third picks arrow mode, which shifts the text right by
     * the arrow margin and shows the arrow, or menu mode, which sets the same margin negated,
     * removes the arrow and swaps the text for the menu drawable.
     */
    public void setItemsVisibility(boolean leftNavigationview, boolean rightNavigationView, boolean isLeftNavigated){
        leftNavigationView.setVisibility(leftNavigationview? View.VISIBLE:View.INVISIBLE);
        rightNavigationContainer.setVisibility(rightNavigationView? View.VISIBLE:View.INVISIBLE);
        if(isLeftNavigated){
            //When left text is for navigation reposition the pos of text view
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) leftNavigationView.getLayoutParams();
            lp.leftMargin = getResources().getDimensionPixelSize(R.dimen.actionbar_text_navigation_arrow_left_margin);
            leftNavigationView.setLayoutParams(lp);
            navigationImage.setVisibility(View.VISIBLE);
            
        }else{
            //when left button is navigation menu
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) leftNavigationView.getLayoutParams();
            //reset the position to it's original place
            lp.leftMargin = -getResources().getDimensionPixelSize(R.dimen.actionbar_text_navigation_arrow_left_margin);
            leftNavigationView.setLayoutParams(lp);
            navigationImage.setVisibility(View.GONE);
            leftNavigationView.setText("");
            leftNavigationView.setBackgroundResource(R.drawable.actionbar_menu);
        }
    }
    
    /**
     * A null left title restores the menu icon, a null title keeps the current title, and a null
     * right title leaves the right side as it was; a non-null right title also shows the container
     * and removes any refresh drawable.
     */
    public void setItemsText(String leftNavigationTitle, String title, String rightNavigationTitle){
        if(leftNavigationTitle != null){
            //clear the menu image
            leftNavigationView.setBackgroundResource(0);
            leftNavigationView.setText(leftNavigationTitle);
        }else{
            //show the menu button
            leftNavigationView.setText("");
            leftNavigationView.setBackgroundResource(R.drawable.actionbar_menu);

        }
        
        //reset Title
        if(title != null){
            titleView.setText(title);
        }

        if(rightNavigationTitle != null){
            rightNavigationContainer.setVisibility(View.VISIBLE);
            rightNavigationView.setBackgroundResource(0);
            rightNavigationView.setText(rightNavigationTitle);
        }
    }
    
    public void setActionBarListener(ActionBarListener listener){
        actionbarListener = listener;
    }

    public void setActionbarColor(int color) {
        // Throws if called before onCreateView, since actionbar is only set there.
        actionbar.setBackgroundColor(color);

    };
    
    //show refresh button to replace topbar text
    public void showRefreshButton(){
        // Clearing the text leaves only the drawable showing; a later setItemsText with a right
        // title removes the drawable again.
        rightNavigationView.setText("");
        rightNavigationView.setBackgroundResource(R.drawable.refresh);
        
    }

    @Override
    public void onClick(View v) {
        // Views are told apart by id, so these ids must match those looked up in onCreateView.
        if(actionbarListener != null){
            if(v.getId() == R.id.actionbarLeftView || v.getId() == R.id.actionbarNavigationArrow){
                actionbarListener.onLeftNavigationItemClicked();
            }else if(v.getId() == R.id.actionbarRightNavigationText){
                actionbarListener.onRightNavigationItemClicked();
            }else{
                Log.i(getClass().getName(),"No interactable item clicked");
            }
        }
    }

    
}
