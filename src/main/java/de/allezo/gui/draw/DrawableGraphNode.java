/*
 * Draws one construct of a graph as an SVG group and keeps that group in step with its GraphNode
 * model, its grid position and the colour settings. buildElement creates the element tree once,
 * and invalidate then fills in the shape, name, colours and indicator visibility, replacing the
 * shape element on each call. Position is always a grid point, while a separate offset holds a
 * pending displacement that updateLocation keeps on the grid and moveBy folds back into the
 * position. Emergent variables are drawn as hexagons and all other outer models as ellipses, and
 * the line anchors and hit tests branch the same way. Every redraw or move ends by telling
 * incoming and outgoing edges to recompute their endpoints.
 */
package de.allezo.gui.draw;

import de.allezo.action.Configurable;
import de.allezo.core.Session;
import de.allezo.gui.control.BoxCollider;
import de.allezo.gui.control.DrawController;
import de.allezo.gui.control.Movable;
import de.allezo.gui.control.Selectable;
import de.allezo.io.file.settings.SettingsValue;
import de.allezo.model.TypeOfConstruct;
import de.allezo.model.WeightingScheme;
import de.allezo.model.graph.GraphEdge;
import de.allezo.model.graph.GraphIndicator;
import de.allezo.model.graph.GraphNode;
import de.allezo.util.Vector;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.math.RoundingMode;
import java.text.DecimalFormat;

import org.apache.batik.util.SVGConstants;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.svg.SVGDocument;

/**
 * Hit tests, isWithin and getBoundingBox use the stored position alone, while getLocation, the
 * line anchors and the collider box add the pending offset.
 */
public class DrawableGraphNode extends DrawableElement implements Configurable, Selectable, Movable, BoxCollider
{
	// STATICS
		private static final Logger log = Logger.getLogger(DrawableGraphNode.class);

		// Attributes
			public static final String ATTRIBUTE_POSITION_X = "xPosition";
			/**
			 * These keys are the only names getAttribute and setAttribute accept; any other name
			 * is logged, and get then returns null.
			 */
			public static final String ATTRIBUTE_POSITION_Y = "yPosition";
			public static final String ATTRIBUTE_VIEW_INDICATORS = "viewIndicators";
	
	// OBJECT
	// VARIABLES	
		private Point position;
		/**
		 * Three tspans inside the RESULT text element: setResult fills them with "R", a
		 * superscript "2" and " = value", and clearResult empties them.
		 */
		private Element textTSpanElement, valueTSpanElement, superScriptElement;
		/**
		 * Displacement of the drawn node from position; setOffset and updateLocation correct it so
		 * position plus offset lands on the grid, and moveBy resets it to zero.
		 */
		private int offsetX, offsetY;
		/**
		 * Indexed by Elements ordinal; the CONSTRUCT slot is replaced on every invalidate, so any
		 * reference held to an older shape element goes stale.
		 */
		private Element[] elements;
		
		private boolean selected = false;
		
		/**
		 * When false, invalidate detaches the indicator group and shows a placeholder line above
		 * the name if the node has indicators.
		 */
		private boolean viewIndicators = true;

		private final GraphNode node;
		private final DrawableIndicatorGroup indicatorGroup;
		
		/**
		 * Selects the CCA background settings in invalidate.
		 */
		private boolean isCCAConstruct_;
		
		/**
		 * Set by the mouse-over callbacks; a hovered node gets the same highlighted colours as a
		 * selected one.
		 */
		private boolean mouseOver_ = false;

		public static final String DEFAULT_BACKGROUND_COLOR = "#FF8F00";
		public static final String DEFAULT_BACKGROUND_COLOR_SELECTED = "#FFC046";	
		
		public static final String DEFAULT_BACKGROUND_COLOR_CCA = "#90A4AE";
		public static final String DEFAULT_BACKGROUND_COLOR_SELECTED_CCA = "#C1D5E0";
		
		public static final String DEFAULT_FOREGROUND_COLOR = "#000000";
		public static final String DEFAULT_FOREGROUND_COLOR_SELECTED = "#000000";	
		
		public static final String DEFAULT_BACKGROUND_COLOR_EXPORT = "#FFFFFF";
		public static final String DEFAULT_STROKE_COLOR_EXPORT = "#000000";
		public static final int DEFAULT_STROKE_WIDTH_EXPORT = 1;

		/**
		 * The hexagon's inner corners sit at (±50, ±40), so the slope 0.8 used in
		 * getLineAnchorComposite equals h2 / w_delta; changing HEIGHT or w_delta without that
		 * constant makes the anchors miss the outline.
		 */
		public static final int WIDTH = 140;
		public static final int HEIGHT = 80;
		
		/**
		 * Half and quarter sizes as attribute strings: "70", "35", "40" and "20".
		 */
		public static final String w2 = String.valueOf(WIDTH / 2);
		public static final String w4 = String.valueOf(WIDTH / 4);
		public static final String h2 = String.valueOf(HEIGHT / 2);
		public static final String h4 = String.valueOf(HEIGHT / 4);
		
		/**
		 * Horizontal distance from the centre to the hexagon's corners on its flat top and bottom;
		 * its side tips reach ±70.
		 */
		public static final String w_delta = String.valueOf(50);
		
		private static final int TEXT_SIZE = 12;
		private static final String TEXT_FAMILY = "Arial";
		private static final String TEXT_WEIGHT = "bold";
		
		/**
		 * The constructors clone this default Point, so the indicator group does not share the
		 * Point object returned by getDefaultPosition.
		 */
		private static final DrawableIndicatorGroup.IndicatorPosition DEFAULT_INDICATOR_POSITION = DrawableIndicatorGroup.IndicatorPosition.LEFT;

		// ELEMENTS
			// wrapper -> this	
			private enum Elements { WRAPPER, GROUP, CONSTRUCT, TEXT, RESULT }
	
	// FUNCTIONS
	// CONSTRUCTORS
		public DrawableGraphNode(SVGDocument doc, int posX, int posY, boolean isCCAConstruct) {
			super(doc);
			// The model node is created here and linked back to this drawable through setDrawable.
			this.node = new GraphNode();
			this.node.setDrawable(this);
			isCCAConstruct_ = isCCAConstruct;
			
			this.indicatorGroup = new DrawableIndicatorGroup(doc, this, (Point) DEFAULT_INDICATOR_POSITION.getDefaultPosition().clone());
			// The start point is snapped to the grid before anything is drawn.
			this.position = DrawableGrid.getPoint(new Point(posX, posY));

			// buildElement must run last: it reads node, indicatorGroup and position, all assigned
			// above, and ends by calling invalidate.
			this.buildElement();
		}

		public DrawableGraphNode(SVGDocument doc, int posX, int posY, String name, Double reliability, TypeOfConstruct measurementModel, WeightingScheme weightingScheme, boolean viewIndicators, GraphIndicator dominantIndicator, boolean isCCAConstruct) {
			super(doc);
			this.node = new GraphNode(name, reliability, measurementModel, weightingScheme, dominantIndicator);
			this.node.setDrawable(this);
			this.viewIndicators = viewIndicators;
			isCCAConstruct_ = isCCAConstruct;

			this.indicatorGroup = new DrawableIndicatorGroup(doc, this, (Point) DEFAULT_INDICATOR_POSITION.getDefaultPosition().clone());
			this.position = DrawableGrid.getPoint(new Point(posX, posY));

			this.buildElement();
		}

		protected DrawableGraphNode(SVGDocument doc, DrawableGraphNode draft) {
			super(doc);
			
			// The copy gets its own GraphNode, its own indicator group for the target document and
			// its own element tree from buildElement; the position is cloned as it is and not
			// snapped again.
			this.node = new GraphNode(draft.getNode());
			this.node.setDrawable(this);
			this.viewIndicators = draft.viewIndicators;
			isCCAConstruct_ = draft.isCCAConstruct_;
			
			this.indicatorGroup = new DrawableIndicatorGroup(doc, draft.getIndicatorGroup(), this);
			this.position = (Point) draft.getPosition().clone();
			
			this.buildElement();
		}
	// GETTER
		public GraphNode getNode(){
			return this.node;
		}
		
		public DrawableIndicatorGroup getIndicatorGroup(){
			return indicatorGroup;
		}

		public Point getPosition() {
			return position;
		}

		public Point2D getLocation(){
			// Centre plus the pending offset, so it follows the displayed position during a drag.
			return new Point((int) position.getX() + offsetX, (int) position.getY() + offsetY);
		}

		public Point getLineAnchor(Point2D d){
			// Ignores d and returns the same centre as getLocation.
			return new Point(this.position.x + offsetX, this.position.y + offsetY);
		}
		
		public Point getLineAnchor(Point2D d, int arrowSize) {
			// Dispatches on the outer model in the same way as getConstructSVGType, so each anchor
			// matches the shape that is drawn.
			switch(this.node.getOuterModel()) {
			case EmergentVariable: return getLineAnchorComposite(d, arrowSize);
			default: return getLineAnchorFactor(d, arrowSize);
			}
		}

		public Point getLineAnchorFactor(Point2D d, int arrowSize) {
			// Semi-axes of the ellipse: a = 70 horizontally and b = 40 vertically.
			double a = WIDTH / 2;
			double b = HEIGHT / 2;

			double phi;
			double dx = d.getX() - (this.position.getX() + offsetX);
			double dy = d.getY() - (this.position.getY() + offsetY);
			// atan only returns -π/2..π/2, which is enough here because the radius formula squares
			// sine and cosine; for dx = 0 the quotient is ±Infinity and phi becomes ±π/2, which
			// gives r = b = 40.
			phi = Math.atan(dy / dx);

			// Polar radius of the ellipse around its centre: phi = 0 gives 70·40/40 = 70, and phi
			// = π/2 gives 40.
			double r = a * b / Math.sqrt(Math.pow(a * Math.sin(phi), 2) + Math.pow(b * Math.cos(phi), 2));

			// Adds the marker length times arrowSize, so the returned point lies that far outside
			// the outline.
			r += GraphInterface.ARROW_MARKER_SIZE * arrowSize;
			double distance = Math.sqrt(Math.pow(dx,2) + Math.pow(dy,2));
			double rToV;
			// When d is the centre itself, phi is NaN, but rToV = 0 makes the method return the
			// centre.
			if(distance == 0){
				rToV = 0;
			} else {
				rToV = r / distance;
			}

			// Scales the direction vector to length r; a target 200 px straight to the right gives
			// a point (70 + marker length) px right of the centre.
			return new Point((int) (this.position.getX() + offsetX + (dx * rToV)), (int) (this.position.getY() + offsetY + (dy * rToV)));
		}
		
		// intersects the direction towards d with the hexagon outline and extends it by the arrow marker
		public Point getLineAnchorComposite(Point2D d, int arrowSize) {

			Point pos = this.getPosition();
			double xe = d.getX() - pos.x - offsetX;
			double ye = d.getY() - pos.y - offsetY;
			double x=0, y=0;			
			
			// The correction below maps phi onto 0..2π: directions with negative xe gain π, and
			// those with xe ≥ 0 and negative ye gain 2π.
			double phi = Math.atan(ye/xe);
			
			
			if(xe<0) {
				phi += Math.PI;
			} else if(ye<0) {
				phi += 2*Math.PI;
			}
			
		
			// A vertical direction meets the flat top or bottom at y = ±40; when d equals the
			// centre, this branch yields (0, -40).
			if(xe==0) {
				x = 0;
				if(ye>0) {
					y = HEIGHT / 2;
				}else {
					y = -HEIGHT / 2;
				}
			} else if(phi < Math.atan(0.8)) {
				y = WIDTH*Math.tan(phi) / (2+Math.tan(phi));
				x = 0.5*(WIDTH - y);
			} else if(phi < Math.PI/2) {
				// Between the corner angles the ray meets the flat edge y = 40, so x =
				// 40/tan(phi); phi = π/4 gives (40, 40).
				x = (HEIGHT / 2)/Math.tan(phi); y = HEIGHT / 2;
			} else if(phi < Math.PI - Math.atan(0.8)) {
				x = (HEIGHT / 2)/Math.tan(phi); y = HEIGHT / 2;
			} else if(phi < Math.PI) {
				// The remaining branches mirror the first ones onto the left slanted edges and the
				// flat edge y = -40, reusing the slope formula with π - phi.
				y = WIDTH*Math.tan(Math.PI-phi) / (2+Math.tan(Math.PI-phi)); x = -0.5*(WIDTH - y);
			} else if(phi < Math.PI + Math.atan(0.8)) {
				y = -WIDTH*Math.tan(phi) / (2+Math.tan(phi)); x = -0.5*(WIDTH + y);
			} else if(phi < 1.5*Math.PI) {
				x = (HEIGHT / 2)/Math.tan(Math.PI-phi); y = -HEIGHT / 2;
			} else if(phi < 2*Math.PI - Math.atan(0.8)) {
				x = (HEIGHT / 2)/Math.tan(Math.PI-phi); y = -HEIGHT / 2;
			} else { 
				y = -WIDTH*Math.tan(Math.PI-phi) / (2+Math.tan(Math.PI-phi)); x = 0.5*(WIDTH + y);
			};
						
			// The hit point is truncated to whole pixels and then stretched along the same
			// direction by the marker length times arrowSize.
			Point v = new Point((int) x, (int) y);
			double arrow = GraphInterface.ARROW_MARKER_SIZE * arrowSize;
			double actualLength = Math.sqrt(v.x*v.x + v.y*v.y);
			double targetLength = actualLength + arrow;
					
			// For the hit point (70, 0) and a marker length m this gives (70 + m, 0) before the
			// centre and offset are added.
			x = (int) (targetLength*v.x / actualLength);
			y = (int) ( targetLength*v.y / actualLength);
			
			return new Point((int) (x+pos.x+offsetX), (int) (y+pos.y+offsetY));
		}
		
		
	// BEHAVIOUR
		private void updateEdges(){
			// Edges are anchored on this node's centre and offset, so each incoming and outgoing
			// edge drawable recomputes its endpoints.
			for (GraphEdge edge : this.node.getIncomingEdges()) {
				edge.getDrawable().invalidatePositions();
			}

			for (GraphEdge edge : this.node.getOutgoingEdges()) {
				edge.getDrawable().invalidatePositions();
			}
		}
		
		public void setSelected(boolean selected){
			// Redraws at once so the selected colours apply.
			this.selected = selected;
			this.invalidate();
		}

		public boolean isSelected(){

			return this.selected;
		}
		
		private Element invalidateConstructSVGElement(Element element) {
			switch(this.node.getOuterModel()) {
			case EmergentVariable:
				element.setAttribute("class", "hex");
				// Corners around the centre, in order: 70,0  50,40  -50,40  -70,0  -50,-40
				// 50,-40.
				element.setAttribute("points", w2 + ",0 " + w_delta+ "," + h2+ " -" + w_delta + "," + h2+" -" + w2 + ",0 -"+w_delta+", -"+h2+" "+w_delta+",-"+h2);
				break;
			default: 
				element.setAttribute("cx", "0");
				element.setAttribute("cy", "0");
				element.setAttribute("rx", String.valueOf(WIDTH / 2));
				element.setAttribute("ry", String.valueOf(HEIGHT / 2));
				break;			
			}	
			return element;
		}
		
		public void invalidate(){
			// The wrapper is placed at the stored position only; updateLocation later rewrites
			// this transform with the offset included.
			this.elements[Elements.WRAPPER.ordinal()].setAttribute("transform", "translate(" + (int) this.getPosition().getX() + ", " + (int) this.getPosition().getY() + ")");
			
			this.elements[Elements.GROUP.ordinal()].setAttribute("render-order", "-1");
			
			// A fresh shape element is created on every call because the outer model may have
			// switched between ellipse and polygon, and the two need different element names.
			Element construct = doc.createElementNS(SVGConstants.SVG_NAMESPACE_URI, this.getConstructSVGType());
			this.invalidateConstructSVGElement(construct);

			this.elements[Elements.GROUP.ordinal()].replaceChild(construct, this.elements[Elements.CONSTRUCT.ordinal()]);
			
			// The array must point at the new element, otherwise the next replaceChild would
			// target a node that is no longer in the group.
			this.elements[Elements.CONSTRUCT.ordinal()] = construct;
				this.elements[Elements.CONSTRUCT.ordinal()].setAttribute(DrawableGraph.TYPE_ATTRIBUTE, "construct");
				this.elements[Elements.CONSTRUCT.ordinal()].setAttribute("stroke-width", String.valueOf(0));
			
			this.elements[Elements.TEXT.ordinal()].setAttribute("text-anchor", "middle");
			this.elements[Elements.TEXT.ordinal()].setAttribute("x", "0");
			this.elements[Elements.TEXT.ordinal()].setAttribute("y", String.valueOf(6));
			this.elements[Elements.TEXT.ordinal()].setAttribute("font-size", String.valueOf(TEXT_SIZE));
			this.elements[Elements.TEXT.ordinal()].setAttribute("font-weight", TEXT_WEIGHT);
			this.elements[Elements.TEXT.ordinal()].setAttribute("font-family", TEXT_FAMILY);
			// setTextContent removes every child of the text element, so the placeholder tspan
			// appended below does not pile up over repeated calls.
			this.elements[Elements.TEXT.ordinal()].setTextContent(this.node.getName());

			// Hidden indicators are marked by a row of boxes 20 px above the name, but only when
			// the node has any indicators.
			if(!this.viewIndicators && !this.node.getIndicators().isEmpty()) {
				Element placeholderTSpanElement = doc.createElementNS(SVGConstants.SVG_NAMESPACE_URI, "tspan");
				placeholderTSpanElement.setTextContent("☐☐☐");
				placeholderTSpanElement.setAttribute("x", "0");
				placeholderTSpanElement.setAttribute("y", "-20");
				this.elements[Elements.TEXT.ordinal()].appendChild(placeholderTSpanElement);
			}
			
			this.elements[Elements.RESULT.ordinal()].setAttribute("text-anchor", "middle");
			this.elements[Elements.RESULT.ordinal()].setAttribute("x", 60 + "");
			this.elements[Elements.RESULT.ordinal()].setAttribute("y", -30 + "");
			// These x/y values override the two set just above, leaving the result line centred 25
			// px below the middle of the node.
			this.elements[Elements.RESULT.ordinal()].setAttribute("x", 0 + "");
			this.elements[Elements.RESULT.ordinal()].setAttribute("y", 25 + "");
			this.elements[Elements.RESULT.ordinal()].setAttribute("font-size", String.valueOf(TEXT_SIZE));
			this.elements[Elements.RESULT.ordinal()].setAttribute("font-family", TEXT_FAMILY);
	
			String foregroundColor = DEFAULT_FOREGROUND_COLOR;
				
			String backgroundColor = DEFAULT_BACKGROUND_COLOR;
			
			// Hover and selection share the highlighted colour set; each of the four combinations
			// reads its own setting, and CCA constructs use separate background keys.
			if(!this.isSelected() && !mouseOver_){
				foregroundColor = Session.getSession().getSettings().getStringSetting(SettingsValue.color_construct_foreground);
				
				if(this.isCCAConstruct_)
					backgroundColor = Session.getSession().getSettings().getStringSetting(SettingsValue.color_construct_background_cca);
				else
					backgroundColor = Session.getSession().getSettings().getStringSetting(SettingsValue.color_construct_background);
			}else{
				foregroundColor = Session.getSession().getSettings().getStringSetting(SettingsValue.color_construct_foreground_selected);
				
				if(this.isCCAConstruct_)
					backgroundColor = Session.getSession().getSettings().getStringSetting(SettingsValue.color_construct_background_selected_cca);
				else
					backgroundColor = Session.getSession().getSettings().getStringSetting(SettingsValue.color_construct_background_selected);
			}
			
			this.elements[Elements.CONSTRUCT.ordinal()].setAttribute("fill", backgroundColor);
			this.elements[Elements.TEXT.ordinal()].setAttribute("fill", foregroundColor);
			this.elements[Elements.RESULT.ordinal()].setAttribute("fill", foregroundColor);

			// Whether the indicator element has a parent decides what to do, so repeated calls
			// leave it where it is; insertBefore puts it ahead of GROUP, which paints the
			// indicators beneath the shape.
			if(this.viewIndicators && this.indicatorGroup.getElement().getParentNode() == null) {
				// was invisible (add)
				this.elements[Elements.WRAPPER.ordinal()].insertBefore(this.indicatorGroup.getElement(), this.elements[Elements.GROUP.ordinal()]);
			} else if(!this.viewIndicators && this.indicatorGroup.getElement().getParentNode() != null){
				// was visible (remove)
				this.elements[Elements.WRAPPER.ordinal()].removeChild(this.indicatorGroup.getElement());
			}
			
			// The indicator group and the edges are refreshed after the node's own geometry and
			// colours are set.
			this.indicatorGroup.invalidate();
			
			this.updateEdges();
		}

		public void setResult(double result){
			// Nodes for which isExogenetic returns true get no result text, and their tspans are
			// left unchanged.
			if (!this.node.isExogenetic()) {
				DecimalFormat df = new DecimalFormat();
				
				
				df.setMinimumIntegerDigits(1);
				// Minimum and maximum fraction digits both come from result_decimal_places, so
				// exactly that many decimals are shown; with 2 places and HALF_UP, 0.4567 becomes
				// "0.46", shown as R² = 0.46 with the default locale's decimal separator.
				df.setMinimumFractionDigits(Session.getSession().getSettings().getIntegerSetting(SettingsValue.result_decimal_places));
				df.setMaximumFractionDigits(Session.getSession().getSettings().getIntegerSetting(SettingsValue.result_decimal_places));
				df.setRoundingMode(RoundingMode.HALF_UP);
				
				this.textTSpanElement.setTextContent("R");
				this.superScriptElement.setTextContent("2");
				this.valueTSpanElement.setTextContent(" = " + df.format(result));
			}
		}

		public void clearResult(){
			// Empties the three tspans but keeps them in the tree, so a later setResult can fill
			// them again.
			this.textTSpanElement.setTextContent("");
			this.superScriptElement.setTextContent("");
			this.valueTSpanElement.setTextContent("");
		}

		private String getConstructSVGType() {
			switch(this.node.getOuterModel()) {
			case EmergentVariable:
				return "polygon";
			default: 
				return "ellipse";	
			}
		}
		
		protected void buildElement() {
			// Builds the tree: a wrapper g holding the indicator group and a group g, which holds
			// the shape, the name text and the result text with its three tspans.
			this.elements = new Element[Elements.values().length];

			this.textTSpanElement = this.doc.createElementNS(SVGConstants.SVG_NAMESPACE_URI, "tspan");
			
			this.superScriptElement = this.doc.createElementNS(SVGConstants.SVG_NAMESPACE_URI, "tspan");
			this.superScriptElement.setAttribute("baseline-shift", "super");
			// 12/4*3 in integer arithmetic is 9.
			this.superScriptElement.setAttribute("font-size", String.valueOf(TEXT_SIZE/4*3));

			this.valueTSpanElement = this.doc.createElementNS(SVGConstants.SVG_NAMESPACE_URI, "tspan");
			
			
			this.elements[Elements.WRAPPER.ordinal()] = this.doc.createElementNS(SVGConstants.SVG_NAMESPACE_URI, "g");
			this.elements[Elements.GROUP.ordinal()] = this.doc.createElementNS(SVGConstants.SVG_NAMESPACE_URI, "g");

			this.elements[Elements.CONSTRUCT.ordinal()] = this.doc.createElementNS(SVGConstants.SVG_NAMESPACE_URI, this.getConstructSVGType());
			this.elements[Elements.TEXT.ordinal()] = this.doc.createElementNS(SVGConstants.SVG_NAMESPACE_URI, "text");
			this.elements[Elements.RESULT.ordinal()] = this.doc.createElementNS(SVGConstants.SVG_NAMESPACE_URI, "text");

			this.elements[Elements.GROUP.ordinal()].appendChild(this.elements[Elements.CONSTRUCT.ordinal()]);
			this.elements[Elements.GROUP.ordinal()].appendChild(this.elements[Elements.TEXT.ordinal()]);
			this.elements[Elements.GROUP.ordinal()].appendChild(this.elements[Elements.RESULT.ordinal()]);

			this.elements[Elements.RESULT.ordinal()].appendChild(this.textTSpanElement);
			this.elements[Elements.RESULT.ordinal()].appendChild(this.superScriptElement);
			this.elements[Elements.RESULT.ordinal()].appendChild(this.valueTSpanElement);
			
			// The indicator group is appended before the group so it is painted underneath;
			// invalidate keeps this order when it adds the group back.
			this.elements[Elements.WRAPPER.ordinal()].appendChild(this.indicatorGroup.getElement());
			this.elements[Elements.WRAPPER.ordinal()].appendChild(this.elements[Elements.GROUP.ordinal()]);

		
			// invalidate supplies the geometry, text and colours, none of which are set while the
			// elements are created.
			this.invalidate();
		}

		@Override
		public Element getElement() {
			return this.elements[Elements.WRAPPER.ordinal()];
		}
		
	// HELPER	
			
			@Override
			public boolean isWithin(Rectangle r) {
				
				// Only the centre has to lie inside r, so a node that sticks partly out of the
				// rectangle still counts.
				return r.contains(this.getPosition());
			}
			
			private double area(int x1, int y1, int x2, int y2, int x3, int y3)
			{
			   // Triangle area from the cross product; with integer inputs every result is a
			   // multiple of 0.5.
			   return Math.abs((x1 * (y2 - y3) + x2 * (y3 - y1)+ x3 * (y1 - y2)) / 2.0);
			}
			 
			// A function to check whether point P(x, y) lies inside the triangle formed
			// by A(x1, y1), B(x2, y2) and C(x3, y3)
			private boolean isInsideTriangle(Point a, Point b, Point c, Point p)
			{
			   /* Calculate area of triangle ABC */
			   double A =  area(a.x, a.y, b.x, b.y, c.x, c.y);
			     
			   /* Calculate area of triangle PBC */  
			   double A1 = area (p.x, p.y, b.x, b.y, c.x, c.y);
			     
			   /* Calculate area of triangle PAC */  
			   double A2 = area (a.x, a.y, p.x, p.y, c.x, c.y);
			     
			   /* Calculate area of triangle PAB */   
			   double A3 = area (a.x, a.y, b.x, b.y, p.x, p.y);
			    
			   /* Check if sum of A1, A2 and A3 is same as A */
			   return (A == A1 + A2 + A3);
			}
			
			
			@Override
			public boolean contains(Point p) {
				// LatentVariable and every other outer model except EmergentVariable use the
				// ellipse test; neither test adds the offset.
				switch(this.node.getOuterModel()) {
				case EmergentVariable: return containsComposite(p);
				case LatentVariable: return containsFactor(p);
				default: return containsFactor(p);
				}
			}
			
			public boolean containsFactor(Point p) {
				// Tests ((x - cx)/70)² + ((y - cy)/40)² ≤ 1; a point exactly 70 px right of the
				// centre gives 1 and counts as inside.
				return (Math.pow((p.getX()-this.getPosition().getX())/Integer.valueOf(WIDTH/2),2)+ Math.pow((p.getY()-this.getPosition().getY())/Integer.valueOf(HEIGHT/2),2)<=1);
			}
			public boolean containsComposite(Point p) {
				
				double posX = this.getPosition().x;
				double posY = this.getPosition().y;
				double width2 = Integer.valueOf(w_delta);
				
				// Central 100×80 rectangle between the hexagon's flat edges; the two triangles
				// below cover the side tips reaching out to ±70.
				Rectangle r = new Rectangle((int) (posX-width2), (int) (posY-Integer.valueOf(h2)), (int) (width2*2), HEIGHT);
				
				return  r.contains(p) || 
						isInsideTriangle(new Point((int) (posX-Integer.valueOf(w2)), (int) posY)   ,
								new Point((int) (posX-width2), (int) (posY-Integer.valueOf(h2))) ,
								new Point((int) (posX-width2), (int) (posY+Integer.valueOf(h2))), p) ||
						isInsideTriangle(new Point((int) (posX+Integer.valueOf(w2)), (int) posY)   ,
								new Point((int) (posX+width2), (int) (posY-Integer.valueOf(h2))) ,
								new Point((int) (posX+width2), (int) (posY+Integer.valueOf(h2))), p);
							
			}

			public boolean isShowingIndicators() {
				return this.viewIndicators;
			}
			
	// CONFIG
		@Override
		public String getAttribute(String cmd) {
			// Values are returned as strings; an unknown name is logged and yields null.
			switch(cmd) {
			case ATTRIBUTE_POSITION_X:
				return String.valueOf(this.getPosition().x);
			case ATTRIBUTE_POSITION_Y:
				return String.valueOf(this.getPosition().y);
			case ATTRIBUTE_VIEW_INDICATORS:
				return String.valueOf(this.viewIndicators);
			default:
				log.error("Tried to get non existing attribute of DrawableGraphNode (" + cmd + ")!");
				return null;
			}
		}

		@Override
		public void setAttribute(String cmd, Object value){
			switch(cmd) {
			case ATTRIBUTE_POSITION_X:
				// value must be an Integer because it is cast from Object; the new coordinate is
				// not snapped to the grid, and this method neither redraws nor updates the edges.
				this.position.setLocation((int) value, this.position.getY());
				break;
			case ATTRIBUTE_POSITION_Y:
				this.position.setLocation(this.position.getX(), (int) value);
				break;
			case ATTRIBUTE_VIEW_INDICATORS:
				// Expects a String; anything other than "true", ignoring case, gives false.
				this.viewIndicators = Boolean.parseBoolean((String) value);
				break;
			default:
				log.error("Tried to set non existing attribute of DrawableGraphNode (" + cmd + ")!");
				break;
			}
		}

	// OFFSET

		@Override
		public void setOffset(Vector v) {
			// The given offset is applied first and then corrected by updateLocation so that
			// position plus offset lands on a grid point.
			this.offsetX = v.getX();
			this.offsetY = v.getY();
			
			updateLocation();
		}

		private void updateLocation(){
			int x = (int) this.position.getX() + this.offsetX;
			int y = (int) this.position.getY() + this.offsetY;
			// The displayed point is snapped, and the offset is rewritten as its distance from
			// position; if the grid maps x = 107 to 100 while position.x is 80, offsetX becomes
			// 20.
			Point p = DrawableGrid.getPoint(new Point(x, y));
			this.offsetX = p.x - this.position.x;
			this.offsetY = p.y - this.position.y;

			// Only the wrapper transform changes here; shape, text and colours stay as they are.
			this.elements[Elements.WRAPPER.ordinal()].setAttribute("transform", "translate(" + p.x + ", " + p.y + ")");

			this.updateEdges();
		}

	// CLONE
		
		@Override
		public DrawableGraphNode clone(){
			// Clones into the same SVG document.
			return clone(doc);
		}

		public DrawableGraphNode clone(SVGDocument doc){
			return new DrawableGraphNode(doc, this);
		}
		
		public DrawableGraphNode cloneCCFA(SVGDocument doc) {
			DrawableGraphNode dgn = new DrawableGraphNode(doc, this);
			// The flag is set after the copy constructor has already run invalidate, so the CCA
			// colours show from the next invalidate on.
			dgn.isCCAConstruct_ = true;
			return dgn;
		}

	// MOVABLE
		
		@Override
		public void moveBy(Vector v) {
			// The move goes into position itself, which is then snapped, and any pending offset is
			// dropped.
			this.position.translate(v.getX(), v.getY());
			this.position = DrawableGrid.getPoint(this.position);
			this.offsetX = 0;
			this.offsetY = 0;
			
			updateLocation();
		}
		
		@Override
		public void moveTo(Point p) {
			// Converted into a relative move so snapping and the edge update take the same path as
			// in moveBy; the node ends on the grid point for p rather than on p itself.
			int dx = p.x - position.x;
			int dy = p.y - position.y;
			this.moveBy(new Vector(dx, dy));
		}

		public Rectangle getBoundingBox(boolean includeIndicators) {
			// Uses position without the offset; the indicator bounds are added only when the
			// indicators are shown and the group holds at least one.
			Rectangle boundingBox = new Rectangle(new Point((int)(this.position.getX() - (WIDTH / 2)), (int)(this.position.getY() - (HEIGHT / 2))), new Dimension(WIDTH, HEIGHT));
			if(includeIndicators && this.viewIndicators && this.indicatorGroup.getIndicators().size() > 0) boundingBox.add(this.indicatorGroup.getBoundingBox());
			return boundingBox;
		}

		@Override
		public void updateConfigs(DrawController dc) {
			update(dc);
		}

		@Override
		public void MouseOverActionStarted(DrawController dc) {
			mouseOver_ = true;
			// The flag changes before update runs, so any redraw it triggers sees the new hover
			// state.
			update(dc);
		}

		@Override
		public void MouseOverActionStopped(DrawController dc) {
			mouseOver_ = false;
			update(dc);
		}
		
		@Override
		public Rectangle getColliderBox() {
			// Unlike getBoundingBox, this includes the pending offset and never the indicators.
			return new Rectangle((int)(position.getX()+offsetX - (WIDTH/2)), (int)(position.getY()+offsetY - (HEIGHT/2)), WIDTH, HEIGHT);
		}
		
		public int getOffsetX() {
			return offsetX;
		}
		
		public int getOffsetY() {
			return offsetY;
		}
}
