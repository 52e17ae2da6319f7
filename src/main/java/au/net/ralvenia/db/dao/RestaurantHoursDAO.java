/*
 * Stores a restaurant's opening hours from server JSON: it fills the row, links the restaurant
 * found by its server id and updates the row.
 */
package au.net.ralvenia.db.dao;

import au.net.ralvenia.db.DatabaseHelper;
import au.net.ralvenia.db.table.RestaurantHours;

import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;

public class RestaurantHoursDAO  extends BasicDAO<RestaurantHours, Long> {

	public RestaurantHoursDAO(ConnectionSource cs) throws SQLException {
		super(cs, RestaurantHours.class);
	}

	@Override
	public void loadServerResponse(JSONObject objectJSON)
			throws JSONException, SQLException, InstantiationException,
			IllegalAccessException {
		RestaurantHours restaurantHours = this.getByServerID(objectJSON.getLong("id"));
		restaurantHours.loadFromJSON(objectJSON);
		// The restaurant key is required, since getLong throws JSONException when it is missing;
		// RestaurantDAO relies on this key when it loads nested hours.
		restaurantHours.setRestaurant(DatabaseHelper.getInstance(null).getRestaurantDAO().getByServerID(objectJSON.getLong("restaurant")));
		this.update(restaurantHours);
		
	}
	
}
