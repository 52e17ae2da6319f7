/*
 * Checks which promotions the app offers, and when, to guests and members, against the stub club
 * server's data. start() launches and syncs the app, so each test begins with the stub promotions
 * stored. Tests either drive the UI (menu rows, the sliding pager, alert buttons) or call
 * PromotionUtil's filter directly through valid(). Some log in through ServerRequestHandler
 * without the form and fire timer tasks and proximity intents by hand. Much of what is checked is
 * static: PromotionUtil's shared list and location manager, the logged-in member, ClubServer's
 * data directory and the recorded proximity alerts.
 */
package au.net.ralvenia.fragments;

import static au.net.ralvenia.AppTestSupport.idle;
import static au.net.ralvenia.AppTestSupport.menu;
import static au.net.ralvenia.AppTestSupport.tapRow;
import static au.net.ralvenia.AppTestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.view.ViewPager;

import au.net.ralvenia.AppTestSupport;
import au.net.ralvenia.R;
import au.net.ralvenia.RalveNiaActivity;
import au.net.ralvenia.ShadowProximityAlerts;
import au.net.ralvenia.db.DatabaseHelper;
import au.net.ralvenia.db.table.BasicItem;
import au.net.ralvenia.db.table.ClubMember;
import au.net.ralvenia.fragments.util.PromotionUtil;
import au.net.ralvenia.network.ServerRequestHandler;
import au.net.ralvenia.util.RalveNiaTimer;
import au.net.ralvenia.util.Util;

import com.facebook.AccessToken;
import com.facebook.share.ShareApi;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.TimerTask;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubserver.ClubServer;

/**
 * Promotions, the wallet, the new-member and birthday prompts and location-targeted promotions.
 */
@RunWith(RobolectricTestRunner.class)
public class PromotionsTest {

	private RalveNiaActivity activity;

	@Before
	public void start() throws Exception {
		activity = AppTestSupport.startApp();
		AppTestSupport.sync();
	}

	private static PromotionFragment shown() {
		return (PromotionFragment) DetailsFragment.getInstance().getCurFragment();
	}

	/**
	 * Keeps list order, so comparing the printed ids also checks the newest-first ordering.
	 */
	private static List<Long> ids(List<BasicItem> items) {
		List<Long> ids = new ArrayList<Long>();
		for (BasicItem item : items) {
			ids.add(item.getServerId());
		}
		return ids;
	}

	/** The promotions (or the wallet) that the filter lets through now, newest first. */
	private static String valid(boolean consumable) {
		// The static PromotionUtil.mPromotions is cleared first, so each call starts from an empty
		// shared list, whoever is logged in now.
		ArrayList<BasicItem> promotions = new ArrayList<BasicItem>();
		PromotionUtil.mPromotions.clear();
		PromotionUtil.loadValidPromotions(consumable, promotions);
		return ids(promotions).toString();
	}

	private static void logIn(String number, String password) throws Exception {
		// Logs in through the request handler without touching the UI. The test stops at once
		// unless the returned status is "success".
		assertEquals("success", ServerRequestHandler.getInstance().authendicate(number, password).getString("status"));
	}

	private static AlertDialog clickLatestDialog(int button) throws Exception {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		idle(300);
		return dialog;
	}

	@Test
	public void promotionsRowShowsTheValidPromotionsNewestFirstAndAnImageOpensThePreview() throws Exception {
		tapRow(menu(), "Promotions");
		idle(1000);
		// A guest gets only 66 and 62, newest first, so 66 is page 0.
		assertEquals("[66, 62]", ids(shown().mPromotions).toString());
		List<String> pages = texts(shown().getView());
		assertTrue(pages.toString(), pages.containsAll(java.util.Arrays.asList("This week: seafood buffet", "Half-price coffee before 10am")));

		// The coffee promotion's image, once downloaded, opens the preview.
		ViewPager pager = (ViewPager) activity.findViewById(R.id.fragmentSlidingMenuViewPager);
		pager.setCurrentItem(1);
		idle(2000);
		// A ViewPager's children need not be in page order, so the coffee page is found by its
		// text rather than by index.
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (texts(pager.getChildAt(i)).contains("Half-price coffee before 10am")) {
				pager.getChildAt(i).findViewById(R.id.promotionSlidingMenuRowImageView).performClick();
			}
		}
		idle(300);
		// The preview is pushed onto the activity's fragment stack, so it is the last entry.
		assertTrue(RalveNiaActivity.fragments.get(RalveNiaActivity.fragments.size() - 1) instanceof ImagePreviewFragment);
	}

	@Test
	public void filterRulesFollowTheMemberTheDatesAndThePlace() throws Exception {
		// A guest gets [66, 62] among ordinary promotions and [68, 63] in the wallet (consumable).
		assertEquals("[66, 62]", valid(false));
		assertEquals("[68, 63]", valid(true));

		logIn("1001", "secret1"); // Alice: VIP, female, in her thirties
		assertEquals("[69, 66, 65, 64, 62]", valid(false));
		logIn("1002", "secret2"); // Bob: male, forty, not VIP
		// Alice adds 69, 65 and 64, while Bob adds only 64. So 64 is the members' promotion, and
		// 69 is the ladies' night, whose age rule the next step tests.
		assertEquals("[66, 64, 62]", valid(false));
		// Carol turns 18 tomorrow: still under the ladies' night's minimum age.
		File data = Files.createTempDirectory("stubdata").toFile();
		Files.copy(new File("stubs/data/records.json").toPath(), new File(data, "records.json").toPath());
		String members = new String(Files.readAllBytes(new File("stubs/data/members.json").toPath()), StandardCharsets.UTF_8);
		Files.write(new File(data, "members.json").toPath(),
				members.replaceFirst("478828800000", "{\"years\": -18, \"days\": 1}").getBytes(StandardCharsets.UTF_8));
		ClubServer.dataDir().set(data);
		logIn("1003", "secret3");
		assertFalse(valid(false), valid(false).contains("69"));
		// Pointing ClubServer back at the original data keeps the changed birth date away from the
		// remaining steps.
		ClubServer.dataDir().set(new File("stubs/data"));

		// The bowls promotion reaches 300 m around the green (-32.9489, 151.6203).
		LocationManager locations = (LocationManager) AppTestSupport.get(PromotionUtil.class, "mLocationManager");
		shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(-32.9490, 151.6204));
		assertEquals("[68, 63]", valid(true));
		shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(-32.9361, 151.6277));
		assertEquals("[63]", valid(true));

		// Marking 63 redeemed and reading the redeemed list back leaves nothing, since the last
		// fix still keeps 68 out.
		Util.storeRedeemedPromotion(63);
		Util.getRedeemedPromotions(activity);
		assertEquals("[]", valid(true));
	}

	private static Location fix(double latitude, double longitude) {
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		return location;
	}

	@Test
	public void redeemRemovesThePromotionForGoodAndAnEmptyWalletDropsItsRow() throws Exception {
		tapRow(menu(), "Wallet");
		idle(1000);
		// Page 1 is promotion 63, the one the action bar's redeem button then asks about.
		assertEquals("[68, 63]", ids(shown().mPromotions).toString());
		((ViewPager) activity.findViewById(R.id.fragmentSlidingMenuViewPager)).setCurrentItem(1);
		activity.findViewById(R.id.actionbarRightNavigationText).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Redeem Promotion?", shadowOf(dialog).getTitle().toString());
		clickLatestDialog(AlertDialog.BUTTON_POSITIVE);
		idle(1000);
		assertEquals("[68]", ids(shown().mPromotions).toString());
		// The menu's wallet count drops from 2 to 1.
		assertTrue(texts(menu()).toString(), texts(menu()).containsAll(java.util.Arrays.asList("Wallet", "1")));

		// After a restart the wallet still lacks 63, so the redemption was stored. Redeeming the
		// last one removes the Wallet row from the menu altogether.
		activity = AppTestSupport.startApp();
		tapRow(menu(), "Wallet");
		idle(1000);
		assertEquals("[68]", ids(shown().mPromotions).toString());
		RalveNiaActivity.getActivity().findViewById(R.id.actionbarRightNavigationText).performClick();
		clickLatestDialog(AlertDialog.BUTTON_POSITIVE);
		idle(1000);
		assertFalse(texts(menu()).contains("Wallet"));
	}

	@Test
	public void promotionById() throws Exception {
		// Opening by server id pages straight to that promotion: 66 is page 0 and 62 is page 1,
		// matching the newest-first order.
		MenuFragment.loadProimotionByServerId(66);
		idle(1000);
		assertEquals(0, ((ViewPager) activity.findViewById(R.id.fragmentSlidingMenuViewPager)).getCurrentItem());
		MenuFragment.loadProimotionByServerId(62);
		idle(1000);
		assertEquals(1, ((ViewPager) activity.findViewById(R.id.fragmentSlidingMenuViewPager)).getCurrentItem());
	}

	@Test
	public void newMemberPromptViewsTheWelcomeOfferAndCancelAsksAgainLater() throws Exception {
		logIn("1001", "secret1");
		activity = AppTestSupport.startApp();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("A new-member promotion is available.", shadowOf(dialog).getMessage().toString());
		// Cancelling closes the prompt. Resetting the recorded dialogs makes sure the next latest
		// dialog is the one the timer task raises.
		clickLatestDialog(AlertDialog.BUTTON_NEGATIVE);
		ShadowAlertDialog.reset();
		((TimerTask) AppTestSupport.get(RalveNiaTimer.class, "newPromotionTask")).run();
		idle(300);
		clickLatestDialog(AlertDialog.BUTTON_POSITIVE);
		idle(1000);
		assertEquals(61, shown().mPromotions.get(((ViewPager) RalveNiaActivity.getActivity().findViewById(R.id.fragmentSlidingMenuViewPager)).getCurrentItem()).getServerId());
		assertNoPromptAfterLeavingAndRestarting("A new-member promotion is available.");
		// The shown flag is stored on server id 91, the member record behind number 1001.
		assertTrue(DatabaseHelper.getInstance(null).getClubMemberDAO().getByServerID(91).isNewUserPromotionShown());
	}

	/** Leaves the promotion screen for Club Info and starts the app again. */
	private void assertNoPromptAfterLeavingAndRestarting(String prompt) throws Exception {
		// Club Info takes the app off the promotion screen. The dialogs are cleared before the
		// restart, so only that start's messages are checked.
		tapRow(menu(), "Club Info");
		ShadowDialog.reset();
		activity = AppTestSupport.startApp();
		assertFalse(AppTestSupport.alertMessages().contains(prompt));
	}

	@Test
	public void birthdayPromptViewsTheBirthdayOfferAndCancelAsksAgainLater() throws Exception {
		logIn("1002", "secret2"); // Bob, whose birthday is today
		activity = AppTestSupport.startApp();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("A birthday promotion is available.", shadowOf(dialog).getMessage().toString());
		clickLatestDialog(AlertDialog.BUTTON_NEGATIVE);
		ShadowAlertDialog.reset();
		((TimerTask) AppTestSupport.get(RalveNiaTimer.class, "birthdayPromotionTask")).run();
		idle(300);
		assertEquals("A birthday promotion is available.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		clickLatestDialog(AlertDialog.BUTTON_POSITIVE);
		idle(1000);
		assertEquals(60, shown().mPromotions.get(((ViewPager) RalveNiaActivity.getActivity().findViewById(R.id.fragmentSlidingMenuViewPager)).getCurrentItem()).getServerId());
		assertNoPromptAfterLeavingAndRestarting("A birthday promotion is available.");
		// The shown years are stored as text, compared here with the current year in GMT.
		String year = "" + Calendar.getInstance(TimeZone.getTimeZone("GMT")).get(Calendar.YEAR);
		assertEquals(year, DatabaseHelper.getInstance(null).getClubMemberDAO().getByServerID(92).getBirthdayPromotionShownYears());
	}

	@Test
	public void birthdayRuleMatchesTodaysDayAndMonthOncePerYear() throws Exception {
		ClubMember member = new ClubMember();
		// A birth date exactly 30 years back, in UTC, shares today's day and month, so a birthday
		// promotion is found.
		Calendar birthday = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		birthday.add(Calendar.YEAR, -30);
		member.loadFromJSON(new org.json.JSONObject().put("id", 1).put("createDate", 0).put("modifyDate", 0).put("hidden", false)
				.put("birthdate", birthday.getTimeInMillis()));
		assertNotNull(Util.club.getBirthdayPromotion(member));
		// Years appear to be joined by "|". Once the current year is among them, the promotion is
		// not offered again.
		member.setBirthdayPromotionShownYears("2001|" + Calendar.getInstance(TimeZone.getTimeZone("GMT")).get(Calendar.YEAR));
		assertNull(Util.club.getBirthdayPromotion(member));
		member.setBirthdayPromotionShownYears("2001");
		// With only an earlier year recorded but the birthday moved to tomorrow, the day no longer
		// matches, so nothing is offered.
		birthday.add(Calendar.DAY_OF_MONTH, 1);
		member.loadFromJSON(new org.json.JSONObject().put("id", 1).put("createDate", 0).put("modifyDate", 0).put("hidden", false)
				.put("birthdate", birthday.getTimeInMillis()));
		assertNull(Util.club.getBirthdayPromotion(member));
	}

	@Test
	public void enteringATargetOffersItsPromotionAndAClubLocationChecksInAtItsPage() throws Exception {
		// Club record 12 is given a Facebook page id. Clearing the recorded alerts and intents
		// before the restart means only that start's registrations are counted.
		AppTestSupport.serve(new JSONObject().put("id", 12).put("modifyDate", 3000).put("facebookPageId", "macquariebowls"));
		AppTestSupport.sync();
		ShadowProximityAlerts.alerts.clear();
		ShadowProximityAlerts.intents.clear();
		activity = AppTestSupport.startApp();
		// Three club locations for the bowls promotion, then its own target, the bowls green.
		assertEquals(4, ShadowProximityAlerts.alerts.size());
		// Each alert is recorded as latitude, longitude, promotion id and kind.
		assertEquals("-32.9361,151.6277,68,ClubLocation", ShadowProximityAlerts.alerts.get(0));
		assertEquals("-32.9489,151.6203,68,LocationTargetedPromotion", ShadowProximityAlerts.alerts.get(3));

		// A current access token lets the check-in share go through. The share count before
		// entering marks where the new share will appear.
		AccessToken.setCurrentAccessToken(new AccessToken("member"));
		int shared = ShareApi.getShared().size();
		// Entering Macquarie Bowls, as the LocationManager fires the alert.
		ShadowProximityAlerts.intents.get(1).send(activity, 0, new Intent().putExtra(LocationManager.KEY_PROXIMITY_ENTERING, true));
		idle(500);
		assertEquals("macquariebowls", ShareApi.getShared().get(shared).getPlaceId());
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Promotion", shadowOf(offer).getTitle().toString());
		clickLatestDialog(AlertDialog.BUTTON_POSITIVE);
		idle(1000);
		assertEquals("Wallet", texts(RalveNiaActivity.getActivity().findViewById(R.id.actionbarTitle)).get(0));
		assertTrue(ids(shown().mPromotions).contains(68L));
		// The access token is static, so it is cleared to keep the session out of later tests.
		AccessToken.setCurrentAccessToken(null);
	}
}
