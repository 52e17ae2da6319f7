/*
 * Stores locations from server JSON: each object is matched to a row by its "id" as server id,
 * created empty when new, filled by loadFromJSON and saved. Club locations, members and events
 * reference these rows.
 */
package au.net.ralvenia.db.dao;

import au.net.ralvenia.db.table.Location;

import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationDAO extends BasicDAO<Location, Long> {

	public LocationDAO(ConnectionSource connectionSource) throws SQLException {
		super(connectionSource, Location.class);
	}

	@Override
	public void loadServerResponse(JSONObject jsonObject) throws JSONException, SQLException, InstantiationException, IllegalAccessException {
		Location location = getByServerID(jsonObject.getLong("id"));
		location.loadFromJSON(jsonObject);
		update(location);
	}

}
