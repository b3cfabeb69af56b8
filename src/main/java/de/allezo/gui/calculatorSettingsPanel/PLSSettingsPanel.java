/*
 * Builds the settings panel for the PLS calculator: an algorithm box with a stop threshold, an
 * iteration limit and an inner weighting scheme, a missing-value box of radio buttons, and the
 * bootstrap panel obtained from the superclass through getBSPanel. The constructor first builds
 * the widgets in initGUI and then fills them from the current project's PLS settings. The public
 * getters read the widgets when they are called, so they return whatever the user has entered.
 * setDefaultSettings calls the superclass version and then reloads the widgets from the default
 * settings.
 */
package de.allezo.gui.calculatorSettingsPanel;

import de.allezo.core.Session;
import de.allezo.gui.dialogs.Dialog;
import de.allezo.model.InnerWeightingScheme;
import de.allezo.model.MissingValueTreatment;
import de.allezo.model.calculator.CalculatorSettings;
import de.allezo.model.calculator.CalculatorType;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Random;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.log4j.Logger;

public class PLSSettingsPanel extends SettingsPanel {
	private static final Logger log = Logger.getLogger(PLSSettingsPanel.class);

	private JComboBox<InnerWeightingScheme> weightingSchemeCB_;
	private JFormattedTextField thresholdFTF_;
	private JFormattedTextField iterationLimitFTF_;
	private MissingValuePanel missingValuePanel_;

	public PLSSettingsPanel(Dialog parent) {
		super(parent);

		// initGUI must run first, because the combo box, both text fields and the missing-value
		// panel are created inside it, and initValues writes straight into those fields.
		initGUI();
		initValues(Session.getSession().getProject().getCalculatorSettings(CalculatorType.PLS));
	}

	public InnerWeightingScheme getInnerWeightingScheme() {
		return (InnerWeightingScheme) weightingSchemeCB_.getSelectedItem();
	}

	public MissingValueTreatment getMissingValueTreatment() {
		return missingValuePanel_.getMissingValueTreatment();
	}

	/**
	 * Parses the raw text rather than the formatted value, so a blank or non-numeric entry makes
	 * Double.parseDouble throw NumberFormatException.
	 */
	public double getThreshold() {
		return Double.parseDouble(thresholdFTF_.getText());
	}

	/**
	 * The cast relies on the field holding an Integer, which initValues establishes by setting an
	 * Integer value.
	 */
	public int getIterationlimit() {
		return ((Integer) iterationLimitFTF_.getValue()).intValue();
	}

	/**
	 * Copies each stored setting into its widget. The threshold goes in as text, so 1.0E-5 becomes
	 * "1.0E-5", which getThreshold parses back to the same double.
	 */
	private void initValues(CalculatorSettings settings) {
		weightingSchemeCB_.setSelectedItem(settings.getInnerWeightingScheme());
		missingValuePanel_.setMissingValueTreatment(settings.getMissingValueTreatment());
		thresholdFTF_.setText(String.valueOf(settings.getThreshold()));
		iterationLimitFTF_.setValue(Integer.valueOf(settings.getIterations()));
	}

	private void initGUI() {

		panel_ = new JPanel();
		panel_.setAlignmentY(Component.TOP_ALIGNMENT);
		GridBagLayout gridBagLayout = new GridBagLayout();
		// Four row weights for three filled rows: row 3 holds no component, and its weight of 1.0
		// takes all extra height so the boxes stay packed at the top.
		gridBagLayout.rowWeights = new double[] { 0.0, 0.0, 0.0, 1.0 };
		gridBagLayout.rowHeights = new int[] { 0, 0, 0, 0, 0 };
		// The single column has weight 1.0, so with HORIZONTAL fill each box stretches to the
		// panel's width.
		gridBagLayout.columnWeights = new double[] { 1.0 };
		panel_.setLayout(gridBagLayout);

		// One constraints object is reused for every add, because GridBagLayout copies the
		// constraints at each add, so later changes do not move earlier components.
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.NORTH;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(0, 0, 5, 0);
		gbc.gridx = 0;
		gbc.gridy = 0;
		JPanel algorithmSettingsPanel = new AlgorithmSettingsPanel();
		panel_.add(algorithmSettingsPanel, gbc);

		gbc.anchor = GridBagConstraints.NORTH;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(0, 0, 5, 0);
		gbc.gridx = 0;
		gbc.gridy = 1;
		missingValuePanel_ = new MissingValuePanel();
		panel_.add(missingValuePanel_, gbc);

		gbc.anchor = GridBagConstraints.NORTH;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		// The last box gets no bottom inset, unlike the 5-pixel gap under the first two.
		gbc.insets = new Insets(0, 0, 0, 0);
		gbc.gridx = 0;
		gbc.gridy = 2;
		JPanel bootstrapPanel = getBSPanel();
		panel_.add(bootstrapPanel, gbc);
	}

	@Override
	public void setDefaultSettings() {
		super.setDefaultSettings();
		initValues(CalculatorSettings.getDefaultSettings());
	}

	/**
	 * A non-static inner class, so its constructor can assign the outer fields thresholdFTF_,
	 * iterationLimitFTF_ and weightingSchemeCB_. The label column and the editor column share
	 * extra width in a 1:3 ratio.
	 */
	private class AlgorithmSettingsPanel extends JPanel {
		public AlgorithmSettingsPanel() {
			setAlignmentY(Component.TOP_ALIGNMENT);
			setBorder(new TitledBorder(
					UIManager.getBorder("TitledBorder.border"),
					"Algorithm Settings", TitledBorder.LEADING,
					TitledBorder.TOP, null, null));

			GridBagLayout gbl_algorithmPanel = new GridBagLayout();
			gbl_algorithmPanel.columnWidths = new int[] { 0, 0 };
			gbl_algorithmPanel.columnWeights = new double[] { 1.0, 3.0 };
			gbl_algorithmPanel.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.0 };
			setLayout(gbl_algorithmPanel);

			JLabel lblStopCriterion = new JLabel("Stop Criterion:");
			lblStopCriterion.setHorizontalTextPosition(SwingConstants.LEFT);
			lblStopCriterion
					.setHorizontalAlignment(SwingConstants.LEFT);
			GridBagConstraints gbc_lblStopCriterion = new GridBagConstraints();
			gbc_lblStopCriterion.fill = GridBagConstraints.VERTICAL;
			gbc_lblStopCriterion.anchor = GridBagConstraints.WEST;
			gbc_lblStopCriterion.insets = new Insets(0, 0, 5, 5);
			gbc_lblStopCriterion.gridx = 0;
			gbc_lblStopCriterion.gridy = 0;
			add(lblStopCriterion, gbc_lblStopCriterion);

			thresholdFTF_ = new JFormattedTextField();
			GridBagConstraints gbc_thresholdFTF = new GridBagConstraints();
			gbc_thresholdFTF.insets = new Insets(0, 0, 5, 0);
			gbc_thresholdFTF.fill = GridBagConstraints.BOTH;
			gbc_thresholdFTF.gridx = 1;
			gbc_thresholdFTF.gridy = 0;
			add(thresholdFTF_, gbc_thresholdFTF);

			JLabel lblMaximumNumberOf = new JLabel("Maximum number of iterations:");
			lblMaximumNumberOf.setHorizontalAlignment(SwingConstants.LEFT);
			GridBagConstraints gbc_lblMaximumNumberOf = new GridBagConstraints();
			gbc_lblMaximumNumberOf.anchor = GridBagConstraints.WEST;
			gbc_lblMaximumNumberOf.insets = new Insets(0, 0, 5, 5);
			gbc_lblMaximumNumberOf.gridx = 0;
			gbc_lblMaximumNumberOf.gridy = 1;
			add(lblMaximumNumberOf, gbc_lblMaximumNumberOf);

			iterationLimitFTF_ = new JFormattedTextField();
			GridBagConstraints gbc_iterationLimitFTF = new GridBagConstraints();
			gbc_iterationLimitFTF.fill = GridBagConstraints.HORIZONTAL;
			gbc_iterationLimitFTF.anchor = GridBagConstraints.NORTH;
			gbc_iterationLimitFTF.insets = new Insets(0, 0, 5, 0);
			gbc_iterationLimitFTF.gridx = 1;
			gbc_iterationLimitFTF.gridy = 1;
			add(iterationLimitFTF_, gbc_iterationLimitFTF);

			JLabel lblInnerWeightingScheme = new JLabel("Inner weighting scheme:");
			GridBagConstraints gbc_lblInnerWeightingScheme = new GridBagConstraints();
			gbc_lblInnerWeightingScheme.anchor = GridBagConstraints.WEST;
			gbc_lblInnerWeightingScheme.insets = new Insets(0, 0, 5, 5);
			gbc_lblInnerWeightingScheme.gridx = 0;
			gbc_lblInnerWeightingScheme.gridy = 2;
			add(lblInnerWeightingScheme, gbc_lblInnerWeightingScheme);

			weightingSchemeCB_ = new JComboBox<InnerWeightingScheme>();
			// The model lists every InnerWeightingScheme constant in declaration order, so
			// initValues can select any scheme that a settings object holds.
			weightingSchemeCB_.setModel(new DefaultComboBoxModel<InnerWeightingScheme>(InnerWeightingScheme
					.values()));
			GridBagConstraints gbc_comboBox = new GridBagConstraints();
			gbc_comboBox.fill = GridBagConstraints.HORIZONTAL;
			gbc_comboBox.insets = new Insets(0, 0, 5, 0);
			gbc_comboBox.gridx = 1;
			gbc_comboBox.gridy = 2;
			add(weightingSchemeCB_, gbc_comboBox);
		}
	}

	/**
	 * Shows one radio button per treatment in a single ButtonGroup, with extra editors on the
	 * Constant and Random rows. The five prototype treatments only supply names: each button's
	 * text and action command is a name, and the getter and setter map between buttons and
	 * treatments by comparing names.
	 */
	private class MissingValuePanel extends JPanel {
		private final JRadioButton ignoreButton_;
		private final JRadioButton meanButton_;
		private final JRadioButton medianButton_;
		private final JRadioButton constantButton_;
		private final JRadioButton randomButton_;
		private final ButtonGroup bg_;
		private final JSpinner constantValueSpinner_;
		private final JSpinner seedSpinner_;

		/**
		 * Both start at 0, matching the spinners' initial values. Only the spinner listeners
		 * update them, so they always hold the last spinner value.
		 */
		private double constantValue_;
		private int seed_;

		private final MissingValueTreatment ignore_ = new MissingValueTreatment.Ignore();
		private final MissingValueTreatment mean_ = new MissingValueTreatment.Mean();
		private final MissingValueTreatment median_ = new MissingValueTreatment.Median();
		/**
		 * The 0.0 and 0 arguments are never read; only the names of these prototypes are used.
		 */
		private final MissingValueTreatment constant_ = new MissingValueTreatment.Constant(0.0);
		private final MissingValueTreatment random_ = new MissingValueTreatment.Random(0);

		public MissingValuePanel() {
			setAlignmentY(Component.TOP_ALIGNMENT);
			setBorder(new TitledBorder(UIManager
							.getBorder("TitledBorder.border"),
							"Missing Value Treatment", TitledBorder.LEADING,
							TitledBorder.TOP, null, null));
			GridBagLayout gbl = new GridBagLayout();
			gbl.columnWeights = new double[] { 1.0 };
			setLayout(gbl);

			GridBagConstraints gbc = new GridBagConstraints();
			gbc.insets = new Insets(1, 2, 1, 2);
			gbc.anchor = GridBagConstraints.WEST;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			// Every row starts at column 0. gridy keeps its RELATIVE default, so each call to
			// addRadioButton places its row below the previous one.
			gbc.gridx = 0;

			bg_ = new ButtonGroup();
			ignoreButton_ = makeButton(ignore_);
			addRadioButton(ignoreButton_, bg_, gbc);
			meanButton_ = makeButton(mean_);
			addRadioButton(meanButton_, bg_, gbc);
			medianButton_ = makeButton(median_);
			addRadioButton(medianButton_, bg_, gbc);
			constantButton_ = makeButton(constant_);

			/*
			 * constant
			 */
			SpinnerNumberModel doubleModel = new SpinnerNumberModel(0.0,
					Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, 0.1);
			constantValueSpinner_ = new JSpinner(doubleModel);
			// Any change to the spinner caches the new value and selects the Constant button, so
			// editing the number also chooses that treatment. This includes the setValue call in
			// setMissingValueTreatment.
			constantValueSpinner_.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
					constantValue_ = ((Double) constantValueSpinner_.getValue())
							.doubleValue();
					constantButton_.setSelected(true);
				}
			});
			addRadioButton(constantButton_, bg_, gbc, constantValueSpinner_);

			/*
			 * random
			 */
			randomButton_ = makeButton(random_);
			JLabel seedlbl = new JLabel("Seed: ");
			SpinnerNumberModel intModel = new SpinnerNumberModel(0,
					Integer.MIN_VALUE, Integer.MAX_VALUE, 1);
			seedSpinner_ = new JSpinner(intModel);
			// Works like the constant spinner: a change caches the seed and selects the Random
			// button.
			seedSpinner_.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
					seed_ = ((Integer) seedSpinner_.getValue()).intValue();
					randomButton_.setSelected(true);
				}
			});
			JButton generateButton_ = new JButton("Generate");
			generateButton_.addActionListener(new ActionListener() {
				// One unseeded generator is created per Generate button and reused for every
				// click.
				private final Random generator = new Random();

				@Override
				public void actionPerformed(ActionEvent event) {
					// Setting the spinner fires its change listener, which stores the new seed in
					// seed_.
					seedSpinner_.setValue(Integer.valueOf(generator.nextInt()));
					randomButton_.setSelected(true);
				}
			});
			addRadioButton(randomButton_, bg_, gbc, seedlbl, seedSpinner_,
					generateButton_);
			// Selects the first button added to the group, Ignore, because ButtonGroup keeps
			// buttons in insertion order. This means a button is selected from construction on,
			// which getMissingValueTreatment depends on.
			bg_.getElements().nextElement().setSelected(true);
		}

		private JRadioButton makeButton(MissingValueTreatment mvt) {
			JRadioButton button = new JRadioButton();
			button.setText(mvt.getName());
			// The action command is stored on the button model, where getMissingValueTreatment
			// reads it back through bg_.getSelection().
			button.setActionCommand(mvt.getName());
			button.setToolTipText(mvt.getDescription());
			return button;
		}

		/**
		 * Puts the button in the current column and each extra in the next column of the same row,
		 * and the last extra spans the rest of the row. For the Random row: button at column 0,
		 * label at column 1, spinner at column 2, Generate at column 3 with REMAINDER. It mutates
		 * the shared gbc, so rows depend on call order.
		 */
		private void addRadioButton(JRadioButton button, ButtonGroup bg,
				GridBagConstraints gbc, JComponent... extra) {
			bg.add(button);
			// A row with extras narrows the button to one cell, leaving columns free for the
			// extras.
			if (extra.length > 0) {
				gbc.gridwidth = 1;
			}
			add(button, gbc);
			for (int c = 0; c < extra.length; c++) {
				if (c == extra.length - 1) {
					gbc.gridwidth = GridBagConstraints.REMAINDER;
				}
				gbc.gridx++;
				add(extra[c], gbc);
			}
			// Resets to column 0 and a full-width span, so a later row with no extras spans the
			// whole row.
			gbc.gridx = 0;
			gbc.gridwidth = GridBagConstraints.REMAINDER;
		}

		/**
		 * Builds a new treatment from the selected button's name. Constant and Random take the
		 * cached spinner values. Any name that matches no prototype throws IllegalStateException.
		 */
		public MissingValueTreatment getMissingValueTreatment() {
			String choice = bg_.getSelection().getActionCommand();
			log.debug("Choice is " + choice);
			if (choice.equals(ignore_.getName())) {
				return new MissingValueTreatment.Ignore();
			} else if (choice.equals(mean_.getName())) {
				return new MissingValueTreatment.Mean();
			} else if (choice.equals(median_.getName())) {
				return new MissingValueTreatment.Median();
			} else if (choice.equals(constant_.getName())) {
				return new MissingValueTreatment.Constant(constantValue_);
			} else if (choice.equals(random_.getName())) {
				return new MissingValueTreatment.Random(seed_);
			} else {
				throw new IllegalStateException("No MissingValueTreatment was chosen.");
			}
		}

		/**
		 * Clears the group and then selects the button whose name matches mvt's name. The casts
		 * assume that a matching name implies the matching subclass. An unknown name throws, and
		 * in that case the selection has already been cleared.
		 */
		public void setMissingValueTreatment(MissingValueTreatment mvt) {
			bg_.clearSelection();
			if (mvt.getName().equals(ignore_.getName())) {
				ignoreButton_.setSelected(true);
			} else if (mvt.getName().equals(mean_.getName())) {
				meanButton_.setSelected(true);
			} else if (mvt.getName().equals(median_.getName())) {
				medianButton_.setSelected(true);
			} else if (mvt.getName().equals(constant_.getName())) {
				constantButton_.setSelected(true);
				// Setting the spinner also fires its listener, which updates constantValue_ and
				// keeps the getter consistent with the displayed value.
				constantValueSpinner_
						.setValue(((MissingValueTreatment.Constant) mvt).getAttribute());
			} else if (mvt.getName().equals(random_.getName())) {
				randomButton_.setSelected(true);
				seedSpinner_.setValue(((MissingValueTreatment.Random) mvt)
						.getAttribute());
			} else {
				throw new IllegalStateException(
						"[PLSSettingsPanel] No MissingValueTreatment was found.");
			}
		}
	}
}
