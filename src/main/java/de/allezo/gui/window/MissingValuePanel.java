/*
 * Edits one missing value: a text value plus a boolean mask that says, for each indicator, whether
 * it uses that value. The mask, the indicator list and the checkbox list are aligned by index, and
 * every checkbox action reads and writes that one mask. The "Select all" box sets or clears the
 * whole mask and is kept in step after each single toggle. The text is copied into the missing
 * value only when saveValue runs, either on focus loss or by a direct call. Delete hands this
 * panel back to the owning tab for removal.
 */
package de.allezo.gui.window;

import de.allezo.gui.dialogs.data.MissingValueTab;
import de.allezo.model.MissingValue;
import de.allezo.model.graph.GraphIndicator;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public class MissingValuePanel extends JPanel implements ActionListener, FocusListener {

	/**
	 * Logger
	 */
	private static final Logger			log					= Logger.getLogger(MissingValuePanel.class);

	/**
	 * Input field for the missing value
	 */
	private JTextField					txt_value;

	/**
	 * Ordered list of all indicators
	 */
	private final ArrayList<GraphIndicator>	lstIndicators;

	/**
	 * List of checkbox to select fr each indicator if it uses this missing
	 * value
	 */
	private final ArrayList<JCheckBox>		lstCheckBox;

	/**
	 * Checkbox to select/deselect all fields
	 */
	private JCheckBox						selectAll;

	/**
	 * Pointer to the MissingValueTab where this panels exists
	 */
	private final MissingValueTab			missingValueTab;

	/**
	 * Edited in place by the checkboxes and the text field. Mask slot i belongs to lstIndicators
	 * index i and lstCheckBox index i.
	 */
	private final MissingValue missingValue;

	/**
	 * Action commands
	 */
	private final static String			SELECT_ALL 			= "Select all";
	private final static String			DELETE				= "Delete";

	public MissingValuePanel(ArrayList<GraphIndicator> lstIndicators, MissingValueTab missingValueTab) {
		// Starts with an empty value and a mask sized to the indicator count, so there is one slot
		// for each indicator.
		this(lstIndicators, missingValueTab, new MissingValue("", lstIndicators.size()));
	}

	public MissingValuePanel(ArrayList<GraphIndicator> lstIndicators, MissingValueTab missingValueTab, MissingValue missingValue) {
		this.lstIndicators = lstIndicators;
		this.missingValueTab = missingValueTab;
		this.missingValue = missingValue;
		this.lstCheckBox = new ArrayList<>();
		initGUI();
	}

	/**
	 * Initializing GUI
	 */
	private void initGUI() {
		setLayout(new BorderLayout());

		// Delete button
		JButton bt_delete = new JButton(DELETE);
		bt_delete.addActionListener(this);
		bt_delete.setActionCommand(DELETE);
		add(bt_delete, BorderLayout.NORTH);

		GridBagLayout 		gbl 	= new GridBagLayout();
		GridBagConstraints 	gbc		= new GridBagConstraints();
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		gbc.anchor = GridBagConstraints.FIRST_LINE_START;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.insets = new Insets(1, 1, 1, 1);
		JPanel center = new JPanel(gbl);
		add(center, BorderLayout.CENTER);

		// Input field
		JPanel valuePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		JLabel lbl_value = new JLabel("Value:");
		gbc.gridx = 0;
		gbc.gridy = 0;
		valuePanel.add(lbl_value);
		txt_value = new JTextField(missingValue.getValue(), 5);
		txt_value.addFocusListener(this);
		valuePanel.add(txt_value);
		center.add(valuePanel, gbc);

		// Select all checkbox
		gbc.gridx = 0;
		gbc.gridy++;
		selectAll = new JCheckBox(SELECT_ALL);
		// Derived from the mask, so a loaded value whose mask is all true starts with this box
		// checked.
		selectAll.setSelected(allSelected());
		selectAll.addActionListener(this);
		selectAll.setActionCommand(SELECT_ALL);
		center.add(selectAll, gbc);

		// Seperator
		gbc.gridy++;
		// The separator spans two grid columns. The width is then reset so the checkboxes that
		// follow take one column each.
		gbc.gridwidth = 2;
		center.add(new JSeparator(JSeparator.HORIZONTAL), gbc);
		gbc.gridwidth = 1;

		// Checkbox for all indicators
		gbc.gridx = 0;
		gbc.gridy++;
		int i=0;
		for (GraphIndicator indicator : lstIndicators) {
			JCheckBox box = new JCheckBox(indicator.getName());
			lstCheckBox.add(box);
			// The mask must have at least as many slots as there are indicators, or this read
			// throws an index error.
			box.setSelected(missingValue.getMask()[i]);
			box.addActionListener(this);
			// The index becomes the action command as digits, which actionPerformed parses back.
			// Digits cannot collide with the "Select all" or "Delete" commands.
			box.setActionCommand(i + "");
			center.add(box, gbc);
			gbc.gridy++;
			i++;
		}
	}

	/**
	 * Checks if all checkboxes are selected
	 */
	private boolean allSelected() {
		for (boolean b : missingValue.getMask()) {
			if (!b) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		String cmd = e.getActionCommand();

		if (cmd.equals(SELECT_ALL)) {
			// Taken before toggling. For example, the mask {true, false, true} is not all
			// selected, so every slot becomes true and "Select all" ends up checked.
			final boolean allSelected = allSelected();

			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					// Loops over the mask length but indexes lstCheckBox, so both lengths must
					// match.
					for (int i = 0; i < missingValue.getMask().length; i++) {
						missingValue.getMask()[i] = !allSelected;
						lstCheckBox.get(i).setSelected(missingValue.getMask()[i]);
					}
					selectAll.setSelected(!allSelected);

				}
			});

		} else {
			if (cmd.equals(DELETE)) {
				missingValueTab.removeMissingValue(this);
			} else {
				int i = Integer.parseInt(e.getActionCommand());
				// The slot is flipped rather than read from the box's state, so it stays correct
				// only while the box and the mask agree, which initGUI and the select-all branch
				// keep.
				missingValue.getMask()[i] = !missingValue.getMask()[i];
				log.debug(missingValue.getValue() + "Change mask of index = " + i);


				// Recomputed after the flip. For example, checking the last unchecked box makes
				// the whole mask true, and "Select all" becomes checked.
				final boolean allSelected = allSelected();

				SwingUtilities.invokeLater(new Runnable() {

					@Override
					public void run() {
						selectAll.setSelected(allSelected);

					}
				});
			}
		}
	}

	public boolean[] getMask() {
		return missingValue.getMask();
	}

	public String getValue() {
		return missingValue.getValue();
	}

	public MissingValue getMissingValue() {
		return missingValue;
	}

	@Override
	public void focusGained(FocusEvent e) {
	}

	@Override
	public void focusLost(FocusEvent e) {
		// Losing focus is the only automatic save, so edited text reaches the missing value once
		// the field loses focus.
		saveValue();
	}

	/**
	 * Saves the entered input
	 */
	public void saveValue() {
		// Public so callers can store the typed text without a focus change. Until then, getValue
		// returns the previous text.
		String value = txt_value.getText();
		log.debug("Value = " + value);
		missingValue.setValue(value);
	}
}
