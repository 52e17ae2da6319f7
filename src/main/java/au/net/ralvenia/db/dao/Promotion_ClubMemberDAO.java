/*
 * Finds or creates the link row between a club member and a promotion of one of four promotion
 * types. The lookup column is derived from the promotion's runtime class name. A new row gets the
 * member plus the promotion setter that matches that type.
 */
package au.net.ralvenia.db.dao;

import au.net.ralvenia.db.table.BasicItem;
import au.net.ralvenia.db.table.ClubMember;
import au.net.ralvenia.db.table.DemographicTargetedPromotion;
import au.net.ralvenia.db.table.LocationTargetedPromotion;
import au.net.ralvenia.db.table.Promotion;
import au.net.ralvenia.db.table.Promotion_ClubMember;
import au.net.ralvenia.db.table.TimedPromotion;

import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Promotion_ClubMemberDAO  extends BasicDAO<Promotion_ClubMember, Long> {
	public Promotion_ClubMemberDAO(ConnectionSource cs)
			throws SQLException {
		super(cs,Promotion_ClubMember.class);
	}
	
	public Promotion_ClubMember getByPromotionAndClubMember(Object promotion, ClubMember clubMember) throws SQLException{
		String className = promotion.getClass().getSimpleName();
		// foreign key column is the promotion's class name in lower camel case plus "_id"
		List<Promotion_ClubMember> result = this.queryBuilder().where().eq(Character.toLowerCase(className.charAt(0)) + className.substring(1)+"_id",((BasicItem) promotion).getId().longValue()).and().eq("clubMember_id", clubMember.getId()).query();
		Promotion_ClubMember targetedMember;
		// When several rows match, the first is returned. Once a row exists for a pair, repeated
		// calls return it instead of creating another.
		if(result != null && result.size() > 0){
			targetedMember = result.get(0);
		}else{
			targetedMember = new Promotion_ClubMember();
			targetedMember.setClubMember(clubMember);
			// At most one promotion field is set, chosen by runtime type, which matches the column
			// name built for the query above.
			if(promotion instanceof TimedPromotion){
				targetedMember.setTimedPromotion((TimedPromotion) promotion);
			}else if(promotion instanceof LocationTargetedPromotion){
				targetedMember.setLocationTargetedPromotion((LocationTargetedPromotion) promotion);
			}else if(promotion instanceof DemographicTargetedPromotion){
				targetedMember.setDemographicTargetedPromotion((DemographicTargetedPromotion) promotion);
			}else if(promotion instanceof Promotion){
				targetedMember.setPromotion((Promotion) promotion);
			}
				
			this.create(targetedMember);
		}
		return targetedMember;
	}

	@Override
	public void loadServerResponse(JSONObject objectJSON)
			throws JSONException, SQLException, InstantiationException,
			IllegalAccessException {
	}
}
