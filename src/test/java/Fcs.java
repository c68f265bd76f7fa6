import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Test helper: writes small FCS files with a 58-byte header, a TEXT segment delimited by / and
 * the data segment after it.
 */
class Fcs {
	/** Writes version, text and data into f, with offsets that point at them. */
	static File write(File f, String version, String text, byte[] data) throws IOException {
		int tS = 58, tE = tS + text.length() - 1, dS = tE + 1, dE = dS + data.length - 1;
		String header = version + "    " + pad(tS) + pad(tE) + pad(dS) + pad(dE) + pad(0) + pad(0);
		FileOutputStream out = new FileOutputStream(f);
		out.write(header.getBytes("US-ASCII"));
		out.write(text.getBytes("US-ASCII"));
		out.write(data);
		out.close();
		return f;
	}

	static String pad(int n) {
		String s = "" + n;
		while (s.length() < 8) s = " " + s;
		return s;
	}

	/** The keywords of a list-mode file with the given parameter names, bits and ranges. */
	static String text(String byteord, String type, String[] names, int bits, int range) {
		String t = "/$BYTEORD/" + byteord + "/$DATATYPE/" + type + "/$MODE/L/$PAR/" + names.length
				+ "/$TOT/0/";
		for (int p = 1; p <= names.length; p++)
			t += "$P" + p + "B/" + bits + "/$P" + p + "R/" + range + "/$P" + p + "E/0,0/$P" + p + "N/"
					+ names[p - 1] + "/";
		return t;
	}

	/** Packs events as 16-bit integers in the given order. */
	static byte[] shorts(int[][] events, ByteOrder order) {
		ByteBuffer b = ByteBuffer.allocate(events.length * events[0].length * 2).order(order);
		for (int[] e : events)
			for (int v : e)
				b.putShort((short)v);
		return b.array();
	}

	/** A 16-bit little-endian list-mode file with range 1024. */
	static File list(File f, String[] names, int[][] events) throws IOException {
		return write(f, "FCS3.0", text("1,2,3,4", "I", names, 16, 1024),
				shorts(events, ByteOrder.LITTLE_ENDIAN));
	}
}
