/*
 * Loads one location-targeted promotion from a server JSON object into the local database. The
 * record that getByServerID returns for the JSON id is filled by loadFromJSON. It is then linked
 * through the DAOs held by DatabaseHelper to its club location, its optional club and its optional
 * target location, and updated. After that, each targeted member gets a link row, and the object's
 * images are loaded last.
 */
package au.net.ralvenia.db.dao;

import au.net.ralvenia.db.DatabaseHelper;
import au.net.ralvenia.db.table.LocationTargetedPromotion;

import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationTargetedPromotionDAO extends BasicDAO<LocationTargetedPromotion, Long> {
	
	public LocationTargetedPromotionDAO(
			ConnectionSource cs) throws SQLException {
		super(cs, LocationTargetedPromotion.class);
	}
	
	@Override
	public void loadServerResponse(JSONObject objectJSON)
			throws JSONException, SQLException, InstantiationException,
			IllegalAccessException {
		LocationTargetedPromotion locationTargeted = this.getByServerID(objectJSON.getLong("id"));
		locationTargeted.loadFromJSON(objectJSON);
		// clubLocation is read with getLong, which throws JSONException when the key is absent, so
		// it is required, unlike club and targetLocation.
		locationTargeted.setClubLocation(DatabaseHelper.getInstance(null).getClubLocationDAO().getByServerID(objectJSON.getLong("clubLocation")));
		if(objectJSON.has("club")){
			locationTargeted.setClub(DatabaseHelper.getInstance(null).getClubDAO().getByServerID(objectJSON.getLong("club")));
		}
		if(objectJSON.has("targetLocation")){
			locationTargeted.setTargetLocation(DatabaseHelper.getInstance(null).getLocationDAO().getByServerID(objectJSON.getLong("targetLocation")));
		}
		this.update(locationTargeted);

		if(objectJSON.has("targetMembers")){
			JSONArray targetMembersArray = objectJSON.getJSONArray("targetMembers");
			for(int i = 0; i < targetMembersArray.length();i++){
				DatabaseHelper.getInstance(null).getPromotion_ClubMemberDAO().getByPromotionAndClubMember(locationTargeted, DatabaseHelper.getInstance(null).getClubMemberDAO().getByServerID(targetMembersArray.getLong(i)));
			}
		}
		DatabaseHelper.getInstance(null).getAccountItemImageDAO().loadImagesArray(objectJSON, locationTargeted);
	}
}
