/*
 * Builds indicator-by-construct tables for measurement results such as loadings, weights, VIF,
 * indicator reliability, cross loadings and their bootstrap statistics. generateTable picks a mask
 * and, for bootstrap elements, spreads a per-indicator result into an indicator-by-node matrix
 * before the base layout runs. getCell labels rows with used indicator names and columns with node
 * names. Masked-out cells become empty strings in the base layout, so getCell is asked for values
 * only where the mask allows, or everywhere when no mask is given.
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
import de.allezo.model.calculator.AdvMatrix;
import de.allezo.model.calculator.CalculationProfile;
import de.allezo.model.calculator.Result;
import de.allezo.model.graph.GraphIndicator;
import de.allezo.model.graph.GraphNode;

import java.util.ArrayList;

public class MeasurementFactory extends ReportTableFactory {
	@Override
	public TableCell getCell(int row, int col, AdvMatrix result, Model model, CalculationProfile profile) {
		// Both lists are rebuilt on every cell call; their order must match the matrix columns
		// (nodes) and rows (used indicators).
		ArrayList<GraphNode> nodes = new ArrayList<GraphNode>(model.getGraphInterface().getGraph().getNodes());
		ArrayList<GraphIndicator> indicators = new ArrayList<GraphIndicator>(model.getGraphInterface().getGraph().getUsedIndicators(model.getProject().getData()));
		
		TableCell cell;
		if (row == 0) {
			if (col == 0) {
				cell = new TableCellString("Indicator");
			} else {
				// The column header is the node's "name" attribute, cast to String.
				cell = new TableCellString((String) nodes.get(col - numHeaderCols).getAttribute("name"));
				cell.getStyle().setAttribute("alignment", TableCellStyle.Alignment.CENTER);
			}
		} else {
			if (col == 0) {
				cell = new TableCellString(indicators.get(row - numHeaderRows).getName());
			} else {
				cell = new TableCellNumeric(Double.valueOf(result.get(row - numHeaderRows, col - numHeaderCols)));
				// The number of decimals comes from the session's report precision setting for
				// model estimates.
				cell.getStyle().setAttribute("precision", Session.getSession().getSettings().getIntegerSetting(SettingsValue.report_precision_model_estimates));
			}
		}
		return cell;
	}

	@Override
	public Table generateTable(ReportElement element, Result results, Model model, CalculationProfile profile, CalculationData data) {
		AdvMatrix result = results.getResult(element.elements[0]);
		
		boolean[][] mask;
		
		switch (element) {
		case Loadings:
		case Weights:
		case VIF:
			mask = generateMaskForLoadingsAndWeights(false, false, model, results, data);
			break;
		case IndicatorReliability:
			mask = generateMaskForLoadingsAndWeights(true, false, model, results, data);
			break;
		case CrossLoadings:
			// Cross loadings show every indicator against every node, so no cell is blanked.
			mask = null;
			break;
			
		case B_LoadingsTvalues:
		case B_WeightsTvalues:
		case B_LoadingsMean:
		case B_WeightsMean:
	    case B_WeightsSTDev:
		case B_LoadingsSTDev:
	    case B_LoadingsPValue1Sided:
	    case B_WeightsPValue1Sided:
	    case B_LoadingsPValue2Sided:
	    case B_WeightsPValue2Sided:
			mask = generateMaskForLoadingsAndWeights(false, true, model, results, data);
			// Bootstrap values come as one row per indicator. convertVectorToMatrix copies column
			// 0 into each node column the indicator belongs to, so mask and matrix share the same
			// indicator-by-node shape.
			result = convertVectorToMatrix(result, results);
			break;
		case B_Loadings05quantile:
		case B_Weights05quantile:
			mask = generateMaskForLoadingsAndWeights(false, true, model, results, data);
			// The quantile results keep four columns, picked by index 0 to 3 in the order of the
			// case labels: 05, 25, 975, 995.
			result = convertVectorToMatrix(result, results, 0);
			break;
		case B_Loadings25quantile:
		case B_Weights25quantile:
			mask = generateMaskForLoadingsAndWeights(false, true, model, results, data);
			result = convertVectorToMatrix(result, results, 1);
			break;
		case B_Loadings975quantile:
		case B_Weights975quantile:
			mask = generateMaskForLoadingsAndWeights(false, true, model, results, data);
			result = convertVectorToMatrix(result, results, 2);
			break;
		case B_Loadings995quantile:
		case B_Weights995quantile:
			mask = generateMaskForLoadingsAndWeights(false, true, model, results, data);
			result = convertVectorToMatrix(result, results, 3);
			break;
		// Any element not listed here is rejected, so callers must route other elements to a
		// different factory.
		default: throw new IllegalArgumentException("This TableFactory is not able to generate tables for " +  element.toString());
		}
		
		// The assert only runs when assertions are enabled, and it runs after elements[0] has
		// already been read.
		assert (element.elements.length == 1);
		
		return generateTable(element, true, 1, 1, mask, result, model, profile);
	}
	
	/**
	 * Starts from the node-indicator relation, turned into indicator rows and node columns, and
	 * clears entries that should not be shown. It then keeps only the rows of used indicators.
	 * Because && binds tighter than ||, a cell is cleared when composite is set and the node's
	 * measurement model is EmergentVariable, or when tvalues is set and the node has exactly one
	 * indicator.
	 */
	private boolean[][] generateMaskForLoadingsAndWeights(boolean composite, boolean tvalues,
			Model model, Result results, CalculationData data) {
		ArrayList<GraphNode> nodes = model.getGraphInterface().getGraph().getNodes();
		ArrayList<GraphIndicator> usedIndicators = model.getGraphInterface().getGraph().getUsedIndicators(data);
		boolean [][] nir = results.getNodeIndicatorRelation();
		// nir is indexed [node][indicator]; reading nir[0] requires at least one node.
		int numNodes = nir.length;
		int numIndicators = nir[0].length;
		
		boolean[][] mask = new boolean[numIndicators][numNodes];
		for (int j = 0; j < numIndicators; j++) {
		
			for (int i = 0; i < numNodes; i++) {
				if (composite && nodes.get(i).getAttribute("measurementModel") == TypeOfConstruct.EmergentVariable || nodes.get(i).getIndicators().size() == 1 && tvalues) {
					mask[j][i] = false;
				} else {
					mask[j][i] = nir[i][j];
				}
			}
		}
		
		// Only report used indicators
		boolean[][] newMask = new boolean[usedIndicators.size()][numNodes];
		// Each used indicator takes the mask row at its position in data. For example, used
		// indicators at data positions 0 and 2 give newMask rows taken from mask rows 0 and 2. The
		// row arrays are shared with mask, not copied.
		for (int counter = 0; counter < usedIndicators.size(); counter++) {
			newMask[counter] = mask[data.indexOf(usedIndicators.get(counter))];
		}
		return newMask;
	}
}
