/*
 * Builds a table of path effects with one row for each ordered node pair (i, j) that has a direct
 * path in the graph's design matrix or an indirect path in the indirect-effects design matrix.
 * generateTable counts those pairs and then walks them again in row-major order. For each pair it
 * fills four value columns (direct, indirect, total effect, f²) and a row of the mask saying which
 * of them to show. getCell rebuilds the row labels with the same row-major walk, so label k
 * belongs to matrix row k. getCell reads the indirect design matrix from model.getCalcResults(),
 * while generateTable reads it from the passed Result, so both must hold the same pattern.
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
import de.allezo.model.Model;
import de.allezo.model.calculator.AdvMatrix;
import de.allezo.model.calculator.CalculationElement;
import de.allezo.model.calculator.CalculationProfile;
import de.allezo.model.calculator.Result;
import de.allezo.model.graph.GraphEdge;
import de.allezo.model.graph.GraphNode;

import java.util.ArrayList;

/**
 * The factory to generate Tables to display Effects.
 */
public class EffectOverviewFactory extends ReportTableFactory {

	/**
	 * Row 0 indexes this array directly by table column: entry 0 labels the label column, and
	 * entries 1 to 4 match value columns 0 to 3.
	 */
	private final String[] header = new String[] { "Effect", "Beta", "Indirect effects", "Total effect", "Cohen's f^{2}" };

	/** {@inheritDoc} */
	@Override
	public TableCell getCell(int row, int col, AdvMatrix result, Model model, CalculationProfile profile) {
		ArrayList<GraphNode> nodes = model.getGraphInterface().getGraph().getNodes();
		AdvMatrix designMatrix = model.getGraphInterface().getGraph().getDesignMatrix();
		AdvMatrix indirectEffectsDesignMatrix = model.getCalcResults().getIndirectEffectsDesignMatrix();
		// The label list is rebuilt on each call from the current graph rather than kept between
		// calls.
		ArrayList<String> rows = new ArrayList<>();

		// Extract rows
		int numNodes = nodes.size();
		for (int i = 0; i < numNodes; i++) {
			for (int j = 0; j < numNodes; j++) {
				// This must stay the same condition as in generateTable, or labels and value rows
				// fall out of step.
				if (designMatrix.get(i, j) == 1 || indirectEffectsDesignMatrix.get(i, j) == 1) {
					// The default label is "source -> target". It is replaced only by the name of
					// a direct outgoing edge to node j, so pairs with only an indirect path always
					// keep the default. If several matching edges have names, the last one wins.
					String label = nodes.get(i).toString() + " -> " + nodes.get(j).toString();
					for (GraphEdge edge : nodes.get(i).getOutgoingEdges()) {
						if (edge.getTo().equals(nodes.get(j))) {
							if (edge.hasName()) {
								label = String.valueOf(edge.getAttribute("name"));
							}
						}
					}
					rows.add(label);
				}
			}
		}

		TableCell cell;
		if (row == 0) {
			// Decorative first row (labels)
			cell = new TableCellString(header[col]);
		} else {
			// Data rows
			if (col == 0) {
				// Decorative first column (labels)
				cell = new TableCellString(rows.get(row - numHeaderRows));
			} else {
				// Data columns
				cell = new TableCellNumeric(result.get(row - numHeaderRows, col - numHeaderCols));
				// Columns 1 and 2 (Beta, indirect effects) use the model-estimate precision, and
				// columns 3 and 4 (total effect, f²) use the assessment-criteria precision.
				if (col < 3) {
					cell.getStyle().setAttribute("precision", Session.getSession().getSettings().getSetting(SettingsValue.report_precision_model_estimates));
				} else {
					cell.getStyle().setAttribute("precision",
					        Session.getSession().getSettings().getSetting(SettingsValue.report_precision_assessment_criteria));
				}
			}
		}

		return cell;
	}

	/** {@inheritDoc} */
	@Override
	public Table generateTable(ReportElement reportElement, Result results, Model model, CalculationProfile profile, CalculationData calcData) {
		// Extract mask and table-matrix
		int count = 0;
		AdvMatrix designMatrix = model.getGraphInterface().getGraph().getDesignMatrix();
		AdvMatrix indirectEffectsDesignMatrix = results.getIndirectEffectsDesignMatrix();
		ArrayList<GraphNode> nodes = model.getGraphInterface().getGraph().getNodes();
		int numNodes = nodes.size();

		// C1: DirectEffects
		// C2: IndirectEffects
		// C3: Total Effects
		// C4: f^2
		for (int i = 0; i < numNodes; i++) {
			for (int j = 0; j < numNodes; j++) {
				// The first pass only counts qualifying pairs, to size the mask and the value
				// matrix.
				if (designMatrix.get(i, j) == 1 || indirectEffectsDesignMatrix.get(i, j) == 1) {
					count++;
				}
			}
		}
		int numCols = 4;
		boolean[][] mask = new boolean[count][numCols];
		AdvMatrix matrix = new AdvMatrix(count, numCols);
		int rowIndex = 0;

		AdvMatrix directEffects = results.getResult(CalculationElement.DirEff);
		AdvMatrix indirectEffects = results.getResult(CalculationElement.IndEff);
		AdvMatrix totalEffects = results.getResult(CalculationElement.TotEff);
		AdvMatrix fSquared = results.getResult(CalculationElement.fSq);

		for (int i = 0; i < numNodes; i++) {
			for (int j = 0; j < numNodes; j++) {
				boolean[] extract = new boolean[numCols];
				// A direct path shows the direct effect, total effect and f². An indirect path
				// shows the indirect and total effect. A pair with both paths shows all four
				// columns, while a pair with only an indirect path leaves the direct and f² cells
				// hidden.
				if (designMatrix.get(i, j) == 1) {
					extract[3] = true;
					extract[2] = true;
					extract[0] = true;
				}

				if (indirectEffectsDesignMatrix.get(i, j) == 1) {
					extract[2] = true;
					extract[1] = true;
				}

				// A row is added only when one of the two design matrices has a 1, so rowIndex
				// ends exactly at count from the first pass.
				if (extract[0] || extract[1] || extract[2] || extract[3]) {
					// extract is a new array on each iteration, so storing the reference gives
					// each mask row its own flags.
					mask[rowIndex] = extract;
					// All four values are copied for every row, and the mask alone decides which
					// of them appear.
					matrix.set(rowIndex, 0, directEffects.get(i, j));
					matrix.set(rowIndex, 1, indirectEffects.get(i, j));
					matrix.set(rowIndex, 2, totalEffects.get(i, j));
					matrix.set(rowIndex, 3, fSquared.get(i, j));
					rowIndex++;
				}
			}
		}
		return generateTable(reportElement, true, 1, 1, mask, matrix, model, profile);
	}

}
