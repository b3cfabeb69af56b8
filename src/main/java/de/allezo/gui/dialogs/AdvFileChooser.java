package de.allezo.gui.dialogs;

import de.allezo.io.file.FileTypeAssociation;

import java.awt.FileDialog;
import java.awt.Frame;
import java.io.File;
import java.io.FilenameFilter;

/**
 * Base of the file choosers: a native file dialog that lists the folders and the files of its
 * association's file types. setVisible(true) blocks until the dialog is closed.
 */
@SuppressWarnings("serial")
public abstract class AdvFileChooser extends FileDialog {

	protected final FileTypeAssociation association;

	/**
	 * @param mode FileDialog.LOAD or FileDialog.SAVE
	 */
	public AdvFileChooser(Frame parent, FileTypeAssociation association, String title, int mode) {
		super(parent, title, mode);
		this.association = association;
		// Called after association is assigned, because the filter reads it on every listed file.
		setFilter();
	}

	public AdvFileChooser(java.awt.Dialog parent, FileTypeAssociation association, String title, int mode) {
		super(parent, title, mode);
		this.association = association;
		setFilter();
	}

	private void setFilter() {
		setFilenameFilter(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				// Folders always pass, so the user can move through the file system. Files pass
				// only when the association knows their name.
				return association.getByFilename(name) != null || new File(dir, name).isDirectory();
			}
		});
	}

	/**
	 * The chosen file's full path, or null when the dialog was cancelled.
	 */
	public String getFullFile() {
		if (getFile() == null) {
			return null;
		}
		// The directory and file name are joined as they are, with no separator added.
		return getDirectory() + getFile();
	}
}
