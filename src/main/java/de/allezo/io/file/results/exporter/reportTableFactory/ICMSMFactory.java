/*
 * Builds square indicator-by-indicator tables for three report elements: ICMSM, ICMEM and the
 * empirical correlation matrix. generateTable picks the matching calculation result and passes it
 * on without a mask, with one header row and one header column. getCell labels the header row and
 * column with the names of the indicators used by the project data, in list order. It turns every
 * other position into a numeric cell with model-estimate precision. Every table from this factory
 * shares the precondition of the ICMSM calculation element.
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
import de.allezo.model.graph.Graph;

/**
 * The factory to generate Tables to display ICMSM, ICMEM and the empirical
 * correlation matrix.
 */
public class ICMSMFactory extends ReportTableFactory {

    /** {@inheritDoc} */
    @Override
    public TableCell getCell(int row, int col, AdvMatrix result, Model model, CalculationProfile profile) {
        // Each branch below assigns cell, so the null start value is never returned.
        TableCell cell = null;

        if (row == 0) {
            // Decorative first row (labels)
            if (col != 0) {
                // Header column c shows used indicator c - numHeaderCols, so the matrix columns
                // must follow the same indicator order.
                cell = new TableCellString(model.getGraph().getUsedIndicators(model.getProject().getData()).get(col - numHeaderCols).getName());
            } else {
                // The top-left corner stays an empty label.
                cell = new TableCellString("");
            }
        } else {
            // Data rows
            if (col == 0) {
                // Decorative column (labels)
                cell = new TableCellString(model.getGraph().getUsedIndicators(model.getProject().getData()).get(row - numHeaderRows).getName());
            } else {
                // Data columns
                cell = new TableCellNumeric(result.get(row - numHeaderRows, col - numHeaderCols));
                // Values are formatted with the precision for model estimates, whichever of the
                // three matrices is shown.
                cell.getStyle().setAttribute("precision", Session.getSession().getSettings().getIntegerSetting(SettingsValue.report_precision_model_estimates));
            }
        }

        return cell;
    }

    /** {@inheritDoc} */
    @Override
    public Table generateTable(ReportElement reportElement, Result results, Model model, CalculationProfile profile, CalculationData calcData) {
        if (reportElement.equals(ReportElement.ICMSM)) {
            // No mask is passed, so every matrix entry is meant to be displayed.
            return generateTable(reportElement, true, 1, 1, null, results.getResult(CalculationElement.ICMSM), model, profile);
        } else if (reportElement.equals(ReportElement.ICMEM)) {
            return generateTable(reportElement, true, 1, 1, null, results.getResult(CalculationElement.ICMEM), model, profile);
        } else if (reportElement.equals(ReportElement.EmpiricalCorrelationMatrix)) {
            return generateTable(reportElement, true, 1, 1, null, results.getResult(CalculationElement.EmpCorrMat), model, profile);
        }
        // Any other report element produces no table, and the caller receives null.
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public boolean preconditionFulfilled(Graph g) {
        // One check covers all three tables, taken from the ICMSM calculation element.
        return CalculationElement.ICMSM.preconditionFulfilled(g);
    }

}
