/*
 * Stores a restaurant menu's title and URL from JSON. Its restaurant link is set separately
 * through setRestaurant.
 */
package au.net.ralvenia.db.table;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A menu document of a Restaurant, opened by its URL.
 */
@DatabaseTable(tableName = "RestaurantMenu")
public class RestaurantMenu extends BasicItem {
	@DatabaseField
	private String title;
	@DatabaseField
	private String url;
	/**
	 * Filled only through setRestaurant; loadFromJSON does not touch it.
	 */
	@DatabaseField(foreignAutoRefresh = true, foreign = true)
	private Restaurant restaurant;

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}

	public void setRestaurant(Restaurant restaurant) {
		this.restaurant = restaurant;
	}

	@Override
	public void loadFromJSON(JSONObject jsonObj) throws JSONException {
		super.loadFromJSON(jsonObj);
		// Each key is optional; an absent key keeps the value already held.
		if (jsonObj.has("title"))
			this.title = jsonObj.getString("title");
		if (jsonObj.has("url"))
			this.url = jsonObj.getString("url");
	}
}
