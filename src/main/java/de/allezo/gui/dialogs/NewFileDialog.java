package de.allezo.gui.dialogs;

import de.allezo.core.Session;
import de.allezo.gui.draw.DrawableGraph;
import de.allezo.io.file.FileType;
import de.allezo.io.file.FileTypeAssociation;
import de.allezo.io.file.project.exporter.ProjectExporter;
import de.allezo.model.Model;
import de.allezo.model.Project;
import de.allezo.model.calculator.CalculatorSettings;
import de.allezo.model.calculator.CalculatorType;
import de.allezo.model.graph.Graph;

import java.awt.Frame;
import java.io.File;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

/**
 * Asks where to save a new project, then creates it with default settings, no data and one empty
 * model, saves it there and makes it the current project. The constructor shows the dialog.
 */
@SuppressWarnings("serial")
public class NewFileDialog extends AdvancedFileChooserSave {

	private static final Logger log = Logger.getLogger(NewFileDialog.class);

	private final boolean startscreen;

	/**
	 * @param startscreen whether the dialog was opened from the start screen, which is then closed
	 *            and the main window shown
	 * @param directory the folder the dialog starts in, or null for the default project folder
	 */
	public NewFileDialog(Frame parent, boolean startscreen, String directory) {
		super(parent, FileTypeAssociation.ProjectExport);
		// success() reads this field, so it is set before the dialog is shown.
		this.startscreen = startscreen;
		if (directory == null) {
			showSaveDialog();
		} else {
			showSaveDialog(directory);
		}
	}

	@Override
	protected void success(String path, FileType filetype) {
		File file = new File(path);
		// Slot t.ordinal() holds the defaults for calculator type t, one slot per type.
		CalculatorSettings[] settings = new CalculatorSettings[CalculatorType.values().length];
		for (CalculatorType type : CalculatorType.values()) {
			settings[type.ordinal()] = type.getDefaultSettings();
		}
		// saveAs sets the name from the file name without its extension.
		Project project = new Project(file.getName(), file.getParentFile(), settings, null);
		project.addModel(new Model(project, "Model 1", new Graph(), new DrawableGraph()));
		try {
			ProjectExporter.saveAs(project, file, filetype);
		} catch (Exception e) {
			log.error("Could not save the new project.", e);
			JOptionPane.showMessageDialog(getParent(), "The new project could not be saved at " + path + ".",
					"Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		// The project is made current before the start screen is closed and the main window
		// appears.
		Session.getSession().setProject(project);
		Session.getSession().closeStartScreen(startscreen);
	}
}
