/*
 * Produces the row labels for the bootstrap inference table of inter-construct correlations. The
 * pairs come from the result's design matrix rather than the graph's, with "<->" between the two
 * node names.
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
 * correlations between two inter constructs.
 */
public class BootstrapInterConstructCorrelationsInferenceFactory extends BootstrapInferenceFactory {

    @Override
    public void setRowNames(ReportElement e, Model model, Result result) {
        ArrayList<GraphNode> nodes = model.getGraphInterface().getGraph().getNodes();
        AdvMatrix designMatrix = result.getDesignMatrix();
        int numNodes = nodes.size();
        // Each set cell counts on its own. If both (i,j) and (j,i) equal 1.0, the pair appears
        // twice, as "A <-> B" and "B <-> A".
        for (int i = 0; i < numNodes; i++) {
            for (int j = 0; j < numNodes; j++) {
                if (designMatrix.get(i, j) == 1.0) {
                    String s = nodes.get(i).toString() + " <-> " + nodes.get(j).toString();
                    rows.add(s);
                }
            }
        }
    }

}
