/*
 * Builds the table of R² and adjusted R² for nodes whose isEndogenetic flag is true. generateTable
 * joins the two results into one matrix, drops the rows of the other nodes and lays out the rest
 * with one header row and one header column. getCell repeats the same node filter on the names, so
 * each row label lines up with its masked row.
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

public class RSquaredFactory extends ReportTableFactory {
	/**
	 * The two labels are indexed by col - numHeaderCols, so the combined matrix must have exactly
	 * two value columns.
	 */
	private final String[] header = new String[] { "Coefficient of determination (R^{2})", "Adjusted R^{2}" };

	@Override
	public TableCell getCell(int row, int col, AdvMatrix result, Model model, CalculationProfile profile) {
		ArrayList<GraphNode> nodes = model.getGraphInterface().getGraph().getNodes();
		ArrayList<String> nodeNames = model.getGraphInterface().getGraph().getNodeNames();
		// A copy is needed so names can be removed without changing the graph's own list.
		ArrayList<String> rows = new ArrayList<String>(nodeNames);
				
		boolean[] rowMask = new boolean[nodes.size()];
		for (int i = 0; i < nodes.size(); i++) {
			rowMask[i] = nodes.get(i).isEndogenetic();
			if (!rowMask[i]) {
				// The remaining names keep node order, so row r of the table shows name r -
				// numHeaderRows, matching the masked matrix.
				rows.remove(nodeNames.get(i));
			}
		}
		
		TableCell cell;
		if (row == 0) {
			if (col == 0) {
				cell = new TableCellString("Construct");
			} else {
				// Center is set here, but the base layout sets right alignment afterwards because
				// the table is not compact, so these headers end up right-aligned.
				cell = new TableCellString(header[col - numHeaderCols]);
				cell.getStyle().setAttribute("alignment", TableCellStyle.Alignment.CENTER);
			}
		} else {
			if (col == 0) {
				cell = new TableCellString(rows.get(row - numHeaderRows));
			} else {
				cell = new TableCellNumeric(Double.valueOf(result.get(row - numHeaderRows, col - numHeaderCols)));
				// The number of decimals comes from the report precision setting for assessment
				// criteria.
				cell.getStyle().setAttribute("precision", Session.getSession().getSettings().getIntegerSetting(SettingsValue.report_precision_assessment_criteria));
			}
		}
		return cell;
	}

	@Override
	public Table generateTable(ReportElement element, Result results, Model model, CalculationProfile profile, CalculationData data) {
		ArrayList<GraphNode> nodes = model.getGraphInterface().getGraph().getNodes();
		
		// RSq is transposed so that nodes become rows before AdjRSq is joined to it. The result
		// must end up with one row per node and the two columns named in header.
		AdvMatrix combinedMatrix = results.getResult(CalculationElement.RSq).transpose();
		combinedMatrix = combinedMatrix.combine(0, Integer.MAX_VALUE, results.getResult(CalculationElement.AdjRSq));
		
		boolean[] rowMask = new boolean[nodes.size()];
		int rowNum = 0;
		for (int i = 0; i < nodes.size(); i++) {
			rowMask[i] = nodes.get(i).isEndogenetic();
			rowNum += rowMask[i] ? 1 : 0;
		}
		// rowNum counts the true flags and is passed as the row count of the masked matrix. For
		// example, 5 nodes of which 3 have the flag give a 3-row matrix.
		combinedMatrix = combinedMatrix.maskRows(rowMask, rowNum);
		
		// A non-compact table makes the base layout right-align the value headers.
		return generateTable(element, false, 1, 1, null, combinedMatrix, model, profile);
	}

}
