package de.allezo.io.file.results.exporter.reportTableFactory.bootstrap;

import de.allezo.core.Session;
import de.allezo.io.file.results.exporter.ReportElement;
import de.allezo.io.file.results.exporter.Table;
import de.allezo.io.file.results.exporter.TableCell;
import de.allezo.io.file.results.exporter.TableCellNumeric;
import de.allezo.io.file.results.exporter.TableCellString;
import de.allezo.io.file.results.exporter.TableCellStyle;
import de.allezo.io.file.results.exporter.reportTableFactory.ReportTableFactory;
import de.allezo.io.file.settings.SettingsValue;
import de.allezo.model.CalculationData;
import de.allezo.model.Model;
import de.allezo.model.calculator.AdvMatrix;
import de.allezo.model.calculator.CalculationProfile;
import de.allezo.model.calculator.Result;

import java.util.ArrayList;

/**
 * Exports a table containing the inferential analysis after a bootstrap.
 *
 * This class is abstract because there are several versions of this table
 * exporter. The only difference between them is which parameters are analyzed:
 * direct effects, indirect effects, total effects or defined parameters. That
 * is the reason why every subclass only has to provide a different list of row
 * names by the method {@link #setRowNames(de.allezo.io.file.results.exporter.ReportElement, de.allezo.model.Model, de.allezo.model.calculator.Result)
 * }.
 */
public abstract class BootstrapInferenceFactory extends ReportTableFactory {

    /**
     * Names of the rows of this table
     */
    protected ArrayList<String> rows = new ArrayList<>();

    /**
     * Names of all headline rows
     */
    private final String[] headlines = {"Standard bootstrap results", "Percentile bootstrap quantiles"};

    /**
     * Names of all statistical analysis cols
     */
    private final String[] standardNames = {"Mean value", "Standard error", "t-value", "p-value (2-sided)", "p-value (1-sided)"};

    /**
     * Percentile values describing the percentile values of the calculated
     * bootstrap values
     */
    private final String[] percentileNames = {"0.5%", "2.5%", "97.5%", "99.5%"};

    /**
     * Set the names of the rows in this table
     */
    public abstract void setRowNames(ReportElement e, Model model, Result r);

    @Override
    public TableCell getCell(int row, int col, AdvMatrix result, Model model, CalculationProfile p) {
        TableCell cell;

        // Rows 0 and 1 form a two-level header. Row 0 holds "Effect" and "Original coefficient",
        // each spanning two rows, then two group headlines spanning 5 and 4 columns. Cells covered
        // by a span are empty strings.
        if (row == 0) {
            // headlines
            if (col == 0) {
                cell = new TableCellString("Effect");
                cell.getStyle().setAttribute("alignment", TableCellStyle.Alignment.LEFT);
                cell.setAttribute("rowspan", 2);

            } else if (col == 1) {
                cell = new TableCellString("Original coefficient");
                cell.getStyle().setAttribute("alignment", TableCellStyle.Alignment.CENTER);
                cell.setAttribute("rowspan", 2);

            } else if (col == 2) {
                // headline of the part describing the statistical resuts of the bootstrap
                cell = new TableCellString(headlines[0]);
                cell.getStyle().setAttribute("alignment", TableCellStyle.Alignment.CENTER);
                cell.setAttribute("colspan", standardNames.length);

            } else if (col == 2 + standardNames.length) {
                // headline of the part describing the percentile values of the bootstrap samples
                cell = new TableCellString(headlines[1]);
                cell.getStyle().setAttribute("alignment", TableCellStyle.Alignment.CENTER);
                cell.setAttribute("colspan", percentileNames.length);

            } else {
                cell = new TableCellString("");
            }

        } else if (row == 1) {
            // The lookups into standardNames and percentileNames subtract numHeaderCols and assume
            // it is 1, as passed by generateTable. Column 2 then maps to standardNames[0] and
            // column 7 to percentileNames[0].
            if (col <= 1) {
                cell = new TableCellString("");

            } else if (col <= 1 + standardNames.length) {
                // names of the statistical parts of the bootstrap results
                cell = new TableCellString(standardNames[col - numHeaderCols - 1]);
                cell.getStyle().setAttribute("alignment", TableCellStyle.Alignment.CENTER);

            } else {
                // names of the percentile values of the bootstrap
                cell = new TableCellString(percentileNames[col - numHeaderCols - standardNames.length - 1]);
                cell.getStyle().setAttribute("alignment", TableCellStyle.Alignment.CENTER);
            }

        } else {
            // standard table cells
            if (col == 0) {
                // names of the rows
                cell = new TableCellString(rows.get(row - numHeaderRows));

            } else {
                // all other cells (data results)
                cell = new TableCellNumeric(result.get(row - numHeaderRows, col - numHeaderCols));
                cell.getStyle().setAttribute("precision", Session.getSession().getSettings().getIntegerSetting(SettingsValue.report_precision_model_estimates));
            }
        }

        return cell;
    }

    @Override
    public Table generateTable(ReportElement e, Result results, Model model, CalculationProfile profile, CalculationData d) {
        // The column count of 10 covers the original coefficient, 5 standard statistics and 4
        // percentiles. The row count is taken from elements[1], and all elements are assumed to
        // share it.
        AdvMatrix result = new AdvMatrix(results.getResult(e.elements[1]).numRows(), 10);

        // Element i is written into column i, so elements must be ordered like the column headers.
        for (int i = 0; i < e.elements.length; i++) {
            result.insertIntoThis(0, i, results.getResult(e.elements[i]));
        }

        // The row list is reset before each table so names from an earlier call are not carried
        // over.
        rows = new ArrayList<>();
        setRowNames(e, model, results);
        // The arguments 2 and 1 are the header row and header column counts that getCell relies
        // on.
        return generateTable(e, true, 2, 1, null, result, model, profile);
    }

}
