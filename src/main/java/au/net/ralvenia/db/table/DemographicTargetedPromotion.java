/*
 * Promotion restricted by age range and gender, on top of the location and time rules it inherits.
 * Its loadFromJSON runs the parent chain first and then requires minimumAge, maximumAge and
 * targetGenders, throwing JSONException if any of them is missing.
 */
package au.net.ralvenia.db.table;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "demographicTargetedPromotion")
public class DemographicTargetedPromotion extends LocationTargetedPromotion
{
	/**
	 * The defaults 0 and Integer.MAX_VALUE make the range span every non-negative age value until
	 * loadFromJSON or the setters narrow it, for example to 18 and 35.
	 */
	@DatabaseField(canBeNull = true)
	private int minimumAge = 0;
	
	@DatabaseField(canBeNull = true)
	private int maximumAge = Integer.MAX_VALUE;
	
	@DatabaseField
	private String targetGenders;

	@DatabaseField
	private String targetGenter;
	
	public int getMinimumAge() {
		return minimumAge;
	}

	public void setMinimumAge(int minimumAge) {
		this.minimumAge = minimumAge;
	}

	public int getMaximumAge() {
		return maximumAge;
	}

	public void setMaximumAge(int maximumAge) {
		this.maximumAge = maximumAge;
	}

	public String getTargetGenders() {
		return targetGenders;
	}

	public void setTargetGenders(String targetGender) {
		this.targetGenders = targetGender;
	}
	
	@Override
	public void loadFromJSON(JSONObject jsonObj) throws JSONException
	{
		super.loadFromJSON(jsonObj);
		
		this.minimumAge = jsonObj.getInt("minimumAge");
		this.maximumAge = jsonObj.getInt("maximumAge");
		this.targetGenders = jsonObj.getString("targetGenders");
	}

	public String getTargetGenter() {
		return targetGenter;
	}

	public void setTargetGenter(String targetGenter) {
		this.targetGenter = targetGenter;
	}

}
