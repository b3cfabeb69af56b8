/*
 * Builds a table of indicator scores with one row per case and one column per indicator used by
 * the project data. generateTable passes the report element's single result matrix on unmasked,
 * with one header row and one header column. getCell labels each column with an indicator name,
 * numbers each row by case, and formats each data cell with the precision for data values.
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
import de.allezo.model.graph.GraphIndicator;

import java.util.ArrayList;

/**
 * The factory to generate Tables to display Indicator-Scores.
 */
public class IndicatorScoresFactory extends ReportTableFactory {

    /** {@inheritDoc} */
    @Override
    public TableCell getCell(int row, int col, AdvMatrix result, Model model, CalculationProfile profile) {
        // The order of used indicators here must match the column order of the scores matrix,
        // because column c reads entry c - numHeaderCols.
        ArrayList<GraphIndicator> indicators = new ArrayList<>(model.getGraphInterface().getGraph().getUsedIndicators(model.getProject().getData()));

        TableCell cell;
        if (row == 0) {
            // Decorative first row (labels)
            if (col == 0) {
                // This is the header of the case-number column.
                cell = new TableCellString("Case");
            } else {
                cell = new TableCellString(indicators.get(col - numHeaderCols).getName());
                cell.getStyle().setAttribute("alignment", TableCellStyle.Alignment.CENTER);
            }
        } else {
            // Data rows
            if (col == 0) {
                // Decorative first column (case numbers)
                cell = new TableCellNumeric(row);
                // The case number is the table row itself, so the first data row (row 1, matrix
                // row 0) shows 1.
                cell.getStyle().setAttribute("alignment", TableCellStyle.Alignment.RIGHT);
            } else {
                // Data columns
                cell = new TableCellNumeric(result.get(row - numHeaderRows, col - numHeaderCols));
                // Scores use the data-value precision, not one of the estimate precisions.
                cell.getStyle().setAttribute("precision", Session.getSession().getSettings().getIntegerSetting(SettingsValue.report_precision_data_values));
            }
        }

        return cell;
    }

    /** {@inheritDoc} */
    @Override
    public Table generateTable(ReportElement reportElement, Result results, Model model, CalculationProfile profile, CalculationData calcData) {
        // This is checked only when assertions are enabled; only elements[0] is read in any case.
        assert reportElement.elements.length == 1;
        AdvMatrix result = results.getResult(reportElement.elements[0]);
        // No mask is passed, so every case and indicator value is shown.
        return generateTable(reportElement, true, 1, 1, null, result, model, profile);
    }

}
