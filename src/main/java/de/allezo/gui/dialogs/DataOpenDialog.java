/*
 * Open dialog for data import files; it starts in the given directory and shows itself from the
 * constructor, and subclasses decide what happens with the chosen file.
 */
package de.allezo.gui.dialogs;

import de.allezo.io.file.FileTypeAssociation;

import java.awt.Frame;

@SuppressWarnings("serial")
public abstract class DataOpenDialog extends AdvancedFileChooserOpen {

	public DataOpenDialog(java.awt.Dialog parent, String path) {
		super(parent, FileTypeAssociation.DataImport);
		setDirectory(path);
		showOpenDialog();
	}
	
	public DataOpenDialog(Frame parent, String path) {
		super(parent, FileTypeAssociation.DataImport);
		setDirectory(path);
		showOpenDialog();
	}

}
