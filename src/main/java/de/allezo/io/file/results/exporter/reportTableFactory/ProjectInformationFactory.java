/*
 * Supplies cells for a two-column label-and-value table of project facts. setAttributes must run
 * before any cell is requested, because getCell reads the values it stores. The first column holds
 * the fixed labels and the second holds the matching values. The element-based generateTable
 * returns null, so getCell is the only source of this table's content.
 */
package de.allezo.io.file.results.exporter.reportTableFactory;

import de.allezo.io.file.results.exporter.Report;
import de.allezo.io.file.results.exporter.ReportElement;
import de.allezo.io.file.results.exporter.Table;
import de.allezo.io.file.results.exporter.TableCell;
import de.allezo.io.file.results.exporter.TableCellString;
import de.allezo.io.file.results.exporter.TableCellStyle;
import de.allezo.model.CalculationData;
import de.allezo.model.Model;
import de.allezo.model.Project;
import de.allezo.model.calculator.AdvMatrix;
import de.allezo.model.calculator.CalculationProfile;
import de.allezo.model.calculator.Result;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class ProjectInformationFactory extends ReportTableFactory {
	/**
	 * Row 0 is the title. Each label from row 1 on pairs with attributes entry row - 1.
	 */
	private final String[] information = new String[] { "Project information", "Date/Time", "Project name", "Project file name", "Data file name", "Number of observations", "Algorithm status", "Bootstrap status"};
	/**
	 * Stays null until setAttributes runs; value cells read from it.
	 */
	private ArrayList<String> attributes;

	public void setAttributes(boolean doBootstrapping, Report report, Model model) {
		Project project = model.getProject();
		
		DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm");

		// The deleted count is the data file's observations minus those used in the calculation.
		// For example, 120 and 115 give the text "115 (5 deleted)"; a count of 0 or less adds no
		// suffix.
		int deletedObservations = model.getProject().getData().getNumObservations() - model.getCalcResults().getNumObservations();
		String numObservations = String.valueOf(model.getCalcResults().getNumObservations());
		if (deletedObservations > 0) {
			numObservations += " (" + deletedObservations + " deleted)";
		}
		
		attributes = new ArrayList<String>();
		attributes.add(df.format(model.getCalcResults().getDate()));
		attributes.add(project.getName());
		attributes.add(project.getPath().getPath());
		attributes.add(project.getData().getFilename());
		attributes.add(numObservations);
		attributes.add(report.createStatusString());
		// The bootstrap status is added only when bootstrapping ran. Without it there is no value
		// for row 7, so the table must then stop at row 6.
		if (doBootstrapping)
			attributes.add(report.createBootstrapStatusString());
	}

	@Override
	public TableCell getCell(int row, int col, AdvMatrix result, Model model, CalculationProfile profile) {
		TableCell cell = null;
		
		// Any column beyond 1 gets a null cell, which the base layout adds without styling.
		if (col == 0) {
			cell = new TableCellString(information[row]);
			if (row == 0) {
				cell.getStyle().setAttribute("alignment", TableCellStyle.Alignment.CENTER);
				// The title spans both columns, and column 1 of row 0 is only an empty
				// placeholder.
				cell.setAttribute("colspan", 2);
			}
		} else if (col == 1) {
			if (row == 0) {
				cell = new TableCellString("");
			} else {
				cell = new TableCellString(attributes.get(row - 1));
			}
		}
		return cell;
	}

	@Override
	public Table generateTable(ReportElement element, Result results, Model model, CalculationProfile profile, CalculationData data) {
		return null;
	}

}
