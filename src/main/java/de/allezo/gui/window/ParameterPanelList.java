package de.allezo.gui.window;

import de.allezo.gui.dialogs.Dialog;
import de.allezo.model.DefinedParameter;
import de.allezo.model.Model;
import de.allezo.model.Operator;
import de.allezo.model.Parameter;
import de.allezo.model.ParameterValue;
import de.allezo.model.graph.GraphEdge;
import de.allezo.model.graph.GraphNode;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * This class shows a list of panels for a {@link DefinedParameter}. It also implements
 * the {@link ParameterPanelListener} in order to handle changes inside the panels.
 * Further it takes care about changing the {@link Parameter} lists of all others
 * {@link ParameterPanel}s when one is created or deleted.
 */
public class ParameterPanelList extends JScrollPane
  implements ParameterPanelListener {

  private static final Logger log = Logger.getLogger(ParameterPanelList.class);

  /** A {@link GridBagLayout} is used internally so this stores all needed constraints */
  private final GridBagConstraints gbc_ = new GridBagConstraints();

  /** List containing all {@link Parameter} separated into different types */
  private final ArrayList<Parameter> parameterList_ = new ArrayList<>();

  /** Reference to this class in order to have it accessible in inner classes */
  private final ParameterPanelList self_ = this;

  /** Panel containing all {@link ParameterPanel}s */
  private final JPanel panel_ = new JPanel(new GridBagLayout());

  /** Reference to the parent */
  private final Dialog parent_;

  /** Number of parameter panels in use */
  private int paramNo_ = 0;

  /**
   * Constructor.
   *
   * @param model model containing the existing parameters
   * @param parent reference to the dialog which contains this element.
   */
  public ParameterPanelList(final Model model, final Dialog parent) {
    super();
    parent_ = parent;
    initGBC();
    // Edge values are added before the defined parameters. The combo boxes offer only the entries
    // that come before a parameter, so this order makes every edge value selectable from every
    // row.
    for (final GraphNode n: model.getGraph().getNodes()) {
      for (final GraphEdge e: n.getOutgoingEdges()) {
        parameterList_.add(new ParameterValue(e));
      }
    }
    for (final DefinedParameter dp: model.getDefinedParameters()) {
      // Each model parameter is wrapped in a new DefinedParameter object. Edits made in the panels
      // therefore go to these objects, which getDefinedParameters returns, and not to the model's
      // own list.
      parameterList_.add(new DefinedParameter(dp));
    }
    init();
    setBorder(BorderFactory.createEmptyBorder());
    add(panel_);
    setViewportView(panel_);
  }

  /**
   * Creates and adds all parameter panels.
   */
  private void init() {
    // Row numbers restart at zero on every rebuild, so the gridy values stay contiguous after a
    // deletion.
    paramNo_ = 0;
    for (final Parameter p: this.parameterList_) {
      // Edge parameter values only serve as choices in the combo boxes; only defined parameters
      // get their own row.
      if (p instanceof DefinedParameter) {
        this.addDefinedParameter((DefinedParameter) p);
      }
    }
  }

  /**
   * Initialize the {@link GridBagConstraints} in the correct way.
   */
  private void initGBC() {
    this.gbc_.gridx = 0;
    this.gbc_.gridy = 0;
    this.gbc_.weightx = 1;
    // A negative weighty is not used by GridBagLayout to spread extra height. These shared
    // constraints are never passed to add in this class; each row uses its own constraints.
    this.gbc_.weighty = -1;
    this.gbc_.anchor = GridBagConstraints.FIRST_LINE_START;
    this.gbc_.fill = GridBagConstraints.HORIZONTAL;
    this.gbc_.insets = new Insets(5, 1, 5, 1);
  }

  /**
   * Returns all {@link DefinedParameter}s from the parameter list.
   *
   * @return list of all {@link DefinedParameter}
   */
  public ArrayList<DefinedParameter> getDefinedParameters() {
    // Returns a new list, so callers can change it without touching the internal one. The
    // parameter objects themselves are shared with the panels.
    final ArrayList<DefinedParameter> definedParameters = new ArrayList<>();
    for (final Parameter p: parameterList_) {
      if (p instanceof DefinedParameter) {
        definedParameters.add((DefinedParameter) p);
      }
    }
    return definedParameters;
  }

  /**
   * Adds a new {@link DefinedParameter}, refreshes all internal data structures
   * and updates the view.
   */
  public void addNewDefinedParameter() {
    log.debug("Add new parameter to list");
    final DefinedParameter p = new DefinedParameter();
    this.parameterList_.add(p);
    // All panels are rebuilt rather than only the new one being added, so that the row numbers and
    // combo box contents stay consistent with the list.
    this.panel_.removeAll();
    this.init();

    this.FullRefresh();
  }

  /**
   * Adds a {@link DefinedParameter} to the panel.
   * @param parameter {@link DefinedParameter} to add
   */
  public void addDefinedParameter(final DefinedParameter parameter) {
    log.debug("Add following prameter to panel:");
    parameter.printToConsole();
    // The panel object is not stored. Its constructor adds its components to panel_ in row
    // paramNo_, and the listeners it registers keep it reachable.
    new ParameterPanel(parameter, this, this.paramNo_++);
    this.gbc_.gridx = 0;
  }

  /**
   * Prints all parameters of the parameter list to the console.
   */
  private void printParameterToConsole() {
    log.debug("Parameters in List:");
    for (final Parameter p: parameterList_) {
      if (p instanceof DefinedParameter) {
        ((DefinedParameter) p).printToConsole();
      }
    }
  }

  /**
   * Revalidates and repaint the whole list.
   */
  private void FullRefresh() {
    log.debug("Full refreshed wanted");
    // Revalidate and repaint are queued on the event dispatch thread. The layout update then runs
    // after the current event handler, for example a delete click, has finished rebuilding the
    // panel.
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        log.debug("Full refresh started");
        self_.revalidate();
        self_.repaint();
      }
    });
  }

  @Override
  public void ParameterChanged(final DefinedParameter parameter) {
    this.printParameterToConsole();
    this.FullRefresh();
  }

  @Override
  public void ParameterDeleted(final DefinedParameter parameter) {
    // Removing from the list and then rebuilding every panel is needed because each panel's combo
    // boxes were filled from the list when it was built; later panels would otherwise still offer
    // the deleted parameter.
    this.parameterList_.remove(parameter);
    this.panel_.removeAll();
    this.init();
    this.FullRefresh();
    this.printParameterToConsole();
  }


  /**
   * Panel to show a {@link DefinedParameter}.
   */
  private class ParameterPanel {

    /** Parameter to show inside the panel */
    private final DefinedParameter parameter_;

    /** All elements inside the panel */
    private JTextField nameTXT_;
    private JTextField descriptionTXT_;
    private JComboBox<Operator> operatorBOX_;
    private JComboBox<Parameter> parameterLeftBOX_;
    private JComboBox<Parameter> parameterRightBOX_;

    /** Parent of this object used to signalize changes */
    private final ParameterPanelListener listener_;

    /** Number of the corresponding panel */
    private final int paramNo_;

    /**
     * Constructor.
     * @param parameter {@link DefinedParameter} to show
     * @param listener {@link ParameterPanelListener} to signalize changes to
     * @param paramNo Number of the corresponding panel
     */
    public ParameterPanel(final DefinedParameter parameter,
      final ParameterPanelListener listener, final int paramNo) {
      super();
      this.parameter_ = parameter;
      this.listener_ = listener;
      this.paramNo_ = paramNo;
      this.init();
    }

    /**
     * Creates and adds all parameter objects into the list.
     */
    private void init() {
      createAndAddNameField();
      createAndAddEqualText();
      createAndAddParameterLeft();
      createAndAddOperator();
      createAndAddParameterRight();
      createAndAddDescription();
      createAndAddDeleteButton();
    }

    /**
     * Creates and adds a JTextField with the parameter name. Creates and adds
     * the actions to save the changed name to the name container and send
     * signal afterwards.
     */
    private void createAndAddNameField() {
      nameTXT_ = new JTextField(parameter_.getName());
      Dimension parentSize = parent_.getSize();
      // All widths are fractions of the dialog's size at the moment the row is built, so rows do
      // not resize when the dialog changes size later. If the dialog has not been laid out yet,
      // its width is 0 and the fields get width 0. Example: a dialog 1000 wide makes the name
      // field 150 wide.
      Dimension newSize = new Dimension((int) (parentSize.width * 0.15), 25);
      nameTXT_.setPreferredSize(newSize);
      nameTXT_.setMinimumSize(newSize);
      nameTXT_.setMaximumSize(newSize);

      // Enter and loss of focus both store the name and notify the listener, so one edit can
      // trigger two notifications.
      nameTXT_.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "save");
      nameTXT_.getActionMap().put("save", new AbstractAction() {
        @Override
        public void actionPerformed(final ActionEvent e) {
          parameter_.setName(nameTXT_.getText());
          listener_.ParameterChanged(parameter_);
        }
      });

      nameTXT_.addFocusListener(new FocusListener() {
        @Override
        public void focusGained(final FocusEvent e) {
          // Nothing to do
        }

        @Override
        public void focusLost(final FocusEvent e) {
          parameter_.setName(nameTXT_.getText());
          listener_.ParameterChanged(parameter_);
        }
      });

      final GridBagConstraints gbc = new GridBagConstraints();
      gbc.gridx = 0;
      gbc.gridy = paramNo_;
      // The column weights 0.15, 0.05, 0.2, 0.1, 0.2, 0.2 and 0.1 add up to 1.0, spreading extra
      // width across the row in proportion to the sizes set above.
      gbc.weightx = 0.15;
      gbc.anchor = GridBagConstraints.LINE_START;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      panel_.add(nameTXT_, gbc);
    }

    /**
     * Creates and adds a label to visualize the equality operator.
     */
    private void createAndAddEqualText() {
      // Creates a dummy Panel to change visual content to the centre
      final JPanel dummy = new JPanel();
      dummy.add(new JLabel(":="));
      Dimension parentSize = parent_.getSize();
      // Example: a dialog 1000 wide gives 50 - 10 = 40. Below a dialog width of 200, the result
      // goes negative.
      Dimension newSize = new Dimension((int) (parentSize.width * 0.05) - 10, 25);
      dummy.setPreferredSize(newSize);
      dummy.setMinimumSize(newSize);
      dummy.setMaximumSize(newSize);

      final GridBagConstraints gbc = new GridBagConstraints();
      gbc.gridx = 1;
      gbc.gridy = paramNo_;
      gbc.weightx = 0.05;
      gbc.anchor = GridBagConstraints.CENTER;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      panel_.add(dummy, gbc);
    }

    /**
     * Creates and adds a combobox which works as a list to select the correct {@link Operator}.
     * Sets all listeners and actions to register changes on this operator and send them if needed.
     */
    private void createAndAddOperator() {
      operatorBOX_ = new JComboBox<Operator>(Operator.values());
      Dimension parentSize = parent_.getSize();
      Dimension newSize = new Dimension((int) (parentSize.width * 0.1), 25);
      operatorBOX_.setPreferredSize(newSize);
      operatorBOX_.setMinimumSize(newSize);
      operatorBOX_.setMaximumSize(newSize);
      operatorBOX_.setPrototypeDisplayValue(parameter_.getOperator());
      // Selected before the item listener is added, so the initial selection does not fire
      // ParameterChanged.
      operatorBOX_.setSelectedItem(parameter_.getOperator());
      operatorBOX_.addItemListener(new ItemListener() {
        @Override
        public void itemStateChanged(final ItemEvent e) {
          // Each selection change fires one DESELECTED and one SELECTED event; reacting only to
          // SELECTED stores the operator once per change.
          if (e.getStateChange() == ItemEvent.SELECTED) {
            parameter_.setOperator((Operator) operatorBOX_.getSelectedItem());
            listener_.ParameterChanged(parameter_);
          }
        }
      });

      final GridBagConstraints gbc = new GridBagConstraints();
      // Columns in display order: name 0, ":=" 1, left parameter 2, operator 3, right parameter 4,
      // description 5, delete 6. The creation order in init does not affect placement.
      gbc.gridx = 3;
      gbc.gridy = paramNo_;
      gbc.weightx = 0.1;
      gbc.anchor = GridBagConstraints.CENTER;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      panel_.add(operatorBOX_, gbc);
    }

    /**
     * Creates and adds a combobox which shows all parameters without itself.
     * Registers all actions which are needed to handle it.
     */
    private void createAndAddParameterLeft() {
      parameterLeftBOX_ = new JComboBox<Parameter>();
      Dimension parentSize = parent_.getSize();
      Dimension newSize = new Dimension((int) (parentSize.width * 0.2), 25);
      parameterLeftBOX_.setPreferredSize(newSize);
      parameterLeftBOX_.setMinimumSize(newSize);
      parameterLeftBOX_.setMaximumSize(newSize);
      ArrayList<Parameter> tempList = new ArrayList<>(parameterList_);
      // Walks the full list from the end, removing every entry after this parameter and then the
      // parameter itself, so the box offers only the entries listed before it. The edge parameter
      // values come first, so they are always offered; a defined parameter can pick only defined
      // parameters created earlier. Example: list [e1, e2, d1, d2, d3], panel for d2, leaves [e1,
      // e2, d1].
      for (int i = parameterList_.size() - 1; i >= 0; i--) {
        if (this.parameter_.equals(parameterList_.get(i))) {
          tempList.remove(this.parameter_);
          break;
        } else {
          tempList.remove(parameterList_.get(i));
        }
      }
      parameterLeftBOX_.setModel(new DefaultComboBoxModel<>(tempList.toArray(new Parameter[0])));
      // If the stored left parameter is not among the offered entries, the selection is ignored by
      // the model and the box keeps its default item. No listener is attached yet, so this does
      // not write back into the parameter.
      parameterLeftBOX_.setSelectedItem(parameter_.getLeftParameter());
      parameterLeftBOX_.addItemListener(new ItemListener() {
        @Override
        public void itemStateChanged(final ItemEvent e) {
          if (e.getStateChange() == ItemEvent.SELECTED) {
            parameter_.setLeftParameter((Parameter) parameterLeftBOX_.getSelectedItem());
            listener_.ParameterChanged(parameter_);
          }
        }
      });

      final GridBagConstraints gbc = new GridBagConstraints();
      gbc.gridx = 2;
      gbc.gridy = paramNo_;
      gbc.weightx = 0.2;
      gbc.anchor = GridBagConstraints.CENTER;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      panel_.add(parameterLeftBOX_, gbc);
    }

    /**
     * Creates and adds a combobox which shows all parameters without itself.
     * Registers all actions which are needed to handle it.
     */
    private void createAndAddParameterRight() {
      parameterRightBOX_ = new JComboBox<Parameter>();
      Dimension parentSize = parent_.getSize();
      Dimension newSize = new Dimension((int) (parentSize.width * 0.2), 25);
      parameterRightBOX_.setPreferredSize(newSize);
      parameterRightBOX_.setMinimumSize(newSize);
      parameterRightBOX_.setMaximumSize(newSize);
      ArrayList<Parameter> tempList = new ArrayList<>(parameterList_);
      // Same backward trim as the left box: only the entries that come before this parameter in
      // the list stay selectable, never the parameter itself or later ones.
      for (int i = parameterList_.size() - 1; i >= 0; i--) {
        if (this.parameter_.equals(parameterList_.get(i))) {
          tempList.remove(this.parameter_);
          break;
        } else {
          tempList.remove(parameterList_.get(i));
        }
      }
      parameterRightBOX_.setModel(new DefaultComboBoxModel<>(tempList.toArray(new Parameter[0])));
      // Set before the listener is attached so that showing the stored value does not count as a
      // change.
      parameterRightBOX_.setSelectedItem(parameter_.getRightParameter());
      parameterRightBOX_.addItemListener(new ItemListener() {
        @Override
        public void itemStateChanged(final ItemEvent e) {
          if (e.getStateChange() == ItemEvent.SELECTED) {
            parameter_.setRightParameter((Parameter) parameterRightBOX_.getSelectedItem());
            listener_.ParameterChanged(parameter_);
          }
        }
      });

      final GridBagConstraints gbc = new GridBagConstraints();
      gbc.gridx = 4;
      gbc.gridy = paramNo_;
      gbc.weightx = 0.2;
      gbc.anchor = GridBagConstraints.CENTER;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      panel_.add(parameterRightBOX_, gbc);
    }

    /**
     * Creates and adds a text field with the parameter description.
     * Registers all actions which are needed to handle it.
     */
    private void createAndAddDescription() {
      descriptionTXT_ = new JTextField(parameter_.getDescription());
      Dimension parentSize = parent_.getSize();
      Dimension newSize = new Dimension((int) (parentSize.width * 0.2) - 10, 25);
      descriptionTXT_.setPreferredSize(newSize);
      descriptionTXT_.setMinimumSize(newSize);
      descriptionTXT_.setMaximumSize(newSize);

      // Same save path as the name field: Enter and focus loss both store the text and notify the
      // listener.
      descriptionTXT_.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "save");
      descriptionTXT_.getActionMap().put("save", new AbstractAction() {
        @Override
        public void actionPerformed(final ActionEvent e) {
          parameter_.setDescription(descriptionTXT_.getText());
          listener_.ParameterChanged(parameter_);
        }
      });

      descriptionTXT_.addFocusListener(new FocusListener() {
        @Override
        public void focusGained(final FocusEvent e) {
          // Nothing to do here
        }

        @Override
        public void focusLost(final FocusEvent e) {
          parameter_.setDescription(descriptionTXT_.getText());
          listener_.ParameterChanged(parameter_);
        }
      });

      final GridBagConstraints gbc = new GridBagConstraints();
      gbc.gridx = 5;
      gbc.gridy = paramNo_;
      gbc.weightx = 0.2;
      gbc.anchor = GridBagConstraints.CENTER;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      panel_.add(descriptionTXT_, gbc);
    }

    /**
     * Creates and adds a delete button and the action for it.
     */
    private void createAndAddDeleteButton() {
      final JButton deleteBT_ = new JButton("Delete");
      Dimension parentSize = parent_.getSize();
      Dimension newSize = new Dimension((int) (parentSize.width * 0.1), 25);
      deleteBT_.setPreferredSize(newSize);
      deleteBT_.setMinimumSize(newSize);
      deleteBT_.setMaximumSize(newSize);

      deleteBT_.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(final ActionEvent e) {
          // The parameter's own listeners are signalled first. Only then is it removed from this
          // list and the rows rebuilt.
          parameter_.signalListenerAboutDelete();
          listener_.ParameterDeleted(parameter_);
        }
      });

      final GridBagConstraints gbc = new GridBagConstraints();
      gbc.gridx = 6;
      gbc.gridy = paramNo_;
      gbc.weightx = 0.1;
      gbc.anchor = GridBagConstraints.CENTER;
      gbc.fill = GridBagConstraints.NONE;
      panel_.add(deleteBT_, gbc);
    }

  }

}
