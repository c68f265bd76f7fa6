/*
 * Table model over parallel per-row data: each region is a double array in regions, with a name
 * and a visibility value at the same index. Without showVis the Visible column is dropped, and
 * each accessor shifts the column by one so it can use the full five-column numbering. Only the
 * visibility and name cells are editable, and edits go straight into the shared vectors.
 */
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

class RegionsTableModel extends AbstractTableModel {
	RVector regions;
	Vector rDisplayed, rNames;
	FParameter[] params;
	Vector cols;
	boolean showVis;
	
	public RegionsTableModel(boolean showVis, RVector regions, Vector rNames, Vector rDisplayed, FParameter[] parameters) {
		super();
		this.regions = regions;
		this.rNames = rNames;
		this.rDisplayed = rDisplayed;
		this.params = parameters;
		this.showVis = showVis;
		cols = new Vector();
		if(showVis)
			cols.addElement("Visible");
		cols.addElement("Name");
		cols.addElement("Type");
		cols.addElement("Parameter 1");
		cols.addElement("Parameter 2");
	}

	public int getColumnCount() {
		return(cols.size());
	}

	public int getRowCount() {
		return regions.size();
	}
	
	public String getColumnName(int col) {
		return (String)(cols.elementAt(col));
	}

	/**
	 * Example: without showVis, shown column 0 becomes 1 and returns the name.
	 */
	public Object getValueAt(int row, int col) {
		if(!showVis)
			col++;
		if(col==0)
			return(rDisplayed.elementAt(row));
		if(col==1)
			return(rNames.elementAt(row));
		if(col==2)
			return(getType((int)((double[])regions.elementAt(row))[0]));
		if(col==3)
			return(getParam((double[])regions.elementAt(row),1));
		if(col ==4)
			return(getParam((double[])regions.elementAt(row),2));
		return("");
	}
	
	/**
	 * Ranges pick their parameter from the slope between (p[3],p[4]) and (p[5],p[6]): within 36
	 * degrees of horizontal, or with p[2] at -1, Parameter 1 is p[1], else p[2]; Parameter 2 is
	 * blank. Example: (0,0) to (10,2) gives atan 0.2, about 0.197, so horizontal.
	 */
	public String getParam(double[] p, int i) {
		// A hidden region has a negative type, as in getType.
		if(Math.abs((int)(p[0])) != PlotPanel.RANGE)
			return(params[(int)(p[i])].lname);
		double angle = Math.atan((p[6]-p[4])/(p[5]-p[3]));
		if((angle < (Math.PI/5.0) && angle > ((-Math.PI)/5.0)) || p[2] == -1) {//horizontal
			if(i==1)
				return(params[(int)(p[1])].lname);
			return("");
		}
		else {
			if(i==1)
				return(params[(int)(p[2])].lname);
			return("");
		}
	}

	public String getType(int r) {
		r = Math.abs(r);
		if(r == PlotPanel.RECT)
			return("Rectangle");
		if(r == PlotPanel.ELLIPSE)
			return("Ellipse");
		if(r == PlotPanel.QUAD)
			return("Quadrants");
		if(r == PlotPanel.POLY)
			return("Polygon");
		if(r == PlotPanel.RANGE)
			return("Range");
		return("error");
	}
	
	public Class getColumnClass(int c) {
	        return getValueAt(0, c).getClass();
	 }
	
	public boolean isCellEditable(int row, int col) {
		if(!showVis)
			col++;
		if(col < 2)
			return(true);
		return(false);
	}

	public void setValueAt(Object value, int row, int col) {
		if(!showVis)
			col++;
		if(col==0)
			rDisplayed.setElementAt(value,row);
		if(col==1)
			rNames.setElementAt(value,row);
		// Listeners are told the column as shown.
		fireTableCellUpdated(row,showVis ? col : col-1);
	}
}
