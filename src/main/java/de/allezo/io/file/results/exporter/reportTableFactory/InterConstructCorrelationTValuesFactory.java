/*
 * Builds a node-by-node table of inter-construct correlation t-values. The calculation result is a
 * single column of t-values, and generateTable spreads it over a matrix shaped like the design
 * matrix. It fills the positions of positive design entries in row-major order until the t-values
 * run out and leaves all other positions at zero. The table is then generated in the non-compact
 * layout without a mask. getCell labels the header row and column with node names and formats
 * values with the assessment-criteria precision.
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
import de.allezo.model.graph.GraphNode;

import java.util.ArrayList;

/**
 * The factory to generate Tables to display Inter-Construct Correlations
 * (t-values).
 */
public class InterConstructCorrelationTValuesFactory extends ReportTableFactory {

    /** {@inheritDoc} */
    @Override
    public TableCell getCell(int row, int col, AdvMatrix result, Model model, CalculationProfile profile) {
        // Nodes are read in graph order, which is also the order of the design matrix's rows and
        // columns.
        ArrayList<GraphNode> nodes = new ArrayList<>(model.getGraphInterface().getGraph().getNodes());

        TableCell cell;
        if (row == 0) {
            // Decorative first row (labels)
            if (col == 0) {
                // The corner cell gets the fixed label "Top corner".
                cell = new TableCellString("Top corner");
                cell.getStyle().setAttribute("alignment", TableCellStyle.Alignment.LEFT);
            } else {
                cell = new TableCellString((String) nodes.get(col - numHeaderCols).getAttribute("name"));
                cell.getStyle().setAttribute("alignment", TableCellStyle.Alignment.LEFT);
            }
        } else {
            // Data rows start at table row 1, which is node and matrix row 0.
            if (col == 0) {
                // Decorative first column (labels)
                cell = new TableCellString((String) nodes.get(row - numHeaderRows).getAttribute("name"));
            } else {
                // Cell with actual value
                cell = new TableCellNumeric(result.get(row - numHeaderRows, col - numHeaderCols));
                // t-values use the precision for assessment criteria.
                cell.getStyle().setAttribute("precision", Session.getSession().getSettings().getIntegerSetting(SettingsValue.report_precision_assessment_criteria));
            }
        }

        return cell;
    }

    /** {@inheritDoc} */
    @Override
    public Table generateTable(ReportElement reportElement, Result results, Model model, CalculationProfile profile, CalculationData calcData) {
        // The design matrix marks the paths with positive entries, and each of those positions
        // receives one t-value.
        AdvMatrix dm = results.getDesignMatrix();
        int cols = dm.numCols();
        int rows = dm.numRows();
        AdvMatrix result = new AdvMatrix(cols, rows);
        // icc_t is read as a single column, one t-value per row, consumed top to bottom.
        AdvMatrix icc_t = results.getResult(CalculationElement.ICC_T);
        int index = 0;
        boolean finished = false;
        // Spread the t-values over the positions of the design matrix's paths
        for (int row = 0; row < rows && !finished; row++) {
            for (int col = 0; col < cols && !finished; col++) {
                if (dm.get(row, col) > 0) {
                    // t-values are assigned in row-major order of the paths. Example: with paths
                    // at (0,1), (0,2) and (1,2), icc_t rows 0, 1 and 2 go to those three positions
                    // in that order.
                    result.set(row, col, icc_t.get(index, 0));
                    index++;
                    // Once every t-value is used, both loops stop, and any later path positions
                    // keep the matrix's initial values.
                    if (index >= icc_t.numRows()) {
                        finished = true;
                    }
                }
            }
        }
        // Non-compact layout with one header row and one header column.
        return generateTable(reportElement, false, 1, 1, null, result, model, profile);
    }
}
