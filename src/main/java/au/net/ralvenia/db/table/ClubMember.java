package au.net.ralvenia.db.table;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A club member. password, newUserPromotionShown and birthdayPromotionShownYears are local only:
 * loadFromJSON never sets them, so reloading the member info keeps them.
 */
@DatabaseTable(tableName = "clubMember")
public class ClubMember extends ClubItem {
	@DatabaseField
	private String clubMembershipId;
	@DatabaseField
	private String password;
	@DatabaseField
	private String firstName;
	@DatabaseField
	private String lastName;
	@DatabaseField
	private String email;
	@DatabaseField
	private String gender;
	@DatabaseField
	private Date birthdate;
	@DatabaseField
	private boolean vip;
	/**
	 * null or "-1" when the club gives no balance.
	 */
	@DatabaseField
	private String pointsBalance;
	@DatabaseField
	private boolean newUserPromotionShown;
	/**
	 * The years the birthday promotion was shown, separated by "|", for example "2013|2014".
	 */
	@DatabaseField
	private String birthdayPromotionShownYears;
	@DatabaseField(foreignAutoRefresh = true, foreign = true)
	private Location location;
	@ForeignCollectionField(eager = false)
	private ForeignCollection<AccountItemImage> images;

	public String getClubMembershipId() {
		return clubMembershipId;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getEmail() {
		return email;
	}

	public String getGender() {
		return gender;
	}

	public Date getBirthdate() {
		return birthdate;
	}

	public boolean getVip() {
		return vip;
	}

	public String getPointsBalance() {
		return pointsBalance;
	}

	public void setPointsBalance(String pointsBalance) {
		this.pointsBalance = pointsBalance;
	}

	public boolean isNewUserPromotionShown() {
		return newUserPromotionShown;
	}

	public void setNewUserPromotionShown(boolean newUserPromotionShown) {
		this.newUserPromotionShown = newUserPromotionShown;
	}

	public String getBirthdayPromotionShownYears() {
		return birthdayPromotionShownYears;
	}

	public void setBirthdayPromotionShownYears(String birthdayPromotionShownYears) {
		this.birthdayPromotionShownYears = birthdayPromotionShownYears;
	}

	public void setLocation(Location location) {
		this.location = location;
	}

	/**
	 * Every profile key is optional, because lookup results carry only some of them. "birthdate"
	 * is in epoch ms; "points" is the balance as a string.
	 */
	@Override
	public void loadFromJSON(JSONObject jsonObj) throws JSONException {
		super.loadFromJSON(jsonObj);
		if (jsonObj.has("clubMembershipId"))
			this.clubMembershipId = jsonObj.getString("clubMembershipId");
		if (jsonObj.has("firstName"))
			this.firstName = jsonObj.getString("firstName");
		if (jsonObj.has("lastName"))
			this.lastName = jsonObj.getString("lastName");
		if (jsonObj.has("email"))
			this.email = jsonObj.getString("email");
		if (jsonObj.has("gender"))
			this.gender = jsonObj.getString("gender");
		if (jsonObj.has("birthdate"))
			this.birthdate = new Date(jsonObj.getLong("birthdate"));
		if (jsonObj.has("vip"))
			this.vip = jsonObj.getBoolean("vip");
		if (jsonObj.has("points"))
			this.pointsBalance = jsonObj.getString("points");
	}
}
