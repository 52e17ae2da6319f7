/*
 * Stores events from server JSON and lists the upcoming ones. Loading resolves the required
 * clubLocation reference and the optional club and offsiteLocation references, then links each
 * category. It saves the event after that, and its images last.
 */
package au.net.ralvenia.db.dao;

import au.net.ralvenia.db.DatabaseHelper;
import au.net.ralvenia.db.table.Event;

import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventDAO extends BasicDAO<Event, Long> {

	public EventDAO(ConnectionSource connectionSource) throws SQLException {
		super(connectionSource, Event.class);

	}
	
	/**
	 * Returns events that are not hidden and whose dateAndTime is now or later, earliest first. An
	 * event dated one minute ago is already excluded.
	 */
	public List<Event> getUnExpiredEvents() throws SQLException {
		return queryBuilder().orderBy("dateAndTime", true).where().eq("hidden", false).and().ge("dateAndTime", new Date(System.currentTimeMillis())).query();
	}

	@Override
	public void loadServerResponse(JSONObject jsonObject) throws JSONException, SQLException, InstantiationException, IllegalAccessException {
		Event event = getByServerID(jsonObject.getLong("id"));
		event.loadFromJSON(jsonObject);
		
		event.setClubLocation(DatabaseHelper.getInstance(null).getClubLocationDAO().getByServerID(jsonObject.getLong("clubLocation")));
		
		if (jsonObject.has("club")) {
			event.setClub(DatabaseHelper.getInstance(null).getClubDAO().getByServerID(jsonObject.getLong("club")));
		}
		
		if (jsonObject.has("offsiteLocation")) 
			event.setOffsiteLocation(DatabaseHelper.getInstance(null).getLocationDAO().getByServerID(jsonObject.getLong("offsiteLocation")));
		
		
		// "categories" is required, since getJSONArray throws JSONException when it is missing.
		// Each entry is a category server id, and a link row is created only for a pair not yet
		// linked. The link uses the event id already assigned by getByServerID, so this step can
		// run before update(event).
		JSONArray eventCategorisArray = jsonObject.getJSONArray("categories");
		
		for(int i=0;i < eventCategorisArray.length(); i++){
			DatabaseHelper.getInstance(null).getEvent_EventCategoryDAO().getByEventAndEventCatetory(event, DatabaseHelper.getInstance(null).getEventCategoryDAO().getByServerID(eventCategorisArray.getLong(i)));
		}
		
		
		update(event);
		
		DatabaseHelper.getInstance(null).getAccountItemImageDAO().loadImagesArray(jsonObject, event);
	}

}
