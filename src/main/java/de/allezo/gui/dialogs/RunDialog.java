/*
 * Lets the user pick a calculation profile, a model and PLS settings, then stores the settings on
 * the project and starts the calculation through the parent window. The constructor fills the
 * profile box from the session settings, selects the project's PLS profile and preselects the
 * window's current model. The radio button actions and itemStateChanged keep model and
 * calculationProfile in step with the user's choices. actionPerformed dispatches on the action
 * command strings of the buttons. On regaining focus, for example after the Edit profiles dialog,
 * the profile list is reloaded from the session.
 */
package de.allezo.gui.dialogs;

import de.allezo.core.Session;
import de.allezo.gui.calculatorSettingsPanel.PLSSettingsPanel;
import de.allezo.gui.calculatorSettingsPanel.SettingsPanel;
import de.allezo.gui.window.Window;
import de.allezo.io.file.settings.SettingsValue;
import de.allezo.model.InnerWeightingScheme;
import de.allezo.model.MissingValueTreatment;
import de.allezo.model.Model;
import de.allezo.model.Project;
import de.allezo.model.calculator.CalculationProfile;
import de.allezo.model.calculator.CalculatorSettings;
import de.allezo.model.calculator.CalculatorType;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

import org.apache.log4j.Logger;

public class RunDialog extends Dialog implements ActionListener, ItemListener, WindowFocusListener {

	private static final Logger log = Logger.getLogger(RunDialog.class);
	
	private static final String title = "Run";
	
	/**
	 * Typed as the application's Window so the dialog can ask for the current model and call
	 * startCalculation.
	 */
	private final Window parent;
	private final JComboBox<CalculationProfile> profileBox;
	private final CalculatorType calculatorType;
	private final SettingsPanel selectedPanel;
	/**
	 * The profile the dialog remembers, reselected whenever the combo box model is rebuilt;
	 * saveSettings replaces it with the box's selection.
	 */
	private CalculationProfile calculationProfile;
	/**
	 * Set only at the end of the constructor, so windowGainedFocus ignores focus events before the
	 * fields and profile box are ready.
	 */
	private boolean open = false;
	
	private final Project project;
	
	/**
	 * Stays null until a model button is chosen or the window's current model is found; the run
	 * command refuses to start while it is null.
	 */
	private Model model;
	
	public RunDialog(Window parent, final Project project){
		super(parent);
		
		this.addWindowFocusListener(this);
		
		this.parent = parent;
		this.project = project;
		model = null;

		this.setTitle(title);
		this.setModalityType(java.awt.Dialog.ModalityType.APPLICATION_MODAL);
		this.getContentPane().setLayout(new BorderLayout());
		this.setResizable(false);
		
		this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		
		JPanel titlePanel = new JPanel();
		titlePanel.setBorder(new EmptyBorder(5,5,5,5));
		titlePanel.setBackground(UIManager.getColor("Panel.background"));
		titlePanel.setLayout(new BorderLayout(0, 0));
		this.getContentPane().add(titlePanel,BorderLayout.NORTH);		
		
		JLabel titleLabel = new JLabel("Calculation profile:");
		titleLabel.setAlignmentY(0.0f);
		titleLabel.setHorizontalAlignment(SwingConstants.LEFT);
		titlePanel.add(titleLabel,BorderLayout.NORTH);
		
		
		JPanel profilePanel = new JPanel(new BorderLayout());
		JButton editProfiles = new JButton("Edit profiles");
		editProfiles.addActionListener(this);
		editProfiles.setActionCommand("editProfiles");
		profilePanel.add(editProfiles, BorderLayout.EAST);
		
		profileBox = new JComboBox<CalculationProfile>();
		// calculationProfile is still null at this point, so the selection made inside
		// setCalculationProfiles is replaced just below.
		setCalculationProfiles();

		calculationProfile = Session.getSession().getSettings().getCalculationProfile(
				project.getCalculatorSettings(CalculatorType.PLS).getProfileName());
		// Selected before the listeners are added, so this initial choice fires no item or action
		// event into the dialog.
		profileBox.getModel().setSelectedItem(calculationProfile);
		profileBox.addItemListener(this);
		profileBox.addActionListener(this);
		profilePanel.add(profileBox,BorderLayout.CENTER);		
		
		titlePanel.add(profilePanel,BorderLayout.SOUTH);
		
		JPanel modelScrollPanePanel = new JPanel();
		modelScrollPanePanel.setBorder(BorderFactory.createTitledBorder("Models"));
		JPanel modelPanel = new JPanel();
		GridLayout gl = new GridLayout(0,1);
		modelPanel.setLayout(gl);
		
		JScrollPane modelScrollPane = new JScrollPane(modelPanel,
				JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			modelScrollPanePanel.add(modelScrollPane);

		ButtonGroup modelBg = new ButtonGroup();
		
		if (project.getModels().isEmpty()){
			JLabel noModelsLabel = new JLabel("No models");
			modelPanel.add(noModelsLabel);
		} else {
			JPanel p = new JPanel();
			p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
			for (int i=0;i<project.getModels().size();i++) {
				final Model m = project.getModels().get(i);
				JRadioButton button = makeButton(m);
				modelBg.add(button);

				// The model that equals the window's current one is preselected and becomes model;
				// with no match, model stays null.
				if (m.equals(parent.getCurrentModel())) {
					button.setSelected(true);
					model = m;
				}
				
				p.add(button);
			}
			modelPanel.add(p);
		}
		
		this.getContentPane().add(modelScrollPanePanel, BorderLayout.WEST);
		
		CardLayout layout = new CardLayout();
		JPanel settingsPanel = new JPanel(layout);
		settingsPanel.setBorder(new EmptyBorder(5,5,5,5));
		
		
		// The calculator type is fixed to PLS, so the card layout holds one card, named by the
		// type, and saveSettings can cast the panel.
		calculatorType = CalculatorType.PLS;
		calculatorType.generatePanel(this);
		settingsPanel.add(calculatorType.getSettingsPanel().getPanel()
				,calculatorType.toString()
				);
		selectedPanel = calculatorType.getSettingsPanel();
				
		
		this.getContentPane().add(settingsPanel, BorderLayout.CENTER);
		
		
		JPanel bottomPanel = new JPanel();
		bottomPanel.setBorder(new EmptyBorder(5,5,5,5));
		bottomPanel.setBackground(UIManager.getColor("Panel.background"));
		
		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(this);
		bottomPanel.setLayout(new BoxLayout(bottomPanel, BoxLayout.X_AXIS));
		cancelButton.setActionCommand("cancel");
		bottomPanel.add(cancelButton);
		
		JButton runButton = new JButton("Save and Run");
		// Pressing Enter in the dialog triggers Save and Run.
		this.getRootPane().setDefaultButton(runButton);
		runButton.addActionListener(this);
		Component horizontalGlue = Box.createHorizontalGlue();
		bottomPanel.add(horizontalGlue);
		
		// Allow for loading/saving
		// of algorithm-specific settings
		JButton btnDefault = new JButton("Default Settings");
		btnDefault.setActionCommand("default");
		btnDefault.addActionListener(this);
		bottomPanel.add(btnDefault);
		
		JButton btnSaveSettings = new JButton("Save Settings");
		btnSaveSettings.setActionCommand("save");
		btnSaveSettings.addActionListener(this);
		bottomPanel.add(btnSaveSettings);
		
		runButton.setActionCommand("run");
		
		bottomPanel.add(runButton);
		
		this.getContentPane().add(bottomPanel, BorderLayout.SOUTH);
		
		this.pack();
		// The first pack yields preferred sizes. The scroll pane is then made 20 wider and 40
		// lower than the settings panel before packing again. For example, a 400-high settings
		// panel gives a 360-high model list.
		Dimension d = modelScrollPane.getPreferredSize();
		d.setSize(d.getWidth()+20, settingsPanel.getPreferredSize().getHeight()-40);
		modelScrollPane.setPreferredSize(d);
		modelScrollPane.validate();
		this.pack();
		
		centerOnScreen();
		open = true;
	}
	
	private JRadioButton makeButton(final Model m) {
		JRadioButton button = new JRadioButton();
		button.setAction(new AbstractAction(){
			@Override
			public void actionPerformed(ActionEvent e) {
				model = m;
			}
		});
		button.setText(m.getName());
		return button;
	}
	
	@SuppressWarnings("unchecked")
	public void setCalculationProfiles(){
		DefaultComboBoxModel<CalculationProfile> profiles = new DefaultComboBoxModel<CalculationProfile>();
		for (CalculationProfile profile : (ArrayList<CalculationProfile>) 
				Session.getSession().getSettings().getSetting(SettingsValue.report_profiles)) {
			profiles.addElement(profile.clone());
		}
		profileBox.setModel(profiles);
		profileBox.getModel().setSelectedItem(calculationProfile);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		String cmd = e.getActionCommand();
		if (cmd.equalsIgnoreCase("cancel")) {
			dispose();
		} else if (cmd.equalsIgnoreCase("run")) {
			// The run checks go in order: a chosen model, a valid graph, then the sample count.
			// Each failure shows a message and returns, leaving the dialog open.
			final int MINIMAL_SAMPLE_LIMIT = 199;
		 
			if (model == null) {
				JOptionPane.showMessageDialog(this, "Please choose the model to be "+
						"calculated by clicking on one of the models from the list "+
						"on the left." +
						(project.getModels().isEmpty() ? "\nNew models can be created " +
								"from the \"Project\" menu of the main window." : ""),
						"", JOptionPane.PLAIN_MESSAGE, null);
				return;
			}
			
			if (!model.getGraphInterface().getGraph().isValid()) {

				JOptionPane.showMessageDialog(this, "In order to start calculations, " +
						"every construct needs at least one indicator.", 
						"Invalid model", JOptionPane.WARNING_MESSAGE, null);
				return;
			}
			
			// Only when bootstrapping or fit assessment is on, a count below 199 is raised to 199
			// in the panel and the run stops, so the user sees the corrected value. For example,
			// 100 samples become 199 and nothing starts.
			if (selectedPanel.getDoBootstrapping() || selectedPanel.getAssessModelFit()) {
				if (selectedPanel.getSamples() < MINIMAL_SAMPLE_LIMIT) {
					selectedPanel.setSamples(MINIMAL_SAMPLE_LIMIT);
					notEnoughSamples();
					return;
				} else {
					log.debug("Using " + selectedPanel.getSamples() + " samples.");
				}	
			}
			
			// Settings are stored on the project before the dialog closes and the calculation is
			// started.
			saveSettings();
			this.dispose();
			parent.startCalculation(this.model,false);
		} else if (cmd.equalsIgnoreCase("default")) { //use default settings

			// Resets the panel and selects the profile named by the calculator type's default
			// settings.
			calculatorType.getSettingsPanel().setDefaultSettings();
			
			calculationProfile = Session.getSession().getSettings().
					getCalculationProfile(calculatorType.getDefaultSettings().getProfileName());
			profileBox.getModel().setSelectedItem(calculationProfile);
		} else if (cmd.equalsIgnoreCase("save")) {
			log.debug("Profile name = " + profileBox.getSelectedItem());
			saveSettings();
			// Saving also reaches startCalculation, with true as the second argument; with no model
			// chosen the settings are only saved.
			parent.startCalculation(this.model,true);
		} else if (cmd.equalsIgnoreCase("editProfiles")) {
			// Profiles edited in this dialog are picked up when the run dialog regains focus.
			SettingsDialog s = new SettingsDialog(parent, 1);
			s.setVisible(true);
		} 
	}

	private void notEnoughSamples() {
		//From a computational perspective, less than 199 bootstrap samples are not recommendable.
		final String LIMIT_STRING = "199";
		String message = "From a computational perspective, less than \n" +
				LIMIT_STRING + " bootstrap samples are not recommendable.";

		JOptionPane pane = new JOptionPane(message, JOptionPane.ERROR_MESSAGE, 
				JOptionPane.DEFAULT_OPTION, null);
		
		// The error dialog is built from a JOptionPane and parented to the main window rather than
		// to this dialog.
		JDialog dialog = pane.createDialog(parent, "Sample size");
		dialog.setVisible(true);
	}

	/**
	 * Builds new PLS calculator settings from the panel and the selected profile and stores them
	 * on the dialog's project. It needs a selected profile, and the panel must be a
	 * PLSSettingsPanel.
	 */
	private void saveSettings() {
		// The cast fails with a ClassCastException for any panel that is not a PLSSettingsPanel.
		PLSSettingsPanel sp = (PLSSettingsPanel) selectedPanel;
		
		calculationProfile = (CalculationProfile) profileBox.getSelectedItem();
		// The assert is checked only with assertions enabled; otherwise a null selection throws at
		// getName.
		assert calculationProfile != null;
		
		String profile = calculationProfile.getName();
		int iterations = sp.getIterationlimit();
		double threshold = sp.getThreshold();
		InnerWeightingScheme innerWeightingScheme = sp.getInnerWeightingScheme();
		MissingValueTreatment missingValueTreatment = sp.getMissingValueTreatment();
		int seed = sp.getSeed();
		boolean doBootstrapping = sp.getDoBootstrapping();
		boolean assessModelFit = sp.getAssessModelFit();
		int numSamples = sp.getSamples();

		// A new settings object replaces the project's settings for the PLS type each time this
		// runs.
		CalculatorSettings s = new CalculatorSettings(profile, iterations, threshold, 
				innerWeightingScheme, missingValueTreatment, doBootstrapping, assessModelFit, numSamples, seed);
		project.setCalculatorSettings(calculatorType, s);
	}
	
	public void itemStateChanged(ItemEvent e) {
		
		// Only SELECTED events change the remembered profile; the paired DESELECTED event for the
		// old item is just logged.
		if (e.getStateChange() == ItemEvent.DESELECTED) {
			log.debug("Deselection event fired");
		} else if (e.getStateChange() == ItemEvent.SELECTED) {
			log.debug("Selection event fired");
			calculationProfile = (CalculationProfile) e.getItem();
		}
	}
	
	@Override
	public void windowGainedFocus(WindowEvent event) {
		if (open) {
			@SuppressWarnings("unchecked")
			ArrayList<CalculationProfile> list = (ArrayList<CalculationProfile>) 
					Session.getSession().getSettings().getSetting(SettingsValue.report_profiles);
			// If the remembered profile is no longer stored, the first stored profile takes its
			// place, so at least one must exist.
			if (!list.contains(calculationProfile)) {
				calculationProfile = list.get(0);
			}
			setCalculationProfiles();
		}
	}

	@Override
	public void windowLostFocus(WindowEvent event) {}
	
}
