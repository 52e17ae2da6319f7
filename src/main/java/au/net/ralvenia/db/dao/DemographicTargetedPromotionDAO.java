/*
 * Stores promotions aimed at members by gender and age, and selects those that fit the member held
 * in Util.loggedInClubMember. Loading follows the same order as the other DAOs: own fields,
 * referenced rows, a save, then the rows that depend on the saved promotion. Those dependent rows
 * are the links to target members and the images.
 */
package au.net.ralvenia.db.dao;

import au.net.ralvenia.db.DatabaseHelper;
import au.net.ralvenia.db.table.DemographicTargetedPromotion;
import au.net.ralvenia.util.Util;

import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DemographicTargetedPromotionDAO extends BasicDAO<DemographicTargetedPromotion, Long> {

	public DemographicTargetedPromotionDAO(ConnectionSource connectionSource) throws SQLException {
		super(connectionSource, DemographicTargetedPromotion.class);

	}

	/**
	 * Returns null, not an empty list, when no member is logged in. Otherwise it matches rows that
	 * are not hidden and have the given consumable flag, with a targetGenders LIKE the member's
	 * gender. The age range is inclusive: with minimumAge 18 and maximumAge 25, members aged 18
	 * through 25 match.
	 */
	public List<DemographicTargetedPromotion> getAll(boolean consumable) throws SQLException {

		if (Util.loggedInClubMember == null)
			return null;
		else {

			Calendar today = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			today.setTimeInMillis(System.currentTimeMillis());

			Calendar birthday = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			birthday.setTimeInMillis(Util.loggedInClubMember.getBirthdate().getTime());

			// Age is only the difference of calendar years in GMT. A member whose birth year is 30
			// before the current one gets 30 whether or not the birthday has passed.
			int age = Math.abs(today.get(Calendar.YEAR) - birthday.get(Calendar.YEAR));

			System.out.println("Member Age : " + age);

			// No wildcards are added around the gender, so the gender string itself is the whole
			// LIKE pattern.
			return queryBuilder().where()
					.eq("hidden", false)
					.and()
					.eq("consumable", consumable)
					.and()
					.like("targetGenders", Util.loggedInClubMember.getGender())
					.and()
					.le("minimumAge", age)
					.and()
					.ge("maximumAge", age)
					.query();
		}
	}

	@Override
	public void loadServerResponse(JSONObject jsonObject) throws JSONException, SQLException, InstantiationException,
			IllegalAccessException {
		DemographicTargetedPromotion demographicTargetedPromotion = getByServerID(jsonObject.getLong("id"));
		demographicTargetedPromotion.loadFromJSON(jsonObject);

		// "clubLocation" is required, since getLong throws JSONException when it is missing;
		// "club" below is optional.
		demographicTargetedPromotion.setClubLocation(DatabaseHelper.getInstance(null).getClubLocationDAO()
				.getByServerID(jsonObject.getLong("clubLocation")));

		if (jsonObject.has("club")) {
			demographicTargetedPromotion.setClub(DatabaseHelper.getInstance(null).getClubDAO()
					.getByServerID(jsonObject.getLong("club")));
		}

		update(demographicTargetedPromotion);

		// Each entry is a club member server id, resolved or created as a placeholder. It is then
		// linked through getByPromotionAndClubMember, after the promotion row has been saved.
		if (jsonObject.has("targetMembers")) {
			JSONArray targetMembersArray = jsonObject.getJSONArray("targetMembers");

			for (int i = 0; i < targetMembersArray.length(); i++) {
				DatabaseHelper.getInstance(null).getPromotion_ClubMemberDAO()
						.getByPromotionAndClubMember(demographicTargetedPromotion,
								DatabaseHelper.getInstance(null).getClubMemberDAO()
										.getByServerID(targetMembersArray.getLong(i)));
			}
		}

		DatabaseHelper.getInstance(null).getAccountItemImageDAO().loadImagesArray(jsonObject, demographicTargetedPromotion);
	}
}
