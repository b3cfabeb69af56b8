/*
 * Base for open dialogs: the user picks a file in load mode, its file type is looked up from the
 * name, and both are handed to the subclass's success method on a new background thread. While
 * that runs, a waiting dialog is shown if the chooser's parent is a Dialog or a Frame. Any
 * exception thrown by success becomes a generic error box.
 */
package de.allezo.gui.dialogs;

import de.allezo.gui.util.WaitingDialog;
import de.allezo.io.file.FileType;
import de.allezo.io.file.FileTypeAssociation;

import java.awt.Component;
import java.awt.FileDialog;
import java.awt.Frame;
import java.io.File;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

@SuppressWarnings("serial")
public abstract class AdvancedFileChooserOpen extends AdvFileChooser {

	private static final Logger log = Logger
			.getLogger(AdvancedFileChooserOpen.class);

	/**
	 * Called on the background thread started by showOpenDialog; filetype is passed exactly as the
	 * association returns it.
	 */
	protected abstract void success(File file, FileType filetype);

	public AdvancedFileChooserOpen(Frame parent, FileTypeAssociation association) {
		super(parent, association, "Open", FileDialog.LOAD);
	}
	
	public AdvancedFileChooserOpen(java.awt.Dialog parent, FileTypeAssociation association) {
		super(parent, association, "Open", FileDialog.LOAD);
	}

	/**
	 * Shows the open dialog and calls success or error depending on the result
	 */
	protected void showOpenDialog() {
		log.debug("Open dialog");
		setVisible(true);
		String filename = getFullFile();
		// A null name means no file was chosen, so no thread is started and success is never
		// called.
		if (filename != null) {
			final File file = new File(filename);
			final FileType filetype = association.getByFilename(filename);
			new Thread() {
				public void run() {
					Component parent = AdvancedFileChooserOpen.super
							.getParent();
					WaitingDialog wd = null;
					if (parent instanceof java.awt.Dialog)
						wd = new WaitingDialog(
								(java.awt.Dialog) parent,
								"Opening", "Opening file...");
					else if (parent instanceof java.awt.Frame)
						wd = new WaitingDialog((java.awt.Frame) parent,
								"Opening", "Opening file...");
					// The finally block closes the waiting dialog whether success returns normally
					// or throws.
					try {
						success(file, filetype);
					} catch (Exception e) {
						e.printStackTrace();
						showErrorMessage();
					} finally {
						if (wd != null)
							wd.dispose();
					}
				}
			}.start();
		}
	}

	/**
	 * Shows an error message that inform the user that an error occured while
	 * opening the file
	 */
	private void showErrorMessage() {
		String message = "<html><p>An error occurred while opening the chosen file.</p></html>";
		JOptionPane.showMessageDialog(null, message, "Error",
				JOptionPane.ERROR_MESSAGE);
	}

}
