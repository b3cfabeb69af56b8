/*
 * Draws one indicator of a graph node as an SVG group holding a filled rectangle with the
 * indicator's name centred in it, and answers hit tests for selection and dragging. Its position
 * is relative to the owning DrawableIndicatorGroup, which getBoundingBox adds back, and every move
 * request goes to that group, so indicators move together. invalidate rewrites all attributes from
 * the current position, selection and hover state, reading colors from the session settings.
 * getLineAnchor gives the point where the linked DrawableIndicatorArrow starts.
 */
package de.allezo.gui.draw;

import de.allezo.core.Session;
import de.allezo.gui.control.DrawController;
import de.allezo.gui.control.Movable;
import de.allezo.gui.control.Selectable;
import de.allezo.io.file.settings.SettingsValue;
import de.allezo.model.TypeOfConstruct;
import de.allezo.model.graph.GraphIndicator;
import de.allezo.util.Vector;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

import org.apache.batik.util.SVGConstants;
import org.w3c.dom.Element;
import org.w3c.dom.svg.SVGDocument;

public class DrawableIndicator extends DrawableElement implements Selectable, Movable {

    public static final String DEFAULT_BACKGROUND_COLOR = "#C8CCCC";
    public static final String DEFAULT_BACKGROUND_COLOR_SELECTED = "#9DA0A1";
    public static final String DEFAULT_FOREGROUND_COLOR = "#000000";
    public static final String DEFAULT_FOREGROUND_COLOR_SELECTED = "#000000";
    public static final String DEFAULT_BACKGROUND_COLOR_EXPORT = "#FFFFFF";
    public static final String DEFAULT_STROKE_COLOR_EXPORT = "#000000";
    public static final int DEFAULT_STROKE_WIDTH_EXPORT = 1;

    /**
     * Fixed box size in pixels, used for drawing, hit testing, centring the text and placing the
     * line anchor.
     */
    public static final int WIDTH = 90;
    public static final int HEIGHT = 15;
    public static final int TEXT_SIZE = 9;
    public static final String TEXT_FONT = "Arial";
    public static final String TEXT_WEIGHT = "bold";

    /**
     * True between MouseOverActionStarted and MouseOverActionStopped; together with selected it
     * picks the highlighted colors in invalidate.
     */
    private boolean mouseOver_ = false;

    private final GraphIndicator indicator;
    private Point position;
    private boolean selected;
    /**
     * SVG nodes indexed by Elements ordinal, so index 0 is the group that holds the other two.
     */
    private Element[] elements;

    private final DrawableIndicatorGroup group;

    /**
     * Stays null after the public constructor until setIndicatorArrow is called; the copying
     * constructor builds its own arrow.
     */
    private DrawableIndicatorArrow arrow;

    public DrawableIndicator(SVGDocument doc, GraphIndicator indicator, DrawableIndicatorGroup group) {
        super(doc);
        this.indicator = indicator;
        selected = false;
        this.group = group;
        position = new Point(0,0);
        buildElements();
    }

    /**
     * Draws the same model indicator again, possibly in another SVG document, for a new group;
     * selection is reset and a new arrow is made rather than shared.
     */
    protected DrawableIndicator(SVGDocument doc, DrawableIndicator draft, DrawableIndicatorGroup group) {
        super(doc);
        indicator = draft.indicator;
        selected = false;
        this.group = group;
        arrow = new DrawableIndicatorArrow(doc, this, group);
        buildElements();
    }

    public void setIndicatorArrow(DrawableIndicatorArrow dia) {
        arrow = dia;
    }

    public DrawableIndicatorArrow getIndicatorArrow() {
        return arrow;
    }

    public Point getPosition() {
        return position;
    }

    public GraphIndicator getIndicator() {
        return indicator;
    }

    public DrawableIndicatorGroup getIndicatorGroup() {
        return group;
    }

    /**
     * Returns the arrow's attachment point in group coordinates: the vertical middle of the box,
     * on its right edge when the group is LEFT and its left edge otherwise, moved away from the
     * box by the marker size for latent variables. For position (10,20), LEFT and latent: y = 20 +
     * 15/2 = 27, x = 10 + 90 + ARROW_MARKER_SIZE.
     */
    public Point getLineAnchor() {
        Point p = new Point((int)position.getX(),(int)position.getY()+DrawableIndicator.HEIGHT/2);
        if(group.getIndicatorPosition()== DrawableIndicatorGroup.IndicatorPosition.LEFT) {
            p.x += DrawableIndicator.WIDTH;
        }
        if(getIndicatorGroup().getNode().getNode().getOuterModel().equals(TypeOfConstruct.LatentVariable)) {
            if(group.getIndicatorPosition()== DrawableIndicatorGroup.IndicatorPosition.LEFT) {
                p.x += GraphInterface.ARROW_MARKER_SIZE;
            } else {
                p.x -= GraphInterface.ARROW_MARKER_SIZE;
            }
        }
        return p;
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public Element getElement() {
        return elements[0];
    }

    @Override
    public void setSelected(boolean b) {
        // Redraws at once so the highlight colors follow the new state.
        selected = b;
        invalidate();
    }

    public void setPosition(Point position) {
        this.position = position;
    }

    /**
     * Hit test on the full box in group coordinates; Rectangle.contains includes the top and left
     * edges but not the bottom and right ones.
     */
    @Override
    public boolean contains(Point p) {
        Rectangle r = new Rectangle((int)position.getX(), (int)position.getY(), WIDTH, HEIGHT );
        return r.contains(p);
    }

    /**
     * Counts the indicator as inside a selection rectangle only when its centre is, e.g. position
     * (10,20) tests the point (55,27).
     */
    @Override
    public boolean isWithin(Rectangle r) {
        Point p = new Point((int)position.getX()+WIDTH/2, (int)position.getY()+HEIGHT/2);
        return r.contains(p);
    }

    /**
     * Creates fresh, empty SVG nodes; GROUP must stay the first constant because later ones are
     * appended to it and getElement returns index 0. Attributes are set only by invalidate.
     */
    public void buildElements() {
        elements = new Element[Elements.values().length];
        for(Elements e : Elements.values()) {
            elements[e.ordinal()] = doc.createElementNS(SVGConstants.SVG_NAMESPACE_URI, e.getElement());
            if(!e.equals(Elements.GROUP))
                elements[Elements.GROUP.ordinal()].appendChild(elements[e.ordinal()]);
        }
    }

    /**
     * Moving rewrites only the group's translate, so the children keep their local coordinates
     * starting at the origin.
     */
    public void updatePosition() {
        elements[Elements.GROUP.ordinal()].setAttribute("transform", "translate(" + (int) getPosition().getX() + ", " + (int) getPosition().getY() + ")");
    }

    @Override
    protected void invalidate() {
        updatePosition();

        elements[Elements.GROUP.ordinal()].setAttribute("render-order", "-1");
        // Tags the rectangle with the indicator type so the element's kind can be read back from
        // the DOM.
        elements[Elements.RECTANGLE.ordinal()].setAttribute(DrawableGraph.TYPE_ATTRIBUTE, "indicator");

        elements[Elements.RECTANGLE.ordinal()].setAttribute("width", String.valueOf(WIDTH));
        elements[Elements.RECTANGLE.ordinal()].setAttribute("height", String.valueOf(HEIGHT));
        elements[Elements.RECTANGLE.ordinal()].setAttribute("x", String.valueOf(0));
        elements[Elements.RECTANGLE.ordinal()].setAttribute("y", String.valueOf(0));
        elements[Elements.RECTANGLE.ordinal()].setAttribute("stroke-width", "0");

        elements[Elements.TEXT.ordinal()].setAttribute("text-anchor", "middle");
        elements[Elements.TEXT.ordinal()].setAttribute("x", String.valueOf(WIDTH/2));
        // Text is centred at x 45; its baseline sits at 15/2 + 4 = 11, four pixels below the box's
        // middle.
        elements[Elements.TEXT.ordinal()].setAttribute("y", String.valueOf((HEIGHT/2)+4));
        elements[Elements.TEXT.ordinal()].setAttribute("font-size", String.valueOf(TEXT_SIZE));
        elements[Elements.TEXT.ordinal()].setAttribute("font-weight", TEXT_WEIGHT);
        elements[Elements.TEXT.ordinal()].setAttribute("font-family", TEXT_FONT);
        elements[Elements.TEXT.ordinal()].setTextContent(indicator.getName());

        String foregroundColor;
        String backgroundColor;
        if (isSelected() || mouseOver_) {
            foregroundColor = Session.getSession().getSettings().getStringSetting(SettingsValue.color_indicator_foreground_selected);
            backgroundColor = Session.getSession().getSettings().getStringSetting(SettingsValue.color_indicator_background_selected);
        } else {
            foregroundColor = Session.getSession().getSettings().getStringSetting(SettingsValue.color_indicator_foreground);
            backgroundColor = Session.getSession().getSettings().getStringSetting(SettingsValue.color_indicator_background);
        }

        elements[Elements.RECTANGLE.ordinal()].setAttribute("fill", backgroundColor);
        elements[Elements.TEXT.ordinal()].setAttribute("fill", foregroundColor);
    }

    @Override
    public void moveBy(Vector v) {
        // Passing moves to the group means dragging one indicator moves all indicators of its
        // group; this element's own position is not changed here.
        getIndicatorGroup().moveBy(v);
    }

    @Override
    public void moveTo(Point p) {
        getIndicatorGroup().moveTo(p);
    }

    @Override
    public void setOffset(Vector v) {
        getIndicatorGroup().setOffset(v);
    }

    /**
     * Adds the group position to the group-relative one, e.g. position (10,20) in a group at
     * (300,100) gives a 90 by 15 box at (310,120).
     */
    public Rectangle getBoundingBox() {
        Rectangle boundingBox = new Rectangle(position, new Dimension(WIDTH, HEIGHT));
        boundingBox.translate((int)group.getPosition().getX(), (int)group.getPosition().getY());
        return boundingBox;
    }

    public DrawableIndicator clone(DrawableIndicatorGroup group) {
        return clone(doc, group);
    }

    public DrawableIndicator clone(SVGDocument doc, DrawableIndicatorGroup group) {
        return new DrawableIndicator(doc, this, group);
    }

    @Override
    public void MouseOverActionStarted(DrawController dc) {
        // Flags hover and redraws through the controller; MouseOverActionStopped clears the flag
        // the same way.
        mouseOver_ = true;
        update(dc);
    }

    @Override
    public void MouseOverActionStopped(DrawController dc) {
        mouseOver_ = false;
        update(dc);
    }

    private enum Elements {
        GROUP ("g"),
        RECTANGLE ("rect"),
        TEXT ("text");

        private final String element;

        Elements(String element) {
            this.element = element;
        }

        public String getElement() {
            return element;
        }
    }
}
