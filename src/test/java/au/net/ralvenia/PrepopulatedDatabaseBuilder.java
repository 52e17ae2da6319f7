package au.net.ralvenia;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import au.net.ralvenia.db.DatabaseHelper;
import au.net.ralvenia.network.ResponseHandler;
import au.net.ralvenia.preloadedimages.ImageNames;
import au.net.ralvenia.util.Util;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.ClubServer;

/**
 * Writes src/main/res/raw/clubs_prepopulated: the app's own DatabaseHelper and ResponseHandler
 * store the stub server's records up to the sync time PREPOPULATED_SYNC_TIME (the club, its
 * locations and their promotions), and a placeholder image joins it for each ImageNames entry.
 * Not part of the suite; run it with mvn -B test -Dtest=PrepopulatedDatabaseBuilder.
 */
@RunWith(RobolectricTestRunner.class)
public class PrepopulatedDatabaseBuilder {

	static final long PREPOPULATED_SYNC_TIME = 1000;

	@Test
	public void build() throws Exception {
		AppTestSupport.resetApp();
		Context context = RuntimeEnvironment.getApplication();
		DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context);
		JSONObject response = new JSONObject().put("updates", new JSONArray(ClubServer.updatesAfter(0, PREPOPULATED_SYNC_TIME)));
		assertTrue(ResponseHandler.getInstance().handleUpdateBetween(response));
		Util.club.setLastSyncTime(PREPOPULATED_SYNC_TIME);
		databaseHelper.getClubDAO().update(Util.club);
		databaseHelper.close();

		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream("src/main/res/raw/clubs_prepopulated"));
		zip.putNextEntry(new ZipEntry("databases/" + DatabaseHelper.DB_NAME));
		zip.write(Files.readAllBytes(context.getDatabasePath(DatabaseHelper.DB_NAME).toPath()));
		ImageNames[] names = ImageNames.values();
		for (int i = 0; i < names.length; i++) {
			BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
			Graphics2D graphics = image.createGraphics();
			graphics.setColor(Color.getHSBColor(i / (float) names.length, 0.5f, 0.8f));
			graphics.fillRect(0, 0, 64, 64);
			zip.putNextEntry(new ZipEntry("clubImages/" + names[i].getImageName()));
			ImageIO.write(image, "png", zip);
		}
		zip.close();
		assertTrue(new File("src/main/res/raw/clubs_prepopulated").length() > 0);
	}
}
