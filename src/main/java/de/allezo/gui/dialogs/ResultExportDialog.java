/*
 * Lets the user choose where to save the current model's calculation results. The constructor
 * preselects a file name and opens the save chooser at once. On success, the chosen file type's
 * exporter writes the model's results to the path.
 */
package de.allezo.gui.dialogs;

import de.allezo.io.file.FileType;
import de.allezo.io.file.FileTypeAssociation;
import de.allezo.io.file.results.exporter.ResultsExporter;
import de.allezo.model.Model;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

public class ResultExportDialog extends AdvancedFileChooserSave {
	
	private static final Logger log = Logger.getLogger(ResultExportDialog.class);
	
	private final Model model;

	public ResultExportDialog(JFrame parent, FileTypeAssociation filetype,
			Model model) {
		super(parent, filetype);
		this.model = model;
		// The name is "result." plus the first extension of the default type, for example
		// "result.pdf" if that extension is "pdf".
		this.setFile("result."+filetype.getDefaultFileType().getFileExtensions()[0]);
		this.showSaveDialog();
	}

	@Override
	protected void success(String path, FileType filetype) {
		log.debug("Path = " + path);

        // Any failure, including a failed cast to ResultsExporter, shows a generic error message
        // and is logged with its exception.
        try {
			((ResultsExporter) filetype.getExporter()).exportResults(model,path,model.getCalcResults());
		} catch (Exception e) {
			String exportErrorMessage = "An unknown error occurred while trying to export the results.";
			JOptionPane.showMessageDialog(super.getParent(), exportErrorMessage, "Error",
					JOptionPane.ERROR_MESSAGE);

			log.error("Could not export result.", e);
			
		}

	}

}
