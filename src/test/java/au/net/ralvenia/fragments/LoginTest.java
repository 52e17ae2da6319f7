/*
 * Drives the member login flow through the real activity under Robolectric, tapping views and
 * reading back dialog messages, screen texts and the static logged-in member. Each test starts a
 * fresh app in start(). openLogin and logIn go from the menu's Login row to page 1 of the login
 * pager, and tapForDialog clears the recorded dialogs before a tap, so only the dialogs that tap
 * raises are read. The stub club server supplies the members. Several tests switch its up flag,
 * the network state or its data directory to force each failure message.
 */
package au.net.ralvenia.fragments;

import static au.net.ralvenia.AppTestSupport.idle;
import static au.net.ralvenia.AppTestSupport.menu;
import static au.net.ralvenia.AppTestSupport.tapRow;
import static au.net.ralvenia.AppTestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import au.net.ralvenia.AppTestSupport;
import au.net.ralvenia.R;
import au.net.ralvenia.RalveNiaActivity;
import au.net.ralvenia.network.RequestHandler;
import au.net.ralvenia.util.Util;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubserver.ClubServer;

/**
 * Member login, the account view, logout, forgot password and the automatic login.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	/**
	 * Replaced when the auto-login test starts the app a second time, so later lookups use the new
	 * activity.
	 */
	private RalveNiaActivity activity;

	@Before
	public void start() throws Exception {
		activity = AppTestSupport.startApp();
	}

	/**
	 * Root view of whichever fragment the details container shows now, for example the account
	 * screen after a successful login.
	 */
	private View screen() {
		return DetailsFragment.getInstance().getCurFragment().getView();
	}

	private void type(int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Taps the view and returns the message of the first dialog that follows, if any. */
	private static String tapForDialog(View view) throws Exception {
		// Clearing Robolectric's recorded dialogs first means a dialog left over from an earlier
		// tap cannot be taken as this tap's answer. Null comes back when the tap raised no alert.
		ShadowDialog.reset();
		view.performClick();
		idle(1500);
		List<String> messages = AppTestSupport.alertMessages();
		return messages.isEmpty() ? null : messages.get(0);
	}

	/**
	 * The Login row lands on the get-password page, which the forgot-password test types into
	 * directly. The text link then moves the pager to page 1, the login form itself.
	 */
	private void openLogin() throws Exception {
		tapRow(menu(), "Login");
		idle(500);
		activity.findViewById(R.id.fragmentLoginGetPasswordtvLogin).performClick();
		idle(300);
	}

	/** Logs in on the login page; returns the message of the first dialog that follows, if any. */
	private String logIn(String number, String password) throws Exception {
		openLogin();
		type(R.id.fragmentLoginetMemberNumber, number);
		type(R.id.fragmentLoginetPassword, password);
		return tapForDialog(activity.findViewById(R.id.fragmentLoginbtnLogin));
	}

	@Test
	public void loginChecksItsFieldsAndTheServerAndOpensTheAccount() throws Exception {
		openLogin();
		assertEquals(1, ((ViewPager) activity.findViewById(R.id.fragmentLoginGetPasswordViewPager)).getCurrentItem());
		View login = activity.findViewById(R.id.fragmentLoginbtnLogin);
		// The checks run in this order: an empty member number, then an empty password, then a
		// wrong password that the server refuses.
		assertEquals("Please enter your member number.", tapForDialog(login));
		type(R.id.fragmentLoginetMemberNumber, "1001");
		assertEquals("Please enter your password.", tapForDialog(login));
		type(R.id.fragmentLoginetPassword, "wrong");
		assertEquals("If you are having problems logging in please contact Club Reception", tapForDialog(login));

		// The server being down and the device being offline give different messages. Each is
		// switched back before the next step, so the final login reaches the server.
		AppTestSupport.server().up.set(false);
		assertEquals("Server not reachable.", tapForDialog(login));
		AppTestSupport.server().up.set(true);
		AppTestSupport.setOnline(activity, false);
		assertEquals("No network connection.", tapForDialog(login));
		AppTestSupport.setOnline(activity, true);

		// The tap's result is ignored after the right password. The extra wait lets the account
		// screen and the menu redraw before their texts are read.
		type(R.id.fragmentLoginetPassword, "secret1");
		tapForDialog(login);
		idle(1200);
		assertTrue(texts(screen()).containsAll(Arrays.asList("Alice Nguyen", "1001")));
		assertTrue(texts(menu()).toString(), texts(menu()).containsAll(Arrays.asList("Alice", "1520")));
	}

	@Test
	public void accountShowsThePointsAndTheirAgeAndRefreshes() throws Exception {
		logIn("1001", "secret1");
		idle(1500);
		String points = ((android.widget.TextView) screen().findViewById(R.id.fragmentLoginSuccessPointsDetail)).getText().toString();
		// The bracketed age reads like the five-minute case that pointsAgeText pins for
		// convertTime.
		assertEquals("1520 (5 minutes ago)", points);

		// The club's server now holds a new balance.
		File data = Files.createTempDirectory("stubdata").toFile();
		// The stub data is copied to a temporary directory and only the copy's balance changes,
		// from 1520 to 1600. ClubServer then serves from the copy.
		Files.copy(new File("stubs/data/records.json").toPath(), new File(data, "records.json").toPath());
		String members = new String(Files.readAllBytes(new File("stubs/data/members.json").toPath()), StandardCharsets.UTF_8);
		Files.write(new File(data, "members.json").toPath(), members.replace("\"1520\"", "\"1600\"").getBytes(StandardCharsets.UTF_8));
		ClubServer.dataDir().set(data);
		// The action bar's right text on the account screen asks the server for the balance again.
		activity.findViewById(R.id.actionbarRightNavigationText).performClick();
		idle(1500);
		assertEquals("1600", Util.loggedInClubMember.getPointsBalance());
		// menuLoaded is called before the menu is read, so its count can carry the new balance.
		AppTestSupport.menuLoaded();
		assertTrue(texts(menu()).toString(), texts(menu()).containsAll(Arrays.asList("Alice", "1600")));

		// A stored password the server no longer accepts makes the next refresh fail. The screen
		// reports that failure instead of showing a balance.
		Util.loggedInClubMember.setPassword("changed");
		assertEquals("Your points balance is not available.", tapForDialog(activity.findViewById(R.id.actionbarRightNavigationText)));
	}

	@Test
	public void loginRecountsThePromotionsAndTheWallet() throws Exception {
		AppTestSupport.sync();
		List<String> guest = texts(menu());
		// The menu's texts list each row's label followed by its count, so the entry after
		// "Promotions" is the count. A guest gets 2.
		assertEquals("2", guest.get(guest.indexOf("Promotions") + 1));
		logIn("1001", "secret1"); // Alice, a VIP member: also the members', VIP and ladies' promotions
		AppTestSupport.menuLoaded();
		List<String> member = texts(menu());
		// After login the members', VIP and ladies' promotions are added, which makes 5, and the
		// wallet holds 2.
		assertEquals("5", member.get(member.indexOf("Promotions") + 1));
		assertEquals("2", member.get(member.indexOf("Wallet") + 1));
	}

	@Test
	public void aNewMemberPromotionArrivingWithItsClubRecordOpensInTheWalletFromThePrompt() throws Exception {
		// The club record (id 1) names promotion 79 as its new-member offer, and promotion 79 is
		// served alongside it. It is marked hidden, yet the prompt still opens it.
		AppTestSupport.serve(new JSONObject().put("id", 1).put("modifyDate", 3000).put("newUserPromotion", 79),
				new JSONObject("{type: Promotion, id: 79, createDate: 3000, modifyDate: 3000, hidden: true, membersOnly: true, vipOnly: false,"
						+ " consumable: true, text: 'Welcome aboard: a free round of bowls', clubLocation: 11, club: 1}"));
		AppTestSupport.sync();
		assertEquals("A new-member promotion is available.", logIn("1001", "secret1"));
		// Accepting the prompt switches to the Wallet and pages to promotion 79, which the current
		// pager item confirms.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(1000);
		assertEquals("Wallet", texts(activity.findViewById(R.id.actionbarTitle)).get(0));
		PromotionFragment shown = (PromotionFragment) DetailsFragment.getInstance().getCurFragment();
		assertEquals(79, shown.mPromotions.get(((ViewPager) activity.findViewById(R.id.fragmentSlidingMenuViewPager)).getCurrentItem()).getServerId());
	}

	@Test
	public void pointsAgeText() throws Exception {
		logIn("1001", "secret1");
		// convertTime is private, so it is reached by reflection and invoked on the account
		// fragment with a duration in milliseconds.
		Method convertTime = LoginFragment.class.getDeclaredMethod("convertTime", long.class);
		convertTime.setAccessible(true);
		Object account = DetailsFragment.getInstance().getCurFragment();
		long minute = 60000L;
		String[] expected = { "Just now", "30 seconds ago", "A minute ago", "5 minutes ago", "An hour ago", "3 hours ago", "Yesterday",
				"3 days ago", "Last week", "3 weeks ago", "Last month", "3 months ago", "Last year", "3 years ago" };
		// Durations pair by index with the phrases above. For example, 90000 ms (1.5 minutes)
		// reads "A minute ago" and 90 minutes reads "An hour ago". 1500 minutes (25 hours) reads
		// "Yesterday", 8 days reads "Last week" and 21 days reads "3 weeks ago".
		long[] durations = { 4000, 30000, 90000, 5 * minute, 90 * minute, 180 * minute, 1500 * minute, 3 * 1440 * minute, 8 * 1440 * minute,
				21 * 1440 * minute, 40 * 1440 * minute, 90 * 1440 * minute, 400 * 1440 * minute, 1095 * 1440 * minute };
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i], convertTime.invoke(account, durations[i]));
		}
	}

	@Test
	public void logoutReturnsToTheLoginPageWithTheNumber() throws Exception {
		logIn("1001", "secret1");
		// Logging out must clear the static member and go back to the login page, with the number
		// still filled in and the Login row back in the menu.
		activity.findViewById(R.id.fragmentLoginBtnLogout).performClick();
		idle(800);
		assertNull(Util.loggedInClubMember);
		assertEquals(1, ((ViewPager) activity.findViewById(R.id.fragmentLoginGetPasswordViewPager)).getCurrentItem());
		assertEquals("1001", ((EditText) activity.findViewById(R.id.fragmentLoginetMemberNumber)).getText().toString());
		assertTrue(texts(menu()).contains("Login"));
	}

	@Test
	public void forgotPasswordSendsItForOneMatchOrAListAndRefusesNone() throws Exception {
		// The Login row alone is enough here, because the get-password form is the page it opens.
		tapRow(menu(), "Login");
		idle(500);
		View getPassword = activity.findViewById(R.id.fragmentGetPasswordbtnGetPassword);
		assertEquals("Please enter your member number.", tapForDialog(getPassword));
		type(R.id.fragmentGetPasswordetGetPasswordMemberNumber, "1001");
		assertEquals("Please enter your postcode.", tapForDialog(getPassword));
		type(R.id.fragmentGetPasswordetPostCode, "2280");
		assertEquals("Please enter your date of birth.", tapForDialog(getPassword));

		// Tapping the date field opens a date picker. DatePickerDialog months start at zero, so 4
		// is May, which the field then displays.
		activity.findViewById(R.id.fragmentGetPasswordetDateOfBirth).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(1990, 4, 10);
		picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		idle(100);
		assertEquals("May 10, 1990", ((EditText) activity.findViewById(R.id.fragmentGetPasswordetDateOfBirth)).getText().toString());
		// The current size marks where this test's sends begin. 91 is the server id of the one
		// member matched by number, postcode and birth date.
		int sent = AppTestSupport.server().passwordsSent.size();
		assertEquals("Your password has been sent.", tapForDialog(getPassword));
		assertEquals(Long.valueOf(91), AppTestSupport.server().passwordsSent.get(sent));

		// A postcode that matches no member gets the same reception message as a failed login.
		type(R.id.fragmentGetPasswordetPostCode, "9999");
		assertEquals("If you are having problems logging in please contact Club Reception", tapForDialog(getPassword));

		// This number, postcode and birth date, typed as text in the field's display format, match
		// two members. A list dialog then appears instead of a send.
		type(R.id.fragmentGetPasswordetGetPasswordMemberNumber, "1999");
		type(R.id.fragmentGetPasswordetPostCode, "2290");
		type(R.id.fragmentGetPasswordetDateOfBirth, "Mar 5, 1985");
		tapForDialog(getPassword);
		ListView members = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.loginClubMemberListView);
		// Robolectric's ListView shadow must create its item views before an item click can be
		// performed. Picking the second member sends the password for server id 94.
		shadowOf(members).populateItems();
		assertEquals(2, members.getCount());
		shadowOf(members).performItemClick(1);
		idle(1500);
		assertEquals(Long.valueOf(94), AppTestSupport.server().passwordsSent.get(sent + 1));
		assertEquals("Your password has been sent.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void aMemberWhoLoggedInBeforeIsLoggedInAgainAtStartAndByTheWorker() throws Exception {
		// Once a login through the form has succeeded, starting the app again logs the same member
		// in without the form.
		logIn("1002", "secret2");
		activity = AppTestSupport.startApp();
		assertEquals("Bob", Util.loggedInClubMember.getFirstName());

		// Clearing the member and signalling an available request lets the background worker log
		// in again. waitFor polls for up to 10000 ms.
		Util.loggedInClubMember = null;
		RequestHandler.getInstance().requestAvailable();
		AppTestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return Util.loggedInClubMember != null;
			}
		}, 10000);
		assertEquals("1002", Util.loggedInClubMember.getClubMembershipId());
	}
}
