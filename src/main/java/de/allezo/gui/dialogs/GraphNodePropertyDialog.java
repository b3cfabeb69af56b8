/*
 * Shows a modal property editor for one or more graph nodes, built around a PropertyPanel that
 * supplies named fields for name, reliability, measurement model, weighting scheme and dominant
 * indicator. The constructor records each field's starting value in final fields. On Ok,
 * getChangedCommands compares the current contents with those values, and saveAttributes turns the
 * changed attribute names into two SetConfigAction objects, one holding the new values and one the
 * old, which are handed to model.performAction. Focus listeners put back a rejected name or
 * reliability, and the measurement-model listener enables fields and rebuilds the weighting-scheme
 * choices.
 */
package de.allezo.gui.dialogs;

import de.allezo.action.Action;
import de.allezo.action.SetConfigAction;
import de.allezo.core.Session;
import de.allezo.gui.window.PropertyPanel;
import de.allezo.model.Model;
import de.allezo.model.TypeOfConstruct;
import de.allezo.model.WeightingScheme;
import de.allezo.model.graph.GraphIndicator;
import de.allezo.model.graph.GraphNode;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.log4j.Logger;

/**
 * The dialog is its own ActionListener for the Ok and Cancel buttons and dispatches on their
 * action commands.
 */
public class GraphNodePropertyDialog extends Dialog implements ActionListener {

    private static final Logger log = Logger.getLogger(GraphNodePropertyDialog.class);
    private final PropertyPanel propertyPanel;
    /**
     * These are the nodes being edited; the panel is built from them, and saveAttributes reads
     * from and writes to all of them.
     */
    private final ArrayList<GraphNode> nodes;
    private final JTextField nameTXT;
    private final JFormattedTextField reliabilityTXT;
    private final JComboBox<TypeOfConstruct> measurementBOX;
    private final JComboBox<WeightingScheme> weightingSchemeBOX;
    private final JComboBox<GraphIndicator> dominantIndicatorBOX;

    /**
     * These baseline values are read once, right after the panel fills its fields, and are never
     * updated. Every change check compares against them.
     */
    private final String name;
    private final String reliability;
    private final TypeOfConstruct measurementModel;
    private final WeightingScheme weightingScheme;
    private final GraphIndicator dominantIndicator;

    /**
     * This reference to the dialog is used inside the anonymous listener, where this would mean
     * the listener itself.
     */
    private final GraphNodePropertyDialog graphNodePropertyDialog = this;

    private final Model model;

    public GraphNodePropertyDialog(ArrayList<GraphNode> nodes, JFrame parent, Model model) {
        super(parent);
        this.nodes = nodes;
        this.model = model;
        this.setTitle("Properties");
        this.setModalityType(java.awt.Dialog.ModalityType.APPLICATION_MODAL);
        this.setLayout(new BorderLayout(10, 10));
        this.setResizable(false);
        propertyPanel = new PropertyPanel(this.nodes);
        // Fields are looked up by name and cast. The panel must return components of exactly these
        // types under these names, or a ClassCastException is thrown here.
        nameTXT = (JTextField) propertyPanel.getElementWithName("name");
        name = nameTXT.getText();
        reliabilityTXT = (JFormattedTextField) propertyPanel.getElementWithName("reliability");
        reliability = reliabilityTXT.getText();
        measurementBOX = (JComboBox<TypeOfConstruct>) propertyPanel.getElementWithName("measurementModel");
        measurementModel = (TypeOfConstruct) measurementBOX.getSelectedItem();
        weightingSchemeBOX = (JComboBox<WeightingScheme>) propertyPanel.getElementWithName("weightingScheme");
        weightingScheme = (WeightingScheme) weightingSchemeBOX.getSelectedItem();
        dominantIndicatorBOX = (JComboBox<GraphIndicator>) propertyPanel.getElementWithName("dominantIndicator");
        dominantIndicator = (GraphIndicator) dominantIndicatorBOX.getSelectedItem();

        // Listeners are attached only after all baseline values have been read.
        setListener();
        this.add(propertyPanel, BorderLayout.NORTH);

        JPanel bottomPanel = new JPanel();
        bottomPanel.setLayout(new BorderLayout());
        JButton okButton = new JButton("Ok");
        okButton.setActionCommand("ok");
        okButton.addActionListener(this);
        bottomPanel.add(okButton, BorderLayout.EAST);
        JButton cancelButton = new JButton("Cancel");
        cancelButton.setActionCommand("cancel");
        cancelButton.addActionListener(this);
        bottomPanel.add(cancelButton, BorderLayout.WEST);
        this.add(bottomPanel, BorderLayout.SOUTH);

        this.pack();
        // pack() computes the natural size first, then the width is widened by 50 pixels and the
        // height is kept.
        this.setSize(this.getSize().width + 50, this.getSize().height);

        this.centerOnScreen();
    }

    private void setListener() {
        nameTXT.addFocusListener(
                new FocusListener() {

                    // The listener's own copy of the text captured when focus arrives is used to
                    // restore the field.
                    private String name;

                    @Override
                    public void focusGained(FocusEvent e) {
                        name = ((JTextField) e.getComponent()).getText();
                    }

                    @Override
                    public void focusLost(FocusEvent e) {
                        // An empty name is replaced by the text the field had when it gained
                        // focus, and focus is pulled back. For example, clearing "X1" and tabbing
                        // away restores "X1", so the field can never be left empty.
                        if (nameTXT.getText().equals("")) {
                            nameTXT.setText(name);
                            nameTXT.requestFocus();
                        }
                    }
                }
        );

        reliabilityTXT.addFocusListener(
                new FocusListener() {

                    private String reliability;

                    @Override
                    public void focusGained(FocusEvent e) {
                        reliability = ((JFormattedTextField) e.getComponent()).getText();
                    }

                    @Override
                    public void focusLost(FocusEvent e) {
                        try {
                            // Text that does not parse (including an empty field) and values
                            // outside 0 to 1 both end in the catch block. For example, "1.5"
                            // throws here, while "0" and "1" are accepted.
                            double value = Double.parseDouble(reliabilityTXT.getText());
                            if (value < 0 || value > 1) {
                                throw new NumberFormatException();
                            }
                        } catch (NumberFormatException nfe) {
                            // The text is restored to its value at focus gain before the warning
                            // is shown, and focus is then returned to the field.
                            reliabilityTXT.setText(reliability);
                            JOptionPane.showConfirmDialog(Session.getSession().getWindow(), "Reliability must be a number in the interval 0.0 to 1.0!", "Reliability warning", JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE);
                            reliabilityTXT.requestFocus();
                        }
                    }
                }
        );

        measurementBOX.addItemListener(
                new ItemListener() {

                    @Override
                    public void itemStateChanged(ItemEvent e) {
                        // This is computed against the baseline, so it is true only while the
                        // current selection differs from the measurement model the dialog opened
                        // with.
                        boolean measurementHasChanged = false;
                        for (String s : graphNodePropertyDialog.getChangedCommands()) {
                            if (s.equals("measurementModel")) {
                                measurementHasChanged = true;
                            }
                        }

                        // Item listeners also fire for the deselected item, and only the SELECTED
                        // event acts.
                        if (e.getStateChange() == ItemEvent.SELECTED) {
                            // Emergent variables enable both reliability and weighting scheme,
                            // latent variables enable only the weighting scheme, and any other
                            // type disables both.
                            if (Objects.equals(measurementBOX.getSelectedItem(), TypeOfConstruct.EmergentVariable)) {
                                reliabilityTXT.setEnabled(true);
                                weightingSchemeBOX.setEnabled(true);
                            } else if (measurementBOX.getSelectedItem().equals(TypeOfConstruct.LatentVariable)) {
                                reliabilityTXT.setEnabled(false);
                                weightingSchemeBOX.setEnabled(true);
                            } else {
                                reliabilityTXT.setEnabled(false);
                                weightingSchemeBOX.setEnabled(false);
                            }
                            boolean weightingSchemeIsTheSame = propertyPanel.attributeIsTheSame("weightingScheme");
                            // The weighting-scheme choices are rebuilt from the selected type's
                            // schemes, or from an empty array when no type is selected.
                            weightingSchemeBOX.setModel(propertyPanel.mkModel(
                                    measurementBOX.getSelectedItem() != null ? ((TypeOfConstruct) measurementBOX.getSelectedItem()).getWeightingSchemes() : new WeightingScheme[0],
                                    !weightingSchemeIsTheSame
                            ));
                            // When the type differs from the baseline, the type's default scheme
                            // is preselected. When the user returns to the original type, the
                            // selection is cleared to null instead.
                            if (measurementHasChanged) {
                                weightingSchemeBOX.setSelectedItem(((TypeOfConstruct) measurementBOX.getSelectedItem()).getDefaultWeightingScheme());
                            } else {
                                weightingSchemeBOX.setSelectedItem(null);
                            }
                        }
                    }
                }
        );
    }

    private String[] getChangedCommands() {
        ArrayList<String> commandsList = new ArrayList<>();
        if (!name.equals(nameTXT.getText())) {
            commandsList.add("name");
        }
        if (!reliability.equals(reliabilityTXT.getText())) {
            commandsList.add("reliability");
        }
        // This counts as changed when the baseline was null and something is now selected, or when
        // the current selection differs from a non-null baseline. A selection cleared to null is
        // not reported. The weighting-scheme check below follows the same rule.
        if (measurementModel == null && measurementBOX.getSelectedItem() != null || measurementBOX.getSelectedItem() != null && !measurementModel.equals(measurementBOX.getSelectedItem())) {
            commandsList.add("measurementModel");
        }
        if (weightingScheme == null && weightingSchemeBOX.getSelectedItem() != null || weightingSchemeBOX.getSelectedItem() != null && !weightingScheme.equals(weightingSchemeBOX.getSelectedItem())) {
            commandsList.add("weightingScheme");
        }
        // The dominant indicator counts as changed when it is set, cleared or switched to another.
        if (!Objects.equals(dominantIndicatorBOX.getSelectedItem(), dominantIndicator)) {
            commandsList.add("dominantIndicator");
        }

        // The list is copied into an array sized to hold exactly the changed names, in the order
        // name, reliability, measurementModel, weightingScheme, dominantIndicator.
        String[] commands = new String[commandsList.size()];
        return commandsList.toArray(commands);
    }

    /**
     * Both value tables are indexed [command][node]. Old values are read from every node before
     * anything is built, and every node receives the same new value for a given command. For
     * example, 2 commands and 3 nodes give two 2x3 tables.
     */
    public void saveAttributes(String[] commands) {
        GraphNode[] objects = nodes.toArray(new GraphNode[0]);
        Object oldValues[][] = new Object[commands.length][objects.length];
        for (int j = 0; j < commands.length; j++) {
            for (int i = 0; i < objects.length; i++) {
                oldValues[j][i] = objects[i].getAttribute(commands[j]);
            }
        }
        Object newValues[][] = new Object[commands.length][objects.length];
        for (int j = 0; j < commands.length; j++) {
            String cmd = commands[j];
            for (int i = 0; i < objects.length; i++) {
                Object value = null;
                switch (cmd) {
                    case "name":
                        value = nameTXT.getText();
                        break;
                    case "reliability":
                        // Reliability is stored as the field's text, not as a parsed number.
                        value = reliabilityTXT.getText();
                        break;
                    case "measurementModel":
                        // Combo values are taken from the box's model at the selected index.
                        value = measurementBOX.getModel().getElementAt(measurementBOX.getSelectedIndex());
                        break;
                    case "weightingScheme":
                        value = weightingSchemeBOX.getModel().getElementAt(weightingSchemeBOX.getSelectedIndex());
                        break;
                    case "dominantIndicator":
                        value = dominantIndicatorBOX.getModel().getElementAt(dominantIndicatorBOX.getSelectedIndex());
                        break;
                    default:
                        // An unknown command is reported on standard error and leaves null as the
                        // new value for every node.
                        System.err.println("Invalid attribute " + cmd);
                        break;
                }
                newValues[j][i] = value;
            }
        }
        Action newAction = new SetConfigAction(objects, commands, newValues);
        Action oldAction = new SetConfigAction(objects, commands, oldValues);
        // performAction receives the action carrying the new values first and the one carrying the
        // old values second.
        model.performAction(newAction, oldAction);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        switch (e.getActionCommand()) {
            case "ok":
                String[] commands = getChangedCommands();
                // Attributes are saved only when at least one changed, and the dialog is disposed
                // in both cases.
                if (commands.length > 0) {
                    log.debug("Array = " + Arrays.toString(commands));
                    log.debug("Values changed!");
                    saveAttributes(commands);
                } else {
                    log.debug("Values did not change!");
                }
                dispose();
                break;
            // Cancel disposes without writing anything, and any other action command is ignored.
            case "cancel":
                dispose();
                break;
        }
    }
}
