/*
 * Stores a club location's weekly opening hours in its own table, with an auto-loaded foreign link
 * back to the location.
 */
package au.net.ralvenia.db.table;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "clubLocationHours")
public class ClubLocationHours extends OperatingHours
{
	@DatabaseField(foreignAutoRefresh=true, foreign=true)
	private ClubLocation location;
	
	public ClubLocationHours()
	{
		super();
		this.location = null;
	}
	
	/**
	 * Copies all seven day values and the owner from an existing OperatingHours. With null hours
	 * only the location is set, and the other fields keep the values the parent constructor gave
	 * them.
	 */
	public ClubLocationHours(ClubLocation club, OperatingHours hours)
	{
		super();
		this.location = club;
		
		if (hours != null)
		{
			this.setMonday(hours.getMonday());
			this.setTuesday(hours.getTuesday());
			this.setWednesday(hours.getWednesday());
			this.setThursday(hours.getThursday());
			this.setFriday(hours.getFriday());
			this.setSaturday(hours.getSaturday());
			this.setSunday(hours.getSunday());
			
			this.setOwner(hours.getOwner());			
		}
	}
	
	public ClubLocation getLocation() {
		return location;
	}

	public void setLocation(ClubLocation location) {
		this.location = location;
	}
	
	@Override
	public void loadFromJSON(JSONObject jsonObj) throws JSONException
	{
		super.loadFromJSON(jsonObj);
		
	}
}
