/*
 * Shows and edits the settings of the selected graph nodes through a name field, a reliability
 * field and three combo boxes. After setModel registers the panel as an observer of the model's
 * graph interface, update collects the selected graph nodes into the shared nodes list and calls
 * initWithNodes. initWithNodes fills each control with the value all nodes share, or with a
 * placeholder. User edits reach focus and item listeners, which record each node's old and new
 * attribute values as a pair of SetConfigAction objects and pass them to model.performAction, so
 * setModel must be called before any edit. A one-permit semaphore lets initWithNodes fill the
 * controls without those listeners firing actions.
 */
package de.allezo.gui.window;

import de.allezo.action.Action;
import de.allezo.action.SetConfigAction;
import de.allezo.core.Session;
import de.allezo.gui.control.Selectable;
import de.allezo.gui.draw.DrawableGraphNode;
import de.allezo.gui.draw.GraphInterface;
import de.allezo.model.Model;
import de.allezo.model.TypeOfConstruct;
import de.allezo.model.WeightingScheme;
import de.allezo.model.graph.GraphIndicator;
import de.allezo.model.graph.GraphNode;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Semaphore;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

import org.apache.log4j.Logger;

public class PropertyPanel extends JPanel implements Observer {
    private static final Logger log = Logger.getLogger(PropertyPanel.class);
    /**
     * Nodes whose attributes are shown. update clears and refills this same list in place, and
     * every listener reads it when it fires, so index 0 acts as the reference node for single
     * values.
     */
    private final ArrayList<GraphNode> nodes;
    private Model model;

    private JLabel nameL, reliabilityL, measurementL, weightingSchemeL, dominantIndicatorL;
    private JTextField nameTXT;
    private JFormattedTextField reliabilityTXT;

    private JComboBox<TypeOfConstruct> measurementBOX;
    private JComboBox<WeightingScheme> weightingSchemeBOX;
    private JComboBox<GraphIndicator> dominantIndicatorBOX;

    /**
     * Lets the anonymous actions below reach the panel, since this inside them refers to the
     * action.
     */
    private final PropertyPanel propertyPanel = this;

    /**
     * One permit: listeners active. No permit: listeners inactive.
     */
    private final Semaphore listenerTriggerSemaphore;

    /**
     * Shown in the name field when several nodes are selected, since only one node's name can be
     * edited at a time.
     */
    private static final String STRING_NOT_AVAILABLE = "N/A";
    /**
     * Shown where the selected nodes disagree, and rendered for the null entry of the type and
     * weighting-scheme boxes.
     */
    private static final String STRING_DO_NOT_CHANGE = "Don't change!";
    /**
     * Rendered for the null entry of the dominant-indicator box, which initWithNodes gives that
     * entry in both of its branches.
     */
    private static final String STRING_NOT_DEFINED = "not defined";

    public PropertyPanel() {
        this(new ArrayList<GraphNode>());
    }

    public PropertyPanel(ArrayList<GraphNode> nodes) {
        this.nodes = nodes;
        listenerTriggerSemaphore = new Semaphore(1);
        init();

        // With no nodes there is nothing to show, so the controls are disabled and the edit
        // listeners are attached here.
        if (nodes.size() == 0) {
            // Disable elements.
            setElementsEnabled(false);
            setActionListener();
        } else {
            initWithNodes();
        }
        setVisible(true);
    }

    /**
     * Generates the GUI elements and sets initial values.
     */
    private void init() {
        // All rows share one GridBagConstraints, and only gridx and gridy change per control:
        // labels go in column 0 and inputs in column 1, in rows 0 to 4 for name, reliability,
        // type, weighting scheme and dominant indicator.
        GridBagLayout gbl = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();

        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(5, 5, 5, 5);

        setLayout(gbl);
        setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"),
                "Construct characteristics", TitledBorder.LEADING,
                TitledBorder.TOP, null, null));

        // Name
        nameL = new JLabel("Name:");
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbl.setConstraints(nameL, gbc);
        add(nameL);

        nameTXT = new JTextField();
        gbc.gridx = 1;
        gbl.setConstraints(nameTXT, gbc);
        add(nameTXT);

        // Reliability
        reliabilityL = new JLabel("Reliability:");
        gbc.gridy = 1;
        gbc.gridx = 0;
        gbl.setConstraints(reliabilityL, gbc);
        add(reliabilityL);

        reliabilityTXT = new JFormattedTextField();
        gbc.gridx = 1;
        gbl.setConstraints(reliabilityTXT, gbc);
        add(reliabilityTXT);

        // Measurement model
        measurementL = new JLabel("Type of construct:");
        gbc.gridy = 2;
        gbc.gridx = 0;
        gbl.setConstraints(measurementL, gbc);
        add(measurementL);

        // Measurement model - Items
        measurementBOX = new JComboBox<>(new DefaultComboBoxModel<TypeOfConstruct>());
        // Starts with an empty model that initWithNodes replaces, and the renderer prints the
        // given placeholder for a null item.
        measurementBOX.setRenderer(new ListCellRenderer(STRING_DO_NOT_CHANGE));
        gbc.gridx = 1;
        gbl.setConstraints(measurementBOX, gbc);
        add(measurementBOX);

        // Weighting scheme
        weightingSchemeL = new JLabel("Weighting scheme:");
        gbc.gridy = 3;
        gbc.gridx = 0;
        gbl.setConstraints(weightingSchemeL, gbc);
        add(weightingSchemeL);

        // Weighting scheme - Items
        weightingSchemeBOX = new JComboBox<>(new DefaultComboBoxModel<WeightingScheme>());
        // Sizes the box as if it held ModeAC, so its preferred width does not depend on whichever
        // model is installed later.
        weightingSchemeBOX.setPrototypeDisplayValue(WeightingScheme.ModeAC);
        weightingSchemeBOX.setRenderer(new ListCellRenderer(STRING_DO_NOT_CHANGE));
        gbc.gridx = 1;
        gbl.setConstraints(weightingSchemeBOX, gbc);
        add(weightingSchemeBOX);

        // dominant indicator
        dominantIndicatorL = new JLabel("Dominant indicator:");
        gbc.gridy = 4;
        gbc.gridx = 0;
        gbl.setConstraints(dominantIndicatorL, gbc);
        add(dominantIndicatorL);

        dominantIndicatorBOX = new JComboBox<>(new DefaultComboBoxModel<GraphIndicator>());
        dominantIndicatorBOX.setRenderer(new ListCellRenderer(STRING_NOT_DEFINED));
        gbc.gridx = 1;
        gbl.setConstraints(dominantIndicatorBOX, gbc);
        add(dominantIndicatorBOX);

        // Set focus
        measurementBOX.setFocusable(false);
        weightingSchemeBOX.setFocusable(false);
        dominantIndicatorBOX.setFocusable(false);
    }

    /**
     * Needs a non-empty nodes list, since it reads nodes.get(0). It fills each control from the
     * attribute values all nodes share, using placeholders or a null entry where they differ, and
     * keeps the listener gate closed for the whole run.
     */
    private void initWithNodes() {
        // Enable elements.
        setElementsEnabled(true);
        // Takes the permit, so the setModel and setSelectedItem calls below fire item events that
        // the listeners ignore.
        setListenerActive(false);

        // Now they have to be initialized.

        // Name
        if (nodes.size() == 1) {
            nameTXT.setText(nodes.get(0).getName());
            nameTXT.setEnabled(true);
        } else {
            nameTXT.setText(STRING_NOT_AVAILABLE);
            nameTXT.setEnabled(false);
        }

        // Reliability
        if (attributeIsTheSame("reliability")) {
            reliabilityTXT.setText(String.valueOf(nodes.get(0).getReliability()));
        } else {
            // TODO set to some graphical particularity
            reliabilityTXT.setText(STRING_DO_NOT_CHANGE);
        }

        // Measurement model
        boolean measurementModelIsTheSame = attributeIsTheSame("measurementModel");
        // When the types differ, mkModel appends a null entry, and selecting it shows the
        // placeholder instead of a real type.
        measurementBOX.setModel(this.mkModel(TypeOfConstruct.values(),
                !measurementModelIsTheSame));
        if (measurementModelIsTheSame) {
            measurementBOX.setSelectedItem(nodes.get(0).getOuterModel());
            // Editable only for emergent variables that share one reliability.
            reliabilityTXT.setEnabled(attributeIsTheSame("reliability") && nodes.get(0).getOuterModel().equals(TypeOfConstruct.EmergentVariable));
        } else {
            // Without a common type there is no single list of weighting schemes to offer, so
            // reliability and the weighting scheme are locked.
            measurementBOX.setSelectedItem(null); // No selection
            // disable fields
            reliabilityTXT.setText(STRING_DO_NOT_CHANGE);
            reliabilityTXT.setEnabled(false);
            weightingSchemeL.setEnabled(false);
            weightingSchemeBOX.setEnabled(false);
        }

        // Weighting scheme
        boolean weightingSchemeIsTheSame = attributeIsTheSame("weightingScheme");
        // The options come from the selected type of construct. With no type selected the list is
        // empty, apart from the null entry added when the schemes differ. For example, two nodes
        // of one type but with different schemes get that type's schemes plus null, with null
        // selected.
        weightingSchemeBOX.setModel(this.mkModel(((measurementBOX
                        .getSelectedItem() != null) ? ((TypeOfConstruct) measurementBOX
                        .getSelectedItem()).getWeightingSchemes() : new WeightingScheme[0]),
                !weightingSchemeIsTheSame));
        if (weightingSchemeIsTheSame) {
            weightingSchemeBOX.setSelectedItem(
                    nodes.get(0).getWeightingScheme());
        } else {
            // No selection
            weightingSchemeBOX.setSelectedItem(null);
        }

        // dominant indicator
        if (nodes.size() == 1) {
            // The indicator list belongs to this one node, and the trailing null entry allows the
            // dominant indicator to stay undefined.
            GraphNode n = nodes.get(0);
            dominantIndicatorBOX.setModel(mkModel(
                    n.getIndicators().toArray(new GraphIndicator[n.getIndicators().size()]),
                    true));

            dominantIndicatorBOX.setSelectedItem(n.getDominantIndicator());
            dominantIndicatorBOX.setEnabled(true);
        } else {
            // With several nodes the box holds only the null entry, shown as not defined, and
            // stays locked.
            dominantIndicatorBOX.setModel(mkModel(new GraphIndicator[0], true));
            dominantIndicatorBOX.setEnabled(false);
        }

        // Enable listener again.
        setListenerActive(true);
    }

    /**
     * Moves the observer registration from the old model's graph interface to the new one, so
     * selection updates come only from the current model. Passing null detaches without attaching.
     */
    public void setModel(Model model) {
        if (this.model != null) {
            this.model.getGraphInterface().deleteObserver(this);
        }
        this.model = model;
        if (this.model != null) {
            this.model.getGraphInterface().addObserver(this);
        }

    }

    /**
     * Opens or closes the listener gate by adding or taking the single permit. A request for the
     * state already in place does nothing. A permit count other than 0 or 1 breaks the gate's rule
     * and raises IllegalStateException.
     */
    private void setListenerActive(boolean b) {
        int perm = listenerTriggerSemaphore.availablePermits();
        if (b && perm == 0) {
            listenerTriggerSemaphore.release();
        } else if (!b && perm == 1) {
            listenerTriggerSemaphore.acquireUninterruptibly();
        } else if (perm != 0 && perm != 1) {
            throw new IllegalStateException();
        }
    }

    /**
     * Builds a combo model with the elements in their given order, plus a trailing null entry when
     * nullElement is set. For example, three types with true give four entries with null last,
     * which ListCellRenderer shows as its placeholder.
     */
    public <E> DefaultComboBoxModel<E> mkModel(E[] elements, boolean nullElement) {
        DefaultComboBoxModel<E> model = new DefaultComboBoxModel<E>();

        for (int i = 0; i < elements.length; i++) {
            model.insertElementAt(elements[i], i);
        }
        if (nullElement) {
            model.addElement(null);
        }
        return model;
    }

    /**
     * Switches every label and input together; initWithNodes then disables single controls again
     * where needed.
     */
    private void setElementsEnabled(boolean enabled) {
        nameL.setEnabled(enabled);
        nameTXT.setEnabled(enabled);
        reliabilityL.setEnabled(enabled);
        reliabilityTXT.setEnabled(enabled);
        measurementL.setEnabled(enabled);
        measurementBOX.setEnabled(enabled);
        weightingSchemeL.setEnabled(enabled);
        weightingSchemeBOX.setEnabled(enabled);
        dominantIndicatorL.setEnabled(enabled);
        dominantIndicatorBOX.setEnabled(enabled);
    }

    /**
     * Sets all the actionListener.
     */
    private void setActionListener() {
        // 1) Textfield
        // Textfield - Name
        this.nameTXT.getInputMap().put(
                KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "save");
        // Enter moves focus to the panel, so the field loses focus and runs the same validation
        // and save as clicking elsewhere.
        this.nameTXT.getActionMap().put("save", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                propertyPanel.requestFocus();
            }
        });

        nameTXT.addFocusListener(new TxtFieldListener("name", nameTXT) {
            // An empty name is refused: the first node's name is put back, focus returns to the
            // field, and no action is made.
            protected boolean validateInput(String input) {
                if (input.equals("")) {
                    nameTXT.setText(nodes.get(0).getName());
                    nameTXT.requestFocus();

                    return false;
                }
                return true;
            }
        });

        // Textfield - Reliability
        this.reliabilityTXT.getInputMap().put(
                KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "save");
        this.reliabilityTXT.getActionMap().put("save", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                propertyPanel.requestFocus();
            }
        });

        reliabilityTXT.addFocusListener(new TxtFieldListener("reliability", reliabilityTXT) {
            protected boolean validateInput(String input) {
                try {
                    // Accepts only numbers from 0 to 1 inclusive. For example, 0.85 passes, while
                    // 1.2 or abc takes the catch path, which restores the first node's
                    // reliability, shows a warning dialog and refocuses the field.
                    double value = Double.parseDouble(input);
                    log.debug("Value = " + value);
                    if (value < 0 || value > 1) {
                        throw new NumberFormatException();
                    }
                    return true;
                } catch (NumberFormatException exception) {
                    reliabilityTXT.setText(String.valueOf(nodes.get(0).getReliability()));

                    JOptionPane.showConfirmDialog(Session.getSession().getWindow(),
                            "Reliability must be a number in the interval 0.0 to 1.0!",
                            "Reliability warning", JOptionPane.DEFAULT_OPTION,
                            JOptionPane.WARNING_MESSAGE);
                    reliabilityTXT.requestFocus();
                    return false;
                }
            }
        });

        // 2) Comboboxes
        measurementBOX.addItemListener(new ListItemListener(new String[]{"measurementModel", "weightingScheme"},
                new JComboBox[]{measurementBOX, weightingSchemeBOX}, true));

        // The type box's listener, above, writes both the type and the weighting scheme, so a new
        // type also resets the scheme to that type's default. The true flag makes the type and
        // scheme boxes act only on selection events.
        weightingSchemeBOX.addItemListener(new ListItemListener(new String[]{"weightingScheme"},
                new JComboBox[]{weightingSchemeBOX}, true));

        // With false, both deselect and select events reach the action code.
        dominantIndicatorBOX.addItemListener(new ListItemListener(new String[]{"dominantIndicator"},
                new JComboBox[]{dominantIndicatorBOX}, false));
    }

    /**
     * Tells whether all nodes hold equal values for the attribute. Nulls count as agreeing until a
     * non-null value is found; after that, a later null counts as different. For example, null,
     * 0.5, 0.5 gives true, but 0.5, null gives false. It reads nodes.get(0), so the list must not
     * be empty.
     */
    public boolean attributeIsTheSame(String attribute) {
        Object value = nodes.get(0).getAttribute(attribute);
        for (int i = 1; i < nodes.size(); i++) {
            if (value != null && !value.equals(nodes.get(i).getAttribute(attribute))) {
                return false;
            } else if (value == null) {
                value = nodes.get(i).getAttribute(attribute);
            }
        }
        return true;
    }

    /**
     * Reacts only to the graph interface, whose argument is taken as the current selection.
     * Selected items other than DrawableGraphNode are dropped, and an empty result disables the
     * form.
     */
    public void update(Observable observable, Object object) {
        if (observable instanceof GraphInterface) {
            nodes.clear();
            // An argument that is not an ArrayList fails here with ClassCastException.
            ArrayList<Selectable> selection = (ArrayList<Selectable>) object;
            for (Selectable s : selection) {
                if (s instanceof DrawableGraphNode) {
                    nodes.add(((DrawableGraphNode) s).getNode());
                }
            }
            if (nodes.size() == 0) {
                setElementsEnabled(false);
            } else {
                initWithNodes();
            }
        }
    }

    /**
     * Maps the attribute command strings used by the listeners to their controls. An unknown name
     * is logged and yields null.
     */
    public JComponent getElementWithName(String cmd) {
        switch (cmd) {
            case "name":
                return nameTXT;
            case "reliability":
                return reliabilityTXT;
            case "measurementModel":
                return measurementBOX;
            case "weightingScheme":
                return weightingSchemeBOX;
            case "dominantIndicator":
                return dominantIndicatorBOX;
            default:
                log.error("Invalid attribute " + cmd);
                return null;
        }
    }

    // FocusListeners

    private abstract class TxtFieldListener implements FocusListener {
        /**
         * Command of the attribute this listener writes. Subclasses supply validateInput, which
         * must restore the field itself when it refuses the input.
         */
        private final String command;
        private final JTextField field;

        public TxtFieldListener(String command, JTextField field) {
            this.command = command;
            this.field = field;
        }

        protected abstract boolean validateInput(String input);

        public void focusGained(FocusEvent e) {
        }

        /**
         * Builds one-row value tables with one column per node: the old values are read from each
         * node, and the new values are all the field's text. The pair goes to model.performAction,
         * so every selected node gets the same value.
         */
        public void focusLost(FocusEvent e) {
            if (validateInput(field.getText())) {
                // Action needed

                // Only this field needs to be changed
                GraphNode[] objects = nodes.toArray(new GraphNode[0]);
                String[] cmd = {command};

                Object[][] oldValues = new Object[1][objects.length];
                for (int i = 0; i < objects.length; i++) {
                    oldValues[0][i] = objects[i].getAttribute(command);
                    log.debug("OldValue[" + i + "] = " + objects[i].getAttribute(command));
                }
                Object newValues[][] = new Object[1][objects.length];
                for (int i = 0; i < objects.length; i++) {
                    newValues[0][i] = castToObject(field.getText());
                    log.debug("NewValue[" + i + "] = " + castToObject(field.getText()));
                }

                Action newAction = new SetConfigAction(objects, cmd, newValues);
                Action oldAction = new SetConfigAction(objects, cmd, oldValues);

                // newAction applies the change and oldAction restores the old values.
                model.performAction(newAction, oldAction);
            }
        }

        /**
         * Converts the text before it is stored. Neither subclass here overrides it, so the raw
         * string is stored.
         */
        protected Object castToObject(String input) {
            return input;
        }
    }

    /**
     * Renders a null item as the given placeholder text when the list has entries; for an empty
     * list, null is left to the default renderer.
     */
    private class ListCellRenderer extends DefaultListCellRenderer {
        private final String nullString;

        public ListCellRenderer(String nullString) {
            this.nullString = nullString;
        }

        public Component getListCellRendererComponent(JList<?> list, Object value,
                                                      int index, boolean isSelected, boolean cellHasFocus) {
            if (list.getModel().getSize() > 0
                    && (value == null)) {
                value = this.nullString;
            }
            return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        }
    }

    /**
     * Turns a combo-box change into a SetConfigAction over one or more attributes, where
     * commands[j] is written from boxes[j], so both arrays need the same length.
     */
    private class ListItemListener implements ItemListener {
        private final String[] commands;
        private final JComboBox<?>[] boxes;
        private final boolean doNothingOnDeselect;

        public ListItemListener(String[] commands, JComboBox<?>[] boxes, boolean doNothingOnDeselect) {
            this.commands = commands;
            this.boxes = boxes;
            this.doNothingOnDeselect = doNothingOnDeselect;
        }

        /**
         * Finds the box whose first entry is a type of construct and returns its selection, or
         * null when no box holds types.
         */
        private TypeOfConstruct getSelectedMeasurementModel() {
            for (JComboBox<?> box : boxes) {
                if (box.getItemAt(0) instanceof TypeOfConstruct) {
                    return (TypeOfConstruct) box.getSelectedItem();
                }
            }
            return null;
        }

        public void itemStateChanged(ItemEvent e) {
            // Check if there is an item to load a standard weighting scheme
            boolean loadStandardWeightingScheme = false;

            // A type-of-construct item means the type changed, so the weighting scheme is taken
            // from the new type's default instead of from its box.
            if (e.getItem() instanceof TypeOfConstruct) {
                loadStandardWeightingScheme = true;
            }

            // With doNothingOnDeselect set, only SELECTED events act; otherwise DESELECTED events
            // act too.
            if ((doNothingOnDeselect && e.getStateChange() == ItemEvent.SELECTED)
                    || !doNothingOnDeselect) {
                // Item has been selected.
                if (listenerTriggerSemaphore
                        .tryAcquire()) { // Currently active

                    // A successful tryAcquire keeps the permit, and nothing here returns it, so
                    // later item events are ignored until initWithNodes calls
                    // setListenerActive(true) again. While initWithNodes holds the permit, the
                    // attempt fails and no action is made.
                    GraphNode[] objects = nodes.toArray(new GraphNode[0]);

                    Object[][] oldValues = new Object[commands.length][objects.length];
                    for (int j = 0; j < commands.length; j++) {
                        for (int i = 0; i < objects.length; i++) {
                            oldValues[j][i] = objects[i].getAttribute(commands[j]);
                        }
                    }
                    Object[][] newValues = new Object[commands.length][objects.length];
                    for (int j = 0; j < commands.length; j++) {
                        for (int i = 0; i < objects.length; i++) {
                            Object o;
                            // For example, picking a type in the type box gives the commands
                            // measurementModel and weightingScheme: row 0 gets the chosen type for
                            // every node, and row 1 gets that type's default scheme.
                            if (commands[j].equals("weightingScheme") && loadStandardWeightingScheme) {
                                o = getSelectedMeasurementModel().getDefaultWeightingScheme();
                            } else {
                                o = boxes[j].getModel().getElementAt(boxes[j].getSelectedIndex());
                            }
                            newValues[j][i] = o;
                        }
                    }
                    Action newAction = new SetConfigAction(objects, commands, newValues);
                    Action oldAction = new SetConfigAction(objects, commands, oldValues);
                    model.performAction(newAction, oldAction);
                }
            }
        }
    }
}
