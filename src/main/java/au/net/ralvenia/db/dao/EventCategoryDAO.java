/*
 * Stores event categories from server JSON: each is found or created by its "id" as server id,
 * filled by loadFromJSON and saved. EventDAO resolves an event's category ids through this DAO.
 */
package au.net.ralvenia.db.dao;

import au.net.ralvenia.db.table.EventCategory;

import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;

public class EventCategoryDAO extends BasicDAO<EventCategory, Long> {

	public EventCategoryDAO(ConnectionSource connectionSource) throws SQLException {
		super(connectionSource, EventCategory.class);

	}
	
	@Override
	public void loadServerResponse(JSONObject jsonObject) throws JSONException, SQLException, InstantiationException, IllegalAccessException {
		EventCategory eventCategory = getByServerID(jsonObject.getLong("id"));
		eventCategory.loadFromJSON(jsonObject);
		update(eventCategory);
	}
}
