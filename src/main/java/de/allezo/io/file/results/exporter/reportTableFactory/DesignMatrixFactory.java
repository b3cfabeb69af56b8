/*
 * Shows the model's design matrix as a grid of constructs under a two-row header, with independent
 * variables as rows and dependent variables as columns. generateTable requests two header rows.
 * getCell fills the first with spanning titles and the second with construct names, and leaves
 * empty placeholders where spans cover positions.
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
import de.allezo.model.graph.GraphNode;

import java.util.ArrayList;

public class DesignMatrixFactory extends ReportTableFactory {

	@Override
	public TableCell getCell(int row, int col, AdvMatrix result, Model model, CalculationProfile profile) {
		ArrayList<GraphNode> nodes = model.getGraphInterface().getGraph().getNodes();
		TableCell cell;

		if ( row == 0 ) {
			if ( col == 0 ) {
				cell = new TableCellString("Independent variable");
				cell.getStyle().setAttribute("alignment", TableCellStyle.Alignment.LEFT);
				// Spans both header rows, so the cell at row 1, column 0 is left empty.
				cell.setAttribute("rowspan", 2);
			} else if ( col == 1 ) {
				cell = new TableCellString("Dependent variable");
				cell.getStyle().setAttribute("alignment", TableCellStyle.Alignment.CENTER);
				// Spans every body column, one per node, so the remaining row-0 cells are empty
				// placeholders.
				cell.setAttribute("colspan", nodes.size());
			} else {
				cell = new TableCellString("");
			}
		} else if ( row == 1 ) {
			if ( col == 0 ) {
				cell = new TableCellString("");
				
			} else {
				cell = new TableCellString((String) nodes.get(col - numHeaderCols).getAttribute("name"));
				cell.getStyle().setAttribute("alignment", TableCellStyle.Alignment.CENTER );
			}
		} else if ( col == 0 ) {
			// Body rows start at table row 2, so row 2 shows node 0.
			cell = new TableCellString((String) nodes.get(row-numHeaderRows).getAttribute("name"));
			cell.getStyle().setAttribute("alignment", TableCellStyle.Alignment.LEFT );
			
		} else {
			// Entries are truncated to int for display, so 1.0 prints as 1.
			cell = new TableCellNumeric((int) result.get(row-numHeaderRows, col-numHeaderCols));
		}
		
		return cell;
	}

	@Override
	public Table generateTable(ReportElement e, Result results, Model model, CalculationProfile profile, CalculationData d) {
		return generateTable(e, true, 2, 1, null, results.getDesignMatrix(), model, profile);
	}
}
