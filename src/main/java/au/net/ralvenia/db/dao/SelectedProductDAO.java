/*
 * Stores a club's selected product from server JSON. The nested product object is loaded in full
 * through ProductDAO, including its category and images, before it is looked up by id and linked
 * here. Then the row is updated and its own images are loaded.
 */
package au.net.ralvenia.db.dao;

import au.net.ralvenia.db.DatabaseHelper;
import au.net.ralvenia.db.table.SelectedProduct;

import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectedProductDAO extends BasicDAO<SelectedProduct, Long> {

	public SelectedProductDAO(ConnectionSource cs) throws SQLException {
		super(cs, SelectedProduct.class);
	}

	@Override
	public void loadServerResponse(JSONObject objectJSON)
			throws JSONException, SQLException, InstantiationException,
			IllegalAccessException {
		SelectedProduct selectedProduct = this.getByServerID(objectJSON.getLong("id"));
		selectedProduct.loadFromJSON(objectJSON);
		selectedProduct.setClub(DatabaseHelper.getInstance(null).getClubDAO().getByServerID(objectJSON.getLong("club")));
		// Both the club and product keys are required; a missing one throws JSONException before
		// the update.
		JSONObject jsonProduct = objectJSON.getJSONObject("product");
		DatabaseHelper.getInstance(null).getProductDAO().loadServerResponse(jsonProduct);
		selectedProduct.setProduct(DatabaseHelper.getInstance(null).getProductDAO().getByServerID(jsonProduct.getLong("id")));
		this.update(selectedProduct);
		DatabaseHelper.getInstance(null).getAccountItemImageDAO().loadImagesArray(objectJSON, selectedProduct);
	}

}
