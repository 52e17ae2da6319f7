/*
 * Stores a product category from server JSON and resolves an optional parent category through the
 * same DAO type. It then keeps the category's image row pointed at the category's icon URL.
 */
package au.net.ralvenia.db.dao;

import android.util.Log;

import au.net.ralvenia.db.DatabaseHelper;
import au.net.ralvenia.db.table.AccountItemImage;
import au.net.ralvenia.db.table.ProductCategory;

import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductCategoryDAO extends BasicDAO<ProductCategory, Long> {

	

	public ProductCategoryDAO(ConnectionSource cs) throws SQLException {
		super(cs, ProductCategory.class);
	}
	
	@Override
	public void loadServerResponse(JSONObject objectJSON)
			throws JSONException, SQLException, InstantiationException,
			IllegalAccessException {
		ProductCategory productCategory = this.getByServerID(objectJSON.getLong("id"));
		productCategory.loadFromJSON(objectJSON);
		if(objectJSON.has("parentCategory")){
			productCategory.setParentCategory(DatabaseHelper.getInstance(null).getProductCategoryDAO().getByServerID(objectJSON.getLong("parentCategory")));
		}		
		this.update(productCategory);
		// Image failures are logged and swallowed, so the category update above stays saved even
		// when the icon row cannot be fetched or written.
		try{
			// getByEntity supplies the image row for this category, and its URL is overwritten
			// with the icon URL on every load.
			AccountItemImage accountImage = DatabaseHelper.getInstance(null).getAccountItemImageDAO().getByEntity(productCategory);
			accountImage.setUrl(productCategory.getIconURL());
			accountImage.setProductCategory(productCategory);
			
			DatabaseHelper.getInstance(null).getAccountItemImageDAO().update(accountImage);
		}catch(Exception ex){
			Log.e(this.getClass().getName(), "Unable to load Product Category");
			ex.printStackTrace();
		}
	}
}
