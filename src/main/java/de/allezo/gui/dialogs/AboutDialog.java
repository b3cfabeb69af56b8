package de.allezo.gui.dialogs;

import de.allezo.core.Session;
import de.allezo.util.Environment;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;

@SuppressWarnings("serial")
public class AboutDialog extends Dialog {

	public AboutDialog(JFrame parent) {
		super(parent);

		super.setTitle("About ADANCO " + Session.PROGRAM_VERSION);
		setModalityType(java.awt.Dialog.ModalityType.APPLICATION_MODAL);

		GridBagLayout gridBagLayout = new GridBagLayout();
		// The single column has weight 1.0, so it takes all extra horizontal space.
		gridBagLayout.columnWeights = new double[] { 1.0 };

		getContentPane().setLayout(gridBagLayout);

		setSizeByScreenSize(0.2, 0.4);
		centerOnScreen();

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(10, 10, 10, 10);
		gbc.gridx = 0;
		gbc.gridy = 0;

		JLabel imgLabel = new JLabel(new ImageIcon(
				Environment.getResource("logo/about.png")));
		getContentPane().add(imgLabel, gbc);
		addRow(getContentPane(), gbc, imgLabel);

		// Later rows reuse gbc, so these insets, fill and anchor apply to every following addRow
		// call until they are changed again.
		gbc.insets = new Insets(2, 1, 2, 1);
		gbc.fill = GridBagConstraints.VERTICAL;
		gbc.anchor = GridBagConstraints.SOUTH;
		addRow(getContentPane(), gbc,
				getLabel("Version: ADANCO " + Session.PROGRAM_VERSION));

		gbc.insets = new Insets(10, 1, 2, 1);
		addRow(getContentPane(), gbc,
				getLabel("\u00A9 2024 ADANCO Development Team"));

		// pack() resizes the window to fit its rows, so it must be centered again; the earlier
		// sizing and centering only hold until this point.
		pack();
		centerOnScreen();

		setResizable(false);
	}

}
