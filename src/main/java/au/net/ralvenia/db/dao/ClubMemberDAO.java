/*
 * Saves a club member from server JSON in a fixed order. Its fields are loaded first, then the
 * required "club" and "location" keys are resolved to rows, with placeholders for unknown ids. The
 * member row is then saved, and finally its images go through AccountItemImageDAO, which queries
 * on the member's id.
 */
package au.net.ralvenia.db.dao;

import au.net.ralvenia.db.DatabaseHelper;
import au.net.ralvenia.db.table.ClubMember;

import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;

public class ClubMemberDAO extends BasicDAO<ClubMember, Long> {

	public ClubMemberDAO(ConnectionSource connectionSource) throws SQLException {
		super(connectionSource, ClubMember.class);

	}

	@Override
	public void loadServerResponse(JSONObject jsonObject) throws JSONException, SQLException, InstantiationException, IllegalAccessException {
		ClubMember clubMember = getByServerID(jsonObject.getLong("id"));
		clubMember.loadFromJSON(jsonObject);
		clubMember.setClub(DatabaseHelper.getInstance(null).getClubDAO().getByServerID(jsonObject.getLong("club")));
		clubMember.setLocation(DatabaseHelper.getInstance(null).getLocationDAO().getByServerID(jsonObject.getLong("location")));

		update(clubMember);
		
		DatabaseHelper.getInstance(null).getAccountItemImageDAO().loadImagesArray(jsonObject, clubMember);
	}

}
