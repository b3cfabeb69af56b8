/*
 * Adds a batch of nodes, edges, indicators and comments to both the model graph and the drawable
 * graph. The constructor copies the drawable lists and reads their model objects, and run updates
 * the model first and the drawables after it. Passing true to the base class makes ActionHandler
 * drop stale calculation results before run and start a new calculation after it.
 */
package de.allezo.action;

import de.allezo.core.Session;
import de.allezo.gui.control.DrawController;
import de.allezo.gui.draw.DrawableComment;
import de.allezo.gui.draw.DrawableGraphEdge;
import de.allezo.gui.draw.DrawableGraphNode;
import de.allezo.gui.draw.DrawableIndicator;
import de.allezo.gui.draw.GraphInterface;
import de.allezo.model.graph.GraphComment;
import de.allezo.model.graph.GraphEdge;
import de.allezo.model.graph.GraphIndicator;
import de.allezo.model.graph.GraphNode;

import java.util.ArrayList;

public class DrawCreateAction extends Action {

  private final ArrayList<DrawableGraphNode> drawableNodes_;
  private final ArrayList<GraphNode> nodes_;
  private final ArrayList<DrawableGraphEdge> drawableEdges_;
  private final ArrayList<GraphEdge> edges_;
  private final ArrayList<DrawableIndicator> drawableIndicators_;
  private final ArrayList<DrawableComment> drawableComments_;
  private final ArrayList<GraphComment> comments_;

  public DrawCreateAction(ArrayList<DrawableGraphNode> drawableNodeList, ArrayList<DrawableGraphEdge> drawableEdgeList,
      ArrayList<DrawableIndicator> drawableIndicatorList, ArrayList<DrawableComment> drawableCommentList) {
    super(true);
    // Copies, so later edits to the caller's lists do not change what this action adds.
    drawableNodes_ = new ArrayList<>(drawableNodeList);
    nodes_ = new ArrayList<>();
    // Model nodes are read from the drawables here, at construction, not in run.
    for (DrawableGraphNode n : drawableNodes_) {
      nodes_.add(n.getNode());
    }
    drawableEdges_ = new ArrayList<>(drawableEdgeList);
    edges_ = new ArrayList<>();
    for (DrawableGraphEdge e : drawableEdges_) {
      edges_.add(e.getEdge());
    }
    drawableIndicators_ = new ArrayList<>(drawableIndicatorList);
    drawableComments_ = new ArrayList<>(drawableCommentList);
    comments_ = new ArrayList<>();
    for (DrawableComment dc : drawableComments_) {
      comments_.add(dc.getGraphComment());
    }
  }

  @Override
  public void run(DrawController dc) {
    GraphInterface gi = dc.getGraphInterface();
    gi.getGraph().addNodes(nodes_);
    gi.getGraph().addComments(comments_);
    // Edges are not added to the graph directly; each is registered as outgoing on its source node
    // and incoming on its target node.
    for (GraphEdge e : edges_) {
      e.getFrom().addOutgoingEdge(e);
      e.getTo().addIncomingEdge(e);
    }
    for (DrawableIndicator i : drawableIndicators_) {
      ArrayList<GraphIndicator> indicatorList = new ArrayList<>();
      indicatorList.add(i.getIndicator());
      // Wraps the single indicator in a list for addIndicators and follows indicator group, then
      // drawable node, then model node to find its owner.
      i.getIndicatorGroup().getNode().getNode().addIndicators(indicatorList);
    }
    if (!drawableIndicators_.isEmpty()) {
      Session.getSession().getWindow().getIndicatorTransferHandler().updateList();
    }
    gi.getDrawableGraph().addNodes(drawableNodes_);
    gi.getDrawableGraph().addEdges(drawableEdges_);
    gi.getDrawableGraph().addIndicators(drawableIndicators_);
    gi.getDrawableGraph().addComments(drawableComments_);
  }

}
