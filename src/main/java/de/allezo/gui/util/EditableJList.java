package de.allezo.gui.util;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

/**
 * A list whose rows can be renamed in place: a double-click or F2 opens a text field over the row,
 * pre-filled with the row's toString(). Enter or leaving the field stores the text through
 * storeValue, Escape cancels.
 */
@SuppressWarnings("serial")
public abstract class EditableJList<E> extends JList<E> {

	private final JTextField editor = new JTextField();
	/** The row being edited, or -1. */
	private int editedRow = -1;

	public EditableJList() {
		editor.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				stopEditing(true);
				// Gives the focus back to the list, so F2 works again at once.
				requestFocusInWindow();
			}
		});
		editor.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				// Leaving the field stores the text, just as Enter does.
				stopEditing(true);
			}
		});
		editor.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancelEditing");
		editor.getActionMap().put("cancelEditing", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				stopEditing(false);
				requestFocusInWindow();
			}
		});

		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				int row = locationToIndex(e.getPoint());
				// locationToIndex returns the nearest row even for clicks below the last one. The
				// bounds check requires the click to be on the row itself.
				if (e.getClickCount() == 2 && row >= 0 && getCellBounds(row, row).contains(e.getPoint())) {
					startEditing(row);
				}
			}
		});
		getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0), "startEditing");
		getActionMap().put("startEditing", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (getSelectedIndex() >= 0) {
					startEditing(getSelectedIndex());
				}
			}
		});
	}

	/**
	 * Stores the text the user entered for the given row.
	 */
	public abstract void storeValue(String value, int row);

	private void startEditing(int row) {
		// Commits any edit still open before another row is edited.
		stopEditing(true);
		editedRow = row;
		Rectangle bounds = getCellBounds(row, row);
		// A null element shows as "null".
		editor.setText(String.valueOf(getModel().getElementAt(row)));
		editor.setBounds(bounds);
		add(editor);
		editor.selectAll();
		editor.requestFocusInWindow();
		repaint();
	}

	private void stopEditing(boolean store) {
		if (editedRow < 0) {
			return;
		}
		int row = editedRow;
		// Reset first, because removing the field makes it lose the focus and call this again.
		editedRow = -1;
		remove(editor);
		// The row may have been removed while editing. In that case the text is dropped.
		if (store && row < getModel().getSize()) {
			storeValue(editor.getText(), row);
		}
		repaint();
	}
}
