/*
 * Builds the report table for one result matrix whose rows are iterations and whose columns are
 * the used indicators. generateTable fetches the matrix for the element's single calculation
 * element and passes it to the base layout with one header row and one header column. The base
 * layout then calls getCell for each table position.
 */
package de.allezo.io.file.results.exporter.reportTableFactory;

import de.allezo.io.file.results.exporter.ReportElement;
import de.allezo.io.file.results.exporter.Table;
import de.allezo.io.file.results.exporter.TableCell;
import de.allezo.io.file.results.exporter.TableCellNumeric;
import de.allezo.io.file.results.exporter.TableCellString;
import de.allezo.io.file.results.exporter.TableCellStyle;
import de.allezo.model.CalculationData;
import de.allezo.model.Model;
import de.allezo.model.calculator.AdvMatrix;
import de.allezo.model.calculator.CalculationProfile;
import de.allezo.model.calculator.Result;
import de.allezo.model.graph.GraphIndicator;

import java.util.ArrayList;

/**
 * Table of one matrix: header row of used indicator names, first column holding the iteration
 * number, 0 for the initial weights.
 */
public class IterationHistoryFactory extends ReportTableFactory {

	@Override
	public TableCell getCell(int row, int col, AdvMatrix result, Model model, CalculationProfile profile) {
		// The indicator list is rebuilt on every cell call. Its order must match the matrix
		// columns, because table column col shows indicator col - numHeaderCols.
		ArrayList<GraphIndicator> indicators = new ArrayList<GraphIndicator>(model.getGraphInterface().getGraph().getUsedIndicators(model.getProject().getData()));

		TableCell cell;
		if (row == 0) {
			if (col == 0) {
				cell = new TableCellString("Iteration");
			} else {
				cell = new TableCellString(indicators.get(col - numHeaderCols).getName());
				cell.getStyle().setAttribute("alignment", TableCellStyle.Alignment.CENTER);
			}
		} else {
			if (col == 0) {
				// Row 1 is the first data row; it holds result row 0, the initial weights, so the
				// label is the result row.
				cell = new TableCellNumeric(Integer.valueOf(row - numHeaderRows));
				cell.getStyle().setAttribute("alignment", TableCellStyle.Alignment.RIGHT);
			} else {
				// The precision is fixed at 12 digits here instead of coming from the report
				// precision setting used by the other factories.
				cell = new TableCellNumeric(Double.valueOf(result.get(row - numHeaderRows, col - numHeaderCols)));
				cell.getStyle().setAttribute("precision", 12);
			}
		}
		return cell;
	}

	@Override
	public Table generateTable(ReportElement element, Result results, Model model, CalculationProfile profile, CalculationData data) {
		AdvMatrix result = results.getResult(element.elements[0]);
		
		// Passing no mask means getCell fills every data cell.
		return generateTable(element, true, 1, 1, null, result, model, profile);
	}

}
