/*
 * Static helpers shared by the app's screens: a private preferences store, dp and pixel
 * conversion, loading images from the club image directory into views, promotion prompt dialogs, a
 * JSON file on external storage that records redeemed promotions, and an upgrade-time replacement
 * of the SQLite database. Static fields such as club, loggedInClubMember, clubImagesPath and the
 * redeemed-promotion map are assigned outside this class and read here, so the image, colour and
 * promotion helpers depend on that state. Redeemed promotions go to disk through
 * storeRedeemedPromotion and come back into memory through getRedeemedPromotions, which must run
 * before isValidConsumable reads the map.
 */
package au.net.ralvenia.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.net.ralvenia.RalveNiaActivity;
import au.net.ralvenia.R;
import au.net.ralvenia.db.table.Club;
import au.net.ralvenia.db.table.ClubMember;
import au.net.ralvenia.db.table.Location;
import au.net.ralvenia.fragments.MenuFragment;
import au.net.ralvenia.fragments.util.PromotionUtil;
import au.net.ralvenia.util.jni.JniBitmapHolder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class Util {

	/**
	 * Base directory that the image loaders join with each relative file name.
	 */
	public static String clubImagesPath;
	public static String clubPreloadedImagePath;
	public static String clubDatabasePath;
	/**
	 * Current club. The promotion dialogs and text-colour helpers read it.
	 */
	public static Club club;
	public static int maxBitmapWidth = 0;
	public static int maxBitmapHeight = 0;
	public static ClubMember loggedInClubMember;
	/**
	 * Singleton holder for the bitmap cache that clearBitmapCache and getBitmapByFileName use.
	 */
	private static JniBitmapHolder jniBitmapHolder = JniBitmapHolder.getInstance();
	/**
	 * Redeemed promotion server ids, with each id mapped to itself. getRedeemedPromotions fills it
	 * and isValidConsumable reads it.
	 */
	public static HashMap<Long,Long> redeemedPromotionServerID;
	
	/**
	 * Writes to the same "ralveNia" private preferences file that getPreference reads. commit()
	 * writes synchronously before returning.
	 */
	public static void storePreference(Context context,String key,String value){
		SharedPreferences preference = context.getSharedPreferences("ralveNia", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor=preference.edit();
		editor.putString(key, value);
		editor.commit();
	}
	
	public static String getPreference(Context context,String key,String defValue){
		SharedPreferences preference = context.getSharedPreferences("ralveNia", Context.MODE_PRIVATE);
		return preference.getString(key, defValue);
	}
	
	/**
	 * Divides by the density scale, densityDpi / 160. On a 320 dpi screen the scale is 2, so 20 px
	 * becomes 10 dp.
	 */
	public static float convertPixelToDP(float pixel,Context context){
    	Resources r = context.getResources();
    	DisplayMetrics metrics = r.getDisplayMetrics();
    	return pixel / ((float)metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }
 
	/**
	 * Inverse of convertPixelToDP. On a 320 dpi screen, 10 dp becomes 20 px.
	 */
	public static float convertDPToPixel(float dp,Context context){
    	Resources r = context.getResources();
    	DisplayMetrics metrics = r.getDisplayMetrics();
    	return dp * ((float)metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }
	
	/**
	 * Method to show any dialog with this method 
	 * @param activity
	 * @param title
	 * @param message
	 * @param iconId
	 */
	public static void showDialog(final Activity activity,final String title,final String message,final int iconId){
		// Posting to the UI thread lets background threads call this. The OK button has no
		// listener, so it only dismisses the dialog.
		activity.runOnUiThread(new Runnable(){
			public void run(){
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(title).setMessage(message).setIcon(iconId).setPositiveButton("OK",null);
				builder.create().show();
			}
		});
	}
	
	/**
	 * getting bitmap from file system
	 * @param filePaths
	 * @param backgrounds
	 * @return
	 */
	public static Drawable loadImageFromFile(String[] filePaths,View[] backgrounds){
		Drawable result = null;
		Bitmap tempBitmap;
		// Reads the class name of a frame a fixed depth up the current stack and keeps the part
		// after the last dot, so the log line names the calling screen.
		String screenName = Thread.currentThread().getStackTrace()[3].getClassName();
		screenName = screenName.substring(screenName.lastIndexOf('.')+1);
		System.out.println("Loading image for screen : " + screenName);
		for (int count = 0; count < filePaths.length; count++) {
			// Null entries and entries that start with "http" are skipped, so remote images leave
			// their view unchanged. filePaths and backgrounds are paired by index.
			if(filePaths[count]!=null&&!filePaths[count].startsWith("http")){
				// ImageViews get the bitmap as their content. Any other view gets it wrapped as a
				// background drawable.
				if(backgrounds[count] instanceof ImageView){
					((ImageView)backgrounds[count]).setImageBitmap(loadBitmapFromFile(screenName,clubImagesPath, filePaths[count],backgrounds[count]));
				}else{
					tempBitmap = loadBitmapFromFile(screenName,clubImagesPath,filePaths[count],backgrounds[count]);
					backgrounds[count].setBackground(new BitmapDrawable(RalveNiaActivity.getActivity().getResources(), tempBitmap));	
				}
			}
		}
		return result;
	}
	
	/**
	 * Method to load image files from local file system.
	 * Falls back to a .jpg file when the requested .png file does not exist.
	 * @param screenName
	 * @param imageLocation
	 * @param imageFileName
	 * @param view
	 * @return
	 */
	public static Bitmap loadBitmapFromFile(String screenName,String imageLocation,String imageFileName,View view){				
		BitmapFactory.Options options = new BitmapFactory.Options();
		// A sample size of 1 decodes at full resolution.
		options.inSampleSize = 1;
		String clubTmpPath = imageLocation + "/" + imageFileName;
		File f =new File(clubTmpPath);
		// The .jpg substitution happens only when the .png path is missing. String.replace changes
		// every ".png" in the path, so "logo.png" becomes "logo.jpg". If the file still cannot be
		// decoded, BitmapFactory returns null.
		if(!f.exists() && f.getAbsolutePath().endsWith(".png")) {
			clubTmpPath=clubTmpPath.replace(".png",".jpg");
		}
		Bitmap bmp =  BitmapFactory.decodeFile(clubTmpPath,options);
		return bmp;
	}
	
	/**
	 * Method to clear bitmap cache
	 * @param ScreenName
	 */
	public static void clearBitmapCache(String ScreenName){
		jniBitmapHolder.releaseBitmap(ScreenName);
	}
	
	public static Bitmap getBitmapByFileName(String fileName){
		return jniBitmapHolder.getByFileName(fileName);
	}
	
	/**
	 * filePaths holds two entries per view: index 2n is the preferred local file and 2n+1 is the
	 * fallback for view n. The array therefore needs at least twice as many entries as
	 * backgrounds.
	 */
	public static void loadImageWithDefault(String[] filePaths,View[] backgrounds){
		String filePath;
		Bitmap tempBitmap;
		String screenName = Thread.currentThread().getStackTrace()[3].getClassName();
		screenName = screenName.substring(screenName.lastIndexOf('.')+1);
		System.out.println("Loading image for screen : " + screenName);
		for(int count=0;count<backgrounds.length;count++){
			filePath = null;
			// The preferred entry is used only if it is non-null and not an http URL. Otherwise
			// the fallback is used whenever it is non-null. For view 1 this checks index 2, then
			// index 3.
			if (filePaths[count*2] != null && !filePaths[count*2].startsWith("http")) {
				filePath = filePaths[count*2];
			} else if (filePaths[(count*2)+1] != null) {
				filePath = filePaths[(count*2)+1];
			}
			
			// If neither entry qualifies, the view keeps its current image.
			if(filePath!=null){
				if(backgrounds[count] instanceof ImageView){
					((ImageView)backgrounds[count]).setImageBitmap(Util.loadBitmapFromFile(screenName, Util.clubImagesPath, filePath,backgrounds[count]));
				}else{
					tempBitmap = Util.loadBitmapFromFile(screenName, Util.clubImagesPath, filePath,backgrounds[count]);
					backgrounds[count].setBackground(new BitmapDrawable(RalveNiaActivity.getActivity().getResources(),tempBitmap));
				}
			}
		}
	}
	
	/**
	 * Formats the instant in UTC with US month names, so the text does not depend on device zone
	 * or locale.
	 */
	public static String getDateForCalender(long milliSeconds, String dateFormat)
    {
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat,Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(milliSeconds);
    }
	
	/**
	 * Renders the instant as UTC wall-clock text, then parses that text in the device's default
	 * zone, which shifts it by the local offset. In UTC+10, 10:00 UTC becomes "10:00 AM" read as
	 * local 10:00, which is 10 hours earlier. Seconds and milliseconds are lost at minute
	 * precision. On a parse failure the input is returned unchanged.
	 */
	public static long gmtLongToLocalLongConverstion(long dateTime) {
		try{
			SimpleDateFormat formatter = new SimpleDateFormat(
					"MMM dd, yyyy, hh:mm aa", Locale.US);
			Date date = formatter.parse(Util.getDateForCalender(dateTime,
					"MMM dd, yyyy, hh:mm aa"));
			dateTime = date.getTime();			
		}catch(ParseException pe){
			pe.printStackTrace();
		}
		return dateTime;
	}
	
	public static void showNewUserPromotion(final Activity activity){		
		// The prompt appears only when the club has a new-user promotion and a logged-in member
		// has not yet seen it.
		if(club!=null && club.getNewUserPromotion()!=null){
			if(loggedInClubMember!=null && !loggedInClubMember.isNewUserPromotionShown()){
				new AlertDialog.Builder(activity)
				.setTitle(activity.getResources().getString(R.string.promotion_new_user_title))
				.setMessage(activity.getResources().getString(R.string.promotion_new_user_message))
				.setNegativeButton(activity.getResources().getString(R.string.promotion_cancel_button_text), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancelling re-prompts through a timer after 600000 ms, which is ten
						// minutes.
						RalveNiaTimer.startNewPromotionTimer(600000L);
					}
				})
				.setPositiveButton(activity.getResources().getString(R.string.promotion_view_button_text), new android.content.DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The promotion is looked up again from Util.club when the button is
						// pressed, not when the dialog was built.
						MenuFragment.loadProimotionByServerId(Util.club.getNewUserPromotion().getServerId());
					}
				})
				.show();
			}
		}
	}
	
	public static void showBirthdayPromotion(final Activity activity){
		// getBirthdayPromotion is checked with the member here, while the View button later calls
		// the overload without arguments.
		if(loggedInClubMember!=null && club!=null && club.getBirthdayPromotion(loggedInClubMember)!=null){
			new AlertDialog.Builder(activity)
			.setTitle(activity.getResources().getString(R.string.promotion_birthday_title))
			.setMessage(activity.getResources().getString(R.string.promotion_birthday_message))
			.setNegativeButton(activity.getResources().getString(R.string.promotion_cancel_button_text), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Cancelling schedules the birthday prompt again in ten minutes.
					RalveNiaTimer.startBirthdayPromotion(600000L);
				}
			})
			.setPositiveButton(activity.getResources().getString(R.string.promotion_view_button_text), new android.content.DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					MenuFragment.loadProimotionByServerId(Util.club.getBirthdayPromotion().getServerId());
				}
			})
			.show();
		}
	}
	
	public static void showLocationTargetedPromotion(final Activity activity,final String type,final long serverId,final boolean isEntering){		
		// The dialog is built on RalveNiaActivity.getActivity(), while button labels come from the
		// activity passed in.
		new AlertDialog.Builder(RalveNiaActivity.getActivity())
		.setTitle("Promotion")
		.setMessage("Congratulations! A new promotion has become available to you. Do you want to view it now?")
		.setNegativeButton(activity.getResources().getString(R.string.promotion_cancel_button_text), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancelling schedules a timer keyed by serverId. It carries the enter or exit
				// flag and the type, so the same promotion can be offered again in ten minutes.
				RalveNiaTimer.startLocationTargetedTimer(serverId,600000L,new RalveNiaTimer.LocationTargetedPromotionTask(isEntering, serverId, type));
			}
		})
		.setPositiveButton(activity.getResources().getString(R.string.promotion_view_button_text), new android.content.DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				MenuFragment.onLocationTargetedPromotionLocationUpdate(isEntering, serverId,type);
			}
		})
		.show();		
	}
	
	public static  android.widget.LinearLayout.LayoutParams imageSliderParams(){
		DisplayMetrics dm = new DisplayMetrics();
        RalveNiaActivity.getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenHeight = dm.heightPixels;
        // Subtracts the truncated 65% share, which leaves about 35% of the screen height. A 1920
        // px screen gives 1920 - 1248 = 672 px.
        int menuHeight=screenHeight-(int)(screenHeight*0.65f);
        android.widget.LinearLayout.LayoutParams param = new android.widget.LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, menuHeight);
		return param;
	}
	
	/**
	 * Club colours are stored without the leading '#'. Color.parseColor needs the '#' and throws
	 * on a malformed value.
	 */
	public static void setPrimaryTextColorToTextView(final TextView textview){
		if(Util.club.getPrimaryTextColor()!=null){
			textview.setTextColor(Color.parseColor("#"+Util.club.getPrimaryTextColor()));	
		}				
	}
	
	public static void loadDirection(Context context,Location destLocation){
		android.location.Location currLocation= PromotionUtil.getLastKnownLocation();
		// "0,0" stands in for an unknown start or destination, so the URL is always well formed.
		String srcAddrs = "0,0";
    	String dstAddrs = "0,0";
    	if(currLocation!=null){
    		srcAddrs = currLocation.getLatitude()+","+currLocation.getLongitude();
    	}    
    	
    	if(destLocation!=null){
    		dstAddrs = destLocation.getLatitude()+","+destLocation.getLongitude();
    	}    	
	    final String url = "http://maps.google.com/maps?saddr="+srcAddrs+"&daddr="+dstAddrs+"&mode=driving";           
	    // ACTION_VIEW on the maps URL lets the system choose a maps app or browser to show driving
	    // directions.
	    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
	    context.startActivity(intent);
	}
	
	public static void storeRedeemedPromotion(long serverId){
		
		// A null path means external storage is not mounted, and nothing is written.
		String filePath = getRedeemedPromotionFilePath();
        if(filePath!=null){
       	 try{
    			File file = new File(filePath);
    			if(!file.exists()){
    				// mkdirs creates the per-app directory. The file inside it is created by the
    				// FileOutputStream below.
    				file.mkdirs();
    			}
    			// clubs.txt holds a JSON array of objects of the form {"promotionId": id}.
    			File downloadedFile = new File(file.getAbsoluteFile(),"clubs.txt");
    			JSONArray jsonRedeemedPromotions ;
    			
    			if(downloadedFile.exists()){
    				BufferedReader br=new BufferedReader(new InputStreamReader(new FileInputStream(downloadedFile)));
    	 			StringBuffer sb=new StringBuffer();
    	 			String data=null;
    	 			while((data=br.readLine())!=null){
    	 			    sb.append(data);
    	 			}
    	 			br.close();
    				jsonRedeemedPromotions = new JSONArray(sb.toString());
    			}else{
    				jsonRedeemedPromotions = new JSONArray();	
    			}
    			int index=0;
    			// Linear search for the id. index equals length() only when no entry matched.
    			for (;index < jsonRedeemedPromotions.length(); index++) {
    				JSONObject jsonRedeemedPromotion = jsonRedeemedPromotions.getJSONObject(index);
    				if(jsonRedeemedPromotion.getLong("promotionId") == serverId){
    					break;
    				}
    			}
    			
    			// Duplicates are never appended, so storing the same id twice leaves the array
    			// unchanged.
    			if(index == jsonRedeemedPromotions.length()){
    				JSONObject jsonRedeemedEntry = new JSONObject();
    				jsonRedeemedEntry.put("promotionId", serverId);
    				jsonRedeemedPromotions.put(jsonRedeemedEntry);
    			}
    			
    			// The whole array is rewritten over the file each time. The in-memory map is not
    			// updated here, so getRedeemedPromotions must run again to see the new id.
    			FileOutputStream out = new FileOutputStream(downloadedFile);
    			out.write(jsonRedeemedPromotions.toString().getBytes());
    			out.close();
    		}catch(Exception e){
    			e.printStackTrace();
    		}
        }else{
       	 	Log.i("Util.java", "Storage is not mounted to your device");
        }
		
	}
	
	public static HashMap<Long, Long> getRedeemedPromotions(Context context){
		try{
			String filePath = getRedeemedPromotionFilePath();
	        if(filePath!=null){
	        	File file = new File(filePath,"clubs.txt");
	    		if(file.exists()){	    			
		 			BufferedReader br=new BufferedReader(new InputStreamReader(new FileInputStream(file)));
		 			StringBuffer sb=new StringBuffer();
		 			String data=null;
		 			while((data=br.readLine())!=null){
		 			    sb.append(data);
		 			}
		 			br.close();
	    			JSONArray jsonRedeemedPromotions = new JSONArray(sb.toString());
	    			// The map is rebuilt from scratch on each successful read.
	    			redeemedPromotionServerID = new HashMap<Long, Long>();
	    			for (int index=0;index < jsonRedeemedPromotions.length(); index++) {
	    				JSONObject jsonRedeemedPromotion = jsonRedeemedPromotions.getJSONObject(index);    				
	    				redeemedPromotionServerID.put(jsonRedeemedPromotion.getLong("promotionId"), jsonRedeemedPromotion.getLong("promotionId"));
	    			}
	    			// Returns the map only when the file exists and parses.
	    			return  redeemedPromotionServerID;
	    		}
	    	}
		}catch(Exception e){			
			e.printStackTrace();
		}
		// A missing file, unmounted storage or a parse error leaves an empty map in the field but
		// returns null. Callers should read the field rather than the return value.
		redeemedPromotionServerID = new HashMap<Long, Long>();
		return null;
	}
	
	/**
	 * True when the id is not in the redeemed map. getRedeemedPromotions must have run first, or
	 * the field may be null.
	 */
	public static boolean isValidConsumable(long id){		
		return redeemedPromotionServerID.get(id) == null;
	}
	
	private static String getRedeemedPromotionFilePath(){
		String filePath=null;
		String state = Environment.getExternalStorageState();
		String packageName = RalveNiaActivity.getActivity().getPackageName();
        if ( Environment.MEDIA_MOUNTED.equals(state)){
        	// Uses the external storage root plus the last segment of the package name, so a
        	// package "a.b.shop" gives "<root>/shop".
        	filePath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+packageName.substring(packageName.lastIndexOf('.')+1);
        }
        return filePath;
	}
	
	
	public static boolean isValidString(String value)
	{
		// Null, empty and whitespace-only strings all count as invalid.
		return(value !=null && value.trim().length() >0);
	}
	
	/**
	 * month is Calendar's zero-based month. set(year, month, date) leaves the current hour,
	 * minute, second and millisecond in place, so two calls with the same arguments can return
	 * different values.
	 */
	public static long dateToMilliSeconds(int date, int month, int year){
		Calendar cal = Calendar.getInstance();		
		cal.setTimeZone(TimeZone.getTimeZone("UTC"));
		cal.set(year, month, date);
		Log.i("Util.java", date+"/"+month+"/"+year+" inMs : "+cal.getTimeInMillis());
		return cal.getTimeInMillis();
	}
	
	/**
	 * Method to override application preference variables.
	 * Clubs Alive application will copy the databse file which is in zip file,
	 * once its extracted it will store into databases folder.
	 */
	public static void replaceExistintDatabaseWithPrePopulatedDatabase(final Context context,final Intent intent,final int prePopulagedResId){
		// Runs on a new thread because it does file and database I/O.
		new Thread(){
			public void run(){
				// If the device was registered for GCM, this flags the token for re-registration
				// after the update.
				boolean isGCMRegistered=Boolean.valueOf(getPreference(context,"gcmEnabled","false"));
				if(isGCMRegistered){
					Log.i("Util.java", "Marking GCM token to be re registered as application is updated");
					storePreference(context,"gcmShouldReRegister","true");
				}
				Log.i(this.getClass().getName(), "Package Modified schema "+intent.getData().getSchemeSpecificPart());
				/*
				 * when application is replaced its last update time will be changed
				 * So used that field to check for overwriting database
				 * */
				boolean isReplacing=intent.getExtras().getBoolean(Intent.EXTRA_REPLACING,false);				
				Log.i(this.getClass().getName(), "isReplacing : "+isReplacing+" data : "+intent.getData().getSchemeSpecificPart()+" package : "+context.getPackageName()+" valid : "+(intent.getData().getSchemeSpecificPart().equalsIgnoreCase(context.getPackageName())));
				// Acts only when the broadcast reports a replacement and its data names this app's
				// own package.
				if(isReplacing && intent.getData().getSchemeSpecificPart().equalsIgnoreCase(context.getPackageName())){
					try {
						// The old install's last update time decides whether the bundled database
						// replaces the existing one.
						Long lastUpdateTimeOfOldDatabase = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).lastUpdateTime;
						
						Date lastUpdateTime = new Date(lastUpdateTimeOfOldDatabase);
						Log.i("Util.java", "App Last UpdateTime : "+lastUpdateTime.toGMTString()+" Ms : "+lastUpdateTimeOfOldDatabase);
						
						// Only installs last updated before the cutoff date get the database replaced
						if(lastUpdateTimeOfOldDatabase < Util.dateToMilliSeconds(14, 3, 2014)){
							String filesDirectoryPath=context.getFilesDir().getPath();
							// Strips the trailing "files" segment, so "/data/data/pkg/files"
							// becomes "/data/data/pkg", and the databases folder is built beside
							// it.
							filesDirectoryPath=filesDirectoryPath.substring(0,filesDirectoryPath.lastIndexOf('/'));
							String clubDatabasePath = filesDirectoryPath+"/"+"databases"+"/"+"RalveNia.sqlite";
							File existingDatabaseFile = new File(clubDatabasePath);
							HashMap<Long, Long> hmEventBkup = new HashMap<Long, Long>();
							if(existingDatabaseFile.exists()){
								SQLiteDatabase db = SQLiteDatabase.openDatabase(clubDatabasePath,null,SQLiteDatabase.OPEN_READWRITE);
								if(db!=null){
									Log.i(this.getClass().getName(), "Taking Database backup");
									// Saves the alarm expiry time of every event with an alarm
									// set, keyed by serverId, before the file is deleted.
									String backupQuery = "SELECT serverId, alarmExpieryTime FROM Event WHERE isAlarmSet = '1'";
									Cursor cursor = db.rawQuery(backupQuery, null);
									Log.i(this.getClass().getName(), "Available events size : "+cursor.getCount());
									if(cursor.moveToFirst()){
										do{
											Log.i(this.getClass().getName(), "Event serverId : "+cursor.getLong(0));
											hmEventBkup.put(cursor.getLong(0), cursor.getLong(1));
										}while(cursor.moveToNext());
									}								
									cursor.close();
									db.close();
								}
								// Deleting the old file lets the extracted copy replace it
								// completely.
								existingDatabaseFile.delete();
							}						
							InputStream is = context.getResources().openRawResource(prePopulagedResId);
							ZipInputStream zin = new ZipInputStream(is);
						    ZipEntry entry = null;
						    byte[] buffer = new byte[3*1024];
						    while ((entry = zin.getNextEntry()) != null) {
						        // Skips directories and macOS, svn and Finder metadata entries.
						        // The first entry whose name contains the database file name is
						        // extracted.
						        if (!entry.isDirectory() && !entry.getName().startsWith("__MACOSX") && !entry.getName().contains(".svn") && !entry.getName().contains(".DS_Store") && entry.getName().contains("RalveNia.sqlite")) {
						        	Log.i(this.getClass().getName(), "Copying new database file");
						            FileOutputStream fout = new FileOutputStream(clubDatabasePath);
						            int bytesRead;
									// ZipInputStream.read returns -1 at the end of the current
									// entry, so only this entry is copied, in 3 KB chunks.
									while(-1 != (bytesRead =zin.read(buffer))){
										fout.write(buffer,0,bytesRead);
									}
									fout.flush();
									fout.close();
									// Stops after the first match, so later matching entries are
									// ignored.
									break;
						        }
							}				    
						    
						    //Compare for earlier events availability and restore it
						    if(hmEventBkup.size()>0){
						    	// Writes the saved expiry times back into the matching events of
						    	// the new database. Events absent from the new file are not
						    	// updated.
						    	SQLiteDatabase newDb = SQLiteDatabase.openDatabase(clubDatabasePath,null,SQLiteDatabase.OPEN_READWRITE);
						    	if(newDb!=null){
						    		Iterator<Long> iterator = hmEventBkup.keySet().iterator();
						    		long eventServerId;
						    		while(iterator.hasNext()){
						    			eventServerId = iterator.next();
						    			Log.i(getClass().getName(), "Updating event serverId : "+eventServerId);
						    			newDb.execSQL("UPDATE EVENT SET alarmExpieryTime = "+hmEventBkup.get(eventServerId)+" WHERE serverId = "+eventServerId);
						    		}
						    		newDb.close();
						    	}
						    }
						}
					} catch (Exception e) {
						// Any failure is logged, and the database may be left deleted or only
						// partly copied.
						Log.e(this.getClass().getName(), "Unable to copy new database : "+e.getMessage());
						e.printStackTrace();
					}
				}
			}
		}.start();
	}
	
	public static void setHeaderColor(final TextView view){
		// Unlike the primary-colour helper, this checks club for null first. The colour is stored
		// without its '#'.
		if(club!=null && club.getContrastTextColor()!=null){
			view.setTextColor(Color.parseColor("#"+club.getContrastTextColor()));
		}
	}
	
	/**
	 * options must already hold outWidth and outHeight, for example from a decode with
	 * inJustDecodeBounds set.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options,int reqWidth,int reqHight){
		int height=options.outHeight;
		int width=options.outWidth;
		int inSampleSize=1;
		if(height > reqHight || width > reqWidth){
			// Doubles the factor while both halved dimensions still exceed their targets. For
			// 4000x3000 and a 1000x1000 target, 2 gives 2000x1500 and 4 gives 1000x750, so the
			// loop stops at 4.
			while((height/inSampleSize) > reqHight && (width/inSampleSize) > reqWidth){
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}
}
