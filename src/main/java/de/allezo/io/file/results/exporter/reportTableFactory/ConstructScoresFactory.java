/*
 * Tabulates construct scores with one row per case and one column per construct, for either the
 * standardized or the unstandardized scores element. generateTable picks a mask according to the
 * element, then passes the element's single result matrix to the shared builder, which asks
 * getCell for each position. Row labels are simply the 1-based case numbers.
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
import de.allezo.model.graph.GraphIndicator;
import de.allezo.model.graph.GraphNode;

import java.util.ArrayList;
import java.util.Arrays;

public class ConstructScoresFactory extends ReportTableFactory {

	@Override
	public TableCell getCell(int row, int col, AdvMatrix result, Model model, CalculationProfile profile) {
		
		ArrayList<GraphNode> nodes = new ArrayList<>(model.getGraphInterface().getGraph().getNodes());	
		TableCell cell;

		if ( row == 0 ) { // Table header
			if ( col == 0 ) {
				cell = new TableCellString("Case");
			} else {
				cell = new TableCellString((String) nodes.get(col - numHeaderCols).getAttribute("name"));
				cell.getStyle().setAttribute("alignment", TableCellStyle.Alignment.CENTER);
			}

		} else if (col == 0) {
			// Row 1 is the first body row, so with one header row the case number equals the table
			// row.
			cell = new TableCellNumeric(row);
			cell.getStyle().setAttribute("alignment", TableCellStyle.Alignment.RIGHT);

		} else { // other cells in the table
			cell = new TableCellNumeric(result.get(row - numHeaderRows, col - numHeaderCols));
			cell.getStyle().setAttribute("precision", Session.getSession().getSettings().getIntegerSetting(SettingsValue.report_precision_data_values));
		}
		
		return cell;
	}

	@Override
	public Table generateTable(ReportElement e, Result results, Model model, CalculationProfile profile, CalculationData d) {
		// Only the first entry of elements is used, so any further results named by the element
		// are not shown.
		assert ( e.elements.length == 1 ); /* We expect only one element. */	
		boolean[][] mask;
		switch ( e ) {
		case StdConstructScores:
			mask = null;
			break;
		case UnStdConstructScores:
			
			mask = generateMaskForUstdConstructScores(results, model, d);
			break;
		default:
			// Any other report element is rejected instead of being rendered with a default mask.
			throw new IllegalArgumentException("This TableFactory can not generate tables for "+e.toString()); // we could also return the default mask (i.e. null)
		}
		
		return generateTable(e, true, 1, 1, mask, results.getResult(e.elements[0]), model, profile);
	}

	private boolean[][] generateMaskForUstdConstructScores(Result results, Model model, CalculationData data ) {
		ArrayList<GraphNode> nodes = model.getGraphInterface().getGraph().getNodes();

		// One row per data case and one column per construct, matching the layout of the score
		// matrix.
		boolean[][] mask = new boolean[model.getProject().getData().numRows()][nodes.size()];
		for ( boolean[] m : mask ) {
			Arrays.fill(m, true);
		}

		// Read with indicators as rows and constructs as columns, in the same node order as the
		// table columns.
		AdvMatrix weights = results.getResult(CalculationElement.WeightsIter);

		for ( int i = 0; i < nodes.size(); i++ ) {
			GraphNode n = nodes.get(i);

			// Find negative weights of the construct's indicators
			for ( GraphIndicator indicator : n.getIndicators() ) {
				int index = data.indexOf(indicator);
				if ( weights.get(index, i) < 0 ) {

					// Disable all values for this variable
					for ( int j = 0; j < model.getProject().getData().numRows(); j++ ) {
						mask[j][i] = false;
					}
				}
			}
		}
		return mask;
	}}
