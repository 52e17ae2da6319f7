/*
 * Saves a club location from server JSON along with everything it refers to: location and club
 * (both required keys), optional promotions, an optional nested hours object, amenity links and
 * images. Referenced ids that are unknown locally become placeholder rows through getByServerID.
 * The club location row is updated before the amenity links and images are written, and both key
 * on its database id.
 */
package au.net.ralvenia.db.dao;

import au.net.ralvenia.db.DatabaseHelper;
import au.net.ralvenia.db.table.ClubLocation;

import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClubLocationDAO extends BasicDAO<ClubLocation, Long> {

	public ClubLocationDAO(ConnectionSource connectionSource) throws SQLException {
		super(connectionSource, ClubLocation.class);

	}

	@Override
	public void loadServerResponse(JSONObject jsonObject) throws JSONException, SQLException, InstantiationException, IllegalAccessException {
		ClubLocation clubLocation = getByServerID(jsonObject.getLong("id"));
		clubLocation.loadFromJSON(jsonObject);
		clubLocation.setLocation(DatabaseHelper.getInstance(null).getLocationDAO().getByServerID(jsonObject.getLong("location")));
		clubLocation.setClub(DatabaseHelper.getInstance(null).getClubDAO().getByServerID(jsonObject.getLong("club")));

		if (jsonObject.has("birthdayPromotion")) {
			clubLocation.setBirthdayPromotion(DatabaseHelper.getInstance(null).getPromotionDAO()
					.getByServerID(jsonObject.getLong("birthdayPromotion")));
		}

		if (jsonObject.has("newUserPromotion")) {
			clubLocation.setNewUserPromotion(DatabaseHelper.getInstance(null).getPromotionDAO()
					.getByServerID(jsonObject.getLong("newUserPromotion")));
		}

		// ClubLocationHoursDAO stores the nested hours object first, and it is then fetched by its
		// server id to link it here. That DAO in turn resolves its own "location" key through this
		// DAO.
		if (jsonObject.has("hours")) {
			JSONObject jsonHours = jsonObject.getJSONObject("hours");

			DatabaseHelper.getInstance(null).getClubLocationHoursDAO().loadServerResponse(jsonHours);
			
			clubLocation.setHours(DatabaseHelper.getInstance(null).getClubLocationHoursDAO()
					.getByServerID(jsonHours.getLong("id")));

		}

		update(clubLocation);

		// Each entry is an amenity server id. A link row is added only for a pair not yet linked,
		// so a repeated id gives one row, and links that are absent from the JSON are left in
		// place.
		if (jsonObject.has("amenities")) {
			JSONArray amenitiesArray = jsonObject.getJSONArray("amenities");

			for (int i = 0; i < amenitiesArray.length(); i++) {
				DatabaseHelper.getInstance(null).getClubLocation_AmenityDAO()
						.getByClubLocationAndAmenity(clubLocation,
								DatabaseHelper.getInstance(null).getAmenityDAO()
										.getByServerID(amenitiesArray.getLong(i)));
			}
		}
		
		DatabaseHelper.getInstance(null).getAccountItemImageDAO().loadImagesArray(jsonObject, clubLocation);
		 		
	}
	
}
