import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

/**
 * 3D Scatterplot
 */
public class Plot3D extends Plot implements MouseListener, ActionListener, ItemListener, MouseMotionListener {
    float viewX = 0; // Horizontal viewpoint
    float viewY = 0; // Vertical viewpoint
    float viewZ = 0; // Z viewpoint
    float theta1 = 0; //Rotation around the Y axis
    float theta2 = 0; //Rotation around the X axis
    float theta3 = 0; //Rotation around the Z axis (unused)
    int viewMode;
    int param3 = 2; //We also keep track of the parameter to place on the Z axis
    int events = 0; //The number of events to draw (0 means all are drawn)
    
    JCheckBoxMenuItem cbBounds = new JCheckBoxMenuItem("Show Bounds");

    /** 
     * Constructs a three-dimensional scatter plot by calling the Plot constructor.
     * @param p Reference to parent PlotPanel object
     * @param f Reference to data
     */    
    public Plot3D (PlotPanel p, FACSManip f) {
        super(p,f);
        cbBounds.setActionCommand("bounds");
        cbBounds.addActionListener(this);
        vectorOutput = false;
    }
    /**
     * Returns the 2D vector representation of the passed 3D vector
     * <ol>
     * <li> Create rotated vector via calls to "rotate()"
     * <li> Create projected 2D vector:
     * 	<ol>
     * 	<li> x = (x value) * z factor + global x offset + quarter of the resolution
     *	<li> Same w/ y
     *  </ol>
     * <li> Reverse values so that 0 is the bottom of the graph
     * </ol>
     */
    public float[] flatten (float a[]) {
    	// Input that is not three-dimensional yields a zeroed array instead of a projection.
    	if (a.length != 3) return new float[3]; //If a is not 3D, there are no values
    	// Rotations do not commute, so the order (Y axis first, then X axis) fixes how mouse drags
    	// map to the view.
    	a = rotate(a,0,1,0,theta1); //First rotate around Y axis
    	a = rotate(a,1,0,0,theta2); //Then rotate around X axis
    	float result[] = new float[2];
    	// Perspective divide. With a[2]=0 and viewZ=0 the factor is 400/440 ≈ 0.91. It grows as
    	// a[2] nears 440+viewZ and becomes infinite there. Math.abs mirrors points behind that
    	// plane rather than flipping their sign. resX/4 is integer division: 300/4 = 75.
    	result[0] = a[0]*Math.abs(400/(440 + viewZ - a[2])) + viewX + resX/4; 
    	result[1] = a[1]*Math.abs(400/(440 + viewZ - a[2])) + viewY + resY/4; 
    	// Screen y grows downward, so this flip makes larger values appear higher. Callers read
    	// only elements 0 and 1.
    	result[1] = resY - result[1]; //Put zero at the bottom of the plot
    	return result;
    }
    /**
     * Rotate vector around an arbritrary axis through the origin.
     */
    public float[] rotate (float[] a, float x, float y, float z, float theta) {
    	float angleSine = (float)Math.sin(theta);
    	float angleCosine = (float)Math.cos(theta);
    	
    	float oneMinusCosine = 1 - angleCosine;
    	
    	float xSquared = x * x * oneMinusCosine;
    	float ySquared = y * y * oneMinusCosine;
    	float zSquared = z * z * oneMinusCosine;
    	
    	float xy = x * y * oneMinusCosine;
    	float xz = x * z * oneMinusCosine;
    	float yz = y * z * oneMinusCosine;
    	
    	float hxSine = x * angleSine;
    	float hySine = y * angleSine;
    	float hzSine = z * angleSine;
    	
    	float m[][] = new float[3][3];
    	
    	m[0][0] = xSquared + angleCosine; //Row, column
    	m[1][0] = xy - hzSine;
    	m[2][0] = xz + hySine;
    	
    	m[0][1] = xy + hzSine;
    	m[1][1] = ySquared + angleCosine;
    	m[2][1] = yz - hxSine;
    	
    	m[0][2] = xz - hySine;
    	m[1][2] = yz + hxSine;
    	m[2][2] = zSquared + angleCosine;
    	
    	float toReturn[] = new float[3];
    	
    	// Row i of m gives output component i. For the Y axis this reduces to x' = x·cos − z·sin.
    	toReturn[0] = a[0]*m[0][0] + a[1]*m[0][1] + a[2]*m[0][2];
    	toReturn[1] = a[0]*m[1][0] + a[1]*m[1][1] + a[2]*m[1][2];
    	toReturn[2] = a[0]*m[2][0] + a[1]*m[2][1] + a[2]*m[2][2];
    	
    	return toReturn;
    }
    /**
     * Set the parameters (analogous to setting the data in a traditional graph)
     */
    public void setParams (int param1, int param2, int mode) {
    	this.param1 = param1;
    	this.param2 = param2;
    	this.mode = mode;
    	resX = 300;
    	resY = 300;
    	bi = new BufferedImage(resX,resY,BufferedImage.TYPE_4BYTE_ABGR);    		
		Graphics2D big = (Graphics2D)bi.getGraphics();
		paintPlot(big);
		big.dispose();
    	repaint();
    }
    /**
     * Paint the plot
     */
    public void paintPlot (Graphics2D g) {
    	g.setColor(Color.white);
    	g.fillRect(0,0,resX,resY);
    	for (int i=0; i<data.length; i++) { //For each plot
    		// The parameter indices come from params[0], so a plot with a different parameter
    		// count is skipped rather than indexed out of range.
    		if (params[i].length != params[0].length) {
    			continue;
    		}
    		int d[][] = data[i];
    		//Log section
    		log1 = params[0][param1].log;
       		if (param2 != -1) {
    			log2 = params[0][param2].log;
    		} else {
    			log2 = false;
    		}
    		//Range section
    		max1 = params[0][param1].range*2;
    		if (param2 != -1) {
    			max2 = params[0][param2].range*2;
    		}
    		float max3 = params[0][param3].range*2;
    		//Draw axes
    		g.setColor(Color.red);
    		float p1[] = new float[3];
    		p1[0] = 0;
    		p1[1] = 0;
    		p1[2] = 0;
    		float org[] = flatten(p1); //The origin
			// Each axis is drawn from the projected origin to 150 units along one model axis, with
			// its name at the far end.
			p1[0] = resX/2;
    		p1[1] = 0;
    		p1[2] = 0;
    		float p2[] = flatten(p1);
	    	g.draw(new Line2D.Float(org[0], org[1], p2[0],p2[1]));
	    	g.setColor(Color.black);
	    	g.drawString(params[0][param1].lname, p2[0], p2[1]);
	    	g.setColor(Color.red);
	    	p1[0] = 0;
    		p1[1] = resY/2;
    		p1[2] = 0;
    		p2 = flatten(p1);
	    	g.draw(new Line2D.Float(org[0], org[1], p2[0],p2[1]));
	    	g.setColor(Color.black);
	    	g.drawString(params[0][param2].lname, p2[0], p2[1]);
	    	g.setColor(Color.red);
	    	p1[0] = 0;
    		p1[1] = 0;
    		p1[2] = resY/2;
    		p2 = flatten(p1);
	    	g.draw(new Line2D.Float(org[0], org[1], p2[0],p2[1]));
	    	g.setColor(Color.black);
	    	g.drawString(params[0][param3].lname, p2[0], p2[1]);
	    	g.setColor(Color.red);
	    	// Draws the remaining edges of the 150-unit cube. resX and resY are both 300, so
	    	// resY/2 also serves for x.
	    	if (cbBounds.isSelected()) {
				g.setColor(Color.green);
	    		p1[0] = 0;
	    		p1[1] = resY/2;
	    		p1[2] = 0;
	    		p2 = flatten(p1);
				p1[0] = resY/2;
	    		p1[1] = resY/2;
	    		p1[2] = 0;
		    	float bound[] = flatten(p1);
		    	g.draw(new Line2D.Float(p2[0], p2[1], bound[0],bound[1]));
				p1[0] = 0;
	    		p1[1] = resY/2;
	    		p1[2] = 0;
	    		p2 = flatten(p1);
				p1[0] = 0;
	    		p1[1] = resY/2;
	    		p1[2] = resY/2;
		    	bound = flatten(p1);
		    	g.draw(new Line2D.Float(p2[0], p2[1], bound[0],bound[1]));
				p1[0] = resY/2;
	    		p1[1] = 0;
	    		p1[2] = 0;
	    		p2 = flatten(p1);
				p1[0] = resY/2;
	    		p1[1] = resY/2;
	    		p1[2] = 0;
		    	bound = flatten(p1);
		    	g.draw(new Line2D.Float(p2[0], p2[1], bound[0],bound[1]));
				p1[0] = 0;
	    		p1[1] = 0;
	    		p1[2] = resY/2;
	    		p2 = flatten(p1);
				p1[0] = 0;
	    		p1[1] = resY/2;
	    		p1[2] = resY/2;
		    	bound = flatten(p1);
		    	g.draw(new Line2D.Float(p2[0], p2[1], bound[0],bound[1]));
				p1[0] = 0;
	    		p1[1] = resY/2;
	    		p1[2] = resY/2;
	    		p2 = flatten(p1);
				p1[0] = resY/2;
	    		p1[1] = resY/2;
	    		p1[2] = resY/2;
		    	bound = flatten(p1);
		    	g.draw(new Line2D.Float(p2[0], p2[1], bound[0],bound[1]));
				p1[0] = resY/2;
	    		p1[1] = resY/2;
	    		p1[2] = 0;
	    		p2 = flatten(p1);
				p1[0] = resY/2;
	    		p1[1] = resY/2;
	    		p1[2] = resY/2;
		    	bound = flatten(p1);
		    	g.draw(new Line2D.Float(p2[0], p2[1], bound[0],bound[1]));
				p1[0] = resY/2;
	    		p1[1] = 0;
	    		p1[2] = resY/2;
	    		p2 = flatten(p1);
				p1[0] = resY/2;
	    		p1[1] = resY/2;
	    		p1[2] = resY/2;
		    	bound = flatten(p1);
		    	g.draw(new Line2D.Float(p2[0], p2[1], bound[0],bound[1]));
				p1[0] = 0;
	    		p1[1] = 0;
	    		p1[2] = resY/2;
	    		p2 = flatten(p1);
				p1[0] = resY/2;
	    		p1[1] = 0;
	    		p1[2] = resY/2;
		    	bound = flatten(p1);
		    	g.draw(new Line2D.Float(p2[0], p2[1], bound[0],bound[1]));
				p1[0] = resY/2;
	    		p1[1] = 0;
	    		p1[2] = 0;
	    		p2 = flatten(p1);
				p1[0] = resY/2;
	    		p1[1] = 0;
	    		p1[2] = resY/2;
		    	bound = flatten(p1);
		    	g.draw(new Line2D.Float(p2[0], p2[1], bound[0],bound[1]));
	    	}
	    	
	    	
	    	g.setColor(colors[i]);
    	    float x1 = 0;
       		float y1 = 0;
       		if (mode != 0) { //Mode 0 draws only the axes
    	    	int count = 0;
    	    	// events of 0 draws every event; otherwise at most that many are drawn, in data
    	    	// order.
    	    	if (events == 0) {
    	    		count = d.length;
    	    	} else {
    	    		count = Math.min(d.length,events);
    	    	}
    	    	for (int k=0; k<count; k++) {
    				p1[0] = (d[k][param1]/max1)*resX;
    				p1[1] = (d[k][param2]/max2)*resY;
    				p1[2] = (d[k][param3]/max3)*resY;
    				p2 = flatten(p1);
    				// A zero-length line draws one dot per event.
    				g.draw(new Line2D.Float(p2[0], p2[1], p2[0],p2[1]));
    			}
       		}   	
		}
    }
    public void paintComponent (Graphics g) {
    	Graphics2D g2 = (Graphics2D)g;
	    g2.setColor(Color.white);
		g2.fillRect(0,0,getWidth()-1,getHeight()-1);
		g2.setColor(Color.black);
		g2.drawRect(0,0,getWidth()-1,getHeight()-1);
		if (selected) g2.drawRect(1,1,getWidth()-3,getHeight()-3);
		if (!draw) return; //If no data
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		//Draw image
		w = getWidth()-20-10;
		// Margins of 30 horizontally and 45 vertically; the plot sits at (25,20).
		h = getHeight()-20-10-15;
		AffineTransform trans = AffineTransform.getScaleInstance(w/resX,h/resY);
		// Vector output repaints the plot into the scaled graphics rather than stretching the
		// bitmap, placed at (25,20) like the image. Scale and translate are undone so the border
		// and title below use unscaled coordinates.
		if (vectorOutput) {
		    g2.translate(axisBorder+frameBorder,frameBorder+title);//Before drawing image
	    	g2.scale(w/resX,h/resY);
	    	paintPlot(g2);
	    	g2.scale(resX/w,resY/h);
	    	g2.translate(-(axisBorder+frameBorder),-(frameBorder+title));//Undo before border drawn
		} else {
	    	g2.drawImage(bi,new AffineTransformOp(trans,g2.getRenderingHints()),axisBorder+frameBorder,frameBorder+title);
		}
	    g2.setColor(Color.black);
		g2.draw(new Rectangle2D.Double(axisBorder+frameBorder-1,frameBorder+title,w,h));
		//Draw parameter names
		g2.setFont(new Font("Serif",Font.BOLD,13));
		FontMetrics fm = g2.getFontMetrics();
		String dataString = "";
		String paramString = "";
		boolean full = false; //Are we making the entire parameter list?
		// Appends names while the list plus ", ..." still fits the width. full stays false only
		// when a name did not fit.
		for (int i=0; i<fData.length; i++) {
			full = false;
			paramString = paramString + fData[i].name;
			if (i != (fData.length-1)) paramString = paramString + ", ";
			if ((fm.stringWidth(paramString + ", ...")) > (getWidth())) {
				break;
			} else {
				full = true;
				dataString = paramString;
			}
		}
		// A truncated list gets an ellipsis. With no data, "..." alone is drawn.
		if (full == false && fData.length != 1) dataString = dataString + "...";
		g2.drawString(dataString,getWidth()/2-fm.stringWidth(dataString)/2,fm.getHeight());
	}
	/**
	 * Returns true if MouseEvent e lies inside the plot area, and false otherwise
	 */
    public boolean mouseIn (MouseEvent e) {
    	w = getWidth()-20-10;
		h = getHeight()-20-10-15;
    	// Only the left, top and bottom edges are tested. The bottom is getHeight()-20; for a
    	// height of 300 it is 280.
    	if ((e.getX() > axisBorder+frameBorder) &&
    	    (e.getY() > frameBorder+title) &&
    	    (e.getY() < (10+h+15))) {
    	    return true;
    	} else {
    		return false;
    	}
    } 
    //MouseMotionListener methods
    /**
     * Used for rotating and panning.
     */
    public void mouseDragged (MouseEvent e) {
		//If the drag is outside this plot, pass it to the PlotPanel
    	if (!mouseIn(e) && regionEditing == -1) {
    		// The event is shifted into PlotPanel coordinates before being forwarded.
    		e.translatePoint((int)getLocation().getX(),(int)getLocation().getY());
    		pp.mouseDragged(e);
    		return;
    	}
		grabFocus();
		if (!draw) return;
		// Any button other than the first, or Alt with any button, pans; the first button alone
		// rotates.
		if (viewMode != e.BUTTON1 || e.isAltDown()) {
			viewX = viewX + (e.getX() - rStartX);
			rStartX = e.getX();
			// Subtracted because screen y grows downward while the plot's y was flipped in
			// flatten.
			viewY = viewY - (e.getY() - rStartY);
			rStartY = e.getY();
		} else {
			// π/400 radians per pixel, so a 400-pixel drag turns the view half a revolution. The
			// start point moves each event, so deltas stay incremental.
			theta1 = (float)(theta1 - Math.PI*(e.getX()-rStartX)/400);
			rStartX = e.getX();
			theta2 = (float)(theta2 - Math.PI*(e.getY()-rStartY)/400);
			rStartY = e.getY();
		}
		// Mode 0 shows only axes while dragging; mouseReleased restores the points with mode 1.
		setParams(param1,param2,0);
    }  
    //MouseListener methods
    /**
     * Stores the pressed button and the start point for dragging.
     */
    public void mousePressed (MouseEvent e) {
		//If the press is outside this plot, pass it to the PlotPanel
		if (!mouseIn(e) && regionEditing == -1) {
    		e.translatePoint((int)getLocation().getX(),(int)getLocation().getY());
    		pp.mousePressed(e);
    		return;
    	}
    	if (!draw) return;
    	// The button is stored here so the drag handler knows which button started the drag.
    	viewMode = e.getButton();
    	rStartX = e.getX();
    	rStartY = e.getY();
    }
    /**
     * Redraws the plot with its points and passes the event to the PlotPanel.
     */
    public void mouseReleased (MouseEvent e) {
    	if (!draw) {
    		e.translatePoint((int)getLocation().getX(),(int)getLocation().getY());
    		pp.mouseReleased(e);
    		return;
    	}
		// Redraws with points after the axes-only drag preview.
		setParams(param1,param2,1);
    	e.translatePoint((int)getLocation().getX(),(int)getLocation().getY());
    	pp.mouseReleased(e);
    }
    /**
     * Clears the region and passes the event to the PlotPanel if clicked outside the plot area;
     * otherwise shows the popup menu on ALT or right click.
     */
    public void mouseClicked (MouseEvent e) {
    	// A click outside the plot area clears the region selection before the panel sees the
    	// click.
    	if (!mouseIn(e)) {
			regionEditing = -1;
    		rStartX = -1;
    		rStartY = -1;
			pp.region = pp.NONE;
			repaint();
			e.translatePoint((int)getLocation().getX(),(int)getLocation().getY());
    		pp.mouseClicked(e);
    		return;
    	}
    	if ((e.isAltDown() || e.getButton() == e.BUTTON3)) {
			JPopupMenu popup = new JPopupMenu();
			JMenuItem mi;
			mi = new JMenuItem("Choose Data...");
			mi.setActionCommand("data");
			mi.addActionListener(this);
			popup.add(mi);
			mi = new JMenuItem("Choose Axes...");
			mi.setActionCommand("axes");
			mi.addActionListener(this);
			popup.add(mi);
			if (!draw) mi.setEnabled(false);
			mi = new JMenuItem("Z Viewpoint/Zoom...");
			mi.setActionCommand("z");
			mi.addActionListener(this);
			popup.add(mi);
			if (!draw) mi.setEnabled(false);
			mi = new JMenuItem("No. of Events...");
			mi.setActionCommand("events");
			mi.addActionListener(this);
			popup.add(mi);
			if (!draw) mi.setEnabled(false);
			popup.add(cbBounds);
			if (!draw) {cbBounds.setEnabled(false);} else {cbBounds.setEnabled(true);}
			popup.addSeparator();
			mi = new JMenuItem("Export Dots...");
			mi.setActionCommand("exp");
			mi.addActionListener(this);
			if (!draw) mi.setEnabled(false);
			popup.add(mi);
			popup.show(this,e.getX(),e.getY());
		}
    }
    //ActionListener methods
    public void actionPerformed (ActionEvent e) {
		if (e.getActionCommand().equals("axes")) {
			String names[] = new String[params[0].length];
			for (int i=0; i<params[0].length; i++) {
				names[i] = params[0][i].lname;
			}
			AxesSelector as = new AxesSelector(facs,names,param1,param2,param3);
			// param3 is set before setParams so the redraw already uses the new Z axis.
			param3 = as.cbZ.getSelectedIndex();
			setParams(as.cbX.getSelectedIndex(),as.cbY.getSelectedIndex(),1);
			return;
		} else if (e.getActionCommand().equals("z")) {
			try {
				viewZ = Float.parseFloat(JOptionPane.showInputDialog(this,"Z Viewpoint/Zoom:",viewZ));
			} catch (NullPointerException | NumberFormatException x) {
				return; // cancelled, or not a number: the view stays
			}
			setParams(param1,param2,mode);
			return;
		} else if (e.getActionCommand().equals("events")){
			try {
				events = Integer.parseInt(JOptionPane.showInputDialog(this,"Maximum Number of Events (0=all)",events));
			} catch (NumberFormatException x) {
				return; // cancelled, or not a number: the count stays
			}
			setParams(param1,param2,mode);
			return;
		} else if (e.getActionCommand().equals("bounds")) {
			// Re-renders so the bounding cube appears or disappears with the check box.
			setParams(param1,param2,mode);
		} else {
			//Other menu items handled by Plot
			super.actionPerformed(e);
			return;
		}
	}
}
