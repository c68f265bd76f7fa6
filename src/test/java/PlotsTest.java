/*
 * Tests the plots' user actions through their own handlers. These cover choosing sets and key
 * colours, removing rows from the data dialog, the default and switched axes, and the display
 * modes and histogram binning. They also cover renaming sets, turning and panning 3D plots, and
 * moving and deleting plots and keys on the panel. Fixture's before hook acts inside a dialog
 * before its timer presses OK or answers an option pane.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Collections;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.Test;

public class PlotsTest extends Fixture {

	/**
	 * Sends a command as the plot's own popup menu does.
	 */
	void act(Plot p, String c) {
		p.actionPerformed(new ActionEvent(p, 0, c));
	}

	@Test public void chosenSetsShowWithAKeyWhoseColoursChange() throws Exception {
		open("A", corners());
		open("B", corners());
		Plot p = plot();
		choose(p, 0, 1);
		assertArrayEquals(new int[] {0, 1}, p.dataIndices);
		assertEquals(p.DOTPLOT, p.mode);
		PlotKey key = (PlotKey)facs.pPlots.getKeys().elementAt(0);
		assertSame(p, key.plot);
		assertEquals(Arrays.asList("A.fcs", "B.fcs"), key.dnames);
		// Row 1 of the key is B.fcs, so the colour lands at index 1 of the plot's colours.
		pickColour(key, 1, Color.red);
		assertEquals(Color.red, p.colors[1]);
		assertEquals(Color.red, key.colors.get("B.fcs"));
	}

	@Test public void aRemovedRowTakesItsGatesAndOnlyItsName() throws Exception {
		open("A", corners());
		open("B", corners());
		open("C", corners());
		((FACSData)facs.data.elementAt(2)).name = "A.fcs";
		draw(plot(0), "rect", 40, 270, 80, 310);
		Plot p = plot();
		Vector rows = new Vector();
		// Removing the selected row 2 must take out only that row, not every row named A.fcs.
		// Removing row 0 with its gate selected must take that row's gate too.
		before(DataDialog.class, d -> {
			d.list.setSelectedIndices(new int[] {0, 1, 2});
			d.add();
			d.listSel.setSelectedIndex(2);
			d.rem();
			rows.addAll(Collections.list(d.dlmSel.elements()));
			d.listSel.setSelectedIndex(0);
			d.listGates.setSelectedIndex(0);
			d.rem();
		});
		p.actionPerformed(new ActionEvent(p, 0, "data"));
		assertEquals("the selected row goes", Arrays.asList("A.fcs", "B.fcs"), rows);
		assertArrayEquals(new int[] {1}, p.dataIndices);
		// The gate chosen for the removed A row must not carry over, so B shows all 100 events.
		assertEquals("B is not gated by the removed row's choice", 100, p.fData[0].data.length);
	}

	@Test public void defaultAxesAreTheScatterParametersAndMenusSwitchThem() throws Exception {
		String[] names = {"FL1-H", "SSC-A", "SSC-H", "FSC-H"};
		// With FL1-H, SSC-A, SSC-H, FSC-H, the default axes are expected to be FSC-H (index 3) on
		// x and SSC-H (index 2) on y, not SSC-A.
		facs.data.add(facs.readFile(0, Fcs.list(tmp.newFile(), names, new int[][] {{1, 2, 3, 4}})));
		Plot p = plot(0);
		assertEquals(3, p.param1);
		assertEquals(2, p.param2);
		// "X:n" and "Y:n" set the axis to parameter n; "Y:-1" gives a histogram.
		act(p, "X:0");
		act(p, "Y:1");
		assertEquals(0, p.param1);
		assertEquals(1, p.param2);
	}

	@Test public void plotModesRenderAndHistogramOptionsApply() throws Exception {
		open("A", corners());
		Plot p = plot(0);
		act(p, "density");
		assertEquals(p.DENSITY, p.mode);
		assertEquals(256, p.bi.getWidth());
		act(p, "contour");
		assertEquals(p.CONTOUR, p.mode);
		assertTrue(p.cbOutliers.isEnabled());
		p.cbOutliers.setSelected(false);
		assertFalse(p.cShowOutliers);
		// A y parameter of -1 turns the plot into a histogram.
		act(p, "Y:-1");
		assertEquals(p.HIST, p.mode);
		p.cbSmooth.setSelected(true);
		assertEquals(p.SM_HIST, p.mode);
		p.cb2Max.setSelected(false);
		assertFalse(p.hSecondMax);
		act(p, "Y:1");
		// Each of 1D and 2D remembers its last mode, so switching back restores contour or the
		// smoothed histogram.
		assertEquals("back to the last 2D mode", p.CONTOUR, p.mode);
		act(p, "Y:-1");
		assertEquals("back to the last 1D mode", p.SM_HIST, p.mode);
	}

	@Test public void histogramsBinTheWholeRangeWithFullScaleEvents() throws Exception {
		// With 300 bins over range 1024, 1023*300/1024=299.7 falls in bin 299 and 950 in bin 278.
		// 512 falls in bin 150 and 0 in bin 0, so full-scale events land in the last bin.
		open("A", new int[][] {{1023, 0, 0}, {1023, 0, 0}, {950, 0, 0}, {512, 0, 0}, {0, 0, 0}});
		Plot p = plot(0);
		act(p, "Y:-1");
		int[][] h = p.genHistogram(p.data[0], 0);
		assertEquals(300, h.length);
		assertEquals(2, h[299][1]);
		assertEquals(1, h[278][1]);
		assertEquals(1, h[150][1]);
		assertEquals(1, h[0][1]);
	}

	@Test public void renamedSetsFollowInOpenPlots() throws Exception {
		open("A", corners());
		Plot p = plot(0);
		// The set and its second parameter are renamed inside the dialog before OK.
		before(DataFileDialog.class, d -> {
			d.tfName.setText("Renamed");
			d.tfParams[1].setText("Side");
		});
		command("names");
		assertEquals("Renamed", p.fData[0].name);
		assertEquals("Side", p.params[0][1].lname);
		assertEquals("Renamed", p.getToolTipText(ev(p, MouseEvent.MOUSE_MOVED, 200, 200, 0, 0)));
	}

	@Test public void threeDPlotsTurnPanAndTakeTheirViewSettings() throws Exception {
		open("A", corners());
		command("plot3");
		Plot3D t = (Plot3D)facs.pPlots.getPlots().elementAt(0);
		choose(t, 0);
		// A 40-pixel drag to the right turns theta1 by -pi*40/400.
		t.mousePressed(ev(t, MouseEvent.MOUSE_PRESSED, 100, 100, 1, MouseEvent.BUTTON1));
		t.mouseDragged(ev(t, MouseEvent.MOUSE_DRAGGED, 140, 100, 1, MouseEvent.BUTTON1));
		assertEquals(-Math.PI * 40 / 400, t.theta1, 1e-6);
		t.mouseReleased(ev(t, MouseEvent.MOUSE_RELEASED, 140, 100, 1, MouseEvent.BUTTON1));
		assertEquals(1, t.mode);
		// A right-button drag of (+10,-10) pans the view by 10 in both x and y, so upward on
		// screen raises viewY.
		t.mousePressed(ev(t, MouseEvent.MOUSE_PRESSED, 100, 100, 1, MouseEvent.BUTTON3));
		t.mouseDragged(ev(t, MouseEvent.MOUSE_DRAGGED, 110, 90, 1, MouseEvent.BUTTON3));
		assertEquals(10, t.viewX, 0);
		assertEquals(10, t.viewY, 0);
		before(AxesSelector.class, a -> a.cbZ.setSelectedIndex(0));
		act(t, "axes");
		assertEquals(0, t.param3);
		before(JDialog.class, w -> ((JOptionPane)find(w, JOptionPane.class)).setInputValue("50"));
		act(t, "z");
		assertEquals(50, t.viewZ, 0);
		before(JDialog.class, w -> ((JOptionPane)find(w, JOptionPane.class)).setInputValue("10"));
		act(t, "events");
		assertEquals(10, t.events);
		// A value that is not a number leaves the event count at 10, and so does Cancel below.
		before(JDialog.class, w -> ((JOptionPane)find(w, JOptionPane.class)).setInputValue("ten"));
		act(t, "events");
		assertEquals(10, t.events);
		answer = JOptionPane.CANCEL_OPTION;
		act(t, "z");
		assertEquals(50, t.viewZ, 0);
		act(t, "events");
		assertEquals(10, t.events);
		t.cbBounds.doClick();
		assertTrue(t.cbBounds.isSelected());
	}

	@Test public void plotsAndKeysMoveAndDeleteFromThePanel() throws Exception {
		open("A", corners());
		open("B", corners());
		Plot p = plot();
		choose(p, 0, 1);
		PlotKey key = (PlotKey)facs.pPlots.getKeys().elementAt(0);
		PlotPanel pp = facs.pPlots;
		Point at = p.getLocation();
		pp.mousePressed(ev(pp, MouseEvent.MOUSE_PRESSED, at.x + 2, at.y + 2, 1, MouseEvent.BUTTON1));
		assertSame(p, pp.sel);
		assertTrue(pp.miEPlot.isEnabled());
		// The plot moves by the drag's offset of (900,50), and the panel's preferred size grows to
		// the plot's far edge.
		pp.mouseDragged(ev(pp, MouseEvent.MOUSE_DRAGGED, at.x + 902, at.y + 52, 1, MouseEvent.BUTTON1));
		pp.mouseReleased(ev(pp, MouseEvent.MOUSE_RELEASED, at.x + 902, at.y + 52, 1, MouseEvent.BUTTON1));
		assertEquals(new Point(at.x + 900, at.y + 50), p.getLocation());
		assertEquals("the panel grows", p.getX() + p.getWidth(), pp.getPreferredSize().width);
		pp.mousePressed(ev(pp, MouseEvent.MOUSE_PRESSED, p.getX() + 2, p.getY() + 2, 1, MouseEvent.BUTTON1));
		pp.mouseDragged(ev(pp, MouseEvent.MOUSE_DRAGGED, p.getX() + 102, p.getY() + 902, 1, MouseEvent.BUTTON1));
		pp.mouseReleased(ev(pp, MouseEvent.MOUSE_RELEASED, p.getX() + 102, p.getY() + 902, 1, MouseEvent.BUTTON1));
		assertEquals("right and down at once", new Dimension(p.getX() + p.getWidth(), p.getY() + p.getHeight()), pp.getPreferredSize());
		// Backspace deletes the selected plot and its key, leaving an empty panel and Export Plot
		// disabled.
		pp.keyTyped(new KeyEvent(pp, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, '\b'));
		assertEquals(0, pp.getComponentCount());
		assertFalse(pp.miEPlot.isEnabled());
		p = plot();
		choose(p, 0, 1);
		key = (PlotKey)facs.pPlots.getKeys().elementAt(0);
		pp.mousePressed(ev(pp, MouseEvent.MOUSE_PRESSED, key.getX() + 1, key.getY() + 1, 1, MouseEvent.BUTTON1));
		assertSame(key, pp.selK);
		// Delete on a selected key removes only the key; its plot stays.
		pp.keyTyped(new KeyEvent(pp, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, (char)127));
		assertEquals(0, pp.getKeys().size());
		assertEquals(1, pp.getPlots().size());
	}
}
