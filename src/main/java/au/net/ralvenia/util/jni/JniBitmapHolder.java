package au.net.ralvenia.util.jni;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds decoded bitmaps by screen name and file name. There is no native code in this app, so the
 * bitmaps stay on the Java heap; releasing one only drops the reference, because another screen
 * may still show it.
 */
public class JniBitmapHolder {

	private static final JniBitmapHolder me = new JniBitmapHolder();

	private final Map<String, Map<String, Bitmap>> bitmapsByScreen = new HashMap<String, Map<String, Bitmap>>();

	public static JniBitmapHolder getInstance() {
		return me;
	}

	/**
	 * Drops every bitmap held for screenName.
	 */
	public synchronized void releaseBitmap(String screenName) {
		bitmapsByScreen.remove(screenName);
	}

	/**
	 * The bitmap held for fileName by any screen, or null.
	 */
	public synchronized Bitmap getByFileName(String fileName) {
		for (Map<String, Bitmap> bitmaps : bitmapsByScreen.values()) {
			if (bitmaps.containsKey(fileName)) {
				return bitmaps.get(fileName);
			}
		}
		return null;
	}

	public synchronized void releaseNativeMemory() {
		bitmapsByScreen.clear();
	}
}
