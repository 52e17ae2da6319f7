package stubserver;

import java.io.ByteArrayOutputStream;

/**
 * The images that the stub data's URLs name: a 96x64 BMP of one colour, taken from the image's
 * path, so that different images look different.
 */
final class Images {

	private Images() {
	}

	static byte[] bmp(String path) {
		int width = 96;
		int height = 64;
		int rgb = path.hashCode() & 0xFFFFFF | 0x404040;
		int rowSize = width * 3;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeString(out, "BM");
		writeInt(out, 54 + rowSize * height);
		writeInt(out, 0);
		writeInt(out, 54);
		writeInt(out, 40);
		writeInt(out, width);
		writeInt(out, height);
		out.write(1);
		out.write(0);
		out.write(24);
		out.write(0);
		for (int i = 0; i < 6; i++) {
			writeInt(out, 0);
		}
		for (int i = 0; i < width * height; i++) {
			out.write(rgb & 0xFF);
			out.write(rgb >> 8 & 0xFF);
			out.write(rgb >> 16 & 0xFF);
		}
		return out.toByteArray();
	}

	private static void writeString(ByteArrayOutputStream out, String s) {
		for (char c : s.toCharArray()) {
			out.write(c);
		}
	}

	private static void writeInt(ByteArrayOutputStream out, int value) {
		out.write(value & 0xFF);
		out.write(value >> 8 & 0xFF);
		out.write(value >> 16 & 0xFF);
		out.write(value >> 24 & 0xFF);
	}
}
