/*
 * Shows a wizard step that reports properties of the imported data matrix, lets the user choose
 * how the data is treated, and holds the number of observations. getPanel stores the data and
 * matches it receives and rebuilds the whole panel from them. The radio buttons change the data's
 * type directly and refresh the observation spinner, and getData writes the spinner value into the
 * data before returning it. The step never blocks navigation, because its pre- and postcondition
 * always return true.
 */
package de.allezo.gui.dialogs.data;

import de.allezo.gui.util.Progressable;
import de.allezo.gui.window.Window;
import de.allezo.model.Data;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * This Panel will give you information on {@link Data} and gives you the
 * possibility to specify the data type.
 * 
 */
@SuppressWarnings("serial")
public class DatastructureTab extends JPanel implements Progressable,
		ActionListener {

	/**
	 * Data shown and edited by this step; the radio buttons and getData change it in place.
	 */
	private Data data;
	private int[] matches;
	private JPanel informationPanel;
	private JSpinner numObservations;

	@Override
	public JPanel getPanel(Data d, int[] matches) {
		this.data = d;
		this.matches = matches;

		// Removing the old components first keeps repeated calls from stacking a second copy of
		// the layout.
		removeAll();
		init();
		return this;
	}

	private void init() {
		setLayout(new BorderLayout());

		JPanel container = new JPanel(new BorderLayout());

		JPanel panel = new JPanel(new GridBagLayout());

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.PAGE_START;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 0;
		gbc.weighty = 0;
		gbc.insets = new Insets(5, 5, 5, 5);

		// Places the information panel in column 0 and the data type panel in column 1 of row 0;
		// the increment of gridy below then puts the observations panel at column 1, row 1, under
		// the data type choice.
		panel.add(getInformationsPanel(), gbc);
		gbc.gridx++;
		panel.add(getDatastructurePanel(), gbc);

		gbc.gridy++;
		panel.add(getObservationsPanel(), gbc);

		container.add(panel, BorderLayout.CENTER);
		add(container, BorderLayout.CENTER);

	}

	private JPanel getInformationsPanel() {
		informationPanel = new JPanel(new GridBagLayout());
		informationPanel.setBackground(new Color(230, 230, 230));

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weightx = 1.0;
		gbc.anchor = GridBagConstraints.LINE_START;
		gbc.insets = new Insets(2, 4, 10, 6);
		gbc.gridwidth = 2;

		JLabel header = new JLabel("ADANCO's assessment of input data:");
		Font f = header.getFont();
		Font font = new Font(f.getFontName(), Font.BOLD, f.getSize());
		header.setFont(font);
		informationPanel.add(header, gbc);

		gbc.insets = new Insets(3, 4, 3, 4);
		gbc.gridy++;
		gbc.gridwidth = 1;

		// ************************ Add different information to this

		addInformationToPanel("The data matrix does not contain missing values.", data.hasNoMissingValues(), gbc);
		addInformationToPanel("The data matrix is symmetric.", data.isSymmetric(), gbc);
		addInformationToPanel("The data matrix is positive semi-definite.", data.isSemiPositiveDeterminant(), gbc);
		addInformationToPanel("All entries on the main diagonal equal 1.", data.mainDiagonalEquals(1.0), gbc);

		return informationPanel;
	}

	private void addInformationToPanel(String message, boolean hasProperty, GridBagConstraints gbc) {
		JLabel iconLabel = new JLabel();
		ImageIcon icon = null;
		if (hasProperty) {
			icon = new ImageIcon(Window.class.getResource("/icons/tick.png"));
		} else {
			icon = new ImageIcon(Window.class.getResource("/icons/cross.png"));
		}

		iconLabel.setIcon(icon);
		// Each call adds one row, with the tick or cross icon in column 0 and the message in
		// column 1. It then resets gridx and advances gridy on the shared constraints, so the row
		// position carries over between calls.
		informationPanel.add(iconLabel, gbc);

		gbc.gridx++;

		JLabel messageLabel = new JLabel(message);
		informationPanel.add(messageLabel, gbc);
		gbc.gridx = 0;
		gbc.gridy++;
	}

	private JPanel getDatastructurePanel() {
		JPanel datastructurePanel = new JPanel(new GridBagLayout());
		datastructurePanel.setBackground(new Color(230, 230, 230));

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weightx = 1.0;
		gbc.anchor = GridBagConstraints.LINE_START;
		gbc.fill = GridBagConstraints.VERTICAL;
		gbc.insets = new Insets(2, 4, 10, 6);

		JLabel header = new JLabel("The data will be treated as:");
		Font f = header.getFont();
		Font font = new Font(f.getFontName(), Font.BOLD, f.getSize());
		header.setFont(font);
		datastructurePanel.add(header, gbc);

		gbc.insets = new Insets(3, 4, 3, 4);
		gbc.gridy++;

		ButtonGroup group = new ButtonGroup();

		for (Data.DataType dt : Data.DataType.values()) {
			JRadioButton rb = new JRadioButton(dt.getName());
			// Enum compareTo compares declaration order, so a type is selectable only when it is
			// declared at or before the type that analyseDataType reports for this data.
			rb.setEnabled(data.analyseDataType().compareTo(dt) >= 0);
			boolean dataTypeActive = data.getDataType().equals(dt);
			rb.addActionListener(this);
			// The action command is the type's name, which actionPerformed maps back to the type
			// through getTypeByName.
			rb.setActionCommand(dt.getName());
			rb.setSelected(dataTypeActive);
			group.add(rb);
			datastructurePanel.add(rb, gbc);
			gbc.gridy++;
		}
		return datastructurePanel;
	}

	public JPanel getObservationsPanel() {
		JPanel observationPanel = new JPanel(new GridBagLayout());
		observationPanel.setBackground(new Color(230, 230, 230));

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weightx = 1.0;
		gbc.anchor = GridBagConstraints.LINE_START;
		gbc.insets = new Insets(2, 4, 10, 6);

		JLabel header = new JLabel("Number of observations:");
		Font f = header.getFont();
		Font font = new Font(f.getFontName(), Font.BOLD, f.getSize());
		header.setFont(font);
		observationPanel.add(header, gbc);
		gbc.insets = new Insets(3, 4, 3, 4);
		gbc.gridy++;

		// Counts range from 0 to 1,000,000 in steps of 1.
		numObservations = new JSpinner(new SpinnerNumberModel(0, 0, 1000000, 1));

		// The spinner is disabled for raw data and enabled for other types; actionPerformed
		// applies the same rule when the type changes.
		if (data.getDataType().equals(Data.DataType.RAW)) {
			numObservations.setEnabled(false);
		} else {
			numObservations.setEnabled(true);
		}

		numObservations.setValue(data.getNumObservationsByDataType());

		observationPanel.add(numObservations, gbc);
		return observationPanel;
	}

	@Override
	public Data getData() {
		// Relies on getPanel having built the spinner. The value is written into the data so that
		// the count entered here reaches the next step.
		data.setNumObservations((Integer) numObservations.getValue());
		return data;
	}

	@Override
	public int[] getMatches() {
		return matches;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		final Data.DataType dataType = Data.DataType.getTypeByName(e.getActionCommand());

		switch (dataType) {
		case RAW:
			numObservations.setEnabled(false);
			break;

		case COVARIANCE_MATRIX:
		case CORRELATION_MATRIX:
			numObservations.setEnabled(true);
			break;

		default:
			break;
		}

		// The type is set before the spinner is reloaded so that getNumObservationsByDataType
		// answers for the newly chosen type. A type not listed in the switch keeps the spinner's
		// previous enabled state.
		data.setDataType(dataType);
		numObservations.setValue(data.getNumObservationsByDataType());
	}

	@Override
	public boolean preconditionSatisfied(Data d) {
		return true;
	}

	@Override
	public boolean postConditionSatisfied() {
		return true;
	}

}
