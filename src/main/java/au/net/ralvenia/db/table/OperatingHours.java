/*
 * Holds one opening-hours text per weekday plus an owner. Each day starts as "Closed", and
 * loadFromJSON overwrites only the days the JSON names. On an object that already holds hours, an
 * absent day therefore keeps its earlier text rather than going back to "Closed". owner is never
 * read from JSON; only setOwner sets it.
 */
package au.net.ralvenia.db.table;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opening hours for the seven days of a week. The day getters must stay declared here: the
 * detail screens find them by name with OperatingHours.class.getDeclaredMethods(). A day the
 * server does not send keeps the default, "Closed".
 */
@DatabaseTable(tableName = "operatingHours")
public class OperatingHours extends BasicItem
{
	/**
	 * The single default text shared by all seven day fields.
	 */
	private static final String CLOSED = "Closed";

	/**
	 * The initializer applies to new objects. A row read from the database gets the stored column
	 * value instead.
	 */
	@DatabaseField
	private String monday = CLOSED;
	@DatabaseField
	private String tuesday = CLOSED;
	@DatabaseField
	private String wednesday = CLOSED;
	@DatabaseField
	private String thursday = CLOSED;
	@DatabaseField
	private String friday = CLOSED;
	@DatabaseField
	private String saturday = CLOSED;
	@DatabaseField
	private String sunday = CLOSED;
	/**
	 * Set only through setOwner, never by loadFromJSON.
	 */
	@DatabaseField
	private String owner;

	/**
	 * The day getters follow the pattern get plus the capitalised day name. This is the pattern
	 * the reflective lookup matches, so renaming one hides that day.
	 */
	public String getMonday() {
		return monday;
	}

	public void setMonday(String monday) {
		this.monday = monday;
	}

	public String getTuesday() {
		return tuesday;
	}

	public void setTuesday(String tuesday) {
		this.tuesday = tuesday;
	}

	public String getWednesday() {
		return wednesday;
	}

	public void setWednesday(String wednesday) {
		this.wednesday = wednesday;
	}

	public String getThursday() {
		return thursday;
	}

	public void setThursday(String thursday) {
		this.thursday = thursday;
	}

	public String getFriday() {
		return friday;
	}

	public void setFriday(String friday) {
		this.friday = friday;
	}

	public String getSaturday() {
		return saturday;
	}

	public void setSaturday(String saturday) {
		this.saturday = saturday;
	}

	public String getSunday() {
		return sunday;
	}

	public void setSunday(String sunday) {
		this.sunday = sunday;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	/**
	 * The days are read from "monday" to "sunday", each optional.
	 */
	@Override
	public void loadFromJSON(JSONObject jsonObj) throws JSONException
	{
		// The base fields are read first, then the days.
		super.loadFromJSON(jsonObj);
		// Each day is checked on its own, so a partial JSON object updates only the days it
		// carries.
		if (jsonObj.has("monday"))
			this.monday = jsonObj.getString("monday");
		if (jsonObj.has("tuesday"))
			this.tuesday = jsonObj.getString("tuesday");
		if (jsonObj.has("wednesday"))
			this.wednesday = jsonObj.getString("wednesday");
		if (jsonObj.has("thursday"))
			this.thursday = jsonObj.getString("thursday");
		if (jsonObj.has("friday"))
			this.friday = jsonObj.getString("friday");
		if (jsonObj.has("saturday"))
			this.saturday = jsonObj.getString("saturday");
		if (jsonObj.has("sunday"))
			this.sunday = jsonObj.getString("sunday");
	}
}
