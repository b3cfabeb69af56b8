/*
 * Opens the result export save dialog with the HTML results file type association.
 */
package de.allezo.gui.dialogs;

import de.allezo.io.file.FileTypeAssociation;
import de.allezo.model.Model;

import javax.swing.JFrame;

public class ResultExportDialogHTML extends ResultExportDialog {

	public ResultExportDialogHTML(JFrame parent, Model model) {
		super(parent, FileTypeAssociation.ResultsExportHTML, model);
	}
	
}
