/*
 * Stores a product's name and description from JSON. Its category link is set separately by the
 * code that reads the enclosing record.
 */
package au.net.ralvenia.db.table;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product in a ProductCategory. It arrives nested in a SelectedProduct record.
 */
@DatabaseTable(tableName = "Product")
public class Product extends BasicItem {
	@DatabaseField
	private String name;
	@DatabaseField
	private String description;
	/**
	 * Not set by loadFromJSON; only setCategory fills it.
	 */
	@DatabaseField(foreignAutoRefresh = true, foreign = true)
	private ProductCategory category;
	@ForeignCollectionField(eager = false)
	private ForeignCollection<AccountItemImage> images;

	public void setCategory(ProductCategory category) {
		this.category = category;
	}

	@Override
	public void loadFromJSON(JSONObject jsonObj) throws JSONException {
		super.loadFromJSON(jsonObj);
		// A missing "name" or "description" keeps the value already held.
		if (jsonObj.has("name"))
			this.name = jsonObj.getString("name");
		if (jsonObj.has("description"))
			this.description = jsonObj.getString("description");
	}
}
