/*
 * Maps an event row. loadFromJSON adds the event's own fields to what ClubLocationItem reads.
 * club, offsiteLocation and the reminder columns are set only through their setters, never from
 * JSON.
 */
package au.net.ralvenia.db.table;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A club event. dateAndTime is the event's wall-clock time written as if it were UTC.
 * isAlarmSet and alarmExpieryTime are the local reminder state, which loadFromJSON never touches;
 * Util reads and writes both columns with raw SQL.
 */
@DatabaseTable(tableName = "Event")
public class Event extends ClubLocationItem {
	@DatabaseField
	private String name;
	@DatabaseField
	private String description;
	/**
	 * The fixed column name keeps the raw SQL that reads this column working even if the field is
	 * renamed.
	 */
	@DatabaseField(columnName = "dateAndTime")
	private Date dateAndTime;
	@DatabaseField
	private String phone;
	@DatabaseField
	private String email;
	@DatabaseField
	private String website;
	@DatabaseField(foreignAutoRefresh = true, foreign = true)
	private Club club;
	@DatabaseField(foreignAutoRefresh = true, foreign = true)
	private Location offsiteLocation;
	/**
	 * Explicit column names for the two reminder columns, which raw SQL elsewhere reads and writes
	 * by these names.
	 */
	@DatabaseField(columnName = "isAlarmSet")
	private boolean isAlarmSet;
	@DatabaseField(columnName = "alarmExpieryTime")
	private long alarmExpieryTime;
	/**
	 * A lazy collection: ORMLite queries the rows only when it is iterated, so a loaded event does
	 * not pull in its images.
	 */
	@ForeignCollectionField(eager = false)
	private ForeignCollection<AccountItemImage> images;
	@ForeignCollectionField(eager = false)
	private ForeignCollection<Event_EventCategory> categories;

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public Date getDateAndTime() {
		return dateAndTime;
	}

	public String getPhone() {
		return phone;
	}

	public String getEmail() {
		return email;
	}

	public String getWebsite() {
		return website;
	}

	public void setClub(Club club) {
		this.club = club;
	}

	public Location getOffsiteLocation() {
		return offsiteLocation;
	}

	public void setOffsiteLocation(Location offsiteLocation) {
		this.offsiteLocation = offsiteLocation;
	}

	public boolean isAlarmSet() {
		return isAlarmSet;
	}

	public void setAlarmSet(boolean isAlarmSet) {
		this.isAlarmSet = isAlarmSet;
	}

	public long getAlarmExpieryTime() {
		return alarmExpieryTime;
	}

	public void setAlarmExpieryTime(long alarmExpieryTime) {
		this.alarmExpieryTime = alarmExpieryTime;
	}

	public ForeignCollection<AccountItemImage> getImages() {
		return images;
	}

	/**
	 * "name" and "dateAndTime" (epoch ms) are required; the rest are optional.
	 */
	@Override
	public void loadFromJSON(JSONObject jsonObj) throws JSONException {
		super.loadFromJSON(jsonObj);
		// getString and getLong throw JSONException when the key is missing, so an event without a
		// name or date fails to load.
		this.name = jsonObj.getString("name");
		this.dateAndTime = new Date(jsonObj.getLong("dateAndTime"));
		// An absent optional key keeps the field's earlier value, so a reload never blanks it.
		if (jsonObj.has("description"))
			this.description = jsonObj.getString("description");
		if (jsonObj.has("phone"))
			this.phone = jsonObj.getString("phone");
		if (jsonObj.has("email"))
			this.email = jsonObj.getString("email");
		if (jsonObj.has("website"))
			this.website = jsonObj.getString("website");
	}
}
