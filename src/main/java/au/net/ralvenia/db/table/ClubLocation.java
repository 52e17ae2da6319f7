/*
 * Persists a club location row and fills it from a server JSON object. Scalar fields are columns.
 * Location, hours and the two promotions are stored as foreign ids and loaded together with the
 * row. Amenities and images are lazy collections that are read from the database only when
 * iterated. loadFromJSON calls the parent first and then copies only the text fields and check-in
 * radius, so the linked objects and the favourite flag must be set through setters.
 */
package au.net.ralvenia.db.table;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "clubLocation")
public class ClubLocation extends ClubItem {
	@DatabaseField
	private String title = null;
	@DatabaseField
	private String description = null;
	@DatabaseField
	private String phone = null;
	@DatabaseField
	private String email = null;
	@DatabaseField
	private String website = null;
	/**
	 * foreign plus foreignAutoRefresh means the column holds the referenced row's id, and ORMLite
	 * loads that row whenever this one is queried.
	 */
	@DatabaseField(foreignAutoRefresh = true, foreign = true)
	private Location location = null;
	@DatabaseField(foreignAutoRefresh = true, foreign = true)
	private ClubLocationHours hours = null;
	@DatabaseField
	private int checkinRadius;
	@DatabaseField(foreignAutoRefresh = true, foreign = true)
	private Promotion birthdayPromotion = null;
	@DatabaseField(foreignAutoRefresh = true, foreign = true)
	private Promotion newUserPromotion = null;
	/**
	 * Lazy collection of join rows whose clubLocation column matches this location; ORMLite fills
	 * it, and iterating it queries the database.
	 */
	@ForeignCollectionField(eager = false)
	private ForeignCollection<ClubLocation_Amenity> amenities;
	@DatabaseField
	private String facebookPageId;
	/**
	 * Not read from JSON, so its value comes only from the setter and the stored row.
	 */
	@DatabaseField
	private boolean favourite;
	@ForeignCollectionField(eager = false)
	private ForeignCollection<AccountItemImage> images;

	public ClubLocation() {
		super();
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getWebsite() {
		return website;
	}

	public void setWebsite(String website) {
		this.website = website;
	}

	public Location getLocation() {
		return location;
	}

	public void setLocation(Location location) {
		this.location = location;
	}

	public ClubLocationHours getHours() {
		return hours;
	}

	public void setHours(ClubLocationHours hours) {
		this.hours = hours;
	}

	public Promotion getBirthdayPromotion() {
		return birthdayPromotion;
	}

	public void setBirthdayPromotion(Promotion birthdayPromotion) {
		this.birthdayPromotion = birthdayPromotion;
	}

	public Promotion getNewUserPromotion() {
		return newUserPromotion;
	}

	public void setNewUserPromotion(Promotion newUserPromotion) {
		this.newUserPromotion = newUserPromotion;
	}

	public Collection<ClubLocation_Amenity> getAmenities() {
		return amenities;
	}

	/**
	 * The argument must really be a ForeignCollection, because the cast throws ClassCastException
	 * for a plain list or set.
	 */
	public void setAmenities(Collection<ClubLocation_Amenity> amenities) {
		this.amenities = (ForeignCollection<ClubLocation_Amenity>) amenities;
	}

	@Override
	public void loadFromJSON(JSONObject jsonObj) throws JSONException {
		super.loadFromJSON(jsonObj);

		// title and checkinRadius are required: getString and getInt throw JSONException when the
		// key is absent, which aborts the load after the parent fields were already copied.
		this.title = jsonObj.getString("title");
		this.checkinRadius = jsonObj.getInt("checkinRadius");

		// Optional keys are copied only when present, so a missing key keeps the current value; on
		// a fresh object, {"title":"Bar","checkinRadius":50} leaves description, email, phone,
		// website and facebookPageId null.
		if (jsonObj.has("description"))
			this.description = jsonObj.getString("description");
		if (jsonObj.has("facebookPageId"))
			this.facebookPageId = jsonObj.getString("facebookPageId");
		if (jsonObj.has("email"))
			this.email = jsonObj.getString("email");
		if (jsonObj.has("phone"))
			this.phone = jsonObj.getString("phone");
		if (jsonObj.has("website"))
			this.website = jsonObj.getString("website");
	}

	public int getCheckinRadius() {
		return checkinRadius;
	}

	public void setCheckinRadius(int checkinRadius) {
		this.checkinRadius = checkinRadius;
	}

	public String getFacebookPageId() {
		return facebookPageId;
	}

	public void setFacebookPageId(String facebookPageId) {
		this.facebookPageId = facebookPageId;
	}

	public boolean isFavourite() {
		return favourite;
	}

	public void setFavourite(boolean favourite) {
		this.favourite = favourite;
	}

	public ForeignCollection<AccountItemImage> getImages() {
		return images;
	}

	public void setImages(ForeignCollection<AccountItemImage> images) {
		this.images = images;
	}

}
