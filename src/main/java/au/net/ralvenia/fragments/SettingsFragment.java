/*
 * A settings screen that offers logging out of Facebook and, when a Twitter login exists, of
 * Twitter, shows the app version, and holds a switch that turns GCM push notifications on or off.
 * Flipping the switch first checks Google Play Services, then runs RegisterPushNotificationAsync,
 * which registers or unregisters with GCM and the app server and records the token and
 * "gcmEnabled" in preferences. When that task ends without a successful registration, the switch
 * is set back off with its listener detached. Each onResume takes the shared action bar from
 * DetailsFragment and makes this fragment its listener.
 */
package au.net.ralvenia.fragments;

import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import au.net.ralvenia.RalveNiaActivity;
import au.net.ralvenia.R;
import au.net.ralvenia.customviews.ActionBar;
import au.net.ralvenia.fragments.util.TwitterUtil;
import au.net.ralvenia.network.ServerRequestHandler;
import au.net.ralvenia.util.Util;

import com.facebook.login.LoginManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import org.json.JSONObject;

public class SettingsFragment extends Fragment implements ActionBar.ActionBarListener, CompoundButton.OnCheckedChangeListener, View.OnClickListener {

	/**
	 * The action bar belongs to DetailsFragment; this fragment only configures it.
	 */
	private ActionBar mActionbar;
	/**
	 * Its starting state comes from the "gcmEnabled" preference, which the background task writes
	 * after a register or unregister.
	 */
	private Switch mGcmSwitch;
	
	
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_settings, container, false);
		
		clearFacebookSession = (TextView)view.findViewById(R.id.settingsFragmentClearFacebookTextView);		
		
		clearFacebookSession.setTextColor(Color.BLACK);
		// The Facebook option is always shown, whatever the login state.
		clearFacebookSession.setVisibility(View.VISIBLE);
		clearFacebookSession.setOnClickListener(this);
		// Without a Twitter login clearTwitterSession stays null, so onClick never matches it.
		if(TwitterUtil.isLoggedIn(getActivity())){
			clearTwitterSession = (TextView)view.findViewById(R.id.settingsFragmentCleartwitterTextView);		
			clearTwitterSession.setVisibility(View.VISIBLE);
			clearTwitterSession.setOnClickListener(this);
		}
		mGcmSwitch=(Switch)view.findViewById(R.id.togglebutton);
		// Boolean.valueOf gives true only for the text "true" in any case, so a missing preference
		// (default "false") or any other value leaves the switch off.
		mGcmSwitch.setChecked(Boolean.valueOf(Util.getPreference(getActivity(), "gcmEnabled", "false")));
		// The listener is attached after setChecked, so restoring the saved state does not start a
		// register task.
		mGcmSwitch.setOnCheckedChangeListener(this);
		
		try {
			((TextView) view.findViewById(R.id.settings_fragment_application_version_name)).setText("Version:"+getRevison());
			  // When the club has a primary text colour the notification label is painted black,
			  // otherwise the version label is.
			  if (Util.club.getPrimaryTextColor() !=null )
		    	((TextView)view.findViewById(R.id.settingsFragmentNotificationTextView)).setTextColor(Color.BLACK);
		      else
		    	((TextView)view.findViewById(R.id.settings_fragment_application_version_name)).setTextColor(Color.BLACK);  
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Re-applied on every resume because the action bar is shared; the title comes from
		// resources and this fragment becomes its listener.
		mActionbar = DetailsFragment.getInstance().getActionBar();
		
		mActionbar.setItemsVisibility(true, false, false);
		mActionbar.setItemsText(null, getResources().getString(R.string.settings_fragment_action_bar_title), null);
		mActionbar.setActionBarListener(this);
	}

	@Override
	public void onLeftNavigationItemClicked() {
		// The left item hands control back to the main screen's menu.
		MainScreenFragment.getInstance().showMenuAnimation();
	}

	@Override
	public void onRightNavigationItemClicked() {
		//Currently not used
	}
	
	@Override
	public void onDestroyView() {		
		super.onDestroyView();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isEnable) {
		// isEnable is the switch's new state: true starts a registration, false an unregistration;
		// without Play Services the switch is pushed back off and no task runs.
		if(checkPlayServices()){
			new RegisterPushNotificationAsync(isEnable).execute();
		}else{
			mGcmSwitch.setChecked(false);
		}
		
	}
	/**
	 * Returns true only when Play Services reports SUCCESS. A user-recoverable error shows
	 * Google's own resolution dialog (request code 1500); any other error shows the app's "not
	 * installed" dialog. Either way false is returned.
	 */
	private boolean checkPlayServices() {
		boolean isAvailable=true;
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
		
		if (resultCode != ConnectionResult.SUCCESS) {
		    if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
		    	
		    	Dialog errDialog = GooglePlayServicesUtil.getErrorDialog(resultCode, getActivity(), 1500);
		    	errDialog.show();
		    	
		    } else {
		    	Util.showDialog(getActivity(),getResources().getString(R.string.gcm_error_dialog_title), 
						getResources().getString(R.string.gcm_error_dialog_googleplay_not_installed_message) ,android.R.drawable.ic_dialog_info);
		       
		        
		    }
		    isAvailable=false;
		}
		return isAvailable;
	}
	/**
	 * Gives the stored GCM token only when it is non-empty and was saved under the current
	 * versionCode. For example a token stored with "gcmRegisteredAppVersion" 3 while the app's
	 * versionCode is 4 yields null, as does an empty token or any exception such as a non-numeric
	 * stored version.
	 */
	private String getRegisteredPushToken(){
		String pushId = null;
		
		try{
			pushId = Util.getPreference(getActivity(), "gcmToken", "");
			if(pushId.isEmpty()){
				pushId = null;
			}else{
				int gcmVersion = this.getActivity().getPackageManager().getPackageInfo(this.getActivity().getPackageName(), 0).versionCode;
				int regVersion=Integer.parseInt(Util.getPreference(getActivity(), "gcmRegisteredAppVersion", "0"));
				if(gcmVersion!=regVersion){
					pushId=null;
				}
			}
		}catch(Exception e){
			Log.e(getClass().getName(),"Unable to get push notfication local stored status");
			pushId = null;
		}
		return pushId;
	}
	
	
	
	/**
	 * Runs the GCM and server calls off the main thread; the direction is fixed by the
	 * constructor, and isSuccess, set only after a confirmed registration, decides in
	 * onPostExecute whether the switch must be reset.
	 */
	private class RegisterPushNotificationAsync extends AsyncTask<Boolean, Void, Void>{
		Dialog progressDialog ;
		boolean isRegister;
		boolean isSuccess =false;
		public RegisterPushNotificationAsync(boolean isRegister) {
			this.isRegister=isRegister;
		}
		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(getActivity(), 
					getResources().getString(R.string.gcm_error_dialog_title), 
					isRegister?getResources().getString(R.string.gcm_dialog_registering_push_message)
							  :getResources().getString(R.string.gcm_dialog_unregistering_push_message));
			// Not cancelable, so the user waits until onPostExecute closes it.
			progressDialog.setCancelable(false);
		}
		@Override
		protected Void doInBackground(Boolean... params) {
			try{
				// Network and then server reachability are checked before any GCM call; each
				// failure shows a dialog and leaves isSuccess false.
				if(!RalveNiaActivity.isNetworkAvailable()){
					
					Util.showDialog(getActivity(),getResources().getString(R.string.login_fragment_dialog_title),
							getResources().getString(R.string.network_not_available), android.R.drawable.ic_dialog_alert);
					
					
				}else if(!ServerRequestHandler.getInstance().isServerReachable()){
					
					Util.showDialog(getActivity(),getResources().getString(R.string.login_fragment_dialog_title), 
							getResources().getString(R.string.network_server_not_reachable), android.R.drawable.ic_dialog_alert);
					
					
				}else{
					
					GoogleCloudMessaging  gcm = GoogleCloudMessaging.getInstance(getActivity());
					if(isRegister){
						
						String pushId = gcm.register("YOUR_GCM_SENDER_ID");
						JSONObject jsonResponse = ServerRequestHandler.getInstance().registerPushToken(pushId);
						// Only a response whose "status" is "success" (any case) saves the token
						// and the enabled flag; any other status shows the failure dialog.
						if(jsonResponse.getString("status").equalsIgnoreCase("success")){
							Util.storePreference(getActivity(), "gcmToken", pushId);
							Util.storePreference(getActivity(), "gcmEnabled", "true");
							isSuccess=true;
						}else{
							Util.showDialog(getActivity(),getResources().getString(R.string.gcm_error_dialog_title), 
									getResources().getString(R.string.gcm_dialog_error_gcm_register_failed), android.R.drawable.ic_dialog_alert);
							
						}					
					}else{
						// Unregistration clears the enabled flag before telling the server, and
						// reads back the stored token for that call; the token preference itself
						// is kept.
						gcm.unregister();
						Util.storePreference(getActivity(), "gcmEnabled", "false");
						ServerRequestHandler.getInstance().unRegisterPushToken(Util.getPreference(getActivity(), "gcmToken", ""));
						
					}
				}
			}catch (Exception e) {
				// Any exception, including a response without "status", ends here with the
				// registration-failed dialog, whichever direction was running.
				Util.showDialog(getActivity(),getResources().getString(R.string.gcm_error_dialog_title), 
						getResources().getString(R.string.gcm_dialog_error_gcm_register_failed), android.R.drawable.ic_dialog_alert);
				
				Log.e(getClass().getName(),"Unable to register / unregister push notification");
				e.printStackTrace();
			}
			
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			// isSuccess is never set by an unregister, so that path also ends with the switch off.
			if(!isSuccess){
				// Without the listener, so turning the switch back starts no unregister.
				mGcmSwitch.setOnCheckedChangeListener(null);
				mGcmSwitch.setChecked(false);
				mGcmSwitch.setOnCheckedChangeListener(SettingsFragment.this);
			}
			// Closed last, after the switch has its final state.
			progressDialog.cancel();
		}
	}
	 /**
	  * Caches versionName in a static field, so the package lookup runs once per process; if it
	  * fails, null is returned and the next call tries again.
	  */
	 public String getRevison() throws PackageManager.NameNotFoundException, IOException {
		 if(versionName==null){
	      try {
			versionName =  getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
	      	} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
	      	}
		 }
	      return versionName;
	 }
	 private static String versionName;
	 TextView clearFacebookSession;
	 TextView clearTwitterSession;
	@Override
	public void onClick(View v) {
		// Views are matched by identity; each logout hides its own option so it cannot be pressed
		// twice.
		if(v==clearFacebookSession){
				LoginManager.getInstance().logOut();
				clearFacebookSession.setVisibility(View.GONE);
		}
		if(v==clearTwitterSession){
			TwitterUtil.logout(getActivity());
			clearTwitterSession.setVisibility(View.GONE);
		}		
	}
	 
	
}
