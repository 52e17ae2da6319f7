/*
 * Stores one amenity's name, read from the server JSON after the base fields.
 */
package au.net.ralvenia.db.table;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An amenity that club locations list through ClubLocation_Amenity rows.
 */
@DatabaseTable(tableName = "amenity")
public class Amenity extends BasicItem {
	@DatabaseField
	private String name;

	public String getName() {
		return name;
	}

	@Override
	public void loadFromJSON(JSONObject jsonObj) throws JSONException {
		super.loadFromJSON(jsonObj);
		// When "name" is absent, the current name is kept rather than cleared.
		if (jsonObj.has("name"))
			this.name = jsonObj.getString("name");
	}
}
