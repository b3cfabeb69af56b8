package de.allezo.gui.control;

import de.allezo.gui.window.Window;
import de.allezo.model.Model;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.SwingUtilities;

/**
 * Passes the canvas' mouse and key events and the toolbar's "undo" and "redo" commands to the
 * current model. Ctrl + mouse wheel zooms; a plain wheel goes on to the enclosing component (for
 * example a scroll pane).
 */
public class InputListener implements ActionListener, MouseListener, MouseMotionListener, MouseWheelListener, KeyListener {

	private final Window window;

	public InputListener(Window window) {
		this.window = window;
	}

	/**
	 * @return the current model's controller, or null when there is no model
	 */
	private DrawController getController() {
		// Every handler below checks for null, so events with no model open are dropped.
		Model model = window.getCurrentModel();
		return model == null ? null : model.getDrawController();
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		Model model = window.getCurrentModel();
		if (model == null) {
			return;
		}
		// The constant comes first, so a null action command matches neither branch and nothing
		// happens.
		if ("undo".equals(e.getActionCommand())) {
			model.undo();
		} else if ("redo".equals(e.getActionCommand())) {
			model.redo();
		}
	}

	@Override
	public void mousePressed(MouseEvent e) {
		// The canvas needs the focus to receive key events.
		e.getComponent().requestFocusInWindow();
		DrawController dc = getController();
		if (dc != null) {
			dc.mousePressed(e);
		}
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		DrawController dc = getController();
		if (dc != null) {
			dc.mouseReleased(e);
		}
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		DrawController dc = getController();
		if (dc != null) {
			dc.mouseClicked(e);
		}
	}

	@Override
	public void mouseEntered(MouseEvent e) {
	}

	@Override
	public void mouseExited(MouseEvent e) {
		DrawController dc = getController();
		if (dc != null) {
			dc.mouseExited(e);
		}
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		DrawController dc = getController();
		if (dc != null) {
			dc.mouseDragged(e);
		}
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		DrawController dc = getController();
		if (dc != null) {
			dc.mouseMoved(e);
		}
	}

	@Override
	public void mouseWheelMoved(MouseWheelEvent e) {
		// Only Ctrl + wheel zooms. Any other wheel event is handed to the parent, so a scroll pane
		// around the canvas still scrolls.
		if (!e.isControlDown()) {
			// A wheel listener on the canvas keeps the events from its ancestors, so they are passed on.
			Component parent = e.getComponent().getParent();
			if (parent != null) {
				// convertMouseEvent gives the point in the parent's coordinates, which the parent
				// needs to handle the event as its own.
				parent.dispatchEvent(SwingUtilities.convertMouseEvent(e.getComponent(), e, parent));
			}
			return;
		}
		DrawController dc = getController();
		if (dc != null) {
			// A negative rotation (wheel turned away from the user) zooms in. Every other value
			// zooms out, including 0.
			if (e.getWheelRotation() < 0) {
				dc.zoomIn();
			} else {
				dc.zoomOut();
			}
			// The status bar is refreshed after every zoom step so the factor it shows matches the
			// controller's.
			window.getStatusBar().setZoomFactor(dc.getZoomFactor());
		}
	}

	@Override
	public void keyPressed(KeyEvent e) {
		DrawController dc = getController();
		if (dc != null) {
			dc.keyPressed(e);
		}
	}

	@Override
	public void keyReleased(KeyEvent e) {
	}

	@Override
	public void keyTyped(KeyEvent e) {
	}
}
