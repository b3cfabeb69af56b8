/*
 * Builds a two-column key/value table of the calculator settings for the report. The constructor
 * turns each setting into a string once, so later changes to the settings object do not show in
 * the table. getCell then pairs each label in information with the string at the same position in
 * attributes, below a title row that spans both columns.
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
import de.allezo.model.calculator.CalculatorSettings;
import de.allezo.model.calculator.Result;

import java.util.ArrayList;

public class AlgorithmSettingsFactory extends ReportTableFactory {

	/**
	 * Row labels by table row: index 0 is the title, and indices 1 to 8 name the settings in the
	 * order the constructor adds their values.
	 */
	private final String information[] = {"Algorithm settings",
			"Stop Criterion", "Maximum number of iterations",
			"Inner weighting scheme","Missing Value Treatment",
			"Use bootstrapping","Assess model fit", "Bootstrapping seed",
			"Bootstrap samples"};
	
	private final ArrayList<String> attributes = new ArrayList<>();
	CalculatorSettings calculatorSettings;
	
	public AlgorithmSettingsFactory(CalculatorSettings calculatorSettings) {
		
		this.calculatorSettings = calculatorSettings;
		// The add order must match information from index 1 on, because getCell reads
		// attributes.get(row - 1); for row 3, "Inner weighting scheme", it reads the third value
		// added.
		attributes.add(String.valueOf(calculatorSettings.getThreshold()));
		attributes.add(String.valueOf(calculatorSettings.getIterations()));
		attributes.add(calculatorSettings.getInnerWeightingScheme().toString());
		attributes.add(calculatorSettings.getMissingValueTreatment().getExportName());
		attributes.add(String.valueOf(calculatorSettings.getDoBootstrapping()));
		attributes.add(String.valueOf(calculatorSettings.getAssessModelFit()));
		attributes.add(String.valueOf(calculatorSettings.getSeed()));
		attributes.add(String.valueOf(calculatorSettings.getNumSamples()));
	}
	
	@Override
	public TableCell getCell(int row, int col, AdvMatrix result, Model model, CalculationProfile profile) {
		TableCell cell=null;
		
		if ( col == 0 ) {
			cell = new TableCellString( information[row]);
			if ( row == 0 ) {
				cell.getStyle().setAttribute("alignment", TableCellStyle.Alignment.CENTER);
				cell.setAttribute("colspan", 2);
			}
			
		} else if ( col == 1 ) {
			if ( row == 0 ) {
				// The title cell in column 0 spans this column, so this cell only holds an empty
				// placeholder.
				cell = new TableCellString("");				
			} else {
				cell = new TableCellString(attributes.get(row-1));
			}
		}
		
		return cell;
	}

	@Override
	public Table generateTable(ReportElement e, Result results, Model model, CalculationProfile profile, CalculationData d) {
		return null;
	}

	/**
	 * Counts the settings rows without the title row, so the 9 labels give 8.
	 */
	public int numElements() {
		return information.length - 1;
	}

}
