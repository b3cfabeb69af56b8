/*
 * Builds a modal, fixed-size dialog for editing the defined parameters of the window's current
 * model. The top holds a row of column headings, the center a ParameterPanelList, and the bottom
 * an "Add parameter" button on the left with Cancel and Save on the right. The constructor sizes
 * the dialog before init runs, because every header cell width is derived from getSize(). Save
 * closes the dialog, writes the list's defined parameters back to the model and starts a
 * calculation for it. Cancel only closes, so the model keeps its previous parameters.
 */
package de.allezo.gui.dialogs;

import de.allezo.core.Session;
import de.allezo.gui.window.ParameterPanelList;
import de.allezo.gui.window.Window;
import de.allezo.model.Model;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The DefineParameterDialog is used to set the defined parameter of the given model.
 */
public class DefineParameterDialog extends Dialog {
    /**
     * The model whose defined parameters are edited.
     */
    private final Model model_;

    /**
     * The parameter panel list for displaying the defined parameters.
     */
    private ParameterPanelList parameterPanelList_;

    /**
     * The pointer to this dialog instance.
     */
    private final DefineParameterDialog this_ = this;

    /**
     * Creates a new instance of the DefineParameterDialog class.
     *
     * @param window Window frame
     */
    public DefineParameterDialog(Window window) {
        setResizable(false);

        // The model must be read before the title is set, because the title is built from its
        // name.
        this.model_ = window.getCurrentModel();
        setTitle(model_.getName() + ": Defined parameters");
        setModal(true);

        setLayout(new BorderLayout());
        // Sizing has to happen before init(), since createAndAddHeader reads getSize().width for
        // every column. At zero width the cells would get negative widths such as (int)(0 * .15) -
        // 10 = -10.
        setSizeByScreenSize(.6, .4);
        init();
        centerOnScreen();
    }

    /**
     * Creates and adds a header to the dialog.
     */
    private void createAndAddHeader() {
        JPanel header = new JPanel();

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.NONE;
        gbc.insets = new Insets(5, 0, 5, 0);

        // Add labels
        {
            // Parameter Label Panel
            JLabel parameterL = new JLabel("Parameter");
            parameterL.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.BLACK));
            // Each column's width is a fraction of the dialog width, and the fractions .15, .05,
            // .2, .1, .2, .2 and .1 add up to 1.0. Most columns subtract 10 pixels, so a
            // 1000-pixel dialog gives this cell 150 - 10 = 140 pixels. Setting the preferred,
            // minimum and maximum size to the same value keeps that width fixed.
            Dimension newSize = new Dimension((int) (getSize().width * .15) - 10, 30);
            // The 30-pixel height is shared by every cell, and the whole header is 40 pixels high.
            parameterL.setPreferredSize(newSize);
            parameterL.setMinimumSize(newSize);
            parameterL.setMaximumSize(newSize);

            // Add Parameter label
            gbc.weightx = .15;
            header.add(parameterL, gbc);
        }
        gbc.gridx++;

        // dummy
        {
            // Add dummy panel
            JPanel dummy = new JPanel();
            // A blank, borderless panel fills 5% of the width (40 pixels in a 1000-pixel dialog)
            // as a gap between the Parameter and Operand headings.
            Dimension newSize = new Dimension((int) (getSize().width * .05) - 10, 30);
            dummy.setPreferredSize(newSize);
            dummy.setMinimumSize(newSize);
            dummy.setMaximumSize(newSize);

            // Add Dummy label
            gbc.weightx = .05;
            header.add(dummy, gbc);
        }
        gbc.gridx++;

        // Operand left
        {
            // Operand left label
            JLabel parameterLeftL = new JLabel("Operand");
            // A matte border of one pixel at the bottom only draws a black underline beneath the
            // heading.
            parameterLeftL.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.BLACK));
            parameterLeftL.setAlignmentX(JLabel.LEFT_ALIGNMENT);
            Dimension newSize = new Dimension((int) (getSize().width * .2) - 10, 30);
            parameterLeftL.setPreferredSize(newSize);
            parameterLeftL.setMinimumSize(newSize);
            parameterLeftL.setMaximumSize(newSize);

            // Add Operand label
            gbc.weightx = .2;
            header.add(parameterLeftL, gbc);
        }
        gbc.gridx++;

        // Operator
        {
            // Operator label
            JLabel operatorL = new JLabel("Operator");
            operatorL.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.BLACK));
            // Unlike the other headings, the Operator cell keeps its full share with no 10-pixel
            // deduction, for example 100 pixels in a 1000-pixel dialog.
            Dimension newSize = new Dimension((int) (getSize().width * .1), 30);
            operatorL.setPreferredSize(newSize);
            operatorL.setMinimumSize(newSize);
            operatorL.setMaximumSize(newSize);

            // Add Operator label
            gbc.weightx = .1;
            header.add(operatorL, gbc);
        }
        gbc.gridx++;

        // Operand right
        {
            // Operand right label
            JLabel parameterRightL = new JLabel("Operand");
            parameterRightL.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.BLACK));
            Dimension newSize = new Dimension((int) (getSize().width * .2) - 10, 30);
            parameterRightL.setPreferredSize(newSize);
            parameterRightL.setMinimumSize(newSize);
            parameterRightL.setMaximumSize(newSize);

            // Add Operand right label
            gbc.weightx = .2;
            header.add(parameterRightL, gbc);
        }
        gbc.gridx++;

        // Description
        {
            // Description label
            JLabel descriptionL = new JLabel("Description");
            descriptionL.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.BLACK));
            Dimension newSize = new Dimension((int) (getSize().width * .2) - 10, 30);
            descriptionL.setPreferredSize(newSize);
            descriptionL.setMinimumSize(newSize);
            descriptionL.setMaximumSize(newSize);

            // Add Description label
            gbc.weightx = .2;
            header.add(descriptionL, gbc);
        }
        gbc.gridx++;

        // dummy
        {
            // Add dummy panel
            JPanel dummy = new JPanel();
            // The trailing blank panel takes the last 10% of the width, also with no deduction, so
            // the row's fractions sum to the full dialog width.
            Dimension newSize = new Dimension((int) (getSize().width * .1), 30);
            dummy.setPreferredSize(newSize);
            dummy.setMinimumSize(newSize);
            dummy.setMaximumSize(newSize);

            // Add Dummy label
            gbc.weightx = .1;
            header.add(dummy, gbc);
        }

        // Header sizing
        {
            // The header is held at the dialog width minus 10 and a fixed height of 40, which
            // leaves room for the 30-pixel cells.
            Dimension newSize = new Dimension(getSize().width - 10, 40);
            header.setPreferredSize(newSize);
            header.setMinimumSize(newSize);
            header.setMaximumSize(newSize);
        }

        add(header, BorderLayout.NORTH);
    }

    /**
     * Initializes the dialog.
     */
    private void init() {
        // Create header
        createAndAddHeader();

        // Create and add defined parameter panel list
        parameterPanelList_ = new ParameterPanelList(model_, this);
        // The list receives both the model and this dialog. The field must be set before any
        // button is pressed, because the Save and "Add parameter" handlers read it.
        add(parameterPanelList_, BorderLayout.CENTER);

        // Create bottom panel with save and cancel button.
        {

            // Right-aligned flow layout keeps the buttons at the right edge. Cancel is added
            // before Save, so Cancel appears to the left of Save.
            JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            {
                // Create save button
                JButton saveBT = new JButton("Save");
                saveBT.addActionListener(
                        new ActionListener() {
                            @Override
                            public void actionPerformed(ActionEvent e){
                                // The handler keeps running after dispose(), and the list's data
                                // is still read afterwards through the field. Disposing first
                                // closes the dialog before the calculation starts.
                                this_.dispose();
                                // This is the only place the edited parameters reach the model, so
                                // changes made in the list take effect only on Save.
                                model_.setDefinedParameters(parameterPanelList_.getDefinedParameters());
                                // The calculation is started on the session's window, not on the
                                // Window passed to the constructor.
                                Session.getSession().getWindow().startCalculation(model_, true);
                            }
                        }
                );

                // Cancel button
                JButton cancelBT = new JButton("Cancel");
                cancelBT.addActionListener(
                        new ActionListener() {
                            @Override
                            public void actionPerformed(ActionEvent e){
                                // Cancel disposes without calling setDefinedParameters, so rows
                                // added or edited in the list are discarded.
                                this_.dispose();
                            }
                        }
                );
                buttonPanel.add(cancelBT);
                buttonPanel.add(saveBT);
            }
 
            // Add the button panel to the bottom panel
            JPanel bottomPanel = new JPanel(new BorderLayout());
            // The Save and Cancel group sits in the EAST region and the add button in the WEST
            // region of the same bottom panel.
            bottomPanel.add(buttonPanel, BorderLayout.EAST);


            // Button to add a new defined parameter to the interface.
            {
                JButton addDefinedParameterBT = new JButton("Add parameter");
                addDefinedParameterBT.addActionListener(
                        new ActionListener() {
                            @Override
                            public void actionPerformed(ActionEvent e) {
                                // Each click appends one more defined-parameter entry to the list;
                                // nothing is written to the model until Save.
                                parameterPanelList_.addNewDefinedParameter();
                            }
                        }
                );

                JPanel addPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
                addPanel.add(addDefinedParameterBT);

                bottomPanel.add(addPanel, BorderLayout.WEST);
            }

            // Add the bottom panel.
            add(bottomPanel, BorderLayout.SOUTH);
        }
    }
}
