/*
 * Queries and stores time-limited promotions. getAll returns visible ones whose window covers the
 * current time, split by the consumable flag. loadServerResponse fills the row, links the club
 * location and optional club, and updates it. It then creates member link rows and loads images.
 */
package au.net.ralvenia.db.dao;

import au.net.ralvenia.db.DatabaseHelper;
import au.net.ralvenia.db.table.TimedPromotion;

import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimedPromotionDAO extends BasicDAO<TimedPromotion, Long> {
	public TimedPromotionDAO(ConnectionSource cs) throws SQLException {
		super(cs, TimedPromotion.class);
	}

	public List<TimedPromotion> getAll(boolean isConsumable) throws SQLException{
		// Both bounds are inclusive, so a promotion running from 09:00 to 17:00 is returned at
		// 09:00, at 12:00 and at exactly 17:00.
		return queryBuilder().where().eq("hidden",false).and().eq("consumable",isConsumable).and().le("startDate", new Date(System.currentTimeMillis())).and().ge("endDate", new Date(System.currentTimeMillis())).query();
	}
	
	@Override
	public void loadServerResponse(JSONObject objectJSON)
			throws JSONException, SQLException, InstantiationException,
			IllegalAccessException {
		TimedPromotion timedPromotion = this.getByServerID(objectJSON.getLong("id"));
		timedPromotion.loadFromJSON(objectJSON);
		timedPromotion.setClubLocation(DatabaseHelper.getInstance(null).getClubLocationDAO().getByServerID(objectJSON.getLong("clubLocation")));
		if(objectJSON.has("club")){
			timedPromotion.setClub(DatabaseHelper.getInstance(null).getClubDAO().getByServerID(objectJSON.getLong("club")));
		}
		this.update(timedPromotion);
		if(objectJSON.has("targetMembers")){
			JSONArray targetMembersArray = objectJSON.getJSONArray("targetMembers");
			for(int i = 0; i < targetMembersArray.length();i++){
				// The returned link is unused; the call is made for its find-or-create effect, so
				// reloading the same promotion adds no duplicate links.
				DatabaseHelper.getInstance(null).getPromotion_ClubMemberDAO().getByPromotionAndClubMember(timedPromotion, DatabaseHelper.getInstance(null).getClubMemberDAO().getByServerID(targetMembersArray.getLong(i)));
			}
		}
		DatabaseHelper.getInstance(null).getAccountItemImageDAO().loadImagesArray(objectJSON, timedPromotion);
	}

}
