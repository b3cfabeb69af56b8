package de.allezo.gui.draw;

import de.allezo.core.Session;

import java.awt.Rectangle;
import java.util.ArrayList;

import javax.swing.SwingUtilities;

import org.apache.batik.anim.dom.SVGDOMImplementation;
import org.apache.batik.util.RunnableQueue;
import org.apache.batik.util.SVGConstants;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.svg.SVGDocument;

/**
 * The SVG document of a model and the drawables shown in it. The document holds the arrow
 * markers and, from bottom to top, the layers grid, comments, edges, nodes and overlay (rubber
 * band and arrow preview).
 * <p>
 * Once a canvas shows the document, every DOM change must run on the canvas' update queue; see
 * {@link #runDOMUpdate(Runnable)}.
 */
public class DrawableGraph {
	private static final Logger log = Logger.getLogger(DrawableGraph.class);

	/** id of the grid layer, which also holds the white background */
	public static final String ID_GRID_LAYER = "gridLayer";
	/** id of the overlay layer */
	public static final String ID_OVERLAY_LAYER = "overlayLayer";
	/** the attribute that names the kind of a shape ("construct", "indicator", "edge", ...) for exports */
	public static final String TYPE_ATTRIBUTE = Session.PROGRAM_NAME.toLowerCase() + "_type";

	private final SVGDocument doc;
	private final DrawableGrid grid;
	private final Element commentLayer, edgeLayer, nodeLayer, overlayLayer;

	private final ArrayList<DrawableGraphNode> nodes = new ArrayList<>();
	private final ArrayList<DrawableGraphEdge> edges = new ArrayList<>();
	private final ArrayList<DrawableComment> comments = new ArrayList<>();

	/**
	 * Volatile because the canvas sets it while other threads read it in runDOMUpdate.
	 */
	private volatile RunnableQueue updateQueue;

	public DrawableGraph() {
		doc = (SVGDocument) SVGDOMImplementation.getDOMImplementation().createDocument(SVGConstants.SVG_NAMESPACE_URI, SVGConstants.SVG_SVG_TAG, null);
		Element root = doc.getDocumentElement();
		// GraphPanel's size is read once, so every document keeps the size it was created with.
		root.setAttribute("width", String.valueOf(GraphPanel.width));
		root.setAttribute("height", String.valueOf(GraphPanel.height));

		int s = GraphInterface.ARROW_MARKER_SIZE;
		Element defs = createElement(SVGConstants.SVG_DEFS_TAG);
		// pf1 points forward at a line's end, pf2 backward at its start; both tips lie s stroke
		// widths beyond the line's end point.
		defs.appendChild(createMarker("pf1", 0, "M0,0 L" + s + "," + s / 2.0 + " L0," + s + " z"));
		defs.appendChild(createMarker("pf2", s, "M" + s + ",0 L0," + s / 2.0 + " L" + s + "," + s + " z"));
		root.appendChild(defs);

		// Layers are drawn in the order they are appended, so each later layer covers the earlier
		// ones.
		Element gridLayer = createElement(SVGConstants.SVG_G_TAG);
		gridLayer.setAttribute("id", ID_GRID_LAYER);
		Element background = createElement(SVGConstants.SVG_RECT_TAG);
		background.setAttribute("width", String.valueOf(GraphPanel.width));
		background.setAttribute("height", String.valueOf(GraphPanel.height));
		background.setAttribute("fill", "#FFFFFF");
		gridLayer.appendChild(background);
		grid = new DrawableGrid(doc, GraphPanel.width, GraphPanel.height);
		gridLayer.appendChild(grid.getElement());
		root.appendChild(gridLayer);

		commentLayer = createElement(SVGConstants.SVG_G_TAG);
		root.appendChild(commentLayer);
		edgeLayer = createElement(SVGConstants.SVG_G_TAG);
		root.appendChild(edgeLayer);
		nodeLayer = createElement(SVGConstants.SVG_G_TAG);
		root.appendChild(nodeLayer);
		overlayLayer = createElement(SVGConstants.SVG_G_TAG);
		overlayLayer.setAttribute("id", ID_OVERLAY_LAYER);
		root.appendChild(overlayLayer);
	}

	private Element createElement(String tag) {
		return doc.createElementNS(SVGConstants.SVG_NAMESPACE_URI, tag);
	}

	private Element createMarker(String id, int refX, String path) {
		int s = GraphInterface.ARROW_MARKER_SIZE;
		Element marker = createElement(SVGConstants.SVG_MARKER_TAG);
		marker.setAttribute("id", id);
		// With strokeWidth units the arrowheads grow with the line's width. refY at s / 2 centres
		// them on the line.
		marker.setAttribute("markerUnits", "strokeWidth");
		marker.setAttribute("orient", "auto");
		marker.setAttribute("markerWidth", String.valueOf(s));
		marker.setAttribute("markerHeight", String.valueOf(s));
		marker.setAttribute("refX", String.valueOf(refX));
		marker.setAttribute("refY", String.valueOf(s / 2.0));
		Element p = createElement(SVGConstants.SVG_PATH_TAG);
		p.setAttribute("d", path);
		marker.appendChild(p);
		return marker;
	}

	public SVGDocument getDocument() {
		return doc;
	}

	public DrawableGrid getGrid() {
		return grid;
	}

	/**
	 * The layer for temporary drawings such as the rubber band; it is left out of exports.
	 */
	public Element getOverlayLayer() {
		return overlayLayer;
	}

	/**
	 * Sets the update queue of the canvas showing this document, or null when none does.
	 */
	public void setUpdateQueue(RunnableQueue queue) {
		this.updateQueue = queue;
	}

	/**
	 * Runs r where DOM changes are allowed: directly when no canvas shows the document, one
	 * thread at a time, or when already on its update thread; otherwise on the update queue,
	 * waiting for it except on the event dispatch thread (the queue itself waits for that thread
	 * while repainting).
	 */
	public void runDOMUpdate(Runnable r) {
		// Read once, so the null check and the calls below see the same queue even if it is
		// replaced meanwhile.
		RunnableQueue queue = updateQueue;
		if (queue == null) {
			// Uses the same lock as the node, edge and comment lists.
			synchronized (this) {
				r.run();
			}
		} else if (Thread.currentThread() == queue.getThread()) {
			// Already on the update thread, waiting on its own queue would never return, so r runs
			// directly.
			r.run();
		} else if (SwingUtilities.isEventDispatchThread()) {
			// Returns before r has run; the caller cannot rely on the change being made yet.
			queue.invokeLater(r);
		} else {
			try {
				queue.invokeAndWait(r);
			} catch (InterruptedException e) {
				log.error("Interrupted while waiting for a DOM update", e);
				// The interrupt flag is set again for the caller; r may not have run.
				Thread.currentThread().interrupt();
			}
		}
	}

	public synchronized ArrayList<DrawableGraphNode> getNodes() {
		// A copy, so callers can iterate while other threads add or remove nodes.
		return new ArrayList<>(nodes);
	}

	public synchronized ArrayList<DrawableGraphEdge> getEdges() {
		return new ArrayList<>(edges);
	}

	public synchronized ArrayList<DrawableComment> getComments() {
		return new ArrayList<>(comments);
	}

	/**
	 * @return the area covered by the nodes (with their shown indicators), edges and comments;
	 *         empty when there are none
	 */
	public Rectangle getBoundingBox() {
		Rectangle box = null;
		ArrayList<Rectangle> boxes = new ArrayList<>();
		for (DrawableGraphNode n : getNodes()) {
			// true includes the node's shown indicators in its box.
			boxes.add(n.getBoundingBox(true));
		}
		for (DrawableGraphEdge e : getEdges()) {
			boxes.add(e.getBoundingBox());
		}
		for (DrawableComment c : getComments()) {
			boxes.add(c.getBoundingBox());
		}
		for (Rectangle r : boxes) {
			if (box == null) {
				box = new Rectangle(r);
			} else {
				// Rectangle.add grows box to the union of both.
				box.add(r);
			}
		}
		// With nothing drawn the result is an empty rectangle at (0, 0).
		return box == null ? new Rectangle() : box;
	}

	/**
	 * Adds the nodes not yet in the drawing; each is redrawn, since adding it to the graph may have
	 * renamed it.
	 */
	public void addNodes(ArrayList<DrawableGraphNode> toAdd) {
		// The list changes at once under the lock; the DOM may change later, so the two can
		// briefly differ.
		final ArrayList<DrawableGraphNode> added = addNew(nodes, toAdd);
		runDOMUpdate(new Runnable() {
			@Override
			public void run() {
				for (DrawableGraphNode n : added) {
					nodeLayer.appendChild(n.getElement());
					n.invalidate();
				}
			}
		});
	}

	/**
	 * Adds to the list the objects it does not hold yet and returns them.
	 */
	private synchronized <T> ArrayList<T> addNew(ArrayList<T> list, ArrayList<T> toAdd) {
		ArrayList<T> added = new ArrayList<>();
		for (T t : toAdd) {
			// contains is checked after earlier additions, so a duplicate within toAdd is added
			// once.
			if (!list.contains(t)) {
				list.add(t);
				added.add(t);
			}
		}
		return added;
	}

	public void removeNodes(ArrayList<DrawableGraphNode> toRemove) {
		synchronized (this) {
			// The list changes under the lock; the elements are detached later on the DOM update
			// path.
			nodes.removeAll(toRemove);
		}
		removeElements(toRemove);
	}

	public void addEdges(ArrayList<DrawableGraphEdge> toAdd) {
		final ArrayList<DrawableGraphEdge> added = addNew(edges, toAdd);
		runDOMUpdate(new Runnable() {
			@Override
			public void run() {
				for (DrawableGraphEdge e : added) {
					edgeLayer.appendChild(e.getElement());
					// Edges get their positions recomputed rather than a full invalidate().
					e.invalidatePositions();
				}
			}
		});
	}

	public void removeEdges(ArrayList<DrawableGraphEdge> toRemove) {
		synchronized (this) {
			edges.removeAll(toRemove);
		}
		removeElements(toRemove);
	}

	/**
	 * Adds each indicator to its group (unless the group has it already) and puts the indicator
	 * and its arrow into the group's element.
	 */
	public void addIndicators(final ArrayList<DrawableIndicator> toAdd) {
		// Indicators are not kept in this class's lists; their groups hold them.
		runDOMUpdate(new Runnable() {
			@Override
			public void run() {
				for (DrawableIndicator i : toAdd) {
					DrawableIndicatorGroup g = i.getIndicatorGroup();
					if (!g.getIndicators().contains(i)) {
						g.addDrawableIndicator(i);
					}
					// Skipped when already attached, so adding an indicator twice does not append
					// it twice. The arrow is appended first so the indicator is drawn over it.
					if (i.getElement().getParentNode() != g.getElement()) {
						g.getElement().appendChild(i.getIndicatorArrow().getElement());
						g.getElement().appendChild(i.getElement());
					}
					// The node is redrawn so it reflects its changed set of indicators.
					g.getNode().invalidate();
				}
			}
		});
	}

	public void removeIndicators(final ArrayList<DrawableIndicator> toRemove) {
		runDOMUpdate(new Runnable() {
			@Override
			public void run() {
				for (DrawableIndicator i : toRemove) {
					DrawableIndicatorGroup g = i.getIndicatorGroup();
					g.removeDrawableIndicator(i);
					detach(i.getElement());
					detach(i.getIndicatorArrow().getElement());
					g.getNode().invalidate();
				}
			}
		});
	}

	public void addComments(ArrayList<DrawableComment> toAdd) {
		final ArrayList<DrawableComment> added = addNew(comments, toAdd);
		runDOMUpdate(new Runnable() {
			@Override
			public void run() {
				for (DrawableComment c : added) {
					// Unlike nodes, comments are not redrawn here; their constructor has already
					// built their elements.
					commentLayer.appendChild(c.getElement());
				}
			}
		});
	}

	public void removeComments(ArrayList<DrawableComment> toRemove) {
		synchronized (this) {
			comments.removeAll(toRemove);
		}
		removeElements(toRemove);
	}

	private void removeElements(final ArrayList<? extends DrawableElement> toRemove) {
		runDOMUpdate(new Runnable() {
			@Override
			public void run() {
				for (DrawableElement d : toRemove) {
					detach(d.getElement());
				}
			}
		});
	}

	private static void detach(Element e) {
		Node parent = e.getParentNode();
		// Does nothing for an element that is not in the document, so removing twice does no harm.
		if (parent != null) {
			parent.removeChild(e);
		}
	}
}
