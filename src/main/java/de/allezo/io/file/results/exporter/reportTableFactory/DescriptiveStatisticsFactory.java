/*
 * Lists descriptive statistics for each indicator the model uses, with one row per indicator and
 * six statistic columns. getCell names rows from the graph's used indicators against the project
 * data, so the DescriptiveStatistics result must keep its rows in that same order. generateTable
 * builds a compact table with one header row, one header column and no mask.
 */
package de.allezo.io.file.results.exporter.reportTableFactory;

import de.allezo.core.Session;
import de.allezo.io.file.results.exporter.ReportElement;
import de.allezo.io.file.results.exporter.Table;
import de.allezo.io.file.results.exporter.TableCell;
import de.allezo.io.file.results.exporter.TableCellNumeric;
import de.allezo.io.file.results.exporter.TableCellString;
import de.allezo.io.file.settings.SettingsValue;
import de.allezo.model.CalculationData;
import de.allezo.model.Model;
import de.allezo.model.calculator.AdvMatrix;
import de.allezo.model.calculator.CalculationElement;
import de.allezo.model.calculator.CalculationProfile;
import de.allezo.model.calculator.Result;
import de.allezo.model.graph.GraphIndicator;

import java.util.ArrayList;

public class DescriptiveStatisticsFactory extends ReportTableFactory {

	/**
	 * Column labels by table column, including the indicator column; body column c reads result
	 * column c - 1.
	 */
	private final String[] header = {"Indicator", "Minimum", "Maximum", "Mean", "Variance", "Skewness", "Kurtosis"};

	@Override
	public TableCell getCell(int row, int col, AdvMatrix result, Model model, CalculationProfile profile) {

		// Fetched again for every cell, so this list and the result rows must come out in the same
		// order each time.
		ArrayList<GraphIndicator> indicators = new ArrayList<>(
				model.getGraphInterface().getGraph().getUsedIndicators(model.getProject().getData()));

		TableCell cell;
		if ( row == 0 ) { // Table header
			cell = new TableCellString(header[col]);
		} else if (col == 0) {
			cell = new TableCellString(indicators.get(row - numHeaderRows).getName());
		} else { // other cells in the table
			cell = new TableCellNumeric(result.get(row - numHeaderRows, col - numHeaderCols));
			cell.getStyle().setAttribute("precision", Session.getSession().getSettings().getSetting(SettingsValue.report_precision_data_values));
		}
		return cell;
	}

	@Override
	public Table generateTable(ReportElement e, Result results, Model model, CalculationProfile profile, CalculationData d) {
		return generateTable(e, true, 1, 1, null, results.getResult(CalculationElement.DescriptiveStatistics), model, profile);
	}
}
