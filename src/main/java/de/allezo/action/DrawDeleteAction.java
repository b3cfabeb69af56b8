/*
 * Removes a batch of nodes, edges, indicators and comments from the model graph and the drawable
 * graph, undoing the create action step by step. The constructor copies the lists and reads their
 * model objects. Run removes model data first, then drawables, then clears the selection, and
 * finally hands the removed edges to the model's defined-parameter check. Passing true makes
 * ActionHandler clear results before run and recalculate after it.
 */
package de.allezo.action;

import de.allezo.core.Session;
import de.allezo.gui.control.DrawController;
import de.allezo.gui.draw.DrawableComment;
import de.allezo.gui.draw.DrawableGraphEdge;
import de.allezo.gui.draw.DrawableGraphNode;
import de.allezo.gui.draw.DrawableIndicator;
import de.allezo.gui.draw.GraphInterface;
import de.allezo.model.Model;
import de.allezo.model.graph.GraphComment;
import de.allezo.model.graph.GraphEdge;
import de.allezo.model.graph.GraphIndicator;
import de.allezo.model.graph.GraphNode;

import java.util.ArrayList;

public class DrawDeleteAction extends Action {

  private final ArrayList<DrawableGraphNode> drawableNodes_;
  private final ArrayList<GraphNode> nodes_;
  private final ArrayList<DrawableGraphEdge> drawableEdges_;
  private final ArrayList<GraphEdge> edges_;
  private final ArrayList<DrawableIndicator> drawableIndicators_;
  private final ArrayList<DrawableComment> drawableComments_;
  private final ArrayList<GraphComment> comments_;
  private final Model model_;

  public DrawDeleteAction(Model model, ArrayList<DrawableGraphNode> drawableNodeList, ArrayList<DrawableGraphEdge> drawableEdgeList,
      ArrayList<DrawableIndicator> drawableIndicatorList, ArrayList<DrawableComment> drawableCommentList) {
    super(true);
    // The model is kept only for the parameter check at the end of run.
    model_ = model;
    drawableNodes_ = new ArrayList<>(drawableNodeList);
    nodes_ = new ArrayList<>();
    for (DrawableGraphNode n : drawableNodes_) {
      nodes_.add(n.getNode());
    }
    drawableEdges_ = new ArrayList<>();
    edges_ = new ArrayList<>();
    for (DrawableGraphEdge e : drawableEdgeList) {
      drawableEdges_.add(e);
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
    gi.getGraph().removeNodes(nodes_);
    gi.getGraph().removeComments(comments_);
    // Edges live on their end nodes, so each is unlinked from its source's outgoing list and its
    // target's incoming list.
    for (GraphEdge e : edges_) {
      e.getFrom().removeOutgoingEdge(e);
      e.getTo().removeIncomingEdge(e);
    }
    for (DrawableIndicator i : drawableIndicators_) {
      ArrayList<GraphIndicator> indicatorList = new ArrayList<>();
      indicatorList.add(i.getIndicator());
      i.getIndicatorGroup().getNode().getNode().removeIndicators(indicatorList);
    }
    // The indicator transfer list is refreshed only when indicators were removed.
    if (!drawableIndicators_.isEmpty()) {
      Session.getSession().getWindow().getIndicatorTransferHandler().updateList();
    }
    gi.getDrawableGraph().removeNodes(drawableNodes_);
    gi.getDrawableGraph().removeEdges(drawableEdges_);
    gi.getDrawableGraph().removeIndicators(drawableIndicators_);
    gi.getDrawableGraph().removeComments(drawableComments_);
    // Drops the selection, which may still hold the removed drawables.
    gi.clearSelection();
    // Runs last, once the edges are unlinked from their nodes, and gets exactly that edge list.
    model_.checkAndRepairDefinedParameters(edges_);
  }

}
