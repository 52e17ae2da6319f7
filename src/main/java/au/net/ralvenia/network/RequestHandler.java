/*
 * Runs one background thread that does the app's server work while the network and the server are
 * both reachable. It re-registers the push token when a preference asks for it and fetches updates
 * when flagged; otherwise it logs in the stored member and downloads pending club images before
 * waiting. A two-minute timer sets the update flag through updateAvailable, and while offline a
 * fifteen-second timer polls reachability and calls networkAvailable. Because run holds the
 * object's monitor except inside wait, the synchronized wake-up methods only get in while it
 * waits, and they wake it with interrupt rather than notify.
 */
package au.net.ralvenia.network;

import android.util.Log;

import au.net.ralvenia.RalveNiaActivity;
import au.net.ralvenia.db.DatabaseHelper;
import au.net.ralvenia.db.table.ClubMember;
import au.net.ralvenia.util.Util;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class RequestHandler extends Thread
{
	/**
	 * Single shared instance; terminate clears it so a later getInstance builds and starts a new
	 * thread.
	 */
	private static RequestHandler me = null;
	private Timer updateTimer = null;
	private Timer networkMonitorTimer = null;
	/**
	 * Set by the update timer and cleared by run after getUpdatesAfter returns; while it is false,
	 * each awake pass does the login and image work instead.
	 */
	private boolean canGetUpdate = false;
	private boolean isTerminated = false;
	private boolean isServerReachable = false;
	private boolean isNetworkAvailable = false;
	private ServerRequestHandler serverRequestHandler;
	private ResponseHandler responseHandler;
	
	private RequestHandler()
	{
		serverRequestHandler = ServerRequestHandler.getInstance();
		responseHandler = ResponseHandler.getInstance();
		
		updateTimer = new Timer();
		updateTimer.schedule(new GetUpdateTimerTask(), 120 * 1000, 120 * 1000);//Every 2 min, check for updates. Thread can only pick it when not doing any other network calls
		// The thread starts as soon as the instance is built, so calling getInstance alone begins
		// the loop.
		start();
	}
	
	public static RequestHandler getInstance()
	{
		if(me == null)
		{
			me = new RequestHandler();
		}
		
		return me;
	}
	
	public synchronized void updateAvailable()
	{
		// A flag that is already set means a fetch is pending, so no second interrupt is sent.
		if(!canGetUpdate)
		{
			canGetUpdate = true;
			if(this.getState() == Thread.State.WAITING)
			{
				interrupt();
			}
		}
	}
	
	public synchronized void networkAvailable()
	{
		if(this.getState() == Thread.State.WAITING)
		{
			interrupt();
		}
		// Cancelling and clearing the monitor timer lets run schedule a fresh one the next time it
		// finds itself offline.
		networkMonitorTimer.cancel();
		networkMonitorTimer = null;
	}
	
	public synchronized void requestAvailable()
	{
		if(this.getState() == Thread.State.WAITING)
		{
			interrupt();
		}
	}
	
	public void terminate()
	{
		isTerminated = true;
		me = null;
		// A thread that is not waiting is left alone and stops once a later pass sees
		// isTerminated.
		if(this.getState() == Thread.State.WAITING)
		{
			interrupt();
		}
	}
	
	@Override
	public synchronized void run() 
	{
		JSONObject jsonClubImage = null, jsonResp = null;
		while(!isTerminated)
		{
			try
			{
				int clubMemberId = 0;
				isServerReachable = serverRequestHandler.isServerReachable();
				isNetworkAvailable = RalveNiaActivity.isNetworkAvailable();
				if(isNetworkAvailable && isServerReachable)
				{
					//Check for push id change
					if(Boolean.valueOf(Util.getPreference(RalveNiaActivity.getContext(), "gcmShouldReRegister", "false")))
					{
						Log.i(getClass().getName(), "App updated, re registering push notification");
						GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(RalveNiaActivity.getActivity());
						gcm.unregister();
						String oldToken = Util.getPreference(RalveNiaActivity.getContext(), "gcmToken", "");
						String pushToken = gcm.register("YOUR_GCM_SENDER_ID");
						serverRequestHandler.replacePushToken(oldToken, pushToken);
						Util.storePreference(RalveNiaActivity.getContext(), "gcmToken", pushToken);
						Util.storePreference(RalveNiaActivity.getContext(), "gcmShouldReRegister", "false");
					}
					
					// After a fetch the loop goes straight round without waiting, so the next pass
					// does the login and image work.
					if(canGetUpdate)
					{
						serverRequestHandler.getUpdatesAfter();
						// Cleared only after the fetch returns; if the fetch throws, the flag
						// stays set and the fetch is tried again on the next pass.
						canGetUpdate = false;
					}
					else
					{
						//Authendicate with server here
						clubMemberId = Integer.parseInt(Util.getPreference(RalveNiaActivity.getActivity(), "loggedInMember", "0"));
						// Login is tried only when a member id is stored (not 0) and nobody is
						// logged in yet.
						if(clubMemberId != 0 && Util.loggedInClubMember == null)
						{
							if(RalveNiaActivity.isNetworkAvailable() && ServerRequestHandler.getInstance().isServerReachable())
							{
								ClubMember clubMember = DatabaseHelper.getInstance(RalveNiaActivity.getActivity()).getClubMemberDAO().getByServerID(clubMemberId);
								jsonResp = ServerRequestHandler.getInstance().authendicate(clubMember.getClubMembershipId(), clubMember.getPassword());
								if(jsonResp != null && jsonResp.getString("status").equalsIgnoreCase("success"))
								{
									Util.loggedInClubMember = clubMember;
									Log.i(getClass().getName(), "Login success");
								}
							}
						}
						
						if(Util.club != null)
						{
							jsonClubImage = Util.club.getPendingImageUrl();
							if(jsonClubImage != null)
							{
								String localImageName = serverRequestHandler.downloadImage(null, jsonClubImage.getString("url"), jsonClubImage.getString("variable"));
								
								if(localImageName != null)
								{
									System.out.println("Variable : " + jsonClubImage.getString("variable") + " Value : " + Util.club.getSmallButtonInactive());
									// The response's variable names the setter: the method called
									// is "set" followed by that value, and it takes the local file
									// name as its one String argument.
									Util.club.getClass().getDeclaredMethod("set" + jsonClubImage.getString("variable"), String.class).invoke(Util.club, localImageName);
									System.out.println("Club Image : " + localImageName);
									DatabaseHelper.getInstance(null).getClubDAO().update(Util.club);
									// Keep downloading pending club images before waiting; a
									// failed one waits for the next pass.
									continue;
								}
							}
						}
						
						clubMemberId = Integer.parseInt(Util.getPreference(RalveNiaActivity.getContext(), "loggedInMember", "0"));
						// After a successful login above, loggedInClubMember is set and this block
						// is skipped.
						if(clubMemberId != 0 && Util.loggedInClubMember == null)
						{
							ClubMember clubMember = DatabaseHelper.getInstance(null).getClubMemberDAO().getByServerID(clubMemberId);
							jsonResp = ServerRequestHandler.getInstance().authendicate(clubMember.getClubMembershipId(), clubMember.getPassword());
							if(jsonResp != null && jsonResp.getString("status").equalsIgnoreCase("success"))
							{
								Util.loggedInClubMember = clubMember;
								Log.i(getClass().getName(), "Login success");
							}
						}
						
						// Nothing calls notify, so only an interrupt from a wake-up method or from
						// terminate ends this wait.
						wait();
					}
				}
				else
				{
					// Only one monitor timer exists at a time; networkAvailable cancels it once
					// the server is reachable again.
					if(networkMonitorTimer == null)
					{
						networkMonitorTimer = new Timer();
						networkMonitorTimer.schedule(new NetworkMonitorTimerTask(), 15 * 1000, 15 * 1000);//Every 15 second, check for reachability. 
					}
					wait();
				}
			}
			catch (InterruptedException e) {
				// Interrupts are used to wake this thread up
			}
			catch(Exception e) {
				// Any other failure is logged and the loop carries on with a new pass.
				Log.e(getClass().getName(), "Unable to download image : " + e.getMessage()); e.printStackTrace();
			}
		}
		
		// Reached only after terminate; stops the two-minute update timer.
		updateTimer.cancel();
	}
	
	private class GetUpdateTimerTask extends TimerTask
	{
		@Override
		public void run() 
		{
			updateAvailable();
		}
	}
	
	private class NetworkMonitorTimerTask extends TimerTask
	{
		@Override
		public void run() 
		{
			// Runs on the timer's own thread; networkAvailable then blocks on the monitor, which
			// it gets once run is waiting.
			isServerReachable = serverRequestHandler.isServerReachable();
			isNetworkAvailable = RalveNiaActivity.isNetworkAvailable();
			if(isServerReachable && isNetworkAvailable)
			{
				networkAvailable();
			}
		}
	}
}
