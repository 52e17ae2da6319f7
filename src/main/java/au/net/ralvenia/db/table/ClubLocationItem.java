/*
 * Abstract base for persisted items tied to one club location; it adds an auto-loaded foreign link
 * to that location. loadFromJSON only delegates upward, so the link must be set with
 * setClubLocation.
 */
package au.net.ralvenia.db.table;

import com.j256.ormlite.field.DatabaseField;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ClubLocationItem extends AccountItem
{
	@DatabaseField(foreignAutoRefresh=true, foreign=true)
	protected ClubLocation clubLocation = null;

	public ClubLocation getClubLocation() {
		return clubLocation;
	}

	public void setClubLocation(ClubLocation location) {
		this.clubLocation = location;
	}

	@Override
	public void loadFromJSON(JSONObject jsonObj) throws JSONException
	{
		super.loadFromJSON(jsonObj);
		
	}
}
