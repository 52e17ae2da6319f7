/*
 * Feeds the stub server's records through ResponseHandler's update handling into the app database,
 * then reads them back through the DAOs of DatabaseHelper. This checks that each record type is
 * stored together with its nested hours, locations, images and linked promotions. Every test
 * starts from a reset app and a database that setUp has fully loaded. Later changes are applied as
 * further update batches built from the same stub records, with a raised modifyDate. Member data
 * goes straight to the member DAO rather than through an update batch.
 */
package au.net.ralvenia.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import au.net.ralvenia.AppTestSupport;
import au.net.ralvenia.db.table.AccountItemImage;
import au.net.ralvenia.db.table.Club;
import au.net.ralvenia.db.table.ClubLocation;
import au.net.ralvenia.db.table.ClubMember;
import au.net.ralvenia.db.table.DemographicTargetedPromotion;
import au.net.ralvenia.db.table.Event;
import au.net.ralvenia.db.table.LocationTargetedPromotion;
import au.net.ralvenia.db.table.Promotion;
import au.net.ralvenia.db.table.Restaurant;
import au.net.ralvenia.db.table.TimedPromotion;
import au.net.ralvenia.network.ResponseHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.ClubServer;

/**
 * The table classes as ResponseHandler and the DAOs use them, fed with the stub server's records.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTablesTest {

	/**
	 * Singleton helper taken after the reset in setUp, so each test reads the database that setUp
	 * has just filled.
	 */
	private DatabaseHelper db;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetApp();
		db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
		// The initial load has to report success; otherwise every test would be checking a partly
		// filled database.
		assertTrue(apply(ClubServer.records()));
	}

	/**
	 * Wraps the records in an object under "updates", the shape handleUpdateBetween reads, and
	 * returns its success flag; false means the batch was rejected.
	 */
	private static boolean apply(List<JSONObject> records) throws Exception {
		return ResponseHandler.getInstance().handleUpdateBetween(new JSONObject().put("updates", new JSONArray(records)));
	}

	/**
	 * Linear search of the stub records by "id"; an unknown id fails the test with an
	 * AssertionError instead of returning null.
	 */
	private static JSONObject record(long id) throws Exception {
		for (JSONObject record : ClubServer.records()) {
			if (record.getLong("id") == id) {
				return record;
			}
		}
		throw new AssertionError("No record " + id);
	}

	@Test
	public void everyRecordTypeIsStoredForTheDaoQueries() throws Exception {
		Club club = db.getClubDAO().getAll().get(0);
		assertEquals("Club Macquarie", club.getName());
		// The club links to its birthday and new-user promotions, whose server ids are 60 and 61.
		assertEquals(60, club.getBirthdayPromotion().getServerId());
		assertEquals(61, club.getNewUserPromotion().getServerId());

		ClubLocation argenton = db.getClubLocationDAO().getByServerID(11);
		assertEquals("10am - 10pm", argenton.getHours().getMonday());
		assertEquals(2, argenton.getAmenities().size());
		assertEquals("Argenton", argenton.getLocation().getCity());
		// Coordinates are doubles, so they are compared with a tolerance of 1e-9.
		assertEquals(-32.9361, argenton.getLocation().getLatitude(), 1e-9);
		assertEquals("Closed", db.getClubLocationDAO().getByServerID(13).getHours().getMonday());

		List<String> events = new ArrayList<String>();
		for (Event event : db.getEventDAO().getUnExpiredEvents()) {
			events.add(event.getName());
		}
		// The list fixes both which events count as unexpired and the order in which
		// getUnExpiredEvents returns them.
		assertEquals("[Happy Hour, Jazz on the Lake, Trivia Night, Regatta]", events.toString());
		Event regatta = db.getEventDAO().getByServerID(53);
		assertEquals("Belmont", regatta.getOffsiteLocation().getCity());
		assertEquals(1, db.getEventDAO().getByServerID(51).getImages().size());
		// The stored Date keeps exactly the millisecond value found in the stub record.
		assertEquals(record(53).getLong("dateAndTime"), regatta.getDateAndTime().getTime());

		assertEquals("Half-price coffee before 10am", db.getPromotionDAO().getByServerID(62).getText());
		assertTrue(db.getPromotionDAO().getByServerID(63).getConsumable());
		TimedPromotion timed = db.getTimedPromotionDAO().getByServerID(66);
		assertEquals(record(66).getLong("endDate"), timed.getEndDate().getTime());
		LocationTargetedPromotion targeted = db.getLocationTargetedPromotionDAO().getByServerID(68);
		assertEquals(300, targeted.getRadius(), 0);
		assertEquals("Boolaroo", targeted.getTargetLocation().getCity());
		DemographicTargetedPromotion demographic = db.getDemographicTargetedPromotionDAO().getByServerID(69);
		assertEquals("F", demographic.getTargetGenders());
		assertEquals(45, demographic.getMaximumAge());

		Restaurant bistro = db.getRestaurantDAO().getDinings().get(0);
		assertEquals("The Bistro", bistro.getName());
		assertEquals("Dinner menu", bistro.getMenus().iterator().next().getTitle());
		assertEquals("11am - 10pm", bistro.getHours().getSunday());
		assertEquals("1 Lake Street, Level 1", bistro.getLocation().getAddress());
		assertEquals("Gym", db.getRestaurantDAO().getFacilities().get(0).getName());
	}

	@Test
	public void hiddenRecordsDropOutAndAMalformedOneFailsTheBatch() throws Exception {
		List<JSONObject> changes = new ArrayList<JSONObject>();
		for (long id : new long[] { 52, 81 }) {
			// Marks event 52 and record 81 as hidden, with modifyDate raised to 3000.
			changes.add(record(id).put("hidden", true).put("modifyDate", 3000));
		}
		assertTrue(apply(changes));
		// Hiding one of the four unexpired events leaves three, and hiding record 81 empties the
		// dining list that held The Bistro.
		assertEquals(3, db.getEventDAO().getUnExpiredEvents().size());
		assertTrue(db.getRestaurantDAO().getDinings().isEmpty());

		JSONObject malformed = record(53);
		// Event 53 without its "clubLocation" field makes the whole batch report false.
		malformed.remove("clubLocation");
		changes.clear();
		changes.add(malformed);
		assertFalse(apply(changes));
	}

	@Test
	public void clubMemberDaoStoresTheMemberInfo() throws Exception {
		JSONObject member = ClubServer.members().get(0);
		// The password field is dropped before loading, and the final assertion shows the stored
		// member then has a null password.
		member.remove("password");
		db.getClubMemberDAO().loadServerResponse(member);

		ClubMember alice = db.getClubMemberDAO().getByServerID(91);
		assertEquals("1001", alice.getClubMembershipId());
		assertEquals("Alice", alice.getFirstName());
		assertEquals("F", alice.getGender());
		assertEquals(642297600000L, alice.getBirthdate().getTime());
		assertTrue(alice.getVip());
		assertEquals("1520", alice.getPointsBalance());
		// The member's club resolves to the club record that setUp loaded.
		assertEquals("Club Macquarie", alice.getClub().getName());
		assertNull(alice.getPassword());
	}

	/** An image looked up by name for a club that lacks it is created once, for that club. */
	@Test
	public void anImageLookedUpByNameIsCreatedOnceForItsClub() throws Exception {
		Club club = db.getClubDAO().getByServerID(1);
		AccountItemImage logo = db.getAccountItemImageDAO().getImageByNameAndClub("ClubLogo", club);
		// The second lookup returns the same id, so the first call stored the image and the second
		// found it instead of adding another.
		assertEquals(logo.getId(), db.getAccountItemImageDAO().getImageByNameAndClub("ClubLogo", club).getId());
	}
}
