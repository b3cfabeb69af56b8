/*
 * Lists each construct of the model graph with its outer model type, indicator count and
 * predefined reliability. generateTable passes a matrix sized nodes by 3 only to fix the body's
 * dimensions. The nine-argument generateTable then walks every row and column, takes each cell
 * from getCell or a blank where a mask hides it, and marks header, header-column and last-row
 * styles. getCell reads everything from the graph nodes, so table row r shows node r -
 * numHeaderRows in the order getNodes returns them.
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
import de.allezo.model.TypeOfConstruct;
import de.allezo.model.WeightingScheme;
import de.allezo.model.calculator.AdvMatrix;
import de.allezo.model.calculator.CalculationProfile;
import de.allezo.model.calculator.Result;
import de.allezo.model.graph.GraphNode;

import java.util.ArrayList;

public class ConstructOperationalizationFactory extends ReportTableFactory {

	/**
	 * One label per table column: the header column plus the three body columns.
	 */
	private final String[] header = {"Construct", "Type of outer model", "Number of indicators", "Predefined reliability"};
	
	@Override
	public TableCell getCell(int row, int col, AdvMatrix result, Model model, CalculationProfile profile) {
		ArrayList<GraphNode> nodes = new ArrayList<>(model.getGraphInterface().getGraph().getNodes());

		TableCell cell;
		if (row == 0) {
			cell = new TableCellString(header[col]);
			if (col == 0) {
				cell.getStyle().setAttribute("alignment", TableCellStyle.Alignment.LEFT);
			}
		} else if (col == 0) {
			cell = new TableCellString((String) nodes.get(row - numHeaderRows).getAttribute("name"));
			cell.getStyle().setAttribute("alignment", TableCellStyle.Alignment.LEFT);
		} else if (col == 1) {		
			// A construct with exactly one indicator is reported as "single indicator" whatever
			// its measurement model. Otherwise the text joins the measurementModel attribute with
			// the weightingScheme in parentheses.
			if ( nodes.get(row - numHeaderRows).getIndicators().size() == 1) {
				cell = new TableCellString("single indicator");
			} else {
				GraphNode node = nodes.get(row - numHeaderRows);
				cell = new TableCellString(((TypeOfConstruct) node.getAttribute("measurementModel")).toString() + " (" + (WeightingScheme) node.getAttribute("weightingScheme") +")");
			}
			cell.getStyle().setAttribute("alignment", TableCellStyle.Alignment.LEFT);
		} else if (col == 2) { 
			cell = new TableCellNumeric( nodes.get(row - numHeaderRows).getIndicators().size() );
		} else {
			cell = new TableCellNumeric((Double) nodes.get(row - numHeaderRows).getAttribute("reliability"));
			cell.getStyle().setAttribute("precision", Session.getSession().getSettings().getSetting(SettingsValue.report_precision_assessment_criteria));
		}
		return cell;
	}
	
	@Override
	public Table generateTable(ReportElement e, Result r, Model model, CalculationProfile profile, CalculationData d) {
		// getCell never reads this matrix, so its contents do not matter; only its size counts.
		// Nodes rows by 3 columns gives 4 table columns once the header column is added.
		return generateTable(e, false, 1, 1, null,
				new AdvMatrix(model.getGraphInterface().getGraph().getNodes().size(), 3), model, profile);
	}
	
	@Override
	public Table generateTable(String headline, boolean isCompact, int numHeaderRows, int numHeaderCols, boolean[][] mask, AdvMatrix result, Model model, CalculationProfile profile, String comment) {
		
		// These fields must be set before the loop, because getCell subtracts them to map table
		// positions to node indices.
		this.numHeaderCols = numHeaderCols;
		this.numHeaderRows = numHeaderRows;
		
		// Make the content of the table
		ArrayList<ArrayList<TableCell>> content = new ArrayList<>();
		int rowIndex, colIndex, numCols, numRows = result.numRows() + numHeaderRows;
		for (rowIndex = 0; rowIndex < numRows; rowIndex++) {
			ArrayList<TableCell> row = new ArrayList<>();
			for (colIndex = 0, numCols = result.numCols() + numHeaderCols; colIndex < numCols; colIndex++) {
				TableCell cell;
				// The mask is indexed by body position and is consulted only outside the header
				// rows and columns; a null mask shows every cell.
				if (mask != null && rowIndex >= numHeaderRows && colIndex >= numHeaderCols && !mask[rowIndex - numHeaderRows][colIndex - numHeaderCols]) {
					cell = new TableCellString("");					//TODO instead of making empty table entries overrule drawings in the LaTeX table generator
				} else {
					cell = getCell(rowIndex, colIndex, result, model, profile);	
				}
				if (cell != null) {
					if ( rowIndex < numHeaderRows ) { // make the cell a header cell
						cell.getStyle().setAttribute("headerrow" , true);
						// Compact tables center every body-column header. Otherwise headers from
						// column 2 on are right-aligned, and column 1 keeps the alignment getCell
						// gave it.
						if ( colIndex >= numHeaderCols ) {
							// Align header cell
							if ( isCompact ) {
								cell.getStyle().setAttribute("alignment", TableCellStyle.Alignment.CENTER);
							} else if ( colIndex > 1 ) {
								cell.getStyle().setAttribute("alignment", TableCellStyle.Alignment.RIGHT);								
							}
						}
						if ( rowIndex == 0 ) {
							cell.getStyle().setAttribute("firstheaderrow" , true);
						}
						// With one header row the first test already holds for row 0, so rowspan
						// is only read in taller headers. There it flags a cell that spans down to
						// the last header row, for example row 0 with rowspan 2 in a two-row
						// header.
						if ( rowIndex == numHeaderRows-1 || (rowIndex+ (int) cell.getAttribute("rowspan") == numHeaderRows) ) {
							cell.getStyle().setAttribute("lastheaderrow" , true);
						}
					}
					if ( colIndex < numHeaderCols ) {
						cell.getStyle().setAttribute("headercol" , true);
					}
					if ( rowIndex == numRows -1 ) {
						cell.getStyle().setAttribute("lastrow", true);
					}
				}
				// A null cell is still added, so every row keeps the same number of entries.
				row.add(cell);
			}
			content.add(row);
		}
		
		return new Table(headline, isCompact, numHeaderRows, numHeaderCols, content, comment);
	}
}
