package au.net.ralvenia;

import android.app.Application;

import au.net.ralvenia.util.PortingValues;

import com.facebook.FacebookSdk;

public class App extends Application {

    public App() {
        super();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs once per process, before any activity is created.
        FacebookSdk.sdkInitialize(getApplicationContext());
        // Set here, so that the server requests of the splash, a receiver or a push have the
        // app id before RalveNiaActivity starts.
        RalveNiaActivity.portingValues = new PortingValues(R.string.app_id,
                R.string.flurry_key,
                R.string.club_location_map_fragment_map_info_window_title,
                R.string.fragment_facebook_post_edit_text_default_message,
                R.drawable.splash_default_background,
                R.raw.clubs_prepopulated);
        RalveNiaActivity.portingValues.APP_ID = getString(RalveNiaActivity.portingValues.APP_ID_RES_ID);
    }

}
