package au.net.ralvenia.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import au.net.ralvenia.R;
import au.net.ralvenia.util.Util;

public class OnPackageReplacedReceiver extends BroadcastReceiver{
	 
	 /**
	  * Replace existing database with initial Database provided during installation
	  */
	@Override
	public void onReceive(Context context, Intent intent) {
		// Uses the same raw resource that RalveNiaActivity gives PortingValues, so both refer to
		// one prepopulated database.
		Util.replaceExistintDatabaseWithPrePopulatedDatabase(context, intent,R.raw.clubs_prepopulated);
	}

}
