/*
 * Builds the row labels for the bootstrap inference table of direct effects, one per path in the
 * graph's design matrix. BootstrapInferenceFactory.getCell pairs each label with the matching row
 * of the result matrix. Labels are appended to the inherited rows list, which generateTable
 * empties first.
 */
package de.allezo.io.file.results.exporter.reportTableFactory.bootstrap;

import de.allezo.io.file.results.exporter.ReportElement;
import de.allezo.model.Model;
import de.allezo.model.calculator.AdvMatrix;
import de.allezo.model.calculator.Result;
import de.allezo.model.graph.GraphEdge;
import de.allezo.model.graph.GraphNode;

import java.util.ArrayList;

/**
 * Exports a table containing the inferential analysis after a bootstrap of all
 * direct effects.
 */
public class BootstrapDirectEffectsInferenceFactory extends BootstrapInferenceFactory {

    @Override
    public void setRowNames(ReportElement e, Model model, Result result) {
        ArrayList<GraphNode> nodes = model.getGraphInterface().getGraph().getNodes();
        AdvMatrix designMatrix = model.getGraphInterface().getGraph().getDesignMatrix();
        int numNodes = nodes.size();
        // The scan is row-major: with nodes A, B and C and only entries (0,1) and (1,2) set to
        // 1.0, the rows become "A -> B" then "B -> C".
        for (int i = 0; i < numNodes; i++) {
            for (int j = 0; j < numNodes; j++) {
                if (designMatrix.get(i, j) == 1.0) {
                    String s = nodes.get(i).toString() + " -> " + nodes.get(j).toString();

                    // A named edge from node i to node j replaces the default label. The loop does
                    // not stop at the first match, so the last named edge wins.
                    for (GraphEdge edge : nodes.get(i).getOutgoingEdges()) {
                        if (edge.getTo().equals(nodes.get(j))) {
                            if (edge.hasName()) {
                                s = String.valueOf(edge.getAttribute("name"));
                            }
                        }
                    }

                    rows.add(s);
                }
            }
        }
    }

}
