/*
 * Applies a server update response to the local database. Updates are grouped by their type
 * string, then applied one type at a time in the fixed order of the tableClasses array, each
 * passed to that table's DAO loadServerResponse. Club updates also reselect the shared current
 * club and reload the menu. Once anything has been applied, the current club is read back from
 * storage and the menu is reloaded again. The result is true when the response was handled or held
 * nothing, and false when any step threw.
 */
package au.net.ralvenia.network;

import android.util.Log;

import au.net.ralvenia.db.DatabaseHelper;
import au.net.ralvenia.db.table.Club;
import au.net.ralvenia.fragments.MenuFragment;
import au.net.ralvenia.util.Util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResponseHandler 
{
	/**
	 * Lazily built shared instance; the class keeps no other state.
	 */
	private static ResponseHandler me = null;
	
	private ResponseHandler()
	{
	}
	
	public static ResponseHandler getInstance()
	{
		if(me == null)
		{
			me = new ResponseHandler();
		}
		
		return me;
	}
	
	/**
	 * Updates applied before an exception stay in the database even though false is returned.
	 */
	public boolean handleUpdateBetween(JSONObject jsonObject)
	{
		try
		{
			// A null response counts as nothing to do and returns true, as does an empty updates
			// array.
			if(jsonObject == null)
			{
				return true;
			}
			// A response without an updates array makes org.json throw, which lands in the catch
			// and returns false.
			JSONArray updates = jsonObject.getJSONArray("updates");
			if(updates.length() == 0)
			{
				return true;
			}
			
			JSONArray categoryUpdates = null;
			// Grouping keeps the order within each type: updates [Event a, Club b, Event c] become
			// Event → [a, c] and Club → [b].
			Map<String, JSONArray> categoryVsUpdates = new HashMap<String, JSONArray>();
			for(int i=0; i<updates.length(); i++)
			{
				JSONObject update = updates.getJSONObject(i);
				categoryUpdates = categoryVsUpdates.get(update.getString("type"));
				if(categoryUpdates == null)
				{
					categoryUpdates = new JSONArray();
					categoryVsUpdates.put(update.getString("type"), categoryUpdates);
				}
				categoryUpdates.put(update);
			}
			
			DatabaseHelper databaseHelper = DatabaseHelper.getInstance(null);
			Iterator<String> iter = categoryVsUpdates.keySet().iterator();
			System.out.println("Server Response objects : ");
			while(iter.hasNext())
			{
				System.out.println(iter.next());
			}
			// This order is the order in which tables are applied, and each name's position is its
			// case number in the switch below; a type not listed here is never applied.
			String[] tableClasses = {"Club","EventCategory","ProductCategory","Amenity","ClubLocation","SelectedProduct","Event","Promotion","TimedPromotion","LocationTargetedPromotion","DemographicTargetedPromotion", "RestaurantMenu", "Restaurant", "Facility", "Location"};
			boolean isUpdateReceived = false;
			for(String tableName : tableClasses)
			{
				categoryUpdates = categoryVsUpdates.get(tableName);
				if(categoryUpdates != null)
				{
					isUpdateReceived = true;
					System.out.println("Table Name : " + tableName + " Updates Length : " + categoryUpdates.length());
					// Searching the same array finds the loop's own position, e.g. Event gives 6
					// and Location gives 14, which the switch then matches.
					int tableClassIndex = 0;
					for(; tableClassIndex<tableClasses.length; tableClassIndex++)
					{
						if(tableName.equalsIgnoreCase(tableClasses[tableClassIndex])) { break; }
					}
					
					for(int i=0; i<categoryUpdates.length(); i++)
					{
						JSONObject update = categoryUpdates.getJSONObject(i);
						switch(tableClassIndex)
						{
							case 2:
								databaseHelper.getProductCategoryDAO().loadServerResponse(update);
								break;
							case 5:
								databaseHelper.getSelectedProductDAO().loadServerResponse(update);
								break;	
							case 6:
								databaseHelper.getEventDAO().loadServerResponse(update);
								break;								
							case 3:
								databaseHelper.getAmenityDAO().loadServerResponse(update);
								break;
							case 14:
								databaseHelper.getLocationDAO().loadServerResponse(update);
								break;
							case 0:
								databaseHelper.getClubDAO().loadServerResponse(update);
								// Every stored club is scanned after each Club update; the last
								// non-hidden one in getAll order becomes Util.club, and if all are
								// hidden Util.club keeps its old value.
								Iterator<Club> iterClub = DatabaseHelper.getInstance(null).getClubDAO().getAll().iterator();
								while(iterClub.hasNext())
								{
									Club club = iterClub.next();
									if(!club.isHidden())
									{
										Util.club = club;
									}
								}
								
								MenuFragment.reloadMenu();
								break;
							case 1:
								databaseHelper.getEventCategoryDAO().loadServerResponse(update);
								break;
							case 4:
								databaseHelper.getClubLocationDAO().loadServerResponse(update);
								break;
							case 7:
								databaseHelper.getPromotionDAO().loadServerResponse(update);
								break;
							case 8:
								databaseHelper.getTimedPromotionDAO().loadServerResponse(update);
								break;
							case 9:
								databaseHelper.getLocationTargetedPromotionDAO().loadServerResponse(update);
								break;
							case 10:
								databaseHelper.getDemographicTargetedPromotionDAO().loadServerResponse(update);
								break;
							case 11:
								databaseHelper.getRestaurantMenuDAO().loadServerResponse(update);
								break;
							case 12:
							case 13:
								// Both restaurants and facilities are stored as restaurants
								databaseHelper.getRestaurantDAO().loadServerResponse(update);
								System.out.println("Facility / Restaurant : " + update);
								break;
						}
					}
				}
			}
			
			if(isUpdateReceived)
			{
				// A Club record's promotions are read when it is applied, before this sync's
				// Promotion records fill them in, so the club is read again as stored.
				if(Util.club != null)
				{
					Util.club = databaseHelper.getClubDAO().getById(Util.club.getId());
				}
				// The menu is reloaded once more after every type has been applied, so it reflects
				// the whole response.
				MenuFragment.reloadMenu();
			}
			
			return true;
		}
		catch(Exception e)
		{
			Log.e(getClass().getName(), "Unable to parse updateBetween response : " + e.getMessage());
			e.printStackTrace();
		}
		
		return false;
	}
}
