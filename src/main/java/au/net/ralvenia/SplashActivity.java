package au.net.ralvenia;

import android.app.Activity;
import android.os.Bundle;

import au.net.ralvenia.fragments.SplashFragment;

/**
 * The launcher: it only hosts SplashFragment, which starts RalveNiaActivity and finishes this.
 */
public class SplashActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction().add(android.R.id.content, SplashFragment.newInstance()).commit();
		}
	}
}
