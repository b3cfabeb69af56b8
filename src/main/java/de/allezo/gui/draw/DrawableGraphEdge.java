package de.allezo.gui.draw;

import de.allezo.core.Session;
import de.allezo.gui.control.DrawController;
import de.allezo.gui.control.Selectable;
import de.allezo.io.file.settings.SettingsValue;
import de.allezo.model.graph.GraphEdge;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.math.RoundingMode;
import java.text.DecimalFormat;

import org.apache.batik.util.SVGConstants;
import org.w3c.dom.Element;
import org.w3c.dom.svg.SVGDocument;

/**
 * An arrow between two constructs, with the estimated value at its middle. The edge it creates is
 * not added to the nodes; the callers do that.
 */
public class DrawableGraphEdge extends DrawableElement implements Selectable {

	public static final int LINE_WIDTH = 2;

	public static final String LINE_COLOR = "#000000";
	private static final String LINE_COLOR_SELECTED = "#FF8F00";
	private static final int TEXT_SIZE = 10;
	private static final String TEXT_FONT = "Arial";
	private static final String TEXT_WEIGHT = "bold";
	/** how far from the line a point still hits it */
	private static final int HIT_DISTANCE = 5;

	private final DrawableGraphNode from;
	private final DrawableGraphNode to;
	private final GraphEdge edge;

	private final Element group, line, result;
	private Point start = new Point(), end = new Point();

	private boolean selected = false;
	private boolean mouseOver = false;

	public DrawableGraphEdge(SVGDocument doc, DrawableGraphNode from, DrawableGraphNode to) {
		super(doc);
		this.from = from;
		this.to = to;
		this.edge = new GraphEdge(from.getNode(), to.getNode());
		this.edge.setDrawable(this);

		group = doc.createElementNS(SVGConstants.SVG_NAMESPACE_URI, SVGConstants.SVG_G_TAG);
		line = doc.createElementNS(SVGConstants.SVG_NAMESPACE_URI, SVGConstants.SVG_LINE_TAG);
		result = doc.createElementNS(SVGConstants.SVG_NAMESPACE_URI, SVGConstants.SVG_TEXT_TAG);
		group.appendChild(line);
		group.appendChild(result);

		// Runs the overridable arrowAtStart while a subclass constructor has not yet run, so
		// overrides must not depend on subclass fields.
		invalidate();
	}

	public GraphEdge getEdge() {
		return edge;
	}

	@Override
	public Element getElement() {
		return group;
	}

	/**
	 * Whether the edge also has an arrow head at its start.
	 */
	protected boolean arrowAtStart() {
		return false;
	}

	/**
	 * Recomputes the end points from the nodes' current locations (drag offsets included) and
	 * moves the line and the value label.
	 */
	public void invalidatePositions() {
		// Each end is aimed at the other node's location. The start is pulled back by the line
		// width only when it carries an arrow head. The end always is, because marker-end is
		// always set.
		start = from.getLineAnchor(to.getLocation(), arrowAtStart() ? LINE_WIDTH : 0);
		end = to.getLineAnchor(from.getLocation(), LINE_WIDTH);
		line.setAttribute("x1", String.valueOf(start.x));
		line.setAttribute("y1", String.valueOf(start.y));
		line.setAttribute("x2", String.valueOf(end.x));
		line.setAttribute("y2", String.valueOf(end.y));
		// The label sits at the integer midpoint, 5 units above the line. For example, x from 10
		// to 15 gives 12.
		result.setAttribute("x", String.valueOf((start.x + end.x) / 2));
		result.setAttribute("y", String.valueOf((start.y + end.y) / 2 - 5));
	}

	@Override
	protected void invalidate() {
		line.setAttribute(DrawableGraph.TYPE_ATTRIBUTE, "edge");
		// Every attribute is rewritten here, so each change of selected or mouseOver must be
		// followed by a call to invalidate.
		line.setAttribute("stroke", selected || mouseOver ? LINE_COLOR_SELECTED : LINE_COLOR);
		line.setAttribute("stroke-width", String.valueOf(LINE_WIDTH));
		line.setAttribute("marker-end", "url(#pf1)");
		// marker-start is set but never removed. This relies on arrowAtStart being constant for
		// each class.
		if (arrowAtStart()) {
			line.setAttribute("marker-start", "url(#pf2)");
		}
		result.setAttribute("text-anchor", "middle");
		result.setAttribute("font-size", String.valueOf(TEXT_SIZE));
		result.setAttribute("font-family", TEXT_FONT);
		result.setAttribute("font-weight", TEXT_WEIGHT);
		result.setAttribute("fill", LINE_COLOR);
		invalidatePositions();
	}

	/**
	 * Shows the value with the configured number of decimal places.
	 */
	public void setResult(double value) {
		// A new format is built on every call, so a changed decimal-places setting applies to the
		// next value. Separators follow the default locale.
		DecimalFormat df = new DecimalFormat();
		int places = Session.getSession().getSettings().getIntegerSetting(SettingsValue.result_decimal_places);
		// This keeps a leading zero, so 0.5 does not become ".5".
		df.setMinimumIntegerDigits(1);
		df.setMinimumFractionDigits(places);
		df.setMaximumFractionDigits(places);
		// With 2 places, 0.125 becomes 0.13. With 0 places, 2.5 becomes 3.
		df.setRoundingMode(RoundingMode.HALF_UP);
		result.setTextContent(df.format(value));
	}

	public void clearResult() {
		result.setTextContent("");
	}

	/**
	 * @return the box spanned by the two end points
	 */
	public Rectangle getBoundingBox() {
		// Starts as an empty box at start and grows to include end. A horizontal or vertical edge
		// therefore has zero height or width.
		Rectangle box = new Rectangle(start);
		box.add(end);
		return box;
	}

	@Override
	public boolean isSelected() {
		return selected;
	}

	@Override
	public void setSelected(boolean set) {
		selected = set;
		invalidate();
	}

	/**
	 * True when both end points lie in the area.
	 */
	@Override
	public boolean isWithin(Rectangle area) {
		return area.contains(start) && area.contains(end);
	}

	@Override
	public boolean contains(Point point) {
		// Measures the distance to the segment, not the infinite line, so points beyond either end
		// do not hit.
		return Line2D.ptSegDist(start.x, start.y, end.x, end.y, point.x, point.y) <= HIT_DISTANCE;
	}

	@Override
	public void MouseOverActionStarted(DrawController controller) {
		mouseOver = true;
		update(controller);
	}

	@Override
	public void MouseOverActionStopped(DrawController controller) {
		mouseOver = false;
		update(controller);
	}
}
