package de.allezo.model.graph;

import de.allezo.action.Configurable;
import de.allezo.gui.control.DrawController;
import de.allezo.gui.draw.DrawableGraphEdge;

import org.apache.log4j.Logger;

/**
 * A directed edge between two constructs. The constructor does not add the edge to the nodes;
 * the callers do.
 */
public class GraphEdge implements Configurable {

	private static final Logger log = Logger.getLogger(GraphEdge.class);

	private final GraphNode from;
	private final GraphNode to;
	/**
	 * The name is never null, because setAttribute stores "" for null, so hasName needs no null
	 * check.
	 */
	private String name = "";
	private DrawableGraphEdge drawable;

	public GraphEdge(GraphNode from, GraphNode to) {
		this.from = from;
		this.to = to;
	}

	public GraphNode getFrom() {
		return from;
	}

	public GraphNode getTo() {
		return to;
	}

	public boolean hasName() {
		return !name.isEmpty();
	}

	/**
	 * "name" gives the edge's name, "" when it has none; any other key gives null.
	 */
	@Override
	public String getAttribute(String att) {
		// A null key throws NullPointerException.
		if (att.equals("name"))
			return name;
		log.error("Unknown attribute " + att);
		return null;
	}

	@Override
	public void setAttribute(String att, Object val) {
		if (att.equals("name"))
			name = val == null ? "" : val.toString();
		else
			log.error("Unknown attribute " + att);
	}

	@Override
	public void updateConfigs(DrawController dc) {
		// Throws NullPointerException until setDrawable has been called.
		drawable.update(dc);
	}

	public DrawableGraphEdge getDrawable() {
		return drawable;
	}

	public void setDrawable(DrawableGraphEdge drawable) {
		this.drawable = drawable;
	}
}
