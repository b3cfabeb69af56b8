/*
 * Draws the line from one indicator to its node as an SVG polyline with an end marker, plus a
 * label that can show a numeric result beside it. updateLocation builds four points in group
 * coordinates from the indicator's line anchor, a 40-pixel horizontal stub and the group's node
 * anchor, and orders them so the marker lands at the node or the indicator. invalidate recomputes
 * the points, then sets the fixed line and text style; setResult and clearResult change only the
 * label text.
 */
package de.allezo.gui.draw;

import de.allezo.core.Session;
import de.allezo.io.file.settings.SettingsValue;
import de.allezo.model.TypeOfConstruct;

import java.awt.Point;
import java.awt.Rectangle;
import java.math.RoundingMode;
import java.text.DecimalFormat;

import org.apache.batik.util.SVGConstants;
import org.w3c.dom.Element;
import org.w3c.dom.svg.SVGDocument;

public class DrawableIndicatorArrow extends DrawableElement {

    public static final int LINE_WIDTH = 1;

    private static final String LINE_COLOR = "black";
    private static final int TEXT_SIZE = 10;
    private static final String TEXT_COLOR = "black";
    private static final String TEXT_FONT = "Arial";
    private static final String TEXT_WEIGHT = "bold";

    private Element[] elements;
    private final DrawableIndicator drawableIndicator;
    private final DrawableIndicatorGroup drawableIndicatorGroup;
    /**
     * Filled by updateLocation and kept so getBoundingBox can use the last computed shape.
     */
    private final Point[] anchorPoints;

    private enum Elements {
        GROUP ("g"),
        LINE ("polyline"),
        RESULT ("text");

        private final String element;

        Elements(String element) {
            this.element = element;
        }

        public String getElement() {
            return element;
        }
    }

    public DrawableIndicatorArrow(SVGDocument doc, DrawableIndicator drawableIndicator, DrawableIndicatorGroup drawableIndicatorGroup) {
        super(doc);
        this.drawableIndicator = drawableIndicator;
        this.drawableIndicatorGroup = drawableIndicatorGroup;
        anchorPoints = new Point[4];
        buildElement();
    }

    @Override
    public Element getElement() {
        return elements[0];
    }

    public DrawableIndicator getIndicator() {
        return drawableIndicator;
    }

    /**
     * Same layout as DrawableIndicator: GROUP comes first so the polyline and text can be appended
     * to it and getElement returns it.
     */
    public void buildElement() {
        elements = new Element[Elements.values().length];
        for(Elements e : Elements.values()) {
            elements[e.ordinal()] = doc.createElementNS(SVGConstants.SVG_NAMESPACE_URI, e.getElement());
            if(!e.equals(Elements.GROUP))
                elements[Elements.GROUP.ordinal()].appendChild(elements[e.ordinal()]);
        }
    }

    public void updateLocation() {

        anchorPoints[0] = drawableIndicator.getLineAnchor();

        if(drawableIndicatorGroup.getIndicatorPosition()== DrawableIndicatorGroup.IndicatorPosition.LEFT) {
            // The stub runs 40 pixels toward the node; for latent variables the marker size is
            // taken back, so its end matches the non-latent case despite the shift in
            // getLineAnchor. E.g. anchor x 100 on the LEFT side gives 140.
            anchorPoints[1] = new Point((int)anchorPoints[0].getX()+40, (int)anchorPoints[0].getY());
            if(drawableIndicatorGroup.getNode().getNode().getOuterModel().equals(TypeOfConstruct.LatentVariable)) {
                anchorPoints[1].x -= GraphInterface.ARROW_MARKER_SIZE;
            }
        } else {
            anchorPoints[1] = new Point((int)anchorPoints[0].getX()-40, (int)anchorPoints[0].getY());
            if(drawableIndicatorGroup.getNode().getNode().getOuterModel().equals(TypeOfConstruct.LatentVariable)) {
                anchorPoints[1].x += GraphInterface.ARROW_MARKER_SIZE;
            }
        }
        anchorPoints[2] = new Point(0, 0);
        anchorPoints[3] = drawableIndicatorGroup.getNodeLineAnchor();

        StringBuilder lineAnchorPoints = new StringBuilder();

        // The point order decides at which end the arrow marker is drawn
        if(drawableIndicatorGroup.getNode().getNode().getAttribute("measurementModel").equals(TypeOfConstruct.EmergentVariable)) {
            // Indicator first and node anchor last, so marker-end puts the arrow head at the node.
            for (Point p : anchorPoints) {
                lineAnchorPoints.append(p.getX()).append(",").append(p.getY()).append(" ");
            }
        } else {
            // Reversed order ends the line at the indicator, so the head points at the indicator.
            for(int j = anchorPoints.length-1; j>=0; j--) {
                lineAnchorPoints.append(anchorPoints[j].getX()).append(",").append(anchorPoints[j].getY()).append(" ");
            }
        }

        elements[Elements.LINE.ordinal()].setAttribute("points", lineAnchorPoints.toString());

        // The label sits 5 pixels back from the stub's end toward the indicator and 5 above it,
        // aligned so the text runs along the stub; a stub end of (140,27) on the LEFT side gives x
        // 135, y 22.
        if(getIndicator().getIndicatorGroup().getIndicatorPosition() == DrawableIndicatorGroup.IndicatorPosition.LEFT) {
            elements[Elements.RESULT.ordinal()].setAttribute("x", String.valueOf(anchorPoints[1].getX()-5));
            elements[Elements.RESULT.ordinal()].setAttribute("text-anchor", "end");
        } else {
            elements[Elements.RESULT.ordinal()].setAttribute("x", String.valueOf(anchorPoints[1].getX()+5));
            elements[Elements.RESULT.ordinal()].setAttribute("text-anchor", "start");
        }
        elements[Elements.RESULT.ordinal()].setAttribute("y", String.valueOf(anchorPoints[1].getY()-5));
    }

    @Override
    protected void invalidate() {
        updateLocation();

        elements[Elements.LINE.ordinal()].setAttribute("fill", "none");
        elements[Elements.LINE.ordinal()].setAttribute("stroke", LINE_COLOR);
        elements[Elements.LINE.ordinal()].setAttribute("stroke-width", String.valueOf(LINE_WIDTH));
        // Refers to a marker with id pf1, which must be defined in the same SVG document for the
        // head to appear.
        elements[Elements.LINE.ordinal()].setAttribute("marker-end", "url(#pf1)");

        elements[Elements.RESULT.ordinal()].setAttribute("font-size", String.valueOf(TEXT_SIZE));
        elements[Elements.RESULT.ordinal()].setAttribute("font-weight", TEXT_WEIGHT);
        elements[Elements.RESULT.ordinal()].setAttribute("font-family", TEXT_FONT);
        elements[Elements.RESULT.ordinal()].setAttribute("fill", TEXT_COLOR);
    }

    /**
     * Shows exactly the configured number of decimal places, rounding half up, with at least one
     * integer digit; with two places 0.4567 gives 0.46 and 0.5 gives 0.50, using the default
     * locale's symbols.
     */
    public void setResult(double result) {
        DecimalFormat df = new DecimalFormat();
        df.setMinimumIntegerDigits(1);
        df.setMinimumFractionDigits(Session.getSession().getSettings().getIntegerSetting(SettingsValue.result_decimal_places));
        df.setMaximumFractionDigits(Session.getSession().getSettings().getIntegerSetting(SettingsValue.result_decimal_places));
        df.setRoundingMode(RoundingMode.HALF_UP);
        elements[Elements.RESULT.ordinal()].setTextContent(df.format(result));
    }

    public void clearResult() {
        // Empties the label while keeping the text node in the group.
        elements[Elements.RESULT.ordinal()].setTextContent("");
    }

    /**
     * The box starts as an empty rectangle at the origin, so the result also covers the group
     * origin; adding the group position turns group coordinates into absolute ones.
     */
    public Rectangle getBoundingBox() {
        Rectangle boundingBox = new Rectangle();
        for(Point anchor : anchorPoints) {
            boundingBox.add(anchor);
        }
        boundingBox.translate((int)drawableIndicatorGroup.getPosition().getX(), (int)drawableIndicatorGroup.getPosition().getY());
        return boundingBox;
    }
}
