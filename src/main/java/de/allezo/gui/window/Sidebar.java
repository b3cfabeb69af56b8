/*
 * Stacks the property panel above the indicator panel in a vertical column that is 300 pixels wide
 * and as tall as the parent window was at construction.
 */
package de.allezo.gui.window;

import java.awt.Dimension;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

/**
 * The sidebar holding the property panel and the indicator panel.
 */
public class Sidebar extends JPanel {

    private static final int WIDTH = 300;

    public Sidebar(Window parent, PropertyPanel propertyPanel, IndicatorPanel indicatorPanel) {

        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        Dimension d = new Dimension(WIDTH, parent.getHeight());
        Dimension di = new Dimension(WIDTH, 200);

        this.setPreferredSize(d);
        this.setMaximumSize(d);
        this.setMinimumSize(d);

        // The property panel is fixed at 300 by 200 pixels through all four size settings.
        propertyPanel.setMaximumSize(di);
        propertyPanel.setSize(di);
        propertyPanel.setMinimumSize(di);
        propertyPanel.setPreferredSize(di);

        add(propertyPanel);

        add(indicatorPanel);
    }
}
