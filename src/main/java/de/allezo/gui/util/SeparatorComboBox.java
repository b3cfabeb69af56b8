package de.allezo.gui.util;

import java.awt.Component;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JSeparator;
import javax.swing.ListCellRenderer;

/**
 * A combo box whose JSeparator items are drawn as a line and cannot be selected: selecting one
 * moves on to its neighbour in the direction of the move.
 */
@SuppressWarnings("serial")
public class SeparatorComboBox extends JComboBox<Object> {

	public SeparatorComboBox() {
		final ListCellRenderer<? super Object> standard = getRenderer();
		setRenderer(new ListCellRenderer<Object>() {
			@Override
			public Component getListCellRendererComponent(JList<? extends Object> list, Object value, int index,
					boolean isSelected, boolean cellHasFocus) {
				if (value instanceof JSeparator) {
					// The separator component itself is the renderer, so it is drawn as a line.
					return (JSeparator) value;
				}
				return standard.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			}
		});
	}

	@Override
	public void setSelectedItem(Object item) {
		if (!(item instanceof JSeparator)) {
			super.setSelectedItem(item);
			return;
		}
		int index = -1;
		for (int i = 0; i < getItemCount(); i++) {
			if (getItemAt(i) == item) {
				index = i;
				break;
			}
		}
		// Moves past the separator in the direction of travel. For example, with 2 selected, a
		// separator at 3 leads to 4. An unknown separator or an out-of-range neighbour leaves the
		// selection unchanged.
		int neighbour = index > getSelectedIndex() ? index + 1 : index - 1;
		if (index >= 0 && neighbour >= 0 && neighbour < getItemCount()) {
			setSelectedIndex(neighbour);
		}
	}
}
