/*
 * Base for save dialogs: the user picks a target name in save mode, and the path and file type go
 * to the subclass's success method on a new background thread. If the association does not
 * recognise the name, the default type's first extension is appended. While success runs, a
 * waiting dialog is shown if the parent is a Dialog or a Frame. Any exception from success ends in
 * a generic error box.
 */
package de.allezo.gui.dialogs;

import de.allezo.core.Session;
import de.allezo.gui.util.WaitingDialog;
import de.allezo.io.file.FileType;
import de.allezo.io.file.FileTypeAssociation;
import de.allezo.io.file.settings.SettingsValue;

import java.awt.Component;
import java.awt.FileDialog;
import java.awt.Frame;
import java.io.File;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

@SuppressWarnings("serial")
public abstract class AdvancedFileChooserSave extends AdvFileChooser {

	private static final Logger log = Logger
			.getLogger(AdvancedFileChooserSave.class);

	protected abstract void success(String path, FileType filetype);

	public AdvancedFileChooserSave(Frame parent, FileTypeAssociation association) {
		super(parent, association, "Save", FileDialog.SAVE);
	}

	public AdvancedFileChooserSave(java.awt.Dialog parent, FileTypeAssociation association) {
		super(parent, association, "Save", FileDialog.SAVE);
	}

	/**
	 * Shows the save dialog in the default project directory
	 */
	protected void showSaveDialog() {
		// Starts in the project default path from the session settings, with a separator appended
		// so the value names a directory.
		showSaveDialog(Session
				.getSession()
				.getSettings()
				.getStringSetting(SettingsValue.project_default_path)
				+ File.separator);
	}

	/**
	 * Shows the save dialog and calls success or error depending on the result
	 */
	protected void showSaveDialog(String directory) {
		log.debug("Directory is: " + directory);
		setDirectory(directory);
		super.setVisible(true);
		String filename = super.getFullFile();
		log.debug("Filename is: " + filename);
		if (filename == null)
			return;
		FileType filetype = association.getByFilename(filename);
		// If the association cannot map the name, the default type's first extension is appended;
		// for example, an unrecognised report.txt becomes report.txt plus a dot and that
		// extension.
		if (filetype == null) {
			filetype = association.getDefaultFileType();
			filename += "." + filetype.getFileExtensions()[0];
		}
		log.debug("Filename is now: " + filename);
		// These final copies let the anonymous thread capture the values, since filename and
		// filetype may be reassigned above.
		final String filenameF = filename;
		final FileType filetypeF = filetype;
		new Thread() {
			public void run() {
				Component parent = AdvancedFileChooserSave.super.getParent();
				WaitingDialog wd = null;
				if (parent instanceof java.awt.Dialog)
					wd = new WaitingDialog(
							(java.awt.Dialog) AdvancedFileChooserSave.super
									.getParent(), "Saving", "Saving file...");
				else if (parent instanceof Frame)
					wd = new WaitingDialog(
							(Frame) AdvancedFileChooserSave.super.getParent(),
							"Saving", "Saving file...");
				try {
					success(filenameF, filetypeF);
				} catch (Exception e) {
					e.printStackTrace();
					showErrorMessage();
				} finally {
					// Disposed in finally so the waiting dialog closes even when success throws.
					if (wd != null)
						wd.dispose();
				}
			}
		}.start();
	}

	/**
	 * Shows an error message that inform the user that an error occured while
	 * saving the file
	 */
	private void showErrorMessage() {
		String message = "<html><p>An error occurred while saving the chosen file.</p></html>";
		JOptionPane.showMessageDialog(null, message, "Error",
				JOptionPane.ERROR_MESSAGE);
	}

}
