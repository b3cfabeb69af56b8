/*
 * Represents one construct of the graph: its name, reliability, measurement model, weighting
 * scheme, optional dominant indicator, attached indicators, and lists of incoming and outgoing
 * edges. Its settings can be read and written through string keys via the Configurable methods,
 * and name changes are passed to the owning graph so names stay distinct. Each edge list changes
 * only through its own add and remove methods, so keeping the two ends of an edge in step is left
 * to the caller. Equality depends only on the name, which the graph's list lookups rely on.
 */
package de.allezo.model.graph;

import de.allezo.action.Configurable;
import de.allezo.gui.control.DrawController;
import de.allezo.gui.draw.DrawableGraphNode;
import de.allezo.model.TypeOfConstruct;
import de.allezo.model.WeightingScheme;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class GraphNode implements Configurable {

	private static final Logger log = Logger.getLogger(GraphNode.class);

	/**
	 * Owning graph. It is null until Graph.addNode sets it and again after removeNode.
	 */
	private Graph g;
	private double reliability;
	private TypeOfConstruct outerModel;
	private WeightingScheme weightingScheme;
	private GraphIndicator dominantIndicator;
	private final ArrayList<GraphEdge> outgoingEdges;
	private final ArrayList<GraphEdge> incomingEdges;
	private final ArrayList<GraphIndicator> indicators;
	private String name;

	private static final String DEFAULT_NAME = "New Construct";
	private static final TypeOfConstruct DEFAULT_MEASUREMENT_MODEL = TypeOfConstruct.LatentVariable;
	/**
	 * The default weighting scheme comes from the default measurement model, so the two always
	 * match.
	 */
	private static final WeightingScheme DEFAULT_WEIGHTINGSCHEME = DEFAULT_MEASUREMENT_MODEL.getDefaultWeightingScheme();
	private static final double DEFAULT_RELIABILITY = 1.0d;

	public static final String ATTRIBUTE_RELIABILITY = "reliability";
	public static final String ATTRIBUTE_MEASUREMENT_MODEL = "measurementModel";
	public static final String ATTRIBUTE_WEIGHTINGSCHEME = "weightingScheme";
	public static final String ATTRIBUTE_DOMINANT_INDICATOR = "dominantIndicator";
	public static final String ATTRIBUTE_NAME = "name";

	private DrawableGraphNode drawable;

	public GraphNode() {
		this(DEFAULT_NAME, DEFAULT_RELIABILITY, DEFAULT_MEASUREMENT_MODEL, DEFAULT_WEIGHTINGSCHEME, null);
	}

	public GraphNode(final String name, final Double reliability, final TypeOfConstruct outerModel, final WeightingScheme weightingScheme, final GraphIndicator dominantIndicator) {
		this.name = name;
		this.reliability = reliability;
		this.outerModel = outerModel;
		this.weightingScheme = weightingScheme;
		this.dominantIndicator = dominantIndicator;

		indicators = new ArrayList<>();
		incomingEdges = new ArrayList<>();
		outgoingEdges = new ArrayList<>();
	}

	/**
	 * Copies the scalar settings and shares the same dominant indicator object. It starts with
	 * empty indicator and edge lists and no graph or drawable.
	 */
	public GraphNode(final GraphNode draft) {
		name = draft.name;
		reliability = draft.reliability;
		outerModel = draft.outerModel;
		weightingScheme = draft.weightingScheme;
		//TODO: Create new copy or use reference ?
		dominantIndicator = draft.getDominantIndicator();

		indicators = new ArrayList<>();
		incomingEdges = new ArrayList<>();
		outgoingEdges = new ArrayList<>();
	}

	public String getName() {
		return name;
	}

	public double getReliability() {
		return reliability;
	}

	public TypeOfConstruct getOuterModel() {
		return outerModel;
	}

	public WeightingScheme getWeightingScheme() {
		return weightingScheme;
	}

	public GraphIndicator getDominantIndicator() {
		return dominantIndicator;
	}

	public boolean hasEdgetoNode(final GraphNode n) {
		for(final GraphEdge e : getOutgoingEdges()) {
			if(e.getTo().equals(n)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Derived only from the incoming-edge count, so a node with no incoming edges is exogenous.
	 */
	public boolean isEndogenetic() {
		return incomingEdges.size() >= 1;
	}

	public boolean isExogenetic() {
		return incomingEdges.size() == 0;
	}

	public boolean hasOutgoingEdges() {
		return outgoingEdges.size() > 0;
	}

	public ArrayList<GraphIndicator> getIndicators() {
		return indicators;
	}

	/**
	 * Loops over a copy of the argument, so the node's own indicator list can be passed in without
	 * a ConcurrentModificationException. Indicators that are not attached are only logged.
	 */
	public void removeIndicators(final ArrayList<GraphIndicator> indicatorList) {
		for(final GraphIndicator indicator : new ArrayList<>(indicatorList)) {
			if(indicators.contains(indicator)) {
				indicators.remove(indicator);
			} else {
				log.error("MINOR: Tried to remove an indicator that was not applied to this node");
			}
		}
	}

	/**
	 * Indicators already attached are logged and skipped, so the list never holds the same
	 * indicator twice.
	 */
	public void addIndicators(final ArrayList<GraphIndicator> indicatorList) {
		for(final GraphIndicator indicator : indicatorList) {
			if(!indicators.contains(indicator)) {
				indicators.add(indicator);
			} else {
				log.error("MINOR: Tried to add an inicator to the same node multiple times");
			}
		}
	}

	public void setDrawable(final DrawableGraphNode drawable) {
		this.drawable = drawable;
	}

	public DrawableGraphNode getDrawable() {
		return drawable;
	}

	@Override
	public void setAttribute(final String cmd, final Object value) {
		switch(cmd) {
			case ATTRIBUTE_NAME:
				final String candidateName = (String)value;
				// The graph is consulted only when the name actually changes, and the current name
				// is passed along. For example, renaming "A_1" to "A" in a graph holding "A" and
				// "A_1" gives back "A_1" rather than "A_2".
				if(g != null && (name == null || !name.equals(candidateName))){
					name = g.getValidName(candidateName, name);
				} else {
					name = candidateName;
				}
				break;
			case ATTRIBUTE_RELIABILITY:
				// Goes through String.valueOf, so either a Double or a numeric String is accepted.
				// Non-numeric text throws NumberFormatException.
				reliability = Double.parseDouble(String.valueOf(value));
				break;
			case ATTRIBUTE_WEIGHTINGSCHEME:
				weightingScheme = (WeightingScheme)value;
				break;
			case ATTRIBUTE_MEASUREMENT_MODEL:
				outerModel = (TypeOfConstruct)value;
				break;
			case ATTRIBUTE_DOMINANT_INDICATOR:
				dominantIndicator = (GraphIndicator)value;
				break;
			default:
				log.error("Tried to set invalid attribute " + cmd);
				break;
		}
	}

	@Override
	public Object getAttribute(final String cmd) {
		switch(cmd) {
			case ATTRIBUTE_NAME:
				return getName();
			case ATTRIBUTE_RELIABILITY:
				// Reliability is returned as a boxed Double.
				return getReliability();
			case ATTRIBUTE_MEASUREMENT_MODEL:
				return getOuterModel();
			case ATTRIBUTE_WEIGHTINGSCHEME:
				return getWeightingScheme();
			case ATTRIBUTE_DOMINANT_INDICATOR:
				return getDominantIndicator();
			default:
				log.error("Tried to get non existing attribute of GraphNode (" + cmd + ")!");
				return null;
		}
	}

	public void addOutgoingEdge(final GraphEdge edge) {
		outgoingEdges.add(edge);
	}

	public void addIncomingEdge(final GraphEdge edge) {
		incomingEdges.add(edge);
	}

	public void removeOutgoingEdge(final GraphEdge edge) {
		outgoingEdges.remove(edge);
	}

	public void removeIncomingEdge(final GraphEdge edge) {
		incomingEdges.remove(edge);
	}

	public ArrayList<GraphEdge> getOutgoingEdges() {
		return outgoingEdges;
	}

	public ArrayList<GraphEdge> getIncomingEdges() {
		return incomingEdges;
	}

	@Override
	public GraphNode clone() {
		return new GraphNode(this);
	}

	@Override
	public boolean equals(final Object o) {
		if(!(o instanceof GraphNode)) {
			return false;
		}
		final GraphNode n = (GraphNode)o;
		return name.equals(n.name);
	}

	@Override
	public String toString() {
		return name;
	}

	public boolean isFormative() {
		return outerModel.equals(TypeOfConstruct.EmergentVariable);
	}

	public boolean isReflective() {
		return outerModel.equals(TypeOfConstruct.LatentVariable);
	}

	public void setGraph(final Graph g) {
		this.g = g;
	}

	public void clearDominantIndicator() {
		this.dominantIndicator = null;
	}

	/**
	 * The dominant indicator counts only while it is still among the node's indicators. After that
	 * indicator is removed, this returns false even though the field is still set.
	 */
	public boolean hasDominantIndicator() {
		return (dominantIndicator != null && indicators.contains(dominantIndicator));
	}

	@Override
	public void updateConfigs(final DrawController dc) {
		drawable.update(dc);
	}


}
