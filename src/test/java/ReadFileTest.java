/*
 * Checks how facs.readFile turns FCS files into FACSData: event rows, parameter names and ranges,
 * both byte orders, each data type, log display scaling and a short final event. Each file is
 * built with the Fcs helpers into a temporary file from the Fixture. A second group expects a
 * ReadException with an exact message for each header or keyword it cannot read. Other tests cover
 * opening files through the open command and parsing keywords with readText.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Hashtable;

import org.junit.Test;

public class ReadFileTest extends Fixture {
	/**
	 * Two parameter names, so each event in these files is a pair of values.
	 */
	static final String[] TWO = {"FSC-H", "SSC-H"};

	/**
	 * Writes the text and data as an FCS2.0 file and reads it as data set 0.
	 */
	FACSData read(String text, byte[] data) throws Exception {
		return facs.readFile(0, Fcs.write(tmp.newFile(), "FCS2.0", text, data));
	}

	@Test public void readsListModeEventsParametersAndName() throws Exception {
		int[][] events = new int[2000][];
		// Event i holds i % 1024 and its mirror, so row 5 is expected as 5 and 1018.
		for (int i = 0; i < events.length; i++) events[i] = new int[] {i % 1024, 1023 - i % 1024};
		// The appended keywords give parameter 2 a stain and the file a sample ID; the test
		// expects these as the long name and the data set name.
		String text = Fcs.text("1,2,3,4", "I", TWO, 16, 1024) + "$P2S/CD4/SAMPLE ID/tube 1/";
		FACSData d = read(text, Fcs.shorts(events, ByteOrder.LITTLE_ENDIAN));
		assertEquals("one row an event, no more", 2000, d.data.length);
		assertEquals(5, d.data[5][0]);
		assertEquals(1018, d.data[5][1]);
		assertEquals("tube 1", d.name);
		assertEquals("FSC-H", d.params[0].lname);
		assertEquals("a stain is the long name", "CD4", d.params[1].lname);
		assertEquals(1024, d.params[1].range);
	}

	@Test public void openAddsReadableSetsReportsTheRestAndPrimesClashingNames() throws Exception {
		open("A", corners());
		// A second file also named A.fcs clashes with the set already open, and the test expects
		// its name primed as A.fcs'.
		File again = Fcs.list(new File(tmp.newFolder(), "A.fcs"), NAMES, corners());
		File bad = tmp.newFile("bad.fcs");
		java.nio.file.Files.write(bad.toPath(), "NOTFCS".getBytes());
		facs.fc = new Chooser(again, bad);
		// The hook fills the dialog's first parameter name with Size, which the last assertion
		// expects as the long name.
		before(DataFileDialog.class, d -> d.tfParams[0].setText("Size"));
		command("open");
		// Only the bad file is reported, and its message quotes its first bytes.
		assertEquals(Arrays.asList("File Format Unrecognized\n(says NOTFCS)"), said);
		assertEquals(2, facs.data.size());
		FACSData d = (FACSData)facs.data.elementAt(1);
		assertEquals("A.fcs'", d.name);
		assertEquals(1, d.index);
		assertEquals("the Data Files dialog names parameters", "Size", d.params[0].lname);
	}

	@Test public void readsBothByteOrdersAndEveryDataType() throws Exception {
		int[][] ev = {{300, 7}};
		assertEquals(300, read(Fcs.text("4,3,2,1", "I", TWO, 16, 1024), Fcs.shorts(ev, ByteOrder.BIG_ENDIAN)).data[0][0]);
		// The value -1 is written as the 16-bit pattern 65535; with range 1024 the test expects
		// 65535 mod 1024 = 1023.
		assertEquals("a negative short wraps into the range", 1023,
				read(Fcs.text("1,2,3,4", "I", TWO, 16, 1024), Fcs.shorts(new int[][] {{-1, 0}}, ByteOrder.LITTLE_ENDIAN)).data[0][0]);
		ByteBuffer b = ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN).putInt(70000).putInt(5);
		// A 32-bit value above the 16-bit limit, with a range large enough to hold it.
		assertEquals(70000, read(Fcs.text("4,3,2,1", "I", TWO, 32, 262144), b.array()).data[0][0]);
		b = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putFloat(12.9f).putFloat(3f);
		// Floating-point values are expected truncated: 12.9 reads as 12 and 99.5 as 99.
		assertEquals(12, read(Fcs.text("1,2,3,4", "F", TWO, 32, 1024), b.array()).data[0][0]);
		b = ByteBuffer.allocate(16).order(ByteOrder.BIG_ENDIAN).putDouble(99.5).putDouble(1);
		assertEquals(99, read(Fcs.text("4,3,2,1", "D", TWO, 64, 1024), b.array()).data[0][0]);
		// The ASCII data "4207" is expected to give 42 as its first value.
		assertEquals(42, read(Fcs.text("1,2,3,4", "A", TWO, 16, 1024), "4207".getBytes()).data[0][0]);
	}

	@Test public void displayLogMapsValuesOntoDecades() throws Exception {
		// Only parameter 1 is marked for log display; parameter 2 stays linear.
		String text = Fcs.text("1,2,3,4", "I", TWO, 16, 1024) + "$P1DISPLAY/LOG/";
		FACSData d = read(text, Fcs.shorts(new int[][] {{100, 100}, {0, 0}}, ByteOrder.LITTLE_ENDIAN));
		// With 4 decades over range 1024, raw 100 is 2 decades up, so 2 / 4 * 1024 = 512.
		assertEquals(512, d.data[0][0]);
		assertEquals("a raw 0 sits at the bottom", 0, d.data[1][0]);
		assertEquals(100, d.data[0][1]);
		assertTrue(d.params[0].log);
		assertEquals(4, d.params[0].amp1);
	}

	@Test public void aPartialLastEventKeepsItsRow() throws Exception {
		// Six bytes are three 16-bit values: one full event of two values and half of another,
		// which is still expected to make a second row.
		byte[] data = {1, 0, 2, 0, 3, 0};
		assertEquals(2, read(Fcs.text("1,2,3,4", "I", TWO, 16, 1024), data).data.length);
	}

	/**
	 * Writes an FCS3.0 file with one event, so only the text can cause the refusal.
	 */
	void refused(String text, String message) throws Exception {
		refused(Fcs.write(tmp.newFile(), "FCS3.0", text, new byte[] {1, 0, 2, 0}), message);
	}

	/**
	 * Fails if the read succeeds; otherwise the exception text must match the message exactly.
	 */
	void refused(File f, String message) throws Exception {
		try {
			facs.readFile(0, f);
			fail("read " + message);
		} catch (ReadException e) {
			assertEquals(message, e.toString());
		}
	}

	@Test public void refusesHeadersAndKeywordsItCannotRead() throws Exception {
		String good = Fcs.text("1,2,3,4", "I", TWO, 16, 1024);
		refused(Fcs.write(tmp.newFile(), "FCS9.9", good, new byte[4]), "File Format Unrecognized\n(says FCS9.9)");
		File f = tmp.newFile();
		// Hand-written headers: the version, four spaces, then padded offset fields; zero offsets
		// here expect the long-files message.
		java.nio.file.Files.write(f.toPath(), ("FCS3.0    " + Fcs.pad(58) + Fcs.pad(0) + Fcs.pad(0) + Fcs.pad(0)).getBytes());
		refused(f, "FCS3.0 Long Files Unsupported");
		// These offsets point past the end of this short file.
		java.nio.file.Files.write(f.toPath(), ("FCS3.0    " + Fcs.pad(58) + Fcs.pad(90) + Fcs.pad(70) + Fcs.pad(99)).getBytes());
		refused(f, "File Format Incorrect:\nsegment offsets invalid");
		// A non-numeric offset field.
		java.nio.file.Files.write(f.toPath(), ("FCS3.0    " + Fcs.pad(58) + "     abc" + Fcs.pad(1) + Fcs.pad(1)).getBytes());
		refused(f, "File Corrupted - numbers unreadable");
		// Each case below alters one keyword of the good text, so only that check can fail.
		refused(good.replace("$BYTEORD", "$X"), "File Format Incorrect:\nno byte order specified");
		// "2,1" names only two bytes, while "3,4,1,2" is a mixed order.
		refused(good.replace("1,2,3,4", "2,1"), "Unknown byte order -- file likely corrupted.");
		refused(good.replace("1,2,3,4", "3,4,1,2"), "3,4,1,2 Byte Order not Supported");
		refused(good.replace("$DATATYPE", "$X"), "File Format Incorrect:\nno data type specified");
		refused(good.replace("/I/", "/Q/"), "File Format Incorrect:\ndata type unrecognized");
		refused(good.replace("$MODE", "$X"), "File Format Incorrect:\nstorage mode not specified");
		refused(good.replace("/L/", "/Z/"), "File Format Incorrect:\nmode unrecognized");
		refused(good.replace("/L/", "/C/"), "Only list data supported.");
		refused(good.replace("$PAR", "$X"), "File Format Incorrect:\nparameters unspecified");
		refused(good.replace("$P2B", "$X"), "File Format Incorrect:\nparameter 2 incomplete");
		refused(good.replace("$P1R", "$X"), "File Format Incorrect:\nparameter 1 incomplete");
		refused(good.replace("$P1E", "$X"), "File Format Incorrect:\nparameter 1 incomplete");
		// A width of 12 bits is not a whole number of bytes; 24 bits is whole bytes but is still
		// refused.
		refused(good.replace("B/16", "B/12"), "Only byte-justified data supported");
		refused(good.replace("$PAR/2", "$PAR/two"), "File Corrupted - numbers unreadable");
		refused(good.replace("B/16", "B/24"), "Unreadable data type");
	}

	@Test public void readTextJoinsDoubledDelimitersAndEscapesMetacharacters() {
		// The first character sets the delimiter, a doubled delimiter is a literal one, and the
		// leading $ is dropped from keys.
		Hashtable h = facs.readText("/$COM/a//b/$PAR/2/KEY/v/");
		assertEquals("a/b", h.get("COM"));
		assertEquals("2", h.get("PAR"));
		assertEquals("v", h.get("KEY"));
		// Any character can serve as the delimiter, here a bar.
		assertEquals("x", facs.readText("|$SRC|x|").get("SRC"));
	}
}
