/*
 * Manages the join rows between events and event categories. getByEventAndEventCatetory finds the
 * link for a pair or creates it, and EventDAO calls it for each category id. loadServerResponse
 * has an empty body, so rows come only from that method.
 */
package au.net.ralvenia.db.dao;

import au.net.ralvenia.db.table.Event;
import au.net.ralvenia.db.table.EventCategory;
import au.net.ralvenia.db.table.Event_EventCategory;

import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Event_EventCategoryDAO extends BasicDAO<Event_EventCategory, Long> {

	public Event_EventCategoryDAO(ConnectionSource connectionSource) throws SQLException {
		super(connectionSource, Event_EventCategory.class);

	}

	/**
	 * Both objects need database ids, and the event's id is read with longValue(). A second call
	 * for the same pair returns the existing row, so a category listed twice gives one link. When
	 * several rows match, the first is returned.
	 */
	public Event_EventCategory getByEventAndEventCatetory(Event event, EventCategory eventCategory) throws SQLException {
		Event_EventCategory event_EventCategory;
		List<Event_EventCategory> result = queryBuilder().where().eq("event_id", event.getId().longValue()).and()
				.eq("eventCategory_id", eventCategory.getId()).query();
		if (result != null && result.size() > 0)
			event_EventCategory = result.get(0);
		else {
			event_EventCategory = new Event_EventCategory();
			event_EventCategory.setEvent(event);
			event_EventCategory.setEventCategory(eventCategory);
			create(event_EventCategory);
		}

		return event_EventCategory;
	}

	@Override
	public void loadServerResponse(JSONObject jsonObject) throws JSONException, SQLException, InstantiationException, IllegalAccessException {
	
	}
}
