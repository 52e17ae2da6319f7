/*
 * Drives the app's ServerRequestHandler against the local ClubServer after
 * AppTestSupport.startApp. It checks that a sync fetches only records modified after the stored
 * sync time, moves that time forward and stores the events. It also checks that login and member
 * lookup follow the server's matching rules.
 */
package au.net.ralvenia.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import au.net.ralvenia.AppTestSupport;
import au.net.ralvenia.db.DatabaseHelper;
import au.net.ralvenia.util.Util;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's own ServerRequestHandler against the stub server, after the app has started.
 */
@RunWith(RobolectricTestRunner.class)
public class ClubServerTest {

	@Test
	public void syncBringsOnlyRecordsNewerThanThePrepopulatedOnes() throws Exception {
		AppTestSupport.startApp();
		// startApp leaves a last sync time of 1000 and no events, so this sync must bring exactly
		// the served records whose modifyDate is above 1000.
		assertEquals(1000, Util.club.getLastSyncTime());
		assertTrue(DatabaseHelper.getInstance(null).getEventDAO().getAll().isEmpty());

		JSONObject response = ServerRequestHandler.getInstance().getUpdatesAfter();

		JSONArray updates = response.getJSONArray("updates");
		for (int i = 0; i < updates.length(); i++) {
			// ClubServer.updatesAfter keeps a record only when its modifyDate is strictly greater
			// than the timestamp sent.
			assertTrue(updates.getJSONObject(i).getLong("modifyDate") > 1000);
		}
		assertFalse(updates.toString().contains("\"type\":\"Club\""));
		// The new sync time is the server's updateTime, which is the largest modifyDate among the
		// updates.
		assertEquals(2000, Util.club.getLastSyncTime());
		assertEquals(4, DatabaseHelper.getInstance(null).getEventDAO().getAll().size());
		// The second call sends 2000 and nothing is newer, so the list comes back empty.
		assertEquals(0, ServerRequestHandler.getInstance().getUpdatesAfter().getJSONArray("updates").length());
	}

	@Test
	public void loginChecksThePasswordAndLookupFindsMembers() throws Exception {
		AppTestSupport.startApp();
		ServerRequestHandler server = ServerRequestHandler.getInstance();

		// A wrong password is answered with status error and a message, not with an HTTP failure.
		JSONObject wrong = server.authendicate("1001", "wrong");
		assertEquals("error", wrong.getString("status"));
		assertTrue(wrong.has("message"));
		assertEquals("success", server.authendicate("1001", "secret1").getString("status"));
		assertEquals("Alice", Util.loggedInClubMember.getFirstName());

		// bestMatch appears only when the membership number, birth date (epoch ms, compared for
		// equality) and postcode all match.
		JSONObject best = server.lookupMember("1001", 642297600000L, "2280").getJSONObject("searchResult");
		assertEquals(91, best.getJSONObject("bestMatch").getLong("id"));
		// When there is no bestMatch, every member with that birth date and postcode is returned
		// under otherMatches.
		JSONObject family = server.lookupMember("1999", 478828800000L, "2290").getJSONObject("searchResult");
		assertEquals(2, family.getJSONArray("otherMatches").length());
	}
}
