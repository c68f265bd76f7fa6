/*
 * Hosts plot and key child components, letting the user select, drag and delete them and print the
 * whole panel across pages. A press records the pointer and the child under it and selects a Plot
 * or PlotKey, enabling the menu item only for a plot. Drags move that child from the saved
 * positions, and the release grows the preferred size so the child stays reachable. Backspace or
 * Delete then remove the selection.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

class PlotPanel extends JPanel implements MouseMotionListener, MouseListener, KeyListener, Printable {
	/**
	 * Pointer position at the last press, and the dragged child's location then; drags move the
	 * child by the pointer's travel since.
	 */
	int initX, initY, cInitX, cInitY;
	JComponent drag;
	/**
	 * After any press at most one of sel and selK is set.
	 */
	Plot sel;
	PlotKey selK;
	JMenuItem miEPlot;
	public int region;
	/**
	 * Region type codes; region tables store one of them, possibly negated, as the first element.
	 */
	static int NONE=0, ELLIPSE=1, RECT=2, POLY=3, QUAD = 4, RANGE=5;

	public PlotPanel(JMenuItem miEPlot) {
		this.miEPlot = miEPlot;
		drag=null;
		sel=null;
		selK=null;
		initX=0;
		initY=0;
		cInitX=0;
		cInitY=0;
		region=NONE;
		setBackground(Color.white);
		addMouseListener(this);
		addMouseMotionListener(this);
		addKeyListener(this);
	    setFocusable(true);
	}
	
	/**
	 * Draws the panel at half size, tiled over enough pages. Example: a 1000 by 600 panel is 500
	 * by 300 on paper, so a 468 by 648 imageable area needs two pages across and one down.
	 */
	public int print(Graphics graphics,PageFormat pageFormat,
            int pageIndex) throws PrinterException
   		 {

		Graphics2D g2 = (Graphics2D) graphics;
		g2.translate(pageFormat.getImageableX(), pageFormat.getImageableY());
		double xSize = getWidth();
		double ySize = getHeight();
		double scale = 0.5;
		xSize *= scale;
		ySize *= scale;
		double printPaperWidth = pageFormat.getImageableWidth();
		double printPaperHeight = pageFormat.getImageableHeight();	

		g2.scale(scale,scale);


		int numberPagesInX = (int)Math.ceil(xSize/printPaperWidth);
		int numberPagesInY = (int)Math.ceil(ySize/printPaperHeight);
		if(pageIndex >= numberPagesInY * numberPagesInX)
			return NO_SUCH_PAGE;

		int xPageNumber = (pageIndex % numberPagesInX);
		int yPageNumber = (pageIndex - xPageNumber) / numberPagesInX;

		int xShiftBy = -xPageNumber * (int) pageFormat.getImageableWidth();
		int yShiftBy = -yPageNumber * (int) pageFormat.getImageableHeight();
		// Dividing by the scale converts paper offsets into the unscaled coordinates in effect
		// after g2.scale: page 1 shifts by -936, which lands at -468 on paper.
		xShiftBy = (int)(xShiftBy/scale);
		yShiftBy = (int)(yShiftBy/scale);

		BufferedImage image = new BufferedImage(getWidth(),
										getHeight(),
										BufferedImage.TYPE_INT_RGB);

		paint(image.getGraphics());
		
		AffineTransform af = new AffineTransform();
		g2.drawImage(image,new AffineTransformOp(af,
									                 AffineTransformOp.TYPE_BILINEAR),
					     xShiftBy,yShiftBy);
		return Printable.PAGE_EXISTS;			 
		}
	
	public Vector getPlots() {
		Vector ans = new Vector();
		for(int a=0; a<this.getComponentCount(); a++) {
			if(this.getComponent(a) instanceof Plot)
				ans.add(this.getComponent(a));
		}
		return ans;
	}

	public Vector getKeys() {
		Vector ans = new Vector();
		for(int a=0; a<this.getComponentCount(); a++) {
			if(this.getComponent(a) instanceof PlotKey)
				ans.add(this.getComponent(a));
		}
		return ans;
	}
	
	public void mouseMoved(MouseEvent e) {}
	
	/**
	 * Example: press at (100,50) on a child at (80,40), drag to (130,45), and the child moves to
	 * (110,35).
	 */
	public void mouseDragged(MouseEvent e) {
		this.grabFocus();
		int x = e.getX()-initX;
		int y = e.getY()-initY;
		if(drag != null) {
			drag.setLocation(cInitX+x,cInitY+y);
		}
	}

	public void mouseEntered(MouseEvent arg0) {}

	public void mouseExited(MouseEvent arg0) {}

	/**
	 * Clears the old selection, then takes the child under the pointer; any child is dragged, but
	 * only plots and keys are selected.
	 */
	public void mousePressed(MouseEvent e) {
		this.grabFocus();
		initX = e.getX();
		initY = e.getY();
		if(sel != null) {
			sel.selected = false;
			sel.repaint();
			sel=null;
			miEPlot.setEnabled(false);
		}
		if(selK != null) {
			selK.selected = false;
			selK.repaint();
			selK = null;
		}
		if(this.getComponentAt(initX,initY) != this) {
			drag = (JComponent)this.getComponentAt(initX,initY);
			if(drag instanceof Plot) {
				sel = (Plot)drag;
				sel.selected = true;
				sel.repaint();
				miEPlot.setEnabled(true);
			}
			else if(drag instanceof PlotKey) {
				selK = (PlotKey)drag;
				selK.selected = true;
				selK.repaint();
			}
			cInitX = (int)drag.getLocation().getX();
			cInitY = (int)drag.getLocation().getY();
		}
		else {
			drag=null;
			sel=null;
			selK=null;
			miEPlot.setEnabled(false);
		}
	}

	/**
	 * A child dropped past the left or top edge grows the panel by the overhang and shifts every
	 * child by it; past the right or bottom edge only the preferred size grows. Example: x = -30
	 * on a 400-wide panel gives width 430, with every child moved 30 right.
	 */
	public void mouseReleased(MouseEvent e) {
		this.grabFocus();
		if(drag != null) {
			Rectangle rec = drag.getBounds();
			if(rec.getMinX() < 0) {
				this.setPreferredSize(new Dimension((int)this.getSize().getWidth()-(int)rec.getMinX(),(int)this.getSize().getHeight()));
				for(int a=0; a<getComponentCount(); a++) {
					JComponent temp = (JComponent)this.getComponent(a);
					temp.setBounds(temp.getX()-(int)rec.getMinX(),temp.getY(),temp.getWidth(),temp.getHeight());
				}
			}
			// Each growth keeps the other side of the preferred size, which an earlier one may
			// have grown.
			if(rec.getMinY() < 0) {
				this.setPreferredSize(new Dimension((int)this.getPreferredSize().getWidth(),(int)this.getSize().getHeight()-(int)rec.getMinY()));
				for(int a=0; a<getComponentCount(); a++) {
					JComponent temp = (JComponent)this.getComponent(a);
					temp.setBounds(temp.getX(),temp.getY()-(int)rec.getMinY(),temp.getWidth(),temp.getHeight());
				}
			}
			if(rec.getMaxX() > this.getSize().getWidth())
				this.setPreferredSize(new Dimension((int)rec.getMaxX(),(int)this.getPreferredSize().getHeight()));
			if(rec.getMaxY() > this.getSize().getHeight())
				this.setPreferredSize(new Dimension((int)this.getPreferredSize().getWidth(),(int)rec.getMaxY()));
			this.revalidate();
		}
		drag=null;
	}

	public void mouseClicked(MouseEvent e) {
		this.grabFocus();
		if(region != NONE) {
			region = NONE;
		}
	}
	
	public void keyTyped(KeyEvent e) {
		// The typed character is passed as a key code; the backspace and delete characters equal
		// their virtual-key codes, so their key text can be matched.
		if(KeyEvent.getKeyText(e.getKeyChar()).equals("Backspace") || KeyEvent.getKeyText(e.getKeyChar()).equals("Delete")) {
			if(sel != null) {
				//deleting plot key
				for(int a=0; a<getKeys().size(); a++) {
					PlotKey temp = (PlotKey)getKeys().elementAt(a);
					if(temp.plot == sel) {
						remove(temp);
						break;
					}
				}
				//deleting plot
				remove(sel);
				sel=null;
				miEPlot.setEnabled(false);
				repaint();
			}
			if(selK != null) {
				remove(selK);
				selK=null;
				repaint();
			}
		}
	}

	public void keyPressed(KeyEvent e) {}

	public void keyReleased(KeyEvent e) {}
}
