/*
 * Opens the result export save dialog with the Excel results file type association.
 */
package de.allezo.gui.dialogs;

import de.allezo.io.file.FileTypeAssociation;
import de.allezo.model.Model;

import javax.swing.JFrame;

public class ResultExportDialogExcel extends ResultExportDialog {

	public ResultExportDialogExcel(JFrame parent, Model model) {
		super(parent, FileTypeAssociation.ResultsExportExcel, model);
	}
	
}
