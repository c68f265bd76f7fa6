/*
 * Tests that saving, starting a new analysis, opening and starting the program bring an analysis
 * back whole. Each test builds sets from corners(), draws regions and plots, then writes the
 * analysis through the "new", "save" or "open" commands or through facs.save directly. The
 * analysis is read back with facs.clear and facs.load, or in a fresh window from main. The
 * Fixture's timer answers every option pane with the field answer and records its message in said.
 * Its Chooser, or the scripted one from saving, stands in for the file dialogs.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Arrays;

import javax.swing.JOptionPane;
import javax.swing.ToolTipManager;

import org.junit.Test;

public class AnalysisTest extends Fixture {

	@Test public void saveNewAndOpenBringTheAnalysisBack() throws Exception {
		open("A", corners());
		open("B", corners());
		Plot p = plot();
		// Both sets go on one plot so its key has two rows; row 1, the B set, is then given red
		// through the key's colour square.
		choose(p, 0, 1);
		pickColour((PlotKey)facs.pPlots.getKeys().elementAt(0), 1, Color.red);
		Plot q = plot(0);
		// On the 330x345 plot, px(100)=55 and py(100)=295, so this rectangle from 40..80 by
		// 270..310 holds only the corner at FSC 100, SSC 100: 25 of the 100 events, the 0.25
		// checked after reopening.
		draw(q, "rect", 40, 270, 80, 310);
		q.actionPerformed(new ActionEvent(q, 0, "density"));
		// The region's name must come back from the file as "low".
		facs.rNames.setElementAt("low", 0);
		command("plot3");
		Plot3D t = (Plot3D)facs.pPlots.getPlots().elementAt(0);
		// The 3D plot is set to the second set alone, gated through its own gates, and its view
		// values are changed so each can be compared after reopening.
		t.setPlot(new int[] {1}, facs.gate(facs.getFDatas(new int[] {1}), t.gates), -1, -1);
		t.theta1 = 0.5f;
		t.viewZ = 30;
		t.param3 = 0;
		t.cbBounds.setSelected(true);
		// A fourth plot, with no sets, is added; the reopened analysis is expected to hold three
		// plots.
		plot();
		// The name has no ending, so the save is expected to add ".fmp".
		File saved = new File(tmp.getRoot(), "a");
		facs.fc = new Chooser(saved);
		// "new" on an unsaved analysis asks to save Untitled.fmp; the default YES answer saves it
		// before the panel and data are emptied.
		command("new");
		assertEquals(Arrays.asList("Save Untitled.fmp?"), said);
		assertTrue(new File(tmp.getRoot(), "a.fmp").exists());
		assertEquals(0, facs.pPlots.getComponentCount());
		assertEquals(0, facs.data.size());

		// From here any save question is declined, so opening does not write the empty analysis.
		answer = JOptionPane.NO_OPTION;
		facs.fc = new Chooser(new File(tmp.getRoot(), "a.fmp"));
		command("open");
		assertEquals("FACSManip - a.fmp", facs.getTitle());
		assertEquals(2, facs.data.size());
		assertEquals("B.fcs", ((FACSData)facs.data.elementAt(1)).name);
		assertEquals(Arrays.asList("low"), facs.rNames);
		assertEquals(1, facs.regions.size());
		assertEquals(3, facs.pPlots.getPlots().size());
		assertEquals(1, facs.pPlots.getKeys().size());
		Plot p2 = ((PlotKey)facs.pPlots.getKeys().elementAt(0)).plot;
		assertArrayEquals(new int[] {0, 1}, p2.dataIndices);
		assertEquals("saved colours come back", Color.red, p2.colors[1]);
		assertEquals(Color.red, ((PlotKey)facs.pPlots.getKeys().elementAt(0)).colors.get("B.fcs"));
		// The shared ToolTipManager is among the plot's mouse listeners, as tooltips on the
		// reopened plot require.
		assertTrue(Arrays.asList(p2.getMouseListeners()).contains(ToolTipManager.sharedInstance()));
		Plot q2 = null;
		Plot3D t2 = null;
		// Tells the reopened plots apart: the Plot3D is the 3D plot, and the one that is not the
		// key's plot is the density plot q.
		for (Object o : facs.pPlots.getPlots()) {
			if (o instanceof Plot3D) t2 = (Plot3D)o;
			else if (o != p2) q2 = (Plot)o;
		}
		assertEquals(q.getLocation(), q2.getLocation());
		assertEquals(q.mode, q2.mode);
		assertEquals(Arrays.asList(Boolean.TRUE), q2.rDisplayed);
		assertEquals(0.25, pct(q2, 0), 1e-9);
		assertEquals(0.5f, t2.theta1, 0);
		assertEquals(30f, t2.viewZ, 0);
		assertEquals(0, t2.param3);
		assertTrue(t2.cbBounds.isSelected());
		assertArrayEquals(new int[] {1}, t2.dataIndices);
	}

	@Test public void aSubplotOfAPlotWithChosenGatesOpensGated() throws Exception {
		open("A", corners());
		Plot p = plot(0);
		draw(p, "rect", 40, 270, 80, 310);
		Plot g = plot();
		choose(g, 0);
		assertEquals(1, g.gates.size());
		g.rDisplayed.setElementAt(Boolean.TRUE, 0);
		g.setVisibilities();
		// A single click, then a double click, inside the region drawn on the first plot; the
		// subplot this opens is checked after the reload.
		click(g, 60, 290, 1);
		click(g, 60, 290, 2);
		// The file is written and read straight through save and load, with no dialogs.
		facs.f = new File(tmp.getRoot(), "sub.fmp");
		facs.save();
		facs.clear();
		facs.load();
		assertEquals(3, facs.pPlots.getPlots().size());
		Plot sub = (Plot)facs.pPlots.getPlots().elementAt(0);
		// The subplot keeps the parent's gate and adds G0 for the clicked region, leaving the 25
		// events of one corner.
		assertEquals(2, sub.gates.size());
		assertEquals("G0", ((Gate)sub.gates.elementAt(1)).name);
		assertEquals(25, sub.fData[0].data.length);
	}

	/**
	 * A chooser whose save dialogs answer in turn: a file to save to, or null for Cancel. It keeps
	 * the selected file itself, which the chooser's directory loading would otherwise reset.
	 */
	static Chooser saving(File open, File... saves) {
		// n counts the save dialogs shown so far, so each one takes the next entry of saves; a
		// dialog beyond the list throws ArrayIndexOutOfBoundsException.
		return new Chooser(open) {
			int n = 0;
			File selected;

			public void setSelectedFile(File f) {
				selected = f;
			}

			public File getSelectedFile() {
				return selected;
			}

			public int showSaveDialog(Component parent) {
				// A null entry plays Cancel; any other entry is selected and approved.
				File to = saves[n++];
				if (to == null) return CANCEL_OPTION;
				setSelectedFile(to);
				return APPROVE_OPTION;
			}
		};
	}

	@Test public void aCancelledSaveWritesNothingAndKeepsTheAnalysis() throws Exception {
		open("A", corners());
		plot(0);
		// One save dialog, cancelled: "new" must then leave the plot in place and the analysis
		// unnamed.
		facs.fc = saving(null, (File)null);
		command("new");
		assertEquals("New stops with the save", 1, facs.pPlots.getComponentCount());
		assertEquals(null, facs.f);
		File kept = tmp.newFile("kept.fmp");
		answer = JOptionPane.NO_OPTION;
		// The first dialog picks a file that already exists, so the overwrite question follows; it
		// is answered NO. The second dialog is cancelled, so kept stays empty.
		facs.fc = saving(null, kept, null);
		command("save");
		assertEquals("declined, then cancelled", null, facs.f);
		assertEquals(0, kept.length());
		File b = new File(tmp.getRoot(), "b.fmp");
		// b.fmp is written directly, then f is dropped so the analysis counts as unsaved again.
		facs.f = b;
		facs.save();
		facs.f = null;
		answer = JOptionPane.YES_OPTION;
		// The YES answer saves the open analysis to c.fmp before the open dialog picks b.fmp.
		facs.fc = saving(b, new File(tmp.getRoot(), "c.fmp"));
		command("open");
		assertTrue(new File(tmp.getRoot(), "c.fmp").exists());
		assertEquals("the chosen analysis opens", b, facs.f);
	}

	@Test public void anAnalysisWhoseSetCannotBeReadOpensWithTheOthers() throws Exception {
		open("A", corners());
		FACSData lost = open("B", corners());
		open("C", corners());
		draw(plot(0), "rect", 40, 270, 80, 310);
		Plot p = plot(1, 2);
		// The gate applies region 0 to the second and third sets, and setPlot gates the data the
		// same way plot() does.
		p.gates.add(new Gate(new int[] {1, 2}, 0, "G0"));
		p.setPlot(p.dataIndices, facs.gate(facs.getFDatas(p.dataIndices), p.gates), -1, -1);
		p.colors[1] = Color.red;
		plot(1);
		facs.f = new File(tmp.getRoot(), "lost.fmp");
		facs.save();
		// B's file is overwritten after the save, so reading it fails on load.
		java.nio.file.Files.write(lost.f.toPath(), "NOTFCS".getBytes());
		facs.clear();
		facs.load();
		assertEquals(2, facs.data.size());
		Plot only = (Plot)facs.pPlots.getPlots().elementAt(0);
		// Plots list newest first, so element 0 is the plot of B alone.
		assertEquals("a plot of the lost set alone waits for data", null, only.fData);
		Plot p2 = (Plot)facs.pPlots.getPlots().elementAt(1);
		// Once B is lost, C moves from index 2 to 1, and its colour and gate indices move with it.
		assertArrayEquals(new int[] {1}, p2.dataIndices);
		assertEquals("C.fcs", p2.fData[0].name);
		assertEquals(Color.red, p2.colors[0]);
		assertArrayEquals(new int[] {1}, ((Gate)p2.gates.elementAt(0)).dataIndices);
		assertEquals(25, p2.fData[0].data.length);
	}

	/**
	 * Finds a showing main window other than the fixture's, which is the one main opened.
	 */
	static FACSManip other(FACSManip not) {
		for (Frame f : Frame.getFrames())
			if (f instanceof FACSManip && f != not && f.isShowing()) return (FACSManip)f;
		return null;
	}

	@Test public void startOpensTheAnalysisNamedOnItsLine() throws Exception {
		open("A", corners());
		plot(0);
		facs.f = new File(tmp.getRoot(), "start.fmp");
		facs.save();
		FACSManip.main(new String[] {facs.f.getPath()});
		FACSManip started = other(facs);
		assertEquals("FACSManip - start.fmp", started.getTitle());
		assertEquals(1, started.pPlots.getPlots().size());
		// Disposed so the next call to other finds the window from the second start.
		started.dispose();
		// A file that is not an analysis opens an empty Untitled window that still has its menus.
		FACSManip.main(new String[] {tmp.newFile("notes.txt").getPath()});
		started = other(facs);
		assertEquals("FACSManip - Untitled", started.getTitle());
		assertEquals(0, started.pPlots.getComponentCount());
		assertEquals("File", started.getJMenuBar().getMenu(0).getText());
	}
}
