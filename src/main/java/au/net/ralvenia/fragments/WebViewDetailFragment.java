/*
 * Shows a web page in an embedded WebView, with refresh, back, forward and stop buttons and an
 * action bar whose right item closes the fragment. The caller sets the address and the menu flag
 * before the view is created, since onCreateView reads them once to start loading. onResume finds
 * the action bar in the activity's FragmentManager or else the child one, and the WebViewClient
 * retitles it as pages start and finish. onDestroyView stops loading and removes the action bar
 * from the manager it came from.
 */
package au.net.ralvenia.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import au.net.ralvenia.RalveNiaActivity;
import au.net.ralvenia.R;
import au.net.ralvenia.customviews.ActionBar;

public class WebViewDetailFragment extends Fragment implements ActionBar.ActionBarListener, 
																View.OnClickListener {
	
	private ActionBar mActionbar;
	/**
	 * Records which manager held the action bar so onDestroyView removes it from the same one.
	 */
	private boolean useChildManager;
	private String clubUrl = null;
	private boolean mIsMenuURL = false;
	private boolean mIsFinishedDownload = false;
	
	public void setClubUrl(String url){
		if(!url.startsWith("http://") && !url.startsWith("https")) {
			url = "http://" + url;
		}
		clubUrl = url;
	}
	
	public void setIsMenuUrl(boolean isMenu){
		mIsMenuURL = isMenu;
	} 
	
	private WebView mWebView;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_webview, container, false);
		// Returning true consumes touches that reach the container so they do not pass to the
		// views behind this fragment.
		view.findViewById(R.id.fragmentWebViewContainer).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		
		// The WebView loads only if setClubUrl was called before the view was created.
		mWebView = (WebView) view.findViewById(R.id.webView);
		if(clubUrl != null){
			// JavaScript and built-in zoom are set before the first load.
			mWebView.getSettings().setJavaScriptEnabled(true);
			mWebView.getSettings().setBuiltInZoomControls(true);
			mWebView.loadUrl(clubUrl);
			mWebView.setWebViewClient(new WebViewClient(){
				
				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					// The action bar is null before onResume and after onDestroyView, so callbacks
					// arriving then change nothing.
					if(mActionbar !=null){
						mActionbar.setItemsText(null, "Loading...", getResources().getString(R.string.done_button_name));
					}
				}
				
				@Override
				public void onPageFinished(WebView view, String url) {
					if(mActionbar !=null && view!=null){
						Log.i(null,"onPageFinished Called");
						mIsFinishedDownload=true;
						
						// Menu pages get the fixed title "Menus"; others show the page's own
						// title.
						if(mIsMenuURL){
						mActionbar.setItemsText(null, "Menus", getResources().getString(R.string.done_button_name));
						}else{
						mActionbar.setItemsText(null, view.getTitle(), getResources().getString(R.string.done_button_name));
						}
					}
				}
				@Override
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {
					// The page may have been closed before the error arrived.
					if(getActivity() == null){
						return;
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(
			                getActivity());
					builder.setMessage(R.string.web_error_msg_name)
					 .setTitle(R.string.web_error_title_name)
				       .setCancelable(false)
				       .setPositiveButton(R.string.ok_action_name, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								
								dialog.dismiss();
								// Closing the dialog also closes this page.
								RalveNiaActivity.popCurrentFragment();
							}
						});
					AlertDialog alert = builder.create();
					alert.show();
				}
			});
		}
		
		int[] menuBtnIds = { R.id.refreshButton, R.id.leftArrowButton, R.id.rightArrowButton, R.id.cancelButton };
		for(int i = 0; i < menuBtnIds.length; i ++) {
			view.findViewById(menuBtnIds[i]).setOnClickListener(this);
		}
		
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The activity's manager is tried first; if it lacks the action bar, the child manager's
		// copy is used.
		mActionbar = (ActionBar) getActivity().getFragmentManager().findFragmentById(R.id.fragmentWebViewActionBar);
		if(mActionbar == null) {
			mActionbar = (ActionBar) getChildFragmentManager().findFragmentById(R.id.fragmentWebViewActionBar) ;
			useChildManager = true;
		}		
		mActionbar.setItemsVisibility(false, true, false);
		mActionbar.setItemsText(null, "Loading...", getResources().getString(R.string.done_button_name));
		mActionbar.setActionBarListener(this);
		mActionbar.setActionbarColor(getResources().getColor(R.color.fragment_facebook_post_actionbar_color));
		
		
		Log.i(null,"onResume Called");
		
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Log.i(null,"onDestroyView Called");
		
		mWebView.stopLoading();
		if (mActionbar != null) {
			// The removal is skipped once that manager is destroyed, since a transaction can no
			// longer be committed there.
			FragmentManager fragmentManager = useChildManager ? getChildFragmentManager() : getFragmentManager();
			if (!fragmentManager.isDestroyed())
				fragmentManager.beginTransaction().remove(mActionbar).commit();
			mActionbar = null;
		}
	}
	
	@Override
	public void onLeftNavigationItemClicked() {
		//Not used
	}

	@Override
	public void onRightNavigationItemClicked() {
		Log.i(null,"onRightNavigationItemClicked Called");
		// The right item, labelled with the done text, closes the page.
		RalveNiaActivity.popCurrentFragment();
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.refreshButton){
			// Reloads through JavaScript so the current page, not clubUrl, is fetched again.
			mWebView.loadUrl("javascript:window.location.reload( true )");
		} else if(v.getId() == R.id.leftArrowButton){
			if(mWebView.canGoBack()) {
				mWebView.goBack();
			}	
		} else if(v.getId() == R.id.rightArrowButton){
			if(mWebView.canGoForward()) {
				mWebView.goForward();
			}				
		} else if(v.getId() == R.id.cancelButton){
			// Stop only halts the current load; what is already shown stays.
			mWebView.stopLoading();
		}
	}

}
