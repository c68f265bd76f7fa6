/*
 * Tests region shapes, quadrant shares, gating and the text form of a gate by calling FACSManip
 * and Gate directly, without mouse input. A region is a double array. It holds the type, the x
 * parameter, the y parameter (-1 for a histogram), then the shape's numbers.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Shape;
import java.util.Vector;

import org.junit.Test;

public class GatingTest extends Fixture {

	@Test public void eachRegionTypeGivesItsShape() throws Exception {
		FParameter[] ps = open("A", corners()).params;
		// This rectangle spans x 100..150 and y 200..210, so y 205 is inside and y 215 is outside.
		Shape s = facs.getShape(new double[] {PlotPanel.RECT, 0, 1, 100, 200, 50, 10}, ps);
		assertTrue(s.contains(120, 205));
		assertFalse(s.contains(120, 215));
		s = facs.getShape(new double[] {PlotPanel.ELLIPSE, 0, 1, 100, 100, 200, 50, Math.PI / 2}, ps);
		assertTrue("turned to run down from its pivot", s.contains(100, 50));
		assertFalse(s.contains(200, 125));
		s = facs.getShape(new double[] {PlotPanel.RANGE, 0, 1, 100, 50, 300, 60}, ps);
		assertTrue("a flat range bands x", s.contains(200, 1000));
		assertFalse(s.contains(350, 500));
		s = facs.getShape(new double[] {PlotPanel.RANGE, 0, 1, 100, 800, 100, 200}, ps);
		assertTrue("a steep range bands y", s.contains(5, 500));
		assertFalse(s.contains(5, 900));
		s = facs.getShape(new double[] {PlotPanel.RANGE, 0, -1, 100, 800, 300, 200}, ps);
		assertTrue("a histogram's range bands x", s.contains(200, 900));
		s = facs.getShape(new double[] {PlotPanel.POLY, 0, 1, 0, 0, 100, 0, 0, 100}, ps);
		assertTrue(s.contains(20, 20));
		assertFalse(s.contains(80, 80));
		// Quadrants have no shape; gateQuads measures them instead.
		assertNull(facs.getShape(new double[] {PlotPanel.QUAD, 0, 1, 500, 500}, ps));
	}

	@Test public void quadrantsShareEventsAndDividersCountHigh() throws Exception {
		int[][] e = corners();
		// Event 0 moves from the low/low corner onto the crossing at (500,500). Low/low then holds
		// 24 events and high/high holds 26: 0.24 and 0.26 of 100.
		e[0] = new int[] {500, 500, 0};
		FACSData d = open("A", e);
		facs.regions.add(new double[] {PlotPanel.QUAD, 0, 1, 500, 500});
		facs.regions.add(new double[] {PlotPanel.RECT, 0, 1, 0, 0, 10, 10});
		assertEquals(0.25, facs.gateQuads(0, 1, d), 1e-9);
		assertEquals("the event on the crossing is high/high", 0.26, facs.gateQuads(0, 2, d), 1e-9);
		assertEquals(0.24, facs.gateQuads(0, 3, d), 1e-9);
		assertEquals(0.25, facs.gateQuads(0, 4, d), 1e-9);
		// Region 1 is a rectangle, not a quadrant, so gateQuads gives -1.
		assertEquals(-1, facs.gateQuads(1, 1, d), 0);
	}

	@Test public void gatesKeepEventsInsideEveryShapeOfTheirSets() throws Exception {
		open("A", corners());
		open("B", corners());
		// G0 keeps FSC below 500 on both sets (50 each), and G1 keeps SSC below 500 on set A only
		// (25 of those). G2, the quadrant region, removes nothing, so A ends with 25 events and B
		// with 50.
		facs.regions.add(new double[] {PlotPanel.RANGE, 0, 1, 0, 50, 500, 50});
		facs.regions.add(new double[] {PlotPanel.RANGE, 0, 1, 50, 500, 50, 0});
		facs.regions.add(new double[] {PlotPanel.QUAD, 0, 1, 500, 500});
		Vector gates = new Vector();
		gates.add(new Gate(new int[] {0, 1}, 0, "G0"));
		gates.add(new Gate(new int[] {0}, 1, "G1"));
		gates.add(new Gate(new int[] {0, 1}, 2, "G2"));
		FACSData[] out = facs.gate(facs.getFDatas(new int[] {0, 1}), gates);
		assertEquals(25, out[0].data.length);
		assertEquals(50, out[1].data.length);
		assertEquals(100, facs.gate(facs.getFDatas(new int[] {1}), new Vector())[0].data.length);
	}

	@Test public void gatesAreWrittenAndReadBack() {
		Gate g = new Gate(new int[] {0, 2}, 3, "G3");
		// The text form is the region, then the set indices, joined by "-"; with no sets it is the
		// region alone.
		assertEquals("3-0-2", g.getWritable());
		Gate back = Gate.fromWritable("3-0-2", "");
		assertEquals(3, back.region);
		assertArrayEquals(new int[] {0, 2}, back.dataIndices);
		assertEquals("3", new Gate(new int[0], 3, "").getWritable());
		assertEquals(0, Gate.fromWritable("3", "").dataIndices.length);
	}
}
