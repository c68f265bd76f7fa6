import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Vector;
import java.util.function.Consumer;

import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.RuleChain;
import org.junit.rules.Timeout;
import org.junit.runners.model.Statement;

/**
 * Test helper: a shown main window, data sets read through readFile, plots made through the
 * toolbar commands and mouse gestures sent to the plots' own handlers.
 */
public abstract class Fixture {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	/** Each test with its set-up runs on the event thread, as the program's own code does. */
	@Rule public RuleChain rules = RuleChain.outerRule(Timeout.seconds(60)).around((base, d) -> new Statement() {
		public void evaluate() throws Throwable {
			Throwable[] thrown = new Throwable[1];
			SwingUtilities.invokeAndWait(() -> {
				try {
					base.evaluate();
				} catch (Throwable t) {
					thrown[0] = t;
				}
			});
			if (thrown[0] != null) throw thrown[0];
		}
	});
	FACSManip facs;
	/** What the option panes said, and the option every one of them is answered with. */
	Vector said = new Vector();
	int answer = JOptionPane.YES_OPTION;
	/** What a test does in the next dialog of a type before it is answered. */
	Class beforeType;
	Consumer before;

	<T extends Window> void before(Class<T> type, Consumer<T> action) {
		beforeType = type;
		before = action;
	}

	/** Answers each dialog on the event thread while it shows: OK, or the answer in an option pane. */
	javax.swing.Timer answerer = new javax.swing.Timer(50, e -> {
		for (Window w : Window.getWindows()) {
			if (!(w instanceof Dialog) || !w.isShowing()) continue;
			try {
				if (beforeType != null && beforeType.isInstance(w)) {
					beforeType = null;
					before.accept(w);
				}
			} finally {
				answer(w);
			}
		}
	});

	void answer(Window w) {
		if (w instanceof DataFileDialog) ((DataFileDialog)w).actionPerformed(new ActionEvent(w, 0, "ok"));
		else if (w instanceof DataDialog) ((DataDialog)w).actionPerformed(new ActionEvent(w, 0, "ok"));
		else if (w instanceof RegionsDialog) ((RegionsDialog)w).actionPerformed(new ActionEvent(w, 0, "ok"));
		else if (w instanceof AxesSelector) ((AxesSelector)w).actionPerformed(new ActionEvent(w, 0, "okay"));
		else if (find(w, JColorChooser.class) != null) ((JDialog)w).getRootPane().getDefaultButton().doClick();
		else if (find(w, JOptionPane.class) != null) {
			JOptionPane o = (JOptionPane)find(w, JOptionPane.class);
			said.add(o.getMessage());
			o.setValue(Integer.valueOf(answer));
		}
	}

	/** The first component of the class inside c, or null. */
	static Component find(Container c, Class type) {
		for (Component k : c.getComponents()) {
			if (type.isInstance(k)) return k;
			Component inner = k instanceof Container ? find((Container)k, type) : null;
			if (inner != null) return inner;
		}
		return null;
	}

	/** A file chooser that shows nothing: it picks the files, and the filter of the file's ending. */
	static class Chooser extends JFileChooser {
		File[] files;

		Chooser(File... files) {
			this.files = files;
		}

		public int showSaveDialog(Component parent) {
			for (FileFilter ff : getChoosableFileFilters())
				if (ff instanceof FFileFilter && files[0].getName().endsWith("." + ((FFileFilter)ff).getExt())) setFileFilter(ff);
			setSelectedFile(files[0]);
			return APPROVE_OPTION;
		}

		public int showOpenDialog(Component parent) {
			setSelectedFile(files[0]);
			return APPROVE_OPTION;
		}

		public File[] getSelectedFiles() {
			return files;
		}
	}

	static final String[] NAMES = {"FSC-H", "SSC-H", "FL1-H"};

	/** 100 events: 25 in each corner of FSC/SSC at 100 and 900, FL1 at 10*i. */
	static int[][] corners() {
		int[][] e = new int[100][];
		for (int i = 0; i < 100; i++)
			e[i] = new int[] {i % 2 == 0 ? 100 : 900, i % 4 < 2 ? 100 : 900, 10 * i};
		return e;
	}

	@Before public void openWindow() {
		answerer.start();
		facs = new FACSManip();
		facs.show();
	}

	@After public void closeWindow() {
		answerer.stop();
		for (Window w : Window.getWindows()) w.dispose();
	}

	/** Reads a data set the way File > Open does and adds it. */
	FACSData open(String name, int[][] events) throws Exception {
		File f = Fcs.list(tmp.newFile(name + ".fcs"), NAMES, events);
		FACSData d = facs.readFile(facs.data.size(), f);
		facs.data.add(d);
		return d;
	}

	void command(String c) {
		facs.actionPerformed(new ActionEvent(facs, ActionEvent.ACTION_PERFORMED, c));
	}

	/** New Plot from the toolbar, then the sets as Choose Data... gives them. */
	Plot plot(int... sets) {
		command("plot");
		Plot p = (Plot)facs.pPlots.getPlots().elementAt(0);
		if (sets.length > 0) p.setPlot(sets, facs.gate(facs.getFDatas(sets), p.gates), -1, -1);
		return p;
	}

	/** Choose Data... from the plot's menu, moving the sets to This Plot. */
	void choose(Plot p, int... sets) {
		before(DataDialog.class, d -> {
			d.list.setSelectedIndices(sets);
			d.add();
		});
		p.actionPerformed(new ActionEvent(p, 0, "data"));
	}

	/** Picks a colour for a row of a key by a click on its colour square. */
	void pickColour(PlotKey key, int row, Color c) {
		key.paint(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB).getGraphics());
		before(JDialog.class, w -> ((JColorChooser)find(w, JColorChooser.class)).setColor(c));
		key.mouseClicked(ev(key, MouseEvent.MOUSE_CLICKED, 5, 5 + row * (key.fm.getHeight() + 2), 1, MouseEvent.BUTTON1));
	}

	static MouseEvent ev(Component c, int id, int x, int y, int clicks, int button) {
		return new MouseEvent(c, id, 0, 0, x, y, clicks, false, button);
	}

	static void click(Plot p, int x, int y, int clicks) {
		p.mouseClicked(ev(p, MouseEvent.MOUSE_CLICKED, x, y, clicks, MouseEvent.BUTTON1));
	}

	static void drag(Plot p, int x1, int y1, int x2, int y2) {
		p.mouseMoved(ev(p, MouseEvent.MOUSE_MOVED, x1, y1, 0, MouseEvent.NOBUTTON));
		p.mousePressed(ev(p, MouseEvent.MOUSE_PRESSED, x1, y1, 1, MouseEvent.BUTTON1));
		p.mouseDragged(ev(p, MouseEvent.MOUSE_DRAGGED, x2, y2, 1, MouseEvent.BUTTON1));
		p.mouseReleased(ev(p, MouseEvent.MOUSE_RELEASED, x2, y2, 1, MouseEvent.BUTTON1));
	}

	/** Arms a toolbar tool and drags it across the plot. */
	void draw(Plot p, String tool, int x1, int y1, int x2, int y2) {
		command(tool);
		drag(p, x1, y1, x2, y2);
	}

	/** Pixel x of a value on a 330x345 plot with range 1024. */
	static int px(double v) {
		return (int)Math.round(25 + v * 305 / 1024);
	}

	static int py(double v) {
		return (int)Math.round(20 + (1024 - v) * 305 / 1024);
	}

	/** The percent label's first share for region k of p. */
	static double pct(Plot p, int k) {
		return ((double[])p.percents.elementAt(k))[1];
	}
}
