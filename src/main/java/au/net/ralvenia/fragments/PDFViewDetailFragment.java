/*
 * Shows a web address in a WebView and drives an action bar fragment that is looked up by
 * container id in the activity on each resume. The title shows "Loading..." while a page loads and
 * the page title once it finishes. A load error opens a dialog that either reloads or closes the
 * viewer. setClubInfo must be called before the view is created, or nothing is loaded.
 */
package au.net.ralvenia.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import au.net.ralvenia.RalveNiaActivity;
import au.net.ralvenia.R;
import au.net.ralvenia.customviews.ActionBar;

/**
 * Fragment for displaying a PDF document in a web view
 */
public class PDFViewDetailFragment extends Fragment implements ActionBar.ActionBarListener {

	private WebView mPDFView;
	private String pdfUrl = null;
	private String clubName = null;
	private ActionBar mActionbar;

	public void setClubInfo(String pdfUrl, String clubName) {
		if (!pdfUrl.startsWith("http://") && !pdfUrl.startsWith("https://")) {
			pdfUrl = "http://" + pdfUrl;
		}
		this.pdfUrl = pdfUrl;
		this.clubName = clubName;
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_pdfview, container, false);
		// Without an address the layout is returned untouched and mPDFView stays null.
		if (pdfUrl != null) {
			mPDFView = (WebView) view.findViewById(R.id.pdfView);
			// The "Try again" button reloads through a javascript: URL, which runs only while
			// JavaScript is enabled.
			mPDFView.getSettings().setJavaScriptEnabled(true);
			mPDFView.loadUrl(pdfUrl);
			mPDFView.setWebViewClient(new WebViewClient() {
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					// mActionbar is null before the first onResume and after onDetach.
					if (mActionbar != null) {

						mActionbar.setItemsText(null, "Loading...", getResources().getString(R.string.done_button_name));
					}
				}

				public void onPageFinished(WebView view, String url) {
					if (mActionbar != null) {

						mActionbar.setItemsText(null, view.getTitle(), getResources().getString(R.string.done_button_name));
					}
				}

				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					// The viewer may have been closed before the error arrived.
					if (getActivity() == null) {
						return;
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setMessage(R.string.web_error_msg_name).setTitle(clubName).setCancelable(true).setPositiveButton(R.string.tryagain_action_name, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							mPDFView.loadUrl("javascript:window.location.reload( true )");
							dialog.dismiss();
						}
					}).setNegativeButton(R.string.cancel_action_name, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// Cancel both closes the dialog and pops this viewer.
							RalveNiaActivity.popCurrentFragment();
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
				}
			});
		}
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		mActionbar = (ActionBar) getActivity().getFragmentManager().findFragmentById(R.id.fragmentPDFActionBar);
		mActionbar.setItemsVisibility(false, true, false);
		mActionbar.setItemsText(null, "Menu", getResources().getString(R.string.done_button_name));
		mActionbar.setActionbarColor(getResources().getColor(R.color.fragment_facebook_post_actionbar_color));
		mActionbar.setActionBarListener(this);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		if (mActionbar != null) {
			// commitAllowingStateLoss lets the removal go ahead even after the activity's state
			// has been saved; clearing the field stops the page callbacks from updating it.
			getFragmentManager().beginTransaction().remove(mActionbar).commitAllowingStateLoss();
			mActionbar = null;
		}
	}

	@Override
	public void onLeftNavigationItemClicked() {
	}

	@Override
	public void onRightNavigationItemClicked() {
		// The right "Done" item closes the viewer.
		RalveNiaActivity.popCurrentFragment();
	}
}
