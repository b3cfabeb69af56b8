package de.allezo.gui.util;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;

/**
 * A flat button that shows its border only while the mouse is over it and it is enabled.
 */
@SuppressWarnings("serial")
public class HoverButton extends JButton {

	public HoverButton() {
		setBorderPainted(false);
		setContentAreaFilled(false);
		setFocusPainted(false);
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				// A disabled button never shows the border on entry. Disabling it while hovered
				// leaves the border until the mouse exits.
				setBorderPainted(isEnabled());
			}

			@Override
			public void mouseExited(MouseEvent e) {
				setBorderPainted(false);
			}
		});
	}
}
