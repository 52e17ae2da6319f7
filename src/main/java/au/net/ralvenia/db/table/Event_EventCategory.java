package au.net.ralvenia.db.table;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Join row between Event and EventCategory. Event.categories lists the rows whose event column
 * points at that event.
 */
@DatabaseTable(tableName = "event_eventCategory")
public class Event_EventCategory {
	@DatabaseField(foreignAutoRefresh = true, foreign = true)
	private Event event;

	@DatabaseField(foreignAutoRefresh = true, foreign = true)
	private EventCategory eventCategory;

	public void setEvent(Event event) {
		this.event = event;
	}

	public void setEventCategory(EventCategory eventCategory) {
		this.eventCategory = eventCategory;
	}
}
