/*
 * Reports the average variance extracted for each construct in a single column. generateTable
 * transposes the ConvV result into one column and masks constructs flagged formative. The shared
 * builder then fills the visible cells through getCell, whose rows follow the graph's node order.
 */
package de.allezo.io.file.results.exporter.reportTableFactory;

import de.allezo.core.Session;
import de.allezo.io.file.results.exporter.ReportElement;
import de.allezo.io.file.results.exporter.Table;
import de.allezo.io.file.results.exporter.TableCell;
import de.allezo.io.file.results.exporter.TableCellNumeric;
import de.allezo.io.file.results.exporter.TableCellString;
import de.allezo.io.file.results.exporter.TableCellStyle;
import de.allezo.io.file.settings.SettingsValue;
import de.allezo.model.CalculationData;
import de.allezo.model.Model;
import de.allezo.model.calculator.AdvMatrix;
import de.allezo.model.calculator.CalculationElement;
import de.allezo.model.calculator.CalculationProfile;
import de.allezo.model.calculator.Result;
import de.allezo.model.graph.GraphNode;

import java.util.ArrayList;

public class ConvergentValidityFactory extends ReportTableFactory {

	
	@Override
	public TableCell getCell(int row, int col, AdvMatrix result, Model model, CalculationProfile profile) {
		// Nodes are read from the graph on each call, so their order must match the rows of the
		// transposed ConvV result.
		ArrayList<GraphNode> nodes = new ArrayList<>(model.getGraphInterface().getGraph().getNodes());
		TableCell cell;
		if (row == 0) {
			if (col == 0) {
				cell = new TableCellString("Construct");
				cell.getStyle().setAttribute("alignment", TableCellStyle.Alignment.LEFT);
			} else {
				cell = new TableCellString("Average variance extracted (AVE)");
				cell.getStyle().setAttribute("alignment", TableCellStyle.Alignment.CENTER);
			}
		} else if (col == 0) {
			cell = new TableCellString((String) nodes.get(row - numHeaderRows).getAttribute("name"));
		} else {
			// The table has one body column, so col - numHeaderCols is 0 here.
			cell = new TableCellNumeric(result.get(row - numHeaderRows, col - numHeaderCols));
			cell.getStyle().setAttribute("precision", Session.getSession().getSettings().getIntegerSetting(SettingsValue.report_precision_assessment_criteria));
		}
		return cell;
	}

	@Override
	public Table generateTable(ReportElement e, Result results, Model model, CalculationProfile profile, CalculationData d) {
		int numNodes = model.getGraphInterface().getGraph().getNodes().size();
		// One mask column for the single AVE column. Entry i is true, and the value shown, only
		// when node i is not formative, so formative constructs get blank cells.
		boolean[][] mask = new boolean[numNodes][1];
		for ( int i = 0; i < numNodes; i++ ) {
			mask[i][0] = ! results.getFormative()[i];
		}
		return generateTable(e, false, 1, 1, mask, results.getResult(CalculationElement.ConvV).transpose(), model, profile);
	}

}
