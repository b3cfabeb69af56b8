package de.allezo.model.graph;

import de.allezo.gui.draw.DrawableComment;

/**
 * A comment of the model; the drawable links back to it, so it finds the object the graph holds.
 */
public class GraphComment {

	private final DrawableComment drawable;

	public GraphComment(DrawableComment drawable) {
		this.drawable = drawable;
		// A null drawable throws NullPointerException here. The back link is set only at
		// construction.
		drawable.setGraphComment(this);
	}

	public DrawableComment getDrawable() {
		return drawable;
	}
}
