/*
 * Shows Dijkstra-Henseler's rho, Joreskog's rho and Cronbach's alpha per construct, coloured by
 * fixed thresholds. generateTable joins the transposed RhoA, RhoC and CronA results into one
 * matrix whose column order must match header. It also builds a mask for values that do not apply
 * and hands both to the shared table builder, which calls getCell for each visible position. Body
 * row r belongs to the r-th graph node.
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
import de.allezo.model.calculator.CalculationElement;
import de.allezo.model.calculator.CalculationProfile;
import de.allezo.model.calculator.Result;
import de.allezo.model.graph.GraphNode;

import java.util.ArrayList;
import java.util.Arrays;

public class ConstructReliabilityFactory extends ReportTableFactory {

	/**
	 * Values below 0.6 are red, values from 0.6 to just below 0.7 are orange, and values of 0.7 or
	 * more are green; for example 0.65 is orange and exactly 0.7 is green.
	 */
	double thresholdRedOrange = 0.6;
	double thresholdOrangeGreen = 0.7;
	/**
	 * LaTeX-escaped labels indexed by body column, so their order must match the columns that
	 * generateTable combines.
	 */
	private final String[] header = {"Dijkstra-Henseler's rho (\\rho{}_{A})", "J\\\"{o}reskog's rho (\\rho{}_{c})", "Cronbach's alpha(\\alpha{})"};

	@Override
	public TableCell getCell(int row, int col, AdvMatrix result, Model model, CalculationProfile profile) {
		ArrayList<GraphNode> nodes = new ArrayList<>(model.getGraphInterface().getGraph().getNodes());
		TableCell cell;
		if (row == 0) { // Table header
			if (col == 0) {
				cell = new TableCellString("Construct");
			} else {
				cell = new TableCellString(header[col - numHeaderCols]);
				cell.getStyle().setAttribute("alignment", TableCellStyle.Alignment.CENTER);
			}
		} else if (col == 0) {
			cell = new TableCellString((String) nodes.get(row - numHeaderRows).getAttribute("name"));
		} else { // other cells in the table
			cell = new TableCellNumeric(result.get(row - numHeaderRows, col - numHeaderCols));
			cell.getStyle().setAttribute("precision", Session.getSession().getSettings().getIntegerSetting(SettingsValue.report_precision_assessment_criteria));
			// The colour is chosen from the raw value, independent of the precision used for
			// display.
			double value = result.get(row - numHeaderRows, col - numHeaderCols);
			if (value < thresholdRedOrange) {
				cell.getStyle().setAttribute("color", TableCellStyle.Color.RED);
			} else if (value < thresholdOrangeGreen) {
				cell.getStyle().setAttribute("color", TableCellStyle.Color.ORANGE);
			} else {
				cell.getStyle().setAttribute("color", TableCellStyle.Color.GREEN);
			}
		}
		return cell;
	}

	@Override
	public Table generateTable(ReportElement e, Result results, Model model, CalculationProfile profile, CalculationData d) {
		
		AdvMatrix table = results.getResult(CalculationElement.RhoA).transpose().combine(0, 1, results.getResult(CalculationElement.RhoC).transpose())
							.combine(0, 2, results.getResult(CalculationElement.CronA).transpose());
						
		return generateTable(e, false, 1,1, generateMaskForConstructReliability(model), table, model, profile);
	}
	
	/**
	 * Create a boolean matrix mask that hides Cronbach's Alpha for single-indicator constructs
	 * and all reliability values for emergent variables
	 * @param model
	 * 				the model
	 * @return boolean matrix mask, false marks a hidden value
	 */
	private boolean[][] generateMaskForConstructReliability(Model model) {
				
		// Mask rows follow the graph's node order and its columns follow the three criteria, so it
		// lines up with the combined matrix; true shows a value.
		ArrayList<GraphNode> nodes = model.getGraphInterface().getGraph().getNodes();
		int columns = 3;
		int cronbachsAlpha_position = 2;
		boolean[][] mask = new boolean[nodes.size()][columns];
		for (boolean[] row : mask) {
			Arrays.fill(row, true);
		}
		// Disable Cronbach's alpha for constructs with only one indicator and all values for emergent variables
		for (int i = 0; i < nodes.size(); i++) {
			GraphNode n = nodes.get(i);
			// With one indicator only column 2, Cronbach's alpha, is hidden. An emergent variable
			// loses all three columns regardless.
			if (n.getIndicators().size() == 1) {
				mask[i][cronbachsAlpha_position] = false;
			}
			if ( n.getOuterModel() == TypeOfConstruct.EmergentVariable ) {
				for ( int j = 0; j < columns; j++ ) {
					mask[i][j] = false;
				}
			}
		}

		return mask;
	}
}
