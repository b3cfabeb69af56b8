/*
 * Keeps the model's constructs as an ordered list of GraphNode objects, along with a separate list
 * of comments. Nodes are joined by GraphEdge objects, which each node stores itself, so queries
 * about edges walk every node's outgoing list. Adding a node attaches it to this graph and passes
 * its name through getValidName, so names stay distinct. The list order is the index order used by
 * getNodeIndex and getDesignMatrix. It also answers structural questions: whether the model is
 * valid, which nodes are exogenous or endogenous, whether a path exists between two nodes, and
 * whether a CFA/CCA is possible.
 */
package de.allezo.model.graph;

import de.allezo.model.CalculationData;
import de.allezo.model.Data;
import de.allezo.model.TypeOfConstruct;
import de.allezo.model.WeightingScheme;
import de.allezo.model.calculator.AdvMatrix;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class Graph {

	private static final Logger log = Logger.getLogger(Graph.class);

	private final ArrayList<GraphNode> nodes;
	private final ArrayList<GraphComment> comments;

	public Graph() {
		nodes = new ArrayList<>();
		comments = new ArrayList<>();
	}

	/**
	 * Valid means at least one node, and every node has at least one indicator.
	 */
	public boolean isValid() {
		// TODO: More informative errors
		if(nodes.size() == 0) {
			return false;
		}
		for(GraphNode n : nodes) {
			if(n.getIndicators().size() == 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Builds one debug log entry listing each node's name, its indicator names and the nodes its
	 * edges lead to.
	 */
	public void printGraph() {
		StringBuilder sb = new StringBuilder();
		for(GraphNode n : nodes) {
			sb.append(n.getAttribute("name") + "\n");
			String indicators = "";
			for(GraphIndicator i : n.getIndicators()) {
				indicators += i.getName() + " ";
			}
			sb.append(indicators + "\n");
			for(GraphEdge edge : n.getOutgoingEdges()) {
				sb.append("\t to " + edge.getTo().getAttribute("name") + "\n");
			}
		}
		log.debug(sb.toString());
	}

	/**
	 * Passing null as the original name means any clash gets a numbered name. The graph is set
	 * before the name so that setAttribute also routes the name through this graph. The node is
	 * not yet in the list, so it cannot clash with itself.
	 */
	public void addNode(final GraphNode node) {
		String validName = getValidName(node.getName(), null);
		node.setGraph(this);
		node.setAttribute("name", validName);
		nodes.add(node);
	}

	public void addNodes(final ArrayList<? extends GraphNode> nodes) {
		for(final GraphNode n : nodes) {
			addNode(n);
		}
	}

	public void removeNodes(final ArrayList<? extends GraphNode> nodes) {
		final Iterator<? extends GraphNode> i = nodes.iterator();
		while (i.hasNext()) {
			removeNode(i.next());
		}
	}

	/**
	 * The node's graph link is cleared, and removal goes through GraphNode.equals, which matches
	 * by name.
	 */
	public void removeNode(final GraphNode n) {
		n.setGraph(null);
		nodes.remove(n);
	}

	/**
	 * Returns the internal list itself, so changes made by a caller change the graph.
	 */
	public ArrayList<GraphNode> getNodes() {
		return nodes;
	}

	/**
	 *
	 * @return a new list of all endogen nodes (in-degree != 0)
	 */
	public ArrayList<GraphNode> getEndogenNodes(){
		final ArrayList<GraphNode> endNodes = new ArrayList();
		for(final GraphNode n : nodes) {
			if(!n.getIncomingEdges().isEmpty()) {
				endNodes.add(n);
			}
		}
		return endNodes;
	}

	/**
	 *
	 * @return a new list of all exogen nodes (in-degree == 0)
	 */
	public ArrayList<GraphNode> getExogenNodes(){
		final ArrayList<GraphNode> exoNodes = new ArrayList();
		for(final GraphNode n : nodes) {
			if(n.getIncomingEdges().isEmpty()) {
				exoNodes.add(n);
			}
		}
		return exoNodes;
	}

	/**
	 * Selects the nodes whose weighting scheme is ModeAC.
	 */
	public ArrayList<GraphNode> getConsistentNodes(){
		final ArrayList<GraphNode> consistentNodes = new ArrayList();
		for(final GraphNode n : nodes) {
			if(n.getWeightingScheme() == WeightingScheme.ModeAC) {
				consistentNodes.add(n);
			}
		}
		return consistentNodes;
	}

	public ArrayList<GraphNode> getLatentNodes(){
		final ArrayList<GraphNode> latentNodes = new ArrayList();
		for(final GraphNode n : nodes) {
			if(n.getOuterModel().equals(TypeOfConstruct.LatentVariable)) {
				latentNodes.add(n);
			}
		}
		return latentNodes;
	}

	public ArrayList<GraphNode> getEmergentNodes(){
		final ArrayList<GraphNode> emergentNodes = new ArrayList();
		for(final GraphNode n : nodes) {
			if(n.getOuterModel().equals(TypeOfConstruct.EmergentVariable)) {
				emergentNodes.add(n);
			}
		}
		return emergentNodes;
	}

	/**
	 * Skips any comment already present by equals, so the same comment is never added twice.
	 */
	public void addComments(final ArrayList<GraphComment> graphComments) {
		for(final GraphComment gc : graphComments) {
			if(!comments.contains(gc)) {
				comments.add(gc);
			}
		}
	}

	public void removeComments(final ArrayList<GraphComment> graphComments) {
		for(final GraphComment gc : graphComments) {
			if(comments.contains(gc)) {
				log.debug("Delete Comment!");
				comments.remove(gc);
			}
		}
	}

	public ArrayList<GraphComment> getComments(){
		return comments;
	}

	/**
	 * Names come back in node-list order.
	 */
	public ArrayList<String> getNodeNames() {
		final ArrayList<String> names = new ArrayList<>();
		for(final GraphNode node : getNodes()) {
			names.add(node.getName());
		}
		return names;
	}

	public int getNodeIndex(final GraphNode node) {
		return nodes.indexOf(node);
	}

	/**
	 * Matches names ignoring case, unlike containsName, and returns null when no node matches.
	 */
	public GraphNode getNodeWithName(final String name) {
		for(final GraphNode n : nodes) {
			if(n.getName().equalsIgnoreCase(name)) {
				return n;
			}
		}
		return null;
	}

	/**
	 * Returns whether a GraphNode with the specified name already exists in this graph.
	 * @param name
	 */
	public boolean containsName(final String name) {
		for(final GraphNode n : nodes) {
			if(n.getAttribute("name").equals(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * When the name is taken, a trailing "_<integer>" is stripped before renumbering. For example,
	 * with "A" and "A_1" present, the candidate "A_1" becomes "A", then "A_1" is tried and is
	 * taken, so the result is "A_2". A last part that is not an integer is kept, so "A_b" becomes
	 * "A_b_1".
	 */
	public String getValidName(String candidateName, final String originalName) {
		if(containsName(candidateName)) {
			//Strip an existing numeric suffix
			final String[] components = candidateName.split("_");
			if(components.length >= 2) {
				//Last part must be an integer to be recognized as a suffix
				try {
					Integer.valueOf(components[components.length-1]);
					final StringBuilder sb = new StringBuilder();
					for(int i = 0; i < components.length-1; i++) {
						sb.append(components[i]);
						if(i < components.length-2) {
							sb.append("_");
						}
					}
					candidateName = sb.toString();
				} catch(final NumberFormatException e) {
					//No suffix, simply append it
				}
			}
			return getValidName(candidateName, 1, originalName);
		} else {
			return candidateName;
		}
	}

	/**
	 * Tries candidate_index, starting from the index passed in, and recurses upward until a name
	 * is free. If the numbered name equals originalName, that name is returned, so a renamed node
	 * can keep its own name.
	 */
	private String getValidName(final String candidateName, int index, final String originalName) {
		final String composedName = candidateName + "_" + String.valueOf(index);
		if(containsName(composedName)) {
			if(originalName != null && composedName.equals(originalName)) {
				return originalName;
			}
			index++;
			return getValidName(candidateName, index, originalName);
		} else {
			return composedName;
		}
	}

	/**
	 * Returns true if fromNode can be reached from toNode by following outgoing edges, or if they
	 * are the same node. Adding an edge fromNode→toNode would then close a cycle.
	 */
	public boolean isCyclic(final GraphNode fromNode, final GraphNode toNode) {
		if(fromNode.equals(toNode)) {
			return true;
		}
		for(final GraphEdge e : toNode.getOutgoingEdges()) {
			final GraphNode target = e.getTo();
			if(isCyclic(fromNode, target)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds an n×n matrix in which entry (i, j) is 1.0 when node i has an edge to node j, and 0.0
	 * otherwise. Rows and columns follow the node-list order, so a model A→B stored as [A, B]
	 * gives m(0,1) = 1.
	 */
	public AdvMatrix getDesignMatrix() {
		final int numNodes = nodes.size();
		final AdvMatrix m = new AdvMatrix(numNodes, numNodes);
		m.set(0.0);
		for(int i = 0; i < numNodes; i++) {
			final GraphNode n = nodes.get(i);
			for(final GraphEdge e : n.getOutgoingEdges()) {
				final int j = nodes.indexOf(e.getTo());
				m.set(i, j, 1.0);
			}
		}
		return m;
	}

	/**
	 * A null Data gives an empty list. Otherwise the work is passed to the CalculationData
	 * overload.
	 */
	public ArrayList<GraphIndicator> getUsedIndicators(final Data data) {
		final ArrayList<GraphIndicator> indicators = new ArrayList<>();
		if(data == null) {
			return indicators;
		} else {
			return this.getUsedIndicators(data.getCalculationData());
		}
	}

	/**
	 * Keeps the data's indicators that are attached to at least one node, in the data's own order,
	 * each only once.
	 */
	public ArrayList<GraphIndicator> getUsedIndicators(final CalculationData data) {
		final ArrayList<GraphIndicator> indicators = new ArrayList<>();
		if(data == null) {
			return indicators;
		}
		for(final GraphIndicator i : data.getIndicators()) {
			for(final GraphNode n : nodes) {
				if(!indicators.contains(i) && n.getIndicators().contains(i)) {
					indicators.add(i);
				}
			}
		}
		return indicators;
	}

	public ArrayList<GraphEdge> getListofEdges() {
		final ArrayList<GraphEdge> edges = new ArrayList<>();
		for(final GraphNode n : nodes) {
			for(final GraphEdge e : n.getOutgoingEdges()) {
				edges.add(e);
			}
		}
		return edges;
	}

	/**
	 * Needs at least two nodes, each with at least one indicator, and no indicator may be attached
	 * to more than one node. The first repeated indicator returns false.
	 */
	public boolean isCCA_CFAPossible() {
		final ArrayList<GraphIndicator> usedIndicators = new ArrayList<>(); //No indicator shall be used twice for a CFA/CCA
		if(nodes.size() < 2) {
			return false;
		} else {
			for(final GraphNode node : nodes) {
				if(node.getIndicators().size() == 0) {
					return false;
				} else {
					for(final GraphIndicator indicator : node.getIndicators()) {
						if(usedIndicators.contains(indicator)) {
							return false;
						} else {
							usedIndicators.add(indicator);
						}
					}
				}
			}
			return true;
		}
	}
}
