package de.allezo.gui.draw;

import de.allezo.core.Session;
import de.allezo.io.file.settings.SettingsValue;

import java.awt.Point;
import java.awt.Rectangle;

import org.apache.batik.util.SVGConstants;
import org.w3c.dom.Element;
import org.w3c.dom.svg.SVGDocument;

/**
 * The grid all objects snap to, and its drawing, which is shown only while the setting view_grid
 * is on.
 */
public class DrawableGrid extends DrawableElement {

	/**
	 * Sets both the drawn cell size and the snapping step. Being odd, it never lets snap meet an
	 * exact half.
	 */
	public static final int GRID_SIZE = 21;

	private static final String PATTERN_ID = "grid";
	private static final String LINE_COLOR = "#E6E6E6";

	private final Element element;

	public DrawableGrid(SVGDocument doc, int width, int height) {
		super(doc);
		element = doc.createElementNS(SVGConstants.SVG_NAMESPACE_URI, SVGConstants.SVG_G_TAG);

		Element defs = doc.createElementNS(SVGConstants.SVG_NAMESPACE_URI, SVGConstants.SVG_DEFS_TAG);
		Element pattern = doc.createElementNS(SVGConstants.SVG_NAMESPACE_URI, SVGConstants.SVG_PATTERN_TAG);
		pattern.setAttribute("id", PATTERN_ID);
		pattern.setAttribute("width", String.valueOf(GRID_SIZE));
		pattern.setAttribute("height", String.valueOf(GRID_SIZE));
		pattern.setAttribute("patternUnits", "userSpaceOnUse");
		// One cell: its top and left border, so the cells together draw every grid line once.
		Element path = doc.createElementNS(SVGConstants.SVG_NAMESPACE_URI, SVGConstants.SVG_PATH_TAG);
		// With 21 this gives "M 21 0 L 0 0 0 21": the top edge, then the left edge.
		path.setAttribute("d", "M " + GRID_SIZE + " 0 L 0 0 0 " + GRID_SIZE);
		path.setAttribute("fill", "none");
		path.setAttribute("stroke", LINE_COLOR);
		path.setAttribute("stroke-width", "1");
		pattern.appendChild(path);
		defs.appendChild(pattern);
		element.appendChild(defs);

		Element rect = doc.createElementNS(SVGConstants.SVG_NAMESPACE_URI, SVGConstants.SVG_RECT_TAG);
		rect.setAttribute("width", String.valueOf(width));
		rect.setAttribute("height", String.valueOf(height));
		rect.setAttribute("fill", "url(#" + PATTERN_ID + ")");
		element.appendChild(rect);

		invalidate();
	}

	@Override
	public Element getElement() {
		return element;
	}

	@Override
	protected void invalidate() {
		boolean visible = Session.getSession().getSettings().getBooleanSetting(SettingsValue.view_grid);
		// Reads the setting only when called, so it must be called again after view_grid changes.
		element.setAttribute("display", visible ? "inline" : "none");
	}

	/**
	 * @return a new point at the grid point nearest to p; p is not changed
	 */
	public static Point getPoint(Point p) {
		return new Point(snap(p.x), snap(p.y));
	}

	/**
	 * Snaps p to the grid. If the grid point lies in forbidden, it is pushed along one axis to the
	 * nearest grid point outside the rectangle.
	 * 
	 * @return a new grid point; p is not changed
	 */
	public static Point getPoint(Point p, Rectangle forbidden) {
		Point q = getPoint(p);
		if (!forbidden.contains(q)) {
			return q;
		}
		// Rectangle.contains includes x but excludes x + width. So left is the last multiple
		// strictly below x, and right is the first multiple at or above x + width. For example, x
		// 30 and width 40 give left 21 and right 84.
		int left = Math.floorDiv(forbidden.x - 1, GRID_SIZE) * GRID_SIZE;
		int right = -Math.floorDiv(-(forbidden.x + forbidden.width), GRID_SIZE) * GRID_SIZE;
		int top = Math.floorDiv(forbidden.y - 1, GRID_SIZE) * GRID_SIZE;
		int bottom = -Math.floorDiv(-(forbidden.y + forbidden.height), GRID_SIZE) * GRID_SIZE;

		// q lies inside, so every distance is non-negative. On a tie the earlier candidate wins:
		// left, then right, top, bottom. For example, p (50,50) in the box from (30,30) to (70,70)
		// snaps to (42,42) and is pushed to (21,42).
		Point best = new Point(left, q.y);
		int distance = q.x - left;
		if (right - q.x < distance) {
			best = new Point(right, q.y);
			distance = right - q.x;
		}
		if (q.y - top < distance) {
			best = new Point(q.x, top);
			distance = q.y - top;
		}
		if (bottom - q.y < distance) {
			best = new Point(q.x, bottom);
		}
		return best;
	}

	private static int snap(int v) {
		// For example, 31 becomes 21 and 32 becomes 42.
		return (int) Math.round(v / (double) GRID_SIZE) * GRID_SIZE;
	}
}
