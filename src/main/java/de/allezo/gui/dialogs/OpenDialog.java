/*
 * Opens a file chooser for importing a project, bound to the ProjectImport file-type association.
 * Both constructors set the start directory from the project default path setting and show the
 * chooser immediately. On success the file type's importer loads the project into the session, and
 * the start screen is closed with the given flag. An IOException instead shows the importer's
 * error message and is logged.
 */
package de.allezo.gui.dialogs;

import de.allezo.core.Session;
import de.allezo.io.file.FileType;
import de.allezo.io.file.FileTypeAssociation;
import de.allezo.io.file.project.importer.ProjectImporter;
import de.allezo.io.file.settings.SettingsValue;

import java.awt.Frame;
import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

public class OpenDialog extends AdvancedFileChooserOpen {

    private static final Logger log = Logger.getLogger(OpenDialog.class);

    /**
     * The FileTypeAssociation of this open dialog.
     */
    private final static FileTypeAssociation association = FileTypeAssociation.ProjectImport;

    private final boolean startscreen;

    public OpenDialog(Frame parent, boolean startscreen) {
        super(parent, association);
        this.startscreen = startscreen;
        setDirectory(Session.getSession().getSettings().getStringSetting(SettingsValue.project_default_path));
        showOpenDialog();
    }

    public OpenDialog(java.awt.Dialog parent, boolean startscreen) {
        super(parent, association);
        this.startscreen = startscreen;
        setDirectory(Session.getSession().getSettings().getStringSetting(SettingsValue.project_default_path));
        showOpenDialog();
    }

    @Override
    protected void success(File file, FileType filetype) {
        // This cast requires that every file type reachable through this association supplies a
        // ProjectImporter.
        ProjectImporter importer = (ProjectImporter) filetype.getImporter();

        try {
            log.debug("Attempt to load project");
            Session.getSession().setProject(importer.importProject(file));
            // The start screen is closed only after the import succeeded, so on failure it stays
            // open.
            Session.getSession().closeStartScreen(startscreen);
        } catch (IOException e) {
            importer.showErrorMessage(e.getMessage(), file.getAbsolutePath(), Session.getSession().getWindow());
            log.error("File could not be opened.", e);
        }
    }

}
