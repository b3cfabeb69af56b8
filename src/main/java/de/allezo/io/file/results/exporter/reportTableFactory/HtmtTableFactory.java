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
import de.allezo.model.graph.GraphNode;

import java.util.ArrayList;

/**
 * The factory to generate Tables to display HTMT values.
 */
public class HtmtTableFactory extends ReportTableFactory {

    /**
     * This is filled by generateTable and read by getCell, so getCell depends on generateTable
     * having run first on this instance.
     */
    private ArrayList<Integer> relevantNodes;
    private final double thresholdRed;
    private final double thresholdOrange;
    private final boolean useThresholdRed;
    private final boolean useThresholdOrange;
    private final boolean showEmptyField;

    /**
     * Create a new ReportTableFactory that will generate Tables for HTMT
     * values.
     *
     * @param useThresholdRed    A flag to decide if the thresholdRed should be
     *                           used.
     * @param useThresholdOrange A flag to decide if the thresholdOrange should
     *                           be used.
     * @param thresholdRed       The threshold above which values are displayed
     *                           in red.
     * @param thresholdOrange    The threshold above which values are displayed
     *                           in orange.
     * @param showEmptyField     A flag to decide if zero values should be
     *                           displayed instead of N/A.
     */
    public HtmtTableFactory(boolean useThresholdRed, boolean useThresholdOrange, double thresholdRed, double thresholdOrange, boolean showEmptyField) {
        super();
        this.thresholdRed = thresholdRed;
        this.thresholdOrange = thresholdOrange;
        this.useThresholdRed = useThresholdRed;
        this.useThresholdOrange = useThresholdOrange;
        this.showEmptyField = showEmptyField;
    }

    /** {@inheritDoc} */
    @Override
    public Table generateTable(ReportElement reportElement, Result results, Model model, CalculationProfile profile, CalculationData calcData) {
        // Extract mask and table-matrix
        ArrayList<GraphNode> nodes = model.getGraphInterface().getGraph().getNodes();
        int numNodes = nodes.size();
        boolean[] mask = new boolean[numNodes];
        int numRelevantNodes = 0;

        relevantNodes = new ArrayList<>();

        // Collect relevant nodes (formative with at least two indicators will
        // not be used)
        for (int i = 0; i < numNodes; i++) {
            GraphNode node = nodes.get(i);
            // Reflective nodes and single-indicator nodes are kept, while formative nodes with two
            // or more indicators are excluded.
            if (node.isReflective() || node.getIndicators().size() == 1) {
                numRelevantNodes++;
                // Positions in this list map each reduced matrix index back to its original node
                // index for labelling.
                relevantNodes.add(i);
                mask[i] = true;
            }
        }

        AdvMatrix matrix = results.getResult(reportElement.elements[0]);
        // Remove non-relevant nodes from matrix
        matrix = matrix.maskCols(mask, numRelevantNodes);
        matrix = matrix.maskRows(mask, numRelevantNodes);

        // Mask for the lower triangle without the diagonal
        boolean[][] cellMask = new boolean[numRelevantNodes][numRelevantNodes];
        for (int i = 0; i < numRelevantNodes - 1; i++) {
            for (int j = i + 1; j < numRelevantNodes; j++) {
                // Only the cells strictly below the diagonal are shown. For 3 nodes these are
                // (1,0), (2,0) and (2,1).
                cellMask[j][i] = true;
            }
        }

        return generateTable(reportElement, true, 1, 1, cellMask, matrix, model, profile);
    }

    /** {@inheritDoc} */
    @Override
    public TableCell getCell(int row, int col, AdvMatrix result, Model model, CalculationProfile profile) {
        ArrayList<GraphNode> nodes = new ArrayList<>(model.getGraphInterface().getGraph().getNodes());
        TableCell cell;
        if (row == 0) {
            // Decorative first row (labels)
            if (col == 0) {
                cell = new TableCellString("Construct");
                cell.getStyle().setAttribute("alignment", TableCellStyle.Alignment.LEFT);
            } else {
                // The table index is translated through relevantNodes, because the matrix no
                // longer lines up with the full node list.
                cell = new TableCellString((String) nodes.get(relevantNodes.get(col - numHeaderCols)).getAttribute("name"));
                cell.getStyle().setAttribute("alignment", TableCellStyle.Alignment.CENTER);
            }
        } else {
            // Data rows
            if (col == 0) {
                // Decorative first column (labels)
                cell = new TableCellString((String) nodes.get(relevantNodes.get(row - numHeaderRows)).getAttribute("name"));
            } else {
                // Data columns
                cell = new TableCellNumeric(result.get(row - numHeaderRows, col - numHeaderCols));
                cell.getStyle().setAttribute("precision", Session.getSession().getSettings().getIntegerSetting(SettingsValue.report_precision_assessment_criteria));

                double value = result.get(row - numHeaderRows, col - numHeaderCols);
                // An exact zero is shown as right-aligned "N/A" unless showEmptyField is set, and
                // such a cell gets no threshold colouring.
                if (value == 0 && !showEmptyField) {
                    cell = new TableCellString("N/A");
                    cell.getStyle().setAttribute("alignment", TableCellStyle.Alignment.RIGHT);
                } else {
                    // Red takes priority over orange. A value above both thresholds is coloured
                    // red only.
                    if (useThresholdRed && value > thresholdRed) {
                        cell.getStyle().setAttribute("color", TableCellStyle.Color.RED);
                    } else if (useThresholdOrange && value > thresholdOrange) {
                        cell.getStyle().setAttribute("color", TableCellStyle.Color.ORANGE);
                    }
                }
            }
        }

        return cell;
    }
}
