/*
 * A launch screen that sets the app's storage paths, unpacks bundled club data from a raw zip when
 * its folders are new, and loads the first stored club into Util.club. It then runs a three-second
 * timer and a background auto-login task side by side and opens RalveNiaActivity once both are
 * done. mSplashScreenDurationTimer and mInitAsyncTask are set to null as each finishes; whichever
 * finishes second sees the other null and launches, while a timer that ends first only shows the
 * progress bar. onDestroy cancels whatever is still pending.
 */
package au.net.ralvenia.fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import au.net.ralvenia.RalveNiaActivity;
import au.net.ralvenia.R;
import au.net.ralvenia.db.DatabaseHelper;
import au.net.ralvenia.db.table.Club;
import au.net.ralvenia.db.table.ClubMember;
import au.net.ralvenia.network.ServerRequestHandler;
import au.net.ralvenia.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

public class SplashFragment extends Fragment {
	/**
	 * Created once with the class and bound to the looper of the thread that loads it; the timer
	 * callback posts through it so its view work leaves the timer thread.
	 */
	private static Handler mHandler = new Handler();
	private ProgressBar mProgressBar;
	private Timer mSplashScreenDurationTimer;
	private InitializeAsyncTask mInitAsyncTask;
	
	static SplashFragment splashFragment;
	
	/**
	 * Returns one shared instance, creating it on the first call.
	 */
	public static SplashFragment newInstance() {
		if(splashFragment == null){
			splashFragment = new SplashFragment();
		}
		
		return splashFragment;	
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_splash,container, false);
		
		view.findViewById(R.id.splashFragmentContainer).setBackgroundResource(R.drawable.splash_default_background);
		
		try{
			// The parent of the files folder is the base: for "/data/data/pkg/files" both image
			// paths become "/data/data/pkg/clubImages" and the database path
			// "/data/data/pkg/databases".
			String path=getActivity().getFilesDir().getPath();
			path = path.substring(0,path.lastIndexOf("/"));
			Util.clubImagesPath = path+"/clubImages";
			Util.clubPreloadedImagePath = path+"/clubImages";
			Util.clubDatabasePath = path+"/databases";
			// Runs before the club query so that on first run the unpacked data is on disk when
			// the database is read.
			copyPrepopulatedZip();
			
			List<Club> clubs = DatabaseHelper.getInstance(getActivity()).getClubDAO().getAll();
			Log.d("SplashFragment", "Clubs "+clubs.size());
			// The first club becomes Util.club; with none, Util.club keeps its previous value, and
			// any failure here is only logged so the splash still shows.
			if(clubs !=null && clubs.size() > 0){
				Util.club = clubs.get(0);
				Log.d("SplashFragment", "Clubs "+Util.club.getDescription());
			}			
		}catch(Exception ex){
			ex.printStackTrace();
			Log.e(getClass().getName(), "Unable to retrieve club");
		}
		
		mProgressBar = (ProgressBar) view.findViewById(R.id.splashFragmentProgress);
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		mSplashScreenDurationTimer = new Timer();
		// Minimum splash time of 3000 ms; the task is started afterwards, so the timer is already
		// running when the task can finish.
		mSplashScreenDurationTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Nulling the field tells InitializeAsyncTask.onPostExecute that the minimum time
				// has passed.
				mSplashScreenDurationTimer = null;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// A still-running login means waiting: the progress bar appears and
						// onPostExecute will launch.
						if(mInitAsyncTask != null) {
							mProgressBar.setVisibility(ProgressBar.VISIBLE);
						} else {
							launchMainScreen();
						}
					}
				});
			}
		}, 3000);
		
		mInitAsyncTask = new InitializeAsyncTask();
		mInitAsyncTask.execute();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(mSplashScreenDurationTimer != null) {
			mSplashScreenDurationTimer.cancel();
		}
		if(mInitAsyncTask != null) {
			// cancel(true) interrupts the login, and a cancelled AsyncTask skips onPostExecute, so
			// no launch follows destruction.
			mInitAsyncTask.cancel(true);
		}
		Util.clearBitmapCache(getClass().getSimpleName());
	}
	
	private void launchMainScreen() {
		Intent intent = new Intent(getActivity(), RalveNiaActivity.class);
		// A notification that opened the app in a new process handed its extras on to here.
		intent.putExtras(getActivity().getIntent());
		startActivity(intent);
		// Finishing the splash activity keeps Back from returning to it.
		getActivity().finish();
	}
	
	private class InitializeAsyncTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Id 0, the default when no member is stored, skips login; otherwise login needs a
				// network and a reachable server and uses the membership id and password stored
				// locally for that member.
				int userId = Integer.parseInt(Util.getPreference(getActivity(), "loggedInMember", "0"));
				
				if(userId != 0 && RalveNiaActivity.isNetworkAvailable((ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE)) && ServerRequestHandler.getInstance().isServerReachable()) {
					ClubMember loggedInMember = DatabaseHelper.getInstance(getActivity()).getClubMemberDAO().getByServerID(userId);
					JSONObject response = ServerRequestHandler.getInstance().authendicate(loggedInMember.getClubMembershipId(),loggedInMember.getPassword());
					
					// Only a "success" status sets Util.loggedInClubMember; failures and
					// exceptions are logged and the splash still proceeds.
					if(response != null && response.getString("status").equalsIgnoreCase("success")) {
						Util.loggedInClubMember = loggedInMember;
						Log.i(getClass().getName(), "Login success");
					}					
				}
			} catch (Exception e) {
				Log.e(getClass().getName(), "Unable to login user");
				e.printStackTrace();
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			// Cleared first so a timer firing later launches instead of showing the progress bar.
			mInitAsyncTask = null;
			if(mSplashScreenDurationTimer == null) {
				launchMainScreen();
			}
		}
	}
	
	private void copyPrepopulatedZip(){
		Log.d("SplashFragment","copyPrepopulatedZip");
		// The two image paths are the same folder. If any folder is missing it is created with
		// mkdir and the zip is unpacked, so unpacking happens on first run or after a folder was
		// deleted.
		String ClubsPaths[]={Util.clubImagesPath,Util.clubPreloadedImagePath,Util.clubDatabasePath};
		boolean isNew=false;
		for(String path:ClubsPaths){
			Log.d("SplashFragment","copyPrepopulatedZip "+path);
			File file = new File(path);
			
			if (!file.exists()){
				isNew=true;
				file.mkdir();
			}
		}
		
		if(isNew){
			try {
				storePrePopulatedData();
			} catch (IOException e) {
				Log.d("SplashFragment","copyPrepopulatedZip Error");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Writes each zip entry to the files folder's parent plus the entry name, skipping directories
	 * and macOS or SVN metadata, and overwrites existing files. FileOutputStream creates no
	 * folders, so entries inside subfolders rely on the folders copyPrepopulatedZip made first.
	 */
	public void storePrePopulatedData() throws IOException {
		Log.d("SplashFragment","storePrePopulatedData()");
		ZipEntry zipEntry = null;
		Log.i(getClass().getSimpleName(), "Copying pre populated database");
		InputStream in = getActivity().getResources().openRawResource(R.raw.clubs_prepopulated);
		ZipInputStream zipIn = new ZipInputStream(in);

		// 3 KB chunks; ZipInputStream.read returns -1 at the end of the current entry, which ends
		// the inner loop for that file only.
		final int BUFFER = 3 * 1024;
		int readBytes = 0;
		byte readBuffer[] = new byte[BUFFER];
		String path=getActivity().getFilesDir().getPath();
		path = path.substring(0,path.lastIndexOf("/"));
		while ((zipEntry = zipIn.getNextEntry()) != null) {
			if (zipEntry.isDirectory() || zipEntry.getName().startsWith("__MACOSX") || zipEntry.getName().contains(".svn") || zipEntry.getName().contains(".DS_Store")) {
				continue;
			}
			
			Log.i(getClass().getName(), "Copying file : " + path+"/"+zipEntry.getName());
			FileOutputStream fos = new FileOutputStream(path+"/"+zipEntry.getName());
			
			while(true) {
				readBytes = zipIn.read(readBuffer);
				if (-1 == readBytes) {
					break;
				}
				fos.write(readBuffer, 0, readBytes);
			}
			fos.flush();
			fos.close();
		}
	}
	/**
	 * Copies the top-level files of each source directory to RalveNia/<app label>_prepop/<last
	 * path segment> on external storage. An exception stops the rest of that directory only.
	 */
	private void xcopy(String[] inputPaths){
		byte[] buffer = new byte[3 * 1024];
		for(int i = 0; i < inputPaths.length; i ++) {
			String sourceDirPath = inputPaths[i];
			// The last path segment names the copy: "/data/data/pkg/databases" becomes
			// "databases".
			String folder = sourceDirPath.substring(sourceDirPath.lastIndexOf('/') + 1);
			String destinationDirPath = 	Environment.getExternalStorageDirectory() + "/" + 
					"RalveNia" + "/" + getString(this.getActivity().getApplicationInfo().labelRes) + 
					"_prepop/" + folder;
			
			File sourceDir =  new File(sourceDirPath);
			File destinationDir = new File(destinationDirPath);
			
			if(sourceDir.exists()) {
				if (!destinationDir.exists()) {
					destinationDir.mkdirs();
				}
				try {
					for (File file : sourceDir.listFiles()) {
						Log.i(getClass().getName(), "Copying file : " + file.getName());
						FileInputStream fin = new FileInputStream(file);
						FileOutputStream fos = new FileOutputStream(destinationDirPath+ "/" + file.getName());
						while(true) {
							int readBytes = fin.read(buffer); 
							if (-1 == readBytes) {
								break;
							} 
							fos.write(buffer, 0, readBytes);
						}
						// Both streams are closed before the next file is opened.
						fin.close();
						fin=null;
						fos.close();
						fos=null;
					}				
				} catch (Exception e) {
					Log.e(getClass().getName(), "Unable to copy files");
					e.printStackTrace();
				}
			}
		}
	}
}
