package de.allezo.gui.util;

import de.allezo.model.calculator.Result;
import de.allezo.model.graph.GraphIndicator;

import java.util.ArrayList;

/**
 * Receives the progress of a calculation. The methods are called from the calculating thread, so
 * implementations must pass any Swing work to the event dispatch thread.
 */
public interface ProgressMonitor {

	/**
	 * Progress lies between the min and max passed to the last setCategory.
	 */
	void setProgress(int progress);

	int getProgress();

	/**
	 * Like the other methods, this is called from the calculating thread.
	 */
	void setNote(String note);

	/**
	 * Starts the category with this index; progress then runs from min to max.
	 */
	void setCategory(int categoryIndex, int min, int max);

	/**
	 * Ends the monitoring, for example by closing a dialog.
	 */
	void dispose();

	/**
	 * Tells the user about inadmissible results and Heywood cases among the used indicators.
	 */
	void showAlgorithmResults(Result r, ArrayList<GraphIndicator> usedIndicators);
}
