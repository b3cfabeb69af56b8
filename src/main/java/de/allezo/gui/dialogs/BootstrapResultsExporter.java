/*
 * Exports a model's bootstrap results to an Excel report. Constructing the object opens the save
 * dialog at once. The chosen path is stored and used for four exports, one per result type:
 * weights, loadings, path coefficients and defined parameters. If the results array is too long,
 * an error box is shown instead. A model without bootstrap results produces no export and no
 * message.
 */
package de.allezo.gui.dialogs;

import de.allezo.gui.window.Window;
import de.allezo.io.file.FileType;
import de.allezo.io.file.FileTypeAssociation;
import de.allezo.io.file.results.exporter.BootstrapResultType;
import de.allezo.io.file.results.exporter.ReportExporterXLS;
import de.allezo.model.Model;

import java.io.IOException;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

public class BootstrapResultsExporter extends AdvancedFileChooserSave {

	private static final Logger log = Logger
			.getLogger(BootstrapResultsExporter.class);
	
	/**
	 * Set by success before export runs; export reads this field instead of taking the path as a
	 * parameter.
	 */
	private String exportPath_ = "";
	private final Model model_;
	
	/**
	 * Largest bootstrap results array length that export accepts: a length of 999 is exported,
	 * 1000 throws.
	 */
	private static final int EXPORT_THRESHOLD = 999;
	
	public BootstrapResultsExporter(Window window, Model model) {
		super(window, FileTypeAssociation.ResultsExportExcel);
		model_ = model;
		showSaveDialog();
	}
	
	private void export() throws TooManyBootstrapResultsException, IOException {
		if (!model_.getCalcResults().hasBootstrapResults()) {
			return;
		} else if (model_.getCalcResults().getBootstrapResults().length > EXPORT_THRESHOLD) {
			throw new TooManyBootstrapResultsException();
		}  else {
			new ReportExporterXLS().exportBootstrapResults(model_, exportPath_, BootstrapResultType.WEIGHTS);
			new ReportExporterXLS().exportBootstrapResults(model_, exportPath_, BootstrapResultType.LOADINGS);
			new ReportExporterXLS().exportBootstrapResults(model_, exportPath_, BootstrapResultType.PATH_COEFFICIENTS);
			new ReportExporterXLS().exportBootstrapResults(model_, exportPath_, BootstrapResultType.DEFINED_PARAMETER);
		}
	}
	
	@Override
	protected void success(String path, FileType filetype) {
		exportPath_ = path;
		log.debug("Path = " + path);
		// Both catch clauses show their own message, so export failures never reach the base
		// class's generic save error.
		try {
			export();
		} catch (TooManyBootstrapResultsException e) {
			String exportErrorMessage = "The \"Export bootstrap\" function can only be used with a maximum of " +
					EXPORT_THRESHOLD + " bootstrap samples.";
			JOptionPane.showMessageDialog(super.getParent(), exportErrorMessage,
					"Error", JOptionPane.ERROR_MESSAGE);
		} catch (Exception e) {
			e.printStackTrace();
			String exportErrorMessage = "An unknown error occurred while trying to export the results.";
			JOptionPane.showMessageDialog(super.getParent(), exportErrorMessage,
					"Error", JOptionPane.ERROR_MESSAGE);
		}	
	}
	
	/**
	 * Private exception class to signal that the number of Bootstrap samples
	 * is too big
	 */
	private static class TooManyBootstrapResultsException extends Exception {
	}

}
