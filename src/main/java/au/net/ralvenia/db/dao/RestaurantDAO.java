/*
 * Lists and stores restaurants and facilities that share one table and are told apart by the type
 * column. Loading server JSON resolves the club location and location, then loads the nested hours
 * object through RestaurantHoursDAO before linking it. Finally it updates the row and loads its
 * images.
 */
package au.net.ralvenia.db.dao;

import au.net.ralvenia.db.DatabaseHelper;
import au.net.ralvenia.db.table.Restaurant;

import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RestaurantDAO extends BasicDAO<Restaurant, Long> {
	public RestaurantDAO(ConnectionSource cs) throws SQLException {
		super(cs, Restaurant.class);
	}

	/**
	 * Both list queries return non-hidden rows of a single type, sorted by name ascending:
	 * Restaurant here, Facility in getFacilities.
	 */
	public List<Restaurant> getDinings() throws SQLException{
		return queryBuilder().orderBy("name",true).where().eq("type", "Restaurant").and().eq("hidden",false).query();
	}
	
	public List<Restaurant> getFacilities() throws SQLException{
		return queryBuilder().orderBy("name",true).where().eq("type", "Facility").and().eq("hidden",false).query();
	}
	
	@Override
	public void loadServerResponse(JSONObject objectJSON)
			throws JSONException, SQLException, InstantiationException,
			IllegalAccessException {
		Restaurant restaurant = this.getByServerID(objectJSON.getLong("id"));
		restaurant.loadFromJSON(objectJSON);

		restaurant.setClubLocation(DatabaseHelper.getInstance(null).getClubLocationDAO().getByServerID(objectJSON.getLong("clubLocation")));
		restaurant.setLocation(DatabaseHelper.getInstance(null).getLocationDAO().getByServerID(objectJSON.getLong("location")));
		if(objectJSON.has("hours")){
			JSONObject jsonHours = objectJSON.getJSONObject("hours");
			// The hours row is loaded first, and that load looks up this restaurant by the hours'
			// restaurant id. The hours row is then fetched by its own id and linked here.
			DatabaseHelper.getInstance(null).getRestaurantHoursDAO().loadServerResponse(jsonHours);
			restaurant.setHours(DatabaseHelper.getInstance(null).getRestaurantHoursDAO().getByServerID(jsonHours.getLong("id")));
		}
		this.update(restaurant);
		DatabaseHelper.getInstance(null).getAccountItemImageDAO().loadImagesArray(objectJSON, restaurant);
	}
}
