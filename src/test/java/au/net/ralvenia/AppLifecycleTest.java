package au.net.ralvenia;

import static au.net.ralvenia.AppTestSupport.menu;
import static au.net.ralvenia.AppTestSupport.tapRow;
import static au.net.ralvenia.AppTestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import au.net.ralvenia.util.Util;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Leaving the app and opening it again in the same process.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLifecycleTest {

	/** Back on the main screen or on a root screen finishes the activity, which Android then destroys. */
	private static void leaveWithBack() {
		RalveNiaActivity activity = AppTestSupport.main.get();
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		AppTestSupport.main.pause().stop().destroy();
	}

	@Test
	public void backLeavesTheAppAndALaunchInTheSameProcessSyncsAgain() throws Exception {
		AppTestSupport.startApp();
		AppTestSupport.sync();
		leaveWithBack();
		AppTestSupport.launch();
		tapRow(menu(), "Events");
		leaveWithBack();

		RalveNiaActivity activity = AppTestSupport.launch();
		assertTrue(texts(activity.getWindow().getDecorView()).contains("Club Macquarie"));
		AppTestSupport.serve(new JSONObject().put("id", 1).put("modifyDate", 3000).put("name", "Club Macquarie Lakeside"));
		AppTestSupport.sync();
		assertEquals("Club Macquarie Lakeside", Util.club.getName());
	}
}
