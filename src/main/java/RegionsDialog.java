/*
 * Modal dialog listing regions in a table backed by RegionsTableModel over the caller's vectors,
 * with OK and Cancel buttons. The constructor builds, packs and shows it; since the dialog is
 * modal, show blocks until a button hides it, so okay is settled once the constructor returns.
 * Table edits go into the passed vectors as they are made, whichever button closes the dialog.
 */
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

class RegionsDialog extends JDialog implements ActionListener {
	RVector regions;
	Vector rNames, rDisplayed;
	FParameter[] params;
	boolean okay;
	JTable table;
	boolean showVis;
	
	public RegionsDialog(JFrame frame, boolean showVis, RVector regions, Vector rNames, Vector rDisplayed, FParameter[] params) {
		super(frame,"Show/Hide Gates",true);
		this.regions = regions;
		this.rDisplayed = rDisplayed;
		this.rNames = rNames;
		this.params = params;
		this.showVis = showVis;
		okay = false;
		getContentPane().setLayout(new BoxLayout(getContentPane(),BoxLayout.Y_AXIS));
		RegionsTableModel regionsTableModel = new RegionsTableModel(showVis,regions,rNames,rDisplayed,params);
		table = new JTable(regionsTableModel);
		table.setPreferredScrollableViewportSize(new Dimension(650,150));
		JScrollPane scrollPane = new JScrollPane(table);
		getContentPane().add(scrollPane);
		JPanel panel = new JPanel();
		JButton button = new JButton("OK");
		button.addActionListener(this);
		button.setActionCommand("ok");
		panel.add(button);
		button = new JButton("Cancel");
		button.addActionListener(this);
		button.setActionCommand("cancel");
		panel.add(button);
		getContentPane().add(panel);
		pack();
		show();
	}
	
	public void actionPerformed(ActionEvent e) {
		if(e.getActionCommand()=="ok") {
			// Only OK sets okay; Cancel just hides the dialog.
			okay = true;
			setVisible(false);
		}
		if(e.getActionCommand()=="cancel") {
			setVisible(false);
		}
	}
}
