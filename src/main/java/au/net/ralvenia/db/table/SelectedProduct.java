/*
 * Persists a club's choice of a product, with a points value, an active flag and an auto-loaded
 * foreign link to the product.
 */
package au.net.ralvenia.db.table;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "SelectedProduct")
public class SelectedProduct extends ClubItem {
	@DatabaseField(canBeNull = true)
	private int pointsValue = 0;
	
	@DatabaseField
	private boolean active;

	@DatabaseField(foreignAutoRefresh = true, foreign = true)
	private Product product = null;

	public int getPointsValue() {
		return pointsValue;
	}

	public void setPointsValue(int pointsValue) {
		this.pointsValue = pointsValue;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	@Override
	public void loadFromJSON(JSONObject jsonObj) throws JSONException {
		super.loadFromJSON(jsonObj);

		// pointsValue is required, and getInt throws JSONException if it is absent; active and
		// product are not read from JSON and come from setters or the stored row.
		this.pointsValue = jsonObj.getInt("pointsValue");
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

}
