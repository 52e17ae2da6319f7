/*
 * Stores a product from server JSON: loadFromJSON fills its fields, the category is resolved by
 * its server id, the row is updated, and images are loaded last.
 */
package au.net.ralvenia.db.dao;

import au.net.ralvenia.db.DatabaseHelper;
import au.net.ralvenia.db.table.Product;

import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductDAO extends BasicDAO<Product, Long> {

	public ProductDAO(ConnectionSource cs) throws SQLException {
		super(cs, Product.class);
	}

	@Override
	public void loadServerResponse(JSONObject objectJSON)
			throws JSONException, SQLException, InstantiationException,
			IllegalAccessException {
		Product product = this.getByServerID(objectJSON.getLong("id"));
		product.loadFromJSON(objectJSON);
		// category is read with getLong, so a product JSON without it throws JSONException before
		// the update.
		product.setCategory(DatabaseHelper.getInstance(null).getProductCategoryDAO().getByServerID(objectJSON.getLong("category")));
		this.update(product);
		DatabaseHelper.getInstance(null).getAccountItemImageDAO().loadImagesArray(objectJSON, product);
	}
}
