/*
 * Stores amenities from server JSON: each object is matched to a row by its "id" as server id,
 * created empty when new, filled by loadFromJSON and saved. ClubLocationDAO resolves amenity ids
 * through it.
 */
package au.net.ralvenia.db.dao;

import au.net.ralvenia.db.table.Amenity;

import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;

public class AmenityDAO extends BasicDAO<Amenity, Long> {

	public AmenityDAO(ConnectionSource connectionSource) throws SQLException {
		super(connectionSource, Amenity.class);

	}

	@Override
	public void loadServerResponse(JSONObject jsonObject) throws JSONException, SQLException, InstantiationException, IllegalAccessException {
		Amenity amenity = getByServerID(jsonObject.getLong("id"));
		amenity.loadFromJSON(jsonObject);
		update(amenity);
	}
}
