/*
 * Persists a product category that can sit in a tree. parentCategory points up to another
 * category, subCategories lists the categories that point here, and products lists the products in
 * this category. Both collections are lazy and query the database when iterated. loadFromJSON sets
 * only the name, description and icon URL; the filter flag, local icon path and parent link come
 * from setters or the stored row.
 */
package au.net.ralvenia.db.table;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "ProductCategory")
public class ProductCategory extends BasicItem {
	@DatabaseField(canBeNull = true)
	private String name = null;

	@DatabaseField
	private String description = null;

	@DatabaseField
	private boolean enabledInFilter;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Auto-refreshed self-reference: loading a category also loads its parent, and ORMLite caps
	 * how many levels such chained refreshes follow.
	 */
	@DatabaseField(foreignAutoRefresh = true, foreign = true)
	private ProductCategory parentCategory = null;

	public ProductCategory getParentCategory() {
		return parentCategory;
	}

	public void setParentCategory(ProductCategory parentCategory) {
		this.parentCategory = parentCategory;
	}

	@ForeignCollectionField(eager = false)
	private ForeignCollection<ProductCategory> subCategories;

	public Collection<ProductCategory> getSubCategories() {
		return subCategories;
	}

	/**
	 * The cast requires a ForeignCollection, so passing a plain collection throws
	 * ClassCastException.
	 */
	public void setSubCategories(Collection<ProductCategory> subCategories) {
		this.subCategories = (ForeignCollection<ProductCategory>) subCategories;
	}

	@DatabaseField
	private String iconURL;

	public String getIconURL() {
		return iconURL;
	}

	public void setIconURL(String iconURL) {
		this.iconURL = iconURL;
	}

	@DatabaseField
	private String iconLocalPath;

	public String getIconLocalPath() {
		return iconLocalPath;
	}

	public void setIconLocalPath(String iconLocalPath) {
		this.iconLocalPath = iconLocalPath;
	}

	@Override
	public void loadFromJSON(JSONObject jsonObj) throws JSONException {
		super.loadFromJSON(jsonObj);

		// name and icon are required and description is optional; {"name":"Wine","icon":"w.png"}
		// gives name Wine and iconURL w.png and leaves description as it was.
		this.name = jsonObj.getString("name");
		if (jsonObj.has("description"))
			this.description = jsonObj.getString("description");

		this.iconURL = jsonObj.getString("icon");
	}

	public boolean isEnabledInFilter() {
		return enabledInFilter;
	}

	public void setEnabledInFilter(boolean enabledInFilter) {
		this.enabledInFilter = enabledInFilter;
	}

	@ForeignCollectionField(eager = false)
	private ForeignCollection<Product> products;

	public ForeignCollection<Product> getProducts() {
		return products;
	}

	public void setProducts(ForeignCollection<Product> products) {
		this.products = products;
	}
}
