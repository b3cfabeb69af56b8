package de.allezo.gui.draw;

import org.w3c.dom.svg.SVGDocument;

/**
 * An edge drawn with arrow heads at both ends (a correlation in CCA/CFA models); the model edge
 * stays directed from the first to the second node.
 */
public class DrawableGraphEdgeBothSides extends DrawableGraphEdge {

	public DrawableGraphEdgeBothSides(SVGDocument doc, DrawableGraphNode from, DrawableGraphNode to) {
		super(doc, from, to);
	}

	@Override
	protected boolean arrowAtStart() {
		// Constant, because DrawableGraphEdge calls this from its constructor before this class is
		// initialized.
		return true;
	}
}
