/*
 * A modal dialog for choosing which loaded data sets go on a plot and which gates apply to each.
 * Rows move from All Loaded into This Plot, and added records their data indices in that row
 * order. selGates maps each data index to a Vector of gate positions. valueChanged swaps the Gates
 * list selection in and out as the This Plot row changes. OK writes that mapping into every Gate's
 * dataIndices and sets okay. Cancel only hides.
 */
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class DataDialog extends JDialog implements ActionListener, ListSelectionListener {
	JList list;
	JList listSel;
	JList listGates;
	DefaultListModel dlmSel;
	Vector data;
	boolean okay;
	/**
	 * Data indices of the This Plot rows, kept parallel to dlmSel.
	 */
	Vector added;
	Vector gates;
	String[] names;
	FACSData[] sel;
	/**
	 * The This Plot row whose gate choice the Gates list currently shows, or -1.
	 */
	int oldsel;
	Hashtable selGates;
	
	public DataDialog(JFrame parent, JComponent relToComp, FACSData[] selected, Vector d, Vector g) {
		super(parent, "Choose Data...", true);
		this.setLocationRelativeTo(relToComp);
		sel = selected;
		data = d;
		okay = false;
		added = new Vector();
		gates = g;
		selGates = new Hashtable();
		oldsel = -1;
		// Seed each entry's gates from the gates' dataIndices. Here dat.index stands for the
		// position in d, and the This Plot list below relies on the same, so the two must match.
		for (int i = 0; i < d.size(); i++) {
			Vector v = new Vector();
			for (int j = 0; j < g.size(); j++) {
				Gate k = (Gate)g.elementAt(j);
				FACSData dat = (FACSData)d.elementAt(i);
				if (FACSManip.arrayContains(k.dataIndices, dat.index))
					v.add(new Integer(j));
			}
			selGates.put(new Integer(i),v);
		}
		names = new String[d.size()];
		for (int i = 0; i < d.size(); i++) {
			FACSData dat = (FACSData)d.elementAt(i);
			names[i] = dat.getName();
		}
		getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
		
		JPanel pLists = new JPanel();
		list = new JList(names);
		list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		list.setVisibleRowCount(-1);
		JScrollPane sp1 = new JScrollPane(list);
		sp1.setPreferredSize(new Dimension(120,170));
		sp1.setBorder(BorderFactory.createTitledBorder("All Loaded"));
		pLists.add(sp1);
		
		JPanel pButtons = new JPanel();
		pButtons.setLayout(new GridLayout(2,1));
		JButton bAdd = new JButton("-->");
		bAdd.setActionCommand("add");
		bAdd.addActionListener(this);
		pButtons.add(bAdd);
		JButton bRemove = new JButton("<--");
		bRemove.setActionCommand("rem");
		bRemove.addActionListener(this);
		pButtons.add(bRemove);
		pLists.add(pButtons);
		
		dlmSel = new DefaultListModel();
		listSel = new JList(dlmSel);
		if (selected != null) {
			for (int i = 0; i < selected.length; i++) {
				added.add(new Integer(selected[i].index));
				// selected[i].index is used directly as a position into names.
				dlmSel.addElement(names[selected[i].index]);
			}
		}
		listSel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		listSel.setVisibleRowCount(-1);
		listSel.addListSelectionListener(this);
		JScrollPane sp2 = new JScrollPane(listSel);
		sp2.setPreferredSize(new Dimension(120,170));
		sp2.setBorder(BorderFactory.createTitledBorder("This Plot"));
		pLists.add(sp2);
		
		// The list shows each Gate through toString, and its row positions are the gate positions
		// stored in selGates.
		listGates = new JList(g);
		listGates.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		listGates.setVisibleRowCount(-1);
		JScrollPane sp3 = new JScrollPane(listGates);
		sp3.setPreferredSize(new Dimension(120,170));
		sp3.setBorder(BorderFactory.createTitledBorder("Gates"));
		pLists.add(sp3);
		getContentPane().add(pLists);
		
		
		JPanel pFinish = new JPanel();
		JButton bOkay = new JButton("OK");
		bOkay.setActionCommand("ok");
		bOkay.addActionListener(this);
		pFinish.add(bOkay);
		JButton bCancel = new JButton("Cancel");
		bCancel.setActionCommand("cancel");
		bCancel.addActionListener(this);
		pFinish.add(bCancel);
		getContentPane().add(pFinish);
		
		// A double-click in All Loaded does the same as the --> button.
		MouseAdapter m = new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) add();
			}
		};
		
		list.addMouseListener(m);
		
		pack();
		show();
	}
	
	public void add() {
		// Selected indices and values come in the same ascending order, so position i matches in
		// both. Rows already in added are skipped. Example: selecting rows 0 and 2 with 2 already
		// added appends only 0.
		for (int i = 0; i < list.getSelectedIndices().length; i++) {
			if (!added.contains(new Integer(list.getSelectedIndices()[i]))) {
				added.add(new Integer(list.getSelectedIndices()[i]));
				dlmSel.addElement(list.getSelectedValues()[i]);
			}
		}
	}

	/**
	 * Needs a selected row in listSel. The row's gate selection goes with it, so valueChanged does
	 * not store it under the entry that moves up into its place.
	 */
	public void rem() {
		oldsel = -1;
		// added is shortened before the list model, because removing from dlmSel can fire
		// valueChanged, which reads added at the new selected row. The second getSelectedIndex
		// still returns the same row, because changing added leaves the list untouched.
		added.removeElementAt(listSel.getSelectedIndex());
		dlmSel.removeElementAt(listSel.getSelectedIndex());
	}
	
	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand().equals("ok")) {
			// valueChanged saves gates only when the row changes, so the row shown at OK is saved
			// here.
			oldsel = listSel.getSelectedIndex();
			if (oldsel != -1)
				selGates.put(added.elementAt(oldsel),makeVector(listGates.getSelectedIndices()));
			// Rebuilds every gate's dataIndices from selGates, covering all loaded data and not
			// only This Plot. Example: selGates {0:[1], 1:[0,1]} gives gate 0 the indices [1] and
			// gate 1 the indices [0,1]. The Gate objects from the constructor's Vector are changed
			// in place.
			Vector newgates = new Vector();
			for (int i = 0; i < gates.size(); i++) {
				Gate g = (Gate)gates.elementAt(i);
				Vector v = new Vector();
				for (int j = 0; j < data.size(); j++) {
					if (((Vector)selGates.get(new Integer(j))).contains(new Integer(i))) 
						v.add(new Integer(j));
				}
				g.dataIndices = FACSManip.makeArray(v);
				newgates.add(g);
			}
			gates = newgates;
			okay = true;
			hide();
			return;
		}
		// Cancel leaves every Gate's dataIndices as they were and okay false.
		if (e.getActionCommand().equals("cancel")) { hide(); return; }
		if (e.getActionCommand().equals("add")) { add(); return; }
		if (e.getActionCommand().equals("rem")) { rem(); return; }
	}
	
	public void valueChanged(ListSelectionEvent e) {
		if (e.getValueIsAdjusting()) return;
		// Store the gate selection of the previously shown row; rem clears oldsel first, so it is
		// still a row of added.
		if (oldsel != -1)
			selGates.put(added.elementAt(oldsel),makeVector(listGates.getSelectedIndices()));
		oldsel = listSel.getSelectedIndex();
		Vector v = new Vector();
		// A row with no selection shows no gates selected.
		if (oldsel != -1) v = (Vector)selGates.get(added.elementAt(oldsel));
		listGates.setSelectedIndices(FACSManip.makeArray(v));
	}
	
	public Vector makeVector(int[] v) {
		Vector out = new Vector();
		for (int i = 0; i < v.length; i++)
			out.add(new Integer(v[i]));
		return out;
	}
}
