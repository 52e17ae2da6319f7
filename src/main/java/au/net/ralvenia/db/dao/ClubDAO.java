/*
 * Saves a club from server JSON: its fields, its optional promotion references and its images.
 * Promotions are resolved through the promotion DAO, which creates placeholders for unknown ids.
 * The "images" array is processed twice. First each entry is found by server id alone, given its
 * url and this club, and saved. Then, after the club is written, loadImagesArray runs over the
 * same array, matching by server id and club together.
 */
package au.net.ralvenia.db.dao;

import au.net.ralvenia.db.DatabaseHelper;
import au.net.ralvenia.db.table.AccountItemImage;
import au.net.ralvenia.db.table.Club;

import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClubDAO extends BasicDAO<Club, Long> {

	public ClubDAO(ConnectionSource connectionSource) throws SQLException {
		super(connectionSource, Club.class);

	}

	@Override
	public void loadServerResponse(JSONObject jsonObject) throws JSONException, SQLException, InstantiationException, IllegalAccessException {
		Club club = getByServerID(jsonObject.getLong("id"));
		club.loadFromJSON(jsonObject);

		// Both promotion keys are optional; when a key is absent, the club's current reference
		// stays as it is.
		if (jsonObject.has("birthdayPromotion")) {
			club.setBirthdayPromotion(DatabaseHelper.getInstance(null).getPromotionDAO()
					.getByServerID(jsonObject.getLong("birthdayPromotion")));
		}

		if (jsonObject.has("newUserPromotion")) {
			club.setNewUserPromotion(DatabaseHelper.getInstance(null).getPromotionDAO()
					.getByServerID(jsonObject.getLong("newUserPromotion")));
		}

		if (jsonObject.has("images")) {
			JSONArray jsonImages = jsonObject.getJSONArray("images");
			for (int i = 0; i < jsonImages.length(); i++) {
				JSONObject jsonImage = jsonImages.getJSONObject(i);
				AccountItemImage accountItemImage = DatabaseHelper.getInstance(null).getAccountItemImageDAO()
						.getByServerID(jsonImage.getLong("id"));
				accountItemImage.setUrl(jsonImage.getString("url"));
				accountItemImage.setClub(club);
				DatabaseHelper.getInstance(null).getAccountItemImageDAO().update(accountItemImage);
			}
		}

		// The club is saved with its promotion references before the second image pass.
		update(club);
		
		DatabaseHelper.getInstance(null).getAccountItemImageDAO().loadImagesArray(jsonObject, club);
	}
}
