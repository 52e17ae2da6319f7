package au.net.ralvenia;

import android.app.Application;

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
    }

}
