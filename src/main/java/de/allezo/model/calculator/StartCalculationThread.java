/*
 * Runs one PLS calculation for a model and reports its progress either in a modal progress dialog
 * or, in silent mode, in the window's status bar. run() reads the project's settings, graph and
 * data and returns early if the graph is invalid or the data is missing. Otherwise it hands
 * everything to a CalcExecManager, stores the returned Result on the model and shows it on the
 * Swing event thread. Errors are reported by dialog only when not silent. abort() can be called
 * from another thread and reaches the monitor and the manager through shared fields.
 */
package de.allezo.model.calculator;

import de.allezo.core.Session;
import de.allezo.gui.dialogs.ProgressDialog;
import de.allezo.gui.util.ProgressMonitor;
import de.allezo.gui.window.StatusBarProgressMonitor;
import de.allezo.model.CalculationData;
import de.allezo.model.Model;
import de.allezo.model.graph.Graph;
import de.allezo.util.CalculationWrapper;

import java.awt.Dialog;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * This class is a thread for the calculation progress.
 */
public class StartCalculationThread implements CalculationWrapper {
	
	/**
	 * Prints only the catch-all notice below; the stack trace itself goes to standard error.
	 */
	private static final Logger log = Logger.getLogger(StartCalculationThread.class);

	private ProgressDialog progressDialog;

	private ProgressMonitor progressMonitor;
	private CalcExecManager cem;
	private final Model model;
	private final boolean silence;
	private final JFrame parent;

	/**
	 * Constructor for the calculation thread. Sets the necessary input.
	 * 
	 * @param model
	 *            The model to calculate
	 * @param silence
	 *            If true, progress is shown in the status bar and no dialogs are shown
	 * @param parent
	 *            The parent frame for the progress dialog
	 */
	public StartCalculationThread(final Model model, boolean silence, JFrame parent) {
		this.model = model;
		this.silence = silence;
		this.parent = parent;
	}
	
	@Override
	public void run() {
		if (model == null) {
			return;
		}
		
		// Only the PLS calculator is ever run from here.
		CalculatorType type = CalculatorType.PLS;
		
		// Silent mode rebuilds these settings below; otherwise they are passed to the manager as
		// they are.
		CalculatorSettings settings = model.getProject().getCalculatorSettings(type).clone();

		if (silence) {
			progressMonitor = new StatusBarProgressMonitor(
					Session.getSession().getWindow().getStatusBarMessageHandler(), CalcExecManager.CATEGORY_STRINGS);
			
			// Copies every value from the stored settings except the sixth and seventh constructor
			// arguments, which are forced to false for silent runs.
			settings = new CalculatorSettings(settings.getProfileName(), settings.getIterations(),
					settings.getThreshold(), settings.getInnerWeightingScheme(), settings.getMissingValueTreatment(),
					false, false, settings.getNumSamples(), settings.getSeed());
		} else {
			progressDialog = new ProgressDialog(parent, "Running calculations...", CalcExecManager.CATEGORY_STRINGS);
			progressMonitor = progressDialog;
		}

		Graph graph = model.getGraphInterface().getGraph();

		// Returning here or on missing data disposes the progress dialog created above, which was
		// never shown; the status bar monitor holds nothing to release.
		if (!graph.isValid()) {
			if (!silence) {
				progressDialog.dispose();
			}
			return;
		}

		CalculationData data = model.getProject().getData().getCalculationData();
		if (data == null) {
			if (!silence) {
				progressDialog.dispose();
			}
			return;
		}

		// The dialog is made visible later on the event thread, because an application-modal
		// setVisible(true) blocks its caller until the dialog closes, which would stall the
		// calculation on this thread.
		if (!silence) {
			final ProgressDialog progressDialogF = progressDialog;
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					progressDialogF.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
					progressDialogF.setVisible(true);
				}
			});
		}

		try {
			// An InvalidDataException from building or executing the manager goes to the first
			// catch; anything else goes to the catch-all.
			cem = new CalcExecManager(data, graph, type, settings, progressMonitor, model.getCalculationProfile(settings.getProfileName()), model);
		

			if (!silence) {
				// Set only after cem is assigned, so pressing abort always reaches a manager.
				progressDialog.setAbortAction(new AbstractAction() {
					@Override
					public void actionPerformed(ActionEvent e) {
						cem.abort();
					}
				});
			}
			
			final CalculationData d = cem.getData();
			
			// The old result is cleared first, so the model holds no result while the run is going
			// on or if it fails. A null r from execute() leaves the window reporting no results.
			model.setCalcResult(null);
			final Result r = cem.execute();
			model.setCalcResult(r);
			Session.getSession().getWindow().hasResults(r != null);
			
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					progressMonitor.showAlgorithmResults(r, model.getGraph().getUsedIndicators(d));
				}
			});
			

		} catch (InvalidDataException e) {
			if (!silence) {
				showInvalidDataException(e);
			}
			progressMonitor.dispose();
		} catch (Throwable e) {
			// Every other failure, including Errors, ends here; the monitor is disposed in both
			// catch paths.
			log.debug("Caught exception");
			e.printStackTrace();
			if (!silence) {
				showCalcErrorMessage(e);
			}
			progressMonitor.dispose();
		}
	}
	
	@Override
	public void abort() {
		// Either field can still be null if abort comes before run() has created it.
		if (progressMonitor != null) {
			progressMonitor.dispose();
		}
			
		if (cem != null) {
			cem.abort();
		}
	}
	
	private void showCalcErrorMessage(Throwable e) {
		String message = "<html><p>An unknown error occurred during the calculation.</p></html>";
		
		JOptionPane.showMessageDialog(parent, message, "Error", JOptionPane.ERROR_MESSAGE);
	}
	
	private void showInvalidDataException(InvalidDataException e) {
		// The exception message is placed into the sentence after "because", so it should read as
		// the end of that sentence.
		String message = "<html><p>The current dataset cannot be used for the calculation because " + e.getMessage() + "</p>" +
				"<p>Sometimes, this can be caused by too many missing values in the dataset.</p>" +
				"</html>";

		JOptionPane.showMessageDialog(parent, message, "Error", JOptionPane.ERROR_MESSAGE);
	}
}
