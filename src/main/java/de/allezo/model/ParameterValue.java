/*
 * Wraps a graph edge as a VALUE parameter, named by the edge's "name" attribute when it has one
 * and otherwise by its endpoints; equality and hashing depend only on the edge.
 */
package de.allezo.model;

import de.allezo.model.graph.GraphEdge;

public class ParameterValue extends Parameter {

    private final GraphEdge edge_;

    public ParameterValue(final GraphEdge edge) {
	super(Parameter.Type.VALUE);
	edge_ = edge;
    }

    @Override
    public String getName() {
	if (edge_.hasName()) {
	    return edge_.<String> getAttribute("name");
	}
	// Without a name, the text joins getFrom() as it is and the target node's getName() with an
	// arrow between them.
	return edge_.getFrom() + " -> " + edge_.getTo().getName();
    }

    public GraphEdge getEdge() {
	return edge_;
    }

    @Override
    public String toString() {
	return this.getName();
    }

    /**
     * Equality and hashCode follow the edge only.
     */
    @Override
    public boolean equals(Object other) {
	if (!(other instanceof ParameterValue)) {
	    return false;
	}
	return this.edge_.equals(((ParameterValue) other).getEdge());
    }

    @Override
    public int hashCode() {
	return edge_.hashCode();
    }

    @Override
    public void ParameterDeleted(Parameter parameter) {
    }

}
