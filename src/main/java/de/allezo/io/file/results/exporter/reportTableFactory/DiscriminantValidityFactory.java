/*
 * Builds the report tables for discriminant validity and for inter-construct correlations, with
 * one row and one column per graph node. generateTable chooses a lower-triangle mask for the
 * requested report element and fetches the matrix of that element's single calculation element. It
 * then hands both to the inherited generateTable with one header row and one header column.
 * getCell maps table coordinates, offset by the inherited numHeaderRows and numHeaderCols, to
 * node-name labels or numeric cells. Both methods read the nodes in the graph's own order, so each
 * label lines up with its matrix index.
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
 * The factory to generate Tables to display Discriminant Validity values.
 */
public class DiscriminantValidityFactory extends ReportTableFactory {

    /** {@inheritDoc} */
    @Override
    public TableCell getCell(int row, int col, AdvMatrix result, Model model, CalculationProfile profile) {
        // The node list is copied so that labels can be looked up by index; matrix index k belongs
        // to node k.
        ArrayList<GraphNode> nodes = new ArrayList<>(model.getGraphInterface().getGraph().getNodes());

        TableCell cell;
        if (row == 0) {
            // Decorative first row (labels)
            if (col == 0) {
                cell = new TableCellString("Construct");
                cell.getStyle().setAttribute("alignment", TableCellStyle.Alignment.LEFT);
            } else {
                // With one header column, table column 3 shows the name attribute of node 2, which
                // is the node behind matrix column 2.
                cell = new TableCellString((String) nodes.get(col - numHeaderCols).getAttribute("name"));
                cell.getStyle().setAttribute("alignment", TableCellStyle.Alignment.CENTER);
            }
        } else {
            // Data rows
            if (col == 0) {
                // Decorative first column (labels)
                cell = new TableCellString((String) nodes.get(row - numHeaderRows).getAttribute("name"));
            } else {
                // Data columns
                cell = new TableCellNumeric(result.get(row - numHeaderRows, col - numHeaderCols));
                // All data cells use the precision configured for assessment criteria.
                cell.getStyle().setAttribute("precision", Session.getSession().getSettings().getIntegerSetting(SettingsValue.report_precision_assessment_criteria));

                double value = result.get(row - numHeaderRows, col - numHeaderCols);
                // A value is red when it is larger than the diagonal entry of its row node or of
                // its column node, and that node is not formative. Example: a row node with
                // diagonal 0.80, a column node with 0.90 and a value of 0.85 gives red if the row
                // node is not formative; if the row node is formative, the value is compared only
                // against 0.90 and stays black.
                if ((value > result.get(row - numHeaderRows, row - numHeaderRows)
                        && !nodes.get(row - numHeaderRows).isFormative())
                        || (value > result.get(col - numHeaderCols, col - numHeaderCols)
                        && !nodes.get(col - numHeaderCols).isFormative())) {
                    cell.getStyle().setAttribute("color", TableCellStyle.Color.RED);
                } else {
                    // Black is set explicitly, so every data cell carries a colour attribute.
                    cell.getStyle().setAttribute("color", TableCellStyle.Color.BLACK);
                }
            }
        }

        return cell;
    }

    /** {@inheritDoc} */
    @Override
    public Table generateTable(ReportElement reportElement, Result results, Model model, CalculationProfile profile, CalculationData calcData) {
        ArrayList<GraphNode> nodes = model.getGraphInterface().getGraph().getNodes();
        int numNodes = nodes.size();
        // The mask starts all false, and only the lower triangle (j <= i) is ever set, so the
        // upper triangle is never shown.
        boolean[][] mask = new boolean[numNodes][numNodes];
        switch (reportElement) {
            case DiscriminantValidity:
                // This check runs only when assertions are enabled; otherwise elements[0] is used
                // as given.
                assert reportElement.elements.length == 1 && reportElement.elements[0] == CalculationElement.DiscV;
                // DiscV
                for (int i = 0; i < numNodes; i++) {
                    // The diagonal is included here, and the next line decides per node whether it
                    // is shown.
                    for (int j = 0; j <= i; j++) {
                        // Off-diagonal values are always shown, diagonal
                        // values only for reflective nodes
                        mask[i][j] = nodes.get(i).isReflective() || i != j;
                    }

                }
                break;
            case InterConstructCorrelations:
                assert reportElement.elements.length == 1 && reportElement.elements[0] == CalculationElement.IntCC;
                // InterCC
                for (int i = 0; i < numNodes; i++) {
                    for (int j = 0; j <= i; j++) {
                        // The inter-construct correlation table shows the whole lower triangle,
                        // diagonal included, for every node type.
                        mask[i][j] = true;
                    }
                }
                break;
            default:
                // Only the two elements above have a mask rule; any other element is rejected
                // before a matrix is fetched.
                throw new IllegalArgumentException("This table factory can not generate tables for " + reportElement.toString());
        }

        // Both accepted elements carry exactly one calculation element, and its matrix is laid out
        // node by node in graph order.
        AdvMatrix matrix = results.getResult(reportElement.elements[0]);
        // Compact layout with one header row and one header column, matching numHeaderRows and
        // numHeaderCols used in getCell.
        return generateTable(reportElement, true, 1, 1, mask, matrix, model, profile);
    }

}
