/*
 * Builds the table of user-defined parameters, one row per parameter with its name, its textual
 * definition and its computed value. generateTable fetches the value matrix for the element and,
 * for bootstrap quantile elements, narrows it to one quantile. It then lays the matrix out with
 * one header row and two header columns, so result column 0 appears in table column 2.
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
import de.allezo.model.DefinedParameter;
import de.allezo.model.Model;
import de.allezo.model.calculator.AdvMatrix;
import de.allezo.model.calculator.CalculationProfile;
import de.allezo.model.calculator.Result;

import java.util.ArrayList;

public class ParameterReportTableFactory extends ReportTableFactory {
	private final String[] header = new String[] { "Parameter", "Definition", "Result" };


	@Override
	public TableCell getCell(int row, int col, AdvMatrix result, Model model, CalculationProfile profile) {
		ArrayList<DefinedParameter> parameter = model.getDefinedParameters();

		TableCell cell;
		if (row == 0) {
			// The header row reads its labels straight from header. The table can therefore have
			// at most three columns, which means a result with one column.
			cell = new TableCellString(header[col]);
		} else if (col == 0) {
			cell = new TableCellString(parameter.get(row - numHeaderRows).getName());
		}
		else if (col == 1) {
			DefinedParameter p = parameter.get(row - numHeaderRows);
			cell = new TableCellString(p.getTextualRepresentation());
		} 
		else {
			// With two header columns, table column 2 maps to result column 0.
			cell = new TableCellNumeric(Double.valueOf(result.get(row - numHeaderRows, col - numHeaderCols)));
			cell.getStyle().setAttribute("precision",
					Session.getSession().getSettings().getSetting(SettingsValue.report_precision_model_estimates));
		}
		return cell;
	}

	@Override
	public Table generateTable(ReportElement element, Result results, Model model, CalculationProfile profile,
			CalculationData data) {
		AdvMatrix result = results.getResult(element.elements[0]);
		
		switch (element) {
		case B_DefinedParameter05quantile:
			// Keeps one of the four quantile vectors, index 0 to 3 in the order of the case
			// labels, so the table gets a single value column.
			result = result.extractVector(false, 0);
			break;
		case B_DefinedParameter25quantile:
			result = result.extractVector(false, 1);
			break;
		case B_DefinedParameter975quantile:
			result = result.extractVector(false, 2);
			break;
		case B_DefinedParameter995quantile:
			result = result.extractVector(false, 3);
			break;
		// All other elements use the fetched matrix unchanged.
		default:
			break;
		}

		return generateTable(element, true, 1, 2, null, result, model, profile);
	}

}
