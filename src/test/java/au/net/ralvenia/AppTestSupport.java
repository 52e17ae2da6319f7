package au.net.ralvenia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import au.net.ralvenia.customcontrols.ClubsTableView;
import au.net.ralvenia.db.DatabaseHelper;
import au.net.ralvenia.db.dao.BasicDAO;
import au.net.ralvenia.fragments.ClubInfoFragment;
import au.net.ralvenia.fragments.DetailsFragment;
import au.net.ralvenia.fragments.EventDetailFragment;
import au.net.ralvenia.fragments.EventsFragment;
import au.net.ralvenia.fragments.MainScreenFragment;
import au.net.ralvenia.fragments.MenuFragment;
import au.net.ralvenia.fragments.SplashFragment;
import au.net.ralvenia.fragments.util.PromotionUtil;
import au.net.ralvenia.fragments.util.TwitterUtil;
import au.net.ralvenia.network.RequestHandler;
import au.net.ralvenia.network.ResponseHandler;
import au.net.ralvenia.util.RalveNiaTimer;
import au.net.ralvenia.util.Util;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubserver.ClubServer;
import stubserver.TwitterStandIn;

/**
 * Starts the app as a user does (launcher activity, splash, main screen) against the stub server,
 * and resets the app's statics between tests, since Robolectric keeps them.
 */
public final class AppTestSupport {

	/** The main screen's activity of the last start. */
	public static ActivityController<RalveNiaActivity> main;

	/** PromotionUtil needs a running RalveNiaActivity to load, so it is cleared only once loaded. */
	private static boolean promotionUtilLoaded;

	private AppTestSupport() {
	}

	public static ClubServer server() throws Exception {
		return ClubServer.start();
	}

	/**
	 * Clears what the app keeps in statics, so each test starts like a fresh process.
	 */
	public static void resetApp() throws Exception {
		RequestHandler requestHandler = (RequestHandler) get(RequestHandler.class, "me");
		if (requestHandler != null) {
			requestHandler.terminate();
		}
		DatabaseHelper databaseHelper = (DatabaseHelper) get(DatabaseHelper.class, "me");
		if (databaseHelper != null) {
			databaseHelper.close();
		}
		RalveNiaTimer.cancelTimers();
		((Map<?, ?>) get(BasicDAO.class, "daos")).clear();
		RalveNiaActivity.fragments.clear();
		if (promotionUtilLoaded) {
			PromotionUtil.mPromotions.clear();
			// Its LocationManager is kept in a static, so a fix set by one test would stay.
			LocationManager locations = (LocationManager) get(PromotionUtil.class, "mLocationManager");
			shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
			shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		}
		Util.club = null;
		Util.loggedInClubMember = null;
		Util.redeemedPromotionServerID = null;
		MenuFragment.isAppLaunchedFromNotification = false;
		set(MenuFragment.class, "isReloadRequested", false);
		EventsFragment.currentlySelectedDate = null;
		EventDetailFragment.event = null;
		for (Object[] field : new Object[][] { { RequestHandler.class, "me" }, { DatabaseHelper.class, "me" }, { ResponseHandler.class, "me" },
				{ RalveNiaActivity.class, "me" }, { RalveNiaActivity.class, "mPrevFragment" }, { RalveNiaActivity.class, "connManager" }, { SplashFragment.class, "splashFragment" },
				{ MenuFragment.class, "me" }, { MenuFragment.class, "currentlyShownPromotion" }, { MenuFragment.class, "loadMenuItemsTask" },
				{ DetailsFragment.class, "me" }, { ClubInfoFragment.class, "mActionbar" }, { MainScreenFragment.class, "me" }, { EventsFragment.class, "unexpiredEvents" },
				{ TwitterUtil.class, "requestToken" }, { TwitterUtil.class, "mPostDialog" } }) {
			set((Class<?>) field[0], (String) field[1], null);
		}
	}

	/**
	 * Resets the app, starts the server and the launcher activity, and waits until the main
	 * screen shows Club Info.
	 */
	public static RalveNiaActivity startApp() throws Exception {
		resetApp();
		server().up.set(true);
		ClubServer.dataDir().set(new File("stubs/data"));
		// twitter4j reads its settings from these system properties.
		for (Map.Entry<String, String> property : TwitterStandIn.properties().entrySet()) {
			System.setProperty(property.getKey(), property.getValue());
		}
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		return launch();
	}

	/** Taps the launcher icon and waits until the main screen shows Club Info. */
	public static RalveNiaActivity launch() throws Exception {
		return launch(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
	}

	/**
	 * Starts the activity that intent names, and each activity that one starts as it finishes,
	 * destroying the finished one once the next has started, as Android does; waits until the
	 * main screen shows Club Info.
	 */
	@SuppressWarnings("unchecked")
	public static RalveNiaActivity launch(Intent intent) throws Exception {
		ActivityController<? extends Activity> finished = null;
		while (true) {
			ActivityController<? extends Activity> controller = Robolectric
					.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).create();
			final Activity activity = controller.get();
			if (activity.isFinishing()) {
				controller.destroy();
			} else {
				controller.start().postCreate(null).resume().visible();
			}
			if (finished != null) {
				finished.pause().stop().destroy();
			}
			if (activity instanceof RalveNiaActivity && !activity.isFinishing()) {
				main = (ActivityController<RalveNiaActivity>) controller;
				break;
			}
			waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return shadowOf(activity).peekNextStartedActivity() != null;
				}
			}, 15000);
			intent = shadowOf(activity).getNextStartedActivity();
			finished = activity.isDestroyed() ? null : controller;
		}
		promotionUtilLoaded = true;
		menuLoaded();
		return main.get();
	}

	/**
	 * Waits until the menu has loaded in the background; the load rebuilds the promotion cache
	 * that the screens filter.
	 */
	public static void menuLoaded() throws Exception {
		idle(300);
		do {
			waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() throws Exception {
					return get(MenuFragment.class, "loadMenuItemsTask") == null && !(Boolean) get(MenuFragment.class, "isReloadRequested");
				}
			}, 20000);
			// AsyncTasks run one at a time, so an empty task queued now finishes after every load
			// queued before it; a load asked for meanwhile starts from the last one's result.
			final AsyncTask<Void, Void, Void> marker = new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					return null;
				}
			}.execute();
			waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return marker.getStatus() == AsyncTask.Status.FINISHED;
				}
			}, 20000);
			idle(200);
		} while (get(MenuFragment.class, "loadMenuItemsTask") != null);
	}

	/**
	 * Runs the main looper for about ms milliseconds of real time, so that background threads,
	 * AsyncTasks and timers can post their results.
	 */
	public static void idle(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		} while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the main looper until condition holds; fails after timeoutMs.
	 */
	public static void waitFor(Callable<Boolean> condition, long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Timed out waiting for " + condition);
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the worker's sync now, as its timer would, and waits until it is applied and the menu
	 * has loaded.
	 */
	public static void sync() throws Exception {
		final long before = Util.club.getLastSyncTime();
		RequestHandler.getInstance().updateAvailable();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return Util.club.getLastSyncTime() != before;
			}
		}, 20000);
		menuLoaded();
	}

	/** Serves a copy of the data whose records are changed or added as given. */
	public static void serve(JSONObject... changes) throws Exception {
		File dir = Files.createTempDirectory("stubdata").toFile();
		Files.copy(new File("stubs/data/members.json").toPath(), new File(dir, "members.json").toPath());
		JSONArray records = new JSONArray(new String(Files.readAllBytes(new File("stubs/data/records.json").toPath()), StandardCharsets.UTF_8));
		for (JSONObject change : changes) {
			boolean replaced = false;
			for (int i = 0; i < records.length(); i++) {
				if (records.getJSONObject(i).getLong("id") == change.getLong("id")) {
					JSONObject record = records.getJSONObject(i);
					for (java.util.Iterator<String> keys = change.keys(); keys.hasNext();) {
						String key = keys.next();
						record.put(key, change.get(key));
					}
					replaced = true;
				}
			}
			if (!replaced) {
				records.put(change);
			}
		}
		Files.write(new File(dir, "records.json").toPath(), records.toString().getBytes(StandardCharsets.UTF_8));
		ClubServer.dataDir().set(dir);
	}

	/**
	 * The texts of the shown TextViews under view, in layout order.
	 */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		collect(view, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	/**
	 * Takes the device's mobile and Wi-Fi networks down, or brings the mobile one back.
	 */
	public static void setOnline(Context context, boolean online) {
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo.State state = online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
		NetworkInfo.DetailedState detail = online ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE,
				ShadowNetworkInfo.newInstance(detail, ConnectivityManager.TYPE_MOBILE, 0, true, state));
		if (!online) {
			shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
					ShadowNetworkInfo.newInstance(detail, ConnectivityManager.TYPE_WIFI, 0, true, state));
		}
	}

	/**
	 * The messages of the alert dialogs shown since the last ShadowDialog.reset(), progress
	 * dialogs left out, in the order shown.
	 */
	public static List<String> alertMessages() {
		List<String> messages = new ArrayList<String>();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog)) {
				messages.add(shadowOf((AlertDialog) dialog).getMessage().toString());
			}
		}
		return messages;
	}

	/** The side menu of the running main screen. */
	public static ClubsTableView menu() {
		return (ClubsTableView) RalveNiaActivity.getActivity().findViewById(R.id.menuTableView);
	}

	/**
	 * Taps the row of table whose texts contain text.
	 */
	public static void tapRow(ClubsTableView table, String text) throws InterruptedException {
		for (int i = 0; i < table.getChildCount(); i++) {
			if (texts(table.getChildAt(i)).contains(text)) {
				table.getChildAt(i).performClick();
				idle(300);
				return;
			}
		}
		throw new AssertionError("No row " + text + " in " + texts(table));
	}

	public static Object get(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	public static void set(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
