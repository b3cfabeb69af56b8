/*
 * Lists the indirect effects as row labels for the bootstrap inference table. It adds one "from ->
 * to" label for each entry equal to 1.0 in the result's indirect-effects design matrix, appending
 * to the inherited rows list.
 */
package de.allezo.io.file.results.exporter.reportTableFactory.bootstrap;

import de.allezo.io.file.results.exporter.ReportElement;
import de.allezo.model.Model;
import de.allezo.model.calculator.AdvMatrix;
import de.allezo.model.calculator.Result;
import de.allezo.model.graph.GraphNode;

import java.util.ArrayList;

/**
 * Exports a table containing the inferential analysis after a bootstrap of all
 * indirect effects.
 */
public class BootstrapIndirectEffectsInferenceFactory extends BootstrapInferenceFactory {

    @Override
    public void setRowNames(ReportElement e, Model model, Result result) {
        ArrayList<GraphNode> nodes = model.getGraphInterface().getGraph().getNodes();
        AdvMatrix indirectEffectsDesignMatrix = result.getIndirectEffectsDesignMatrix();
        int numNodes = nodes.size();
        // The matrix is scanned row-major, so the labels follow that order. Edge names are not
        // looked up here.
        for (int i = 0; i < numNodes; i++) {
            for (int j = 0; j < numNodes; j++) {
                if (indirectEffectsDesignMatrix.get(i, j) == 1.0) {
                    String s = nodes.get(i).toString() + " -> " + nodes.get(j).toString();
                    rows.add(s);
                }
            }
        }
    }

}
