/*
 * Stores a restaurant's weekly opening hours in its own table, with an auto-loaded foreign link to
 * the restaurant.
 */
package au.net.ralvenia.db.table;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "RestaurantHours")
public class RestaurantHours extends OperatingHours
{
	@DatabaseField(foreignAutoRefresh=true, foreign=true)
	private Restaurant restaurant;
	
	public RestaurantHours()
	{
		super();
		this.restaurant = null;
	}
	
	/**
	 * Copies the seven day values and the owner from an existing OperatingHours, so a general
	 * schedule can be saved under this table. With null hours only the restaurant is set.
	 */
	public RestaurantHours(Restaurant restaurant, OperatingHours hours)
	{
		super();
		this.restaurant = restaurant;
		
		if (hours != null)
		{
			this.setMonday(hours.getMonday());
			this.setTuesday(hours.getTuesday());
			this.setWednesday(hours.getWednesday());
			this.setThursday(hours.getThursday());
			this.setFriday(hours.getFriday());
			this.setSaturday(hours.getSaturday());
			this.setSunday(hours.getSunday());
			
			this.setOwner(hours.getOwner());			
		}
	}
	
	public Restaurant getRestaurant() {
		return restaurant;
	}

	public void setRestaurant(Restaurant restaurant) {
		this.restaurant = restaurant;
	}
	
	@Override
	public void loadFromJSON(JSONObject jsonObj) throws JSONException
	{
		// Adds no keys of its own, and the restaurant link is not read from JSON.
		super.loadFromJSON(jsonObj);
		
	}
}
