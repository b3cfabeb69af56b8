package de.allezo.io.file.results.exporter.reportTableFactory.bootstrap;

import de.allezo.core.Session;
import de.allezo.io.file.results.exporter.ReportElement;
import de.allezo.io.file.results.exporter.TableCell;
import de.allezo.io.file.results.exporter.TableCellNumeric;
import de.allezo.io.file.results.exporter.TableCellString;
import de.allezo.io.file.results.exporter.TableCellStyle;
import de.allezo.io.file.results.exporter.reportTableFactory.ReportTableFactory;
import de.allezo.io.file.settings.SettingsValue;
import de.allezo.model.Model;
import de.allezo.model.calculator.AdvMatrix;
import de.allezo.model.calculator.CalculationProfile;
import de.allezo.model.calculator.Result;

import java.util.ArrayList;

/**
 * Exports all original bootstrap samples.
 *
 * The output will be a list of all calculations, one per row.
 *
 * @see BootstrapInferenceFactory
 */
public abstract class OriginalBootstrapResultsFactory extends ReportTableFactory {

    /**
     * List of col names
     */
    protected ArrayList<String> cols = new ArrayList<>();

    /**
     * Set the names of the cols of this table
     */
    public abstract void setColNames(ReportElement e, Model model, Result result);

    @Override
    public TableCell getCell(int row, int col, AdvMatrix result, Model model, CalculationProfile p) {
        TableCell cell;

        if (row == 0) {
            if (col == 0) {
                cell = new TableCellString("Bootstrap Sample");
            } else {
                // Header column c names data column c - 1, so cols must hold exactly one entry per
                // data column.
                cell = new TableCellString(cols.get(col - 1));
                cell.getStyle().setAttribute("alignment", TableCellStyle.Alignment.CENTER);
            }

        } else {
            // standard table cells
            if (col == 0) {
                // names of the rows, cell type numeric to display an index
                cell = new TableCellNumeric(row);
                cell.getStyle().setAttribute("alignment", TableCellStyle.Alignment.RIGHT);

            } else {
                // all other cells (data results)
                cell = new TableCellNumeric(result.get(row - numHeaderRows, col - numHeaderCols));
                cell.getStyle().setAttribute("precision", Session.getSession().getSettings().getIntegerSetting(SettingsValue.report_precision_model_estimates));
            }
        }

        return cell;
    }

}
