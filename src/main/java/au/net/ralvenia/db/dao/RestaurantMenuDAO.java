/*
 * Stores a restaurant menu from server JSON by filling the row, linking the restaurant found by
 * its server id and updating the row.
 */
package au.net.ralvenia.db.dao;

import au.net.ralvenia.db.DatabaseHelper;
import au.net.ralvenia.db.table.RestaurantMenu;

import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;

public class RestaurantMenuDAO  extends BasicDAO<RestaurantMenu, Long> {

	public RestaurantMenuDAO(ConnectionSource cs) throws SQLException {
		super(cs, RestaurantMenu.class);
	}

	@Override
	public void loadServerResponse(JSONObject objectJSON)
			throws JSONException, SQLException, InstantiationException,
			IllegalAccessException {
		RestaurantMenu restaurantMenu = this.getByServerID(objectJSON.getLong("id"));
		restaurantMenu.loadFromJSON(objectJSON);
		// A menu JSON without a restaurant key throws JSONException here, before the update call
		// is reached.
		restaurantMenu.setRestaurant(DatabaseHelper.getInstance(null).getRestaurantDAO().getByServerID(objectJSON.getLong("restaurant")));
		this.update(restaurantMenu);
		
	}
	
}
