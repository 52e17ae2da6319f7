/*
 * Maps a restaurant or facility row. loadFromJSON reads the required type and name and the
 * optional contact fields. The icon's URL and its downloaded file are kept in step, so a changed
 * URL drops the stale file. location, hours and the lazy menus and images are filled outside
 * loadFromJSON.
 */
package au.net.ralvenia.db.table;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A restaurant or a facility at a club location: type is "Restaurant" or "Facility", as the
 * record's type. localPath is the downloaded icon, cleared when the icon URL changes.
 */
@DatabaseTable(tableName = "Restaurant")
public class Restaurant extends ClubLocationItem {
	/**
	 * A fixed column name, so the column does not change if the field is renamed.
	 */
	@DatabaseField(columnName = "name")
	private String name;
	@DatabaseField(columnName = "type")
	private String type;
	@DatabaseField
	private String description;
	@DatabaseField
	private String phone;
	@DatabaseField
	private String email;
	@DatabaseField
	private String iconURL;
	/**
	 * Path of the downloaded copy of iconURL; null means no file is held for the current URL.
	 */
	@DatabaseField
	private String localPath;
	@DatabaseField(foreignAutoRefresh = true, foreign = true)
	private Location location;
	@DatabaseField(foreignAutoRefresh = true, foreign = true)
	private RestaurantHours hours;
	@ForeignCollectionField(eager = false)
	private ForeignCollection<RestaurantMenu> menus;
	@ForeignCollectionField(eager = false)
	private ForeignCollection<AccountItemImage> images;

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public String getDescription() {
		return description;
	}

	public String getPhone() {
		return phone;
	}

	public String getEmail() {
		return email;
	}

	public String getIconURL() {
		return iconURL;
	}

	public String getLocalPath() {
		return localPath;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	public Location getLocation() {
		return location;
	}

	public void setLocation(Location location) {
		this.location = location;
	}

	public RestaurantHours getHours() {
		return hours;
	}

	public void setHours(RestaurantHours hours) {
		this.hours = hours;
	}

	public ForeignCollection<RestaurantMenu> getMenus() {
		return menus;
	}

	public ForeignCollection<AccountItemImage> getImages() {
		return images;
	}

	/**
	 * "type" and "name" are required. The JSON key "icon" feeds iconURL.
	 */
	@Override
	public void loadFromJSON(JSONObject jsonObj) throws JSONException {
		super.loadFromJSON(jsonObj);
		// Both keys are required: getString throws JSONException when one is missing, and the
		// record fails to load.
		this.type = jsonObj.getString("type");
		this.name = jsonObj.getString("name");
		if (jsonObj.has("description"))
			this.description = jsonObj.getString("description");
		if (jsonObj.has("phone"))
			this.phone = jsonObj.getString("phone");
		if (jsonObj.has("email"))
			this.email = jsonObj.getString("email");
		// Without an "icon" key, both iconURL and localPath keep their values.
		if (jsonObj.has("icon")) {
			String icon = jsonObj.getString("icon");
			// For a stored URL "a" and an incoming "b", localPath becomes null, so the new icon is
			// fetched again. If "a" comes again, the file is kept. On a first load iconURL is
			// null, so equals is false and localPath is simply left null.
			if (!icon.equals(this.iconURL))
				this.localPath = null;
			this.iconURL = icon;
		}
	}
}
