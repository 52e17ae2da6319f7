/*
 * Background thread that works through a list of JSON image descriptors, one at a time, each
 * holding a url, a serverId and an entity. It downloads each image through ServerRequestHandler
 * and stores the saved file name on the matching database row. It then reports the item on the UI
 * thread with "status" set to "success" or "error". Failed downloads are retried up to three more
 * times before the item is reported as failed. While both network checks fail, it polls every ten
 * seconds. cancel sets a flag that is checked at the top of the loop and after each download.
 */
package au.net.ralvenia.fragments.util;

import android.app.Activity;
import android.util.Log;

import au.net.ralvenia.RalveNiaActivity;
import au.net.ralvenia.db.DatabaseHelper;
import au.net.ralvenia.db.table.AccountItemImage;
import au.net.ralvenia.db.table.DemographicTargetedPromotion;
import au.net.ralvenia.db.table.LocationTargetedPromotion;
import au.net.ralvenia.db.table.Promotion;
import au.net.ralvenia.db.table.Restaurant;
import au.net.ralvenia.db.table.TimedPromotion;
import au.net.ralvenia.network.ServerRequestHandler;

import java.sql.SQLException;
import java.util.ArrayList;

import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class ListItemIconDownloader extends Thread
{
    public interface onIconDownloadedCallback
    {
	public void onIconDownloaded(JSONObject jsonObject);
    }
    
    /**
     * Retries allowed for the current item. The counter goes back to zero once that item is
     * reported.
     */
    private static final int MAX_RETRY_COUNT = 3;
    private ArrayList<JSONObject> mDownloadableImages;
    private onIconDownloadedCallback mCallback;
    /**
     * The item being processed. The Runnable posted to the UI thread reads this field when it
     * runs, not when it is posted.
     */
    private JSONObject mJsonObjToBeDownloaded;
    private Activity mActivity;
    private int mRetryCount;
    private boolean isTerminated=false;
    
    public ListItemIconDownloader(Activity activity, ArrayList<JSONObject> downloadableImages, onIconDownloadedCallback cb)
    {
	mDownloadableImages = downloadableImages;
	mCallback = cb;
	mActivity = activity;
    }
    
    /**
     * The argument is ignored. A download or sleep already under way is not interrupted; the
     * thread stops at its next flag check.
     */
    public void cancel(boolean cancel)
    {
	isTerminated=true;
    }
    
    public void execute()
    {
	// This calls Thread.start, so execute can be called only once per instance.
	start();
    }
    
    @Override
    public void run()
    {
	try
	{
	    ServerRequestHandler serverRequestHandler = ServerRequestHandler.getInstance();
	    DefaultHttpClient httpClient = new DefaultHttpClient();
	    while(!isTerminated && mDownloadableImages.size() > 0)
	    {
		// The thread waits only when both checks fail. If either one passes, the download goes
		// ahead.
		if(!RalveNiaActivity.isNetworkAvailable() && !serverRequestHandler.isServerReachable()) 
		{
		    Thread.sleep(10000);
		    continue;
		}
		mJsonObjToBeDownloaded = mDownloadableImages.get(0);
		// The status is set to error first, so an item that uses up its retries is reported with
		// "error" and no imageName.
		mJsonObjToBeDownloaded.put("status", "error");
		Log.i(getClass().getName(), "Downloading Image : "+mJsonObjToBeDownloaded.getString("url"));
		String imageName = serverRequestHandler.downloadImage(httpClient, mJsonObjToBeDownloaded.getString("url"), ""+mJsonObjToBeDownloaded.getLong("serverId"));
		
		// If cancelled during the download, the item is neither reported nor removed.
		if(isTerminated) return;
		
		if(imageName!=null)
		{
		    updateEntityWithImageName(imageName, mJsonObjToBeDownloaded.getString("entity"), mJsonObjToBeDownloaded.getLong("serverId"));
		    mJsonObjToBeDownloaded.put("status", "success");
		    mJsonObjToBeDownloaded.put("imageName", imageName);
		}
		else
		{
		    // Example: the first failure makes the count 1, which is at most 3, so the thread
		    // sleeps 5 s and retries the same item, still at index 0. The fourth failure makes the
		    // count 4, which falls through and reports "error".
		    mRetryCount++;
		    if(mRetryCount<=MAX_RETRY_COUNT)
		    {
			Log.i(getClass().getName(), "Retrying Content : "+mRetryCount);
			Thread.sleep(5000);
			continue;
		    }
		}
		mRetryCount=0;
		mActivity.runOnUiThread(new Runnable()
		{
		    @Override
		    public void run()
		    {
			mCallback.onIconDownloaded(mJsonObjToBeDownloaded);
		    }
		});
		// The item is removed only after the callback is posted and a one-second pause. The list
		// passed in is changed in place.
		Thread.sleep(1000);
		mDownloadableImages.remove(0);
	    }
	}
	catch (Exception e)
	{
	    // Any exception ends the whole thread, for example a missing JSON key, a database error or
	    // an interrupted sleep. The current item and all later items are left unreported.
	    Log.e(getClass().getName(), "Unable to download image");
	    e.printStackTrace();
	}
    }

    /**
     * The entity string is matched case-insensitively against each class's simple name. An
     * unmatched name changes nothing. The two first types store the path with setLocalPath, and
     * the promotion types use setPromoImageLocalPath.
     */
    private void updateEntityWithImageName(String path, String entity, long serverId)
	    throws SQLException, InstantiationException, IllegalAccessException
    {
	if(entity.equalsIgnoreCase(Restaurant.class.getSimpleName()))
	{
	    Restaurant restaurant = DatabaseHelper.getInstance(null).getRestaurantDAO().getByServerID(serverId);
	    restaurant.setLocalPath(path);
	    DatabaseHelper.getInstance(null).getRestaurantDAO().update(restaurant);
	}
	else if(entity.equalsIgnoreCase(AccountItemImage.class.getSimpleName()))
	{
	    AccountItemImage accountItemImage = DatabaseHelper.getInstance(null).getAccountItemImageDAO().getByServerID(serverId);
	    accountItemImage.setLocalPath(path);
	    DatabaseHelper.getInstance(null).getAccountItemImageDAO().update(accountItemImage);
	}
	else if(entity.equalsIgnoreCase(Promotion.class.getSimpleName()))
	{
	    Promotion promotion = DatabaseHelper.getInstance(null).getPromotionDAO().getByServerID(serverId);
	    promotion.setPromoImageLocalPath(path);
	    DatabaseHelper.getInstance(null).getPromotionDAO().update(promotion);
	}
	else if(entity.equalsIgnoreCase(LocationTargetedPromotion.class.getSimpleName()))
	{
	    LocationTargetedPromotion promotion = DatabaseHelper.getInstance(null).getLocationTargetedPromotionDAO().getByServerID(serverId);
	    promotion.setPromoImageLocalPath(path);
	    DatabaseHelper.getInstance(null).getLocationTargetedPromotionDAO().update(promotion);
	}
	else if(entity.equalsIgnoreCase(DemographicTargetedPromotion.class.getSimpleName()))
	{
	    DemographicTargetedPromotion promotion = DatabaseHelper.getInstance(null).getDemographicTargetedPromotionDAO().getByServerID(serverId);
	    promotion.setPromoImageLocalPath(path);
	    DatabaseHelper.getInstance(null).getDemographicTargetedPromotionDAO().update(promotion);
	}
	else if(entity.equalsIgnoreCase(TimedPromotion.class.getSimpleName()))
	{
	    TimedPromotion promotion = DatabaseHelper.getInstance(null).getTimedPromotionDAO().getByServerID(serverId);
	    promotion.setPromoImageLocalPath(path);
	    DatabaseHelper.getInstance(null).getTimedPromotionDAO().update(promotion);
	}
    }
    
}
