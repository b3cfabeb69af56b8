/*
 * Labels the rows of the bootstrap inference table for total effects. It merges the graph's
 * direct-effect design matrix with the result's indirect-effects design matrix into one row-major
 * list of "from -> to" labels. Edge names are never used.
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
 * total effects.
 */
public class BootstrapTotalEffectsInferenceFactory extends BootstrapInferenceFactory {

    @Override
    public void setRowNames(ReportElement e, Model model, Result result) {
        ArrayList<GraphNode> nodes = model.getGraphInterface().getGraph().getNodes();
        AdvMatrix designMatrix = model.getGraphInterface().getGraph().getDesignMatrix();
        AdvMatrix indirectEffectsDesignMatrix = result.getIndirectEffectsDesignMatrix();
        int numNodes = nodes.size();
        for (int i = 0; i < numNodes; i++) {
            for (int j = 0; j < numNodes; j++) {
                // The else-if gives one row per node pair even when the pair is set in both
                // matrices. For example, (0,2) set in both gives a single "A -> C".
                if (designMatrix.get(i, j) == 1.0) {
                    String s = nodes.get(i).toString() + " -> " + nodes.get(j).toString();
                    rows.add(s);
                } else if (indirectEffectsDesignMatrix.get(i, j) == 1.0) {
                    String s = nodes.get(i).toString() + " -> " + nodes.get(j).toString();
                    rows.add(s);
                }

            }
        }
    }

}
