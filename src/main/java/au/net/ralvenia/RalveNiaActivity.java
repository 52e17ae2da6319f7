/*
 * Hosts the screen container that static methods fill from anywhere in the app: they add, replace
 * or pop fragments in R.id.FragmentContainer through the current instance held in me. The
 * fragments list follows those transactions, growing on each add or replace and losing its last
 * entry on each pop or back press. onCreate sends a process with no club to SplashActivity;
 * otherwise it sets the Flurry key, the notification flags, connectivity, bitmap limits and the
 * main screen. The static helpers work only while me is set, by onCreate or onResume; onDestroy
 * clears it and stops requests, timers and native bitmap memory.
 */
package au.net.ralvenia;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import au.net.ralvenia.db.DatabaseHelper;
import au.net.ralvenia.db.table.Club;
import au.net.ralvenia.fragments.MainScreenFragment;
import au.net.ralvenia.fragments.MenuFragment;
import au.net.ralvenia.fragments.util.TwitterUtil;
import au.net.ralvenia.network.RequestHandler;
import au.net.ralvenia.util.RalveNiaTimer;
import au.net.ralvenia.util.PortingValues;
import au.net.ralvenia.util.Util;
import au.net.ralvenia.util.jni.JniBitmapHolder;

import com.facebook.FacebookSdk;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class RalveNiaActivity extends Activity {

	/**
	 * Current instance behind every static helper; it is null before onCreate and after onDestroy,
	 * so getContext and the fragment methods must only run in between.
	 */
	private static RalveNiaActivity me ;
	private static ConnectivityManager connManager;
	private static NetworkInfo mobileState,wifiState ;

	/**
	 * Cleared in onCreate before the main screen is added, so it starts each activity with that
	 * one entry.
	 */
	public static ArrayList<Fragment> fragments = new ArrayList<Fragment>();

    private static Fragment mPrevFragment;
   public static Picasso picasso;
	public static PortingValues portingValues;

	/**
	 * Adds on top of the current fragment and records the step under tag, so back removes it
	 * again; the transaction always uses me's FragmentManager.
	 */
	public static void addFragment(FragmentManager fragManager,Fragment fragment,String tag){
		Log.d("addFragment", " "+fragment.toString());
		FragmentTransaction ft = me.getFragmentManager().beginTransaction();
		ft.add(R.id.FragmentContainer, fragment);
		ft.addToBackStack(tag);
		ft.commit();
		fragments.add(fragment);
        mPrevFragment = fragment;
	}

    /**
     * Swaps the container's content; only a non-null backStackTag lets back bring the previous
     * fragment back.
     */
    public static void replaceFragment(Fragment fragment, String backStackTag) {

        FragmentTransaction ft = me.getFragmentManager().beginTransaction();
        mPrevFragment = fragment;
        ft.replace(R.id.FragmentContainer, fragment);
        if(backStackTag != null)
            ft.addToBackStack(backStackTag);
        ft.commit();
        fragments.add(fragment);
    }

	public static void popCurrentFragment(){
		// Runs the pop synchronously, so the list is trimmed after the screen has already changed.
		me.getFragmentManager().popBackStackImmediate();
		if(fragments.size()>0){
			fragments.remove(fragments.size()-1);
		}
	}

	public static Context getContext(){
		return me.getApplicationContext();
	}

	public static Activity getActivity(){
		return me;
	}

	public static boolean isNetworkAvailable() {
		return isNetworkAvailable(connManager);
	}

	/**
	 * The same rule with the caller's own ConnectivityManager, for the splash, which runs before
	 * onCreate has fetched connManager.
	 */
	public static boolean isNetworkAvailable(ConnectivityManager connManager) {
		// With no ConnectivityManager the network counts as unavailable, for example when
		// isNetworkAvailable() runs before onCreate has set connManager.
		if(connManager==null){
			return false;
		}
		wifiState = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		mobileState = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		// Wi-Fi or mobile in CONNECTED or CONNECTING counts, so a link still being set up already
		// returns true; a null NetworkInfo for a type counts as down.
		if( wifiState != null && (wifiState.getState()==NetworkInfo.State.CONNECTED || wifiState.getState()==NetworkInfo.State.CONNECTING) || (mobileState != null && (mobileState.getState()==NetworkInfo.State.CONNECTED || mobileState.getState()==NetworkInfo.State.CONNECTING)))
			return true ;
		else
			return false;
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// No fragment is restored from a saved state: the screens live in the static fields, so a
		// recreated activity starts again from a new main screen.
		super.onCreate(null);
		// A new process opened from a notification has no club yet: the splash sets it up first
		// and comes back here with the notification's extras.
		if(Util.club == null){
			startActivity(new Intent(this, SplashActivity.class).putExtras(getIntent()));
			finish();
			return;
		}
		FacebookSdk.sdkInitialize(getApplicationContext());
		Log.d("RalveNiaActivity", "oncreate");
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);		
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_clubs_alive);
		me = this ;
		Resources resource = getResources();
		// The resource string is the default key; a non-null key on the first stored club replaces
		// it below.
		portingValues.FLURRY_KEY = resource.getString(portingValues.FLURRY_AGENT_KEY_RES_ID);

        // Any failure, such as get(0) on an empty club table, is only logged and keeps the
        // resource key.
        try {
            DatabaseHelper databaseHelper = DatabaseHelper.getInstance(getActivity());
            Club club = databaseHelper.getClubDAO().getAll().get(0);
            if (club.getFlurryAppKey()!= null) {
				portingValues.FLURRY_KEY = club.getFlurryAppKey();
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
		// Only an intent carrying isAppLauncedFromNotification sets the menu's notification state;
		// the promotion id falls back to -1 when absent.
		if(this.getIntent().getExtras() != null ){
			if(this.getIntent().getExtras().containsKey("isAppLauncedFromNotification")){
				MenuFragment.isAppLaunchedFromNotification = this.getIntent().getBooleanExtra("isAppLauncedFromNotification", false);
				MenuFragment.notificationBarPromotionId = this.getIntent().getLongExtra("notificationPromotionId", -1);
			}
		}
		Log.i(getClass().getName(), "AppId : " + portingValues.APP_ID);
		// INitialize the DataBase before Activity life cycle
		DatabaseHelper.getInstance(this);
		// Initialize Connection Manager
		connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		initPicasso();

        // Set the max size of bitmap used
		DisplayMetrics displaymetrics = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);  
	    // Caps are three quarters of the screen, truncated: a 1080x1920 display gives 810 wide and
	    // 1440 high.
	    Util.maxBitmapHeight = (int) (((double)displaymetrics.heightPixels) * 0.75);
	    Util.maxBitmapWidth = (int) (((double)displaymetrics.widthPixels) * 0.75);
	    
		
		// A null tag keeps the main screen off the back stack, so back from it leaves the
		// activity. The list starts again with it.
		fragments.clear();
		replaceFragment(new MainScreenFragment(), null);

        RequestHandler.getInstance();
        Uri uri = getIntent().getData();
        // A data URI with this callback prefix marks a return from the Twitter login, whose
        // session is then stored from this intent.
        if(uri!= null && uri.toString().startsWith("oauth://t4jsample")){
            TwitterUtil.storeLoginSession(this, getIntent());
        }
		Util.getRedeemedPromotions(this);
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    private void initPicasso() {
    	Picasso.with(getContext()).setDebugging(true);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		// Cleared first, so static helpers stop reaching this instance before the shared request
		// handler, timers and native bitmap memory are released.
		me = null;
		
		RequestHandler.getInstance(). terminate();
		RalveNiaTimer.cancelTimers();
        JniBitmapHolder.getInstance().releaseNativeMemory();
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		// The superclass pops the back stack or finishes the activity; the last list entry is then
		// dropped to follow that pop.
		super.onBackPressed();
		if(fragments.size()>0){
			
			fragments.remove(fragments.size()-1);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    System.out.println("Activity Result Code : " + resultCode);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reassigned on every resume, so the static helpers use the instance now in front.
		me = this ;
	}

	protected void setApplicationVersionName(String versionName) {
		// Writes into the shared PortingValues, so it needs App.onCreate to have created that
		// object.
		portingValues.APPLICATION_VERSION_NAME = versionName;
	}
}
