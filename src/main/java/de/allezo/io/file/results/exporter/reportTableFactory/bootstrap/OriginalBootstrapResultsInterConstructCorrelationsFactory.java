package de.allezo.io.file.results.exporter.reportTableFactory.bootstrap;

import de.allezo.io.file.results.exporter.ReportElement;
import de.allezo.io.file.results.exporter.Table;
import de.allezo.model.CalculationData;
import de.allezo.model.Model;
import de.allezo.model.calculator.AdvMatrix;
import de.allezo.model.calculator.CalculationProfile;
import de.allezo.model.calculator.Result;
import de.allezo.model.graph.GraphNode;

import java.util.ArrayList;

/**
 * Exports all original bootstrap samples for the correlations between all
 * inter-constructs
 */
public class OriginalBootstrapResultsInterConstructCorrelationsFactory extends OriginalBootstrapResultsFactory {

    @Override
    public void setColNames(ReportElement e, Model model, Result result) {
        ArrayList<GraphNode> nodes = model.getGraphInterface().getGraph().getNodes();
        AdvMatrix designMatrix = result.getDesignMatrix();
        int numNodes = nodes.size();

        // Column names follow the result's design matrix in row-major order, and the result is
        // transposed so that each sample becomes one row.
        for (int i = 0; i < numNodes; i++) {
            for (int j = 0; j < numNodes; j++) {
                if (designMatrix.get(i, j) == 1.0) {
                    String s = nodes.get(i).toString() + " <-> " + nodes.get(j).toString();
                    cols.add(s);
                }
            }
        }
    }

    @Override
    public Table generateTable(ReportElement e, Result results, Model model, CalculationProfile profile, CalculationData d) {
        // The column list is reset so repeated exports do not accumulate names.
        cols = new ArrayList<>();
        setColNames(e, model, results);

        AdvMatrix result = results.getResult(e.elements[0]).transpose();

        return generateTable(e, true, 1, 1, null, result, model, profile);
    }

}
