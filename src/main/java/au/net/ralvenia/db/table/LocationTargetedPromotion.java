/*
 * Timed promotion that adds a target location and a radius around it, both stored in its own
 * table.
 */
package au.net.ralvenia.db.table;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "LocationTargetedPromotion")
public class LocationTargetedPromotion extends TimedPromotion
{
	@DatabaseField
	protected double radius = Double.MAX_VALUE;
	
	@DatabaseField(foreignAutoRefresh=true, foreign=true)
    protected Location targetLocation = null;

	public double getRadius() {
		return radius;
	}

	public void setRadius(double radius) {
		this.radius = radius;
	}

	public Location getTargetLocation() {
		return targetLocation;
	}

	public void setTargetLocation(Location location) {
		this.targetLocation = location;
	}
	
	@Override
	public void loadFromJSON(JSONObject jsonObj) throws JSONException {
		super.loadFromJSON(jsonObj);
		
		// isNull is true for a missing key and for a JSON null, so in either case the radius keeps
		// the Double.MAX_VALUE default, the largest double.
		if (!jsonObj.isNull("radius"))
			this.radius = jsonObj.getDouble("radius");		
	}
}
