/*
 * Checks each export path: dot lists as text, a selected plot as JPEG, SVG or WMF, the whole panel
 * as an image, drawing straight through GraphicsV, and printing. The Fixture's Chooser names the
 * file, and its save dialog also selects the FFileFilter whose extension the name ends with. This
 * filter choice decides the format. WMF output is checked by reading its bytes back as
 * little-endian 16-bit words with word.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Arc2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;

public class ExportTest extends Fixture {

	@Test public void exportDotsWritesTheFirstSetsEventsAsTabbedLines() throws Exception {
		open("A", corners());
		Plot p = plot(0);
		facs.fc = new Chooser(new File(tmp.getRoot(), "dots"));
		p.actionPerformed(new ActionEvent(p, 0, "exp"));
		List<String> lines = Files.readAllLines(new File(tmp.getRoot(), "dots.txt").toPath());
		assertEquals(100, lines.size());
		assertEquals("900\t100\t10\t", lines.get(1));
	}

	/** Selects p by a press on its frame, as a user does before Export Plot Image. */
	Plot select(Plot p) {
		// The press lands 2 pixels inside the plot's top-left corner, in panel coordinates.
		facs.pPlots.mousePressed(ev(facs.pPlots, MouseEvent.MOUSE_PRESSED, p.getX() + 2, p.getY() + 2, 1, MouseEvent.BUTTON1));
		return p;
	}

	@Test public void exportPlotImageWritesJpegSvgAndWmf() throws Exception {
		open("A", corners());
		open("B", corners());
		Plot p = plot();
		choose(p, 0, 1);
		draw(p, "ellipse", 280, 57, 310, 57);
		PlotKey key = (PlotKey)facs.pPlots.getKeys().elementAt(0);
		// The key is painted off-screen once before its preferred width is used for the expected
		// image size.
		key.paint(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB).getGraphics());
		select(p);
		File jpg = new File(tmp.getRoot(), "p.jpg");
		// A name with no ending: the JPEG is expected at p.jpg.
		facs.fc = new Chooser(new File(tmp.getRoot(), "p"));
		command("eplot");
		BufferedImage image = ImageIO.read(jpg);
		// The JPEG holds the 330x345 plot, a 10-pixel gap and the key beside it; the SVG below
		// holds the plot alone at 330x345, with the set names as text.
		assertEquals(330 + 10 + key.getPreferredSize().width, image.getWidth());
		assertEquals(345, image.getHeight());
		facs.fc = new Chooser(new File(tmp.getRoot(), "p.svg"));
		command("eplot");
		String svg = new String(Files.readAllBytes(new File(tmp.getRoot(), "p.svg").toPath()));
		assertTrue(svg.contains("<svg width=\"330px\" height=\"345px\">"));
		assertTrue(svg.trim().endsWith("</svg>"));
		assertTrue(svg.contains("A.fcs, B.fcs"));
		facs.fc = new Chooser(new File(tmp.getRoot(), "p.wmf"));
		command("eplot");
		byte[] wmf = Files.readAllBytes(new File(tmp.getRoot(), "p.wmf").toPath());
		// The file's first four bytes are compared with fixed values.
		assertArrayEquals(new byte[] {(byte)0xd7, (byte)0xcd, (byte)0xc6, (byte)0x9a}, new byte[] {wmf[0], wmf[1], wmf[2], wmf[3]});
		// Bytes 28 to 30 hold the file's length counted in 16-bit words, so twice that value must
		// equal the byte length.
		assertEquals("the size in the header", wmf.length, 2 * ((wmf[28] & 0xff) | (wmf[29] & 0xff) << 8 | (wmf[30] & 0xff) << 16));
	}

	static int word(byte[] b, int at) {
		// Little-endian and signed: bytes 0xff, 0xff give -1.
		return (short)((b[at] & 0xff) | (b[at + 1] & 0xff) << 8);
	}

	@Test public void vectorFilesKeepArcsTextTurnsAndCopies() throws Exception {
		open("A", corners());
		Plot p = plot(0);
		File wmf = new File(tmp.getRoot(), "g.wmf");
		GraphicsV g = new GraphicsV(wmf, p, GraphicsV.WMF);
		g.draw(new Arc2D.Double(0, 0, 100, 100, 0, 90, Arc2D.PIE));
		g.fill(new Arc2D.Double(0, 0, 100, 100, 0, 90, Arc2D.PIE));
		g.output();
		byte[] b = Files.readAllBytes(wmf.toPath());
		// Each of draw and fill is expected to add two objects, giving a count of 4.
		assertEquals("two objects a shape", 4, word(b, 32));
		int pies = 0;
		// Records start at byte 40, and each record's first word gives its length in words; only
		// its low two bytes are read. The function number sits at +4 and the parameters from +6.
		for (int at = 40; at < b.length; at += 2 * ((b[at] & 0xff) | (b[at + 1] & 0xff) << 8)) {
			if (word(b, at + 4) != GraphicsV.PIE) continue;
			int[] v = new int[8];
			for (int k = 0; k < 8; k++) v[k] = word(b, at + 6 + 2 * k);
			// The arc from 0 to 90 degrees on the 100x100 box starts at (100,50) and ends at
			// (50,0), since Arc2D angles turn counter-clockwise on screen. The parameters are
			// stored in reverse: end y, end x, start y, start x, then bottom, right, top, left.
			assertArrayEquals("end, start, then the whole ellipse", new int[] {0, 50, 50, 100, 100, 100, 0, 0}, v);
			pies++;
		}
		assertEquals(2, pies);

		File svg = new File(tmp.getRoot(), "g.svg");
		g = new GraphicsV(svg, p, GraphicsV.SVG);
		// The non-ASCII letter checks that the SVG text is written as UTF-8.
		g.drawString("CD4 \u03b1", 1, 2);
		g.rotate(Math.PI / 2);
		GeneralPath path = new GeneralPath();
		path.moveTo(10, 0);
		path.lineTo(20, 0);
		g.draw(path);
		g.rotate(0);
		// The copy's translation must apply only to what the copy draws: (1,1)-(2,2) becomes
		// (6,6)-(7,7) there, while g still draws (1,1)-(2,2).
		Graphics2D copy = (Graphics2D)g.create();
		copy.translate(5, 5);
		copy.draw(new Line2D.Double(1, 1, 2, 2));
		copy.dispose();
		g.draw(new Line2D.Double(1, 1, 2, 2));
		g.output();
		String text = new String(Files.readAllBytes(svg.toPath()), "UTF-8");
		assertTrue(text.contains(">CD4 \u03b1</text>"));
		assertTrue("turned once, by its group", text.contains("points=\"10,0 20,0 \""));
		assertTrue("drawn through the copy", text.contains("x1=\"6\" y1=\"6\" x2=\"7\" y2=\"7\""));
		assertTrue(text.contains("x1=\"1\" y1=\"1\" x2=\"2\" y2=\"2\""));
	}

	@Test public void exportAnalysisImageWritesTheWholePanel() throws Exception {
		open("A", corners());
		plot(0);
		File jpg = new File(tmp.getRoot(), "all.jpg");
		// The file exists beforehand, so the export asks to overwrite; the default YES answer lets
		// it write.
		jpg.createNewFile();
		facs.fc = new Chooser(jpg);
		command("export");
		assertEquals(Arrays.asList("File already exists.\nOverwrite data?"), said);
		BufferedImage image = ImageIO.read(jpg);
		assertEquals(facs.pPlots.getWidth(), image.getWidth());
		assertEquals(facs.pPlots.getHeight(), image.getHeight());
		// This chooser switches to the accept-all filter before saving, so no ending picks the
		// format and a JPEG is expected.
		facs.fc = new Chooser(new File(tmp.getRoot(), "any")) {
			public int showSaveDialog(java.awt.Component parent) {
				setFileFilter(getAcceptAllFileFilter());
				return super.showSaveDialog(parent);
			}
		};
		command("export");
		assertEquals("all files saves a JPEG", facs.pPlots.getWidth(), ImageIO.read(new File(tmp.getRoot(), "any.jpg")).getWidth());
	}

	@Test public void printTilesThePanelAtHalfSize() throws Exception {
		open("A", corners());
		plot(0);
		// At half size the 1200x800 panel needs 600x400 page units. The imageable area is 468x648,
		// so it spans two pages across and one down: pages 0 and 1 exist, page 2 does not.
		facs.pPlots.setSize(1200, 800);
		PageFormat page = new PageFormat();
		Paper paper = new Paper();
		paper.setImageableArea(72, 72, 468, 648);
		page.setPaper(paper);
		BufferedImage sheet = new BufferedImage(612, 792, BufferedImage.TYPE_INT_RGB);
		assertEquals(Printable.PAGE_EXISTS, facs.pPlots.print(sheet.getGraphics(), page, 1));
		assertEquals(Printable.NO_SUCH_PAGE, facs.pPlots.print(sheet.getGraphics(), page, 2));
		java.awt.Graphics g = sheet.getGraphics();
		g.setColor(java.awt.Color.white);
		g.fillRect(0, 0, 612, 792);
		facs.pPlots.print(g, page, 0);
		assertTrue("the plot's frame, drawn at half size", (sheet.getRGB(72 + 2, 72 + 100) & 0xffffff) < 0xc0c0c0);
		assertEquals(0xffffff, sheet.getRGB(72 + 100, 72 + 100) & 0xffffff);
	}
}
