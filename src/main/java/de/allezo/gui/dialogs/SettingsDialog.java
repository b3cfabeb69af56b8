/*
 * Builds a modal settings window with a general tab (project path, grid, result decimal places,
 * three report precisions) and a profiles tab listing calculation profiles, each with one checkbox
 * per report element. Widgets are filled from the session settings when the dialog is built, and
 * all edits stay in the widgets and in clone() copies of the profiles until Save. Save gathers
 * every value into an array indexed by SettingsValue ordinal, merges it into the session settings
 * and saves them. Cancel and the window close button compare a SessionSettings built from the same
 * array with the session's settings and ask before discarding differences. The profiles tab writes
 * checkbox states back into the previously selected profile only when the selection moves, so the
 * current selection must be flushed before profiles are read.
 */
package de.allezo.gui.dialogs;

import de.allezo.core.Session;
import de.allezo.core.SessionSettings;
import de.allezo.gui.util.EditableJList;
import de.allezo.io.file.results.exporter.Chapter;
import de.allezo.io.file.results.exporter.ReportElement;
import de.allezo.io.file.settings.SettingsValue;
import de.allezo.model.calculator.CalculationProfile;
import de.allezo.util.Environment;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.log4j.Logger;

/**
 * Dialog for settings with save / cancel behavior. Which means that no settings
 * will be stored in the session class until the user confirms his changes with
 * save.
 * 
 */
public class SettingsDialog extends Dialog {
	private static final Logger log = Logger.getLogger(SettingsDialog.class);
	/**
	 * Same object as this; the anonymous listeners and both inner tabs use it as the dialog
	 * reference, for example as the parent of the confirm box and of the directory chooser.
	 */
	private final SettingsDialog dialog;

	/**
	 * Upper bound of the three report precision spinners, which run from 0 to 12 in steps of 1;
	 * the result decimal places spinner has its own bound of 11.
	 */
	public static final int MAXIMUM_REPORT_PRECISION = 12;

	private final JTabbedPane tabbedPane;
	private final ProfilesTab profilesTab;
	private final GeneralTab generalTab;

	private static final String TITLE = "Settings";
	private static final String PROJECT = "Project";
	private static final String VIEW = "View";
	private static final String REPORT = "Report";
	private static final String PROFILES = "Profiles";
	private static final String GENERAL = "General";
	private static final String DELETE = "Delete";
	private static final String NEW = "New";
	private static final String UP = "Up";
	private static final String DOWN = "Down";
	private static final String RESTORE_SETTINGS = "Restore default settings";
	private static final String SAVE = "Save";
	private static final String CANCEL = "Cancel";

	/**
	 * Create dialog.
	 */
	public SettingsDialog(JFrame parent) {
		super(parent);
		setTitle(TITLE);

		dialog = this;
		// The close button must not dispose directly, because closeProcedure may decide to keep
		// the dialog open after asking the user.
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				dialog.closeProcedure();
			}
		});

		// While shown, the dialog blocks input to every other window of the application.
		setModalityType(ModalityType.APPLICATION_MODAL);
		setResizable(false);
		getContentPane().setLayout(new BorderLayout(0, 0));

		tabbedPane = new JTabbedPane(JTabbedPane.TOP);
		getContentPane().add(tabbedPane, BorderLayout.CENTER);

		/* Tab for general settings */
		generalTab = new GeneralTab();
		// The general tab reads its start values from the session settings inside its own
		// constructor, so the session must already hold settings here.
		tabbedPane.addTab(GENERAL, generalTab);

		/* Tab for profiles settings */
		profilesTab = new ProfilesTab();
		// The unchecked cast assumes the stored setting is an ArrayList of profiles.
		// setProfilesList adds clone() results to the list, so renames and checkbox edits do not
		// touch the session's profile instances before Save.
		profilesTab.setProfilesList((ArrayList<CalculationProfile>) Session
				.getSession().getSettings().getSetting(SettingsValue.report_profiles));
		tabbedPane.addTab(PROFILES, null, profilesTab, null);

		JPanel savePanel = new JPanel();
		savePanel.setLayout(new BorderLayout());
		getContentPane().add(savePanel, BorderLayout.SOUTH);

		JPanel defaultPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		JButton btnDefault = new JButton(RESTORE_SETTINGS);
		btnDefault.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Restoring defaults only changes what the widgets show; nothing reaches the
				// session until Save, and Cancel after a restore triggers the unsaved changes
				// warning.
				generalTab.setDefaultGeneralSettings();
				// Passing through setProfilesList resets the remembered selection, so the checkbox
				// states of the old list are not written into an element of the new default list.
				profilesTab.setProfilesList((ArrayList<CalculationProfile>) SettingsValue.report_profiles.getDefaultValue());
			}
		});
		defaultPanel.add(btnDefault);
		savePanel.add(defaultPanel, BorderLayout.WEST);

		JButton btnCancel = new JButton(CANCEL);
		btnCancel.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				dialog.closeProcedure();
			}
		});

		JButton btnSave = new JButton(SAVE);
		btnSave.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// getSettings must run before the merge because it also flushes the checkbox
				// states of the currently selected profile into that profile.
				SessionSettings settings = Session.getSession().getSettings();
				Object[] settingsFromPanel = getSettings();
				settings.setMultipleSettings(settingsFromPanel);
				Session.getSession().setSettings(settings);

				// Persists the merged settings; the dialog then closes without asking, because
				// nothing is left unsaved.
				Session.getSession().getSettings().save();

				dispose();
			}
		});

		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttonPanel.add(btnCancel);
		buttonPanel.add(btnSave);

		savePanel.add(buttonPanel);

		pack();
		centerOnScreen();
	}

	/**
	 * Reached from both Cancel and the window close button. The dialog closes straight away when
	 * nothing differs; otherwise Yes disposes it and No leaves it open with all edits intact.
	 */
	private void closeProcedure() {
		/*
		 * Check if changes were made and user really wants to lose this changes
		 * and close the dialog or return to dialog to review or save changes.
		 */
		if (dialog.settingsHaveChanged()) {
			int returnValue = JOptionPane
					.showConfirmDialog(
							dialog,
							"There are unsaved changes in your settings. Do you want to proceed?",
							"Warning", JOptionPane.YES_NO_OPTION,
							JOptionPane.QUESTION_MESSAGE);

			// Answering Yes closes the dialog and No keeps it open.
			if (returnValue == JOptionPane.YES_OPTION) {
				dispose();
			}
		} else {
			dispose();
		}
	}

	/**
	 * Gets an array of objects with the values the user has set in the
	 * dialog.
	 * 
	 * @return Object[] with current settings as they are visible in the
	 *         dialog.
	 */
	private Object[] getSettings() {

		// One slot per SettingsValue, addressed by ordinal; slots for any value not read below
		// stay null.
		Object[] settings = new Object[SettingsValue.numValues()];

		settings[SettingsValue.project_default_path.ordinal()] = generalTab
				.getSettingsValue(SettingsValue.project_default_path);

		settings[SettingsValue.view_grid.ordinal()] = generalTab
				.getSettingsValue(SettingsValue.view_grid);

		settings[SettingsValue.result_decimal_places.ordinal()] = generalTab
				.getSettingsValue(SettingsValue.result_decimal_places);

		settings[SettingsValue.report_precision_assessment_criteria.ordinal()] = generalTab
				.getSettingsValue(SettingsValue.report_precision_assessment_criteria);

		settings[SettingsValue.report_precision_model_estimates.ordinal()] = generalTab
				.getSettingsValue(SettingsValue.report_precision_model_estimates);

		settings[SettingsValue.report_precision_data_values.ordinal()] = generalTab
				.getSettingsValue(SettingsValue.report_precision_data_values);

		/*
		 * Store the check box state of the selected profile before the
		 * profiles are read.
		 */
		int selectedIndex = profilesTab.getSelectedIndex();
		if (selectedIndex >= 0)
			profilesTab.saveProfile(selectedIndex);

		Object[] profiles = profilesTab.getProfiles();
		// Arrays.copyOf with CalculationProfile[].class turns the Object[] from the list model
		// into a typed array, and wrapping it in a new ArrayList gives a resizable list rather
		// than the fixed size view of Arrays.asList.
		settings[SettingsValue.report_profiles.ordinal()] = new ArrayList<CalculationProfile>(
				Arrays.asList(Arrays.copyOf(profiles, profiles.length,
						CalculationProfile[].class)));

		return settings;
	}

	private boolean settingsHaveChanged() {
		// Calls getSettings, so checking for changes also writes the current checkboxes into the
		// selected profile. Whether a difference is detected depends on SessionSettings.equals.
		SessionSettings settings = new SessionSettings(getSettings());
		return !settings.equals(Session.getSession().getSettings());
	}

    /**
     * Create settings dialog.
     * 
     * @param parent
     *            parent application window
     * @param selectedTab
     *            selected tab of settings dialog
     */
	public SettingsDialog(JFrame parent, int selectedTab) {
		// Tab indices follow the order of addTab: 0 is General and 1 is Profiles; other values
		// make JTabbedPane throw IndexOutOfBoundsException, except -1, which clears the selection.
		this(parent);
		tabbedPane.setSelectedIndex(selectedTab);
	}

	/**
	 * ProfilesTab class
	 * 
	 * Provides tab for the <code>SettingsDialog</code> to edit profiles.
	 */
	private class ProfilesTab extends JPanel implements ActionListener,
			ListSelectionListener {

		/**
		 * Up, Down and Delete start disabled and are switched on and off only by valueChanged
		 * according to the selection and the list size.
		 */
		private JButton btnDown;
		private JButton btnUp;
		private JButton btnDelete;

		// Store index of profile which settings are currently visible for
		// comparison, if the selection has changed.
		private int oldIndex = -1;
		// Store current selected index for access from other classes
		private int selectedIndex = -1;

		/**
		 * Inline edits rename the profile at the edited row in place; the list model holds the
		 * clones installed by setProfilesList.
		 */
		private final JList<CalculationProfile> lstProfiles;

		/**
		 * Indexed by ReportElement ordinal and filled by the chapter loop in init. Any element
		 * that no chapter lists keeps a null slot, which saveProfile stores as false and
		 * showCalculationProfile skips.
		 */
		private JCheckBox[] pnlProfileSectionCheckBoxes;

		/**
		 * Create new tab
		 */
		public ProfilesTab() {
			lstProfiles = new EditableJList<CalculationProfile>() {
				@Override
				public void storeValue(String value, int row) {
					this.getModel().getElementAt(row)
							.setName(value);
				}
			};
			lstProfiles.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			init();
		}

		/**
		 * Get current order of profiles.
		 * 
		 * @return array of objects with type <code>CalculationProfile</code>
		 */
		public Object[] getProfiles() {
			// The cast depends on setProfilesList having installed a DefaultListModel. The array
			// follows the list's visible order, which the Up and Down buttons change.
			return ((DefaultListModel<CalculationProfile>) lstProfiles
					.getModel()).toArray();
		}

		/**
		 * Get the index of the current selected profile of the
		 * <code>JList</code>.
		 * 
		 * @return position of the current selected index
		 */
		public int getSelectedIndex() {
			// Mirrors the last completed selection event, -1 when nothing is selected; the dialog
			// reads it instead of asking the JList directly.
			return selectedIndex;
		}

		/**
		 * Store the current selection of the profile to the
		 * <code>CalculationProfile</code> at the given index.
		 * 
		 * @param index
		 *            position in the <code>JList<CalculationProfile></code> to
		 *            store the values to
		 */
		protected void saveProfile(int index) {
			// Builds a complete new array over all report elements and hands it to the profile, so
			// the profile's former choices are replaced, not merged. index must be a valid row of
			// the list model.
			boolean[] desired = new boolean[ReportElement.values().length];
			for (ReportElement e : ReportElement.values()) {
				if (pnlProfileSectionCheckBoxes[e.ordinal()] != null) {
					desired[e.ordinal()] = pnlProfileSectionCheckBoxes[e
							.ordinal()].isSelected();
				} else {
					desired[e.ordinal()] = false;
				}
			}

			lstProfiles.getModel().getElementAt(index)
					.setDesiredReportElements(desired);
		}

		/**
		 * Grid layout: the list spans columns 0 to 3 of row 0, the four buttons sit in row 1, a
		 * vertical separator takes column 4 and the chapter tabs column 5, both spanning the two
		 * rows.
		 */
		private void init() {
			JPanel panelReportPanelProfiles = new JPanel();
			panelReportPanelProfiles.setLayout(new GridBagLayout());
			panelReportPanelProfiles.setBorder(BorderFactory
					.createTitledBorder(PROFILES));

			btnDown = new JButton();
			btnUp = new JButton();
			btnDelete = new JButton(DELETE);
			// The array must exist before the chapter loop below stores checkboxes into it.
			pnlProfileSectionCheckBoxes = new JCheckBox[ReportElement.values().length];

			// Registered before setProfilesList runs, so the first selection already enables
			// buttons and shows that profile's checkboxes.
			lstProfiles.getSelectionModel().addListSelectionListener(this);
			JScrollPane lstProfilesScrollPane = new JScrollPane(lstProfiles);

			btnUp.setIcon(new ImageIcon(Environment
					.getResource("icons/arrow_up.png")));
			// Up and Down show only icons, so their action commands are set explicitly; New and
			// Delete use their button text as the command that actionPerformed switches on.
			btnUp.setActionCommand(UP);
			btnUp.setMargin(new Insets(2, 2, 2, 2));
			btnUp.setEnabled(false);
			btnUp.addActionListener(this);

			btnDown.setIcon(new ImageIcon(Environment
					.getResource("icons/arrow_down.png")));
			btnDown.setActionCommand(DOWN);
			btnDown.setMargin(new Insets(2, 2, 2, 2));
			btnDown.setEnabled(false);
			btnDown.addActionListener(this);

			// The action command defaults to the text "New", which matches the NEW case in
			// actionPerformed.
			JButton btnNew = new JButton(NEW);
			btnNew.addActionListener(this);

			btnDelete.setEnabled(false);
			btnDelete.addActionListener(this);

			GridBagConstraints con = new GridBagConstraints();
			con.gridx = 0;
			con.gridy = 0;
			con.gridwidth = 4;
			con.gridheight = 1;
			con.fill = GridBagConstraints.BOTH;
			con.weighty = 1;
			con.insets = new Insets(2, 2, 2, 2);

			// weighty 1 and fill BOTH let the list take the vertical space, while the button row
			// below stays at its preferred height.
			panelReportPanelProfiles.add(lstProfilesScrollPane, con);

			con.gridy++;
			con.gridwidth = 1;
			con.fill = GridBagConstraints.NONE;
			con.weighty = 0;
			panelReportPanelProfiles.add(btnUp, con);

			con.gridx++;
			panelReportPanelProfiles.add(btnDown, con);

			con.gridx++;
			panelReportPanelProfiles.add(btnNew, con);

			con.gridx++;
			panelReportPanelProfiles.add(btnDelete, con);

			GridBagConstraints separatorConstraints = new GridBagConstraints();
			separatorConstraints.gridx = 4;
			separatorConstraints.gridwidth = 1;
			separatorConstraints.gridheight = 2;
			separatorConstraints.fill = GridBagConstraints.VERTICAL;
			separatorConstraints.insets = new Insets(2, 2, 2, 2);

			panelReportPanelProfiles.add(new JSeparator(SwingConstants.VERTICAL),
					separatorConstraints);

			JTabbedPane pnlProfileTabs = new JTabbedPane();

			GridBagConstraints tabsConstraints = new GridBagConstraints();
			tabsConstraints.gridx = 5;
			tabsConstraints.gridy = 0;
			tabsConstraints.gridwidth = 1;
			tabsConstraints.gridheight = 2;
			tabsConstraints.anchor = GridBagConstraints.PAGE_START;

			// One tab per Chapter, each holding a label and a checkbox row for every report
			// element of that chapter.
			for (Chapter c : Chapter.values()) {
				// Create dummy panel because else the GridBagLayout
				// expands too much
				JPanel dummyPanel = new JPanel();
				dummyPanel.setLayout(new GridBagLayout());

				JPanel pnlProfileSection = new JPanel();
				pnlProfileSection.setLayout(new GridBagLayout());

				GridBagConstraints cCheckBox = new GridBagConstraints();
				cCheckBox.gridx = 0;
				cCheckBox.insets = new Insets(2, 2, 2, 2);
				GridBagConstraints cLabel = new GridBagConstraints();
				cLabel.gridx = 1;
				cLabel.insets = new Insets(2, 2, 2, 2);
				cLabel.anchor = GridBagConstraints.LINE_START;

				// Create the checkboxed for all report elements within this
				// chapters.
				for (ReportElement e : c.elements) {
					// Rows are keyed by the element's global ordinal, so ordinals that belong to
					// other chapters leave empty rows, which GridBagLayout draws with zero height.
					cCheckBox.gridy = e.ordinal();
					JCheckBox checkBox = new JCheckBox();
					// Checkboxes stay disabled until showCalculationProfile receives a profile.
					checkBox.setEnabled(false);
					pnlProfileSectionCheckBoxes[e.ordinal()] = checkBox;
					pnlProfileSection.add(checkBox, cCheckBox);

					cLabel.gridy = e.ordinal();
					pnlProfileSection.add(new JLabel(e.toString()), cLabel);
				}

				// Add dummy panel in order to be independent of the number of
				// checkboxes in the panel.
				GridBagConstraints dummyConstraints = new GridBagConstraints();
				dummyConstraints.weightx = 1;
				dummyConstraints.weighty = 1;
				dummyConstraints.anchor = GridBagConstraints.NORTHWEST;
				dummyPanel.add(pnlProfileSection, dummyConstraints);

				// Add scroll pane around panel, if it gets to large
				JPanel pp = new JPanel(new BorderLayout());
				pp.add(dummyPanel, BorderLayout.WEST);
				JScrollPane sp = new JScrollPane(pp,
						ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
						ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
				// Width comes from the content, height is fixed at 350; the scroll pane shows
				// scrollbars when a chapter needs more room.
				sp.setPreferredSize(new Dimension(sp.getPreferredSize().width,
						350));

				// Add scroll pane as a new tab
				pnlProfileTabs.addTab(c.getHeadline(), sp);
			}
			panelReportPanelProfiles.add(pnlProfileTabs, tabsConstraints);

			add(panelReportPanelProfiles, BorderLayout.WEST);
		}

		/**
		 * Set a list of <code>CalculationProfile</code> objects that are
		 * displayed and editable by the user in the <code>JList</code>.
		 * 
		 * @param profiles
		 *            list of <code>CalculationProfile</code> to set
		 */
		public void setProfilesList(ArrayList<CalculationProfile> profiles) {
			// Builds a new model from clone() copies; an empty list yields an empty model with
			// nothing selected, and a null list throws NullPointerException in the loop.
			DefaultListModel<CalculationProfile> model = new DefaultListModel<CalculationProfile>();
			for (CalculationProfile profile : profiles) {
				model.addElement(profile.clone());
			}

			// The old remembered index refers to the replaced model, so it is cleared to keep
			// valueChanged from saving the current checkboxes into the new list.
			oldIndex = -1;

			lstProfiles.setModel(model);
			// Selecting row 0 fires valueChanged, which enables the buttons and shows the first
			// profile's checkboxes.
			lstProfiles.setSelectedIndex(0);
		}

		/**
		 * A null profile unticks and disables every checkbox. The updates are queued with
		 * invokeLater, so they run after the current event has been handled rather than
		 * immediately.
		 */
		private void showCalculationProfile(final CalculationProfile profile) {
			for (final ReportElement e : ReportElement.values()) {
				if (pnlProfileSectionCheckBoxes[e.ordinal()] != null) {
					SwingUtilities.invokeLater(new Runnable() {

						@Override
						public void run() {
							boolean nonNull = profile != null;
							pnlProfileSectionCheckBoxes[e.ordinal()]
									.setSelected(nonNull
											&& profile.isDesired(e));
							pnlProfileSectionCheckBoxes[e.ordinal()]
									.setEnabled(nonNull);
						}
					});
				}
			}
		}

		/**
		 * Swaps the selected profile with its neighbour. newPos stays in range only because Up is
		 * enabled from row 1 and Down up to the second to last row; otherwise model.get would
		 * throw.
		 */
		private void reorderProfilesList(boolean up) {
			DefaultListModel model = (DefaultListModel) lstProfiles.getModel();
			int oldPos = lstProfiles.getSelectedIndex();
			int newPos;
			if (up) {
				newPos = oldPos - 1;
			} else {
				newPos = oldPos + 1;
			}

			// Set before selecting newPos so the next valueChanged saves the shown checkboxes into
			// newPos, where the selected profile has just moved. Example: with row 2 selected, Up
			// swaps rows 1 and 2 and saves into row 1, which now holds the profile that was shown.
			oldIndex = newPos;

			Object tmp = model.get(newPos);
			model.set(newPos, model.get(oldPos));
			model.set(oldPos, tmp);

			lstProfiles.setSelectedIndex(newPos);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			switch (e.getActionCommand()) {
			case UP:
				reorderProfilesList(true);
				break;
			case DOWN:
				reorderProfilesList(false);
				break;
			// Appending and selecting the new profile fires valueChanged, which first saves the
			// previous selection's checkboxes and then shows the new profile.
			case NEW:
				((DefaultListModel) lstProfiles.getModel())
						.addElement(new CalculationProfile("New Profile", true));
				lstProfiles.setSelectedIndex(lstProfiles.getModel().getSize() - 1);
				break;
			case DELETE:
				int index = lstProfiles.getSelectedIndex();
				// Cleared so that the checkboxes of the removed profile are not saved into
				// whichever profile moves into its index. Delete is only enabled when a row is
				// selected and the list has more than one entry.
				oldIndex = -1;
				((DefaultListModel) lstProfiles.getModel()).remove(index);
				break;
			}
		}

		@Override
		public void valueChanged(ListSelectionEvent e) {
			// Intermediate events while a selection is being dragged are ignored, so buttons,
			// saving and display are updated once per finished change.
			if (!e.getValueIsAdjusting()) {

				selectedIndex = lstProfiles.getSelectedIndex();
				int size = lstProfiles.getModel().getSize();

				// Example with three profiles and row 2 selected: Up on, Down off, Delete on. With
				// a single profile Delete stays off, so the list never becomes empty through this
				// tab.
				boolean btnUpAvailable = selectedIndex > 0;
				boolean btnDownAvailable = (selectedIndex >= 0)
						&& (selectedIndex < size - 1);
				// always keep at least one profile
				boolean btnDeleteAvailable = (selectedIndex >= 0) && (size > 1);

				btnUp.setEnabled(btnUpAvailable);
				btnDown.setEnabled(btnDownAvailable);
				btnDelete.setEnabled(btnDeleteAvailable);

				// The bounds check guards against a remembered row that no longer exists because
				// the list has shrunk; such a state is only logged.
				if (oldIndex >= 0 && oldIndex < size) {
					log.debug("Save profile with index = " + oldIndex);
					saveProfile(oldIndex);
				} else {
					log.debug("Try to save profile with index = " + oldIndex);
				}
				if (selectedIndex >= 0) {
					showCalculationProfile(lstProfiles
							.getModel().getElementAt(selectedIndex));
				} else {
					showCalculationProfile(null);
				}

				// Remembers the shown profile so the next selection change writes its checkboxes
				// back to it.
				oldIndex = selectedIndex;
			}
		}
	}

	/**
	 * GeneralTab class
	 * 
	 * 
	 * Creates and shows general dialog settings.
	 * 
	 */
	private class GeneralTab extends JPanel {
		/**
		 * Filled by the panel builders called from init; getSettingsValue and
		 * setDefaultGeneralSettings read and write only these widgets.
		 */
		private JTextField txtFldProjectDefaultPath;
		private JCheckBox chckbxViewGrid;
		private JSpinner spnnrResultDecimalPlaces;
		private JSpinner spnnrReportPrecisionAssessmentCriteria;
		private JSpinner spnnrReportPrecisionModelEstimates;
		private JSpinner spnnrReportPrecisionDataValues;

		/**
		 * Creates the general settings tab of the settings dialog.
		 */
		public GeneralTab() {
			// Left alignment keeps the stacked panels at the top left instead of centring them in
			// the tab.
			super(new FlowLayout(FlowLayout.LEFT));
			init();
		}

		private void init() {
			JPanel container = new JPanel();
			container.setLayout(new GridBagLayout());

			GridBagConstraints gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.NORTHWEST;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.gridy = 0;

			// The builders store the widgets in the fields, so they must run before
			// setDefaultGeneralSettings or getSettingsValue is called.
			container.add(getProjectPanel(), gbc);
			gbc.gridy++;
			container.add(getViewPanel(), gbc);
			gbc.gridy++;
			container.add(getReportPanel(), gbc);
			add(container);
		}

		/**
		 * Resets only the widgets to each SettingsValue default; the casts assume the path default
		 * is a String and the grid default is a Boolean.
		 */
		private void setDefaultGeneralSettings() {
			txtFldProjectDefaultPath.setText((String) SettingsValue.project_default_path.getDefaultValue());
			chckbxViewGrid.setSelected((Boolean) SettingsValue.view_grid.getDefaultValue());
			spnnrResultDecimalPlaces.setValue(SettingsValue.result_decimal_places.getDefaultValue());
			spnnrReportPrecisionAssessmentCriteria.setValue(SettingsValue.report_precision_assessment_criteria.getDefaultValue());
			spnnrReportPrecisionModelEstimates.setValue(SettingsValue.report_precision_model_estimates.getDefaultValue());
			spnnrReportPrecisionDataValues.setValue(SettingsValue.report_precision_data_values.getDefaultValue());
		}

		/**
		 * Returns the raw widget value, a String, a Boolean or the spinner's number object. Any
		 * SettingsValue not handled here is logged as an error and yields null.
		 */
		private Object getSettingsValue(SettingsValue s) {
			switch (s) {
			case project_default_path:
				return txtFldProjectDefaultPath.getText();
			case view_grid:
				return chckbxViewGrid.isSelected();
			case result_decimal_places:
				return spnnrResultDecimalPlaces.getValue();
			case report_precision_assessment_criteria:
				return spnnrReportPrecisionAssessmentCriteria.getValue();
			case report_precision_model_estimates:
				return spnnrReportPrecisionModelEstimates.getValue();
			case report_precision_data_values:
				return spnnrReportPrecisionDataValues.getValue();
			default:
				log.error("Try to get value that is not part of GeneralTab!");
			}

			return null;
		}

		/**
		 * @return Report panel
		 */
		private JPanel getReportPanel() {
			JPanel reportPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
			
			reportPanel.setBorder(BorderFactory.createTitledBorder(REPORT));
			
			JPanel container = new JPanel(new GridBagLayout());
			container.setBorder(BorderFactory.createTitledBorder(
					BorderFactory.createEmptyBorder(), "Precisions"));

			/* Assessment criteria spinner */
			spnnrReportPrecisionAssessmentCriteria = new JSpinner(
					new SpinnerNumberModel(Session.getSession().getSettings()
							.getIntegerSetting(
									SettingsValue.report_precision_assessment_criteria).intValue(), 0,
							MAXIMUM_REPORT_PRECISION, 1));

			GridBagConstraints criteriaSpinnerConstraints = new GridBagConstraints();
			criteriaSpinnerConstraints.gridx = 0;
			criteriaSpinnerConstraints.gridy = 0;
			criteriaSpinnerConstraints.insets = new Insets(2, 2, 2, 2);
			container.add(spnnrReportPrecisionAssessmentCriteria,
					criteriaSpinnerConstraints);

			GridBagConstraints criteriaLabelConstraints = new GridBagConstraints();
			criteriaLabelConstraints.gridx = 1;
			criteriaLabelConstraints.gridy = 0;
			criteriaLabelConstraints.insets = new Insets(2, 2, 2, 2);
			criteriaLabelConstraints.anchor = GridBagConstraints.LINE_START;
			container.add(new JLabel("Assessment criteria"),
					criteriaLabelConstraints);

			/* Model estimates spinner */
			spnnrReportPrecisionModelEstimates = new JSpinner(
					new SpinnerNumberModel(Session.getSession().getSettings()
							.getIntegerSetting(
									SettingsValue.report_precision_model_estimates).intValue(), 0,
							MAXIMUM_REPORT_PRECISION, 1));

			GridBagConstraints estimatesSpinnerConstraints = new GridBagConstraints();
			estimatesSpinnerConstraints.gridx = 0;
			estimatesSpinnerConstraints.gridy = 1;
			estimatesSpinnerConstraints.insets = new Insets(2, 2, 2, 2);
			container.add(spnnrReportPrecisionModelEstimates,
					estimatesSpinnerConstraints);

			GridBagConstraints estimatesLabelConstraints = new GridBagConstraints();
			estimatesLabelConstraints.gridx = 1;
			estimatesLabelConstraints.gridy = 1;
			estimatesLabelConstraints.insets = new Insets(2, 2, 2, 2);
			estimatesLabelConstraints.anchor = GridBagConstraints.LINE_START;
			container.add(new JLabel("Model estimates"),
					estimatesLabelConstraints);

			/* Data values spinner */
			spnnrReportPrecisionDataValues = new JSpinner(
					new SpinnerNumberModel(Session.getSession().getSettings()
							.getIntegerSetting(
									SettingsValue.report_precision_data_values).intValue(), 0,
							MAXIMUM_REPORT_PRECISION, 1));
			GridBagConstraints valuesSpinnerConstraints = new GridBagConstraints();
			valuesSpinnerConstraints.gridx = 0;
			valuesSpinnerConstraints.gridy = 2;
			valuesSpinnerConstraints.insets = new Insets(2, 2, 2, 2);
			container.add(spnnrReportPrecisionDataValues,
					valuesSpinnerConstraints);

			GridBagConstraints valuesLabelConstraints = new GridBagConstraints();
			valuesLabelConstraints.gridx = 1;
			valuesLabelConstraints.gridy = 2;
			valuesLabelConstraints.insets = new Insets(2, 2, 2, 2);
			valuesLabelConstraints.anchor = GridBagConstraints.LINE_START;
			container.add(new JLabel("Data values"), valuesLabelConstraints);

			reportPanel.add(container);
			return reportPanel;
		}

		/**
		 * @return View panel
		 */
		private JPanel getViewPanel() {
			JPanel viewPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
			viewPanel.setBorder(BorderFactory.createTitledBorder(VIEW));
			
			JPanel container = new JPanel(new GridBagLayout());
			
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.NORTHWEST;
			gbc.gridy = 0;

			JPanel panelViewPanelGrid = new JPanel();
			panelViewPanelGrid.setBorder(BorderFactory.createTitledBorder(
					BorderFactory.createEmptyBorder(), "Grid"));
			chckbxViewGrid = new JCheckBox("View grid");
			chckbxViewGrid.setSelected(Session.getSession().getSettings()
					.getBooleanSetting(SettingsValue.view_grid));
			panelViewPanelGrid.add(chckbxViewGrid);

			container.add(panelViewPanelGrid, gbc);
			gbc.gridy++;
			
			JPanel panelViewPanelGraph = new JPanel();
			panelViewPanelGraph.setBorder(BorderFactory.createTitledBorder(
					BorderFactory.createEmptyBorder(), "Graph"));
			// Range 0 to 11, separate from the report precision bound; a stored value outside it
			// makes the model constructor throw IllegalArgumentException.
			spnnrResultDecimalPlaces = new JSpinner(new SpinnerNumberModel(
					Session.getSession().getSettings().getIntegerSetting(
							SettingsValue.result_decimal_places).intValue(), 0, 11, 1));

			panelViewPanelGraph.add(spnnrResultDecimalPlaces);
			panelViewPanelGraph.add(new JLabel(
					"Decimal places in result"));
			
			container.add(panelViewPanelGraph, gbc);
			
			viewPanel.add(container);
			return viewPanel;
		}

		/**
		 * @return Project panel
		 */
		private JPanel getProjectPanel() {
			JPanel container = new JPanel(new FlowLayout(FlowLayout.LEFT));
			container.setBorder(BorderFactory.createTitledBorder(PROJECT));
			GridBagLayout gbl = new GridBagLayout();
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.WEST;
			container.setLayout(gbl);

			gbc.gridy = 0;
			container.add(getDefaultPathPanel(), gbc); // default path
			gbc.gridy++;

			return container;
		}

		private JPanel getDefaultPathPanel() {
			JPanel panelProjectPanelDefaultPath = new JPanel(new FlowLayout());
			panelProjectPanelDefaultPath.setBorder(BorderFactory
					.createTitledBorder(BorderFactory.createEmptyBorder(),
							"Default path"));
			// Width of 30 columns. The field is disabled, so the path can only change through the
			// Change button or Restore default settings.
			txtFldProjectDefaultPath = new JTextField(Session.getSession()
					.getSettings().getStringSetting(
							SettingsValue.project_default_path), 30);
			txtFldProjectDefaultPath.setEnabled(false);
			panelProjectPanelDefaultPath.add(txtFldProjectDefaultPath);
			JButton btnChoose = new JButton("Change");
			btnChoose.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					// On Windows a Swing chooser limited to directories is used; cancelling leaves
					// the field unchanged.
					if (Environment.OperatingSystem == Environment.OS.Windows) {
						JFileChooser fc = new JFileChooser();
						fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

						int returnVal = fc.showOpenDialog(dialog);

						if (returnVal == JFileChooser.APPROVE_OPTION) {
							String path = fc.getSelectedFile().getPath();
							txtFldProjectDefaultPath.setText(path);
						}
					} else {
						// On macOS this system property makes the native file dialog select
						// directories; it is set back to false once the dialog has closed.
						if (Environment.OperatingSystem == Environment.OS.Mac) {
							System.setProperty(
									"apple.awt.fileDialogForDirectories",
									"true");
						}

						FileDialog fd = new FileDialog(SettingsDialog.this,
								"Choose Directory", FileDialog.LOAD);
						// Rejecting every file name leaves only directories for the user to
						// navigate.
						fd.setFilenameFilter(new FilenameFilter() {

							@Override
							public boolean accept(File dir, String name) {
								return false;
							}
						});

						// FileDialog is modal, so the following lines run only after the user has
						// closed it.
						fd.setVisible(true);

						// On cancel both getDirectory and getFile return null and the
						// concatenation gives the text "nullnull", which normally does not exist,
						// so the check below leaves the field unchanged.
						File f = new File(fd.getDirectory() + fd.getFile());

						if (Environment.OperatingSystem == Environment.OS.Mac) {
							System.setProperty(
									"apple.awt.fileDialogForDirectories",
									"false");
						}

						// Only an existing directory is accepted; any other choice is silently
						// ignored.
						if (f.exists() && f.isDirectory()) {
							txtFldProjectDefaultPath.setText(f.getPath());
						}
					}
				}
			});
			panelProjectPanelDefaultPath.add(btnChoose);
			return panelProjectPanelDefaultPath;
		}
	}
}
