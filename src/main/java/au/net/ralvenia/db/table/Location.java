/*
 * Holds an address and an optional position. The boxed coordinate columns can store null, and the
 * getters turn null into NaN, so callers test with Double.isNaN rather than against zero.
 */
package au.net.ralvenia.db.table;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A postal address with its coordinates. An unknown coordinate is stored as null and read back
 * as NaN, which is what PromotionUtil tests for.
 */
@DatabaseTable(tableName = "location")
public class Location extends BasicItem {
	@DatabaseField
	private String address;
	@DatabaseField
	private String city;
	@DatabaseField
	private String state;
	@DatabaseField
	private String postcode;
	@DatabaseField
	private String country;
	/**
	 * Double rather than double, so a location without coordinates is stored as null instead of
	 * 0.0, which is a real point.
	 */
	@DatabaseField
	private Double latitude;
	@DatabaseField
	private Double longitude;

	public String getAddress() {
		return address;
	}

	public String getCity() {
		return city;
	}

	public String getState() {
		return state;
	}

	public String getPostcode() {
		return postcode;
	}

	public String getCountry() {
		return country;
	}

	/**
	 * Returns NaN when no latitude was ever loaded.
	 */
	public double getLatitude() {
		return latitude == null ? Double.NaN : latitude;
	}

	public double getLongitude() {
		return longitude == null ? Double.NaN : longitude;
	}

	/**
	 * Every key is optional.
	 */
	@Override
	public void loadFromJSON(JSONObject jsonObj) throws JSONException {
		super.loadFromJSON(jsonObj);
		if (jsonObj.has("address"))
			this.address = jsonObj.getString("address");
		if (jsonObj.has("city"))
			this.city = jsonObj.getString("city");
		if (jsonObj.has("state"))
			this.state = jsonObj.getString("state");
		if (jsonObj.has("postcode"))
			this.postcode = jsonObj.getString("postcode");
		if (jsonObj.has("country"))
			this.country = jsonObj.getString("country");
		// isNull is true both for a missing key and for a JSON null, so either case keeps the
		// coordinate already held.
		if (!jsonObj.isNull("latitude"))
			this.latitude = jsonObj.getDouble("latitude");
		if (!jsonObj.isNull("longitude"))
			this.longitude = jsonObj.getDouble("longitude");
	}
}
