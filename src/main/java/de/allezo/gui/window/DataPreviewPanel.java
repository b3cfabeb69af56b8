package de.allezo.gui.window;

import de.allezo.model.Data;
import de.allezo.model.DataValue;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

/**
 * A read-only table of a data set's raw cells, headed by the indicator names. Cells that count as
 * missing because they are empty or not a number are red; cells that match one of the data's
 * missing values are orange.
 */
@SuppressWarnings("serial")
public class DataPreviewPanel extends JPanel {

	private static final Color AUTOMATIC_MISSING_COLOR = new Color(255, 150, 150);
	private static final Color DEFINED_MISSING_COLOR = new Color(255, 200, 120);

	private final JTable table;

	public DataPreviewPanel() {
		super(new BorderLayout());
		table = new JTable();
		// Columns keep their widths, so wide data sets scroll horizontally instead of being
		// squeezed.
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		table.setDefaultRenderer(Object.class, new MissingCellRenderer());
		add(new JScrollPane(table), BorderLayout.CENTER);
	}

	/**
	 * Shows the data, or an empty table for null. It may be called from any thread; the table
	 * reads the data's cells directly, without copying them.
	 */
	public void setData(final Data d) {
		Runnable show = new Runnable() {
			@Override
			public void run() {
				// The empty DefaultTableModel has no cells, so the renderer's cast to RawDataModel
				// only ever meets a RawDataModel.
				table.setModel(d == null ? new DefaultTableModel() : new RawDataModel(d));
			}
		};
		if (SwingUtilities.isEventDispatchThread()) {
			show.run();
		} else {
			SwingUtilities.invokeLater(show);
		}
	}

	/**
	 * The raw cells; rows may be shorter than the widest one, their missing cells are null.
	 */
	private static class RawDataModel extends AbstractTableModel {

		private final Data data;
		private final String[][] rawData;
		private final ArrayList<String> names;
		private final int columns;

		RawDataModel(Data data) {
			this.data = data;
			rawData = data.getRawData();
			names = data.getIndicatorNames();
			// Can exceed the number of names. Those extra columns get an empty header.
			columns = data.numCols();
		}

		@Override
		public int getRowCount() {
			return rawData.length;
		}

		@Override
		public int getColumnCount() {
			return columns;
		}

		@Override
		public String getColumnName(int column) {
			return column < names.size() ? names.get(column) : "";
		}

		@Override
		public Object getValueAt(int row, int column) {
			String[] cells = rawData[row];
			// Short rows yield null past their end.
			return column < cells.length ? cells[column] : null;
		}
	}

	private static class MissingCellRenderer extends DefaultTableCellRenderer {

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
				boolean hasFocus, int row, int column) {
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			// Selected cells keep the selection colours.
			if (!isSelected) {
				String cell = (String) value;
				Data data = ((RawDataModel) table.getModel()).data;
				if (Data.getDataAndMaskValue(cell).missing() == DataValue.MASK_MISSING) {
					setBackground(AUTOMATIC_MISSING_COLOR);
				} else if (data.getMissingValueForCell(cell, table.convertColumnIndexToModel(column)) != null) {
					setBackground(DEFINED_MISSING_COLOR);
				} else {
					// The renderer component is reused for every cell. Without this reset, one
					// cell's colour would carry over to the next.
					setBackground(table.getBackground());
				}
			}
			return this;
		}
	}
}
