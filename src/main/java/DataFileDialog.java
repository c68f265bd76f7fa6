/*
 * A modal dialog for editing each data set's display name and parameter long names. The list picks
 * a data set and genInputPanel rebuilds the form for it. valueChanged writes the fields back into
 * the previously shown FACSData at oldIndex before building the next form. OK saves the current
 * row and hides. Edits written on a row change stay in the data even without OK.
 */
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class DataFileDialog extends JDialog implements ActionListener, ListSelectionListener {
	Vector data;
	JTextField tfName;
	/**
	 * One field per parameter of the data set currently shown. It is replaced each time the form
	 * is rebuilt.
	 */
	JTextField[] tfParams;
	JPanel pInput;
	
	JList list;
	int oldIndex;
	
	public DataFileDialog(JFrame parent, Vector data) {
		super(parent, "Data Files", true);
		this.setLocation(200,200);
		this.data = data;
		getContentPane().setLayout(new BorderLayout());
		String[] names = new String[data.size()];
		for (int i = 0; i < data.size(); i++) {
			names[i] = ((FACSData)data.elementAt(i)).filename;
		}
		list = new JList(names);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Assumes data is non-empty, since the fields are first built from element 0.
		list.setSelectedIndex(0);
		oldIndex = 0;
		list.setVisibleRowCount(-1);
		list.addListSelectionListener(this);
		JScrollPane sp = new JScrollPane(list);
		sp.setPreferredSize(new Dimension(150,100));
		getContentPane().add(sp, BorderLayout.WEST);
		
		pInput = new JPanel();
		pInput.setLayout(new GridLayout(0,2));
		genInputPanel(pInput,(FACSData)data.elementAt(0));
		getContentPane().add(pInput, BorderLayout.CENTER);
		
		JPanel buttons = new JPanel();
		JButton ok = new JButton("OK");
		ok.setActionCommand("ok");
		ok.addActionListener(this);
		buttons.add(ok);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		
		pack();
		show();
	}
	
	public void genInputPanel(JPanel p,  FACSData d) {
		// The panel is a two-column grid, so it is cleared and then filled in label/field pairs.
		p.removeAll();
		p.add(new JLabel("Sample Name: "));
		tfName = new JTextField(d.getName(),20);
		p.add(tfName);
		// The two separators fill one whole grid row, which keeps the parameter pairs aligned.
		p.add(new JSeparator());
		p.add(new JSeparator());
		genParamFields(p, d);
		validate();
	}
	
	public void genParamFields(JPanel p, FACSData d) {
		tfParams = new JTextField[d.params.length];
		for (int i = 0; i < d.params.length; i++) {
			// The labels number parameters from 1 and show each short name. The fields start from
			// the long name.
			p.add(new JLabel("P"+(i+1)+" ("+d.params[i].sname+"): "));
			tfParams[i] = new JTextField(d.params[i].lname);
			p.add(tfParams[i]);
		}
	}
	
	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand().equals("ok")) {
			oldIndex = list.getSelectedIndex();
			if (oldIndex != -1) {
				FACSData d = (FACSData)data.elementAt(oldIndex);
				d.name = tfName.getText();
				for (int i = 0; i < d.params.length; i++) {
					d.params[i].lname = tfParams[i].getText(); 
				}
				data.setElementAt(d,oldIndex);
			}
			hide(); return;
		}
	}
	
	public void valueChanged(ListSelectionEvent e) {
		if (e.getValueIsAdjusting()) return;
		JList l = (JList)e.getSource();
		// A deselected list keeps its last row, whose fields are still shown.
		if (l.getSelectedIndex() == -1) { l.setSelectedIndex(oldIndex); return; }
		// The old row is saved before genInputPanel replaces tfName and tfParams, and oldIndex is
		// updated only after that.
		FACSData d = (FACSData)data.elementAt(oldIndex);
		d.name = tfName.getText();
		for (int i = 0; i < d.params.length; i++) {
			d.params[i].lname = tfParams[i].getText(); 
		}
		data.setElementAt(d,oldIndex);
		genInputPanel(pInput,(FACSData)data.elementAt(l.getSelectedIndex()));
		oldIndex = l.getSelectedIndex();
	}
}
