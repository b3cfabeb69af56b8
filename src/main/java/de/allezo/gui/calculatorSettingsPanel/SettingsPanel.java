/*
 * Builds the shared Swing form for bootstrapping settings: two checkboxes (bootstrapping,
 * model-fit assessment), a seed field with a random "Generate" button, and a sample-count spinner.
 * The constructor lays out the widgets and then fills them from the session project's PLS
 * calculator settings, and the getters read the user's choices back from the widgets. The
 * sample-size helpers round a count to the nearest thousand minus one, either silently or after a
 * yes/no/cancel prompt. The inner focus listener checks a typed sample count against an inclusive
 * range, warns above a soft limit and resets bad input to the default.
 */
package de.allezo.gui.calculatorSettingsPanel;

import de.allezo.core.Session;
import de.allezo.gui.dialogs.Dialog;
import de.allezo.model.calculator.CalculatorSettings;
import de.allezo.model.calculator.CalculatorType;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Random;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

import org.apache.log4j.Logger;

public abstract class SettingsPanel {

  private static final Logger log = Logger.getLogger(SettingsPanel.class);

  /**
   * Never assigned in this class, so getPanel returns null unless a subclass stores a panel here.
   */
  protected JPanel panel_;

  private JCheckBox chckbxUseBootstrapping_;

  private JCheckBox chckbxAssessModelFit_;

  private JFormattedTextField seedFTF_;

  private JSpinner sampleSpinner_;

  /**
   * Outer container returned by getBSPanel: row 0 holds the checkbox row, row 1 the titled
   * "Bootstrapping" group.
   */
  private JPanel bsPanel_;

  /**
   * Used as the owner of the over-limit warning raised by BorderTextFieldListener.
   */
  private final Dialog parent_;

  public SettingsPanel(Dialog dialog) {
    parent_ = dialog;
    initGUI();
    // Must follow initGUI, because initValues writes into the widgets it creates; the PLS settings
    // are loaded whichever subclass is built.
    initValues(Session.getSession().getProject().getCalculatorSettings(CalculatorType.PLS));
  }

  private void initGUI() {
    bsPanel_ = new JPanel();
    bsPanel_.setAlignmentY(Component.TOP_ALIGNMENT);
    GridBagLayout gridBagLayout = new GridBagLayout();
    // Row weights 0 and 1 give all extra vertical space to the bootstrapping group, not to the
    // checkbox row.
    gridBagLayout.rowWeights = new double[] {0.0, 1.0};
    gridBagLayout.rowHeights = new int[] {0, 0};
    gridBagLayout.columnWeights = new double[] {1.0};
    bsPanel_.setLayout(gridBagLayout);

    chckbxUseBootstrapping_ = new JCheckBox("Use bootstrapping");
    chckbxAssessModelFit_ = new JCheckBox("Assess model fit");
    JPanel chckbxPanel = new JPanel();
    chckbxPanel.setLayout(new FlowLayout());
    chckbxPanel.add(chckbxUseBootstrapping_);
    chckbxPanel.add(chckbxAssessModelFit_);

    GridBagConstraints gbc_chckbxUseBootstrapping = new GridBagConstraints();
    gbc_chckbxUseBootstrapping.anchor = GridBagConstraints.WEST;
    gbc_chckbxUseBootstrapping.insets = new Insets(0, 0, 5, 0);
    gbc_chckbxUseBootstrapping.gridx = 0;
    gbc_chckbxUseBootstrapping.gridy = 0;
    bsPanel_.add(chckbxPanel, gbc_chckbxUseBootstrapping);

    JPanel bootstrapPanel = new JPanel();
    bootstrapPanel.setBorder(new TitledBorder(null, "Bootstrapping", TitledBorder.LEADING,
        TitledBorder.TOP, null, null));
    GridBagConstraints gbc_bootstrapPanel = new GridBagConstraints();
    gbc_bootstrapPanel.insets = new Insets(0, 0, 0, 0);
    gbc_bootstrapPanel.fill = GridBagConstraints.BOTH;
    gbc_bootstrapPanel.gridx = 0;
    gbc_bootstrapPanel.gridy = 1;
    bsPanel_.add(bootstrapPanel, gbc_bootstrapPanel);
    GridBagLayout gbl_bootstrapPanel = new GridBagLayout();
    gbl_bootstrapPanel.columnWidths = new int[] {0, 0, 0};
    // Weights 1:4:1 give the seed field's column four times the share of extra width that the
    // label and button columns get.
    gbl_bootstrapPanel.columnWeights = new double[] {1.0, 4.0, 1.0};
    gbl_bootstrapPanel.rowWeights = new double[] {0.0, 0.0};
    bootstrapPanel.setLayout(gbl_bootstrapPanel);

    JLabel lblSeed = new JLabel("Seed:");
    lblSeed.setHorizontalAlignment(SwingConstants.RIGHT);
    GridBagConstraints gbc_lblSeed = new GridBagConstraints();
    gbc_lblSeed.anchor = GridBagConstraints.WEST;
    gbc_lblSeed.fill = GridBagConstraints.VERTICAL;
    gbc_lblSeed.insets = new Insets(0, 0, 5, 5);
    gbc_lblSeed.gridx = 0;
    gbc_lblSeed.gridy = 0;
    bootstrapPanel.add(lblSeed, gbc_lblSeed);

    seedFTF_ = new JFormattedTextField();
    seedFTF_.setToolTipText("");
    GridBagConstraints gbc_seedFTF = new GridBagConstraints();
    gbc_seedFTF.fill = GridBagConstraints.BOTH;
    gbc_seedFTF.insets = new Insets(0, 0, 5, 5);
    gbc_seedFTF.gridx = 1;
    gbc_seedFTF.gridy = 0;
    bootstrapPanel.add(seedFTF_, gbc_seedFTF);

    JButton generateBtn_ = new JButton("Generate");
    generateBtn_.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent arg0) {
        // nextInt covers the whole int range, negatives included, so any generated text parses
        // back in getSeed.
        Random generator = new Random();
        seedFTF_.setText(String.valueOf(generator.nextInt()));
      }
    });
    GridBagConstraints gbc_generateBtn = new GridBagConstraints();
    gbc_generateBtn.fill = GridBagConstraints.BOTH;
    gbc_generateBtn.insets = new Insets(0, 0, 5, 0);
    gbc_generateBtn.gridx = 2;
    gbc_generateBtn.gridy = 0;
    bootstrapPanel.add(generateBtn_, gbc_generateBtn);

    JLabel lblBootstrapSamples = new JLabel("Bootstrap samples:");
    GridBagConstraints gbc_lblBootstrapSamples = new GridBagConstraints();
    gbc_lblBootstrapSamples.anchor = GridBagConstraints.WEST;
    gbc_lblBootstrapSamples.insets = new Insets(0, 0, 0, 5);
    gbc_lblBootstrapSamples.gridx = 0;
    gbc_lblBootstrapSamples.gridy = 1;
    bootstrapPanel.add(lblBootstrapSamples, gbc_lblBootstrapSamples);

    // Starts at 999 within 1 to 1000000; the step of 1000 keeps the "thousands minus one" pattern
    // from getCorrectedSampleSize, so an arrow press from 999 gives 1999.
    sampleSpinner_ = new JSpinner(new SpinnerNumberModel(999, 1, 1000000, 1000));
    sampleSpinner_.setToolTipText("The number of bootstrap samples that will be used.");
    GridBagConstraints gbc_sampleSpinner = new GridBagConstraints();
    // Spans columns 1 and 2, so the spinner sits under both the seed field and the Generate
    // button.
    gbc_sampleSpinner.gridwidth = 2;
    gbc_sampleSpinner.insets = new Insets(0, 0, 0, 5);
    gbc_sampleSpinner.fill = GridBagConstraints.BOTH;
    gbc_sampleSpinner.gridx = 1;
    gbc_sampleSpinner.gridy = 1;
    bootstrapPanel.add(sampleSpinner_, gbc_sampleSpinner);

  }

  /**
   * Only asks; it does not touch the spinner, and returns the JOptionPane option the user picked
   * so the caller can apply the suggestion.
   */
  public int showSampleHint(Dialog parent, int original) {
    int suggested = getCorrectedSampleSize(original);
    JLabel message = new JLabel("<html><p style='width: 300px'>Using " + suggested
        + " bootstrap samples instead of " + original
        + " samples would increase the accuracy of the calculated quantiles.</p><p style='width: 300px'>Would you like to use "
        + suggested + " samples?</p></html>");
    JOptionPane pane = new JOptionPane(message, JOptionPane.PLAIN_MESSAGE,
        JOptionPane.YES_NO_CANCEL_OPTION, null);
    // createDialog returns a modal dialog, so show() blocks until the user answers; dispose then
    // frees it before the answer is read.
    JDialog dialog = pane.createDialog(parent, "Sample size");
    dialog.show();
    dialog.dispose();
    Object value = pane.getValue();
    log.debug("Answer: " + value);
    // Closing the window without choosing leaves the value null, which is reported as
    // CANCEL_OPTION.
    if (value == null)
      return JOptionPane.CANCEL_OPTION;
    return (Integer) value;
  }

  public void adjustSampleSize() {
    // Replaces the spinner value with its corrected form, for example 2600 becomes 2999.
    sampleSpinner_.setValue(getCorrectedSampleSize((Integer) sampleSpinner_.getValue()));
  }

  /**
   * Rounds to the nearest thousand and subtracts one, with 999 as the floor: 1234 gives 1734 - 734
   * - 1 = 999, 1500 gives 2000 - 0 - 1 = 1999, 2600 gives 3100 - 100 - 1 = 2999.
   */
  private int getCorrectedSampleSize(int original) {
    if (original < 1000)
      return 999;
    else
      return (original + 500 - (original + 500) % 1000) - 1;
  }

  /**
   * Copies all four values into the widgets; the seed is shown as decimal text so getSeed can
   * parse it.
   */
  private void initValues(CalculatorSettings bsSettings) {
    chckbxUseBootstrapping_.setSelected(bsSettings.getDoBootstrapping());
    chckbxAssessModelFit_.setSelected(bsSettings.getAssessModelFit());
    seedFTF_.setText(String.valueOf(bsSettings.getSeed()));
    sampleSpinner_.setValue(bsSettings.getNumSamples());
  }

  public final JPanel getPanel() {
    return panel_;
  }

  public boolean getDoBootstrapping() {
    return chckbxUseBootstrapping_.isSelected();
  }

  public boolean getAssessModelFit() {
    return chckbxAssessModelFit_.isSelected();
  }

  public int getSamples() {
    return (Integer) sampleSpinner_.getValue();
  }

  public void setSamples(Integer value) {
    sampleSpinner_.setValue(value);
  }

  /**
   * Throws NumberFormatException if the field text is not a plain int, for example when it is
   * empty.
   */
  public int getSeed() {
    return Integer.parseInt(seedFTF_.getText());
  }

  public void setDefaultSettings() {
    // Resets the widgets to the defaults without touching the project's stored settings.
    initValues(CalculatorSettings.getDefaultSettings());
  }

  public final JPanel getBSPanel() {
    return bsPanel_;
  }

  /**
   * Validates the integer typed into a formatted field when it loses focus; being an inner class
   * it reports through the enclosing panel's parent_ and log.
   */
  public class BorderTextFieldListener implements FocusListener {

    /**
     * checkValues may swap these two, so they are not final.
     */
    private int border_down, border_up;

    private final int reasonable_sample_limit;

    private final JFormattedTextField field;

    private final String limit_string;

    public BorderTextFieldListener(JFormattedTextField field, int border_down, int border_up,
        int reasonable_sample_limit, String limit_string) {
      this.field = field;
      this.border_down = border_down;
      this.border_up = border_up;
      this.reasonable_sample_limit = reasonable_sample_limit;
      this.limit_string = limit_string;
      // Runs once here so isValid can assume border_down <= border_up even when the caller passed
      // them reversed.
      this.checkValues();
    }

    public void checkValues() {
      int temp;
      if (border_down > border_up) {
        temp = border_down;
        border_down = border_up;
        border_up = temp;
      }

    }

    public boolean isValid(int value) {
      // Both bounds are inclusive: with 1 and 1000000, both 1 and 1000000 pass.
      return (border_down <= value && value <= border_up);
    }

    @Override
    public void focusGained(FocusEvent arg0) {}

    @Override
    public void focusLost(FocusEvent event) {

      // Starts false so a parse failure falls through to the reset branch below.
      boolean valid = false;
      int value = -1;

      try {
        value = Integer.parseInt(field.getText());
        valid = isValid(value);
      } catch (NumberFormatException exception) {
        log.error("User enters a invalid input = " + field.getText());
      }

      if (valid) {
        // Above the soft limit the value is kept and only a warning is shown.
        if (value > reasonable_sample_limit) {
          JOptionPane
              .showMessageDialog(
                  parent_,
                  "From a computational perspective, more than " + limit_string
                      + " bootstrap samples are not recommendable.", "Sample size",
                  JOptionPane.WARNING_MESSAGE);

        }
      } else {
        // Any invalid or unparseable entry is replaced with the default sample count from
        // CalculatorSettings.
        value = CalculatorSettings.getDefaultSettings().getNumSamples();
        field.setValue(value);
        // A null owner centers the error on the screen instead of over the dialog.
        JOptionPane.showMessageDialog(null,
            "You entered a invalid number of bootstrap samples. \nThe number of bootstrap samples is set to default ("
                + value + ").", "Invalid input", JOptionPane.ERROR_MESSAGE);
      }


    }
  }

}
