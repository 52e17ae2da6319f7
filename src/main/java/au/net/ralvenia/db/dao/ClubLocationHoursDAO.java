/*
 * Saves opening-hours rows from server JSON, each found or created by its "id". The required
 * "location" key is resolved through ClubLocationDAO, so it holds a club location's server id. An
 * unknown id there creates a placeholder club location.
 */
package au.net.ralvenia.db.dao;

import au.net.ralvenia.db.DatabaseHelper;
import au.net.ralvenia.db.table.ClubLocationHours;

import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;

public class ClubLocationHoursDAO extends BasicDAO<ClubLocationHours, Long> {

	public ClubLocationHoursDAO(ConnectionSource connectionSource) throws SQLException {
		super(connectionSource, ClubLocationHours.class);

	}

	@Override
	public void loadServerResponse(JSONObject jsonObject) throws JSONException, SQLException, InstantiationException, IllegalAccessException {
		ClubLocationHours clubLocationHours = getByServerID(jsonObject.getLong("id"));
		clubLocationHours.loadFromJSON(jsonObject);
		clubLocationHours.setLocation(DatabaseHelper.getInstance(null).getClubLocationDAO().getByServerID(jsonObject.getLong("location")));
		update(clubLocationHours);
	}
}
