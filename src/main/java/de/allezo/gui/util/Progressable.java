package de.allezo.gui.util;

import de.allezo.model.Data;

import javax.swing.JPanel;

/**
 * One step of a wizard. The wizard asks the step for its panel with the data and indicator
 * mapping of the previous step, and takes the edited data and mapping back before moving on.
 */
public interface Progressable {

	/**
	 * (Re)builds the step for the given data and mapping and returns its panel.
	 *
	 * @param matches for each used indicator of the project, the index of its substitute in the
	 *            data's indicators, or -1; may be null
	 */
	JPanel getPanel(Data d, int[] matches);

	/**
	 * The data as edited by this step, which the wizard reads before moving on.
	 */
	Data getData();

	/**
	 * Has the same meaning as the matches argument of getPanel.
	 */
	int[] getMatches();

	/**
	 * Whether the step can be entered with this data.
	 */
	boolean preconditionSatisfied(Data d);

	/**
	 * Whether the step is complete, so the wizard may leave it.
	 */
	boolean postConditionSatisfied();
}
