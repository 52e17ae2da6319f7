/*
 * Queries and stores plain promotions. The list queries filter on the hidden, consumable,
 * membership and redeemed columns, and visibility depends on the member in
 * Util.loggedInClubMember. loadServerResponse fills a promotion from server JSON, links its club
 * location and optional club, and updates it. It then finds or creates a link row for each
 * targeted member before loading images.
 */
package au.net.ralvenia.db.dao;

import au.net.ralvenia.db.DatabaseHelper;
import au.net.ralvenia.db.table.Promotion;
import au.net.ralvenia.util.Util;

import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PromotionDAO extends BasicDAO<Promotion, Long> {
	public PromotionDAO(ConnectionSource cs) throws SQLException {
		super(cs, Promotion.class);
	}
	
	/**
	 * Every branch returns newest first (createDate descending) and leaves out hidden and
	 * consumable promotions. With no logged-in member, members-only and VIP-only ones are dropped.
	 * A non-VIP member also sees members-only ones, and a VIP member sees only VIP-only ones.
	 */
	public List<Promotion> getPromotions() throws SQLException{
		if(Util.loggedInClubMember == null){
			return queryBuilder().orderBy("createDate",false).where().eq("hidden",false).and().eq("consumable",false).and().eq("membersOnly",false).and().eq("vipOnly",false).query();
		}else{
			if(!Util.loggedInClubMember.getVip()){
				return queryBuilder().orderBy("createDate",false).where().eq("hidden",false).and().eq("consumable",false).and().eq("vipOnly",false).query();
			}else{
				return queryBuilder().orderBy("createDate",false).where().eq("hidden",false).and().eq("consumable",false).and().eq("vipOnly",true).query();			
			}
		}

	}
	
	/**
	 * Unlike getPromotions, this applies no membership or VIP filter and no ordering; redeemed
	 * items are left out.
	 */
	public List<Promotion> getConsumablePromotions() throws SQLException{
		return queryBuilder().where().eq("hidden",false).and().eq("consumable",true).and().eq("redeemed",false).query();
	}
	
	@Override
	public void loadServerResponse(JSONObject objectJSON)
			throws JSONException, SQLException, InstantiationException,
			IllegalAccessException {
		Promotion promotion = this.getByServerID(objectJSON.getLong("id"));
		promotion.loadFromJSON(objectJSON);
		promotion.setClubLocation(DatabaseHelper.getInstance(null).getClubLocationDAO().getByServerID(objectJSON.getLong("clubLocation")));
		if(objectJSON.has("club")){
			promotion.setClub(DatabaseHelper.getInstance(null).getClubDAO().getByServerID(objectJSON.getLong("club")));
		}
		this.update(promotion);
		if(objectJSON.has("targetMembers")){
			JSONArray targetMembersArray = objectJSON.getJSONArray("targetMembers");
			for(int i = 0; i < targetMembersArray.length();i++){
				DatabaseHelper.getInstance(null).getPromotion_ClubMemberDAO().getByPromotionAndClubMember(promotion, DatabaseHelper.getInstance(null).getClubMemberDAO().getByServerID(targetMembersArray.getLong(i)));
			}
		}
		
		DatabaseHelper.getInstance(null).getAccountItemImageDAO().loadImagesArray(objectJSON, promotion);
	}
}
