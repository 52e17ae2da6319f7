/*
 * Screen for composing a Facebook share. init must hand over the JSON payload before the view is
 * created. onCreateView fills the message box from "message" and the image from "filePath" or,
 * failing that, a BitmapDrawable under "image", then sets up the fragment's own embedded action
 * bar. The right button passes the edited text and the optional "url" to the base class's
 * shareImage. onDestroy removes the action bar fragment from whichever manager held it.
 */
package au.net.ralvenia.fragments;

import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import au.net.ralvenia.RalveNiaActivity;
import au.net.ralvenia.R;
import au.net.ralvenia.customviews.ActionBar;
import au.net.ralvenia.fragments.util.FacebookBaseFragment;
import au.net.ralvenia.util.Util;

import com.facebook.AccessToken;

import org.json.JSONObject;

public class FacebookPostFragment extends FacebookBaseFragment implements ActionBar.ActionBarListener {

	private ActionBar mActionbar;
	private JSONObject mJsonObj;
	private EditText mEditText;
	private Boolean useChildManager = false;
	private String initiatedClassName;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle saveInstanceState) {
		View view = inflater.inflate(R.layout.fragment_facebook_post, parent, false);
		// If init was not called, mJsonObj is null and the NullPointerException lands in the catch
		// below. The view is then returned without its message, image or action bar set up.
		try {
			mEditText = (EditText) view.findViewById(R.id.fragmentFacebookPostMessage);
			if (mJsonObj.has("message")) {
				mEditText.setText(mJsonObj.getString("message"));
			}
			// A file path takes precedence over an in-memory image when both are present.
			if (mJsonObj.has("filePath")) {
				ImageView imgView = (ImageView) view.findViewById(R.id.fragmentFacebookPostImage);
				imgView.setImageBitmap(Util.loadBitmapFromFile(getClass().getSimpleName(), Util.clubImagesPath, mJsonObj.getString("filePath"), imgView));
			} else if (mJsonObj.has("image")) {
				((ImageView) view.findViewById(R.id.fragmentFacebookPostImage)).setImageDrawable(new BitmapDrawable(getResources(), ((BitmapDrawable) mJsonObj.get("image")).getBitmap()));
			}
			// As in the calendar lookup elsewhere, the parent manager is tried before the child
			// manager, and useChildManager remembers which one matched for onDestroy.
			mActionbar = (ActionBar) getFragmentManager().findFragmentById(R.id.fragmentFacebookPostActionbar);
			if (mActionbar == null) {
				mActionbar = (ActionBar) getChildFragmentManager().findFragmentById(R.id.fragmentFacebookPostActionbar);
				useChildManager = true;
			}
			mActionbar.setItemsVisibility(true, true, false);
			mActionbar.setItemsText(getResources().getString(R.string.fragment_facebook_post_actionbar_left_navigation_text), getResources().getString(R.string.fragment_facebook_post_actionbar_title),
					getResources().getString(R.string.fragment_facebook_post_actionbar_right_navigation_text));
			mActionbar.setActionBarListener(this);
			mActionbar.setActionbarColor(getResources().getColor(R.color.fragment_facebook_post_actionbar_color));
		} catch (Exception e) {
			Log.e(getClass().getName(), "Unable to init facebook post fragment");
			e.printStackTrace();
		}

		// Returning true consumes every touch on the root view, so touches do not reach views
		// lying beneath this fragment.
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		FragmentManager manager;
		if (useChildManager) {
			manager = getChildFragmentManager();
		} else {
			manager = getFragmentManager();
		}
		// The action bar is null when the setup above failed.
		if (mActionbar != null && !manager.isDestroyed()) {
			manager.beginTransaction().remove(mActionbar).commit();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		AccessToken.getCurrentAccessToken();
	}

	public void init(JSONObject jsonObject, String initiatedClassName) {
		// Must be called before the fragment's view is created, because onCreateView reads the
		// payload.
		this.mJsonObj = jsonObject;
		this.initiatedClassName = initiatedClassName;
	}

	@Override
	public void onLeftNavigationItemClicked() {
		// Back pops this fragment through the activity's static method without sharing anything.
		RalveNiaActivity.popCurrentFragment();
	}

	@Override
	public void onRightNavigationItemClicked() {
		try {
			// The message as the user has typed it; with no "url", it is shared without a link.
			shareImage(mEditText.getText().toString(), mJsonObj.optString("url", null));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
