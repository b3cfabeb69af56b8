/*
 * Opens the result export save dialog with the PDF results file type association.
 */
package de.allezo.gui.dialogs;

import de.allezo.io.file.FileTypeAssociation;
import de.allezo.model.Model;

import javax.swing.JFrame;

public class ResultExportDialogPdf extends ResultExportDialog {

	public ResultExportDialogPdf(JFrame parent, Model model) {
		super(parent, FileTypeAssociation.ResultsExportPDF, model);
	}
	
}
