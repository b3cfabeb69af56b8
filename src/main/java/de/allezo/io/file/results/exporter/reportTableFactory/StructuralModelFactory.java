/*
 * Builds report tables of effects between model graph nodes, such as path coefficients, total and
 * indirect effects, and the bootstrap statistics of direct effects. generateTable picks the result
 * matrix and a design matrix that marks which effects exist. generateTableForEffects then drops
 * exogenous columns and rows of nodes without outgoing edges, and turns the design matrix into a
 * visibility mask. getCell repeats the same node filtering to find the header labels, so label
 * positions line up with the filtered matrix.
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
import de.allezo.model.calculator.CalculationProfile;
import de.allezo.model.calculator.Result;
import de.allezo.model.graph.GraphNode;

import java.util.ArrayList;
import java.util.InputMismatchException;

public class StructuralModelFactory extends ReportTableFactory{

	@Override
	public TableCell getCell(int row, int col, AdvMatrix result, Model model, CalculationProfile profile) {
		ArrayList<GraphNode> nodes = model.getGraphInterface().getGraph().getNodes();
		ArrayList<String> nodeNames = model.getGraphInterface().getGraph().getNodeNames();
		// Columns keep only non-exogenous nodes and rows keep only nodes with outgoing edges,
		// matching the masks in generateTableForEffects.
		ArrayList<String> cols = new ArrayList<String>(nodeNames);
		ArrayList<String> rows = new ArrayList<String>(nodeNames);
		boolean[] colMask = new boolean[nodes.size()];
		boolean[] rowMask = new boolean[nodes.size()];
		for(int i = 0; i < nodes.size(); i++) {
			colMask[i] = !nodes.get(i).isExogenetic();
			if(!colMask[i]) {
				cols.remove(nodeNames.get(i));
			}
			rowMask[i] = nodes.get(i).hasOutgoingEdges();
			if(!rowMask[i]) {
				rows.remove(nodeNames.get(i));
			}
		}
		
		TableCell cell;
		// Two header rows are used. The first-column label spans both of them, and the "Dependent
		// variable" label spans every dependent column, so the remaining cells of these rows are
		// blank fillers under the spans.
		if(row == 0) {
			if(col == 0) {
				cell = new TableCellString("Independent variable");
				cell.getStyle().setAttribute("alignment", TableCellStyle.Alignment.LEFT);
				cell.setAttribute("rowspan", 2);
			}else if(col == 1) {
				cell = new TableCellString("Dependent variable");
				cell.getStyle().setAttribute("alignment", TableCellStyle.Alignment.CENTER);
				cell.setAttribute("colspan", cols.size());
			}else {
				cell = new TableCellString("");
			}
		} else if (row == 1){
			if(col == 0) {
				cell = new TableCellString("");
			} else {
				cell = new TableCellString(cols.get(col - numHeaderCols));
				cell.getStyle().setAttribute("alignment", TableCellStyle.Alignment.CENTER);
			}
		} else {
			if(col == 0) {
				cell = new TableCellString(rows.get(row - numHeaderRows));
				cell.getStyle().setAttribute("alignment", TableCellStyle.Alignment.LEFT);
				
			}else {
				// Row and column indices here refer to the filtered matrix, and labels come from
				// the equally filtered name lists.
				cell = new TableCellNumeric(Double.valueOf(result.get(row - numHeaderRows, col - numHeaderCols)));
				cell.getStyle().setAttribute("precision", Session.getSession().getSettings().getIntegerSetting(SettingsValue.report_precision_model_estimates));
			}
		}
		return cell;
	}

	@Override
	public Table generateTable(ReportElement e, Result results, Model model, CalculationProfile profile, CalculationData d) {
		// Each handled element maps to exactly one result entry.
		assert(e.elements.length == 1);
		AdvMatrix result = results.getResult(e.elements[0]);
		AdvMatrix maskMatrix;
		
		switch(e)
		{
			case PathCoefficients:
				maskMatrix = model.getGraphInterface().getGraph().getDesignMatrix();
				break;
			// Total effects show wherever a direct or an indirect effect exists: the summed design
			// matrices give 1 or 2 there, and 0 only where neither exists.
			case TotalEffects:
				maskMatrix = model.getGraphInterface().getGraph().getDesignMatrix().plus(results.getIndirectEffectsDesignMatrix());
				break;
			case IndirectEffects:
				maskMatrix = results.getIndirectEffectsDesignMatrix();
				break;
			// The bootstrap direct-effect results are converted into design-matrix form. The index
			// passed is 0 for these six cases, 1 for B_DirEff25quantile, 2 for B_DirEff975quantile
			// and 3 for B_DirEff995quantile.
			case B_DirEffTvalues:
			case B_DirEffMean:
			case B_DirEffSTDev:
			case B_DirEffPValue1Sided:
			case B_DirEffPValue2Sided:
			case B_DirEff05quantile:
				maskMatrix = model.getGraphInterface().getGraph().getDesignMatrix();
				result = convertVectorToDesignMatrix(result, results, 0);
				break;
			case B_DirEff25quantile:
				maskMatrix = model.getGraphInterface().getGraph().getDesignMatrix();
				result = convertVectorToDesignMatrix(result, results, 1);
				break;
			case B_DirEff975quantile:
				maskMatrix = model.getGraphInterface().getGraph().getDesignMatrix();
				result = convertVectorToDesignMatrix(result, results, 2);
				break;
			case B_DirEff995quantile:
				maskMatrix = model.getGraphInterface().getGraph().getDesignMatrix();
				result = convertVectorToDesignMatrix(result, results, 3);
				break;
			default:
				throw new IllegalArgumentException("This TableFactory can not generate tables for " + e.toString());
		}
		
		return generateTableForEffects(e, result, maskMatrix, model, profile);
	}

	private Table generateTableForEffects(ReportElement e, AdvMatrix matrix, AdvMatrix maskMatrix, Model model, CalculationProfile profile) {
		// Result and design matrix must have the same shape, because the same column and row masks
		// are applied to both; otherwise InputMismatchException is thrown.
		if(matrix.numCols() == maskMatrix.numCols() && matrix.numRows() == maskMatrix.numRows()) {
			ArrayList<GraphNode> nodes = model.getGraphInterface().getGraph().getNodes();
			boolean[] colMask = new boolean[nodes.size()];
			int colNum = 0;
			boolean[] rowMask = new boolean[nodes.size()];
			int rowNum = 0;
			for(int i = 0; i < nodes.size(); i++) {
				colMask[i] = !nodes.get(i).isExogenetic();
				colNum += colMask[i] ? 1 : 0;
				rowMask[i] = nodes.get(i).hasOutgoingEdges();
				rowNum += rowMask[i] ? 1 : 0;
			}
			
			// Columns are masked before rows. colNum and rowNum give the number of kept entries
			// and so the new sizes.
			matrix = matrix.maskCols(colMask, colNum);
			maskMatrix = maskMatrix.maskCols(colMask, colNum);
			
			matrix = matrix.maskRows(rowMask, rowNum);
			maskMatrix = maskMatrix.maskRows(rowMask, rowNum);
			
			boolean[][] mask = new boolean[maskMatrix.numRows()][maskMatrix.numCols()];
			for(int i = 0; i < maskMatrix.numRows(); i++) {
				for(int j = 0; j < maskMatrix.numCols(); j++) {
					// A cell is shown when its design entry is at least 1.0. For total effects the
					// summed entry 2 also passes, while 0 hides the cell.
					mask[i][j] = maskMatrix.get(i, j) >= 1.0;
				}
			}

			return generateTable(e, true, 2, 1, mask, matrix, model, profile);
		}
		else {
			throw new InputMismatchException();
		}
	}
}
