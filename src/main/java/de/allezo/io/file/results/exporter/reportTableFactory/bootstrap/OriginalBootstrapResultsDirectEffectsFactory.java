/*
 * Exports the raw bootstrap samples for direct effects as a table. Its header row names each
 * direct effect, and its first column numbers the samples. generateTable first rebuilds the column
 * labels, then hands the sample matrix to the inherited table builder. That builder's getCell
 * reads cols.get(col - 1) for the header, so the label order must match the column order of the
 * sample matrix.
 */
package de.allezo.io.file.results.exporter.reportTableFactory.bootstrap;

import de.allezo.io.file.results.exporter.ReportElement;
import de.allezo.io.file.results.exporter.Table;
import de.allezo.model.CalculationData;
import de.allezo.model.Model;
import de.allezo.model.calculator.AdvMatrix;
import de.allezo.model.calculator.CalculationProfile;
import de.allezo.model.calculator.Result;
import de.allezo.model.graph.GraphEdge;
import de.allezo.model.graph.GraphNode;

import java.util.ArrayList;

/**
 * Exports all original bootstrap samples for the direct effects coefficients
 */
public class OriginalBootstrapResultsDirectEffectsFactory extends OriginalBootstrapResultsFactory {

    @Override
    public void setColNames(ReportElement e, Model model, Result result) {

        ArrayList<GraphNode> nodes = model.getGraphInterface().getGraph().getNodes();
        AdvMatrix designMatrix = model.getGraphInterface().getGraph().getDesignMatrix();
        int numNodes = nodes.size();

        // The labels follow a row-major scan of the graph's design matrix, in the same order and
        // with the same naming as the direct-effects inference rows. A named edge from i to j
        // overrides the default label.
        for (int i = 0; i < numNodes; i++) {
            for (int j = 0; j < numNodes; j++) {
                if (designMatrix.get(i, j) == 1.0) {
                    String s = nodes.get(i).toString() + " -> " + nodes.get(j).toString();

                    for (GraphEdge edge : nodes.get(i).getOutgoingEdges()) {
                        if (edge.getTo().equals(nodes.get(j))) {
                            if (edge.hasName()) {
                                s = String.valueOf(edge.getAttribute("name"));
                            }
                        }
                    }

                    cols.add(s);
                }
            }
        }

    }

    @Override
    public Table generateTable(ReportElement e, Result results, Model model, CalculationProfile profile, CalculationData d) {
        // The list is reset so that a repeated export does not append to labels left from an
        // earlier call.
        cols = new ArrayList<>();
        setColNames(e, model, results);

        // One header row and one header column are used, and the sample matrix is passed
        // unchanged.
        return generateTable(e, true, 1, 1, null, results.getResult(e.elements[0]), model, profile);
    }

}
