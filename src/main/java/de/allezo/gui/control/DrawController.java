package de.allezo.gui.control;

import de.allezo.action.Action;
import de.allezo.action.DrawCreateAction;
import de.allezo.action.DrawDeleteAction;
import de.allezo.action.SetConfigAction;
import de.allezo.core.Session;
import de.allezo.gui.dialogs.GraphNodePropertyDialog;
import de.allezo.gui.draw.DrawableComment;
import de.allezo.gui.draw.DrawableGraph;
import de.allezo.gui.draw.DrawableGraphEdge;
import de.allezo.gui.draw.DrawableGraphNode;
import de.allezo.gui.draw.DrawableGrid;
import de.allezo.gui.draw.DrawableIndicator;
import de.allezo.gui.draw.DrawableIndicatorArrow;
import de.allezo.gui.draw.DrawableIndicatorGroup;
import de.allezo.gui.draw.GraphInterface;
import de.allezo.gui.draw.GraphPanel;
import de.allezo.gui.window.Window;
import de.allezo.model.Model;
import de.allezo.model.TypeOfConstruct;
import de.allezo.model.calculator.AdvMatrix;
import de.allezo.model.calculator.CalculationElement;
import de.allezo.model.calculator.Result;
import de.allezo.model.graph.Graph;
import de.allezo.model.graph.GraphComment;
import de.allezo.model.graph.GraphEdge;
import de.allezo.model.graph.GraphIndicator;
import de.allezo.model.graph.GraphNode;
import de.allezo.util.Vector;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.apache.batik.bridge.UpdateManager;
import org.apache.batik.swing.gvt.GVTTreeRendererAdapter;
import org.apache.batik.swing.gvt.GVTTreeRendererEvent;
import org.apache.batik.util.SVGConstants;
import org.w3c.dom.Element;

/**
 * Connects a model's drawing with the canvas: turns mouse and key input (forwarded by
 * {@link InputListener}) into selections and undoable actions, zooms, and shows calculation
 * results. The mouse and key methods run on the event dispatch thread; DOM changes go through
 * {@link #invokeDOMUpdate(Runnable)}.
 * <p>
 * Gestures: click selects (Shift or Ctrl toggles), a left drag on empty space selects with a
 * rubber band, a left drag on a selected construct, indicator or comment moves the selection, a
 * drag on a selected comment's edge resizes it, a right drag from one construct to another draws
 * an arrow, a right click opens the context menu, a double click creates a construct (empty
 * space), opens the construct properties or edits a comment.
 */
public class DrawController {

	private static final double ZOOM_STEP = 1.25;
	private static final double MIN_ZOOM = 0.1;
	private static final double MAX_ZOOM = 5;
	/** a press and release closer than this (document units) is a click, not a drag */
	private static final int DRAG_THRESHOLD = 3;
	private static final String OVERLAY_COLOR = "#FF8F00";

	/**
	 * The gesture is chosen on press and ends on release. NONE covers a press that starts nothing,
	 * such as a right click on empty space.
	 */
	private enum Gesture {
		NONE, SELECT, MOVE, ARROW, RESIZE
	}

	private final Model model;
	private final GraphInterface graphInterface;
	private final DrawableGraph drawableGraph;

	private GraphPanel canvas;
	private double zoomFactor = 1;
	/** the zoom is applied once the attached canvas has rendered the document */
	private boolean zoomPending = false;

	// Gesture state, used on the event dispatch thread only.
	private Gesture gesture = Gesture.NONE;
	private Point pressPoint;
	private final ArrayList<Movable> moving = new ArrayList<>();
	private DrawableGraphNode arrowSource;
	private DrawableComment resizing;
	private DrawableComment.ResizeType resizeType;
	private int resizeOffset;
	private Point resizeStartPosition;
	private int resizeStartWidth;
	private Selectable hovered;

	/** the rubber band or arrow preview; used on the DOM update thread only */
	private Element overlay;

	private final GVTTreeRendererAdapter rendererListener = new GVTTreeRendererAdapter() {
		@Override
		public void gvtRenderingCompleted(GVTTreeRendererEvent e) {
			GraphPanel c = canvas;
			// Renderings of any other document are ignored, which covers a canvas that has moved
			// on to another model. The update queue is only taken over once this document has been
			// rendered.
			if (c == null || c.getSVGDocument() != drawableGraph.getDocument()) {
				return;
			}
			UpdateManager um = c.getUpdateManager();
			if (um != null) {
				drawableGraph.setUpdateQueue(um.getUpdateRunnableQueue());
			}
			// The whole factor is applied here, not a ratio. While the zoom was pending,
			// setZoomFactor only recorded it.
			if (zoomPending) {
				zoomPending = false;
				if (zoomFactor != 1) {
					scaleCanvas(zoomFactor);
				}
			}
		}
	};

	/**
	 * Creates the GraphInterface, which puts the graph's drawables into the drawable graph.
	 */
	public DrawController(Model model, Graph graph, DrawableGraph drawableGraph) {
		this.model = model;
		this.drawableGraph = drawableGraph;
		this.graphInterface = new GraphInterface(graph, drawableGraph);
	}

	public GraphInterface getGraphInterface() {
		return graphInterface;
	}

	public Model getModel() {
		return model;
	}

	/**
	 * Shows this model's document on the canvas, or detaches it from its canvas when null. Until
	 * the canvas has rendered the document, DOM changes run directly.
	 */
	public void setCanvas(GraphPanel newCanvas) {
		// DOM changes run directly from now on instead of going to the previous canvas' queue. The
		// queue is set again once the new canvas has rendered.
		drawableGraph.setUpdateQueue(null);
		canvas = newCanvas;
		if (newCanvas != null) {
			// This is set before setDocument so that a zoom change in between is only recorded and
			// not applied to a canvas that has not rendered yet.
			zoomPending = true;
			newCanvas.setModel(model);
			newCanvas.setGVTTreeRendererListener(rendererListener);
			newCanvas.setDocument(drawableGraph.getDocument());
		}
	}

	/**
	 * Runs r where changes to the model's SVG document are allowed (see
	 * {@link DrawableGraph#runDOMUpdate(Runnable)}).
	 */
	public void invokeDOMUpdate(Runnable r) {
		drawableGraph.runDOMUpdate(r);
	}

	// ZOOM

	public double getZoomFactor() {
		return zoomFactor;
	}

	public void zoomIn() {
		setZoomFactor(zoomFactor * ZOOM_STEP);
	}

	public void zoomOut() {
		setZoomFactor(zoomFactor / ZOOM_STEP);
	}

	public void resetZoom() {
		setZoomFactor(1);
	}

	private void setZoomFactor(double factor) {
		// The ratio is taken from the clamped factor, so zooming at a limit scales by 1. For
		// example, 4 × 1.25 = 5 gives a ratio of 1.25, and a further zoom in would give 6.25,
		// which clamps back to 5 for a ratio of 1.
		factor = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, factor));
		double ratio = factor / zoomFactor;
		zoomFactor = factor;
		if (canvas != null && !zoomPending) {
			scaleCanvas(ratio);
		}
	}

	/**
	 * Scales the canvas' rendering by ratio around the centre of its visible part.
	 */
	private void scaleCanvas(double ratio) {
		Rectangle visible = canvas.getVisibleRect();
		// Translating, scaling and translating back keeps the visible centre fixed. With centre
		// (400,300) and ratio 2, (400,300) stays where it is and (500,300) goes to (600,300). The
		// existing transform is applied first, so zooms accumulate.
		AffineTransform t = AffineTransform.getTranslateInstance(visible.getCenterX(), visible.getCenterY());
		t.scale(ratio, ratio);
		t.translate(-visible.getCenterX(), -visible.getCenterY());
		AffineTransform current = canvas.getRenderingTransform();
		if (current != null) {
			t.concatenate(current);
		}
		canvas.setRenderingTransform(t);
	}

	/**
	 * @return the document point shown at the canvas point p
	 */
	private Point toDocument(Point p) {
		if (canvas == null) {
			return new Point(p);
		}
		try {
			// This maps canvas pixels to document units, rounded to the nearest integer. If the
			// transform cannot be inverted, the pixel point is used unchanged.
			Point2D q = canvas.getViewBoxTransform().inverseTransform(p, null);
			return new Point((int) Math.round(q.getX()), (int) Math.round(q.getY()));
		} catch (NoninvertibleTransformException e) {
			return new Point(p);
		}
	}

	// RESULTS AND SETTINGS

	/**
	 * Redraws everything after a settings change (colours, grid, decimal places).
	 */
	public void refresh() {
		drawableGraph.getGrid().update(this);
		for (DrawableComment c : drawableGraph.getComments()) {
			c.update(this);
		}
		for (DrawableGraphEdge e : drawableGraph.getEdges()) {
			e.update(this);
		}
		for (DrawableGraphNode n : drawableGraph.getNodes()) {
			n.update(this);
		}
		showResults(model.getCalcResults());
	}

	/**
	 * Shows the model's node values (R² by default), edge values (path coefficients, or
	 * inter-construct correlations in CCA/CFA models) and the weights (emergent constructs) or
	 * loadings (latent constructs) of the indicators; null clears them.
	 */
	public void showResults(final Result r) {
		invokeDOMUpdate(() -> {
			Graph graph = graphInterface.getGraph();
			ArrayList<GraphNode> nodes = graph.getNodes();
			// A null matrix means not calculated, or no result at all. The values for that kind
			// are then cleared.
			AdvMatrix nodeValues = getMatrix(r, model.getGraphNodeCalculationElement());
			AdvMatrix edgeValues = getMatrix(r, model.getGraphEdgeCalculationElement());
			AdvMatrix weights = getMatrix(r, CalculationElement.Weights);
			AdvMatrix loadings = getMatrix(r, CalculationElement.Loadings);
			// Rows of weights and loadings follow the indicators the calculation used.
			List<GraphIndicator> used = r == null ? Collections.<GraphIndicator>emptyList()
					: graph.getUsedIndicators(model.getProject().getData());

			// The index of a node in graph.getNodes() is its row and column in the result
			// matrices.
			for (int i = 0; i < nodes.size(); i++) {
				GraphNode node = nodes.get(i);
				DrawableGraphNode dgn = node.getDrawable();
				dgn.clearResult();
				if (nodeValues != null) {
					dgn.setResult(nodeValues.get(i));
				}
				for (GraphEdge e : node.getOutgoingEdges()) {
					e.getDrawable().clearResult();
					if (edgeValues != null) {
						// Edge values are read at the source's row and the target's column.
						e.getDrawable().setResult(edgeValues.get(i, nodes.indexOf(e.getTo())));
					}
				}
				// Indicator values are read at their row in the used indicators and at the column
				// of their construct.
				AdvMatrix indicatorValues = node.getOuterModel() == TypeOfConstruct.EmergentVariable ? weights : loadings;
				for (DrawableIndicator di : dgn.getIndicatorGroup().getIndicators()) {
					DrawableIndicatorArrow arrow = di.getIndicatorArrow();
					// An indicator the calculation did not use gets row -1, and its value is
					// cleared.
					int row = used.indexOf(di.getIndicator());
					if (indicatorValues != null && row >= 0) {
						arrow.setResult(indicatorValues.get(row, i));
					} else {
						arrow.clearResult();
					}
				}
			}
		});
	}

	private static AdvMatrix getMatrix(Result r, CalculationElement e) {
		if (r == null || e == null || !r.getCalculatedElements().contains(e)) {
			return null;
		}
		return r.getResult(e);
	}

	// DROP

	/**
	 * Adds the indicators dropped at p (canvas pixels) to the construct there; indicators it has
	 * already are skipped.
	 */
	public void dropIndicators(Point p, List<GraphIndicator> indicators) {
		Point q = toDocument(p);
		DrawableGraphNode target = findNode(q);
		if (target == null) {
			// There is no break here, so when several shown indicator boxes contain q, the last
			// node in the list wins.
			for (DrawableGraphNode n : drawableGraph.getNodes()) {
				if (n.isShowingIndicators() && n.getIndicatorGroup().getColliderBox().contains(q)) {
					target = n;
				}
			}
		}
		if (target == null) {
			showMessage("Drop the indicators onto a construct.");
			return;
		}
		DrawableIndicatorGroup group = target.getIndicatorGroup();
		ArrayList<GraphIndicator> added = new ArrayList<>();
		ArrayList<DrawableIndicator> drawables = new ArrayList<>();
		for (GraphIndicator indicator : indicators) {
			// Indicators the construct already has are skipped, and so are repeats within the
			// dropped list.
			if (target.getNode().getIndicators().contains(indicator) || added.contains(indicator)) {
				continue;
			}
			added.add(indicator);
			DrawableIndicator di = new DrawableIndicator(drawableGraph.getDocument(), indicator, group);
			di.setIndicatorArrow(new DrawableIndicatorArrow(drawableGraph.getDocument(), di, group));
			drawables.add(di);
		}
		if (!drawables.isEmpty()) {
			// The second action undoes the first. Nothing is recorded when every dropped indicator
			// was skipped.
			model.performAction(new DrawCreateAction(none(), none(), drawables, none()),
					new DrawDeleteAction(model, none(), none(), drawables, none()));
		}
	}

	// MOUSE AND KEYS

	public void mousePressed(MouseEvent e) {
		Point p = toDocument(e.getPoint());
		pressPoint = p;
		gesture = Gesture.NONE;
		if (SwingUtilities.isRightMouseButton(e)) {
			// A right drag from a construct draws an arrow; a right click opens the menu on release.
			arrowSource = findNode(p);
			if (arrowSource != null) {
				gesture = Gesture.ARROW;
			}
			return;
		}
		if (!SwingUtilities.isLeftMouseButton(e)) {
			return;
		}
		// Comment edges are tested before any selection, so a resize handle wins over whatever
		// lies under it.
		for (DrawableComment c : drawableGraph.getComments()) {
			DrawableComment.ResizeType type = c.getResizeType(p);
			if (type != null) {
				resizing = c;
				resizeType = type;
				// This keeps the distance between the press and the grabbed edge, so the edge does
				// not jump to the mouse. With the edge at x=100 and a press at 103, the offset is
				// 3, and a drag to 150 puts the edge at 147.
				resizeOffset = p.x - edgeOf(c, type);
				resizeStartPosition = new Point(c.getPosition());
				resizeStartWidth = c.getWidth();
				gesture = Gesture.RESIZE;
				return;
			}
		}
		boolean toggle = e.isShiftDown() || e.isControlDown() || e.isMetaDown();
		Selectable hit = findSelectable(p);
		if (hit == null) {
			// With a modifier held, the selection is kept so that the rubber band adds to it.
			if (!toggle) {
				graphInterface.clearSelection();
			}
			gesture = Gesture.SELECT;
			return;
		}
		boolean selected = graphInterface.getSelection().contains(hit);
		if (toggle) {
			if (selected) {
				graphInterface.deselect(hit);
			} else {
				graphInterface.select(hit, true);
			}
			// A toggle click never starts a move.
			return;
		}
		// Pressing an object that is already selected keeps the rest of the selection, so
		// everything selected moves together.
		if (!selected) {
			graphInterface.select(hit, false);
		}
		if (hit instanceof Movable) {
			collectMovables();
			gesture = Gesture.MOVE;
		}
	}

	public void mouseDragged(MouseEvent e) {
		Point p = toDocument(e.getPoint());
		switch (gesture) {
		case MOVE:
			// The offset is measured from the press point, not from the last event, so each update
			// replaces the previous one. The list is copied because it is changed on the event
			// thread before the DOM update runs.
			final Vector v = new Vector(p.x - pressPoint.x, p.y - pressPoint.y);
			final ArrayList<Movable> objects = new ArrayList<>(moving);
			invokeDOMUpdate(() -> {
				for (Movable m : objects) {
					m.setOffset(v);
				}
			});
			break;
		case SELECT:
			Rectangle r = rectangle(pressPoint, p);
			showOverlay(SVGConstants.SVG_RECT_TAG, "x", String.valueOf(r.x), "y", String.valueOf(r.y), "width", String.valueOf(r.width),
					"height", String.valueOf(r.height), "fill", OVERLAY_COLOR, "fill-opacity", "0.1", "stroke", OVERLAY_COLOR,
					"stroke-dasharray", "4,2");
			break;
		case ARROW:
			Point from = arrowSource.getPosition();
			showOverlay(SVGConstants.SVG_LINE_TAG, "x1", String.valueOf(from.x), "y1", String.valueOf(from.y), "x2", String.valueOf(p.x),
					"y2", String.valueOf(p.y), "stroke", OVERLAY_COLOR, "stroke-width", String.valueOf(DrawableGraphEdge.LINE_WIDTH),
					"stroke-dasharray", "6,3");
			break;
		case RESIZE:
			final DrawableComment c = resizing;
			final DrawableComment.ResizeType type = resizeType;
			// The wanted edge position is kept here. The step is worked out inside the DOM update
			// from the comment's edge at that moment, so updates that are still queued do not add
			// up twice.
			final int edge = p.x - resizeOffset;
			invokeDOMUpdate(() -> c.resizeBy(edge - edgeOf(c, type), type));
			break;
		default:
			break;
		}
	}

	public void mouseReleased(MouseEvent e) {
		Point p = toDocument(e.getPoint());
		// pressPoint is null when no press was seen. Movement of up to 3 document units still
		// counts as a click.
		boolean dragged = pressPoint != null && pressPoint.distance(p) > DRAG_THRESHOLD;
		Gesture g = gesture;
		// The gesture is reset before handling, so a failure below cannot leave a gesture running.
		gesture = Gesture.NONE;
		switch (g) {
		case MOVE:
			// A move is committed even when it is within the threshold. commitMove records nothing
			// when no position changed.
			commitMove(new Vector(p.x - pressPoint.x, p.y - pressPoint.y));
			break;
		case SELECT:
			clearOverlay();
			if (dragged) {
				selectWithin(rectangle(pressPoint, p), e.isShiftDown() || e.isControlDown() || e.isMetaDown());
			}
			break;
		case ARROW:
			clearOverlay();
			if (dragged) {
				DrawableGraphNode target = findNode(p);
				// Releasing on empty space or on the source itself draws no arrow.
				if (target != null && target != arrowSource) {
					createEdge(arrowSource, target);
				}
			} else {
				// A right click on a construct starts an ARROW gesture, so its menu is opened
				// here.
				showContextMenu(e, p);
			}
			break;
		case RESIZE:
			commitResize();
			break;
		default:
			if (SwingUtilities.isRightMouseButton(e)) {
				showContextMenu(e, p);
			}
			break;
		}
	}

	public void mouseClicked(MouseEvent e) {
		// Only a left double click counts. A third click has a click count of 3 and is ignored.
		if (!SwingUtilities.isLeftMouseButton(e) || e.getClickCount() != 2) {
			return;
		}
		Point p = toDocument(e.getPoint());
		Selectable hit = findSelectable(p);
		if (hit instanceof DrawableGraphNode) {
			showProperties((DrawableGraphNode) hit);
		} else if (hit instanceof DrawableComment) {
			editComment((DrawableComment) hit);
		} else if (hit == null) {
			createConstruct(p);
		}
	}

	/**
	 * Highlights the object under the mouse.
	 */
	public void mouseMoved(MouseEvent e) {
		setHovered(findSelectable(toDocument(e.getPoint())));
	}

	public void mouseExited(MouseEvent e) {
		setHovered(null);
	}

	/**
	 * Delete or Backspace deletes the selection, Ctrl+Z undoes, Ctrl+Y redoes.
	 */
	public void keyPressed(KeyEvent e) {
		boolean shortcut = e.isControlDown() || e.isMetaDown();
		switch (e.getKeyCode()) {
		case KeyEvent.VK_DELETE:
		case KeyEvent.VK_BACK_SPACE:
			deleteSelection();
			break;
		case KeyEvent.VK_Z:
			if (shortcut) {
				model.undo();
			}
			break;
		case KeyEvent.VK_Y:
			if (shortcut) {
				model.redo();
			}
			break;
		default:
			break;
		}
	}

	private void setHovered(Selectable s) {
		// Moving within the same object does not restart its highlight.
		if (s == hovered) {
			return;
		}
		if (hovered != null) {
			hovered.MouseOverActionStopped(this);
		}
		hovered = s;
		if (s != null) {
			s.MouseOverActionStarted(this);
		}
	}

	// HIT TESTS

	/**
	 * @return the topmost construct whose shape contains p, or null
	 */
	private DrawableGraphNode findNode(Point p) {
		ArrayList<DrawableGraphNode> nodes = drawableGraph.getNodes();
		// Later entries count as being on top, so the search goes from the end of the list.
		for (int i = nodes.size() - 1; i >= 0; i--) {
			if (nodes.get(i).contains(p)) {
				return nodes.get(i);
			}
		}
		return null;
	}

	/**
	 * @return the object at p, trying constructs, shown indicators, edges and comments in this
	 *         order; null if there is none
	 */
	private Selectable findSelectable(Point p) {
		DrawableGraphNode node = findNode(p);
		if (node != null) {
			return node;
		}
		for (DrawableGraphNode n : drawableGraph.getNodes()) {
			if (n.isShowingIndicators()) {
				// Indicators are tested in the coordinates of their group.
				Point q = new Point(p);
				q.translate(-groupOriginX(n), -groupOriginY(n));
				for (DrawableIndicator di : n.getIndicatorGroup().getIndicators()) {
					if (di.contains(q)) {
						return di;
					}
				}
			}
		}
		for (DrawableGraphEdge e : drawableGraph.getEdges()) {
			if (e.contains(p)) {
				return e;
			}
		}
		ArrayList<DrawableComment> comments = drawableGraph.getComments();
		for (int i = comments.size() - 1; i >= 0; i--) {
			if (comments.get(i).contains(p)) {
				return comments.get(i);
			}
		}
		return null;
	}

	// Indicator coordinates are relative to their group, whose position is relative to the node.
	private static int groupOriginX(DrawableGraphNode n) {
		return n.getPosition().x + n.getIndicatorGroup().getPosition().x;
	}

	private static int groupOriginY(DrawableGraphNode n) {
		return n.getPosition().y + n.getIndicatorGroup().getPosition().y;
	}

	private static Rectangle rectangle(Point a, Point b) {
		// This gives the same box for every drag direction. A press at (50,40) and a release at
		// (10,80) give x 10, y 40, width 40 and height 40.
		Rectangle r = new Rectangle(a);
		r.add(b);
		return r;
	}

	private void selectWithin(Rectangle area, boolean additive) {
		ArrayList<Selectable> found = new ArrayList<>();
		for (DrawableGraphNode n : drawableGraph.getNodes()) {
			if (n.isWithin(area)) {
				found.add(n);
			}
			if (n.isShowingIndicators()) {
				// The area is moved into group coordinates, just as the point is in
				// findSelectable.
				Rectangle groupArea = new Rectangle(area);
				groupArea.translate(-groupOriginX(n), -groupOriginY(n));
				for (DrawableIndicator di : n.getIndicatorGroup().getIndicators()) {
					if (di.isWithin(groupArea)) {
						found.add(di);
					}
				}
			}
		}
		for (DrawableGraphEdge e : drawableGraph.getEdges()) {
			if (e.isWithin(area)) {
				found.add(e);
			}
		}
		for (DrawableComment c : drawableGraph.getComments()) {
			if (c.isWithin(area)) {
				found.add(c);
			}
		}
		graphInterface.select(found, additive);
	}

	// OVERLAY

	/**
	 * Shows the overlay element with the given tag and attributes (name, value, name, value, ...).
	 */
	private void showOverlay(final String tag, final String... attributes) {
		invokeDOMUpdate(() -> {
			// The element is reused while the tag stays the same. A different tag replaces it.
			boolean create = overlay == null || !tag.equals(overlay.getLocalName());
			if (create) {
				removeOverlay();
				overlay = drawableGraph.getDocument().createElementNS(SVGConstants.SVG_NAMESPACE_URI, tag);
			}
			// The attributes must come in name and value pairs. An odd count throws an
			// ArrayIndexOutOfBoundsException.
			for (int i = 0; i < attributes.length; i += 2) {
				overlay.setAttribute(attributes[i], attributes[i + 1]);
			}
			// Appended once complete: the canvas renders an element as soon as it is in the tree.
			if (create) {
				drawableGraph.getOverlayLayer().appendChild(overlay);
			}
		});
	}

	private void clearOverlay() {
		invokeDOMUpdate(this::removeOverlay);
	}

	private void removeOverlay() {
		if (overlay != null && overlay.getParentNode() != null) {
			overlay.getParentNode().removeChild(overlay);
		}
		overlay = null;
	}

	// MOVE

	/**
	 * Collects what a drag moves: the selected constructs, the groups of selected indicators whose
	 * construct is not moved as well (group positions are relative to the construct), and the
	 * selected comments.
	 */
	private void collectMovables() {
		moving.clear();
		ArrayList<Selectable> selection = graphInterface.getSelection();
		for (Selectable s : selection) {
			if (s instanceof DrawableGraphNode || s instanceof DrawableComment) {
				// Constructs and comments are cast to Movable directly.
				moving.add((Movable) s);
			} else if (s instanceof DrawableIndicator) {
				DrawableIndicatorGroup group = ((DrawableIndicator) s).getIndicatorGroup();
				// A group whose construct is selected moves along with the construct. Several
				// selected indicators of one group add that group only once.
				if (!selection.contains(group.getNode()) && !moving.contains(group)) {
					moving.add(group);
				}
			}
		}
	}

	/**
	 * Shows the moved objects at their new place and checks them for collisions with the objects
	 * that stay; on a collision the move is cancelled, otherwise it becomes an undoable action.
	 */
	private void commitMove(final Vector v) {
		// The list is copied and cleared on the event thread, before the DOM update runs.
		final ArrayList<Movable> objects = new ArrayList<>(moving);
		moving.clear();
		invokeDOMUpdate(() -> {
			for (Movable m : objects) {
				// The offset is set again at the release point, which can differ from the last
				// drag event.
				m.setOffset(v);
			}
			if (collides(objects)) {
				for (Movable m : objects) {
					// A zero offset puts every object back where it was.
					m.setOffset(new Vector(0, 0));
				}
				// This runs on the DOM update thread, so the message is passed to the event
				// thread.
				SwingUtilities.invokeLater(() -> showMessage("Objects must not overlap. The move was cancelled."));
				return;
			}
			final Point[] from = new Point[objects.size()];
			final Point[] to = new Point[objects.size()];
			boolean moved = false;
			for (int i = 0; i < objects.size(); i++) {
				from[i] = getPosition(objects.get(i), false);
				to[i] = getPosition(objects.get(i), true);
				// A move that changes no position records no undo step.
				moved |= !from[i].equals(to[i]);
			}
			if (moved) {
				// The forward action moves to the new positions, and the undo moves back to the
				// old ones.
				SwingUtilities.invokeLater(() -> model.performAction(new MoveAction(objects, to), new MoveAction(objects, from)));
			}
		});
	}

	/**
	 * @return the position of m, with its drag offset if withOffset
	 */
	private static Point getPosition(Movable m, boolean withOffset) {
		Point p;
		int dx, dy;
		if (m instanceof DrawableGraphNode) {
			DrawableGraphNode n = (DrawableGraphNode) m;
			p = new Point(n.getPosition());
			dx = n.getOffsetX();
			dy = n.getOffsetY();
		} else if (m instanceof DrawableIndicatorGroup) {
			DrawableIndicatorGroup g = (DrawableIndicatorGroup) m;
			p = new Point(g.getPosition());
			dx = g.getOffsetX();
			dy = g.getOffsetY();
		} else {
			// Any Movable other than a construct or group is taken to be a comment.
			DrawableComment c = (DrawableComment) m;
			p = new Point(c.getPosition());
			dx = c.getOffsetX();
			dy = c.getOffsetY();
		}
		if (withOffset) {
			p.translate(dx, dy);
		}
		return p;
	}

	/**
	 * True when a moved construct or indicator group (the groups of moved constructs included)
	 * overlaps a construct or shown indicator group that stays. A group is not tested against its
	 * own construct; it keeps clear of it itself.
	 */
	private boolean collides(ArrayList<Movable> objects) {
		ArrayList<BoxCollider> moved = new ArrayList<>();
		ArrayList<BoxCollider> fixed = new ArrayList<>();
		// Comments are never tested for collisions.
		for (DrawableGraphNode n : drawableGraph.getNodes()) {
			boolean nodeMoves = objects.contains(n);
			(nodeMoves ? moved : fixed).add(n);
			if (n.isShowingIndicators()) {
				(nodeMoves || objects.contains(n.getIndicatorGroup()) ? moved : fixed).add(n.getIndicatorGroup());
			}
		}
		for (BoxCollider a : moved) {
			for (BoxCollider b : fixed) {
				// A construct and its own group are skipped in either order.
				if (ownGroup(a, b) || ownGroup(b, a)) {
					continue;
				}
				if (BoxCollisionDetection.detectCollision(a, b)) {
					return true;
				}
			}
		}
		return false;
	}

	private static boolean ownGroup(BoxCollider node, BoxCollider group) {
		return node instanceof DrawableGraphNode && ((DrawableGraphNode) node).getIndicatorGroup() == group;
	}

	/**
	 * Moves objects to their positions; needs no recalculation.
	 */
	private static class MoveAction extends Action {
		private final ArrayList<Movable> objects;
		private final Point[] positions;

		MoveAction(ArrayList<Movable> objects, Point[] positions) {
			super(false);
			this.objects = objects;
			this.positions = positions;
		}

		@Override
		public void run(DrawController dc) {
			dc.invokeDOMUpdate(() -> {
				for (int i = 0; i < objects.size(); i++) {
					// A fresh Point each time keeps the stored positions unchanged, so the action
					// can run again after an undo and a redo.
					objects.get(i).moveTo(new Point(positions[i]));
				}
			});
		}
	}

	// RESIZE

	private static int edgeOf(DrawableComment c, DrawableComment.ResizeType type) {
		// LEFT grabs the left edge at x. Any other type grabs the right edge at x + width.
		return type == DrawableComment.ResizeType.LEFT ? c.getPosition().x : c.getPosition().x + c.getWidth();
	}

	private void commitResize() {
		final DrawableComment c = resizing;
		final Point fromPosition = resizeStartPosition;
		final int fromWidth = resizeStartWidth;
		resizing = null;
		invokeDOMUpdate(() -> {
			// This is read inside the DOM update, after the resize steps queued before it.
			final Point toPosition = new Point(c.getPosition());
			final int toWidth = c.getWidth();
			if (!toPosition.equals(fromPosition) || toWidth != fromWidth) {
				SwingUtilities.invokeLater(() -> model.performAction(new ResizeAction(c, toPosition, toWidth), new ResizeAction(c, fromPosition, fromWidth)));
			}
		});
	}

	/**
	 * Gives a comment a position and width; needs no recalculation.
	 */
	private static class ResizeAction extends Action {
		private final DrawableComment comment;
		private final Point position;
		private final int width;

		ResizeAction(DrawableComment comment, Point position, int width) {
			super(false);
			this.comment = comment;
			this.position = position;
			this.width = width;
		}

		@Override
		public void run(DrawController dc) {
			dc.invokeDOMUpdate(() -> {
				comment.setAttribute(DrawableComment.ATTRIBUTE_WIDTH, width);
				comment.moveTo(new Point(position));
			});
		}
	}

	// EDITS

	private void createConstruct(Point p) {
		// While modifications are not allowed, only a status message is shown.
		if (!model.modificationsAllowed()) {
			model.setStatusMessage();
			return;
		}
		DrawableGraphNode n = new DrawableGraphNode(drawableGraph.getDocument(), p.x, p.y, false);
		model.performAction(new DrawCreateAction(list(n), none(), none(), none()),
				new DrawDeleteAction(model, list(n), none(), none(), none()));
	}

	/**
	 * Draws an arrow from a to b unless it exists already or would close a cycle.
	 */
	private void createEdge(DrawableGraphNode a, DrawableGraphNode b) {
		if (!model.modificationsAllowed()) {
			model.setStatusMessage();
			return;
		}
		if (a.getNode().hasEdgetoNode(b.getNode())) {
			showMessage("These constructs are already connected.");
			return;
		}
		if (graphInterface.getGraph().isCyclic(a.getNode(), b.getNode())) {
			showMessage("This arrow would close a cycle, which is not allowed.");
			return;
		}
		DrawableGraphEdge e = new DrawableGraphEdge(drawableGraph.getDocument(), a, b);
		model.performAction(new DrawCreateAction(none(), list(e), none(), none()),
				new DrawDeleteAction(model, none(), list(e), none(), none()));
	}

	/**
	 * Deletes the selection; a deleted construct takes its edges and indicators along. Where the
	 * model allows no structural change, only indicators and comments are deleted.
	 */
	private void deleteSelection() {
		ArrayList<DrawableGraphNode> nodes = new ArrayList<>();
		ArrayList<DrawableGraphEdge> edges = new ArrayList<>();
		ArrayList<DrawableIndicator> indicators = new ArrayList<>();
		ArrayList<DrawableComment> comments = new ArrayList<>();
		for (Selectable s : graphInterface.getSelection()) {
			if (s instanceof DrawableGraphNode) {
				nodes.add((DrawableGraphNode) s);
			} else if (s instanceof DrawableGraphEdge) {
				edges.add((DrawableGraphEdge) s);
			} else if (s instanceof DrawableIndicator) {
				indicators.add((DrawableIndicator) s);
			} else if (s instanceof DrawableComment) {
				comments.add((DrawableComment) s);
			}
		}
		for (DrawableGraphNode n : nodes) {
			// The edges of deleted constructs are added once each, so the undo recreates them as
			// well.
			ArrayList<GraphEdge> nodeEdges = new ArrayList<>(n.getNode().getIncomingEdges());
			nodeEdges.addAll(n.getNode().getOutgoingEdges());
			for (GraphEdge e : nodeEdges) {
				if (!edges.contains(e.getDrawable())) {
					edges.add(e.getDrawable());
				}
			}
		}
		// Indicators of deleted constructs are dropped from the list, as they go with their
		// construct.
		indicators.removeIf(i -> nodes.contains(i.getIndicatorGroup().getNode()));
		// While modifications are not allowed, constructs and edges stay, but indicators and
		// comments are still deleted.
		if (!model.modificationsAllowed() && !(nodes.isEmpty() && edges.isEmpty())) {
			nodes.clear();
			edges.clear();
			model.setStatusMessage();
		}
		// Nothing is recorded when nothing is left to delete.
		if (nodes.isEmpty() && edges.isEmpty() && indicators.isEmpty() && comments.isEmpty()) {
			return;
		}
		model.performAction(new DrawDeleteAction(model, nodes, edges, indicators, comments),
				new DrawCreateAction(nodes, edges, indicators, comments));
	}

	/**
	 * Shows or hides the indicators of the selected constructs.
	 */
	private void setIndicatorsShown(boolean show) {
		ArrayList<DrawableGraphNode> nodes = new ArrayList<>();
		for (Selectable s : graphInterface.getSelection()) {
			if (s instanceof DrawableGraphNode) {
				nodes.add((DrawableGraphNode) s);
			}
		}
		DrawableGraphNode[] objects = nodes.toArray(new DrawableGraphNode[nodes.size()]);
		String[] attributes = { DrawableGraphNode.ATTRIBUTE_VIEW_INDICATORS };
		Object[] newValues = new Object[objects.length];
		Object[] oldValues = new Object[objects.length];
		for (int i = 0; i < objects.length; i++) {
			// The value is stored as the text "true" or "false".
			newValues[i] = String.valueOf(show);
			oldValues[i] = objects[i].getAttribute(DrawableGraphNode.ATTRIBUTE_VIEW_INDICATORS);
		}
		model.performAction(new SetConfigAction(objects, attributes, new Object[][] { newValues }),
				new SetConfigAction(objects, attributes, new Object[][] { oldValues }));
	}

	private void addComment(Point p) {
		String text = askCommentText("Add comment", "");
		if (text == null) {
			return;
		}
		Point q = DrawableGrid.getPoint(p);
		DrawableComment c = new DrawableComment(drawableGraph.getDocument(), q.x, q.y, DrawableComment.DEFAULT_WIDTH,
				DrawableComment.CommentType.NOTE, text.split("\n"));
		new GraphComment(c);
		model.performAction(new DrawCreateAction(none(), none(), none(), list(c)),
				new DrawDeleteAction(model, none(), none(), none(), list(c)));
	}

	private void editComment(DrawableComment c) {
		String oldText = c.getAttribute(DrawableComment.ATTRIBUTE_TEXT);
		String text = askCommentText("Edit comment", oldText);
		// A cancelled, empty or unchanged text records nothing.
		if (text == null || text.equals(oldText)) {
			return;
		}
		DrawableComment[] objects = { c };
		String[] attributes = { DrawableComment.ATTRIBUTE_TEXT };
		model.performAction(new SetConfigAction(objects, attributes, new Object[][] { { text } }),
				new SetConfigAction(objects, attributes, new Object[][] { { oldText } }));
	}

	/**
	 * @return the text entered, or null when cancelled or empty
	 */
	private String askCommentText(String title, String text) {
		JTextArea area = new JTextArea(text, 6, 30);
		int answer = JOptionPane.showConfirmDialog(Session.getSession().getWindow(), new JScrollPane(area), title,
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		// Text that is only whitespace counts as empty. Otherwise the text is returned untrimmed.
		if (answer != JOptionPane.OK_OPTION || area.getText().trim().isEmpty()) {
			return null;
		}
		return area.getText();
	}

	/**
	 * Opens the properties of the selected constructs, or of n alone when it is not selected.
	 */
	private void showProperties(DrawableGraphNode n) {
		ArrayList<GraphNode> nodes = new ArrayList<>();
		for (Selectable s : graphInterface.getSelection()) {
			if (s instanceof DrawableGraphNode) {
				nodes.add(((DrawableGraphNode) s).getNode());
			}
		}
		// A construct outside the selection is shown alone.
		if (!nodes.contains(n.getNode())) {
			nodes.clear();
			nodes.add(n.getNode());
		}
		new GraphNodePropertyDialog(nodes, Session.getSession().getWindow(), model).setVisible(true);
	}

	private void showContextMenu(MouseEvent e, final Point p) {
		JPopupMenu menu = new JPopupMenu();
		Selectable hit = findSelectable(p);
		if (hit == null) {
			addMenuItem(menu, "Add comment", () -> addComment(p));
		} else {
			// An unselected object is selected alone, so "Delete" acts on what was clicked.
			if (!graphInterface.getSelection().contains(hit)) {
				graphInterface.select(hit, false);
			}
			if (hit instanceof DrawableComment) {
				final DrawableComment c = (DrawableComment) hit;
				addMenuItem(menu, "Edit comment", () -> editComment(c));
			}
			if (hit instanceof DrawableGraphNode) {
				// The label follows the clicked construct, but the choice is applied to every
				// selected construct.
				final boolean show = !((DrawableGraphNode) hit).isShowingIndicators();
				addMenuItem(menu, show ? "Show indicators" : "Hide indicators", () -> setIndicatorsShown(show));
			}
			addMenuItem(menu, "Delete", this::deleteSelection);
		}
		menu.show(e.getComponent(), e.getX(), e.getY());
	}

	private static void addMenuItem(JPopupMenu menu, String text, Runnable r) {
		JMenuItem item = new JMenuItem(text);
		item.addActionListener(event -> r.run());
		menu.add(item);
	}

	private static void showMessage(String message) {
		Window window = Session.getSession().getWindow();
		// Without a window, the message is dropped.
		if (window != null) {
			window.getStatusBarMessageHandler().showMessage(message);
		}
	}

	private static <T> ArrayList<T> list(T element) {
		ArrayList<T> l = new ArrayList<>();
		l.add(element);
		return l;
	}

	/**
	 * Each call returns a new list, so no two actions share one.
	 */
	private static <T> ArrayList<T> none() {
		return new ArrayList<>();
	}
}
