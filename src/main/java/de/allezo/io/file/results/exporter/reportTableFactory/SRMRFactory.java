/*
 * Builds the report table of the SRMR, d_ULS and d_G fit measures, with a Value, HI95 and HI99
 * column for each. generateTable first assembles a three-by-three result matrix from the separate
 * results, records whether model fit assessment ran in hasSRMR, and builds a visibility mask.
 * getCell then labels the header row and first column and colours each Value cell by comparing it
 * against the HI95 and HI99 cells of its row.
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

import java.util.Arrays;

public class SRMRFactory extends ReportTableFactory{

	/**
	 * Stores if the result of this Table are available.
	 */
	private boolean hasSRMR;

	@Override
	public TableCell getCell(int row, int col, AdvMatrix result, Model model, CalculationProfile profile) {
		TableCell cell = null;
		String[] cols = new String[] {"Value", "HI95", "HI99"}; 	
		String[] rows = new String[] {"SRMR", "d_{ULS}", "d_{G}"};
		
		// Row 0 holds the column labels, with a blank corner cell at column 0.
		if(row == 0) {
			if(col != 0) {
				cell = new TableCellString(cols[col - numHeaderCols]);
			}else {
				cell = new TableCellString("");
			}
		} else if(col == 0){
			// numHeaderRows and numHeaderCols come from ReportTableFactory; they shift the table
			// position back to a matrix index.
			cell = new TableCellString(rows[row - numHeaderRows]);
		} else {
			double value = result.get(row - numHeaderRows, col - numHeaderCols);
			cell = new TableCellNumeric(Double.valueOf(value));
			cell.getStyle().setAttribute("precision", Session.getSession().getSettings().getIntegerSetting(SettingsValue.report_precision_model_estimates));
			// Check Model Fit for Values
			if(col == 1) {
				double hi99 = result.get(row - numHeaderRows, col + 2 - numHeaderCols);
				double hi95 = result.get(row - numHeaderRows, col + 1 - numHeaderCols);
				// Without fit assessment the bound columns hold only the blank padding from
				// getResultMatrix, so no comparison is made.
				if(!hasSRMR) {
					// No values are present to compare against
					cell.getStyle().setAttribute("color", TableCellStyle.Color.GRAY);
				}
				else if(value > hi99) {
					cell.getStyle().setAttribute("color", TableCellStyle.Color.RED);
				} else if(value < hi95) {
					cell.getStyle().setAttribute("color", TableCellStyle.Color.GREEN);
				} else {
					cell.getStyle().setAttribute("color", TableCellStyle.Color.GRAY);
				}
			}
		}
		return cell;
	}

	@Override
	public Table generateTable(ReportElement e, Result results, Model model, CalculationProfile profile, CalculationData d) {
		AdvMatrix r = getResultMatrix(e, results);
		this.hasSRMR = results.getIncludesAssessModelFit();
		// Without model fit assessment only the first value is shown
		boolean[][] mask = new boolean[r.numRows()][r.numCols()];
		if(!results.getIncludesAssessModelFit()) {
			for(boolean[] b : mask) {
				Arrays.fill(b, false);
			}
			mask[0][0] = true;
		} else {
			for(boolean[] b : mask) {
				Arrays.fill(b, true);
			}
		}
		return generateTable(e, false, 1, 1, mask, r, model, profile);
	}
	
	private AdvMatrix getResultMatrix(ReportElement e, Result results) {
		AdvMatrix r;
		// Each measure's observed value and its P95 and P99 results are placed at a fixed row and
		// column, so the matrix rows match the row labels in getCell and the columns match Value,
		// HI95 and HI99.
		if(results.getIncludesAssessModelFit()) {
			if(e == ReportElement.SRMR) {
				r = results.getResult(CalculationElement.SRMR);
				r = r.combine(0, 1, results.getResult(CalculationElement.SRMR_P95));
				r = r.combine(0, 2, results.getResult(CalculationElement.SRMR_P99));
				
				r = r.combine(1, 0, results.getResult(CalculationElement.D_ULS_O));
				r = r.combine(1, 1, results.getResult(CalculationElement.D_ULS_P95));
				r = r.combine(1, 2, results.getResult(CalculationElement.D_ULS_P99));
				
				r = r.combine(2, 0, results.getResult(CalculationElement.D_G_O));
				r = r.combine(2, 1, results.getResult(CalculationElement.D_G_P95));
				r = r.combine(2, 2, results.getResult(CalculationElement.D_G_P99));
			}else if (e == ReportElement.SRMR_E) {
				r = results.getResult(CalculationElement.SRMR_E);
				r = r.combine(0, 1, results.getResult(CalculationElement.SRMR_E_P95));
				r = r.combine(0, 2, results.getResult(CalculationElement.SRMR_E_P99));
				
				r = r.combine(1, 0, results.getResult(CalculationElement.D_ULS_E_O));
				r = r.combine(1, 1, results.getResult(CalculationElement.D_ULS_E_P95));
				r = r.combine(1, 2, results.getResult(CalculationElement.D_ULS_E_P99));
				
				r = r.combine(2, 0, results.getResult(CalculationElement.D_G_E_O));
				r = r.combine(2, 1, results.getResult(CalculationElement.D_G_E_P95));
				r = r.combine(2, 2, results.getResult(CalculationElement.D_G_E_P99));
			} else {
				// Only SRMR and SRMR_E are accepted when fit assessment is present.
				throw new IllegalArgumentException("This tableFactory is not defined for ReportElement " + e.name());
			}
		}
		else {
			// Without fit assessment, any element other than SRMR takes the SRMR_E result.
			if(e.equals(ReportElement.SRMR)) {
				r = results.getResult(CalculationElement.SRMR);
			}else {
				r = results.getResult(CalculationElement.SRMR_E);
			}
			// Blank matrices go at the positions of the d_ULS and d_G rows and the HI95 and HI99
			// columns, so the layout matches the fit case and getCell can still read the bound
			// columns.
			r = r.combine(1, 0, new AdvMatrix(2, 1));
			r = r.combine(0, 1, new AdvMatrix(3, 1));
			r = r.combine(0, 2, new AdvMatrix(3, 1));
		}
		return r;
	}
	
}
