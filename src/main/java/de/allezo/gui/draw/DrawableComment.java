package de.allezo.gui.draw;

import de.allezo.action.Configurable;
import de.allezo.gui.control.DrawController;
import de.allezo.gui.control.Movable;
import de.allezo.gui.control.Resizable;
import de.allezo.gui.control.Selectable;
import de.allezo.model.graph.GraphComment;
import de.allezo.util.Vector;

import java.awt.Point;
import java.awt.Rectangle;

import org.apache.batik.util.SVGConstants;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.svg.SVGDocument;

/**
 * A multi-line text note on the drawing. Its position is the upper left corner; only the width can
 * be resized, the height follows the number of lines.
 */
public class DrawableComment extends DrawableElement implements Selectable, Movable, Resizable, Configurable {
	private static final Logger log = Logger.getLogger(DrawableComment.class);

	public static final String ATTRIBUTE_TEXT = "text";
	public static final String ATTRIBUTE_WIDTH = "width";

	/**
	 * Widths are whole grid cells: 8 cells by default, and never fewer than 2 after resizeBy.
	 */
	public static final int DEFAULT_WIDTH = 8 * DrawableGrid.GRID_SIZE;
	private static final int MIN_WIDTH = 2 * DrawableGrid.GRID_SIZE;

	private static final int PADDING = 5;
	private static final int LINE_HEIGHT = 14;
	private static final int TEXT_SIZE = 11;
	private static final String TEXT_FONT = "Arial";
	private static final int HANDLE_WIDTH = 6;
	public static final String FRAME_COLOR = "#9E9E9E";
	private static final String FRAME_COLOR_SELECTED = "#FF8F00";

	/**
	 * The kind of comment; getName() is the value stored in project files.
	 */
	public enum CommentType {
		NOTE("note", "#FFF8C4");

		private final String typeName;
		private final String background;

		CommentType(String typeName, String background) {
			this.typeName = typeName;
			this.background = background;
		}

		public String getName() {
			return typeName;
		}

		/**
		 * @return the type whose name (or constant name) is s, ignoring case; NOTE when s is null
		 *         or unknown
		 */
		public static CommentType getType(String s) {
			for (CommentType t : values()) {
				// Matches either the stored name or the constant name. equalsIgnoreCase(null) is
				// false, so null falls through to NOTE.
				if (t.typeName.equalsIgnoreCase(s) || t.name().equalsIgnoreCase(s)) {
					return t;
				}
			}
			return NOTE;
		}
	}

	/**
	 * The edge of a comment that is dragged to resize it.
	 */
	public enum ResizeType {
		LEFT, RIGHT
	}

	private final CommentType type;
	private final Point position;
	private int width;
	private String[] lines;
	private int offsetX, offsetY;
	private boolean selected = false;
	private boolean mouseOver = false;
	private GraphComment graphComment;

	private final Element group, frame, text, leftHandle, rightHandle;

	public DrawableComment(SVGDocument doc, int posX, int posY, int width, CommentType type, String[] lines) {
		super(doc);
		// getPosition returns this same Point; changing it moves the comment only at the next
		// invalidate().
		this.position = new Point(posX, posY);
		this.width = width;
		this.type = type;
		this.lines = lines;

		group = createElement(SVGConstants.SVG_G_TAG);
		frame = createElement(SVGConstants.SVG_RECT_TAG);
		text = createElement(SVGConstants.SVG_TEXT_TAG);
		leftHandle = createElement(SVGConstants.SVG_RECT_TAG);
		rightHandle = createElement(SVGConstants.SVG_RECT_TAG);
		group.appendChild(frame);
		group.appendChild(text);
		group.appendChild(leftHandle);
		group.appendChild(rightHandle);

		// Runs last, since it sets attributes on every element created above.
		invalidate();
	}

	private Element createElement(String tag) {
		return doc.createElementNS(SVGConstants.SVG_NAMESPACE_URI, tag);
	}

	public CommentType getCommentType() {
		return type;
	}

	/**
	 * @return the upper left corner
	 */
	public Point getPosition() {
		return position;
	}

	public int getWidth() {
		return width;
	}

	private int getHeight() {
		// Three lines give 3 * 14 + 2 * 5 = 52.
		return lines.length * LINE_HEIGHT + 2 * PADDING;
	}

	public Rectangle getBoundingBox() {
		return new Rectangle(position.x, position.y, width, getHeight());
	}

	public GraphComment getGraphComment() {
		return graphComment;
	}

	public void setGraphComment(GraphComment graphComment) {
		this.graphComment = graphComment;
	}

	@Override
	public Element getElement() {
		return group;
	}

	@Override
	protected void invalidate() {
		updateLocation();
		int height = getHeight();
		// The frame is highlighted both while selected and while the mouse is over it.
		String frameColor = selected || mouseOver ? FRAME_COLOR_SELECTED : FRAME_COLOR;

		frame.setAttribute(DrawableGraph.TYPE_ATTRIBUTE, "comment");
		frame.setAttribute("width", String.valueOf(width));
		frame.setAttribute("height", String.valueOf(height));
		frame.setAttribute("fill", type.background);
		frame.setAttribute("stroke", frameColor);
		frame.setAttribute("stroke-width", "1");

		text.setAttribute("font-size", String.valueOf(TEXT_SIZE));
		text.setAttribute("font-family", TEXT_FONT);
		text.setAttribute("fill", "#000000");
		// setTextContent drops the previous lines before the new ones are appended.
		text.setTextContent("");
		for (int i = 0; i < lines.length; i++) {
			Element tspan = createElement(SVGConstants.SVG_TSPAN_TAG);
			tspan.setAttribute("x", String.valueOf(PADDING));
			// The baseline of line i lies 3 above the bottom of its 14-high row: the first line at
			// y = 16, the second at 30.
			tspan.setAttribute("y", String.valueOf(PADDING + (i + 1) * LINE_HEIGHT - 3));
			tspan.setTextContent(lines[i]);
			text.appendChild(tspan);
		}

		// The handles mark the two edges that can be dragged; they are shown only when selected.
		for (Element handle : new Element[] { leftHandle, rightHandle }) {
			handle.setAttribute(DrawableGraph.TYPE_ATTRIBUTE, "handle");
			handle.setAttribute("y", "0");
			handle.setAttribute("width", String.valueOf(HANDLE_WIDTH));
			handle.setAttribute("height", String.valueOf(height));
			handle.setAttribute("fill", FRAME_COLOR_SELECTED);
			handle.setAttribute("display", selected ? "inline" : "none");
		}
		// Each 6-wide handle is centred on its edge: from -3 to 3 and from width - 3 to width + 3.
		leftHandle.setAttribute("x", String.valueOf(-HANDLE_WIDTH / 2));
		rightHandle.setAttribute("x", String.valueOf(width - HANDLE_WIDTH / 2));
	}

	private void updateLocation() {
		// The drag offset moves only the drawing; position itself stays unchanged until moveTo.
		group.setAttribute("transform", "translate(" + (position.x + offsetX) + ", " + (position.y + offsetY) + ")");
	}

	/**
	 * @return the edge whose handle lies at p, or null; only a selected comment shows handles
	 */
	public ResizeType getResizeType(Point p) {
		// p is in drawing coordinates, like position. The left edge is tested first, so it wins
		// where both handles are within reach.
		if (!selected || p.y < position.y || p.y > position.y + getHeight()) {
			return null;
		}
		if (Math.abs(p.x - position.x) <= HANDLE_WIDTH / 2) {
			return ResizeType.LEFT;
		}
		if (Math.abs(p.x - (position.x + width)) <= HANDLE_WIDTH / 2) {
			return ResizeType.RIGHT;
		}
		return null;
	}

	// SELECTABLE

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
	 * True when the area contains the comment's centre.
	 */
	@Override
	public boolean isWithin(Rectangle area) {
		Rectangle box = getBoundingBox();
		// The centre is truncated to whole pixels before the test.
		return area.contains((int) box.getCenterX(), (int) box.getCenterY());
	}

	@Override
	public boolean contains(Point point) {
		return getBoundingBox().contains(point);
	}

	@Override
	public void MouseOverActionStarted(DrawController controller) {
		mouseOver = true;
		// Goes through update, so the redraw runs where the canvas allows DOM changes.
		update(controller);
	}

	@Override
	public void MouseOverActionStopped(DrawController controller) {
		mouseOver = false;
		update(controller);
	}

	// MOVABLE

	/**
	 * Moves the upper left corner to the grid point nearest to p.
	 */
	@Override
	public void moveTo(Point point) {
		position.setLocation(DrawableGrid.getPoint(point));
		// The preview offset is cleared, or it would be added on top of the new position.
		offsetX = 0;
		offsetY = 0;
		invalidate();
	}

	@Override
	public void moveBy(Vector offset) {
		// Ends in moveTo, so a move by an offset also snaps to the grid.
		moveTo(new Point(position.x + offset.getX(), position.y + offset.getY()));
	}

	/**
	 * Shows the comment displaced by the offset (snapped to the grid) without moving it.
	 */
	@Override
	public void setOffset(Vector offset) {
		Point p = DrawableGrid.getPoint(new Point(position.x + offset.getX(), position.y + offset.getY()));
		// The offset is the gap between the snapped point and the position, so the preview lands
		// where moveBy would put the comment.
		offsetX = p.x - position.x;
		offsetY = p.y - position.y;
		updateLocation();
	}

	public int getOffsetX() {
		return offsetX;
	}

	public int getOffsetY() {
		return offsetY;
	}

	// RESIZABLE

	/**
	 * Nothing to keep: the DrawController keeps the offset and passes amounts relative to the
	 * current edge to {@link #resizeBy(int, ResizeType)}.
	 */
	@Override
	public void setResizeOffset(Vector vector, ResizeType resizeType) {
	}

	/**
	 * Moves the given edge by amount, snapped to the grid; the width never falls below MIN_WIDTH.
	 */
	@Override
	public void resizeBy(int amount, ResizeType resizeType) {
		int left = position.x;
		int right = position.x + width;
		if (resizeType == ResizeType.RIGHT) {
			// The left edge stays fixed; the snapped right edge keeps at least MIN_WIDTH from it.
			right = Math.max(left + MIN_WIDTH, DrawableGrid.getPoint(new Point(right + amount, 0)).x);
		} else {
			// The right edge stays fixed; the left edge moves position.x and keeps at least
			// MIN_WIDTH away.
			left = Math.min(right - MIN_WIDTH, DrawableGrid.getPoint(new Point(left + amount, 0)).x);
		}
		position.x = left;
		width = right - left;
		invalidate();
	}

	// CONFIG

	/**
	 * "text" gives the lines joined by "\n", "width" the width.
	 */
	@Override
	public String getAttribute(String att) {
		switch (att) {
		case ATTRIBUTE_TEXT:
			// Splitting this again with "\n" loses trailing empty lines, because String.split
			// drops trailing empty strings.
			return String.join("\n", lines);
		case ATTRIBUTE_WIDTH:
			return String.valueOf(width);
		default:
			// Unknown names return null.
			log.error("Tried to get non existing attribute of DrawableComment (" + att + ")!");
			return null;
		}
	}

	/**
	 * "text" takes a String (lines separated by "\n"), "width" an Integer.
	 */
	@Override
	public void setAttribute(String att, Object val) {
		switch (att) {
		case ATTRIBUTE_TEXT:
			// val must be a String. An empty string gives one empty line, and trailing empty lines
			// are dropped. Nothing is redrawn until updateConfigs.
			lines = ((String) val).split("\n");
			break;
		case ATTRIBUTE_WIDTH:
			// val must be an Integer. It is taken as it is, without the grid snap or MIN_WIDTH
			// floor that resizeBy applies.
			width = (Integer) val;
			break;
		default:
			log.error("Tried to set non existing attribute of DrawableComment (" + att + ")!");
			break;
		}
	}

	@Override
	public void updateConfigs(DrawController drawC) {
		// Makes the changes from setAttribute visible.
		update(drawC);
	}
}
