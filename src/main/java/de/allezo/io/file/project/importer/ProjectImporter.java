package de.allezo.io.file.project.importer;

import de.allezo.gui.window.Window;
import de.allezo.io.file.Importer;
import de.allezo.model.Project;

import java.awt.Component;
import java.io.File;
import java.io.IOException;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

/**
 * Base of the project file readers. importProject reads a whole project from the file and throws
 * IOException when it cannot.
 */
public abstract class ProjectImporter implements Importer {

	private static final Logger log = Logger.getLogger(ProjectImporter.class);

	public abstract Project importProject(File file) throws IOException;

	/**
	 * Shows why the file could not be opened and returns once the user has closed the message;
	 * it may be called from any thread.
	 */
	public void showErrorMessage(String message, String path, final Component parent) {
		log.error("Could not open " + path + ": " + message);
		// "Version too old" means that the file was written by a newer version of the program.
		String reason = "Version too old".equals(message)
				? "It was saved with a newer version of the program. Please update the program."
				: "The file is damaged or not a project file (" + message + ").";
		// Only the exact message "Version too old" gets the update advice. The HTML lets the
		// dialog show two paragraphs; path and message are inserted as they are.
		final String text = "<html><p>The project " + path + " could not be opened.</p><p>" + reason + "</p></html>";
		Window.runOnEventThread(new Runnable() {
			@Override
			public void run() {
				JOptionPane.showMessageDialog(parent, text, "Error", JOptionPane.ERROR_MESSAGE);
			}
		});
	}
}
