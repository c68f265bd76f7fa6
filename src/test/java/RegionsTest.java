/*
 * Covers regions drawn on plots and the gates built on them. Region names in facs.rNames and
 * region shapes in facs.regions are shared by all plots, while each Plot keeps its own regions,
 * rDisplayed and percents lists that must stay the same length. Tests draw each shape, select and
 * stretch one by its handle, and double-click it to open a gated subplot. Others delete a region
 * and expect later names and gate indices to shift down. The rest cover plots still waiting for
 * data, quadrant previews, ranges on histograms and editing names and visibility in the regions
 * table.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

public class RegionsTest extends Fixture {

	/** Rectangle, ellipse, polygon, quadrants and range, each over known events. */
	Plot fiveRegions() throws Exception {
		open("A", corners());
		Plot p = plot(0);
		draw(p, "rect", 40, 270, 80, 310);
		draw(p, "ellipse", 280, 57, 310, 57);
		// The polygon is built by clicks, and the double click on the last point closes it.
		command("poly");
		click(p, 40, 40, 1);
		click(p, 90, 40, 1);
		click(p, 40, 90, 1);
		click(p, 40, 90, 2);
		// A quadrant needs only a point, so the drag starts and ends at 170,170.
		draw(p, "quad", 170, 170, 170, 170);
		draw(p, "range", 40, 200, 100, 200);
		return p;
	}

	@Test public void drawnRegionsGetNamesAndPercentLabels() throws Exception {
		Plot p = fiveRegions();
		assertEquals(Arrays.asList("G0", "G1", "G2", "G3", "G4"), facs.rNames);
		assertEquals(5, facs.regions.size());
		// The corner events split evenly, so each region here holds a quarter and the range holds
		// half.
		assertEquals(0.25, pct(p, 0), 1e-9);
		assertEquals(0.25, pct(p, 1), 1e-9);
		assertEquals(0.25, pct(p, 2), 1e-9);
		double[] q = (double[])p.percents.elementAt(3);
		// The quadrant stores its four percentages at every third index: 1, 4, 7 and 10.
		for (int k = 1; k < 13; k += 3) assertEquals(0.25, q[k], 1e-9);
		assertEquals(0.5, pct(p, 4), 1e-9);
		// Once a region is drawn, no region tool is expected to stay active.
		assertEquals(PlotPanel.NONE, facs.pPlots.region);
		// The tooltip names the region under the cursor, or otherwise the file.
		assertEquals("G0", p.getToolTipText(ev(p, MouseEvent.MOUSE_MOVED, 60, 290, 0, 0)));
		assertEquals("A.fcs", p.getToolTipText(ev(p, MouseEvent.MOUSE_MOVED, 200, 290, 0, 0)));
	}

	@Test public void aSelectedRegionIsEditedByItsHandleAndOpensAGatedSubplot() throws Exception {
		open("A", corners());
		Plot p = plot(0);
		draw(p, "rect", 40, 270, 80, 310);
		// A single click inside a region selects it for editing.
		click(p, 60, 290, 1);
		assertEquals(0, p.regionEditing);
		// Dragging the corner at 80,310 out to 310,310 widens the rectangle to half the events.
		drag(p, 80, 310, 310, 310);
		assertEquals(0.5, pct(p, 0), 1e-9);
		// 50 of the 100 events pass a gate on the stretched rectangle.
		assertEquals(0.5, (double)facs.gate(p.fData, gateOn(0, 0))[0].data.length / 100, 1e-9);
		click(p, 60, 290, 1);
		// The double click on the selected region opens a subplot gated on it.
		click(p, 60, 290, 2);
		Plot sub = (Plot)facs.pPlots.getPlots().elementAt(0);
		assertNotSame(p, sub);
		assertEquals(50, sub.fData[0].data.length);
	}

	/**
	 * A gate on one region over one data set, with an empty label.
	 */
	static Vector gateOn(int region, int set) {
		Vector g = new Vector();
		g.add(new Gate(new int[] {set}, region, ""));
		return g;
	}

	@Test public void deleteRemovesTheRegionItsNameAndOnlyGatesOnIt() throws Exception {
		Plot p = fiveRegions();
		open("B", corners());
		Plot b = plot(1);
		Vector gates = new Vector();
		// Only gate 1 lists set 1, so gates with no indices leave set 1 unfiltered and b shows 25
		// events.
		for (int k = 0; k < 5; k++) gates.add(new Gate(k == 1 ? new int[] {1} : new int[0], k, "G" + k));
		b.setPlot(new int[] {1}, facs.gate(facs.getFDatas(new int[] {1}), gates), -1, -1);
		b.gates = gates;
		assertEquals(25, b.fData[0].data.length);
		// A plot with no data still keeps region lists that must follow the deletion.
		Plot empty = plot();
		click(p, 60, 290, 1);
		p.getActionMap().get("delete").actionPerformed(new ActionEvent(p, 0, "delete"));
		assertEquals(Arrays.asList("G1", "G2", "G3", "G4"), facs.rNames);
		assertEquals(4, facs.regions.size());
		assertEquals(4, b.gates.size());
		// The gate on the old G1 now points at index 0, since the regions shifted down.
		assertEquals(0, ((Gate)b.gates.elementAt(0)).region);
		assertArrayEquals(new int[] {1}, ((Gate)b.gates.elementAt(0)).dataIndices);
		assertEquals("the gate on the old G1 still applies", 25, b.fData[0].data.length);
		assertEquals(4, b.rDisplayed.size());
		assertEquals(4, b.percents.size());
		assertEquals(4, empty.rDisplayed.size());
	}

	@Test public void rectanglesAndEllipsesKeepTheirWidthWhereTheAxesDiffer() throws Exception {
		// Parameter 2 gets range 256 against 1024 for parameter 1, so the axes have different
		// scales.
		String text = Fcs.text("1,2,3,4", "I", NAMES, 16, 1024).replace("$P2R/1024", "$P2R/256");
		facs.data.add(facs.readFile(0, Fcs.write(tmp.newFile(), "FCS3.0", text, Fcs.shorts(corners(), java.nio.ByteOrder.LITTLE_ENDIAN))));
		Plot p = plot(0);
		draw(p, "rect", 40, 270, 80, 310);
		draw(p, "ellipse", 100, 100, 160, 100);
		// Element 5 is expected to equal the drawn width: 80 - 40 = 40 for the rectangle, 160 -
		// 100 = 60 for the ellipse.
		assertEquals(40, ((double[])p.regions.elementAt(0))[5], 1e-6);
		assertEquals(60, ((double[])p.regions.elementAt(1))[5], 1e-6);
	}

	@Test public void regionsWorkWhileAPlotWaitsForData() throws Exception {
		open("A", corners());
		Plot p = plot(0);
		Plot empty = plot();
		draw(p, "rect", 40, 270, 80, 310);
		draw(p, "range", 40, 200, 100, 200);
		assertEquals(PlotPanel.NONE, facs.pPlots.region);
		click(p, 60, 290, 1);
		p.delete(p.regionEditing);
		// Giving data to the waiting plot should bring in the remaining range, hidden, with half
		// the events.
		empty.setPlot(new int[] {0}, facs.gate(facs.getFDatas(new int[] {0}), empty.gates), -1, -1);
		assertEquals(Arrays.asList(Boolean.FALSE), empty.rDisplayed);
		assertEquals(1, empty.regions.size());
		assertTrue(((double[])empty.regions.elementAt(0))[0] < 0);
		assertEquals(0.5, pct(empty, 0), 1e-9);
	}

	@Test public void aQuadrantPreviewLeavingThePlotLeavesNoName() throws Exception {
		open("A", corners());
		Plot p = plot(0);
		command("quad");
		// With the quadrant tool, moving the mouse shows a preview; leaving the plot must drop it
		// without using a name.
		p.mouseMoved(ev(p, MouseEvent.MOUSE_MOVED, 170, 170, 0, 0));
		p.mouseExited(ev(p, MouseEvent.MOUSE_EXITED, 400, 170, 0, 0));
		assertEquals(0, facs.rNames.size());
		assertEquals(0, p.rDisplayed.size());
		draw(p, "rect", 40, 270, 80, 310);
		assertEquals(Arrays.asList("G0"), facs.rNames);
	}

	@Test public void aRangeOnAHistogramGatesByItsXValues() throws Exception {
		open("A", corners());
		Plot p = plot(0);
		Plot other = plot(0);
		// The command "Y:-1" sets param2 to -1, which makes the plot a histogram.
		p.actionPerformed(new ActionEvent(p, 0, "Y:-1"));
		assertEquals(-1, p.param2);
		draw(p, "range", 26, 200, px(512), 200);
		assertEquals(PlotPanel.NONE, facs.pPlots.region);
		assertEquals(0.5, pct(p, 0), 1e-9);
		// The other plot of the same set also gets a percentage for the new range.
		assertEquals(1, other.percents.size());
		click(p, 100, 200, 1);
		click(p, 100, 200, 2);
		Plot sub = (Plot)facs.pPlots.getPlots().elementAt(0);
		assertEquals(50, sub.fData[0].data.length);
		// The subplot stays a histogram.
		assertEquals(-1, sub.param2);
	}

	@Test public void gateNamesAndVisibilityAreEditedInTheGatesTable() throws Exception {
		command("regions");
		assertEquals(Arrays.asList("No data loaded."), said);
		open("A", corners());
		Plot p = plot(0);
		Plot other = plot(0);
		p.actionPerformed(new ActionEvent(p, 0, "Y:-1"));
		draw(p, "range", 26, 200, px(512), 200);
		// Built for the plot where the range is hidden; column 2 shows the type and column 3 the x
		// parameter.
		RegionsTableModel m = new RegionsTableModel(true, other.regions, facs.rNames, other.rDisplayed, other.fData[0].params);
		assertEquals("Range", m.getValueAt(0, 2));
		assertEquals("a hidden range names its x parameter", "FSC-H", m.getValueAt(0, 3));
		assertEquals("", m.getValueAt(0, 4));
		assertFalse(m.isCellEditable(0, 2));
		before(RegionsDialog.class, d -> {
			// Ticks the visibility box and renames the region to low.
			d.table.setValueAt(Boolean.TRUE, 0, 0);
			d.table.setValueAt("low", 0, 1);
		});
		other.actionPerformed(new ActionEvent(other, 0, "gates"));
		assertTrue(((double[])other.regions.elementAt(0))[0] > 0);
		assertEquals("low", facs.rNames.elementAt(0));
		// After the regions command, the name is expected back as G0.
		before(RegionsDialog.class, d -> d.table.setValueAt("G0", 0, 0));
		command("regions");
		assertEquals("G0", facs.rNames.elementAt(0));
	}
}
