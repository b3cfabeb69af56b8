package de.allezo.gui.dialogs;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.Toolkit;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;

/**
 * Base of the program's dialogs, with helpers for size, position and simple row layouts. Inside
 * this package the name hides java.awt.Dialog, which must be written out in full.
 */
@SuppressWarnings("serial")
public abstract class Dialog extends JDialog {

	public Dialog() {
		super();
	}

	public Dialog(Frame owner) {
		super(owner);
	}

	public Dialog(java.awt.Dialog owner) {
		super(owner);
	}

	/**
	 * Places the dialog in the middle of the screen, using its current size.
	 */
	public void centerOnScreen() {
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// Uses the current size, so call it after setSize or pack. For example, an 800x600 dialog
		// on a 1920x1080 screen goes to (560, 240).
		setLocation(screenSize.width / 2 - getSize().width / 2, screenSize.height / 2 - getSize().height / 2);
	}

	/**
	 * Sets width and height to the same fraction of the screen's width and height.
	 */
	public void setSizeByScreenSize(double fraction) {
		setSizeByScreenSize(fraction, fraction);
	}

	/**
	 * Sets the size at once, so getSize() returns the new size straight afterwards.
	 */
	public void setSizeByScreenSize(double widthFraction, double heightFraction) {
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// The cast truncates: 0.5 of a width of 1365 gives 682.
		setSize((int) (screenSize.width * widthFraction), (int) (screenSize.height * heightFraction));
	}

	/**
	 * Adds the component at the constraints' cell and moves the constraints one row down; the
	 * other constraint fields stay as they are for the next row.
	 */
	protected void addRow(Container c, GridBagConstraints gbc, JComponent comp) {
		// GridBagLayout stores its own copy of the constraints, so changing gbc afterwards leaves
		// the added component where it is.
		c.add(comp, gbc);
		gbc.gridy++;
	}

	protected JLabel getLabel(String text) {
		return new JLabel(text);
	}
}
