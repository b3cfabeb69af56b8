/*
 * Builds a scrolling grid with one row per indicator the current project uses. Each row shows the
 * old name, an arrow, and a combo box offering "Discard indicator", a separator and every
 * indicator name from the new data. After that come one cell per model, listing the graph nodes
 * that contain the indicator. getPanel rebuilds the whole grid on each call, then selects a
 * mapping, computed with Data.matchIndicators when none is available, through setMapping.
 * getMapping reads the combos back into an int array indexed like usedIndicators. The shared
 * constraints field works as a cursor that init and its helpers advance, so the order of these
 * calls fixes where every cell lands.
 */
package de.allezo.gui.dialogs.data;

import de.allezo.gui.util.Progressable;
import de.allezo.gui.util.SeparatorComboBox;
import de.allezo.gui.window.Window;
import de.allezo.model.Data;
import de.allezo.model.Model;
import de.allezo.model.graph.GraphIndicator;
import de.allezo.model.graph.GraphNode;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * This tab enables the user to substitute the used indicators with indicators of new data.
 *
 */
public class IndicatorSubstitutionTab extends JPanel implements Progressable {

    private static final Logger log = Logger.getLogger(IndicatorSubstitutionTab.class);
    /**
     * One entry per used indicator: an index into newIndicators, or -1 for discard. getMapping
     * overwrites this array in place, so it must already hold at least one slot per combo.
     */
    private int[] mapping;
    private Data importData;
    /**
     * Read once in the constructor; rows and mapping entries follow this list's order.
     */
    private final ArrayList<GraphIndicator> usedIndicators;
    private ArrayList<GraphIndicator> newIndicators;
    private final Window window;
    /**
     * Holds one combo per used indicator, in usedIndicators order, and is rebuilt by every init.
     */
    private ArrayList<JComboBox> indicatorBoxes;
    /**
     * A grid cursor shared by init, the header helpers, addIndicatorRows and addSubstitution, each
     * of which advances gridx or gridy.
     */
    private GridBagConstraints constraints;
    private JPanel substitutionContainer;
    /**
     * Scaled once to 25×15 and reused for the arrow icon in every row.
     */
    private Image arrowImage = null;

    public IndicatorSubstitutionTab(Window w) {
        super();
        window = w;
        usedIndicators = w.getCurrentProject().getUsedIndicators();

        BufferedImage img = null;
        try {
            // The image is loaded from the classpath. On an IOException the stack trace is printed
            // and img stays null.
            img = ImageIO.read(Window.class.getResource("/layout/pfeil.png"));
        } catch (IOException e) {
            e.printStackTrace();
        }
        assert img != null;
        arrowImage = img.getScaledInstance(25, 15,
                java.awt.Image.SCALE_SMOOTH);
    }

    /**
     * Grid layout: "Old indicator" sits in row 1 spanning columns 0–1, "New indicator" at column
     * 2, and model names from column 3 on. Row 0 holds the "Used to measure construct..." header,
     * starting at column 3 and spanning all model columns; with two models that is columns 3–4.
     * Indicator rows start at row 2.
     */
    public void init() {
        indicatorBoxes = new ArrayList<JComboBox>();
        setLayout(new BorderLayout());

        JScrollPane sp = new JScrollPane();
        sp.setBorder(BorderFactory.createEmptyBorder());
        substitutionContainer = new JPanel(new GridBagLayout());

        constraints = new GridBagConstraints();
        constraints.gridx = 0;
        constraints.gridy = 1;
        constraints.anchor = GridBagConstraints.FIRST_LINE_START;
        constraints.weightx = 0.5;
        constraints.fill = GridBagConstraints.BOTH;
        constraints.insets = new Insets(0, 10, 4, 10);
        constraints.gridwidth = 2;
        JLabel oldLabel = new JLabel("Old indicator");
        Font f = oldLabel.getFont();
        Font font = new Font(f.getFontName(), Font.BOLD, f.getSize());
        oldLabel.setFont(font);
        substitutionContainer.add(oldLabel, constraints);

        constraints.gridwidth = 1;
        constraints.gridx = 2;
        JLabel newLabel = new JLabel("New indicator");
        newLabel.setFont(font);
        substitutionContainer.add(newLabel, constraints);

        //insert model headline
        constraints.gridx++;
        constraints.gridy = 0;
        constraints.gridwidth = window.getCurrentProject().getModels().size();
        addUsedToHeader(font);

        constraints.gridy++;
        constraints.gridwidth = 1;

        addModelHeader(font);

        //insert indicator rows
        constraints.gridy++;
        constraints.gridx = 0;
        long timepoint = System.currentTimeMillis();
        addIndicatorRows();
        log.debug("AddIndicatorRows takes " + (System.currentTimeMillis() - timepoint) + " ms");
        // Wrapping the grid in a top-left anchored cell with fill NONE keeps it at its preferred
        // size instead of stretching it across the viewport.
        JPanel container = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.FIRST_LINE_START;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weighty = 0.5;
        gbc.weightx = 0.5;
        container.add(substitutionContainer, gbc);
        sp.setViewportView(container);

        //Message container
        sp.setColumnHeaderView(createMessageContainer());
        add(sp, BorderLayout.CENTER);
    }

    /**
     * addSubstitution fills columns 0–2 and leaves gridx at 2, and the increment then moves to the
     * first model column. gridx advances for every model even when its cell stays empty, which
     * keeps model columns aligned with the header. Each row ends by moving to the next gridy and
     * column 0.
     */
    private void addIndicatorRows() {
        //loop through all used indicators
        for (GraphIndicator oldIndicator : usedIndicators) {
            long timepoint = System.currentTimeMillis();
            //insert substitution row for the old indicator
            addSubstitution(oldIndicator);
            log.debug("addSubstitution takes " + (System.currentTimeMillis() - timepoint) + " ms");
            constraints.gridx++;

            //loop through models
            for (Model m : window.getCurrentProject().getModels()) {

                JPanel modelContainer = new JPanel(new GridBagLayout());
                GridBagConstraints mconstraints = new GridBagConstraints();
                mconstraints.anchor = GridBagConstraints.FIRST_LINE_START;
                mconstraints.gridx = 0;
                mconstraints.gridy = 0;
                mconstraints.weightx = 1;
                mconstraints.fill = GridBagConstraints.BOTH;
                JPanel model = createModel(oldIndicator, m);
                //only add if the indicator is used in this model
                if (model != null) {
                    modelContainer.add(model, mconstraints);
                    substitutionContainer.add(modelContainer, constraints);
                }
                constraints.gridx++;
            }
            constraints.gridy++;
            constraints.gridx = 0;
        }
    }

    private void addModelHeader(Font font) {
        for (Model m : window.getCurrentProject().getModels()) {
            JLabel modelLabel = new JLabel(m.getName());
            modelLabel.setFont(font);
            substitutionContainer.add(modelLabel, constraints);
            constraints.gridx++;
        }
    }

    private void addUsedToHeader(Font font) {
        JPanel usedTo = new JPanel(new BorderLayout());
        usedTo.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.BLACK));
        JLabel usedLabel = new JLabel("Used to measure construct...");
        usedLabel.setFont(font);
        usedTo.add(usedLabel, BorderLayout.WEST);
        substitutionContainer.add(usedTo, constraints);
    }

    /**
     * Adds one translucent rounded label for each graph node whose indicator list contains the
     * indicator, compared by equals. Returns null when no node matches, so the caller leaves that
     * model's cell empty.
     */
    private JPanel createModel(GraphIndicator oldIndicator, Model m) {
        JPanel model = new JPanel(new FlowLayout(FlowLayout.LEFT));
        int counter = 0;
        //loop through nodes
        for (GraphNode gn : m.getGraph().getNodes()) {
            //check if current indicator is used in node
            if (gn.getIndicators().contains(oldIndicator)) {
                counter++;
                JPanel indicator = new JPanel() {
                    @Override
                    public void paintComponent(Graphics g) {
                        // Only a rounded rectangle with arc 10 is filled in the background colour,
                        // and super.paintComponent is not called, so the default square background
                        // is not drawn.
                        g.setColor(getBackground());
                        g.fillRoundRect(0, 0, getBounds().width,
                                getBounds().height, 10, 10);
                    }
                };
                indicator.setBackground(new Color(255, 255, 255, 100));
                indicator.add(new JLabel(gn.getName()));
                model.add(indicator);
            }
        }

        if (counter == 0) {
            return null;
        }
        return model;
    }

    private JPanel createMessageContainer() {
        JPanel northContainer = new JPanel(new GridBagLayout());
        GridBagConstraints ncc = new GridBagConstraints();
        ncc.gridx = 0;
        ncc.gridy = 0;
        ncc.insets = new Insets(10, 5, 20, 5);
        JLabel infoLabel = new JLabel("Used indicators can be substituted with new indicators. ADANCO automatically matches new indicators that have the same name as the old indicators.");
        northContainer.add(infoLabel, ncc);

        return northContainer;
    }

    /**
     * The box has a fixed preferred and maximum size. Its minimum width is the text length plus 10
     * pixels, for example 13 for "age", and its height comes from dimension.
     */
    public JPanel getValuePanel(String value, Dimension dimension) {
        GridBagConstraints gbc_dump = new GridBagConstraints();
        gbc_dump.gridx = 0;
        gbc_dump.gridy = 0;
        gbc_dump.anchor = GridBagConstraints.CENTER;
        gbc_dump.insets = new Insets(0, 0, 0, 0);
        gbc_dump.weightx = 1.0;
        gbc_dump.weighty = 1.0;

        JPanel dump = new JPanel(new GridBagLayout());
        dump.setPreferredSize(dimension);
        dump.setMinimumSize(new Dimension(value.length() + 10, dimension.height));
        dump.setMaximumSize(dimension);
        dump.setBackground(new Color(230, 230, 230));
        JLabel valueLabel = new JLabel(value);
        valueLabel.setOpaque(true);
        valueLabel.setBackground((new Color(230, 230, 230)));
        dump.add(valueLabel, gbc_dump);

        return dump;
    }

    /**
     * gbc positions the combo inside its grey panel, while the shared constraints place the three
     * cells in the grid.
     */
    private void addSubstitution(GraphIndicator oldIndicator) {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.LINE_START;
        gbc.insets = new Insets(2, 4, 2, 4);
        gbc.weightx = 1;
        gbc.weighty = 0.1;

        //old Indicator
        substitutionContainer.add(getValuePanel(oldIndicator.getName(), new Dimension(140, 25)), constraints);
        constraints.gridx++;

        //arrow
        JLabel info = new JLabel("");
        ImageIcon imageIcon = new ImageIcon(arrowImage);
        info.setIcon(imageIcon);
        substitutionContainer.add(info, constraints);
        constraints.gridx++;

        //new Indicator
        JPanel newPanel = new JPanel(new GridBagLayout());
        newPanel.setBackground(new Color(230, 230, 230));
        // Item 0 is discard and item 1 the separator, so newIndicators index k appears at item k +
        // 2; getMapping and setMapping both depend on this offset.
        JComboBox<Object> comboBox = new SeparatorComboBox();
        comboBox.setEditable(false);
        String DISCARD_INDICATOR = "Discard indicator";
        comboBox.addItem(DISCARD_INDICATOR);
        comboBox.addItem(new JSeparator());

        for (GraphIndicator newIndicator : newIndicators) {
            comboBox.addItem(newIndicator.getName());
        }

        indicatorBoxes.add(comboBox);
        newPanel.add(comboBox, gbc);
        substitutionContainer.add(newPanel, constraints);

    }

    /**
     * Index 0 gives -1, and any other index gives index - 2; selecting item 4, for example, maps
     * to newIndicators[2]. A selection at index 1, the separator, also yields -1.
     */
    public int[] getMapping() {
        int i = 0;
        for (JComboBox cb : indicatorBoxes) {
            if (cb.getSelectedIndex() != 0) {
                mapping[i] = cb.getSelectedIndex() - 2;
            } else {
                mapping[i] = -1;
            }
            i++;
        }
        return mapping;
    }

    /**
     * Must be called after init so indicatorBoxes has one combo per used indicator in the same
     * order; -1 selects discard.
     */
    public void setMapping(final int[] mapping) {
        // Keeps the caller's array itself. The selections are applied later on the event thread,
        // after init has built the combos. indexOf(get(x)) gives x unless an equal indicator
        // appears earlier in the list; mapping value 0 selects item 2.
        this.mapping = mapping;
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < mapping.length; i++) {
                    if (mapping[i] == -1) {
                        indicatorBoxes.get(i).setSelectedIndex(0);
                    } else {
                        indicatorBoxes.get(i).setSelectedIndex(newIndicators.indexOf(newIndicators.get(mapping[i])) + 2);
                    }
                }
            }
        });

    }

    @Override
    public JPanel getPanel(Data d, int[] m) {
        long timepoint = System.currentTimeMillis();
        // Uses equals against the last data seen; new data drops the stored mapping so that a
        // fresh match is computed below.
        if (importData == null || !importData.equals(d)) {
            log.debug("Data is not the same.");
            this.importData = d;
            mapping = null;
        }
        log.debug(System.currentTimeMillis() - timepoint + " ms needed for comparison");
        newIndicators = d.getIndicators();
        // Without project data, a placeholder panel is returned and this tab's grid is left
        // untouched.
        if (!window.getCurrentProject().hasData()) {
            JPanel panel = new JPanel(new BorderLayout());
            panel.add(new JLabel("No indicators to substitute."), BorderLayout.CENTER);
            return panel;
        }
        // The whole grid is rebuilt on each call, replacing the combos and any selections made
        // earlier.
        removeAll();

        timepoint = System.currentTimeMillis();
        init();
        log.debug(System.currentTimeMillis() - timepoint + " ms needed for init");
        // The caller's matches are applied only when both they and the stored mapping exist;
        // otherwise the name-based result of Data.matchIndicators is used. setMapping then stores
        // whichever array is applied.
        if (m == null || mapping == null) {
            m = new int[window.getCurrentProject().getUsedIndicators().size()];
            Arrays.fill(m, -1);
            m = Data.matchIndicators(usedIndicators, newIndicators);
            log.error(Arrays.toString(m));
        }
        timepoint = System.currentTimeMillis();
        setMapping(m);
        log.debug(System.currentTimeMillis() - timepoint + " ms needed for setMapping");

        return this;
    }

    @Override
    public Data getData() {
        return importData;
    }

    /**
     * Reads the current combo selections instead of returning a stored value.
     */
    @Override
    public int[] getMatches() {
        return getMapping();
    }

    @Override
    public boolean preconditionSatisfied(Data d) {
        return true;
    }

    /**
     * Every mapping, including all discards, is accepted.
     */
    @Override
    public boolean postConditionSatisfied() {
        return true;
    }
}
