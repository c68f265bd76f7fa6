import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Rectangle2D;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JColorChooser;
import javax.swing.JComponent;

/**
 * Draws the key for the plot
 */
class PlotKey extends JComponent implements MouseListener, MouseMotionListener {
    PlotPanel pp;
    Hashtable colors;
    Vector dnames;
    Plot plot;
    Font f;
    FontMetrics fm;
    boolean selected;
	
	public PlotKey (PlotPanel p, Vector dnames, Hashtable colors, Plot plot) {
		pp = p;
		this.dnames = dnames;
		this.colors = colors;
		this.plot = plot;
		f = new Font("Serif",Font.PLAIN,14);
		fm = null;
		selected = false;
		addMouseListener(this);
		addMouseMotionListener(this);
	}
	//MouseListener methods
	public void mouseClicked (MouseEvent e) {
		chooseColor(e);
	}
	public void mousePressed (MouseEvent e) {
    	e.translatePoint((int)getLocation().getX(),(int)getLocation().getY());
		pp.mousePressed(e);
	}
	//MouseMotionListener methods
	public void mouseDragged (MouseEvent e) {
    	e.translatePoint((int)getLocation().getX(),(int)getLocation().getY());
		pp.mouseDragged(e);
	}
	/**
	 * Row i of the key spans y from 2+i·(h+2) to 2+(i+1)·(h+2), matching paintComponent's layout.
	 * With h=17, row 0 covers 2–21 and row 1 covers 21–40; on the shared edge the first row wins.
	 */
	public void chooseColor (MouseEvent e) {
		//Find the color square that was clicked, if any
		if (e.getX() >= 3 && e.getX() <= 3+fm.getHeight()) {
			for (int i=0; i<dnames.size(); i++) {
				String name = (String) dnames.elementAt(i);
				if (e.getY() >= 2+i*(fm.getHeight()+2) && e.getY() <= 2+(i+1)*(fm.getHeight()+2)) {
					// Cancelling the chooser returns null and leaves the colour unchanged.
					Color c = JColorChooser.showDialog(pp,"Choose Display Color",(Color)colors.get(name));	
					if (c != null) {
						colors.put(name,c);
						repaint();
						// The colour is stored by name in colors and by index in plot.colors,
						// so dnames must list the sets in the plot's colour order.
						plot.colors[i] = c;
						plot.setParams(plot.param1,plot.param2,plot.mode);
					}
					return;
				}
			}
		}
    	// Clicks outside the colour squares go to the panel in its own coordinates.
    	e.translatePoint((int)getLocation().getX(),(int)getLocation().getY());
		pp.mouseClicked(e);
	}
	public void paintComponent (Graphics g) {
		Graphics2D g2 = (Graphics2D)g;
		g2.setFont(f);
		// fm is set only here. chooseColor and getPreferredSize depend on a prior paint.
		fm = g2.getFontMetrics();
		// The component resizes itself to fit its rows on every paint.
		setSize(getPreferredSize());
		g2.setBackground(Color.white);
		g2.setColor(Color.black);
		g2.drawRect(0,0,getWidth()-1,getHeight()-1);
		if (selected) g2.drawRect(1,1,getWidth()-3,getHeight()-3);
		double yTranslatePos = 2;
		for (int i=0; i<dnames.size(); i++) {
			String name = (String) dnames.elementAt(i);
			g2.setColor((Color)colors.get(name));
			g2.fill(new Rectangle2D.Double(3,yTranslatePos+1,fm.getHeight(),fm.getHeight()));
			g2.setColor(Color.black);
			g2.drawString(name,3+fm.getHeight(),(int)yTranslatePos+fm.getAscent());
			yTranslatePos = yTranslatePos + (fm.getHeight()+2);
		}
	}
	public Dimension getPreferredSize() {
		// Until the first paint supplies font metrics, a 10x10 placeholder is returned.
		if (fm == null) {
			return new Dimension(10,10);
		}
		int maxLength = 0;	
		Enumeration h = colors.keys();
		while (h.hasMoreElements()) {
			String name = (String) h.nextElement();
			if (fm.stringWidth(name) > maxLength) maxLength = fm.stringWidth(name);
		}
		// Each row is the font height plus 2, with 2 pixels of padding top and bottom. For h=17
		// and three sets, the height is 2+57+2 = 61. Rows are counted from colors, not dnames.
		return new Dimension(5+maxLength+fm.getHeight()+5,2+(fm.getHeight()+2)*colors.size()+2);
	}
	public Dimension getMinimumSize() {
		return getPreferredSize();
	}
	public Dimension getMaximumSize() {
		return getPreferredSize();
	}
    public void mouseEntered (MouseEvent e){}
    public void mouseExited (MouseEvent e){}
    public void mouseReleased (MouseEvent e){
    	e.translatePoint((int)getLocation().getX(),(int)getLocation().getY());
		pp.mouseReleased(e);
	}
    public void mouseMoved (MouseEvent e){}
}
