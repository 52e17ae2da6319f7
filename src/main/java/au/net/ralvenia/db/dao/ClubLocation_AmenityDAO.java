/*
 * Manages the join rows linking club locations to amenities. getByClubLocationAndAmenity is the
 * find-or-create step that ClubLocationDAO uses for each amenity id. loadServerResponse has an
 * empty body, so this table is filled only through that method.
 */
package au.net.ralvenia.db.dao;

import au.net.ralvenia.db.table.Amenity;
import au.net.ralvenia.db.table.ClubLocation;
import au.net.ralvenia.db.table.ClubLocation_Amenity;

import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ClubLocation_AmenityDAO extends BasicDAO<ClubLocation_Amenity, Long> {

	public ClubLocation_AmenityDAO(ConnectionSource connectionSource) throws SQLException {
		super(connectionSource, ClubLocation_Amenity.class);

	}

	/**
	 * Both arguments must already be saved, because their ids form the query. When several rows
	 * match, the first is returned. Otherwise a new row is created with both references set, so
	 * repeat calls for one pair return the same row.
	 */
	public ClubLocation_Amenity getByClubLocationAndAmenity(ClubLocation clubLocation, Amenity amenity) throws SQLException {
		ClubLocation_Amenity clubLocation_Amenity;
		List<ClubLocation_Amenity> result = queryBuilder().where().eq("clubLocation_id", clubLocation.getId().longValue()).and()
				.eq("amenity_id", amenity.getId()).query();
		if (result != null && result.size() > 0)
			clubLocation_Amenity = result.get(0);
		else {
			clubLocation_Amenity = new ClubLocation_Amenity();
			clubLocation_Amenity.setClubLocation(clubLocation);
			clubLocation_Amenity.setAmenty(amenity);
			create(clubLocation_Amenity);
		}

		return clubLocation_Amenity;
	}

	@Override
	public void loadServerResponse(JSONObject jsonObject) throws JSONException, SQLException, InstantiationException, IllegalAccessException {
		
	}
}
