/*
 * Shows an import summary: data type, observation count, missing values, how project indicators
 * map to imported indicators, and a tabbed data preview. The dialog calls getPanel with the data
 * and match array; this clears the panel, rebuilds the empty grid in init, then fills it in
 * update. getData and getMatches return those same objects. Because init reads matches to decide
 * whether a substitution column exists, matches must be set before init runs.
 */
package de.allezo.gui.dialogs.data;

import de.allezo.gui.util.Progressable;
import de.allezo.gui.window.DataPreviewPanel;
import de.allezo.gui.window.Window;
import de.allezo.model.Data;
import de.allezo.model.MissingValue;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

public class SummaryImportDataTab extends JPanel implements Progressable {

	private JTabbedPane previews;
	private JPanel missingValues;
	private JPanel substitution;
	private JPanel dataType;
	private JPanel numObservations;

	private final Window window;
	private final DataDialog dataDialog;
	private Data importData;
	/**
	 * Entry i is the index into the imported indicators matched to the project's i-th used
	 * indicator, or -1 when that indicator is discarded.
	 */
	private int[] matches;
	private ImageIcon arrowIcon = null;

	public SummaryImportDataTab(Window window, DataDialog dialog) {
		this.window = window;
		dataDialog = dialog;
		setLayout(new GridBagLayout());

		BufferedImage img = null;
		try {
			img = ImageIO.read(Window.class.getResource("/layout/pfeil.png"));
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The arrow is scaled to 25x15 pixels so it fits between the 25-pixel-high value boxes of
		// a substitution row.
		Image dimg = img.getScaledInstance(25, 15, Image.SCALE_SMOOTH);
		arrowIcon = new ImageIcon(dimg);

		// matches is still null here, so this first layout has no substitution column; getPanel
		// rebuilds it once matches are known.
		init();
	}

	public void init() {
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weightx = 0.1;
		gbc.weighty = 0.1;
		gbc.anchor = GridBagConstraints.FIRST_LINE_START;
		gbc.fill = GridBagConstraints.BOTH;

		dataType = new JPanel(new GridBagLayout());
		add(dataType, gbc);
		gbc.gridx++;
		numObservations = new JPanel(new GridBagLayout());
		add(numObservations, gbc);
		gbc.gridx = 0;
		// gridy is raised twice, so missingValues lands on row 2 and row 1 stays empty.
		gbc.gridy++;

		gbc.gridwidth = 2;
		gbc.gridx = 0;
		gbc.gridy++;
		missingValues = new JPanel(new GridBagLayout());
		add(missingValues, gbc);

		JScrollPane substitutionPane = new JScrollPane();
		substitution = new JPanel(new GridBagLayout());

		JPanel substitutionView = new JPanel(new BorderLayout());
		substitutionView.add(substitution, BorderLayout.NORTH);

		substitutionPane.setBorder(BorderFactory.createEmptyBorder());
		// The scroll pane's preferred width is a fifth of the dialog width, e.g. 160 pixels for an
		// 800-pixel dialog; height 0 leaves the vertical size to weighty.
		substitutionPane.setPreferredSize(new Dimension(dataDialog.getWidth() / 5, 0));
		substitutionPane.setBackground(substitution.getBackground());
		substitutionPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		substitutionPane.setViewportView(substitutionView);
		gbc.gridy++;
		gbc.gridwidth = 1;
		gbc.weightx = 0.1;
		gbc.weighty = 0.9;
		if (matches != null && matches.length > 0) {
			// Container.add returns its argument, so the scroll pane itself is added here, not the
			// temporary JPanel.
			add(new JPanel().add(substitutionPane), gbc);
			gbc.gridx++;
		} else
			gbc.gridwidth = 2;

		gbc.weightx = 1.0;
		previews = new JTabbedPane();
		add(previews, gbc);
	}

	public JPanel getValuePanel(String value, Dimension dimension, boolean enabled) {
		GridBagConstraints gbc_dump = new GridBagConstraints();
		gbc_dump.gridx = 0;
		gbc_dump.gridy = 0;
		gbc_dump.anchor = GridBagConstraints.CENTER;
		gbc_dump.insets = new Insets(0, 0, 0, 0);
		gbc_dump.weightx = 1;
		gbc_dump.weighty = 1;
		JPanel dump = new JPanel(new GridBagLayout());
		dump.setPreferredSize(dimension);
		// The minimum width is only the string length plus 10 pixels, e.g. 19 pixels for
		// "Discarded", so boxes may shrink well below their preferred size.
		dump.setMinimumSize(new Dimension(value.length() + 10, dimension.height));
		dump.setMaximumSize(dimension);
		dump.setBackground(new Color(230, 230, 230));
		JLabel valueLabel = new JLabel(value);
		valueLabel.setOpaque(true);
		valueLabel.setBackground(new Color(230, 230, 230));
		valueLabel.setEnabled(enabled);
		dump.add(valueLabel, gbc_dump);

		return dump;
	}

	/**
	 * Appends to the panels created by init and assumes they are empty; calling it twice without
	 * init would duplicate every label.
	 */
	public void update() {
		// General data information
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.FIRST_LINE_START;
		gbc.insets = new Insets(0, 0, 0, 0);
		gbc.weightx = 0.5;
		gbc.weighty = 1;

		JLabel dataTreatment = new JLabel("Data structure");
		Font f = dataTreatment.getFont();
		Font font = new Font(f.getFontName(), java.awt.Font.BOLD, f.getSize());
		dataTreatment.setFont(font);

		dataType.add(dataTreatment, gbc);
		gbc.gridy++;
		gbc.insets = new Insets(5, 5, 0, 0);

		// Data types
		dataType.add(getValuePanel(importData.getDataType().getName(), new Dimension(70, 30), true), gbc);

		// Number of Observations ...
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = new Insets(0, 0, 0, 0);
		JLabel numberObservations = new JLabel("Number of observations");
		numberObservations.setFont(font);
		numObservations.add(numberObservations, gbc);
		gbc.gridy++;
		gbc.insets = new Insets(5, 5, 0, 0);
		numObservations.add(getValuePanel(importData.getNumObservationsByDataType() + "", new Dimension(70, 30), true),
				gbc);

		// Missing values panel
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.FIRST_LINE_START;
		gbc.insets = new Insets(0, 0, 0, 0);
		JLabel missing = new JLabel("Missing values");
		missing.setFont(font);
		missingValues.add(missing, gbc);
		gbc.gridy++;
		gbc.insets = new Insets(3, 3, 3, 3);
		gbc.gridwidth = 1;

		if (importData.getMissingValues().size() <= 0)
			missingValues.add(new JLabel("There are no manually defined missing values."), gbc);
		else {
			JPanel mv_container = new JPanel(new FlowLayout());
			for (MissingValue mv : importData.getMissingValues())
				mv_container.add(getValuePanel(mv.getValue(), new Dimension(70, 30), true));

			missingValues.add(mv_container, gbc);
			gbc.gridx++;
		}
		int missingCells = importData.numMissingCells();
		// A second row is added only if some cells were detected as missing, independently of the
		// user-defined list above.
		if (missingCells > 0) {
			gbc.gridy++;
			gbc.gridx = 0;
			missingValues.add(new JLabel(missingCells
					+ " cells marked in red have been automatically identified as missing."), gbc);
		}

		// Indicators
		GridBagConstraints scon = new GridBagConstraints();
		scon.gridx = 0;
		scon.gridy = 0;
		scon.anchor = GridBagConstraints.FIRST_LINE_START;
		scon.weightx = 1;
		scon.fill = GridBagConstraints.NONE;
		// The heading spans the three columns of a substitution row: project indicator, arrow,
		// imported indicator.
		scon.gridwidth = 3;

		JLabel substitutionLabel = new JLabel("Substitution");
		substitutionLabel.setFont(font);
		substitution.add(substitutionLabel, scon);
		scon.gridwidth = 1;
		scon.insets = new Insets(3, 5, 3, 5);
		scon.gridy++;

		// Substitution panel
		if (matches != null)
			for (int i = 0; i < matches.length; i++) {
				substitution.add(getValuePanel(window.getCurrentProject().getUsedIndicators().get(i)
						.getName(), new Dimension(140, 25), true), scon);
				scon.gridx++;

				JLabel info = new JLabel("");
				info.setIcon(arrowIcon);
				substitution.add(info, scon);
				scon.gridx++;

				if (matches[i] != -1)
					substitution.add(getValuePanel(importData.getIndicators().get(matches[i]) + "", new Dimension(140,
							25), true), scon);
				else {
					JPanel discardedPanel = getValuePanel("Discarded", new Dimension(140, 25), false);
					discardedPanel.setEnabled(false);
					substitution.add(discardedPanel, scon);
				}
				scon.gridy++;
				// gridx returns to 0 so the next mapping begins a new row.
				scon.gridx = 0;
			}

		// Data preview
		DataPreviewPanel global = new DataPreviewPanel();
		global.setData(importData);
		previews.add("Global data", global);
	}

	@Override
	public Data getData() {
		return importData;
	}

	@Override
	public int[] getMatches() {
		return matches;
	}

	@Override
	public JPanel getPanel(Data d, int[] m) {
		importData = d;
		matches = m;
		// removeAll must precede init, otherwise the new panels would be added alongside the old
		// ones.
		removeAll();
		init();
		update();
		return this;
	}

	@Override
	public boolean preconditionSatisfied(Data d) {
		// This tab imposes no requirement on the data, so it never blocks navigation.
		return true;
	}

	@Override
	public boolean postConditionSatisfied() {
		return true;
	}

}
