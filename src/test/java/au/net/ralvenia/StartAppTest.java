package au.net.ralvenia;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the launcher activity shows the splash, then the main screen with Club Info. It
 * prints what the screen shows and writes target/screens/start.png (this is the README's start
 * command, run alone with -Dtest=StartAppTest).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {

	@Test
	public void startsOnTheMainScreenWithClubInfo() throws Exception {
		RalveNiaActivity activity = AppTestSupport.startApp();
		View screen = activity.getWindow().getDecorView();
		List<String> texts = AppTestSupport.texts(screen);
		System.out.println("Main screen shows: " + texts);
		screenshot(screen, "start.png");

		assertTrue(texts.toString(), texts.contains("Club Macquarie"));
		assertTrue(texts.toString(), texts.contains("3  Locations"));
		assertTrue(texts.toString(), texts.contains("Contact"));

		// The action bar's menu button slides the Club Info pane aside to show the menu.
		activity.findViewById(R.id.actionbarLeftView).performClick();
		AppTestSupport.idle(600);
		screenshot(screen, "menu.png");
		assertTrue(activity.findViewById(R.id.mainScreenDetailContainer).getX() > 0);
		List<String> menu = AppTestSupport.texts(activity.findViewById(R.id.menuTableView));
		System.out.println("Menu shows: " + menu);
		assertTrue(menu.toString(), menu.containsAll(Arrays.asList("Login", "Club Info", "Settings")));
	}

	static void screenshot(View view, String name) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		new File("target/screens").mkdirs();
		FileOutputStream out = new FileOutputStream("target/screens/" + name);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
