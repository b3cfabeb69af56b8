/*
 * Lets the user pick a data file by typing a path, using a chooser dialog, or toggling the
 * header-row checkbox, and imports it as one step of the data dialog. importData picks an importer
 * from the file extension and runs it on a worker thread while a progress dialog is shown. The
 * result then goes back to the event thread through setData, which checks for duplicate variable
 * names, fills the preview and updates the observation count. getData returns importData, and
 * postConditionSatisfied refuses to continue while it is null. matches is stored by getPanel and
 * reset to null after every fresh import.
 */
package de.allezo.gui.dialogs.data;

import de.allezo.core.Session;
import de.allezo.gui.dialogs.DataOpenDialog;
import de.allezo.gui.dialogs.ProgressDialog;
import de.allezo.gui.util.Progressable;
import de.allezo.gui.window.DataPreviewPanel;
import de.allezo.gui.window.Window;
import de.allezo.io.file.FileType;
import de.allezo.io.file.FileTypeAssociation;
import de.allezo.io.file.data.importer.DataImporter;
import de.allezo.io.file.settings.SettingsValue;
import de.allezo.model.Data;
import de.allezo.model.graph.GraphIndicator;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import org.apache.log4j.Logger;

/**
 * This tab is used to select a new data source
 *
 */
public class ImportDataTab extends JPanel implements Progressable {

    private static final Logger log = Logger.getLogger(ImportDataTab.class);

    private final DataDialog dataDialog;
    /**
     * Replaced on each import; setData disposes it if one exists.
     */
    private ProgressDialog progressDialog;
    /**
     * Null until an import finishes and passes the duplicate-name check, and reset to null when
     * the user declines the renaming.
     */
    private Data importData;
    /**
     * Stored by getPanel; cleared after every new import, so getMatches returns null for a freshly
     * read file.
     */
    private int[] matches;

    private final JTextField textField;

    private final JCheckBox checkNames;

    private final DataPreviewPanel dataPreviewPanel;
    /**
     * Chosen anew for each file; the abort action and the worker thread read this field when they
     * run.
     */
    private DataImporter importer;

    private final JLabel numberOfObservations;

    /**
     * Create the panel.
     */
    public ImportDataTab(DataDialog parent) {
        this.dataDialog = parent;
        this.importData = null;
        setLayout(new BorderLayout());

        JPanel chooseContainer = new JPanel();
        chooseContainer.setLayout(new BorderLayout());
        chooseContainer.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createEmptyBorder(), "File", TitledBorder.LEADING,
                TitledBorder.TOP, null, null));

        checkNames = new JCheckBox("First row contains variable names");
        checkNames.setSelected(true);
        // Re-reads the file whenever the checkbox changes, because the header-row choice alters
        // both the names and the row count; a folder or a file of another type is left alone.
        checkNames.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                File f = new File(textField.getText());
                if (f.isFile() && FileTypeAssociation.DataImport.getByFilename(f.getName()) != null) {
                    importData(f);
                }
            }
        });

        // The field starts with the default project path from the settings.
        textField = new JTextField(Session.getSession().getSettings().getStringSetting(SettingsValue.project_default_path));
        // The extension is the text after the last dot, so "C:\data\survey.csv" gives "csv"; this
        // path is not checked for existence before importing.
        textField.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                File f = new File(textField.getText());
                String[] types = f.getPath().split("\\.");
                String type = types[types.length - 1];
                if (FileTypeAssociation.DataImport.getByFileExtension(type) != null) {
                    importData(f);
                    dataPreviewPanel.setVisible(true);
                } else {
                    JOptionPane.showMessageDialog(Session.getSession().getWindow(), "The file type \"." + type + "\" is not supported.");
                    dataPreviewPanel.setVisible(false);
                }
            }
        });

        JButton choose = new JButton("Choose");
        choose.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The chooser is given the text field's current path, and its success callback
                // imports the chosen file.
                new DataOpenDialog(ImportDataTab.this.dataDialog, textField.getText()) {
                    @Override
                    protected void success(File file, FileType filetype) {
                        ImportDataTab.this.importData(file);
                    }
                };
            }
        });

        chooseContainer.add(textField, BorderLayout.CENTER);
        chooseContainer.add(choose, BorderLayout.EAST);
        add(chooseContainer, BorderLayout.NORTH);

        dataPreviewPanel = new DataPreviewPanel();
        add(dataPreviewPanel, BorderLayout.CENTER);

        JPanel buttonContainer = new JPanel();
        buttonContainer.setLayout(new FlowLayout(FlowLayout.RIGHT));

        JPanel eastContainer = new JPanel();
        eastContainer.setLayout(new BorderLayout());
        eastContainer.add(checkNames, BorderLayout.WEST);
        eastContainer.add(buttonContainer, BorderLayout.EAST);
        chooseContainer.add(eastContainer, BorderLayout.SOUTH);

        JPanel bottomContainer = new JPanel();
        bottomContainer.setLayout(new BorderLayout());
        numberOfObservations = new JLabel();
        // The label shows zero counts until the first import.
        setObservationMessage(0, 0);
        bottomContainer.add(numberOfObservations, BorderLayout.WEST);
        add(bottomContainer, BorderLayout.SOUTH);
    }

    /**
     * For example, 120 and 3 give "120 observations (3 cells with missing values)".
     */
    private void setObservationMessage(int observations, int missingValues) {
        numberOfObservations.setText(observations + " observations (" + missingValues + " cells with missing values)");
    }

    /**
     * Runs on the event thread, and the file's extension decides the importer. lastIndexOf returns
     * -1 when there is no dot, so the whole path is then looked up as the extension. The assert
     * takes effect only when assertions are enabled.
     */
    protected void importData(final File file) {
        // The preview stays hidden until setData has accepted the new data.
        dataPreviewPanel.setVisible(false);
        textField.setText(file.getPath());
        String path = file.getPath();
        FileType importType = FileTypeAssociation.DataImport.getByFileExtension(path.substring(path.lastIndexOf(".") + 1));
        assert importType != null;
        this.importer = (DataImporter) importType.getImporter();
        importer.setDialog(dataDialog);

        //Open a new ProgressDialog, which will be closed when the import has finished
        progressDialog = new ProgressDialog(dataDialog, "Importing data...",
                new String[]{
                        "Preparing import...",
                        "Reading data...",
                        "Processing data...",
                        "Finishing import..."
                });
        progressDialog.setVisible(true);

        // The abort action below cancels whichever importer the field holds at click time.
        importer.setProgressDialog(progressDialog);
        progressDialog.setAbortAction(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                importer.cancel();
            }
        });

        //Start importing process inside a separate Thread to allow the ProgressDialog to work
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // Reads off the event thread; the dialogs and Swing components are changed on it.
                importer.importData(file, checkNames.isSelected());
                // The result is handed back to the event thread. A null result from the importer
                // reaches clearPanel, which only logs.
                Window.runOnEventThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dispose();
                        setData(importer.getData());
                        matches = null;
                    }
                });
            }
        };
        // The worker thread is started before setModal(true) is applied to the progress dialog.
        Thread t = new Thread(r);
        t.start();
        progressDialog.setModal(true);
    }

    /**
     * Only writes a debug message; importData and the text field keep their previous values.
     */
    private void clearPanel() {
        log.debug("Clear importDataPanel");
    }

    /**
     * Reached from the worker callback and from getPanel, so a progress dialog left over from an
     * import is disposed here too.
     */
    private void setData(Data data) {
        if (data == null) {
            clearPanel();
            return;
        }
        if (progressDialog != null) {
            progressDialog.dispose();
        }
        dataPreviewPanel.setVisible(false);
        //Check for Variable names
        importData = data;
        // Duplicate names are checked before anything is shown; declining drops the data, hides
        // the preview and leaves the count label unchanged.
        if (!checkVarnames(importData)) {
            int replaceNamesAnswer = JOptionPane.showConfirmDialog(dataDialog,
                    "The entered table contains duplicate variable names. The names will be replaced by standard names. Do you want to proceed? ",
                    "Inconsistencies detected", JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE);
            if (replaceNamesAnswer != JOptionPane.YES_OPTION) {
                importData = null;
                return;
            }
            // Replaces every indicator with a default one, keeping the count, so five columns get
            // five default indicators. data and importData are the same object, so the preview
            // shows the new names.
            importData.setIndicators(DataImporter.getDefaultIndicators(importData.getIndicators().size()));
        }
        dataPreviewPanel.setData(data);
        dataPreviewPanel.setVisible(true);
        // The missing-cell count comes from the data after any renaming.
        int missingValues = importData.numMissingCells();

        setObservationMessage(importData.numRows(), missingValues);
        log.debug("Filename:" + data.getFilename());
        // Puts the data's own path in the text field, which may differ in form from what the user
        // typed.
        textField.setText(data.getPath());
    }

    /**
     * Returns false at the first repeated name, using case-sensitive String equality; for example,
     * [age, income, age] fails at the third entry. An empty indicator list passes. The list lookup
     * makes this quadratic in the number of columns.
     */
    private boolean checkVarnames(Data d) {
        ArrayList<String> names = new ArrayList<String>(d.getIndicators().size());
        ArrayList<GraphIndicator> indicators = d.getIndicators();
        for (GraphIndicator graphIndicator : indicators) {
            if (names.contains(graphIndicator.getName())) {
                return false;
            }
            names.add(graphIndicator.getName());
        }
        return true;
    }

    @Override
    public Data getData() {
        return importData;
    }

    @Override
    public JPanel getPanel(Data d, int[] matches) {
        setData(d);
        this.matches = matches;
        return this;
    }

    @Override
    public int[] getMatches() {
        return matches;
    }

    @Override
    public boolean preconditionSatisfied(Data d) {
        // The tab can always be entered.
        return true;
    }

    @Override
    public boolean postConditionSatisfied() {
        // Importing is the only way to move past this tab; a declined duplicate-name prompt leaves
        // no data.
        if (importData == null) {
            JOptionPane.showMessageDialog(this, "Please select a file.", "Import data error", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        return true;
    }

}
