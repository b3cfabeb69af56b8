package de.allezo.gui.draw;

import de.allezo.gui.control.Selectable;
import de.allezo.model.graph.Graph;
import de.allezo.model.graph.GraphComment;
import de.allezo.model.graph.GraphEdge;
import de.allezo.model.graph.GraphNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import javax.swing.SwingUtilities;

/**
 * Holds a model's graph, its drawing and the current selection. Observers (the property panel)
 * receive the selection as an ArrayList&lt;Selectable&gt; on the event dispatch thread.
 */
public class GraphInterface extends Observable {

	/**
	 * Length of the arrow heads in units of the line's stroke width; line ends are pulled back by
	 * this much so that the tip touches the outline.
	 */
	public static final int ARROW_MARKER_SIZE = 8;

	private final Graph graph;
	private final DrawableGraph drawableGraph;
	private final ArrayList<Selectable> selection = new ArrayList<>();

	/**
	 * Puts the drawables of the graph's nodes, indicators, edges and comments into the drawable
	 * graph (the importer builds them without adding them).
	 */
	public GraphInterface(Graph graph, DrawableGraph drawableGraph) {
		this.graph = graph;
		this.drawableGraph = drawableGraph;

		ArrayList<DrawableGraphNode> nodes = new ArrayList<>();
		ArrayList<DrawableIndicator> indicators = new ArrayList<>();
		ArrayList<DrawableGraphEdge> edges = new ArrayList<>();
		ArrayList<DrawableComment> comments = new ArrayList<>();
		// Edges are collected only from outgoing lists, so each edge is taken once, from its
		// source node.
		for (GraphNode n : graph.getNodes()) {
			nodes.add(n.getDrawable());
			indicators.addAll(n.getDrawable().getIndicatorGroup().getIndicators());
			for (GraphEdge e : n.getOutgoingEdges()) {
				edges.add(e.getDrawable());
			}
		}
		for (GraphComment c : graph.getComments()) {
			comments.add(c.getDrawable());
		}
		drawableGraph.addComments(comments);
		drawableGraph.addNodes(nodes);
		drawableGraph.addIndicators(indicators);
		drawableGraph.addEdges(edges);
	}

	public Graph getGraph() {
		return graph;
	}

	public DrawableGraph getDrawableGraph() {
		return drawableGraph;
	}

	/**
	 * @return a copy of the selection
	 */
	public synchronized ArrayList<Selectable> getSelection() {
		// Callers get a copy, so they can iterate while the selection changes.
		return new ArrayList<>(selection);
	}

	/**
	 * Selects s; unless additive, everything else is deselected first.
	 */
	public void select(Selectable s, boolean additive) {
		ArrayList<Selectable> list = new ArrayList<>();
		list.add(s);
		select(list, additive);
	}

	/**
	 * Selects every object of the list; unless additive, everything else is deselected first.
	 */
	public void select(List<? extends Selectable> items, boolean additive) {
		final ArrayList<Selectable> deselected = new ArrayList<>();
		final ArrayList<Selectable> selected = new ArrayList<>();
		// When not additive, only objects missing from items are deselected. Items that are
		// already selected stay and are not redrawn.
		synchronized (this) {
			if (!additive) {
				deselected.addAll(selection);
				deselected.removeAll(items);
				selection.removeAll(deselected);
			}
			for (Selectable s : items) {
				// Duplicates in items and objects already selected are skipped, so only real
				// changes are redrawn.
				if (!selection.contains(s)) {
					selection.add(s);
					selected.add(s);
				}
			}
		}
		// Called outside the lock, so DOM updates and observers never run while this monitor is
		// held.
		applySelection(deselected, selected);
	}

	public void deselect(Selectable s) {
		ArrayList<Selectable> deselected = new ArrayList<>();
		synchronized (this) {
			if (selection.remove(s)) {
				deselected.add(s);
			}
		}
		applySelection(deselected, new ArrayList<Selectable>());
	}

	public void clearSelection() {
		ArrayList<Selectable> deselected;
		synchronized (this) {
			deselected = new ArrayList<>(selection);
			selection.clear();
		}
		applySelection(deselected, new ArrayList<Selectable>());
	}

	/**
	 * Redraws the objects whose selection changed (on the DOM update thread) and tells the
	 * observers.
	 */
	private void applySelection(final ArrayList<Selectable> deselected, final ArrayList<Selectable> selected) {
		// The DOM update is skipped when nothing changed, but observers are still told.
		if (!deselected.isEmpty() || !selected.isEmpty()) {
			drawableGraph.runDOMUpdate(new Runnable() {
				@Override
				public void run() {
					for (Selectable s : deselected) {
						s.setSelected(false);
					}
					for (Selectable s : selected) {
						s.setSelected(true);
					}
				}
			});
		}
		notifyObservers();
	}

	/**
	 * Called when properties of the drawn objects changed; marks this observable as changed.
	 */
	public void propertiesChanged() {
		setChanged();
	}

	/**
	 * Passes a copy of the selection to the observers, on the event dispatch thread.
	 */
	@Override
	public void notifyObservers() {
		// The snapshot is taken on the calling thread, so a later delivery still reports the
		// selection as of this call.
		final ArrayList<Selectable> current = getSelection();
		Runnable notify = new Runnable() {
			@Override
			public void run() {
				// Set here because Observable only notifies after setChanged. Every call therefore
				// reaches the observers.
				setChanged();
				GraphInterface.super.notifyObservers(current);
			}
		};
		// On the event dispatch thread, observers are told before this method returns.
		if (SwingUtilities.isEventDispatchThread()) {
			notify.run();
		} else {
			SwingUtilities.invokeLater(notify);
		}
	}
}
