/*
 * Sends form-encoded POST requests to one API host and parses each reply into a JSONObject; it
 * also offers a HEAD reachability check and an image download that saves the picture as a JPEG
 * file. One lazily created shared instance owns a DefaultHttpClient set to HTTP/1.1 with 60-second
 * connect and read timeouts, and every POST method except lookupPromotion reuses it. Each request
 * method catches any exception, logs it and returns null (or false for the ping) instead of
 * throwing. getUpdatesAfter and authendicate also write results into the local database and
 * preferences through DatabaseHelper and Util.
 */
package au.net.ralvenia.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import au.net.ralvenia.RalveNiaActivity;
import au.net.ralvenia.db.DatabaseHelper;
import au.net.ralvenia.db.table.ClubMember;
import au.net.ralvenia.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * This class handles all server communications. 
 */
public class ServerRequestHandler {

	/**
	 * The shared instance, built on first getInstance and cleared by stopSendServerRequest, so the
	 * next getInstance creates a fresh client.
	 */
	private static ServerRequestHandler serverRequest;
	
	/**
	 * While true, isServerReachable returns false without opening a connection; it is static and
	 * package-private, so other code in this package can read or set it.
	 */
	static boolean isPingInProgress = false;

	/**
	 * Becomes null after stopSendServerRequest; a request made afterwards through an old reference
	 * throws NullPointerException at execute, which the method's catch turns into a null result.
	 */
	private DefaultHttpClient httpClient = null;
	private ServerRequestHandler()
	{
		//create http client
		HttpParams httpParams = new BasicHttpParams();
		// Forces HTTP/1.1 for every request sent through this client.
		httpParams.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
		httpClient = new DefaultHttpClient(httpParams);

		//set connection timeout
		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 60000);
		// Both limits are 60000 ms, one for opening the connection and one for waiting on data, so
		// a stalled server can block a call for up to a minute in each phase.
		HttpConnectionParams.setSoTimeout(httpClient.getParams(), 60000);

	}
	/**
	 * Returns the same instance on every call until stopSendServerRequest sets it back to null.
	 */
	public static ServerRequestHandler getInstance()
	{
		if(serverRequest == null)
			serverRequest = new ServerRequestHandler();

		return serverRequest;
	}

	/**
	 * Shuts down the connection manager to release its connections, then drops both the client and
	 * the static instance; a second call does nothing because httpClient is already null.
	 */
	public void stopSendServerRequest()
	{
		if(httpClient != null)
		{
			httpClient.getConnectionManager().shutdown();
			httpClient = null;
			serverRequest = null;
		}
	}


	//Check if server reachable.
	public boolean isServerReachable()
	{
		// Starts true and becomes false on a non-200 reply, on any exception, or when a ping is
		// already flagged as in progress.
		boolean status  = true;
		if(!isPingInProgress )
		{
			try
			{
				URL url = new URL("http://api.service.example");
				HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
				// HEAD asks only for status and headers, so no response body is transferred.
				urlc.setRequestMethod("HEAD");
				urlc.connect();
				isPingInProgress = false;
				// Any code other than 200, for example 204 or 404, is reported as unreachable.
				if(urlc.getResponseCode() != HttpURLConnection.HTTP_OK)
					status = false;

			}
			catch (Exception e) 
			{
				isPingInProgress = false;
				status = false;
				Log.e(getClass().getName(), "Unable to reach server "+e.getMessage());
				e.printStackTrace();
			}
		}
		else
			status = false;
		return status;
	}

	/**
	 * Sends the last sync time and, when the server reports a different updateTime, passes the
	 * reply to ResponseHandler and saves the new time to the same place the old one was read from.
	 * The parsed reply is returned either way, or null on any failure.
	 */
	public JSONObject getUpdatesAfter()
	{
		JSONObject response = null;
		try
		{
			HttpPost httpPost = new HttpPost(URI.create("http://api.service.example/api/getUpdatesAfter"));
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("format", "json"));
			long timeStamp;
			// With a loaded club the time comes from its row; otherwise from the "lastSyncTime"
			// preference, which defaults to "0" so a first run sends 0. A non-numeric stored value
			// makes parseLong throw and the method return null.
			if(Util.club != null)
				timeStamp = Util.club.getLastSyncTime();
			else
				timeStamp = Long.parseLong(Util.getPreference(RalveNiaActivity.getContext(), "lastSyncTime", "0"));
			params.add(new BasicNameValuePair("timestamp",timeStamp+""));
			Log.i(getClass().getName(), "Update Sync Time : "+new Date(timeStamp));
			params.add(new BasicNameValuePair("appId",RalveNiaActivity.portingValues.APP_ID));
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params);
			httpPost.setEntity(entity);
			HttpResponse httpResponse = httpClient.execute(httpPost);
			// Equal to the sent timestamp until the block below replaces it with the server's
			// updateTime.
			long updatedSyncTime = timeStamp;
			String strResponse = EntityUtils.toString(httpResponse.getEntity());
			Log.i(getClass().getName(), "Server Response : "+strResponse);
			response = new JSONObject(strResponse);
			// A reply without a "status" key makes getString throw, so it ends in the catch and
			// returns null.
			if(response != null && "success".equalsIgnoreCase(response.getString("status")))
			{
				boolean success = true;
				long serverUpdatedSync = response.getLong("updateTime");
				// When updateTime equals the sent timestamp nothing is applied or saved; for
				// example, sent 1000 and replied 1000 leaves storage untouched.
				if(serverUpdatedSync != timeStamp)
				{
					// Saving is skipped when the handler reports failure, so the same timestamp is
					// sent again on the next call.
					success = ResponseHandler.getInstance().handleUpdateBetween(response);
					if(success)
					{
						Log.i(getClass().getName(), "Server Response : "+response.getLong("updateTime"));
						updatedSyncTime = response.getLong("updateTime");
						if(updatedSyncTime == timeStamp && response.getJSONArray("updates").length() > 0)
							updatedSyncTime++;
						// The club row is updated and then refreshed so Util.club holds the stored
						// values; without a club the time goes to the preference instead.
						if(Util.club != null)
						{
							Util.club.setLastSyncTime(updatedSyncTime);
							DatabaseHelper.getInstance(null).getClubDAO().update(Util.club);
							DatabaseHelper.getInstance(null).getClubDAO().refresh(Util.club);
						}
						else
							Util.storePreference(RalveNiaActivity.getContext(), "lastSyncTime",updatedSyncTime+"");
					}
				}
			}
		}
		catch(Exception e)
		{
			Log.e(getClass().getName(), "Unable to complete getUpdatesAfter request : "+e.getMessage());
			e.printStackTrace();
			// Also nulls the result when parsing succeeded but a later step failed, such as the
			// handler or a database write, so callers never get a half-applied reply.
			response = null;
		}

		return response;
	}

	/**
	 * On a "success" status, finds the local ClubMember by the server id in memberInfo, stores the
	 * password on it, applies memberInfo, makes it the logged-in member and records its id in the
	 * "loggedInMember" preference. Any other status returns the reply with no local changes.
	 */
	public JSONObject authendicate(String userName , String password)
	{
		JSONObject response = null;
		try
		{
			HttpPost httpPost = new HttpPost(URI.create("http://api.service.example/api/authenticate"));
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("format", "json"));
			params.add(new BasicNameValuePair("clubMembershipId", userName));
			params.add(new BasicNameValuePair("pass", password));
			params.add(new BasicNameValuePair("appId", RalveNiaActivity.portingValues.APP_ID));
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params);
			httpPost.setEntity(entity);
			HttpResponse httpResponse = httpClient.execute(httpPost);
			String strResponse = EntityUtils.toString(httpResponse.getEntity());
			Log.i(getClass().getName(), "Server Response : "+strResponse);
			response = new JSONObject(strResponse);
			if(response.getString("status").equalsIgnoreCase("success"))
			{
				JSONObject memberInfo = response.getJSONObject("memberInfo");
				ClubMember member = DatabaseHelper.getInstance(null).getClubMemberDAO().getByServerID(memberInfo.getLong("id"));
				// The member is updated with the password before loadServerResponse runs, and
				// refresh comes last so the object held in Util.loggedInClubMember is reloaded
				// after both writes.
				member.setPassword(password);
				DatabaseHelper.getInstance(null).getClubMemberDAO().update(member);
				DatabaseHelper.getInstance(null).getClubMemberDAO().loadServerResponse(memberInfo);
				Util.loggedInClubMember = member;
				DatabaseHelper.getInstance(null).getClubMemberDAO().refresh(Util.loggedInClubMember);
				Util.storePreference(RalveNiaActivity.getContext(), "loggedInMember",memberInfo.getLong("id")+"");
			}
		}
		catch(Exception e)
		{
			Log.e(getClass().getName(), "Unable to complete authenticate request : "+e.getMessage());
			e.printStackTrace();
			// Null even when the server answered, if any local lookup or database step threw.
			response = null;
		}

		return response;
	}

	/**
	 * The birth date goes out as the decimal form of the long; the reply is returned without
	 * checking its status.
	 */
	public JSONObject lookupMember(String name , long dob , String postCode)
	{
		JSONObject response = null;
		try
		{
			HttpPost httpPost = new HttpPost(URI.create("http://api.service.example/api/lookupMember"));
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("format", "json"));
			params.add(new BasicNameValuePair("name", name));
			params.add(new BasicNameValuePair("birthDate", ""+dob));
			params.add(new BasicNameValuePair("postcode", postCode));
			params.add(new BasicNameValuePair("appId",RalveNiaActivity.portingValues.APP_ID));
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params);
			httpPost.setEntity(entity);
			HttpResponse httpResponse = httpClient.execute(httpPost);
			String strResponse = EntityUtils.toString(httpResponse.getEntity());
			Log.i(getClass().getName(), "Server Response : "+strResponse);
			response = new JSONObject(strResponse);
		}
		catch(Exception e)
		{
			Log.e(getClass().getName(), "Unable to complete lookupMember request : "+e.getMessage());
			e.printStackTrace();
		}
		return response;
	}

	/**
	 * Returns the parsed reply whatever its status, or null if the request or parsing fails.
	 */
	public JSONObject sendPasswordAndIdForMember(long memberId)
	{
		JSONObject response = null;
		try
		{
			HttpPost httpPost = new HttpPost(URI.create("http://api.service.example/api/sendPasswordAndIdForMember"));
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("format", "json"));
			params.add(new BasicNameValuePair("memberId",memberId+""));
			params.add(new BasicNameValuePair("appId", RalveNiaActivity.portingValues.APP_ID));
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params);
			httpPost.setEntity(entity);
			HttpResponse httpResponse = httpClient.execute(httpPost);
			String strResponse = EntityUtils.toString(httpResponse.getEntity());
			Log.i(getClass().getName(), "Server Response : "+strResponse);
			response = new JSONObject(strResponse);
		}
		catch(Exception e)
		{
			Log.e(getClass().getName(), "Unable to complete sendPasswordAndIdForMember request : "+e.getMessage());
			e.printStackTrace();
		}

		return response;
	}
	/**
	 * This method downloads the image from server and saves it into local storage.
	 */
	public String downloadImage(HttpClient httpClient, String imageUrl , String fileName)
	{
		String imageFileName = null;
		try
		{
			if(httpClient == null )
				httpClient = this.httpClient;
			imageFileName = storeResizedBitmap(imageUrl,fileName);
		}
		catch (Exception  e) 
		{
			Log.e(getClass().getName(), "Unable to download image");
			e.printStackTrace();
		}
		return imageFileName;
	}

	/**
	 * Reads the image twice: the first decode fills only the size fields, then a new request
	 * fetches it again for the full decode, because the first decode has already consumed the
	 * stream. The bitmap is written as a JPEG at quality 100 under Util.clubImagesPath.
	 */
	private String storeResizedBitmap(String strUrl , String fileName) throws IOException
	{
		URL url = new URL(strUrl);
		HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
		String imageFileName = null;
		urlConnection.connect();
		if( urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK)
		{
			String contentType = urlConnection.getHeaderField( "Content-Type" );
			contentType = contentType.substring(contentType.indexOf('/') + 1 );
			imageFileName = fileName+".jpg";
			InputStream is = (InputStream) urlConnection.getContent();
			
			BitmapFactory.Options options = new BitmapFactory.Options();
	        // first pass only reads the image bounds
	        options.inJustDecodeBounds = true;

             BitmapFactory.decodeStream(is, null, options);
             is.close();
	          // A sample size of 1 decodes at full resolution, so the saved image keeps the
	          // source's width and height.
	          options.inSampleSize =1;

	          // Must be reset to false, or the second decode would again return only bounds and no
	          // bitmap.
	          options.inJustDecodeBounds = false;
	          System.out.println("sample size : "+ options.inSampleSize + " Width : " +options.outWidth +" Height : "+options.outHeight);
	          is =(InputStream) new URL(strUrl).getContent();
	          Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
	          is.close();
	          // An existing file with the same name is overwritten.
	          FileOutputStream fOut = new FileOutputStream(new File(Util.clubImagesPath+"/"+imageFileName));
	          bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut) ;
	          
	          // Frees the pixel memory once compression has finished; the bitmap cannot be used
	          // after this.
	          bitmap.recycle();
	          fOut.flush();
	          fOut.close();
		}
		return imageFileName;
	}

	/**
	 * The type is always "Android"; a null token is sent as the text "null" because of the string
	 * concatenation.
	 */
	public JSONObject registerPushToken(String pushToken)
	{
		JSONObject response = null;
		try
		{
			HttpPost httpPost = new HttpPost(URI.create("http://api.service.example/api/registerPushToken"));
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("format", "json"));
			params.add(new BasicNameValuePair("token", pushToken+""));
			params.add(new BasicNameValuePair("type", "Android"));
			params.add(new BasicNameValuePair("appId",RalveNiaActivity.portingValues.APP_ID));
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params);
			httpPost.setEntity(entity);
			HttpResponse httpResponse = httpClient.execute(httpPost);
			String strResponse = EntityUtils.toString(httpResponse.getEntity());
			Log.i(getClass().getName(), "Server Response : "+strResponse);
			response = new JSONObject(strResponse);
		}
		catch(Exception e)
		{
			Log.e(getClass().getName(), "Unable to complete registerPushToken request : "+e.getMessage());
			e.printStackTrace();
		}

		return response;
	}

	/**
	 * Same parameters as registerPushToken, posted to the unregister endpoint; the reply is
	 * returned without checking its status.
	 */
	public JSONObject unRegisterPushToken(String pushToken)
	{
		JSONObject response = null;
		try
		{
			HttpPost httpPost = new HttpPost(URI.create("http://api.service.example/api/unregisterPushToken"));
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("format", "json"));
			params.add(new BasicNameValuePair("token", pushToken+""));
			params.add(new BasicNameValuePair("type", "Android"));
			params.add(new BasicNameValuePair("appId",RalveNiaActivity.portingValues.APP_ID));
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params);
			httpPost.setEntity(entity);
			HttpResponse httpResponse = httpClient.execute(httpPost);
			String strResponse = EntityUtils.toString(httpResponse.getEntity());
			Log.i(getClass().getName(), "Server Response : "+strResponse);
			response = new JSONObject(strResponse);
		}
		catch(Exception e)
		{
			Log.e(getClass().getName(), "Unable to complete unregisterPushToken request : "+e.getMessage());
			e.printStackTrace();
		}

		return response;
	}

	/**
	 * Sends the old and the new token together so the server can swap them in one request; null
	 * values become the text "null".
	 */
	public JSONObject replacePushToken(String oldToken , String pushToken)
	{
		JSONObject response = null;
		try
		{
			HttpPost httpPost = new HttpPost(URI.create("http://api.service.example/api/replacePushToken"));
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("format", "json"));
			params.add(new BasicNameValuePair("oldToken", oldToken+""));
			params.add(new BasicNameValuePair("newToken", pushToken+""));
			params.add(new BasicNameValuePair("type", "Android"));
			params.add(new BasicNameValuePair("appId",RalveNiaActivity.portingValues.APP_ID));
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params);
			httpPost.setEntity(entity);
			HttpResponse httpResponse = httpClient.execute(httpPost);
			String strResponse = EntityUtils.toString(httpResponse.getEntity());
			Log.i(getClass().getName(), "Server Response : "+strResponse);
			response = new JSONObject(strResponse);
		}
		catch(Exception e)
		{
			Log.e(getClass().getName(), "Unable to complete replacePushToken request : "+e.getMessage());
			e.printStackTrace();
		}

		return response;
	}

	/**
	 * Uses a separate DefaultHttpClient with default settings, so the 60-second timeouts do not
	 * apply and the call still works after stopSendServerRequest has cleared the shared client.
	 */
	public JSONObject lookupPromotion(long promotionId)
	{
		JSONObject response = null;
		try
		{
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(URI.create("http://api.service.example/api/lookupPromotion"));
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("format", "json"));
			params.add(new BasicNameValuePair("promoId", promotionId+""));
			params.add(new BasicNameValuePair("appId",RalveNiaActivity.portingValues.APP_ID));
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params);
			httpPost.setEntity(entity);
			HttpResponse httpResponse = httpClient.execute(httpPost);
			String strResponse = EntityUtils.toString(httpResponse.getEntity());
			// The body is read into a string before the shutdown, since shutting down the
			// connection manager closes the connection the entity is read from.
			httpClient.getConnectionManager().shutdown();
			Log.i(getClass().getName(), "Server Response : "+strResponse);
			response = new JSONObject(strResponse);
		}
		catch(Exception e)
		{
			Log.e(getClass().getName(), "Unable to complete lookup promotion request : "+e.getMessage());
			e.printStackTrace();
		}

		return response;
	}

	/**
	 * Sends the member's password and id; the balance reply is returned unparsed beyond JSON,
	 * whatever its status.
	 */
	public JSONObject getMemberPointsBalance(String pass , long memberId)
	{
		JSONObject response = null;
		try
		{
			HttpPost httpPost = new HttpPost(URI.create("http://api.service.example/api/getMemberPointsBalance"));
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("format", "json"));
			params.add(new BasicNameValuePair("pass", pass+""));
			params.add(new BasicNameValuePair("memberId", memberId+""));
			params.add(new BasicNameValuePair("appId",RalveNiaActivity.portingValues.APP_ID));
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params);
			httpPost.setEntity(entity);
			HttpResponse httpResponse = httpClient.execute(httpPost);
			String strResponse = EntityUtils.toString(httpResponse.getEntity());
			Log.i(getClass().getName(), "Server Response : "+strResponse);
			response = new JSONObject(strResponse);
		}
		catch(Exception e)
		{
			Log.e(getClass().getName(), "Unable to complete getMemberPointsBalance request : "+e.getMessage());
			e.printStackTrace();
		}

		return response;
	}
}
