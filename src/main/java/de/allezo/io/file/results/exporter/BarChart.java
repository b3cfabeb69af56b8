/*
 * Turns a Table into a single-series vertical JFreeChart bar chart and writes it as a PNG. The
 * constructor fills the dataset from the table first, then builds the chart from that dataset, so
 * the two calls cannot swap order; getChart and saveToPng only use the finished chart.
 */
package de.allezo.io.file.results.exporter;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.category.DefaultCategoryDataset;

public class BarChart {

	private final String name_;
	private final String rowKey_;
	private final Table table_;

	private JFreeChart chart_;
	private DefaultCategoryDataset dataset_;

	public BarChart(String name, String rowKey, Table table) {
		name_ = name;
		rowKey_ = rowKey;
		table_ = table;

		createDataset();
		createChart();
	}

	private void createDataset() {
		dataset_ = new DefaultCategoryDataset();

		for (Iterator<ArrayList<TableCell>> rowIterator = table_.getContent().iterator(); rowIterator.hasNext(); ) {
			ArrayList<TableCell> row = rowIterator.next();
			// The label restarts empty for each row, so any number that comes before the first
			// text cell of a row lands under the "" category.
			String columnKey = "";
			for (Iterator<TableCell> colIterator = row.iterator(); colIterator.hasNext(); ) {
				TableCell cell = colIterator.next();
				// numeric cells become values under the most recent non-numeric cell's label
				if (cell.getType().equals(TableCell.TYPE_NUMERIC)) {
					// Numeric cells must hold a Double for this cast. A repeated label replaces
					// its earlier value, so the row ["A", 0.4, "A", 0.9] leaves A at 0.9.
					dataset_.setValue(((Double) cell.getValue()).doubleValue(), rowKey_, columnKey);
				}
				else {
					columnKey = cell.getValue().toString();
				}
			}
		}
	}

	private void createChart() {
		// The chart has no category-axis label and uses the row key as the value-axis label, with
		// no legend, tooltips on and no URLs.
		chart_ = ChartFactory.createBarChart(name_, "", rowKey_, dataset_, PlotOrientation.VERTICAL, false, true, false);
	    chart_.setAntiAlias(true);

	    CategoryPlot plot = chart_.getCategoryPlot();
	    // The dataset holds only the one series keyed by rowKey_, so index 0 colours every bar.
	    plot.getRenderer().setSeriesPaint(0, new Color(255, 160, 34));
	}

	public JFreeChart getChart() {
		return chart_;
	}

	public boolean saveToPng(String filepath, int width) {
		try {
			// The height is fixed at 400 pixels and only the width varies; on an IOException the
			// stack trace is printed and false is returned.
			ChartUtilities.saveChartAsPNG(new File(filepath), chart_, width, 400);
			return true;
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

}
