/*
 * Base class of the report table factories. Each subclass fetches and reshapes a result matrix,
 * then calls the layout generateTable. The layout walks every table position, gets each cell from
 * the subclass's getCell and adds header, alignment and last-row styles. The header sizes are
 * stored in fields before any getCell call, and subclasses subtract them to turn table positions
 * into matrix indexes. Because of this shared state, one instance must build one table at a time.
 */
package de.allezo.io.file.results.exporter.reportTableFactory;

import de.allezo.io.file.results.exporter.ReportElement;
import de.allezo.io.file.results.exporter.Table;
import de.allezo.io.file.results.exporter.TableCell;
import de.allezo.io.file.results.exporter.TableCellString;
import de.allezo.io.file.results.exporter.TableCellStyle;
import de.allezo.model.CalculationData;
import de.allezo.model.Model;
import de.allezo.model.calculator.AdvMatrix;
import de.allezo.model.calculator.CalculationProfile;
import de.allezo.model.calculator.Result;
import de.allezo.model.graph.Graph;

import java.util.ArrayList;

public abstract class ReportTableFactory {
	/**
	 * These are set on each layout call. Table row r maps to matrix row r - numHeaderRows, and
	 * columns map the same way.
	 */
	protected int numHeaderRows;
	protected int numHeaderCols;

	public abstract TableCell getCell(int row, int col, AdvMatrix result, Model model, CalculationProfile profile);

	/**
	 * Takes the headline and comment from the report element.
	 */
	public Table generateTable(ReportElement element, boolean isCompact, int numHeaderRows, int numHeaderCols, boolean[][] mask, AdvMatrix result, Model model, CalculationProfile profile) {
		return generateTable(element.name, isCompact, numHeaderRows, numHeaderCols, mask, result, model, profile, element.comment);
	}

	public Table generateTable(String headline, boolean isCompact, int numHeaderRows, int numHeaderCols, boolean[][] mask, AdvMatrix result, Model model, CalculationProfile profile, String comment) {
		// The fields are assigned before the loop because getCell reads them.
		this.numHeaderCols = numHeaderCols;
		this.numHeaderRows = numHeaderRows;

		ArrayList<ArrayList<TableCell>> content = new ArrayList<ArrayList<TableCell>>();
		// The table size is the matrix size plus the header rows and columns.
		int numRows = result.numRows() + numHeaderRows;
		for (int rowIndex = 0; rowIndex < numRows; rowIndex++) {
			ArrayList<TableCell> row = new ArrayList<TableCell>();
			int numCols = result.numCols() + numHeaderCols;
			for (int colIndex = 0; colIndex < numCols; colIndex++) {
				TableCell cell;
				// The mask is indexed by matrix position and must cover every data cell; header
				// cells are never masked. A false entry gives an empty string without calling
				// getCell.
				if (mask != null && rowIndex >= numHeaderRows && colIndex >= numHeaderCols && !mask[rowIndex - numHeaderRows][colIndex - numHeaderCols]) {
					cell = new TableCellString("");
				} else {
					cell = getCell(rowIndex, colIndex, result, model, profile);
				}

				// A null cell is kept in the row without any styling.
				if (cell != null) {
					if (rowIndex < numHeaderRows) {
						cell.getStyle().setAttribute("headerrow", true);
						if (colIndex >= numHeaderCols) {
							// Styles set here overwrite any alignment that getCell set on
							// value-column headers.
							if (isCompact) {
								cell.getStyle().setAttribute("alignment", TableCellStyle.Alignment.CENTER);
							} else {
								cell.getStyle().setAttribute("alignment", TableCellStyle.Alignment.RIGHT);
							}
						}
						if (rowIndex == 0) {
							cell.getStyle().setAttribute("firstheaderrow", true);
						}
						// With a single header row the first test is always true, so rowspan is
						// never read. In taller headers, the rowspan attribute is unboxed for
						// cells above the last header row, so it must be present there.
						if (rowIndex == numHeaderRows - 1 || rowIndex + (Integer)cell.getAttribute("rowspan") == numHeaderRows) {
							cell.getStyle().setAttribute("lastheaderrow", true);
						}
					}
					if (colIndex < numHeaderCols) {
						cell.getStyle().setAttribute("headercol", true);
					}
					// Marks every cell of the final row, whether it is a header or a value.
					if (rowIndex == numRows - 1) {
						cell.getStyle().setAttribute("lastrow", true);
					}
				}
				row.add(cell);
			}
			content.add(row);
		}
		return new Table(headline, isCompact, numHeaderRows, numHeaderCols, content, comment);
	}

	public abstract Table generateTable(ReportElement element, Result results, Model model, CalculationProfile profile, CalculationData data);
	
	/**
	 * Uses column 0 of the per-indicator result.
	 */
	protected AdvMatrix convertVectorToMatrix(AdvMatrix tempResult, Result results) {
		return convertVectorToMatrix(tempResult, results, 0);
	}

	protected AdvMatrix convertVectorToMatrix(AdvMatrix tempResult, Result results, int indexOfVector) {
		boolean[][] nir = results.getNodeIndicatorRelation();
		// nir is indexed [node][indicator], so the result has indicator rows and node columns. For
		// example, 3 nodes and 7 indicators give a 7x3 matrix. Positions where the indicator does
		// not belong to the node are not set.
		AdvMatrix result = new AdvMatrix(nir[0].length, nir.length); // rows = columns in nir and columns = rows in nir
		for (int i = 0; i < nir.length; i++) {
			boolean[] row = nir[i];
			for (int j = 0; j < row.length; j++) {
				if (row[j]) {
					// Each node an indicator belongs to receives the same value, taken from row j
					// of column indexOfVector.
					result.set(j, i, tempResult.get(j, indexOfVector));
				}
			}
		}
		return result;
	}

	/**
	 * Fills the nonzero positions of the design matrix with consecutive values from column
	 * indexOfCol, taken row by row. For example, nonzeros at (0,1) and (2,0) take values 0 and 1.
	 * The input must have at least as many rows as there are nonzeros.
	 */
	protected AdvMatrix convertVectorToDesignMatrix(AdvMatrix tempResult, Result results, int indexOfCol) {
		AdvMatrix designMatrix = results.getDesignMatrix();
		AdvMatrix result = new AdvMatrix(designMatrix.numRows(), designMatrix.numCols());
		int nextValue = 0;
		for (int i = 0; i < designMatrix.numRows(); i++) {
			for (int j = 0; j < designMatrix.numCols(); j++) {
				if (designMatrix.get(i, j) != 0.0) {
					result.set(i, j, tempResult.get(nextValue, indexOfCol));
					nextValue++;
				}
			}
		}
		return result;
	}

	/**
	 * The default accepts every graph; subclasses can override it to refuse one.
	 */
	public boolean preconditionFulfilled(Graph graph) {
		return true;
	}
}
