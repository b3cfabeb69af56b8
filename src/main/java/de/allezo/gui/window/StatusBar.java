/*
 * A 22-pixel-high lowered bar, as wide as the frame at construction, with a message on the left
 * and the zoom percentage on the right. setMessage and setZoomFactor only replace label text.
 */
package de.allezo.gui.window;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.BevelBorder;

public class StatusBar extends JPanel {
    public static final String DEFAULT_MESSAGE = "";

    private final JLabel message;
    private final JLabel zoom;

    public StatusBar(JFrame parent) {
        setLayout(new BorderLayout());
        setBorder(new BevelBorder(BevelBorder.LOWERED));
        setPreferredSize(new Dimension(parent.getWidth(), 22));

        message = new JLabel();
        add(message, BorderLayout.WEST);

        zoom = new JLabel();
        // Shows 100% until the first real zoom update.
        setZoomFactor(1);
        add(zoom, BorderLayout.EAST);
    }

    public void setMessage(String message) {
        this.message.setText(message);
    }

    /**
     * Sets the new zoom factor. A zoom factor of 1 is 100%, 0.23 is 23%. 3.4 is 340%, etc.
     *
     * @param zoom
     */
    public void setZoomFactor(double zoom) {
        // The int cast truncates, so 0.237 shows 23% and 3.4 shows 340%.
        this.zoom.setText("Zoom: " + (int) (zoom * 100) + "%");
    }
}
