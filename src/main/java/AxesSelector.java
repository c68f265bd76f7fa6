/*
 * A modal dialog with three combo boxes over the same parameter names, preselected at the given x,
 * y and z indices, for choosing plot axes. The constructor blocks in show() until the OK button
 * hides the dialog. The choices stay in cbX, cbY and cbZ, while the x, y and z fields keep the
 * starting indices.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

class AxesSelector extends JDialog implements ActionListener {
	String[] params;
	int x,y,z;
	JComboBox cbX,cbY,cbZ;
	
	public AxesSelector (JFrame f, String[] p, int x, int y, int z) {
		super(f,"Choose Axes",true);
		params = p;
		this.x = x;
		this.y = y;
		this.z = z;
		
		getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
		
		JPanel p1 = new JPanel();
		p1.add(new JLabel("X:"));
		cbX = new JComboBox(params);
		// Each starting index must lie within params (or be -1 for no selection), or Swing throws
		// while the dialog is being built.
		cbX.setSelectedIndex(x);
		p1.add(cbX);
		getContentPane().add(p1);
		
		JPanel p2 = new JPanel();
		p2.add(new JLabel("Y:"));
		cbY = new JComboBox(params);
		cbY.setSelectedIndex(y);
		p2.add(cbY);
		getContentPane().add(p2);
		
		JPanel p3 = new JPanel();
		p3.add(new JLabel("Z:"));
		cbZ = new JComboBox(params);
		cbZ.setSelectedIndex(z);
		p3.add(cbZ);
		getContentPane().add(p3);
		
		JButton ok = new JButton("OK");
		ok.setActionCommand("okay");
		ok.addActionListener(this);
		getContentPane().add(ok);
		
		pack();
		// On a modal dialog this call returns only after actionPerformed hides it.
		show();
	}
	
	public void actionPerformed(ActionEvent e) {
		hide();
	}
}
