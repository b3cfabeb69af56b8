/*
 * Lays out a vertical stack of indicators and their arrows beside a graph node, inside one SVG
 * group. The group's transform is its node-relative position plus an offset. The side, LEFT or
 * RIGHT, follows the sign of the drawn x and picks the column each indicator sits in. moveTo and
 * moveBy snap the position with DrawableGrid against the node's bounding box, grown by the stack
 * height, and then updateLocation redraws. invalidate instead redraws at the stored position and
 * offset and rebuilds every indicator and arrow; adding indicators re-snaps, removing them does
 * not. In Session.TESTMODE a filled rect shows the collider box.
 */
package de.allezo.gui.draw;

import de.allezo.core.Session;
import de.allezo.gui.control.BoxCollider;
import de.allezo.gui.control.Movable;
import de.allezo.util.Vector;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;

import org.apache.batik.util.SVGConstants;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.svg.SVGDocument;

public class DrawableIndicatorGroup extends DrawableElement implements Movable, BoxCollider {
	private static final Logger log = Logger.getLogger(DrawableIndicatorGroup.class);
	
	public static final int VERTICAL_MARGIN = 8;
	public static final int HORIZONTAL_MARGIN = 40;

	/**
	 * Each side carries a default point, mirrored about x = 0.
	 */
	public enum IndicatorPosition {
		LEFT(new Point(-84, 0)), RIGHT(new Point(84, 0));

		private final Point defaultPosition;

		private IndicatorPosition(Point defaultPosition) {
			this.defaultPosition = defaultPosition;
		}

		public Point getDefaultPosition() {
			return this.defaultPosition;
		}
	}

	/**
	 * Starts on LEFT unless copied from a draft. setPosition and updateLocation change it only for
	 * a nonzero x, so x = 0 keeps the previous side.
	 */
	private IndicatorPosition indicatorPosition = IndicatorPosition.LEFT;

	private final DrawableGraphNode node;
	private final ArrayList<DrawableIndicator> indicators;
	private final ArrayList<DrawableIndicatorArrow> indicatorArrows;

	/**
	 * Relative to the node: getNodeLineAnchor, updateLocation and getColliderBox all add
	 * node.getPosition() to it.
	 */
	private Point position;
	/**
	 * Added to position for drawing. moveBy zeroes both offsets, and updateLocation resets them so
	 * that position plus offset equals the snapped point it drew.
	 */
	private int offsetX;
	private int offsetY;

	private Element element;
	private Element collider;

	public DrawableIndicatorGroup(SVGDocument svgDoc, DrawableGraphNode node, Point initialPosition) {
		super(svgDoc);
		this.node = node;
		this.indicators = new ArrayList<DrawableIndicator>();
		this.indicatorArrows = new ArrayList<DrawableIndicatorArrow>();
		this.position = initialPosition;
		buildElement();
	}

	/**
	 * Copies only the side and a clone of the draft's position, so moving either group leaves the
	 * other in place. Indicators are not copied, and a new SVG group is built.
	 */
	public DrawableIndicatorGroup(SVGDocument svgDoc, DrawableIndicatorGroup draft, DrawableGraphNode node) {
		super(svgDoc);
		this.indicatorPosition = draft.indicatorPosition;
		this.node = node;
		this.indicators = new ArrayList<DrawableIndicator>();
		this.indicatorArrows = new ArrayList<DrawableIndicatorArrow>();
		this.position = (Point) draft.position.clone();
		buildElement();
	}

	@Override
	public Element getElement() {
		return element;
	}

	/**
	 * Computes b, the group origin in absolute coordinates, and asks the node for its line anchor
	 * toward b; latent variables use the one-argument form. Returns the anchor minus b, so the
	 * result is relative to the group origin.
	 */
	public Point getNodeLineAnchor() {
		Point b = new Point(node.getPosition());
		b.x += position.x+offsetX;
		b.y += position.y+offsetY;
		
		Point a;
		switch (node.getNode().getOuterModel()) {
		case LatentVariable:
			a = node.getLineAnchor(b);
			break;
		default:
			a = node.getLineAnchor(b, 1);
			break;
		}
		
		a.x -= b.x;
		a.y -= b.y;
		
		return a;
	}

	public Point getPosition() {
		return position;
	}

	public IndicatorPosition getIndicatorPosition() {
		return indicatorPosition;
	}

	/**
	 * Only stores the point and the side; nothing is redrawn until invalidate or a move.
	 */
	public void setPosition(Point newPosition) {
		if (newPosition.x > 0) {
			indicatorPosition = IndicatorPosition.RIGHT;
		} else if (newPosition.x < 0) {
			indicatorPosition = IndicatorPosition.LEFT;
		}
		position = newPosition;
	}

	public int getOffsetX() {
		return offsetX;
	}

	public int getOffsetY() {
		return offsetY;
	}

	public DrawableGraphNode getNode() {
		return node;
	}

	public ArrayList<DrawableIndicator> getIndicators() {
		return indicators;
	}

	/**
	 * Replaces element with a fresh empty group, so anything appended to the old one is not
	 * carried over. The collider rect exists only in TESTMODE, which updateCollider relies on.
	 */
	public void buildElement() {
		element = doc.createElementNS(SVGConstants.SVG_NAMESPACE_URI, SVGConstants.SVG_G_TAG);

		if (Session.TESTMODE) {
			collider = doc.createElementNS(SVGConstants.SVG_NAMESPACE_URI, SVGConstants.SVG_RECT_TAG);
			element.appendChild(collider);
		}

		invalidate();
	}

	public void addDrawableIndicator(DrawableIndicator toAdd) {
		indicators.add(toAdd);

		if (toAdd.getIndicatorArrow() == null) {
			log.error("Indicator without arrow! How is it supposed to hunt!?");
		}

		indicatorArrows.add(toAdd.getIndicatorArrow());
		// Moving to the current position is a zero move that still re-snaps, because the grown
		// node box depends on the new indicator count.
		moveTo(position);
		invalidate();
	}

	public void addDrawableIndicators(ArrayList<DrawableIndicator> toAdd) {
		for (DrawableIndicator i : toAdd) {
			indicators.add(i);
			if (i.getIndicatorArrow() == null) {
				log.error("Indicator without arrow! How is it supposed to hunt!?");
			}
			indicatorArrows.add(i.getIndicatorArrow());
		}
		
		moveTo(position);
		invalidate();
	}

	/**
	 * Unlike adding, removal does not re-snap, so the group keeps its position even though its
	 * stack is shorter.
	 */
	public void removeIndicators(ArrayList<DrawableIndicator> indicatorDeleteList) {
		for (DrawableIndicator i : indicatorDeleteList) {
			indicators.remove(i);
			indicatorArrows.remove(i.getIndicatorArrow());
		}
		invalidate();
	}

	public void removeDrawableIndicator(DrawableIndicator toDelete) {
		indicators.remove(toDelete);
		indicatorArrows.remove(toDelete.getIndicatorArrow());
		invalidate();
	}

	public void updatePosition() {
		element.setAttribute(SVGConstants.SVG_TRANSFORM_ATTRIBUTE,
				SVGConstants.SVG_TRANSLATE_VALUE
						+ "(" + ((int) getPosition().getX() + offsetX)
						+ ", " + ((int) getPosition().getY() + offsetY)
						+ ")");
	}

	@Override
	protected void invalidate() {
		// updatePosition writes the transform at position plus offset, where updateLocation drew it.
		updatePosition();

		// With n indicators the stack is n*HEIGHT + (n-1)*8 tall and starts at minus half that.
		// For n = 3 the top is at -(3*HEIGHT+16)/2, and each next indicator sits HEIGHT+8 lower.
		// LEFT places indicators at x = -130, RIGHT at x = 40.
		for (int i = 0; i < indicators.size(); i++) {
			if (indicatorPosition.equals(IndicatorPosition.LEFT)) {
				indicators.get(i).setPosition(
						new Point(-130,
								-((indicators.size() * DrawableIndicator.HEIGHT + (indicators.size() - 1)
										* VERTICAL_MARGIN)
										/ 2) + i * (VERTICAL_MARGIN + DrawableIndicator.HEIGHT)));
			} else {
				indicators.get(i).setPosition(
						new Point(40,
								-((indicators.size() * DrawableIndicator.HEIGHT + (indicators.size() - 1)
										* VERTICAL_MARGIN)
										/ 2) + i * (VERTICAL_MARGIN + DrawableIndicator.HEIGHT)));
			}
			// Each indicator is fully invalidated here, whereas updateLocation only rewrites their
			// transforms.
			indicators.get(i).invalidate();
		}

		for (DrawableIndicatorArrow indicatorArrow : indicatorArrows) {
			indicatorArrow.invalidate();
		}

		updateCollider();
	}

	/**
	 * Converts position plus offset to absolute coordinates and passes it to DrawableGrid.getPoint
	 * with the node box grown by one GRID_SIZE sideways and by the stack half-height vertically.
	 * It then converts the result back and writes that point as the transform.
	 */
	private void updateLocation() {
		int x = (int) position.getX() + offsetX;
		int y = (int) position.getY() + offsetY;

		Point p = new Point(x, y);

		p.translate((int) node.getPosition().getX(), (int) node.getPosition().getY());

		Rectangle boundingBoxNode = node.getBoundingBox(false);
		// growY is half the stack height. Adding GRID_SIZE - growY % GRID_SIZE rounds it up to the
		// next multiple; an exact multiple still gains a whole GRID_SIZE.
		int growY = (indicators.size() * DrawableIndicator.HEIGHT + (indicators.size() - 1) * VERTICAL_MARGIN) / 2;
		boundingBoxNode.grow(DrawableGrid.GRID_SIZE,
				growY + (DrawableGrid.GRID_SIZE - growY % DrawableGrid.GRID_SIZE));

		p = DrawableGrid.getPoint(p, boundingBoxNode);
		p.translate((int) -node.getPosition().getX(), (int) -node.getPosition().getY());

		element.setAttribute(SVGConstants.SVG_TRANSFORM_ATTRIBUTE,
				SVGConstants.SVG_TRANSLATE_VALUE
						+ "(" + p.x
						+ ", " + p.y
						+ ")");

		// Storing the snap as an offset leaves position unchanged, so a later setOffset or
		// invalidate starts from the same base.
		offsetX = p.x - position.x;
		offsetY = p.y - position.y;

		// The side comes from the snapped point, not from position, so a snap across x = 0 flips
		// the stack to the other column.
		if (p.getX() > 0) {
			indicatorPosition = IndicatorPosition.RIGHT;
		} else if (p.getX() < 0) {
			indicatorPosition = IndicatorPosition.LEFT;
		}

		for (int i = 0; i < indicators.size(); i++) {
			if (indicatorPosition.equals(IndicatorPosition.LEFT)) {
				indicators.get(i).setPosition(
						new Point(-130,
								-((indicators.size() * DrawableIndicator.HEIGHT + (indicators.size() - 1)
										* VERTICAL_MARGIN)
										/ 2) + i * (VERTICAL_MARGIN + DrawableIndicator.HEIGHT)));
			} else {
				indicators.get(i).setPosition(
						new Point(40,
								-((indicators.size() * DrawableIndicator.HEIGHT + (indicators.size() - 1)
										* VERTICAL_MARGIN)
										/ 2) + i * (VERTICAL_MARGIN + DrawableIndicator.HEIGHT)));
			}
			// Only transforms are rewritten here, rather than invalidating each indicator.
			indicators.get(i).updatePosition();
		}

		for (DrawableIndicatorArrow arrow : indicatorArrows) {
			arrow.updateLocation();
		}
	}

	/**
	 * Applies the move and snaps the new absolute point against the grown node box. It snaps the
	 * relative result once more with DrawableGrid.getPoint, then clears the offset so the snapped
	 * position alone is drawn.
	 */
	@Override
	public void moveBy(Vector v) {
		position.translate(v.getX(), v.getY());

		position.translate((int) node.getPosition().getX(), (int) node.getPosition().getY());

		Rectangle boundingBoxNode = node.getBoundingBox(false);
		int growY = (indicators.size() * DrawableIndicator.HEIGHT + (indicators.size() - 1) * VERTICAL_MARGIN) / 2;
		boundingBoxNode.grow(DrawableGrid.GRID_SIZE,
				growY + (DrawableGrid.GRID_SIZE - growY % DrawableGrid.GRID_SIZE));

		position = DrawableGrid.getPoint(position, boundingBoxNode);
		position.translate((int) -node.getPosition().getX(), (int) -node.getPosition().getY());

		position = DrawableGrid.getPoint(position);
		offsetX = 0;
		offsetY = 0;

		updateLocation();
		updateCollider();
	}

	/**
	 * Returns early outside TESTMODE, because collider is created only in that mode and is null
	 * otherwise.
	 */
	private void updateCollider() {
		if (!Session.TESTMODE)
			return;
		Rectangle colliderBox = getColliderBox();
		collider.setAttribute(SVGConstants.SVG_WIDTH_ATTRIBUTE, String.valueOf(colliderBox.width));
		collider.setAttribute(SVGConstants.SVG_HEIGHT_ATTRIBUTE, String.valueOf(colliderBox.height));

		int x = 0;
		int y = -(colliderBox.height / 2);

		// The rect is anchored at the group origin and centred vertically; on the LEFT side it
		// extends leftward by its full width.
		if (indicatorPosition.equals(IndicatorPosition.LEFT)) {
			x -= colliderBox.width;
		}

		collider.setAttribute(SVGConstants.SVG_X_ATTRIBUTE, String.valueOf(x));
		collider.setAttribute(SVGConstants.SVG_Y_ATTRIBUTE, String.valueOf(y));
		collider.setAttribute(SVGConstants.SVG_FILL_ATTRIBUTE, "#FF00FF");
	}

	@Override
	public void moveTo(Point p) {
		// The vector is the difference to the current position, so the group ends at p before
		// snapping.
		moveBy(new Vector(p.x - position.x, p.y - position.y));

	}

	@Override
	public void setOffset(Vector v) {
		offsetX = v.getX();
		offsetY = v.getY();

		updateLocation();
		updateCollider();
	}

	/**
	 * Unites the point position with every indicator and arrow box, then shifts the union by the
	 * node's position.
	 */
	public Rectangle getBoundingBox() {
		Rectangle boundingBox = new Rectangle(position);

		for (DrawableIndicator indicator : indicators) {
			boundingBox.add(indicator.getBoundingBox());
		}
		for (DrawableIndicatorArrow indicatorArrow : indicatorArrows) {
			boundingBox.add(indicatorArrow.getBoundingBox());
		}

		boundingBox.translate(node.getPosition().x, node.getPosition().y);
		return boundingBox;
	}

	/**
	 * Takes the same union but without arrows, makes it 16 taller and places it like the TESTMODE
	 * rect. It is made absolute by adding position, node position, node offset and group offset.
	 * Any NullPointerException yields an empty Rectangle at the origin.
	 */
	@Override
	public Rectangle getColliderBox() {
		try {			
			Rectangle boundingBox = new Rectangle(position);

			for (DrawableIndicator indicator : indicators) {
				boundingBox.add(indicator.getBoundingBox());
			}

			boundingBox.height += 16;

			int x = 0;
			int y = -(boundingBox.height / 2);

			if (indicatorPosition.equals(IndicatorPosition.LEFT)) {
				x -= boundingBox.width;
			}

			Point p = new Point(x, y);
			p.translate(position.x + node.getPosition().x + node.getOffsetX() + offsetX,
					position.y + node.getPosition().y + node.getOffsetY() + offsetY);
			return new Rectangle(p.x, p.y, boundingBox.width, boundingBox.height);
		} catch (NullPointerException exception) {
			return new Rectangle();
		}
	}

}
