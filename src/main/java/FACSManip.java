/*
 * Builds a Swing window for analysing FCS flow cytometry list-mode files. It reads each file into
 * a FACSData, lets the user place 2D and 3D plots and draw regions on a shared PlotPanel, and
 * saves or restores the whole layout as a text FMP file. The loaded sets, the region arrays and
 * their names are held here and shared with every plot. A set's position in data is the index that
 * plots and gates store. actionPerformed dispatches every menu and toolbar command. load reads the
 * "---" separated sections in the order save writes them, and gate filters each set's events
 * through region shapes before a plot's setPlot sees them.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Polygon;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.print.PrinterJob;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ToolTipManager;

/**
 * Main window and the single listener for every menu item and toolbar button; plots receive this
 * instance in their constructors and reach the shared state through it.
 */
public class FACSManip extends JFrame implements ActionListener {
	JFileChooser fc;
	/**
	 * Loaded FACSData sets; readFile is given data.size() as the index, so each set's index
	 * matches its position here, and plots and gates refer to sets by that position.
	 */
	Vector data=new Vector();
	/**
	 * Each element is a double[] whose element 0 is the shape kind compared with the PlotPanel
	 * constants, elements 1 and 2 are the x and y parameter indices (y may be -1 for a range), and
	 * elements from 3 on are coordinates.
	 */
	RVector regions=new RVector();
	/**
	 * Region names in the same order as regions; load names each gate from this vector by the
	 * gate's region index.
	 */
	Vector rNames=new Vector();
	PlotPanel pPlots;
	/**
	 * Current analysis file; null until the work is saved or opened, and qSave asks for a file
	 * only while it is null.
	 */
	File f=null;
	
	/**
	 * pack sizes the window from the preferred sizes set in initComponents, so the scroll pane
	 * starts at 800 by 600.
	 */
	public FACSManip() {
		initComponents();
		setTitle("FACSManip - Untitled");
		pack();
	}
	
	/**
	 * Every item and button is wired to actionPerformed and told apart only by its action command
	 * string, so a new control needs a matching branch there.
	 */
	public void initComponents() {
		// Closing the window ends the process without a prompt to save.
		this.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				exitForm(e);
			}
		});
		
		getContentPane().setLayout(new BorderLayout());
		
		JMenuItem mItem;
		JMenuBar mb=new JMenuBar();
		JMenu m=new JMenu("File");
		mItem=new JMenuItem("New");
		mItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N,ActionEvent.CTRL_MASK));
		mItem.setActionCommand("new");
		mItem.addActionListener(this);
		m.add(mItem);
		mItem=new JMenuItem("Open...");
		mItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O,ActionEvent.CTRL_MASK));
		mItem.setActionCommand("open");
		mItem.addActionListener(this);
		m.add(mItem);
		m.addSeparator();
		mItem=new JMenuItem("Save");
		mItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S,ActionEvent.CTRL_MASK));
		mItem.setActionCommand("save");
		mItem.addActionListener(this);
		m.add(mItem);
		mItem=new JMenuItem("Export Plot Image");
		mItem.setActionCommand("eplot");
		mItem.addActionListener(this);
		mItem.setEnabled(false);
		m.add(mItem);
		// Export Plot Image starts disabled and is handed to the PlotPanel rather than enabled
		// here.
		JMenuItem ePlotItem=mItem;
		mItem=new JMenuItem("Export Analysis Image");
		mItem.setActionCommand("export");
		mItem.addActionListener(this);
		m.add(mItem);
		mItem=new JMenuItem("Print Analysis");
		mItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P,ActionEvent.CTRL_MASK));
		mItem.setActionCommand("print");
		mItem.addActionListener(this);
		m.add(mItem);
		m.addSeparator();
		mItem=new JMenuItem("Exit");
		mItem.setActionCommand("exit");
		mItem.addActionListener(this);
		m.add(mItem);
		mb.add(m);
		setJMenuBar(mb);
		
		JToolBar toolbar=new JToolBar();
		toolbar.setFloatable(false);
		JButton b=new JButton();
		// Icons are looked up next to the class; when a resource is absent the button shows its
		// text instead.
		URL url=FACSManip.class.getResource("names.gif");
		if (url!=null) {
			b.setIcon(new ImageIcon(url,"Edit Data Set Names"));
		} else {
			b.setText("Edit Data Set Names");
		}
		b.setToolTipText("Edit Data Set Names");
		b.setActionCommand("names");
		b.addActionListener(this);
		toolbar.add(b);
		b=new JButton();
		url=FACSManip.class.getResource("ploticon.gif");
		if (url!=null) {
			b.setIcon(new ImageIcon(url,"New Plot"));
		} else {
			b.setText("New Plot");
		}
		b.setToolTipText("New Plot");
		b.setActionCommand("plot");
		b.addActionListener(this);
		toolbar.add(b);
		b=new JButton();
		url=FACSManip.class.getResource("plot3d.gif");
		if (url!=null) {
			b.setIcon(new ImageIcon(url,"New 3D Plot"));
		} else {
			b.setText("New 3D Plot");
		}
		b.setToolTipText("New 3D Plot");
		b.setActionCommand("plot3");
		b.addActionListener(this);
		toolbar.add(b);
		toolbar.addSeparator();
		b=new JButton();
		url=FACSManip.class.getResource("regions.gif");
		if (url!=null) {
			b.setIcon(new ImageIcon(url,"Edit Gate Names"));
		} else {
			b.setText("Edit Gate Names");
		}
		b.setToolTipText("Edit Gate Names");
		b.setActionCommand("regions");
		b.addActionListener(this);
		toolbar.add(b);
		b=new JButton();
		url=FACSManip.class.getResource("ellipse.gif");
		if (url!=null) {
			b.setIcon(new ImageIcon(url,"Ellipse Region"));
		} else {
			b.setText("Ellipse Region");
		}
		b.setToolTipText("Ellipse Region");
		b.setActionCommand("ellipse");
		b.addActionListener(this);
		toolbar.add(b);
		b=new JButton();
		url=FACSManip.class.getResource("rect.gif");
		if (url!=null) {
			b.setIcon(new ImageIcon(url,"Rectangle Region"));
		} else {
			b.setText("Rectangle Region");
		}
		b.setToolTipText("Rectangle Region");
		b.setActionCommand("rect");
		b.addActionListener(this);
		toolbar.add(b);
		b=new JButton();
		url=FACSManip.class.getResource("poly.gif");
		if (url!=null) {
			b.setIcon(new ImageIcon(url,"Polygon Region"));
		} else {
			b.setText("Polygon Region");
		}
		b.setToolTipText("Polygon Region");
		b.setActionCommand("poly");
		b.addActionListener(this);
		toolbar.add(b);
		b=new JButton();
		url=FACSManip.class.getResource("quad.gif");
		if (url!=null) {
			b.setIcon(new ImageIcon(url,"Quadrants"));
		} else {
			b.setText("Quadrants");
		}
		b.setToolTipText("Quadrants");
		b.setActionCommand("quad");
		b.addActionListener(this);
		toolbar.add(b);
		b=new JButton();
		url=FACSManip.class.getResource("range.gif");
		if (url!=null) {
			b.setIcon(new ImageIcon(url,"1D Range"));
		} else {
			b.setText("1D Range");
		}
		b.setToolTipText("1D Range");
		b.setActionCommand("range");
		b.addActionListener(this);
		toolbar.add(b);
		getContentPane().add(toolbar,BorderLayout.PAGE_START);
		
		getContentPane().setBackground(Color.white);
		// The panel uses a null layout, so each plot and key is placed only by the setBounds calls
		// in load and the plot commands.
		pPlots=new PlotPanel(ePlotItem);
		pPlots.setPreferredSize(new Dimension(700,700));
		pPlots.setLayout(null);
        // The panel's 700 by 700 preferred size can be larger than the 800 by 600 viewport in one
        // direction, and load may replace it with the saved size; the scroll pane lets it scroll.
        JScrollPane scrollPane=new JScrollPane(pPlots);
        scrollPane.setPreferredSize(new Dimension(800,600));
		getContentPane().add(scrollPane,BorderLayout.CENTER);
	}
	
	private void exitForm(WindowEvent evt) {
		System.exit(0);
	}
	
	/**
	 * A single argument whose file begins with FMP is opened as an analysis; any other arguments
	 * are ignored.
	 */
	public static void main(String args[]) {
		FACSManip aFACSManip=new FACSManip();
		aFACSManip.show();
		if (args.length==1) {
			File tmpF=new File(args[0]);
			if (isFMP(tmpF)) {
				aFACSManip.f=tmpF;
				aFACSManip.load();
			}
		}
	}
	
	/**
	 * Writes six "---" separated sections: the header plus one name TAB path line per set, one
	 * comma line per region, one line per region name, the panel size, one line per plot, then one
	 * line per key. A plot line is x,y; mode,param1,param2 (twelve fields for 3D); set indices;
	 * region visibility flags; colours; gates, each field ended by a semicolon.
	 */
	public void save() {
		f.delete();
		try {
			FileWriter fw=new FileWriter(f);
			fw.write("FMP (FACSManip Analysis File)\n");
			for(int a=0;a<data.size();a++) {
				FACSData tD=(FACSData)data.elementAt(a);
				fw.write(tD.name+"\t"+tD.f.getPath()+"\n");
			}
			fw.write("---\n");
			for(int a=0;a<regions.size();a++) {
				double regs[]=(double[])regions.elementAt(a);
				for(int b=0;b<regs.length;b++) {
					fw.write(Double.toString(regs[b]));
					if (b!=regs.length-1) {
						fw.write(",");
					}
				}
				fw.write("\n");
			}
			fw.write("---\n");
			for(int a=0;a<rNames.size();a++) {
				fw.write((String)rNames.elementAt(a));
				fw.write("\n");
			}
			fw.write("---\n");
			// The panel's current size is written so load can restore it before placing plots.
			fw.write(pPlots.getWidth()+","+pPlots.getHeight()+"\n");
			fw.write("---\n");
			Vector saved=new Vector();
			for(int a=0;a<pPlots.getPlots().size();a++) {
				Plot tP=(Plot)pPlots.getPlots().elementAt(a);
				// A plot that has no data yet holds nothing to load and is left out.
				if (tP.dataIndices==null) {
					continue;
				}
				saved.add(tP);
				// Position is relative to the panel; load adds the panel insets back when it
				// places the plot.
				fw.write(tP.getX()+","+tP.getY()+";");
				// A 3D plot writes twelve mode fields instead of three, and load picks Plot3D
				// whenever the field count is not three.
				if (tP instanceof Plot3D) {
					fw.write(tP.mode+","+tP.param1+","+tP.param2+","+((Plot3D)tP).param3+",");
					fw.write(((Plot3D)tP).viewX+","+((Plot3D)tP).viewY+","+((Plot3D)tP).viewZ+",");
					fw.write(((Plot3D)tP).theta1+","+((Plot3D)tP).theta2+","+((Plot3D)tP).theta3+",");
					fw.write(((Plot3D)tP).events+","+((Plot3D)tP).cbBounds.isSelected()+";");
				} else {
					fw.write(tP.mode+","+tP.param1+","+tP.param2+";");
				}
				int iDx[]=tP.dataIndices;
				for(int b=0;b<iDx.length;b++) {
					fw.write(Integer.toString(iDx[b]));
					if (b!=iDx.length-1) {
						fw.write(",");
					}
				}
				fw.write(";");
				Vector D=tP.rDisplayed;
				// A single space marks an empty list; load tests the first field for " " before
				// parsing booleans.
				if (D.size()==0) {
					fw.write(" ");
				} else {
					for(int b=0;b<D.size();b++) {
						fw.write(D.elementAt(b).toString());
						if (b!=D.size()-1) {
							fw.write(",");
						}
					}
				}
				fw.write(";");
				for(int b=0;b<tP.colors.length;b++) {
					// Colour parts are joined by dashes because commas separate the colours, e.g.
					// red is written 255-0-0.
					fw.write(tP.colors[b].getRed()+"-"+tP.colors[b].getGreen()+"-"+tP.colors[b].getBlue());
					if (b!=tP.colors.length-1) {
						fw.write(",");
					}
				}
				fw.write(";");
				Vector D2=tP.gates;
				if (D2.size()==0) {
					fw.write(" ");
				} else {
					for(int b=0;b<D2.size();b++) {
						fw.write(((Gate)D2.elementAt(b)).getWritable());
						if (b!=D2.size()-1) {
							fw.write(",");
						}
					}
				}
				fw.write(";\n");
			}
			fw.write("---\n");
			for(int a=0;a<pPlots.getKeys().size();a++) {
				PlotKey tK=(PlotKey)pPlots.getKeys().elementAt(a);
				// A key refers to its plot by position among the saved plots, so load must add the
				// plots in this same order; -1 is written when the plot is not found.
				int plotIndex=-1;
				for(int b=0;b<saved.size();b++) {
					if (tK.plot==saved.elementAt(b)) {
						plotIndex=b;
						break;
					}
				}
				// Each key line is plot position, x, y; a key line ends with a semicolon.
				fw.write(plotIndex+","+tK.getX()+","+tK.getY()+";\n");
			}
			fw.close();
			// The title changes only after every line was written without an IOException.
			setTitle("FACSManip - "+f.getName());
		} catch(IOException e) {
			JOptionPane.showMessageDialog(this,"I/O Error:\n"+e.toString(),"Error",JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * With no current file, asks for one filtered to fmp, adding .fmp when the name has no dot, so
	 * results becomes results.fmp. An existing file needs confirmation; No reopens the dialog, and
	 * cancelling it leaves f null so nothing is written. With a file already set, it saves there
	 * directly.
	 */
	public void qSave() {
		boolean save=true;
		if (f==null) {
			if (fc==null) {
				fc=new JFileChooser();
			}
			fc.setFileFilter(new FFileFilter("FACSManip file","fmp"));
			if (fc.showSaveDialog(this)==JFileChooser.APPROVE_OPTION) {
				f=fc.getSelectedFile();
				if (fc.getSelectedFile().getName().indexOf(".")==-1) {
					fc.setSelectedFile(new File(fc.getSelectedFile().getParent(),fc.getSelectedFile().getName()+".fmp"));
				}
				boolean b1=false;
				while(!b1) {
					if (fc.getSelectedFile().exists()) {
						if (JOptionPane.showConfirmDialog(this,"File already exists.\nOverwrite data?","Overwrite",JOptionPane.YES_NO_OPTION)==JOptionPane.YES_OPTION) {
							b1=true;
							f=fc.getSelectedFile();
						} else {
							if (fc.showSaveDialog(this)==JFileChooser.CANCEL_OPTION) {
								b1=true;
								save=false;
								f=null;
							}
						}
					} else {
						b1=true;
						f=fc.getSelectedFile();
					}
				}
			}
		}
		// f is still null when the user cancelled the save dialog.
		if (save && f!=null) {
			save();
		}
	}
	
	/**
	 * Returns the chosen export file, or null when the dialog is cancelled; nothing is written
	 * here. JPEG is always offered, SVG and WMF only when vector is true, and callers pick the
	 * output format from the returned name's ending.
	 */
	public File eSave(boolean vector) {
		File F;
		boolean save=true;
		if (fc==null) {
			fc=new JFileChooser();
		}
		// Clears filters left by earlier uses of the shared chooser, such as the fmp filter from
		// qSave.
		fc.resetChoosableFileFilters();
		fc.setFileFilter(new FFileFilter("JPEG file","jpg"));
		if (vector) {
			fc.addChoosableFileFilter(new FFileFilter("Scalable Vector Graphics file","svg"));
			fc.addChoosableFileFilter(new FFileFilter("Windows Metafile file","wmf"));
		}
		if (fc.showSaveDialog(this)==JFileChooser.APPROVE_OPTION) {
			F=fc.getSelectedFile();
			// The extension comes from the filter the user selected, so plot with the JPEG filter
			// becomes plot.jpg; the all-files filter counts as the JPEG one.
			String ext=fc.getFileFilter() instanceof FFileFilter ? ((FFileFilter)fc.getFileFilter()).getExt() : "jpg";
			if (!fc.getSelectedFile().getName().toLowerCase().endsWith(ext)) {
				fc.setSelectedFile(new File(fc.getSelectedFile().getParent(),fc.getSelectedFile().getName()+"."+ext));
			}
			boolean b1=false;
			while(!b1) {
				if (fc.getSelectedFile().exists()) {
					if (JOptionPane.showConfirmDialog(this,"File already exists.\nOverwrite data?","Overwrite",JOptionPane.YES_NO_OPTION)==JOptionPane.YES_OPTION) {
						b1=true;
						F=fc.getSelectedFile();
					} else {
						if (fc.showSaveDialog(this)==JFileChooser.CANCEL_OPTION) {
							b1=true;
							save=false;
						}
					}
				} else {
					b1=true;
					F=fc.getSelectedFile();
				}
			}
		} else {
			return null;
		}
		if (save) {
			return F;
		} else {
			return null;
		}
	}
	
	/**
	 * Empties the panel and replaces data, rNames and regions with new empty vectors; f and the
	 * panel size are left to the caller.
	 */
	public void clear() {
		pPlots.removeAll();
		data=new Vector();
		rNames=new Vector();
		regions=new RVector();
		repaint();
	}
	
	/**
	 * Reads every line first, then walks them with state: -1 expects the header, which moves to 0,
	 * and each "---" moves on through regions (1), names (2), panel size (3), plots (4) and keys
	 * (5). Sets that cannot be read are dropped and all later indices are shifted to close the
	 * gaps.
	 */
	public void load() {
		if (f==null) {
			return;
		}
		setTitle("FACSManip - "+f.getName());
		try {
			Vector lines=new Vector(); String line;
			RandomAccessFile rF=new RandomAccessFile(f,"r");
			// The lines are collected before parsing so the file is closed before any dialog asks
			// the user to locate a missing data file.
			while((line=rF.readLine())!=null) {
				lines.add(line);
			}
			rF.close();
			Vector lostIndices=new Vector(); // saved positions of data files that could not be read
			int state=-1;
			for(int a=0;a<lines.size();a++) {
				line=(String)lines.elementAt(a);
				if (line.equals("---")) {
					state++;
				} else {
					if (state==-1) {
						if (!line.equals("FMP (FACSManip Analysis File)")) {
							// This goes to the catch below, which shows the message; sections
							// already read stay loaded.
							throw new IOException("File Must Be In FACSManip Analysis Format");
						} else {
							state++;
						}
					} else if (state==0) {
						String parts[]=line.split("\t");
						try {
							File tF=new File(parts[1]);
							if (!tF.exists()) {
								if (JOptionPane.showConfirmDialog(this,"File "+tF.getName()+" not found!\n Find manually?","File Not Found",JOptionPane.YES_NO_OPTION)==JFileChooser.APPROVE_OPTION) {
									if (fc==null) {
										fc=new JFileChooser();
									}
									fc.setMultiSelectionEnabled(false);
									if (fc.showOpenDialog(this)==JFileChooser.APPROVE_OPTION) {
										tF=fc.getSelectedFile();
									}
								}
							}
							// Given data.size() as its index, the set takes the position it is
							// about to occupy in data.
							FACSData tD=readFile(data.size(),tF);
							tD.name=parts[0];
							data.add(tD);
						} catch(ReadException e) {
							// The value recorded is the set's saved position: with saved sets 0,
							// 1, 2 and set 1 unreadable, data.size() is 1 and no set is lost yet,
							// so 1 is recorded, and set 2 then loads at position 1.
							lostIndices.add(new Integer(data.size()+lostIndices.size()));
						}
					} else if (state==1) {
						String parts[]=line.split(",");
						double Vals[]=new double[parts.length];
						for(int b=0;b<Vals.length;b++) {
							Vals[b]=Double.parseDouble(parts[b]);
						}
						regions.add(Vals);
					} else if (state==2) {
						rNames.add(line);
					} else if (state==3) {
						String parts[]=line.split(",");
						// Both size and preferred size are set so the scroll pane's range follows
						// the restored panel.
						pPlots.setSize(Integer.parseInt(parts[0]),Integer.parseInt(parts[1]));
						pPlots.setPreferredSize(new Dimension(Integer.parseInt(parts[0]),Integer.parseInt(parts[1])));
						pPlots.validate();
					} else if (state==4) {
						String parts[]=line.split(";");
						int X=Integer.parseInt(parts[0].split(",")[0]);
						int Y=Integer.parseInt(parts[0].split(",")[1]);
						int mode=Integer.parseInt(parts[1].split(",")[0]);
						int param1=Integer.parseInt(parts[1].split(",")[1]);
						int param2=Integer.parseInt(parts[1].split(",")[2]);
						String iDs[]=parts[2].split(",");
						Vector iDx=new Vector();
						Vector lostB=new Vector(); // positions in this plot of sets that could not be read
						// Each saved index drops by the number of lost sets below it. With lost
						// set 1 and saved indices 0,2, index 0 stays 0 and index 2 becomes 1;
						// index 1 itself is skipped and its position b goes into lostB.
						for(int b=0;b<iDs.length;b++) {
							int lostBCount=0;
							int index=Integer.parseInt(iDs[b]);
							for(int c=0;c<lostIndices.size();c++) {
								if (((Integer)lostIndices.elementAt(c)).intValue()<index) {
									lostBCount++;
								} else if (((Integer)lostIndices.elementAt(c)).intValue()==index) {
									// the lost set itself is left out, with its colour
									lostB.add(new Integer(b));
								}
							}
							if (!lostB.contains(new Integer(b))) {
								iDx.add(new Integer(index-lostBCount));
							}
						}
						Vector D=new Vector();
						String Ds[]=parts[3].split(",");
						if (!Ds[0].equals(" ")) {
							for(int b=0;b<Ds.length;b++) {
								D.add(new Boolean(Ds[b]));
							}
						}
						String cS[]=parts[4].split(",");
						// The colour array is shortened by the lost count so colours stay aligned
						// with the sets that remain.
						Color cols[]=new Color[cS.length-lostB.size()];
						for(int b=0,k=0;b<cS.length;b++) {
							String c1[]=cS[b].split("-");
							if (!lostB.contains(new Integer(b))) {
								cols[k++]=new Color(Integer.parseInt(c1[0]),Integer.parseInt(c1[1]),Integer.parseInt(c1[2]));
							}
						}
						Vector G=new Vector();
						String gS[]=parts[5].split(",");
						if (!gS[0].equals(" ")) {
							for(int b=0;b<gS.length;b++) {
								// A gate is named by its own region.
								Gate aG=Gate.fromWritable(gS[b],null);
								aG.name=(String)rNames.elementAt(aG.region);
								// Its sets are shifted past the lost ones like the plot's.
								Vector gD=new Vector();
								// Gate indices are shifted the same way as the plot's, but a lost
								// set is matched by its value here rather than by position.
								for(int c=0;c<aG.dataIndices.length;c++) {
									int lostBCount=0;
									for(int d=0;d<lostIndices.size();d++) {
										if (((Integer)lostIndices.elementAt(d)).intValue()<aG.dataIndices[c]) {
											lostBCount++;
										}
									}
									if (!lostIndices.contains(new Integer(aG.dataIndices[c]))) {
										gD.add(new Integer(aG.dataIndices[c]-lostBCount));
									}
								}
								aG.dataIndices=makeArray(gD);
								G.add(aG);
							}
						}
						int iD[]=makeArray(iDx);
						// begin data setting
						Plot plot;
						// Three mode fields mean a 2D plot; the twelve-field form restores the 3D
						// view, rotation, event count and bounds check box.
						if (parts[1].split(",").length==3) {
							plot=new Plot(pPlots,this);
						} else {
							plot=new Plot3D(pPlots,this);
							((Plot3D)plot).param3=Integer.parseInt(parts[1].split(",")[3]);
							((Plot3D)plot).viewX=Float.parseFloat(parts[1].split(",")[4]);
							((Plot3D)plot).viewY=Float.parseFloat(parts[1].split(",")[5]);
							((Plot3D)plot).viewZ=Float.parseFloat(parts[1].split(",")[6]);
							((Plot3D)plot).theta1=Float.parseFloat(parts[1].split(",")[7]);
							((Plot3D)plot).theta2=Float.parseFloat(parts[1].split(",")[8]);
							((Plot3D)plot).theta3=Float.parseFloat(parts[1].split(",")[9]);
							((Plot3D)plot).events=Integer.parseInt(parts[1].split(",")[10]);
							((Plot3D)plot).cbBounds.setSelected(Boolean.parseBoolean(parts[1].split(",")[11]));
						}
						// The plot is added in saved order, which is the order the key lines' plot
						// positions refer to.
						pPlots.add(plot);
						Insets insets=pPlots.getInsets();
						Dimension d=plot.getPreferredSize();
						plot.setBounds(X+insets.left,Y+insets.top,d.width,d.height);
						// Gates and visibility flags are attached before setPlot, and gate filters
						// each set's events through those gates before they reach it.
						plot.gates=G;
						plot.rDisplayed=D;
						ToolTipManager.sharedInstance().registerComponent(plot);
						// A plot whose sets were all lost stays without data, as a new plot.
						if (iD.length==0) {
							continue;
						}
						plot.setPlot(iD,gate(getFDatas(iD),G),param1,param2);
						// setPlot gives default colours, so the saved ones are set after it.
						plot.colors=cols;
						// setParams applies the saved parameters together with the saved display
						// mode after the data and colours are in place.
						plot.setParams(param1,param2,mode);
					} else if (state==5) {
						String parts[]=line.split(";");
						int plotIndex=Integer.parseInt(parts[0].split(",")[0]);
						int X=Integer.parseInt(parts[0].split(",")[1]);
						int Y=Integer.parseInt(parts[0].split(",")[2]);
						// plotIndex counts the plots in the order this load added them, matching
						// the order save wrote them.
						Plot tP=(Plot)pPlots.getPlots().elementAt(plotIndex);
						// A plot whose sets were all lost shows no key.
						if (tP.fData==null) {
							continue;
						}
						Hashtable colors=new Hashtable();
						Vector keys=new Vector();
						// The key pairs each set name with the colour at the same position, so it
						// shows the plot's current sets after any lost ones were dropped.
						for(int b=0;b<tP.fData.length;b++) {
							colors.put(tP.fData[b].name,tP.colors[b]);
							keys.add(tP.fData[b].name);
						}
						PlotKey PK=new PlotKey(pPlots,keys,colors,tP);
						PK.setBounds(X,Y,(int)PK.getPreferredSize().getWidth(),(int)PK.getPreferredSize().getHeight());
						pPlots.add(PK);
					}
				}
			}
			// Components were added without layout, so the panel is revalidated and repainted once
			// at the end.
			pPlots.revalidate();
			pPlots.repaint();
		} catch(IOException e) {
			JOptionPane.showMessageDialog(this,e.toString(),"File Error",JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * Compares the first three bytes with FMP, the start of the header line save writes. A file
	 * shorter than three bytes leaves zeros in the buffer and fails the test, and any IOException
	 * returns false.
	 */
	public static boolean isFMP(File f) { // quick method
		try (FileInputStream fI=new FileInputStream(f)) {
			byte buf[]=new byte[3];
			fI.read(buf);
			if (!(new String(buf)).equals("FMP")) {
				return false;
			} else {
				return true;
			}
		} catch(IOException e) {
			return false;
		}
	}
	
	/**
	 * Resetting region first means any command cancels a pending region drawing; the region tool
	 * commands then set it again.
	 */
	public void actionPerformed(ActionEvent e) {
        pPlots.region=PlotPanel.NONE; // cancel any pending region drawing
		// Offers to save the current work, naming it Untitled.fmp when there is no file. Cancel
		// aborts, and Yes aborts too if qSave ended without a file; otherwise the file is
		// forgotten and everything cleared.
		if (e.getActionCommand().equals("new")) {
			File tF=f;
			if (f==null) {
				tF=new File("Untitled.fmp");
			}
			int YNC=JOptionPane.showConfirmDialog(this,"Save "+tF.getName()+"?","Save",JOptionPane.YES_NO_CANCEL_OPTION);
			if (YNC==JOptionPane.CANCEL_OPTION) {
				return;
			} else {
				if (YNC==JOptionPane.YES_OPTION) {
					qSave();
					// A cancelled save dialog cancels New as well.
					if (f==null) {
						return;
					}
				}
			}
			f=null;
			clear();
		} else if (e.getActionCommand().equals("save")) {
			qSave();
		} else if (e.getActionCommand().equals("eplot")) {
            // Finds the selected plot's key by identity; the image is wide enough for the plot, a
            // 10-pixel gap and the key, so a 400-pixel plot and a 120-pixel key give 530.
            Plot selectedPlot=pPlots.sel;
            PlotKey theirKey=null;
            for (int i=0;i<pPlots.getKeys().size();i++) {
                PlotKey myKey=(PlotKey)pPlots.getKeys().elementAt(i);
                if (myKey.plot==selectedPlot) {
                    theirKey=myKey;
                    break;
                }
            }
            int totWidth=(int)selectedPlot.getPreferredSize().getWidth();
            if (theirKey!=null) {
                totWidth+=(int)theirKey.getPreferredSize().getWidth()+10;
            }
            File f=eSave(true);
            if (f!=null) {
                // The old file is removed so ImageIO or GraphicsV writes to a new one.
                f.delete();
                if (f.getName().toLowerCase().endsWith("jpg")) {
                    BufferedImage image=new BufferedImage(totWidth,(int)selectedPlot.getPreferredSize().getHeight(),BufferedImage.TYPE_INT_RGB);
                    Graphics G=image.getGraphics();
                    G.setColor(Color.white);
                    G.fillRect(0,0,image.getWidth(),image.getHeight());
                    G.setColor(Color.black);
                    // The plot is painted at the origin, then the graphics are shifted right past
                    // the plot and gap before the key is painted.
                    selectedPlot.paintComponent(G);
                    if (theirKey!=null) {
                        G.translate((int)selectedPlot.getPreferredSize().getWidth()+10,0);
                        theirKey.paintComponent(G);
                    }
                    try {
                        ImageIO.write(image,"jpg",f);
                    } catch(IOException b) {
                        JOptionPane.showMessageDialog(this,"I/O Error:\n"+b.toString(),"Error",JOptionPane.ERROR_MESSAGE);
                    }
                } else if (f.getName().toLowerCase().endsWith("svg")) {
                    GraphicsV gV=new GraphicsV(f,selectedPlot,GraphicsV.SVG);
                    // vectorOutput is raised only while the plot paints into GraphicsV and lowered
                    // again before output() is called, so screen painting is unaffected.
                    selectedPlot.vectorOutput=true;
                    selectedPlot.paintComponent(gV);
                    selectedPlot.vectorOutput=false;
                    gV.output();
                    repaint();
                } else if (f.getName().toLowerCase().endsWith("wmf")) {
                    GraphicsV gV=new GraphicsV(f,selectedPlot,GraphicsV.WMF);
                    selectedPlot.vectorOutput=true;
                    selectedPlot.paintComponent(gV);
                    selectedPlot.vectorOutput=false;
                    gV.output();
                    repaint();
                }
            }
        } else if (e.getActionCommand().equals("export")) {
			// The whole panel is painted into an RGB image at its current size before the file is
			// chosen; with eSave(false) only JPEG is offered, so the image is always written as
			// jpg.
			BufferedImage image=new BufferedImage((int)pPlots.getSize().getWidth(),(int)pPlots.getSize().getHeight(),BufferedImage.TYPE_INT_RGB);
			pPlots.paint(image.getGraphics());
			File f=eSave(false);
			if (f!=null) {
				f.delete();
				try {
					ImageIO.write(image,"jpg",f);
				} catch(IOException b) {
					JOptionPane.showMessageDialog(this,"I/O Error:\n"+b.toString(),"Error",JOptionPane.ERROR_MESSAGE);
				}
			}
		} else if (e.getActionCommand().equals("print")) {
	        // The panel itself is the Printable; a false result from printDialog means the user
	        // cancelled.
	        PrinterJob printerJob = PrinterJob.getPrinterJob();
	        printerJob.setPrintable(pPlots);
	        if(printerJob.printDialog()) {
	            try {
	                printerJob.print();
	            } catch(Exception e1) {
	                JOptionPane.showMessageDialog(this,"Printing Error:\n"+e1.toString(),"Error",JOptionPane.ERROR_MESSAGE);
	            }
	        }
	    } else if (e.getActionCommand().equals("open")) {
			if (fc==null) {
				fc=new JFileChooser();
			}
			fc.setFileFilter(null); // clear any previous filter
			fc.setMultiSelectionEnabled(true);
			if (fc.showOpenDialog(this)==JFileChooser.APPROVE_OPTION) {
				if (fc.getSelectedFiles().length==1 && isFMP(fc.getSelectedFile())) {
					// Saving first uses the same chooser, so the chosen analysis is kept here.
					File chosen=fc.getSelectedFile();
					File tF=f;
					if (f==null) {
						tF=new File("Untitled.fmp");
					}
					int YNC=JOptionPane.showConfirmDialog(this,"Save "+tF.getName()+"?","Save",JOptionPane.YES_NO_CANCEL_OPTION);
					if (YNC==JOptionPane.CANCEL_OPTION) {
						return;
					} else {
						if (YNC==JOptionPane.YES_OPTION) {
							qSave();
							if (f==null) {
								return;
							}
						}
					}
					// clear must run before load because load appends to data, regions and rNames.
					clear();
					f=chosen;
					load();
				} else {
					Vector temp=new Vector();
					for(int a=0;a<fc.getSelectedFiles().length;a++) {
						try {
							// Each new set is numbered data.size()+temp.size(), the position it
							// would take after the existing sets in reading order; a file that
							// fails is reported and takes no number.
							temp.add(readFile(data.size()+temp.size(),fc.getSelectedFiles()[a]));
						} catch(ReadException e1) {
							JOptionPane.showMessageDialog(this,e1.toString(),"Error Reading File",JOptionPane.ERROR_MESSAGE);
						}
					}
					if (temp.size()>0) {
						for(int a=0;a<temp.size();a++) {
							FACSData addee=(FACSData)temp.elementAt(a);
							// A prime is appended until no existing set shares the name, and b=-1
							// restarts the scan after each rename: with tube and tube' loaded,
							// tube becomes tube''. Only sets already in data are compared.
							for (int b=0;b<data.size();b++) {
								if (((FACSData)data.elementAt(b)).getName().equals(addee.getName())) {
									addee.name=addee.name+"'";
									b=-1; // recheck every existing name
								}
							}
						}
						DataFileDialog dFD=new DataFileDialog(this,temp);
						data.addAll(dFD.data);
					}
				}
			}
		} else if (e.getActionCommand().equals("names")) {
			// The plots hold copies of the sets made by gate, so after the dialog each copy takes
			// its name from data again by its index.
			if (data.size()>0) {
				data=new DataFileDialog(this,data).data;
				Vector plots=pPlots.getPlots();
				for(int a=0;a<plots.size();a++) {
					Plot tP=(Plot)plots.elementAt(a);
					for(int b=0;b<tP.fData.length;b++) {
						tP.fData[b].name=((FACSData)data.elementAt(tP.fData[b].index)).name;
					}
					tP.repaint();
				}
				repaint();
			}
		} else if (e.getActionCommand().equals("exit")) {
			System.exit(0);
		} else if (e.getActionCommand().equals("plot")) {
			// Adding at child index 0 puts the new plot first in the panel's order, which Swing
			// paints last, so it appears above earlier plots at 5,5 inside the insets.
			Plot plot=new Plot(pPlots,this);
			ToolTipManager.sharedInstance().registerComponent(plot);
			Insets insets=pPlots.getInsets();
			Dimension d=plot.getPreferredSize();
			plot.setBounds(5+insets.left,5+insets.top,d.width,d.height);
			pPlots.add(plot,0);
			repaint();
		} else if (e.getActionCommand().equals("plot3")) {
			Plot plot=new Plot3D(pPlots,this);
			ToolTipManager.sharedInstance().registerComponent(plot);
			Insets insets=pPlots.getInsets();
			Dimension d=plot.getPreferredSize();
			plot.setBounds(5+insets.left,5+insets.top,d.width,d.height);
			pPlots.add(plot,0);
			repaint();
		} else if (e.getActionCommand().equals("ellipse")) {
			// Each plot's regionEditing is set to -1 before the panel's drawing mode is chosen;
			// the same is done for every region tool.
			Vector R=pPlots.getPlots();
			for(int a=0;a<R.size();a++) {
				((Plot)R.elementAt(a)).regionEditing=-1;
			}
			pPlots.region=PlotPanel.ELLIPSE;
		} else if (e.getActionCommand().equals("rect")) {
			Vector R=pPlots.getPlots();
			for(int a=0;a<R.size();a++) {
				((Plot)R.elementAt(a)).regionEditing=-1;
			}
			pPlots.region=PlotPanel.RECT;
		} else if (e.getActionCommand().equals("poly")) {
			Vector R=pPlots.getPlots();
			for(int a=0;a<R.size();a++) {
				((Plot)R.elementAt(a)).regionEditing=-1;
			}
			pPlots.region=PlotPanel.POLY;
		} else if (e.getActionCommand().equals("quad")) {
			Vector R=pPlots.getPlots();
			for(int a=0;a<R.size();a++) {
				((Plot)R.elementAt(a)).regionEditing=-1;
			}
			pPlots.region=PlotPanel.QUAD;
		} else if (e.getActionCommand().equals("range")) {
			Vector R=pPlots.getPlots();
			for(int a=0;a<R.size();a++) {
				((Plot)R.elementAt(a)).regionEditing=-1;
			}
			pPlots.region=PlotPanel.RANGE;
		} else if (e.getActionCommand().equals("regions")) {
			// The dialog is given the first set's parameters, so at least one set must be loaded;
			// names are replaced only when the dialog ends with okay.
			if (data.size()==0) {
				JOptionPane.showMessageDialog(this,"No data loaded.","Error",JOptionPane.ERROR_MESSAGE);
				return;
			}
			RegionsDialog R=new RegionsDialog(this,false,regions,rNames,new Vector(),
					((FACSData)data.elementAt(0)).params);
			if (R.okay) {
				rNames=R.rNames;
			}
		}
	}
	
	/**
	 * The FCS header is a 6-byte version, 4 skipped bytes and four 8-character offsets (text start
	 * and end, data start and end), 42 bytes in all. Offsets are inclusive, so text from 256 to
	 * 1279 is 1024 bytes. Keywords then give byte order, data type, mode and per-parameter widths
	 * used to decode each event.
	 */
	public FACSData readFile(int index,File F) throws ReadException {
		try (FileInputStream fS=new FileInputStream(F)) {
			byte b3[]=new byte[6];
			fS.read(b3);
			String format=new String(b3);
			if(!format.equals("FCS1.0") && !format.equals("FCS2.0") && !format.equals("FCS3.0")) {
				throw new ReadException("File Format Unrecognized\n(says "+format+")");
			}
			fS.skip(4);
			byte b4[]=new byte[8];
			fS.read(b4);
			int tS=getInt(b4);
			fS.read(b4);
			int tE=getInt(b4);
			fS.read(b4);
			int dS=getInt(b4);
			fS.read(b4);
			int dE=getInt(b4);
			String textSeg;
			byte dataSeg[];
			if (tS==0 || tE==0 || dS==0 || dE==0) { // easy way to exclude it for now
				throw new ReadException("FCS3.0 Long Files Unsupported");
			}
			long fileLength=F.length();
			// Both segments must start after the 42-byte header, end no earlier than they start,
			// end inside the file and not overlap, e.g. text 58..1023 with data 1024..9999 passes.
			if (tS<42 || dS<42 || tE<tS || dE<dS || tE>=fileLength || dE>=fileLength
					|| (tS<dS ? tE>=dS : dE>=tS)) {
				throw new ReadException("File Format Incorrect:\nsegment offsets invalid");
			}
			if (tS<dS) {
				// The stream sits at byte 42, so skipping tS-42 reaches the text; the later skip
				// of dS-tE-1 moves from the byte after the text to the data start.
				fS.skip(tS-42);
				b4=new byte[tE-tS+1];
				fS.read(b4);
				textSeg=new String(b4);
				fS.skip(dS-tE-1);
				dataSeg=new byte[dE-dS+1];
				fS.read(dataSeg);
			} else {
				fS.skip(dS-42);
				dataSeg=new byte[dE-dS+1];
				fS.read(dataSeg);
				fS.skip(tS-dE-1);
				b4=new byte[tE-tS+1];
				fS.read(b4);
				textSeg=new String(b4);
			}
			Hashtable text=readText(textSeg);
			int bO;
			if (!text.containsKey("BYTEORD")) {
				throw new ReadException("File Format Incorrect:\nno byte order specified");
			} else {
				// Byte order, data type and mode become codes: 1 to 3 for orders, 1 to 4 for I, F,
				// D and A, and 1 to 3 for L, C and U. Only mode 1 (list) is read further.
				if(text.get("BYTEORD").equals("4,3,2,1")) {
					bO=1;
				} else if(text.get("BYTEORD").equals("1,2,3,4")) {
					bO=2;
				} else if (text.get("BYTEORD").equals("3,4,1,2")) {
					bO=3;
				} else {
					throw new ReadException("Unknown byte order -- file likely corrupted.");
				}
			}
			int dT;
			if (!text.containsKey("DATATYPE")) {
				throw new ReadException("File Format Incorrect:\nno data type specified");
			} else {
				if(text.get("DATATYPE").equals("I")) {
					dT=1;
				} else if (text.get("DATATYPE").equals("F")) {
					dT=2;
				} else if (text.get("DATATYPE").equals("D")) {
					dT=3;
				} else if (text.get("DATATYPE").equals("A")) {
					dT=4;
				} else {
					throw new ReadException("File Format Incorrect:\ndata type unrecognized");
				}
			}
			int mode;
			if (!text.containsKey("MODE")) {
				throw new ReadException("File Format Incorrect:\nstorage mode not specified");
			} else {
				if(text.get("MODE").equals("L")) {
					mode=1;
				} else if(text.get("MODE").equals("C")) {
					mode=2;
				} else if (text.get("MODE").equals("U")) {
					mode=3;
				} else {
					throw new ReadException("File Format Incorrect:\nmode unrecognized");
				}
			}
			if (mode!=1) {
				throw new ReadException("Only list data supported.");
			}
			if (!text.containsKey("PAR")) {
				throw new ReadException("File Format Incorrect:\nparameters unspecified");
			}
			// Each event holds one value per parameter, and its length is the sum of the parameter
			// byte widths: two 16-bit and one 32-bit parameter give 2+2+4=8 bytes.
			int pars=Integer.parseInt((String)text.get("PAR"));
			FParameter pE[]=new FParameter[pars];
			int evtLength=0;
			for (int a=1;a<=pE.length;a++) {
				// must have P#B and P#R to get amp1
				// want to grab P#E anyway
				if (!text.containsKey("P"+a+"B")) {
					throw new ReadException("File Format Incorrect:\nparameter "+a+" incomplete");
				} else {
					int bits=Integer.parseInt((String)text.get("P"+a+"B"));
					if (bits%8!=0) { // must be byte justified
						throw new ReadException("Only byte-justified data supported");
					}
					int len=bits/8;
					evtLength+=len;
					if (!text.containsKey("P"+a+"R")) {
						throw new ReadException("File Format Incorrect:\nparameter "+a+" incomplete");
					}
					int range=Integer.parseInt((String)text.get("P"+a+"R"));
					int comma;
					if (!text.containsKey("P"+a+"E")) {
						throw new ReadException("File Format Incorrect:\nparameter "+a+" incomplete");
					}
					// P#E is split at its first comma; the part before it is truncated to an int
					// and the part after is the offset, so "4,1" gives 4 and 1.0.
					comma=((String)text.get("P"+a+"E")).indexOf(',');
					String amp1=((String)text.get("P"+a+"E")).substring(0,comma);
					String amp2=((String)text.get("P"+a+"E")).substring(comma+1);
					int amplification=(int)Double.parseDouble(amp1);
					double offset=Double.parseDouble(amp2);
					String stain;
					if (text.containsKey("P"+a+"S")) {
						stain=(String)text.get("P"+a+"S");
					} else {
						stain="";
					}
					String name;
					if (text.containsKey("P"+a+"N")) {
						name=(String)text.get("P"+a+"N");
					} else {
						// A parameter without P#N is named by its position, such as P3.
						name="P"+a;
					}
					pE[a-1]=new FParameter(len,range,amplification,offset,stain,name);
					// display parameters (looking for $P#DISPLAY lin/log)
					if (text.containsKey("P"+a+"DISPLAY")) {
						if (((String)text.get("P"+a+"DISPLAY")).equalsIgnoreCase("log")) {
							pE[a-1].log=true;
							// amp1 becomes the decade count covering the range, so range 1024
							// gives ceil(3.01)=4.
							pE[a-1].amp1=(int)Math.ceil(Math.log10(pE[a-1].range));
						}
					}
				}
			}
			ByteArrayInputStream bAIS=new ByteArrayInputStream(dataSeg);
			// Rows are sized from the segment length: 6000 bytes at 6 bytes per event give 1000
			// rows, and a partial last event gets a row of its own. Events are read until the
			// stream is exhausted.
			int[][] data=new int[(dataSeg.length+evtLength-1)/evtLength][pars];
			int evt=0;
			while (bAIS.available()>0) {
				// Each value is decoded by its parameter with the byte order and data type codes
				// found above.
				data[evt]=new int[pars];
				for(int a=0;a<pars;a++) {
					byte buf[]=new byte[pE[a].len];
					bAIS.read(buf);
					data[evt][a]=pE[a].read(buf,bO,dT);
					if (!pE[a].isLog && pE[a].log) {
						// A parameter flagged log but not already log-scaled is mapped onto
						// 0..range. Example: range 1024, raw 100 gives
						// 2*1024/ceil(3.01)=2*1024/4=512. A raw 0 is read as 1, which gives 0.
						data[evt][a]=(int)(Math.log10(Math.max(1,data[evt][a]))*pE[a].range/Math.ceil(Math.log10(pE[a].range)));
					}
				}
				evt++;
			}
			return new FACSData(index,F,null,text,pE,data);
		} catch(IOException e) {
			throw new ReadException(e.toString());
		} catch(NumberFormatException e) {
			throw new ReadException("File Corrupted - numbers unreadable");
		}
	}
	
	/**
	 * Header offsets are space-padded ASCII, so "     256" gives 256; an all-blank field throws
	 * NumberFormatException, which readFile reports as corrupted.
	 */
	public int getInt(byte b[]) throws NumberFormatException {
		String s=new String(b);
		return Integer.parseInt(s.trim());
	}
	
	/**
	 * The first character is the delimiter and non-letters are escaped for the regex split.
	 * Leading $ is dropped from keys, and an empty piece marks a doubled delimiter, whose text
	 * joins the previous value. With / as delimiter, "/$PAR/3/$P1N/FS//A/" gives PAR=3 and
	 * P1N=FS/A; split drops the trailing empty piece.
	 */
	public Hashtable readText(String s) {
		String delimiter=s.substring(0,1); // first char
		Matcher m=Pattern.compile("[^A-Za-z]").matcher(delimiter); // \ may be needed
		String delim2=delimiter;
		if (m.find()) {
			delim2="\\"+delimiter;
		}
		String[] str=s.split(delim2);
		Hashtable h=new Hashtable();
		String key="";
		for(int a=0;a<str.length;a++) {
			if (a==0 && str[a].equals("")) {
				a++;
			}
			if (str[a].equals("")) { // escaped delimiter: append to previous value
				String prefix=(String)h.get(key);
				a++;
				h.put(key,prefix+delimiter+str[a]);
			} else if (str[a].startsWith("$")) {
				key=str[a].substring(1);
				a++;
				if (a>=str.length) {
					return h; // weird whitespace at end
				}
				h.put(key,str[a]);
			} else { // key without $ prefix
				key=str[a];
				a++;
				if (a>=str.length) {
					return h; // weird whitespace at end
				}
				h.put(key,str[a]);
			}
		}
		return h;
	}
	
	/**
	 * Keeps every plot's per-region lists in step after region index is added, changed or removed
	 * (added false). A removal drops gates on it, renumbers gates and regionEditing above it, and
	 * removes its visibility flag and label. An addition appends a hidden flag and a label; a
	 * change recomputes the label and regates plots gated on it.
	 */
	public void updatePlots(int index,boolean added) {
		Vector plots=pPlots.getPlots();
		for(int a=0;a<plots.size();a++) {
			Plot tP=(Plot)plots.elementAt(a);
			// A plot that has no data yet only drops the removed region's visibility; setPlot
			// makes the rest when it gets data.
			if (tP.percents==null) {
				if (!added && index<tP.rDisplayed.size()) {
					tP.rDisplayed.removeElementAt(index);
				}
				continue;
			}
			boolean removed=false;
			for(int b=0;b<tP.gates.size();b++) {
				Gate aG=(Gate)tP.gates.elementAt(b);
				if (aG.region==index) {
					if (added) {
						tP.setPlot(tP.dataIndices,gate(getFDatas(tP.dataIndices),tP.gates),tP.param1,tP.param2);
					} else {
						// b-- makes the loop look at the gate that moved into the removed slot.
						tP.gates.removeElementAt(b--);
						removed=true;
					}
				} else if (aG.region>index && !added) {
					aG.region--;
				}
			}
			// The sets are gated again by the gates that remain, once they are renumbered.
			if (removed) {
				tP.setPlot(tP.dataIndices,gate(getFDatas(tP.dataIndices),tP.gates),tP.param1,tP.param2);
			}
			boolean addedA=false;
			// This compares against the plot's regions before they are replaced below, so it tells
			// a new region from a changed one.
			if (regions.size()>tP.regions.size()) {
				addedA=true;
			}
			if (!added) {
				tP.rDisplayed.removeElementAt(index);
				if (tP.regionEditing==index) {
					tP.regionEditing=-1;
				} else if (tP.regionEditing>index) {
					tP.regionEditing--;
				}
			} else if (addedA) {
				tP.rDisplayed.add(new Boolean(false));
			}
			// The labels below are made from the plot's new translated regions, so this must come
			// first.
			tP.regions=tP.translate(regions);
			if (!added) {
				tP.percents.removeElementAt(index);
			} else if (addedA) {
				tP.percents.add(tP.generatePctLabel(tP.regions,index));
			} else {
				tP.percents.setElementAt(tP.generatePctLabel(tP.regions,index),index);
			}
			tP.repaint();
		}
	}
	
	/**
	 * Returns the sets at the given positions in data, in the order of iD.
	 */
	public FACSData[] getFDatas(int iD[]) {
		FACSData[] datas=new FACSData[iD.length];
		for(int a=0;a<datas.length;a++) {
			datas[a]=(FACSData)data.elementAt(iD[a]);
		}
		return datas;
	}
	
	/**
	 * Returns a new FACSData per set, keeping only events inside every shape of a gate that
	 * applies to that set. A gate applies when its dataIndices hold the set's index; otherwise a
	 * null shape stands in and excludes nothing. Points use the region's x and y parameters: RECT
	 * 0,1,10,20,100,50 keeps (50,30) and drops (5,30).
	 */
	public FACSData[] gate(FACSData[] f,Vector gates) {
		FACSData[] newF=new FACSData[f.length];
		for(int a=0;a<f.length;a++) {
			Vector shapes=new Vector();
			Vector dimensions=new Vector();
			FACSData aF=f[a];
			for(int b=0;b<gates.size();b++) {
				Gate aG=(Gate)gates.elementAt(b);
				double[] aR=(double[])regions.elementAt(aG.region);
				Shape shape=null;
				if (arrayContains(aG.dataIndices,aF.index)) {
					shape=getShape(aR,aF.params);
				}
				shapes.add(shape);
				double[] dims=new double[2];
				dims[0]=aR[1];
				dims[1]=aR[2];
				dimensions.add(dims);
			}
			if (shapes.size()==0) {
				// With no gates the copy still shares the original event arrays.
				newF[a]=new FACSData(aF.index,aF.f,aF.name,aF.text,aF.params,aF.data);
			} else {
				Vector sets=new Vector();
				for(int c=0;c<aF.data.length;c++) {
					boolean add=true;
					for(int b=0;b<shapes.size();b++) {
						Shape aS=(Shape)shapes.elementAt(b);
						double[] tD=(double[])dimensions.elementAt(b);
						if (aS==null) {
							// not bound
						} else {
							// A range drawn on a histogram has -1 as its y parameter; Math.abs keeps the
							// index non-negative, as in Plot.translate.
							if (!aS.contains(aF.data[c][(int)tD[0]],aF.data[c][Math.abs((int)tD[1])])) {
								add=false;
								break;
							}
						}
					}
					if (add) {
						sets.add(aF.data[c]);
					}
				}
				newF[a]=new FACSData(aF.index,aF.f,aF.name,aF.text,aF.params,makeArray(sets,aF.params.length));
			}
		}
		return newF;
	}
	
	/**
	 * Linear search; an empty array gives false.
	 */
	public static boolean arrayContains(int[] a,int b) {
		for(int i=0;i<a.length;i++) {
			if (a[i]==b) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * RECT uses x, y, width, height. ELLIPSE is drawn with its left middle at the origin, moved to
	 * (aR[3], aR[4]+aR[6]/2) and rotated by -aR[7] about that point. Other kinds, QUAD among them,
	 * give null, which gate treats as not applying.
	 */
	public Shape getShape(double[] aR,FParameter[] params) {
		Shape shape=null;
		if (((int)aR[0])==PlotPanel.RECT) {
			shape=new Rectangle2D.Double(aR[3],aR[4],aR[5],aR[6]);
		} else if (((int)aR[0])==PlotPanel.ELLIPSE) {
			Ellipse2D.Double ellipse=new Ellipse2D.Double(0,-aR[6]/2,aR[5],aR[6]);
			AffineTransform aFF=AffineTransform.getTranslateInstance(aR[3],aR[4]+aR[6]/2);
			aFF.rotate(-aR[7]);
			shape=aFF.createTransformedShape(ellipse);
		} else if (((int)aR[0])==PlotPanel.RANGE) {
			// A range line within π/5 of horizontal, or one drawn on a histogram, becomes a
			// full-height strip between its x ends; steeper lines become a full-width band between
			// y ends. Ends (100,50) and (300,60) give atan(10/200)≈0.05, so the strip covers x 100
			// to 300. Equal x ends make the slope infinite and choose the band.
			double slope=Math.atan((aR[6]-aR[4])/(aR[5]-aR[3]));
			if (slope<Math.PI/5 && slope>-Math.PI/5 || aR[2]==-1) {
				shape=new Rectangle2D.Double(aR[3],0,aR[5]-aR[3],params[(int)aR[1]].range);
			} else {
				shape=new Rectangle2D.Double(0,aR[6],params[(int)aR[2]].range,aR[4]-aR[6]);
			}
		} else if (((int)aR[0])==PlotPanel.POLY) {
			// Coordinates from element 3 are read as x,y pairs and truncated to int, so an array
			// of 9 values gives 3 vertices.
			int x[]=new int[(aR.length-3)/2];
			int y[]=new int[(aR.length-3)/2];
			int index=0;
			for(int b=3;b<aR.length;b++) {
				x[index]=(int)aR[b];
				b++;
				y[index]=(int)aR[b];
				index++;
			}
			shape=new Polygon(x,y,(aR.length-3)/2);
		}
		return shape;
	}
	
	/**
	 * Rows are replaced by the vector's own arrays, so length only sizes rows that are
	 * overwritten; an empty vector gives an empty array.
	 */
	public int[][] makeArray(Vector v,int length) {
		int[][] a=new int[v.size()][length];
		for(int a2=0;a2<v.size();a2++) {
			a[a2]=(int[])v.elementAt(a2);
		}
		return a;
	}
	
	public static int[] makeArray(Vector v) {
		int[] a=new int[v.size()];
		for(int x=0;x<v.size();x++) {
			a[x]=((Integer)v.elementAt(x)).intValue();
		}
		return a;
	}
	
	/**
	 * Returns the fraction of fData's events in quadrant index of a QUAD region split at (aR[3],
	 * aR[4]), or -1 for other kinds. Quadrant 1 is low x and high y, 2 high x and high y, 3 low
	 * both, 4 high x and low y. An event on the split line counts in the higher side, since
	 * Rectangle2D includes only its lower edges.
	 */
	public double gateQuads(int region,int index,FACSData fData) {
		double[] tempRegion=(double[])regions.elementAt(region);
		if (((int)tempRegion[0])!=PlotPanel.QUAD) {
			return -1;
		}
		Rectangle2D shape=null;
		switch (index) {
			case 1:
				shape=new Rectangle2D.Double(0,tempRegion[4],tempRegion[3],fData.params[(int)tempRegion[2]].range-tempRegion[4]);
				break;
			case 2:
				shape=new Rectangle2D.Double(tempRegion[3],tempRegion[4],fData.params[(int)tempRegion[1]].range-tempRegion[3],fData.params[(int)tempRegion[2]].range-tempRegion[4]);
				break;
			case 3:
				shape=new Rectangle2D.Double(0,0,tempRegion[3],tempRegion[4]);
				break;
			case 4:
				shape=new Rectangle2D.Double(tempRegion[3],0,fData.params[(int)tempRegion[1]].range-tempRegion[3],tempRegion[4]);
				break;
		}
		// An index outside 1 to 4 leaves shape null, so every event counts and the result is 1.0;
		// a set with no events gives 0/0, which is NaN.
		Vector inRegion=new Vector();
		for(int a=0;a<fData.data.length;a++) {
			boolean add=true;
			if (shape!=null) {
				if (!shape.contains(fData.data[a][(int)tempRegion[1]],fData.data[a][(int)tempRegion[2]])) {
					add=false;
				}
			}
			if (add) {
				inRegion.add(fData.data[a]);
			}
		}
		return (double)inRegion.size()/(double)fData.data.length;
	}
}
