/*
 * Draws one or more event datasets as a dot, density or contour plot of two parameters, or as a
 * histogram of one, and lets the user draw and edit regions over it with the mouse. setPlot loads
 * the datasets and picks parameters and mode, setParams renders the points into the offscreen
 * image bi through paintPlot, and paintComponent scales that image into the frame and adds title,
 * axis labels, ticks, regions and percent labels. Each region exists twice: facs.regions holds it
 * in parameter units and regions holds a copy in this component's pixel units, with translate and
 * unTranslate converting between them. Mouse handlers build or reshape entries in regions, commit
 * them through unTranslate on release or on a polygon double click, and pass most events outside
 * the active areas to the parent PlotPanel in its own coordinates. Until setPlot receives data,
 * draw stays false and paintComponent shows only the empty frame.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.ToolTipManager;

/**
 * Each region is a double array: [0] type code, negative when hidden, [1] x parameter, [2] y
 * parameter or -1 on a histogram, then shape values from [3]: rectangle x, y, width, height;
 * ellipse pivot x, top y, length, width, angle; range two end points; polygon vertex pairs;
 * quadrant crossing point.
 */
public class Plot extends JComponent implements MouseListener, ActionListener, ItemListener, MouseMotionListener {
  /**
   * False until setPlot receives at least one dataset; painting and most mouse handling stop early
   * while it is false.
   */
  boolean draw;
  /**
   * One entry per dataset holding fData[k].data, read as data[k][event][parameter].
   */
  int[][][] data;
  int param1;
  int param2;
  /**
   * Parameter descriptors per dataset; ranges, log flags and names are always read from params[0].
   */
  FParameter[][] params;
  FACSData[] fData;
  int[] dataIndices;
  PlotPanel pp;
  FACSManip facs;
  /**
   * Gate objects applied before this plot's data; a subplot spawned by a double click copies them
   * and adds one more.
   */
  Vector gates;
  /**
   * When true, paintComponent draws the points straight into its Graphics instead of copying bi.
   */
  boolean vectorOutput;
  /**
   * Line color per dataset: black for the first, evenly spaced hues for the rest.
   */
  Color[] colors;

  /**
   * Current drawing style, one of the constants below; HIST and SM_HIST are used when param2 is
   * -1.
   */
  int mode;
    final int DOTPLOT = 1; 
    final int HIST = 2;
    final int SM_HIST = 3;
    final int DENSITY = 4; 
    final int CONTOUR = 5;

  /**
   * hSecondMax leaves the five outermost bins at each end out of histogram scaling; cShowOutliers
   * is passed to the contour builder; old2D and old1D hold the last two-parameter and
   * one-parameter styles so axis changes restore them.
   */
  boolean hSecondMax;
  boolean cShowOutliers;
  int nLevels;
  int h2DSmooth;
  int hSmooth2;
  int old2D;
  int old1D;
  JCheckBoxMenuItem cbSmooth;
  JCheckBoxMenuItem cb2Max;
  JCheckBoxMenuItem cbOutliers;
  JRadioButtonMenuItem rbDensity;
  JRadioButtonMenuItem rbDot;
  JRadioButtonMenuItem rbContour;

  /**
   * Set by paintPlot for each dataset: the log flags choose the tick style in paintComponent, and
   * the max values scale point positions.
   */
  boolean log1;
  boolean log2;
  float max1;
  float max2;
  float min1;
  float min2;
  /**
   * Size of the offscreen image in pixels: 256 for density and contour, 300 otherwise.
   */
  int resX;
  int resY;

  /**
   * Layout in pixels: title is the strip above the plot and frameBorder the gap around it; ticks
   * span frameBorder-1 pixels.
   */
  final int title = 15;
  final int axisBorder = 20; //padding on each side of the plot for dealing with axis labels, ticks, etc.
  final int frameBorder = 5;

  /**
   * Number of linear tick intervals, giving 21 marks per axis.
   */
  static int xTicks = 20;
  static int yTicks = 20;

  /**
   * Offscreen rendering of the data points, rebuilt by setParams and scaled into the frame by
   * paintComponent.
   */
  BufferedImage bi;
  
  /**
   * Width and height of the data area in pixels, refreshed by paintComponent and mouseIn before
   * the mouse handlers read them; at the preferred size 330 by 345 both are 305.
   */
  double w;
  double h;

  /**
   * Adds a second inner border when painted.
   */
  boolean selected;

    /**
     * Last mouse position during a drag; handlers add the movement since this point and then
     * update it, and -1 means no drag start is recorded.
     */
    int rStartX;
    int rStartY;
    /**
     * Index in regions of the region being drawn or edited, -1 when none; it also selects the
     * region the delete keys remove.
     */
    int regionEditing;
    /**
     * Which handle of the edited region the drag moves, as returned by getParamEdit; 0 moves the
     * whole shape.
     */
    int paramEdit;
    /**
     * Region copies in this component's pixel units, index-aligned with facs.regions, facs.rNames,
     * rDisplayed and percents.
     */
    RVector regions;
    /**
     * One Boolean per region telling whether this plot shows it.
     */
    Vector rDisplayed;
    /**
     * Percent labels per region from generatePctLabel, each a 1 followed by triples of fraction,
     * label x and label y.
     */
    Vector percents; //vector of double arrays

  /**
   * Builds menu items and key bindings; nothing is plotted until setPlot is called.
   */
  public Plot(PlotPanel pp, FACSManip fm) {
    this.pp = pp;
    this.facs = fm;

    gates = new Vector();
    regions = new RVector();
    percents = null;
    rDisplayed = null; 
    bi = new BufferedImage(300, 300, BufferedImage.TYPE_3BYTE_BGR);
    draw = false;
    selected = false;
    
    vectorOutput = false;

    // rDisplayed was just set to null, so this always runs, giving each existing region a false
    // entry so earlier regions start hidden here.
    if (rDisplayed == null) {
      rDisplayed = new Vector();
      for (int k = 0; k < fm.regions.size(); k++) {
	rDisplayed.add(new Boolean(false));
      }
    }
    
    // Until setPlot replaces it with translated copies, regions refers to the shared
    // parameter-unit list.
    regions = fm.regions;

    old2D = DOTPLOT;
    old1D = HIST;
    hSecondMax = true;
    cShowOutliers = true;
    h2DSmooth = 4;
    hSmooth2 = 4;
    nLevels = 3;
    // The check boxes report through itemStateChanged and the radio items through actionPerformed,
    // told apart by their action commands.
    cbSmooth = new JCheckBoxMenuItem("Smooth");
    cbSmooth.setActionCommand("smooth");
    cbSmooth.addItemListener(this);
    cb2Max = new JCheckBoxMenuItem("Normalize to Second Highest");
    cb2Max.setActionCommand("second");
    cb2Max.setSelected(true);
    cb2Max.addItemListener(this);
    cbOutliers = new JCheckBoxMenuItem("Show Outliers");
    cbOutliers.setActionCommand("outliers");
    cbOutliers.setSelected(true);
    // Outliers only affect contour plots, so the item starts disabled and is enabled when contour
    // mode is chosen.
    cbOutliers.setEnabled(false);
    cbOutliers.addItemListener(this);

    ButtonGroup group = new ButtonGroup();
    rbDot = new JRadioButtonMenuItem("Dot Plot");
    rbDot.setActionCommand("dot");
    rbDot.setSelected(true);
    rbDot.addActionListener(this);
    group.add(rbDot);
    rbDensity = new JRadioButtonMenuItem("Density Plot");
    rbDensity.setActionCommand("density");
    rbDensity.addActionListener(this);
    group.add(rbDensity);
    rbContour = new JRadioButtonMenuItem("Contour Plot");
    rbContour.setActionCommand("contour");
    rbContour.addActionListener(this);
    group.add(rbContour);

    mode = DOTPLOT;

    // -1 for both parameters makes setPlot pick defaults from the parameter names.
    param1 = -1;
    param2 = -1;

    rStartX = -1;
    rStartY = -1;
    regionEditing = -1;
    paramEdit = 0;

    addMouseListener(this);
    addMouseMotionListener(this);

    // Delete and Backspace remove the selected region; the bindings use the component's focused
    // input map, which is why region clicks and drags call grabFocus.
    AbstractAction deleteAction = new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
	if (regionEditing != -1) delete(regionEditing);
      }
    };

    this.getInputMap().put(KeyStroke.getKeyStroke("DELETE"), "delete");
    this.getInputMap().put(KeyStroke.getKeyStroke("BACK_SPACE"), "delete");
    this.getActionMap().put("delete", deleteAction);

  }

  //delete region with index d in plot
  public void delete(int d) {
    // Removes index d from the pixel copies, the shared list and the name list together so later
    // indices stay aligned, then tells the plots through updatePlots with false.
    regions.removeElementAt(d);
    facs.regions.removeElementAt(d);
    facs.rNames.removeElementAt(d);
    facs.updatePlots(d, false);
    regionEditing = -1;
    repaint();
  }

  //by default, native plot regions are in plot height units on y. within Plot, y is shifted down and in pixel-density units
  public RVector translate(RVector v) {
    //return regions in plot pixel-density units
    RVector out = new RVector();
    // x is scaled and offset by axisBorder+frameBorder; y is first flipped against the parameter
    // range, because parameter values grow upward while pixels grow downward, then scaled and
    // offset by frameBorder+title.
    for (int ii = 0; ii < v.size(); ii++) {
      double[] r = (double[])v.elementAt(ii);
      double[] ret = new double[r.length];

      //hidden regions get a negative type
      if (((Boolean)rDisplayed.elementAt(ii)).booleanValue()) ret[0] = r[0];
      else ret[0] = -r[0];

      ret[1] = r[1]; //params
      ret[2] = r[2];

      // For a rectangle, r[4] is the lower edge in parameter units and the result's [4] its top
      // pixel. Example at 330 by 345 with range 1024: x 512, bottom 256, width 128, height 256
      // give x 177.5, width 38.125, height 76.25, and 1024-256=768 maps to 248.75, so the top is
      // 248.75-76.25=172.5.
      if ((int)r[0] == PlotPanel.RECT) {
	ret[3] = iScaleToParam(r[3], (int) r[1], false) + axisBorder + frameBorder;
	ret[4] = params[0][(int)r[2]].range - r[4];
	ret[4] = iScaleToParam(ret[4], (int) r[2], true) + frameBorder + title;
	ret[5] = iScaleToParam(r[5], (int) r[1], false);
	ret[6] = iScaleToParam(r[6], (int) r[2], true);
	ret[4] = ret[4]-ret[6];
      } else if ((int)r[0] == PlotPanel.ELLIPSE) {
	ret[3] = iScaleToParam(r[3], (int) r[1], false) + axisBorder + frameBorder;
	ret[4] = params[0][(int)r[2]].range - r[4];
	ret[4] = iScaleToParam(ret[4], (int) r[2], true) + frameBorder + title;
	ret[5] = iScaleToParam(r[5], (int) r[1], false);
	ret[6] = iScaleToParam(r[6], (int) r[2], true);
	ret[4] = ret[4]-ret[6];
	ret[7] = r[7];
      } else if ((int)r[0] == PlotPanel.RANGE) {
	ret[3] = iScaleToParam(r[3], (int) r[1], false) + axisBorder + frameBorder;
	ret[4] = params[0][Math.abs((int)r[2])].range - r[4];
	ret[4] = iScaleToParam(ret[4], Math.abs((int)r[2]), true) + frameBorder + title;
	ret[5] = iScaleToParam(r[5], (int) r[1], false) + axisBorder + frameBorder;
	ret[6] = params[0][Math.abs((int)r[2])].range - r[6];
	ret[6] = iScaleToParam(ret[6], Math.abs((int)r[2]), true) + frameBorder + title;
      } else if ((int)r[0] == PlotPanel.POLY) {
	// Polygon values are x,y pairs; the inner k++ steps to the y of each pair.
	for (int k = 3; k < r.length; k++) {
	  ret[k] = iScaleToParam(r[k], (int) r[1], false) + axisBorder + frameBorder;
	  k++;
	  ret[k] = params[0][(int)r[2]].range - r[k];
	  ret[k] = iScaleToParam(ret[k], (int) r[2], true) + frameBorder + title;
	}
      } else if ((int)r[0] == PlotPanel.QUAD) {
	// A quadrant stores only its crossing point.
	ret[3] = iScaleToParam(r[3], (int) r[1], false) + axisBorder + frameBorder;
	ret[4] = params[0][(int)r[2]].range - r[4];
	ret[4] = iScaleToParam(ret[4], (int) r[2], true) + frameBorder + title;
      }

      out.add(ret);
    }
    return out;
  }

  /**
   * Scales linearly from parameter units to pixels over the data area: the width, or the height
   * less title, minus axisBorder+frameBorder. With width 330 and range 1024, 512 maps to
   * 512*305/1024=152.5; callers add the offset.
   */
  public double iScaleToParam(double in, int dImage, boolean vert) {
    //return in, which is defined in plot image pixel-density units, to plot-panel-local pixel density units
    //y coordinates are still upside down, and won't be yet correct absolute coordinates
    double drawSize;
    if (!vert) drawSize = getWidth();
    else drawSize = getHeight()-title;
    //axes are at axisBorder, frameBorder; draw is on axisBorder-1
    return (in)*(drawSize-axisBorder-frameBorder)/params[0][dImage].range;
  }

  /**
   * Reverses translate for a region drawn on this plot, using the fields param1 and param2 rather
   * than the region's own indices, and returns the type code with its sign removed.
   */
  public double[] unTranslate(double[] in) {
    //unTranslate transforms a double array according to plot-panel-local pixel density units
    double[] out = new double[in.length];
    out[0] = Math.abs(in[0]);
    out[1] = in[1];
    out[2] = in[2];

    if ((int)in[0] == PlotPanel.RECT) {
      out[3] = in[3] - axisBorder - frameBorder;
      out[3] = scaleToParam(out[3], param1, false);
      out[4] = in[4] - frameBorder - title;
      out[4] = params[0][param2].range - scaleToParam(out[4], param2, true);
      out[5] = scaleToParam(in[5], param1, false);
      out[6] = scaleToParam(in[6], param2, true);
      out[4] = out[4]-out[6];
    } else if ((int)in[0] == PlotPanel.ELLIPSE) {
      out[3] = in[3] - axisBorder - frameBorder;
      out[3] = scaleToParam(out[3], param1, false);
      out[4] = in[4] - frameBorder - title;
      out[4] = params[0][param2].range - scaleToParam(out[4], param2, true);
      out[5] = scaleToParam(in[5], param1, false);
      out[6] = scaleToParam(in[6], param2, true);
      out[4] = out[4]-out[6];
      out[7] = in[7];
    } else if ((int)in[0] == PlotPanel.RANGE) {
      out[3] = in[3] - axisBorder - frameBorder;
      out[3] = scaleToParam(out[3], param1, false);
      out[4] = in[4] - frameBorder - title;
      out[4] = params[0][Math.abs(param2)].range - scaleToParam(out[4], Math.abs(param2), true);
      // A range keeps one free axis: if the end-to-end slope is within 0.2 pi, or 36 degrees, of
      // horizontal, or r[2] is negative as on histograms, the second y copies the first; otherwise
      // the second x copies the first. Ends (100,200) and (200,230) give atan(0.3), about 0.29
      // rad, so horizontal.
      double atan = Math.atan((in[6]-in[4])/(in[5]-in[3]));
      if ( (atan < 2*Math.PI*.1) && (atan > -2*Math.PI*.1) || in[2] < 0) {
	out[6] = out[4];
	out[5] = in[5] - axisBorder - frameBorder;
	out[5] = scaleToParam(out[5], param1, false);
      } else {
	out[5] = out[3];
	out[6] = in[6] - frameBorder - title;
	out[6] = params[0][param2].range - scaleToParam(out[6], param2, true);
      }
    } else if ((int)in[0] == PlotPanel.POLY) {
      for (int k = 3; k < in.length; k++) {
	out[k] = in[k] - axisBorder - frameBorder;
	out[k] = scaleToParam(out[k], param1, false);
	k++;
	out[k] = in[k] - frameBorder - title;
	out[k] = params[0][param2].range - scaleToParam(out[k], param2, true);
      }
    } else if ((int)in[0] == PlotPanel.QUAD) {
      out[3] = in[3] - axisBorder - frameBorder;
      out[3] = scaleToParam(out[3], param1, false);
      out[4] = in[4] - frameBorder - title;
      out[4] = params[0][param2].range - scaleToParam(out[4], param2, true);
    } 

      return out;
    }

    /**
     * Inverse of iScaleToParam: pixels divided by the data-area size times the range; with width
     * 330 and range 1024, 152.5 pixels give 512.
     */
    public double scaleToParam(double in, int dImage, boolean vert) {
	//return in, which is defined in plot-panel local pixel-density units, to image dImage units
	double drawSize;
	if (!vert) drawSize = getWidth();
	else drawSize = getHeight()-title;
	//axes are at axisBorder, frameBorder; draw is on axisBorder-1
	return (in)/(drawSize-axisBorder-frameBorder)*params[0][dImage].range;
    }

    /**
     * Label anchor in pixel units for region r; q picks the quadrant of a QUAD region and is
     * ignored for other types, and the absolute type code lets hidden regions be placed too.
     */
    public double[] getCtr(double[] r, int q) {
	double[] ctr = new double[2];
	//return the center of the region defined in plot pixel density units as passed
	if (Math.abs((int)r[0]) == PlotPanel.RECT) {
	    ctr[0] = r[3] + r[5]/2;
	    ctr[1] = r[4] + r[6]/2;
	} else if (Math.abs((int)r[0]) == PlotPanel.POLY) {
	    ctr[0] = 0;
	    ctr[1] = 0;
	    for (int k = 3; k < r.length; k++) {
		ctr[0] += r[k];
		k++;
		ctr[1] += r[k];
	    }
	    // Average of the vertices; integer division counts the pairs, so an array of 3+2n values
	    // divides by n.
	    ctr[0] = ctr[0]/((r.length-3)/2); 
	    ctr[1] = ctr[1]/((r.length-3)/2);
	} else if (Math.abs((int)r[0]) == PlotPanel.ELLIPSE) {
	    // The center is that of the bounding box of the rotated ellipse, built the same way
	    // paintComponent draws it.
	    Ellipse2D.Double temp = new Ellipse2D.Double(0,-r[6]/2,r[5],r[6]);
	    AffineTransform af = AffineTransform.getTranslateInstance(r[3],r[4]+r[6]/2);
	    af.rotate(r[7]);
	    Rectangle2D br = af.createTransformedShape(temp).getBounds2D();
	    ctr[0] = br.getX()+br.getWidth()/2;
	    ctr[1] = br.getY()+br.getHeight()/2;
	} else if (Math.abs((int)r[0]) == PlotPanel.QUAD) {
	    // Quadrants split the whole component at the crossing point: 1 upper left, 2 upper right,
	    // 3 lower left, 4 lower right, each center halfway to the component edge.
	    switch (q) {
	    case 1: 
		ctr[0] = r[3]/2;
		ctr[1] = r[4]/2;
		break;
	    case 2: 
		ctr[0] = r[3] + (getWidth()-r[3])/2;
		ctr[1] = r[4]/2;
		break;
	    case 3: 
		ctr[0] = r[3]/2;
		ctr[1] = r[4] + (getHeight()-r[4])/2;
		break;
	    case 4: 
		ctr[0] = r[3] + (getWidth()-r[3])/2;
		ctr[1] = r[4] + (getHeight()-r[4])/2;
		break;
	    }
	} else if (Math.abs((int)r[0]) == PlotPanel.RANGE) {
	    // Horizontal and vertical ranges are told apart by the same 36 degree slope test as in
	    // unTranslate.
	    double atan = Math.atan((r[6]-r[4])/(r[5]-r[3]));
	    if ( (atan < 2*Math.PI*.1) && (atan > -2*Math.PI*.1) || r[2] < 0 ) { //horizontal
		ctr[0] = (r[3]+r[5])/2;
		ctr[1] = r[4];
	    } else { //vertical
		ctr[0] = r[3];
		ctr[1] = (r[4]+r[6])/2;
	    }
	}
	return ctr;
    }


  /**
   * Loads datasets, picks default parameters and mode, then renders through setParams. An empty
   * fData array only clears draw.
   */
  public void setPlot(int[] dataIndices, FACSData[] fData, int param1, int param2) { //for plot parent
    this.dataIndices = dataIndices;
    this.fData = fData;

    if (fData.length == 0) { draw = false; return; } else {draw = true; }

    data = new int[fData.length][][];
    params = new FParameter[fData.length][];
    for (int k = 0; k < fData.length; k++) {
      data[k] = fData[k].data;
      params[k] = fData[k].params;
    }


      // Regions made while this plot had no data start hidden, as in a new plot.
    	for (int k = rDisplayed.size(); k < facs.regions.size(); k++) {
	  rDisplayed.add(new Boolean(false));
    	}	
      // Translating rebuilds every pixel region from the shared list, replacing whatever the local
      // list held.
      regions = translate(facs.regions);
      // Labels are counted on the first dataset; regions drawn later get theirs appended by the
      // mouse handlers.
      if (percents == null) { //percents are generated only once per plot
	percents = new Vector();
	for (int k = 0; k < facs.regions.size(); k++) {
	  percents.add(generatePctLabel(regions, k));
	}
      }

    if ( (param1 == -1) && (param2 == -1) ) {
      param1 = 0;
      param2 = 1;

      // Defaults are x 0 and y 1; then the last parameter whose name contains fsc, in any case,
      // and no w or a becomes x, and an ssc match is tested only when the fsc test fails. Names
      // FSC-H, SSC-H, FSC-A give x 0 and y 1, since FSC-A contains an a.
      for (int k = 0; k < params[0].length; k++) {
	String lname = params[0][k].lname; 
	Pattern pat1 = Pattern.compile("fsc", Pattern.CASE_INSENSITIVE);
	Matcher fsc = pat1.matcher(lname);
	Pattern pat2 = Pattern.compile("ssc", Pattern.CASE_INSENSITIVE);
	Matcher ssc = pat2.matcher(lname);
	Pattern pat3 = Pattern.compile("[wa]", Pattern.CASE_INSENSITIVE);
	Matcher ta = pat3.matcher(lname);

	if (fsc.find() && !ta.find()) param1 = k;
	else if (ssc.find() && !ta.find()) param2 = k;
      }
    } 
     
    // A second parameter restores the last 2D style, but several datasets always get dots because
    // paintPlot draws only dataset 0 in density and contour mode.
    if (param2 != -1) {
	mode = old2D;
	if (fData.length > 1) mode = DOTPLOT; //can't compare multiple contour or histogram or density plots
      }
    else mode = old1D; 

    // With three datasets: black, then hues 1/3 and 2/3 at full saturation and brightness.
    colors = new Color[data.length];
    colors[0] = Color.black;
    for (int k = 1; k < data.length; k++) {
      colors[k] = Color.getHSBColor((float)k/data.length, 1, 1);
    }

    setParams(param1, param2, mode); 
    
  }

  /**
   * Stores the selection, sizes a fresh transparent image for the mode and renders into it at
   * once, so each parameter or mode change costs a full pass over the data.
   */
  public void setParams(int param1, int param2, int mode) { //for plot
    this.param1 = param1;
    this.param2 = param2;
    this.mode = mode;
    // gen2DHist divides the parameter range by this resolution: range 1024 with 256 cells gives 4
    // values per cell.
    if (mode == DENSITY || mode == CONTOUR) {
	resX = 256;
	resY = 256;
      } else {
	resX = 300;
	resY = 300;
      }
    bi = new BufferedImage(resX, resY, BufferedImage.TYPE_4BYTE_ABGR);
    Graphics2D big = (Graphics2D)bi.getGraphics();
    paintPlot(big);
    big.dispose();
    
    repaint();

  }

  /**
   * Draws into image coordinates 0..resX and 0..resY with y flipped so larger values sit higher: x
   * = value/max1*resX, y = (max2-value)/max2*resY. With range 1024 and resX 300, the pair (512,
   * 256) lands at (150, 225).
   */
  public void paintPlot(Graphics2D g) { //draw the plot contents onto g
    int yParam;
    int xParam;
   
    g.setColor(Color.white);
    g.fillRect(0,0,resX,resY);
	    //paint dataset
    for (int k = 0; k < data.length; k++) { //for each dataset
      yParam = this.param2;
    	xParam = this.param1;
	// Datasets whose parameter count differs from the first are skipped, since all scaling reads
	// params[0].
	if (params[k].length != params[0].length) continue;

	// Density and contour show only dataset 0.
	if ( (mode != DOTPLOT) && (mode != HIST) && (mode != SM_HIST) && (k > 0) ) break;

	int[][] pts = data[k]; 
	log1 = params[0][xParam].log;
	if (yParam != -1) log2 = params[0][yParam].log;
	else log2 = false;
	max1 = params[0][xParam].range;
	if (yParam != -1) max2 = params[0][yParam].range;
	else {
	  int[][] hist = genHistogram(data[k], xParam);
	  pts = hist;
	  max2 = getMax(hist);
	  xParam = 0;
	  yParam = 1;
	  max1 = resX;
	}
	
	int[][] hist = null;
	int histMax = 0;
	if ( (mode == DENSITY) || (mode == CONTOUR) ) {
	  hist = gen2DHist(data[k], resX, 1);
	  histMax = get2DMax(hist);
	  if (mode == CONTOUR) {
	    // Contour levels are powers of three up to the peak: histMax 100 gives floor(log 100 / log
	    // 3)+1 = 5 levels, 1, 3, 9, 27 and 81. This local count hides the nLevels field.
	    int nLevels = (int)(Math.log(histMax)/Math.log(3)) + 1;
	    int[] contLevels = new int[nLevels];
	    for (int m = 0; m < nLevels; m++) {
	      contLevels[m] = (int)Math.pow(3,m);
	    }
	    pts = ContourPlotter.getContourPoints(hist, contLevels, cShowOutliers);
	  } else { //density plot: one point per grid cell
	    // Every grid cell becomes a point, colored below from its count in hist.
	    pts = ones(xParam, yParam, params[0][xParam].range/resX);
	  }
	  xParam = 0;
	  yParam = 1;
	  max1 = resX;
	  max2 = resY;
	}
		
	  g.setColor(colors[k]);
	  // The first histogram segment starts at (0,0).
	  float lastx = 0 ;
	  float lasty = 0 ;
	  for (int p = 0; p < pts.length; p++) { //for each dot
	    float x = pts[p][xParam]/max1*resX;
	    float y = (max2-pts[p][yParam])/max2*resY;
	    
	    if (mode == DOTPLOT) {
	      g.draw(new Line2D.Float(x, y, x, y));
	    } else if (mode == HIST) { 
	      g.draw(new Line2D.Float(lastx, lasty, x, y));
		lastx = x;
		lasty = y;
	    } else if (mode == SM_HIST) {
	      g.draw(new Line2D.Float(lastx, lasty, x, y));
		lastx = x;
		lasty = y;
		// With the loop's own increment this steps six bins at a time, giving a coarser outline.
		p += 5;
	    } else if (mode == DENSITY) {
	      int dens = hist[pts[p][0]][pts[p][1]];
	      if (dens == 0) continue;
	      // Hue is 0.375 plus the cell's share of histMax, the share capped at 1.
	      float hue = .375f + Math.min(1,(float)dens/histMax);
	      g.setColor(Color.getHSBColor(hue, 1, 1)); 
	      g.draw(new Line2D.Float(x, y, x, y));
	    } else if (mode == CONTOUR) {
	      g.draw(new Line2D.Float(x, y, x, y));
	    }
	  }
    }
  }

  /**
   * Counts events of param into resX bins over the whole range: a value v lands in bin
   * v*resX/range. Negative values go to bin 0, and a value of exactly range is folded into the
   * last bin. Example: range 1024 with 300 bins puts the value 1023 in bin 299.
   */
  public int[][] genHistogram(int[][] data, int param) {
    int[][] out = new int[resX][2];

    //init out to axes
    for (int ii = 0; ii < resX; ii++) {
      out[ii][0] = ii;
      out[ii][1] = 0;
    }

    for (int ii = 0; ii < data.length; ii++) {
      // Integer arithmetic truncates, so the bin is the floor of the scaled value.
      int r = data[ii][param]*resX/params[0][param].range;
      if (r < 0) r = 0;
      if (r == resX) r--;
      out[r][1]++;
    } 
    return out;
  }

  /**
   * Highest bin count; with hSecondMax set, the first and last five bins are left out so counts at
   * the range ends do not set the scale, and a list of ten or fewer bins then gives 0.
   */
  public int getMax(int[][] list) {
    int max = 0;
    int start = 0;
    if (hSecondMax) start += 5;
    int end = list.length;
    if (hSecondMax) end -= 5;
    for (int ii = start; ii < end; ii++) {
      if (list[ii][1] > max) { 
	max = list[ii][1];
      }
    }
    return max;
  }

  /**
   * Lists every cell coordinate of a grid with range/div cells per axis, x-major: ranges 1024 and
   * div 4 give 65536 pairs, (0,0), (0,1) up to (255,255).
   */
  public int[][] ones(int param1, int param2, int div) {

    int[][] out = new int[params[0][param1].range/div*params[0][param2].range/div][2];
    int ctr = 0;
    for (int ii = 0; ii < params[0][param1].range/div; ii++) {
      for (int jj = 0; jj < params[0][param2].range/div; jj++) {
	out[ctr][0] = ii;
	out[ctr][1] = jj;
	ctr++;
      }
    }
    return out;
  }

  /**
   * Counts events into a res by res grid. The cell size div comes from param1's range and is used
   * for both axes; each event fills a grid by grid block, so grid 1 adds one cell. Range 1024 and
   * res 256 give div 4, so 1023 falls in cell 255; negatives go to cell 0.
   */
  public int[][] gen2DHist(int[][] data, int res, int grid) {

    //first, resample to res
    int div = params[0][param1].range/res;
    int[][] out = new int[res][res];

    //initialize out
    for (int ii = 0; ii < res; ii++) {
      for (int jj = 0; jj < res; jj++) {
	out[ii][jj] = 0;
      }
    }

    for (int ii = 0; ii < data.length; ii++) {
      int x = data[ii][param1]/div/grid;
      if (x < 0) x = 0;
      int y = data[ii][param2]/div/grid;
      if (y < 0) y = 0;


      for (int dx = 0; dx < grid; dx++) {
	for (int dy = 0; dy < grid; dy++) {
	  out[x*grid+dx][y*grid+dy]++;
	}
      }
    }
    return out;
  }

  /**
   * Highest cell count, ignoring a five-cell border on every side.
   */
  public int get2DMax(int[][] list) {
    int max = 0;
    int end = 5;
    for (int ii = end; ii < list.length-end; ii++) {
      for (int jj = end; jj < list[ii].length-end; jj++) {
	if (list[ii][jj] > max) { 
	  max = list[ii][jj];
	}
      }
    }
    return max;
  }

  /**
   * Linear search for an int array whose first two values equal those of x.
   */
  public boolean inList(Vector list, int[] x) {
    for (int ii = 0; ii < list.size(); ii++) {
      int[] x2 = (int[])list.elementAt(ii);
      if (x2[0] == x[0] && x2[1] == x[1]) {
	return true;
      }
    } 
    return false;
  }


  /**
   * Paints the frame, then, once data is loaded, the scaled image, title, axis labels, ticks,
   * visible regions for the current parameter pair and percent labels, in that order so regions
   * sit over the points.
   */
  public void paintComponent(Graphics graphics) {
    Graphics2D g = (Graphics2D)graphics;
    g.setColor(Color.white);
    g.fillRect(0,0,getWidth()-1,getHeight()-1);

    g.setColor(Color.black);
    g.drawRect(0,0,getWidth()-1,getHeight()-1);
    if (selected) g.drawRect(1,1,getWidth()-3,getHeight()-3);

    if (draw == false) return;

    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);


    //paint plot image
    w = getWidth()-axisBorder-frameBorder;
    h = getHeight()-axisBorder-frameBorder-title;
    // Maps the resX by resY image onto the w by h area; a 305 pixel area over a 300 pixel image
    // scales by about 1.017.
    AffineTransform af = AffineTransform.getScaleInstance(w/resX, h/resY);
    // vectorOutput draws the points straight into g instead of the image, placed at (25,20) and
    // then scaled like the image; the two are undone in reverse order.
    if (vectorOutput) {
      g.translate(axisBorder+frameBorder, frameBorder+title);
      g.scale(w/resX, h/resY);
      paintPlot(g);
      g.scale(resX/w, resY/h);
      g.translate(-(axisBorder+frameBorder), -(frameBorder+title));
    } else {
      g.drawImage(bi, new AffineTransformOp(af, g.getRenderingHints()), axisBorder+frameBorder, frameBorder+title);
    }



    //paint pane rect
    g.setColor(Color.black);
    g.draw(new Rectangle2D.Double(axisBorder+frameBorder-1, frameBorder+title, w, h));

    //write labels
    g.setFont(new Font("Serif", Font.BOLD, 13));
    FontMetrics f = g.getFontMetrics();
    String dispString = "";
    String procString = "";
    boolean fits = false;
    // Names are added while the list plus ", ..." fits the component width. A single name too wide
    // leaves the title empty, since "..." is added only for several datasets.
    for (int ii = 0; ii < fData.length; ii++) {
      fits = false;
      procString += fData[ii].name;
      if (ii != fData.length-1) procString += ", ";
      if (f.stringWidth(procString + ", ...") > getWidth()) break; //won't fit, so leave it
      fits = true;
      dispString = procString;
    }
    if (!fits && !(fData.length == 1)) dispString += "...";
    g.drawString(dispString, getWidth()/2-f.stringWidth(dispString)/2, f.getHeight());

    // Starts at 20 points and shrinks until a line is at most 20 pixels high.
    float imagefontsize = 20;
    Font pFont = new Font("Serif", Font.PLAIN, (int)imagefontsize);
    g.setFont(pFont.deriveFont(imagefontsize));
    f = g.getFontMetrics();
    while (f.getHeight() > 20) {
      imagefontsize = imagefontsize-1;
      f = g.getFontMetrics(pFont.deriveFont(imagefontsize));
    }
    g.setFont(pFont.deriveFont(imagefontsize));
    f = g.getFontMetrics();




    String xString = "";
    xString = params[0][param1].lname;
    g.drawString(xString, axisBorder+(int)(w/2)-f.stringWidth(xString)/2, axisBorder+(int)h + frameBorder+title);
    String yString = "";
    if (param2 != -1) {
      yString = params[0][param2].lname;
    } else {
      yString = "Percent Max";
    }
    // After a 270 degree rotation a point (a, b) lands at (b, -a), so the label runs upward, its
    // negative first coordinate measured from the bottom edge and its baseline at x = title.
    g.rotate(3*Math.PI/2);
    g.drawString(yString, -getHeight()+(axisBorder+2*frameBorder+(int)(h/2)-f.stringWidth(yString)/2), title);
    if (!vectorOutput) {
      g.rotate(-3*Math.PI/2);
    } else {
      g.rotate(0); //need to check how to rotate back for vector output
    }


    //write axis ticks
    if (log1) {
      int maxExponent = params[0][param1].amp1;
      double toPlotCoord = w/maxExponent/Math.log(10);
      for (int expCtr = 1; expCtr <= maxExponent; expCtr++) {
	double res = Math.pow(10, expCtr)/10;
	for (int digitCtr = 1; digitCtr <= 10; digitCtr++) {
	  g.draw(new Line2D.Double(axisBorder+frameBorder+Math.log(digitCtr*res)*toPlotCoord, frameBorder+h+title, axisBorder+frameBorder+Math.log(digitCtr*res)*toPlotCoord, frameBorder+h+title+frameBorder-1));
	}
      }
    } else {
      // Linear ticks split the axis into xTicks equal steps, both ends included.
      double toPlotCoord = w/xTicks;
      for (int tickCtr = 0; tickCtr <= xTicks; tickCtr++) {
	g.draw(new Line2D.Double(axisBorder+frameBorder+tickCtr*toPlotCoord, frameBorder+h+title, axisBorder+frameBorder+tickCtr*toPlotCoord, frameBorder+h+title+frameBorder-1));
      }
    }
    // The y ticks mirror the x ticks, measured upward from the bottom of the data area.
    if (log2) {
      int maxExponent = params[0][param2].amp1;
      double toPlotCoord = h/maxExponent/Math.log(10);   
      for (int expCtr = 1; expCtr <= maxExponent; expCtr++) {
	double res = Math.pow(10, expCtr)/10;
	for (int digitCtr = 1; digitCtr <= 10; digitCtr++) {
	  g.draw(new Line2D.Double(axisBorder, frameBorder+h+title-Math.log(digitCtr*res)*toPlotCoord, axisBorder+frameBorder-1, frameBorder+h+title-Math.log(digitCtr*res)*toPlotCoord));
	}
      }
    } else {
      double toPlotCoord = h/yTicks;
      for (int tickCtr = 0; tickCtr <= yTicks; tickCtr++) {
	g.draw(new Line2D.Double(axisBorder, frameBorder+h+title-tickCtr*toPlotCoord, axisBorder+frameBorder-1, frameBorder+h+title-tickCtr*toPlotCoord));
      }
    }
 
    //paint regions

    Stroke wide = g.getStroke();
      for (int k = 0; k < regions.size(); k++) { 
	double[] r = (double[])regions.elementAt(k);
	g.setColor(Color.green);
	// Only regions on this plot's parameter pair and not hidden by a negative type are drawn.
	if (r[1] != param1 || r[2] != param2) continue; 
	if (r[0] < 0) continue;
	if (regionEditing == k) g.setStroke(new BasicStroke(2f));
	else g.setStroke(wide);
	// The ellipse is built with its left end at the origin, moved to (r[3], r[4]+r[6]/2) and
	// rotated by r[7] about that end; r[5] is its length along the angle and r[6] its width. The
	// handles sit at both ends and both sides of the middle, matching getParamEdit codes 1 to 4.
	if ((int)r[0] == PlotPanel.ELLIPSE) {
	  Ellipse2D.Double temp = new Ellipse2D.Double(0,-r[6]/2,r[5],r[6]); //starting point y shifted for rotation
	  af = AffineTransform.getTranslateInstance(r[3],r[4]+r[6]/2);
	  af.rotate(r[7]);
	  Shape flexed = af.createTransformedShape(temp);
	  g.draw(flexed);
	  g.setColor(new Color(0,0,0,.1f));
	  g.fill(flexed);
	  if (regionEditing == k) {
	    g.setColor(new Color(0,0,0,.5f));
	    g.fill(af.createTransformedShape(new Rectangle2D.Double(-5, -5, 10, 10)));
	    g.fill(af.createTransformedShape(new Rectangle2D.Double(r[5]-5, -5, 10, 10)));
	    g.fill(af.createTransformedShape(new Rectangle2D.Double(r[5]/2-5, -r[6]/2-5, 10, 10)));
	    g.fill(af.createTransformedShape(new Rectangle2D.Double(r[5]/2-5, r[6]/2-5, 10, 10)));
	  }
	} else if ((int)r[0] == PlotPanel.RECT) {
	  Rectangle2D.Double rr = new Rectangle2D.Double(r[3], r[4], r[5], r[6]);
	  g.draw(rr);
	  g.setColor(new Color(0,0,0,.1f));
	  g.fill(rr);
	  if (regionEditing == k) {
	    g.setColor(new Color(0,0,0,.5f));
	    g.fill(new Rectangle2D.Double(r[3]-5, r[4]-5, 10, 10));
	    g.fill(new Rectangle2D.Double(r[3]-5, r[4]+r[6]-5, 10, 10));
	    g.fill(new Rectangle2D.Double(r[3]+r[5]-5, r[4]-5, 10, 10));
	    g.fill(new Rectangle2D.Double(r[3]+r[5]-5, r[4]+r[6]-5, 10, 10));
	  }
	} else if ((int)r[0] == PlotPanel.QUAD) {
	  // A quadrant draws full vertical and horizontal lines through its crossing point.
	  g.draw(new Line2D.Double(r[3], axisBorder, r[3], frameBorder+h+title));
	  g.draw(new Line2D.Double(axisBorder+frameBorder, r[4], axisBorder+frameBorder+w, r[4]));
	  if (regionEditing == k) {
	    g.setColor(new Color(0,0,0,.5f));
	    g.fill(new Rectangle2D.Double(r[3]-5, r[4]-5, 10, 10));
	  }
	} else if ((int)r[0] == PlotPanel.POLY) {
	  double lastx = 0;
	  double lasty = 0;
	  for (int m = 3; m < r.length; m++) {
	    double dx = r[m];
	    m++;
	    double dy = r[m];
	    // A (0,0) pair marks the trailing vertex not yet placed; the first vertex is drawn as a
	    // dot, and a segment is skipped when either coordinate of its new vertex is zero.
	    if (lastx == 0 && lasty == 0) { 
	      g.draw(new Line2D.Double(dx, dy, dx, dy));
	    } else if (dx != 0 && dy != 0) {
	      g.draw(new Line2D.Double(lastx, lasty, dx, dy));
	    }
	    lastx = dx;
	    lasty = dy;
	    if (regionEditing == k) {
	      g.setColor(new Color(0,0,0,.5f));
	      g.fill(new Rectangle2D.Double(dx-5, dy-5, 10, 10));
	    }
	    g.setColor(Color.green);
	  } 
	  //close the outline unless the polygon is still being drawn
	  if (regionEditing != k || pp.region == pp.NONE) {
	    g.draw(new Line2D.Double(r[r.length-2], r[r.length-1], r[3], r[4])); //autolink
	  }
	  int[] xsw = new int[(r.length-3)/2];
	  int[] ysw = new int[(r.length-3)/2];
	  int pCtr = 0;
	  //fill polygon
	  for (int m = 3; m < r.length; m++) {
	    xsw[pCtr] = (int)r[m];
	    m++;
	    ysw[pCtr] = (int)r[m];
	    pCtr++;
	  }
	  // A trailing (0,0) vertex is left out of the fill.
	  if (xsw[pCtr-1] == 0 && ysw[pCtr-1] == 0) {
	    pCtr--;
	  }
	  Polygon p = new Polygon(xsw, ysw, pCtr);
	  g.setColor(new Color(0,0,0,.1f));
	  g.fill(p);
	} else if ((int)r[0] == PlotPanel.RANGE) {
	  // Ranges within 36 degrees of horizontal, or any range in histogram mode, draw as a
	  // horizontal bar with end ticks reaching 7 pixels each side; others draw vertically.
	  double atan = Math.atan((r[6]-r[4])/(r[5]-r[3]));
	  if (!( (atan < 2*Math.PI*.1) && (atan > -2*Math.PI*.1) ) && !(mode == HIST) && !(mode == SM_HIST) ) { //vertical line
	    g.draw(new Line2D.Double(r[3], r[4], r[3], r[6]));
	    g.draw(new Line2D.Double(r[3]-5-2, r[4], r[3]+5+2, r[4]));
	    g.draw(new Line2D.Double(r[3]-5-2, r[6], r[3]+5+2, r[6]));
	    if (regionEditing == k) {
	      g.setColor(new Color(0,0,0,.5f));
	      g.fill(new Rectangle2D.Double(r[3]-5, r[4]-5, 10, 10));
	      g.fill(new Rectangle2D.Double(r[3]-5, r[6]-5, 10, 10));
	    }
	  } else { //horizontal line
	    g.draw(new Line2D.Double(r[3], r[4], r[5], r[4]));
	    g.draw(new Line2D.Double(r[3], r[4]-5-2, r[3], r[4]+5+2));
	    g.draw(new Line2D.Double(r[5], r[4]-5-2, r[5], r[4]+5+2));
	    if (regionEditing == k) {
	      g.setColor(new Color(0,0,0,.5f));
	      g.fill(new Rectangle2D.Double(r[3]-5, r[4]-5, 10, 10));
	      g.fill(new Rectangle2D.Double(r[5]-5, r[4]-5, 10, 10));
	    }
	  }
	}
	// Labels show only for a single dataset; each fraction, x, y triple is drawn over a 70 percent
	// opaque white box, and 0.256 prints as 25%.
	if (fData.length == 1 && k < percents.size()) {
	  double[] p = (double[])percents.elementAt(k);
	  //p format (1,freq,x,y) or (1,freq1,x1,y1,freq2,x2,y2,...)
	  if (p[0] == 1) {
	    for (int dx = 1; dx < p.length; dx++) {
	      g.setColor(new Color(1, 1, 1, .7f));
	      String pString = (int)(100*p[dx])+"%";
	      dx++;
	      g.setFont(new Font("SansSerif", 0, 13));
	      double tempx = p[dx]-g.getFontMetrics().stringWidth(pString)/2;
	      dx++;
	      double tempy = p[dx];
	      g.fill(new Rectangle2D.Double(tempx-2, tempy-g.getFontMetrics().getHeight()/1.5-1, g.getFontMetrics().stringWidth(pString)+4, g.getFontMetrics().getAscent()+2));
	      g.setColor(Color.black);
	      g.drawString(pString, (int)(tempx), (int)(tempy));
	    }
	  }
	}
      }
      g.setStroke(wide);
      


  }

  /**
   * Fixed size 330 by 345 for every layout query.
   */
  public Dimension getMinimumSize() {
    return getPreferredSize();
  }
  public Dimension getMaximumSize() {
    return getPreferredSize();
  }
  public Dimension getPreferredSize() {
    return new Dimension(330, 345);
  }

  /**
   * Decides whether this plot handles the event or passes it to pp: true while a tool is active,
   * over a region, for Alt or right button events, left of the y axis above frameBorder+h, or
   * below the x axis right of axisBorder+frameBorder. It also refreshes w and h.
   */
  public boolean mouseIn(MouseEvent e) {
    //while a region is being drawn, every event belongs to this plot
    w = getWidth()-axisBorder-frameBorder;
    h = getHeight()-axisBorder-frameBorder-title;

    if (pp.region != PlotPanel.NONE) {
      return true; //we're making a region
    } 

    if (regionHere(e) != -1) {
      return true;
    }
    
    if (e.isAltDown() || e.getButton() == e.BUTTON3) return true; //COMMAND-CLICK, POPUP

    //not drawing region, not right-click:
    else {
      if (e.getX() < axisBorder && e.getY() < frameBorder+h) return true;
      else if (e.getY() > frameBorder+h+title+frameBorder && e.getX() > axisBorder+frameBorder) return true; 
    } 

    return false;
  }

  public int regionHere(MouseEvent e) {
    //if this mouse event is over a region editor, return that region's index
    //else return -1
    for (int k = 0; k < regions.size(); k++) { 
      double[] r = (double[])regions.elementAt(k);
      if (r[1] != param1 || r[2] != param2) continue; 
      if ((int)r[0] == PlotPanel.RECT) {
	Rectangle2D.Double temp = new Rectangle2D.Double(r[3],r[4],r[5],r[6]);
	if (temp.contains(e.getX(), e.getY())) {
	  return k;
	}
      } else if ((int)r[0] == PlotPanel.ELLIPSE) {
	Ellipse2D.Double temp = new Ellipse2D.Double(0,-r[6]/2,r[5],r[6]); //starting point y shifted for rotation
	AffineTransform af = AffineTransform.getTranslateInstance(r[3],r[4]+r[6]/2);
	af.rotate(r[7]);
	Shape s = af.createTransformedShape(temp);
	if (s.contains(e.getX(), e.getY())) {
	  return k;
	}
      } else if ((int)r[0] == PlotPanel.RANGE) {
	Rectangle2D.Double temp2;
	double atan = Math.atan((r[6]-r[4])/(r[5]-r[3]));
	if ( (atan < 2*Math.PI*.1) && (atan > -2*Math.PI*.1) || mode == HIST || mode == SM_HIST) { //horizontal
	  temp2 = new Rectangle2D.Double(r[3],r[4]-5,r[5]-r[3],10);
	} else {
	  temp2 = new Rectangle2D.Double(r[3]-5,r[4],10,r[6]-r[4]);
	}
	if (temp2.contains(e.getX(), e.getY())) return k;
      } else if ((int)r[0] == PlotPanel.QUAD) {
	Rectangle2D.Double temp2 = new Rectangle2D.Double(r[3]-5,r[4]-5,10,10);
	if (temp2.contains(e.getX(), e.getY())) return k;
      } else if ((int)r[0] == PlotPanel.POLY) {
	int[] xs = new int[(r.length-3)/2]; 
	int[] ys = new int[(r.length-3)/2]; 
	int n = 0;
	for (int m = 3; m < r.length; m++) {
	  xs[n] = (int)r[m]; 
	  m++;
	  ys[n] = (int)r[m]; 
	  n++;
	}
	Polygon p = new Polygon(xs, ys, (r.length-3)/2);
	if (p.contains((double)e.getX(), (double)e.getY())) return k;
      }
    }	      
    return -1;
  }

  public void mouseClicked(MouseEvent e) {
    if (!mouseIn(e)) { //parent will take over
      regionEditing = -1;
      rStartX = -1;
      rStartY = -1;
      pp.region = pp.NONE;
      repaint();
      // Shifting by the plot's location turns the point into pp's coordinates before pp handles
      // it.
      e.translatePoint((int)getLocation().getX(), (int)getLocation().getY());
      pp.mouseClicked(e);
      return;
    }

    // With no tool active, a click selects the region under it, and a double click while a
    // non-quadrant region is selected opens a subplot of that region's events.
    if (pp.region == pp.NONE) {
      //check to see if they double clicked on a region editor
      int r;
      if ((r = regionHere(e)) != -1) {
	//they clicked in region r of this Plot, give it focus
	//1st param is drawn on x-axis
	regionEditing = r;
	grabFocus();
	repaint();
      }
      
      if (e.getClickCount() == 2 && regionEditing != -1 && (int)((double[])regions.elementAt(regionEditing))[0] != PlotPanel.QUAD)  { 
	//double click -- spawn new subplot of this regions data
	//get this plot's gate and add own data indices, plot mode, spawn a new plot using plot setPlot -- it will filter through one's own gate.
	Plot plot = new Plot(pp, facs);
	ToolTipManager.sharedInstance().registerComponent(plot); //without this call, tooltip will not work
	// The subplot inherits this plot's gates plus one for the chosen region, and facs.gate filters
	// the data through all of them before setPlot.
	plot.gates.addAll(gates);
	plot.gates.add(new Gate(dataIndices, regionEditing, (String)(facs.rNames.elementAt(regionEditing))));

	plot.setPlot(dataIndices, facs.gate(fData, plot.gates), param1, param2);

	 Insets insets = pp.getInsets();
	 Dimension size = plot.getPreferredSize();
	plot.setBounds(frameBorder+insets.left, frameBorder+insets.top,
		       size.width, size.height);

	// Index 0 puts the subplot in front of pp's other children, at its top-left corner.
	pp.add(plot, 0);

	pp.validate();
	pp.repaint();
      }
    }

    // AWT reports a double click as a click with count 1 and then one with count 2: the first
    // appends a vertex at the mouse, and the second removes the trailing (0,0) pair it added and
    // commits the polygon.
    if (pp.region == pp.POLY) {

      //double click -- close the poly2DRange
      if (e.getClickCount() == 2) {
	if (regionEditing != -1) {
	  double[] tmp = (double[])regions.elementAt(regionEditing);
	  // Dropping the last two values removes the trailing vertex that follows the mouse.
	  double[] tmpR = new double[tmp.length-2]; 
	  for (int s = 0; s < tmp.length-2; s++) {
	    tmpR [s] = tmp[s];
	  }
	  regions.setElementAt(tmpR, regionEditing);
	  // facs.regions gets the polygon only now; the local entry was appended at the first vertex,
	  // so the two lists line up again.
	  double[] t = unTranslate((double[])regions.elementAt(regionEditing));
	  facs.regions.add(t);
	  percents.add(generatePctLabel(regions, regionEditing));
	  facs.updatePlots(regionEditing, true);
	}

	rStartX = -1;
	rStartY = -1;
	regionEditing = -1;
	pp.region = pp.NONE;
	repaint();
	setCursor(null);
      } else {
	rStartX = e.getX();
	rStartY = e.getY();
	//the last vertex follows the mouse; a click fixes it and appends a new trailing vertex
	double[] temp = {PlotPanel.POLY, param1, param2, 0, 0}; 
	// Clicks at (50,60) and (80,90) turn the array into {POLY, p1, p2, 50, 60, 80, 90, 0, 0}; the
	// first click also registers the name G plus the index and a visible flag.
	if (regionEditing == -1) {
	  regionEditing = regions.size();
	  regions.add(temp);
	  facs.rNames.add("G"+regionEditing);
	  rDisplayed.add(new Boolean(true)); 
	} else temp = (double[])regions.elementAt(regionEditing);
	temp[temp.length-2] = e.getX();
	temp[temp.length-1] = e.getY();
	double[] tmp = new double[temp.length+2];
	for (int s = 0; s < temp.length; s++) {
	  tmp[s] = temp[s];
	}
	tmp[temp.length] = 0;
	tmp[temp.length+1] = 0; //autolink vertice
	regions.setElementAt(tmp, regionEditing);
	repaint();
      }
    }

    // Clicks left of the y axis open the y menu, where Y:-1 switches to a histogram; the current
    // choice is marked with >.
    if (e.getX() < axisBorder && e.getY() < frameBorder+h+title) { //w/in yaxis range
      if (draw == false) return;
      JPopupMenu pop = new JPopupMenu();
      String tempstr = "Histogram";
      if (param2 == -1) { tempstr = ">" + tempstr; }
      JMenuItem l = new JMenuItem(tempstr);
      l.addActionListener(this);
      l.setActionCommand("Y:-1");
	pop.add(l);
      JMenuItem i[] = new JMenuItem[params[0].length];
      for (int k = 0; k < params[0].length; k++) { 
	String lname = params[0][k].lname;
	if (k == param2) { lname = ">" + lname; }
	i[k] = new JMenuItem(lname);
	i[k].addActionListener(this);
	i[k].setActionCommand("Y:"+k);
	pop.add(i[k]);
      }
      pop.show(this, e.getX(), e.getY());
    } else if (e.getY() > frameBorder+h+title+frameBorder && e.getX() > axisBorder+frameBorder) { //below the plot, x axis menu
      if (draw == false) return;
      JPopupMenu pop = new JPopupMenu();
      JMenuItem i[] = new JMenuItem[params[0].length];
      for (int k = 0; k < params[0].length; k++) {
	  String lname = params[0][k].lname;
	  if (k == param1) { lname = ">" + lname; }
	  i[k] = new JMenuItem(lname);
	  i[k].addActionListener(this);
	  i[k].setActionCommand("X:"+k);
	  pop.add(i[k]);
      }
      pop.show(this, e.getX(), e.getY());
    } 
    else if (e.isAltDown() || e.getButton() == e.BUTTON3) {
      //pops up control panel for this plot:
      JPopupMenu pop = new JPopupMenu();
      
      JMenuItem next = new JMenuItem("Choose Data...");
      next.setActionCommand("data");
      next.addActionListener(this);
      pop.add(next);
      
      JMenuItem export = new JMenuItem("Export Dots...");
      export.setActionCommand("exp");
      export.addActionListener(this);
      if (draw == false) export.setEnabled(false);
      pop.add(export);

      JMenuItem gates = new JMenuItem("Show/Hide Gates...");
      gates.setActionCommand("gates");
      gates.addActionListener(this);
      if (draw == false) gates.setEnabled(false);
      pop.add(gates);

      pop.addSeparator();

      if (draw == true) {
	if (param2 == -1) {
	  pop.add(cbSmooth);
	  pop.add(cb2Max);
	} else {
	  pop.add(rbDot);
	  pop.add(rbDensity);
	  pop.add(rbContour);
	  // Density and contour are disabled with several datasets, as paintPlot draws only the first
	  // in those modes.
	  if (fData.length != 1) { rbDensity.setEnabled(false); rbContour.setEnabled(false); }
	  else { rbDensity.setEnabled(true); rbContour.setEnabled(true); }


	  pop.add(new JSeparator());
	  pop.add(cbOutliers);

	}
      }
      pop.show(this, e.getX(), e.getY());	

    }

    repaint();
  }

  /**
   * Dispatches on action commands from the popup menus: X: and Y: prefixes carry a parameter
   * index, the others name a mode, dialog or export.
   */
  public void actionPerformed(ActionEvent e) {
      if (e.getActionCommand().startsWith("X:")) {
	  setParams(Integer.parseInt(e.getActionCommand().substring(2)), param2, mode);
      }	else if (e.getActionCommand().startsWith("Y:")) {
	  int newp = Integer.parseInt(e.getActionCommand().substring(2));
	  // Y:-1 restores the last histogram style, any other index the last 2D style.
	  if (newp == -1) { mode = old1D; } else { mode = old2D; }
	  setParams(param1, newp, mode);
      } else if (e.getActionCommand().equals("density")) {
	  cbOutliers.setEnabled(false);
	  setParams(param1, param2, DENSITY);
	  // setParams has already stored the new mode, so old2D records it for later axis changes.
	  old2D = mode;
      } else if (e.getActionCommand().equals("dot")) {
	  cbOutliers.setEnabled(false);
	  setParams(param1, param2, DOTPLOT);
	  old2D = mode;
      } else if (e.getActionCommand().equals("contour")) {
	  cbOutliers.setEnabled(true);
	  setParams(param1, param2, CONTOUR);
	  old2D = mode;
      } else if (e.getActionCommand().equals("data")) {
	  FACSData[] old;
	  if (fData == null) { old = new FACSData[0]; }
	  else { old = fData; }

	  // One gate per region is offered to the dialog, with data indices taken from this plot's
	  // gate on that region, or empty.
	  Vector gates = new Vector();
	  for (int k = 0; k < regions.size(); k++) {
	    int[] indices = new int[0];
	    for (int l = 0; l < this.gates.size(); l++) {
	      if (((Gate)this.gates.elementAt(l)).region == k) { indices = ((Gate)this.gates.elementAt(l)).dataIndices; break; }
	    }
	    gates.add(new Gate(indices, k, (String)(facs.rNames.elementAt(k))));
	  }

	  DataDialog dialog = new DataDialog(facs, this, old, facs.data, gates);
	  // Only an accepted dialog with at least one dataset changes the plot.
	  if (dialog.okay == true && dialog.added.size() > 0) {
	      int[] newp = FACSManip.makeArray(dialog.added);
	      setPlot(newp, facs.gate(facs.getFDatas(newp), dialog.gates), param1, param2);
	      this.gates = dialog.gates;

	      int pIndex = -1;
	      for (int ctr2 = 0; ctr2 < pp.getKeys().size(); ctr2++) {
		  if ( ((PlotKey)pp.getKeys().elementAt(ctr2)).plot == this ) { pIndex = ctr2; break; }
	      }	      

	      // A key is created only when several datasets are shown and none exists yet; an existing
	      // key gets fresh names and colors.
	      if ( !(dialog.added.size() > 1) && pIndex == -1) return;

	      if (pIndex == -1) {
		  Hashtable tempht = new Hashtable();
		  Vector tempv = new Vector();
		  for (int k = 0; k < fData.length; k++) { tempht.put(fData[k].name, this.colors[k]); tempv.add(fData[k].name); }
		  PlotKey key = new PlotKey(pp, tempv, tempht, this);
		  Insets insets = pp.getInsets();
		  Dimension size = key.getPreferredSize();
		  // The new key sits to the right of this plot, aligned with its top.
		  key.setBounds(frameBorder+insets.left+this.getX()+this.getWidth(), insets.top+this.getY(),
				size.width, size.height);

		  pp.add(key, 0);
		  key.repaint();
	      } else {
		  PlotKey key = (PlotKey)pp.getKeys().elementAt(pIndex);
		  Hashtable tempht = new Hashtable();
		  Vector tempv = new Vector();
		  for (int k = 0; k < fData.length; k++) { tempht.put(fData[k].name, this.colors[k]); tempv.add(fData[k].name); }
		  key.colors = tempht;
		  key.dnames = tempv;
		  key.repaint();
	      }
	  }
      } else if (e.getActionCommand().equals("gates")) { //regions dialog
	  //Pop up a regions dialog for this plot.
	  RegionsDialog dialog = new RegionsDialog(facs, true, regions, facs.rNames, rDisplayed, fData[0].params);
	  // On OK the dialog's visibility list and names replace the current ones; setVisibilities
	  // then reapplies the signs either way.
	  if (dialog.okay == true) { rDisplayed = dialog.rDisplayed; 
	    facs.rNames = dialog.rNames;
	  }
	  setVisibilities();
      } else if (e.getActionCommand().equals("exp")) { 
	  File relFile = eSave();
	  if (relFile != null) {
	      // The old file is deleted first because RandomAccessFile in rw mode writes over existing
	      // bytes without shortening the file.
	      if (relFile.exists()) relFile.delete();
	  } else { return; }

	  try {
	      RandomAccessFile out = new RandomAccessFile(relFile, "rw");
	      // Each event of the first dataset becomes one line of integer values, one per parameter,
	      // each followed by a tab.
	      for (int k = 0; k < data[0].length; k++) {
		  String line = "";
		  for (int c = 0; c < params[0].length; c++) {
		      line = line + data[0][k][c];
		      line += "\t";
		  }
		  out.writeBytes(line+"\n");
	      }
	      out.close();
	  } catch (IOException x) { JOptionPane.showMessageDialog(facs, "I/O Error:\n"+x.toString(), "Error", JOptionPane.ERROR_MESSAGE); }
      }
  }

    /**
     * Returns the chosen file, or null when the first dialog is cancelled or an overwrite is
     * refused and the reopened dialog is cancelled; a name without a dot gets .txt appended.
     */
    public File eSave() {
	//get filename; prompts for overwrite if exists
	File relFile = null;
	boolean success = true;
	
	if (facs.fc == null) facs.fc = new JFileChooser();
	facs.fc.setFileFilter(new FFileFilter("Text file", "txt"));
	int r = facs.fc.showSaveDialog(this);
	if (r == JFileChooser.APPROVE_OPTION) {
	    relFile = facs.fc.getSelectedFile();
	    if (facs.fc.getSelectedFile().getName().indexOf(".") == -1) 
		facs.fc.setSelectedFile(new File(facs.fc.getSelectedFile().getParent(), facs.fc.getSelectedFile().getName() + ".txt"));
	    boolean done = false;
	    // Repeats until the chosen file is new or overwrite is confirmed; refusing reopens the
	    // save dialog.
	    while (done == false) {
		if (facs.fc.getSelectedFile().exists()) {
		    int result = JOptionPane.showConfirmDialog(facs, "File already exists.\nOverwrite data?", "Overwrite", JOptionPane.YES_NO_OPTION);
		    if (result == JOptionPane.YES_OPTION) { done = true; relFile = facs.fc.getSelectedFile(); }
		    else { int rr = facs.fc.showSaveDialog(facs); if (rr == facs.fc.CANCEL_OPTION) { done = true; success = false; } }
		} else { done = true; relFile = facs.fc.getSelectedFile(); }
	    }
	}
	if (success) return relFile;
	else return null;
    }
    

  /**
   * Rewrites the sign of each region's type from rDisplayed, negative meaning hidden, changing the
   * arrays in place.
   */
  public void setVisibilities() {
    for (int k = 0; k < regions.size(); k++) {
      double[] prev = (double[])regions.elementAt(k);
      prev[0] = Math.abs(prev[0]);
      if (!((Boolean)rDisplayed.elementAt(k)).booleanValue()) prev[0] = -prev[0];
      regions.setElementAt(prev, k);      
    }
    repaint();
  }

  public void mouseEntered(MouseEvent e) {
    // Entries outside the active areas go to pp in its coordinates.
    if (!mouseIn(e)) {
      e.translatePoint((int)getLocation().getX(), (int)getLocation().getY());
      pp.mouseEntered(e);
      return;
    } 
  } 
  public void mouseExited(MouseEvent e) {
    //a quad preview that leaves the plot is discarded

    if (!mouseIn(e)) {
      e.translatePoint((int)getLocation().getX(), (int)getLocation().getY());
      pp.mouseExited(e);
      return;
    } else {
      // mouseIn is true whenever a tool is active, so leaving the plot with the quadrant tool
      // reaches this branch.
      if (pp.region == pp.QUAD) {
	if (regionEditing != -1) { //kill it, with the name and visibility mouseMoved gave it
	  regions.removeElementAt(regionEditing);
	  rDisplayed.removeElementAt(regionEditing);
	  facs.rNames.removeElementAt(regionEditing);
	  regionEditing = -1;
	}
	repaint();
      }
    }
   
  }

  public void mousePressed(MouseEvent e) {
    // Events go to pp only when outside the active areas and no region is selected, so a drag on a
    // selected region's handle stays here.
    if (!mouseIn(e) && regionEditing == -1) {
      e.translatePoint((int)getLocation().getX(), (int)getLocation().getY());
      pp.mousePressed(e);
      return;
    } 

    if (draw == false) return;

    if (pp.region != pp.NONE) { //start a new region
      // New regions start only inside the data area.
      if ((e.getX()<=axisBorder+frameBorder+w) && (e.getX()>axisBorder+frameBorder) && (e.getY() > frameBorder+title) && (e.getY() < frameBorder+title+h)) {
	// In histogram modes only ranges start here, and polygons never do, since their vertices come
	// from clicks.
	if (mode == HIST || mode == SM_HIST || pp.region == pp.POLY) { //making vert range
	  if (pp.region == pp.RANGE) {
	    rStartX = e.getX();
	    rStartY = e.getY();
	    // A new region goes to regions, facs.rNames and rDisplayed together; facs.regions gets it
	    // only on release.
	    regionEditing = regions.size();
	    double[] t = {PlotPanel.RANGE, param1, param2, rStartX, rStartY, rStartX, rStartY};
	    regions.add(t);
	    facs.rNames.add("G"+regionEditing);
	    rDisplayed.add(new Boolean(true)); 
	  }
	} else {
	  rStartX = e.getX();
	  rStartY = e.getY();
	  if (pp.region == pp.ELLIPSE) {
	    regionEditing = regions.size();
	    double[] t = {PlotPanel.ELLIPSE, param1, param2, rStartX, rStartY, 0, 0, 0};
	    regions.add(t);
	    facs.rNames.add("G"+regionEditing);
	    rDisplayed.add(new Boolean(true)); 
	  } else if (pp.region == pp.RECT) {
	    regionEditing = regions.size();
	    double[] t = {PlotPanel.RECT, param1, param2, rStartX, rStartY, 0, 0};
	    regions.add(t);
	    facs.rNames.add("G"+regionEditing);
	    rDisplayed.add(new Boolean(true)); 
	  } else if (pp.region == pp.RANGE) {
	    regionEditing = regions.size();
	    double[] t = {PlotPanel.RANGE, param1, param2, rStartX, rStartY, rStartX, rStartY};
	    regions.add(t);
	    facs.rNames.add("G"+regionEditing);
	    rDisplayed.add(new Boolean(true)); 
	  }
	} 
	repaint();
      }
    } else if (regionEditing != -1) {
      //did we hit the region, and if so, which part of it?
      int type = getParamEdit(e, regionEditing);
      // Pressing off the selected region's handles and body deselects it; otherwise the handle and
      // start point drive the following drags.
      if (type == -1) {
	regionEditing = -1;
	repaint();
      } else {
       paramEdit = type;
	rStartX = e.getX();
	rStartY = e.getY();
      }
    }
  }

  public int getParamEdit(MouseEvent e, int k) {
    //determine which handle of regions k (the region's index) has been clicked on; if none have been, return -1
    double[] r = (double[])regions.elementAt(k);
    // Handles are 10 pixel squares centered on the points; corners are tested before the body, so
    // a press near a corner resizes rather than moves.
    if ((int)r[0] == PlotPanel.RECT) {
      //1 top left, 2 bottom left, 3 top right, 4 bottom right, 0 inside
      if (new Rectangle2D.Double(r[3]-5,r[4]-5,10,10).contains(e.getX(), e.getY())) return 1;
      else if (new Rectangle2D.Double(r[3]-5,r[4]+r[6]-5,10,10).contains(e.getX(), e.getY())) return 2;
      else if (new Rectangle2D.Double(r[3]+r[5]-5,r[4]-5,10,10).contains(e.getX(), e.getY())) return 3;
      else if (new Rectangle2D.Double(r[3]+r[5]-5,r[4]+r[6]-5,10,10).contains(e.getX(), e.getY())) return 4;
      else if (new Rectangle2D.Double(r[3],r[4],r[5],r[6]).contains(e.getX(), e.getY())) return 0;
      return -1;
    } else if ((int)r[0] == PlotPanel.ELLIPSE) {
      //set up transform, then query
      AffineTransform af = AffineTransform.getTranslateInstance(r[3],r[4]+r[6]/2);
      // Handle boxes are built in the ellipse's unrotated frame and transformed like the drawn
      // shape, so they follow its rotation.
      af.rotate(r[7]);
      Shape temp = af.createTransformedShape(new Rectangle2D.Double(-5, -5, 10, 10));
      if (temp.contains(e.getX(), e.getY())) return 1;
      else { temp = af.createTransformedShape(new Rectangle2D.Double(r[5]-5, -5, 10, 10)); 
      if (temp.contains(e.getX(), e.getY())) return 2; }
      temp = af.createTransformedShape(new Rectangle2D.Double(r[5]/2-5, -r[6]/2-5, 10, 10));
      if (temp.contains(e.getX(), e.getY())) return 3; 
      temp = af.createTransformedShape(new Rectangle2D.Double(r[5]/2-5, r[6]/2-5, 10, 10));
      if (temp.contains(e.getX(), e.getY())) return 4; 
      temp = af.createTransformedShape((new Ellipse2D.Double(0,-r[6]/2,r[5],r[6])));
      if (temp.contains(e.getX(), e.getY())) return 0;
      return -1;
    } else if ((int)r[0] == PlotPanel.POLY) {
      // Polygon vertices return their 1-based position, so vertex k lives at r[2k+1] and r[2k+2].
      int ctr = 0;
      for (int m = 3; m < r.length; m++) {
	ctr++;
	int x = (int)r[m];
	m++;
	int y = (int)r[m];
	if (new Rectangle2D.Double(x-5,y-5,10,10).contains(e.getX(), e.getY())) return ctr;
      }

      int[] xs = new int[(r.length-3)/2]; 
      int[] ys = new int[(r.length-3)/2];
      int n = 0;
      for (int m = 3; m < r.length; m++) {
	xs[n] = (int)r[m];
	m++;
	ys[n] = (int)r[m];
	n++;
      }
      Polygon p = new Polygon(xs, ys, (r.length-3)/2);
      if (p.contains((double)e.getX(), (double)e.getY())) return 0;
      return -1;

    } else if ((int)r[0] == PlotPanel.QUAD) { //quad has 1 corner
      if (new Rectangle2D.Double(r[3]-5,r[4]-5,10,10).contains(e.getX(), e.getY())) return 0;
      return -1;
    } else if ((int)r[0] == PlotPanel.RANGE) {
      // Ranges offer both ends and a 10 pixel band along the line for moving; histogram modes
      // always use the horizontal layout.
      double atan = Math.atan((r[6]-r[4])/(r[5]-r[3]));
      if ( (atan < 2*Math.PI*.1) && (atan > -2*Math.PI*.1) || mode == HIST || mode == SM_HIST) { //horizontal
	if (new Rectangle2D.Double(r[3]-5,r[4]-5,10,10).contains(e.getX(), e.getY())) return 1;
	else if (new Rectangle2D.Double(r[5]-5,r[4]-5,10,10).contains(e.getX(), e.getY())) return 2; 
	else if (new Rectangle2D.Double(r[3],r[4]-5,r[5]-r[3],10).contains(e.getX(), e.getY())) return 0; 
      } else {
	if (new Rectangle2D.Double(r[3]-5,r[4]-5,10,10).contains(e.getX(), e.getY())) return 1;
	else if (new Rectangle2D.Double(r[3]-5,r[6]-5,10,10).contains(e.getX(), e.getY())) return 2; 
	else if (new Rectangle2D.Double(r[3]-5,r[4],10,r[6]-r[4]).contains(e.getX(), e.getY())) return 0; 
      }
    }
    return -1;
  }

  /**
   * Ordinary regions give {1, fraction, x, y}, the fraction being the first dataset's gated event
   * count over all its events, so 250 of 1000 gives 0.25. Quadrants give 1 followed by four
   * fraction, x, y triples from facs.gateQuads, one per quadrant.
   */
  public double[] generatePctLabel(Vector regions, int k) {
	if ((int)((double[])regions.elementAt(k))[0] != PlotPanel.QUAD) {

	    Vector tempv = new Vector();
	    int[] indices = new int[1];
	    indices[0] = fData[0].index;
	    // A one-gate vector filters only the first dataset through region k.
	    tempv.add(new Gate(indices, k, ""));
	    FACSData[] tempf = new FACSData[1];
	    tempf[0] = fData[0];
	    double pct = (double)facs.gate(tempf, tempv)[0].data.length/fData[0].data.length;
	    double[] p = {1, pct, getCtr((double[])regions.elementAt(k), 0)[0], getCtr((double[])regions.elementAt(k), 0)[1], };
	    return p;
	} else {

	    double[] q1p = {facs.gateQuads(k, 1, fData[0]), getCtr((double[])regions.elementAt(k), 1)[0], getCtr((double[])regions.elementAt(k), 1)[1]};
	    double[] q2p = {facs.gateQuads(k, 2, fData[0]), getCtr((double[])regions.elementAt(k), 2)[0], getCtr((double[])regions.elementAt(k), 2)[1]};
	    double[] q3p = {facs.gateQuads(k, 3, fData[0]), getCtr((double[])regions.elementAt(k), 3)[0], getCtr((double[])regions.elementAt(k), 3)[1]};
	    double[] q4p = {facs.gateQuads(k, 4, fData[0]), getCtr((double[])regions.elementAt(k), 4)[0], getCtr((double[])regions.elementAt(k), 4)[1]};

	    double[] qps = new double[1+3*4];
	    qps[0] = 1;
	    qps[1] = q1p[0];
	    qps[2] = q1p[1];
	    qps[3] = q1p[2];
	    qps[4] = q2p[0];
	    qps[5] = q2p[1];
	    qps[6] = q2p[2];
	    qps[7] = q3p[0];
	    qps[8] = q3p[1];
	    qps[9] = q3p[2];
	    qps[10] = q4p[0];
	    qps[11] = q4p[1];
	    qps[12] = q4p[2];

	    return qps;
	}
  }
  /**
   * Commits the region being drawn or edited: the pixel shape goes through unTranslate into
   * facs.regions, its percent label is rebuilt and the plots are told through updatePlots.
   * Polygons are committed by the double click in mouseClicked instead.
   */
  public void mouseReleased(MouseEvent e) {
    if (!mouseIn(e) && regionEditing == -1) {
      e.translatePoint((int)getLocation().getX(), (int)getLocation().getY());
      pp.mouseReleased(e);
      return;
    } 

    if (draw == false) return;

    if (pp.region != pp.NONE) {
      if (pp.region != pp.POLY) {
	rStartX = -1;
	rStartY = -1;
	//create a new region -- this determines parameters, assigns region to Frame's control panel, updates all plots
	if (regionEditing != -1) {
	  double[] t = unTranslate((double[])regions.elementAt(regionEditing));
	  facs.regions.add(t);

	    percents.add(generatePctLabel(regions, regionEditing));

	  facs.updatePlots(regionEditing, true); //update the plots with regions index regionEditing
	} 
	regionEditing = -1;
	pp.region = pp.NONE;
	repaint();
	setCursor(null);

      } 
    } else if (regionEditing != -1) { 
      //need to draw update
      double[] t = unTranslate((double[])regions.elementAt(regionEditing));
      facs.regions.setElementAt(t, regionEditing);

	  percents.setElementAt(generatePctLabel(regions, regionEditing), regionEditing);


      facs.updatePlots(regionEditing, true); //update the plots with regions index regionEditing
    }
  }
  /**
   * While a tool is active and a press recorded a start point, the drag shapes the new region;
   * otherwise it moves the selected handle by the mouse movement since rStartX, rStartY.
   */
  public void mouseDragged(MouseEvent e) {
    if (!mouseIn(e) && regionEditing == -1) {
      e.translatePoint((int)getLocation().getX(), (int)getLocation().getY());
      pp.mouseDragged(e);
      return;
    } 

    // Focus lets the delete binding act on the region being dragged.
    grabFocus();

    if (draw == false) return;
    
    if (pp.region != pp.NONE && rStartX != -1 && rStartY != -1) {
      //draw a new range
      if (mode == HIST || mode == SM_HIST) { //making vert range
	if (pp.region == pp.RANGE) { //make a new range
	  double[] r = (double[])regions.elementAt(regionEditing);
	  r[5] = e.getX(); //don't constrain range; faster computing&drawing
	  r[6] = e.getY();

	  //check for swap
	  double atan = Math.atan((r[6]-r[4])/(r[5]-r[3]));
	  boolean horizontal = ( (atan < 2*Math.PI*.1) && (atan > -2*Math.PI*.1) || mode == HIST || mode == SM_HIST);
	  // Ends are swapped so r[3] stays left of r[5] on horizontal ranges and r[4] above r[6] on
	  // vertical ones.
	  if (horizontal && r[5] < r[3] || !horizontal && r[6] < r[4]) {
	    double t = r[5];
	    double u = r[6];
	    r[5] = r[3];
	    r[6] = r[4];
	    r[3] = t;
	    r[4] = u;
	  }

	  regions.setElementAt(r, regionEditing);
	  repaint();
	}
      }
      else {
	if (pp.region == pp.ELLIPSE) { //make a new ellipse
	  double[] r = (double[])regions.elementAt(regionEditing);
	  // A drag from (100,100) to (140,130) gives length 50, width 25, top 87.5 so the pivot stays
	  // at the press point, and angle atan2(30,40), about 0.64 radians.
	  r[5] = Point2D.distance(rStartX, rStartY, e.getX(), e.getY());
	  r[6] = r[5]/2;
	  r[4] = rStartY-r[6]/2;
	  r[7] = Math.atan2(e.getY()-rStartY, e.getX()-rStartX);
	  regions.setElementAt(r, regionEditing);
	} else if (pp.region == pp.RECT) { //resize the regionEditor
	  // The press point stays the top-left corner, so dragging up or left gives zero size.
	  double[] r = (double[])regions.elementAt(regionEditing);
	  r[5] = Math.max(e.getX()-rStartX, 0); //don't allow negative
	  r[6] = Math.max(e.getY()-rStartY, 0);
	  regions.setElementAt(r, regionEditing);
	} else if (pp.region == pp.RANGE) { //make a new range
	  double[] r = (double[])regions.elementAt(regionEditing);
	  r[5] = e.getX(); //don't constrain range; faster computing&drawing
	  r[6] = e.getY();
	  regions.setElementAt(r, regionEditing);
	}
	repaint(); 
      }
    } else if (regionEditing != -1) {
      double[] r = (double[])regions.elementAt(regionEditing);

	if ((int)r[0] == PlotPanel.RECT) {
	    // Each corner moves its two edges by the mouse movement and leaves the opposite corner
	    // fixed; the start point is reset so the next event adds only new movement.
	    if (paramEdit == 0) { //move
		int mx = e.getX()-rStartX;
		int my = e.getY()-rStartY;
		r[3] += mx;
		r[4] += my;
		rStartX = e.getX();
		rStartY = e.getY();
		regions.setElementAt(r, regionEditing);
		repaint();
	    } else if (paramEdit == 1) { //corner top-left
		int mx = e.getX()-rStartX;
		int my = e.getY()-rStartY;
		r[3] += mx;
		r[4] += my;
		r[5] -= mx;
		r[6] -= my;
		rStartX = e.getX();
		rStartY = e.getY();
		regions.setElementAt(r, regionEditing);
		repaint();
	    } else if (paramEdit == 2) { //corner bot-left
		int mx = e.getX()-rStartX;
		int my = e.getY()-rStartY;
		r[3] += mx;
		r[5] -= mx;
		r[6] += my;
		rStartX = e.getX();
		rStartY = e.getY();
		regions.setElementAt(r, regionEditing);
		repaint();
	    } else if (paramEdit == 3) { //corner top-right
		int mx = e.getX()-rStartX;
		int my = e.getY()-rStartY;
		r[4] += my;
		r[5] += mx;
		r[6] -= my;
		rStartX = e.getX();
		rStartY = e.getY();
		regions.setElementAt(r, regionEditing);
		repaint();
	    } else if (paramEdit == 4) { //corner bot-right
		int mx = e.getX()-rStartX;
		int my = e.getY()-rStartY;
		r[5] += mx;
		r[6] += my;
		rStartX = e.getX();
		rStartY = e.getY();
		regions.setElementAt(r, regionEditing);
		repaint();
	    }			
	} else if ((int)r[0] == PlotPanel.ELLIPSE) {
	if (paramEdit == 0) { //movecir;
	  int mx = e.getX()-rStartX;
	  int my = e.getY()-rStartY;
	  r[3] += mx;
	  r[4] += my;
	  rStartX = e.getX();
	  rStartY = e.getY();
	  regions.setElementAt(r, regionEditing);
	  repaint();
	} else if (paramEdit == 1) { //radius
	  // Handle 1 is the pivot end: the far end (ox, oy) is found first, the pivot moves with the
	  // mouse, and length and angle are recomputed so the far end stays put.
	  double ox = r[3]+r[5]*Math.cos(r[7]);
	  double oy = r[4]+r[6]/2+r[5]*Math.sin(r[7]);
	  r[3] += e.getX()-rStartX;
	  r[4] += e.getY()-rStartY;
	  r[5] = Point2D.distance(r[3], r[4]+r[6]/2, ox, oy);
	  r[7] = Math.atan2(oy-(r[4]+r[6]/2), ox-r[3]);
	  rStartX = e.getX();
	  rStartY = e.getY();
	  regions.setElementAt(r, regionEditing);
	  repaint();
	} else if (paramEdit == 2) { //size ecc
	  // Handle 2 puts the far end at the mouse and keeps the pivot.
	  r[5] = Point2D.distance(r[3], r[4]+r[6]/2, e.getX(), e.getY());
	  r[7] = Math.atan2(e.getY()-(r[4]+r[6]/2), e.getX()-r[3]);
	  regions.setElementAt(r, regionEditing);
	  repaint();
	} else if (paramEdit == 3) { //range top
	  // Handles 3 and 4 change the width. Only the difference of the two transformed points is
	  // used, so the translation cancels and the rotation by -r[7] gives the movement along the
	  // ellipse's own axes; r[4] moves by half the change so r[4]+r[6]/2 stays put.
	  AffineTransform af = AffineTransform.getTranslateInstance(-r[3],-r[4]-r[6]/2);
	  af.rotate(-r[7]);
	  Point2D start = af.transform(new Point2D.Double(rStartX, rStartY), null);
	  Point2D stop = af.transform(new Point2D.Double(e.getX(), e.getY()), null);
	  double diff = (stop.getY()-start.getY())*2;
	  r[6] -= diff;
	  r[4] += diff/2;
	  rStartX = e.getX();
	  rStartY = e.getY();
	  regions.setElementAt(r, regionEditing);
	  repaint();
	} else if (paramEdit == 4) { //range bot
	  AffineTransform af = AffineTransform.getTranslateInstance(-r[3],-r[4]-r[6]/2);
	  af.rotate(-r[7]);
	  Point2D start = af.transform(new Point2D.Double(rStartX, rStartY), null);
	  Point2D stop = af.transform(new Point2D.Double(e.getX(), e.getY()), null);
	  double diff = (-stop.getY()+start.getY())*2;
	  r[6] -= diff;
	  r[4] += diff/2;
	  rStartX = e.getX();
	  rStartY = e.getY();
	  regions.setElementAt(r, regionEditing);
	  repaint();
	} 
      } else if ((int)r[0] == PlotPanel.POLY) { 
	//param edit corresponds to the point (1,2,...) being dragged, or the whole shape (0)
	if (paramEdit > 0) {
	  
	  // Vertex paramEdit sits at r[2*(paramEdit-1)+3]; vertex 2 is r[5], r[6].
	  r[2*(paramEdit-1)+3] = e.getX();
	  r[2*(paramEdit-1)+4] = e.getY();
	  regions.setElementAt(r, regionEditing);
	  repaint();
	} else if (paramEdit == 0) {
	  int mx = e.getX()-rStartX;
	  int my = e.getY()-rStartY;
	  for (int m = 3; m < r.length; m++) {
	    r[m] += mx;
	    m++;
	    r[m] += my;
	  }
	  rStartX = e.getX();
	  rStartY = e.getY();
	  regions.setElementAt(r, regionEditing);
	  repaint();
	}
      } else if ((int)r[0] == PlotPanel.RANGE) {  
	if (paramEdit == 0) { //we're moving the 2D range
	  int mx = e.getX()-rStartX;
	  int my = e.getY()-rStartY;
	  r[3] += mx;
	  r[4] += my;
	  r[5] += mx;
	  r[6] += my;
	  rStartX = e.getX();
	  rStartY = e.getY();
	  regions.setElementAt(r, regionEditing);
	  repaint();
	} else if (paramEdit == 1) {
	  // An end moves only along the range's axis; if it passes the other end the ends swap and
	  // paramEdit switches so the drag keeps following the same point.
	  double atan = Math.atan((r[6]-r[4])/(r[5]-r[3]));
	  boolean horizontal = ( (atan < 2*Math.PI*.1) && (atan > -2*Math.PI*.1) || mode == HIST || mode == SM_HIST);
	  
	  if (horizontal) r[3] = e.getX();
	  else r[4] = e.getY();

	  //check for swap
	  atan = Math.atan((r[6]-r[4])/(r[5]-r[3]));
	  horizontal = ( (atan < 2*Math.PI*.1) && (atan > -2*Math.PI*.1) || mode == HIST || mode == SM_HIST);
	  if (horizontal && r[5] < r[3] || !horizontal && r[6] < r[4]) {
	    double t = r[5];
	    double u = r[6];
	    r[5] = r[3];
	    r[6] = r[4];
	    r[3] = t;
	    r[4] = u;
	    paramEdit = 2;
	  }
	  
	  regions.setElementAt(r, regionEditing);
	  repaint();    
	} else if (paramEdit == 2) {
	  r[5] = e.getX();
	  r[6] = e.getY();

	  //check for swap
	  double atan = Math.atan((r[6]-r[4])/(r[5]-r[3]));
	  boolean horizontal = ( (atan < 2*Math.PI*.1) && (atan > -2*Math.PI*.1) || mode == HIST || mode == SM_HIST);
	  if (horizontal && r[5] < r[3] || !horizontal && r[6] < r[4]) {
	    double t = r[5];
	    double u = r[6];
	    r[5] = r[3];
	    r[6] = r[4];
	    r[3] = t;
	    r[4] = u;
	    paramEdit = 1;
	  }
	  
	  regions.setElementAt(r, regionEditing);
	  repaint();    
	}
      } else if ((int)r[0] == PlotPanel.QUAD) {  
	// Dragging a quadrant puts its crossing at the mouse.
	if (paramEdit == 0) { 
	  r[3] = e.getX();
	  r[4] = e.getY();
	  regions.setElementAt(r, regionEditing);
	  repaint();
	}
      }




    }
  }
  /**
   * Inside the data area with a tool active this shows a crosshair, creates or moves the quadrant
   * preview at the mouse, and moves a polygon's trailing vertex to the mouse.
   */
  public void mouseMoved(MouseEvent e) {
    if (!mouseIn(e)) {
      setCursor(null);
      e.translatePoint((int)getLocation().getX(), (int)getLocation().getY());
      pp.mouseMoved(e);
      return;
    } 

    if (draw == false) return;
    
    if (pp.region != pp.NONE) {
      if ((e.getX()>axisBorder+frameBorder) && (e.getX()<=axisBorder+frameBorder+w) && (e.getY() > frameBorder+title) && (e.getY() < frameBorder+title+h)) {
	//turn the window into a regionEditor/X/circle
	if (!(mode == HIST || mode == SM_HIST) || pp.region == pp.RANGE) {
	  setCursor(new Cursor(Cursor.CROSSHAIR_CURSOR));
	  if (pp.region == pp.QUAD) {
	    double[] temp = {PlotPanel.QUAD, param1, param2, e.getX(), e.getY()};
	    // The first move creates the quadrant with its name and visible flag; later moves replace
	    // its array.
	    if (regionEditing == -1) { regionEditing = regions.size(); regions.add(temp); rDisplayed.add(new Boolean(true)); facs.rNames.add("G"+regionEditing); }
	    else regions.setElementAt(temp, regionEditing);
	    repaint();
	  } else if (pp.region == pp.POLY && regionEditing != -1) {
	    double[] temp = (double[])regions.elementAt(regionEditing); //last pair in this temp will be LINKED: draw a line from previous to first.
	    temp[temp.length-2] = e.getX();
	    temp[temp.length-1] = e.getY();
	    
	    regions.setElementAt(temp, regionEditing);
	    repaint();
	  }		
	}
      } else {
	setCursor(null);
      } 
    } else {
      setCursor(null);
    }
  }

  /**
   * Each check box change re-renders through setParams so the image reflects the new setting.
   */
  public void itemStateChanged(ItemEvent e) {
    if (!(e.getSource() instanceof JCheckBoxMenuItem)) return;
    JCheckBoxMenuItem c = (JCheckBoxMenuItem)e.getItemSelectable();
    if (c.getActionCommand().equals("smooth")) {
      if (e.getStateChange() == e.SELECTED) {	
	setParams(param1, param2, SM_HIST);
      } else {
	setParams(param1, param2, HIST);
      }
      // setParams has just stored the mode, so old1D keeps the smoothing choice for later switches
      // back to a histogram.
      old1D = mode;
    } else if (c.getActionCommand().equals("second")) { 
       if (e.getStateChange() == e.SELECTED) {	
	hSecondMax = true;
      } else {
	hSecondMax = false;
      }
      setParams(param1, param2, mode);
    } else if (c.getActionCommand().equals("outliers")) {
       if (e.getStateChange() == e.SELECTED) {	
	cShowOutliers = true;
      } else {
	cShowOutliers = false;
      }
      setParams(param1, param2, mode);
    }

  }

  /**
   * Names the region under the mouse, or lists the shown datasets elsewhere; empty before data is
   * loaded.
   */
  public String getToolTipText(MouseEvent e) {
    if (draw == false) return "";

    int n = regionHere(e);
    if (n != -1) {
      return (String)(facs.rNames.elementAt(n));
    } else {
      String ret = "";
      for (int ii = 0; ii < fData.length; ii++) {
	ret += fData[ii].name;
	if (ii != fData.length-1) ret += ", ";
      }
      return ret;
    }
  }
}
