/*
 * Configures a Batik SVG canvas for the graph with rotate, zoom and pan interactors switched off.
 * It keeps the always-dynamic document state so later DOM edits are rendered. Dropped indicators
 * go to the assigned model's draw controller, and only the latest listener set through
 * setGVTTreeRendererListener stays registered.
 */
package de.allezo.gui.draw;

import de.allezo.model.Model;
import de.allezo.model.graph.GraphIndicator;

import java.awt.Point;
import java.util.List;

import javax.swing.JComponent;

import org.apache.batik.swing.gvt.GVTTreeRendererListener;
import org.apache.log4j.Logger;
import org.w3c.dom.svg.SVGDocument;

public class GraphPanel extends ADANCOJSVGCanvas {
	private static final Logger log = Logger.getLogger(GraphPanel.class);

	private Model model;

	public static final int width = 3360;
	public static final int height = 1890;
	private GVTTreeRendererListener currentListener;

	public GraphPanel() {
		eventsEnabled = false;
		this.setEnableRotateInteractor(false);
		this.setEnableImageZoomInteractor(false);
		this.setEnableZoomInteractor(false);
		this.setEnablePanInteractor(false);

		this.setRecenterOnResize(true);
		this.setDocumentState(ALWAYS_DYNAMIC);

		// Drops the key bindings the canvas had for when it is focused.
		this.setInputMap(JComponent.WHEN_FOCUSED, null);

		this.setDoubleBufferedRendering(true);
	}

	public void setModel(Model model) {
		this.model = model;
	}

	/**
	 * Without a model the drop is only logged at debug level and otherwise ignored.
	 */
	public void dropIndicators(Point p, List<GraphIndicator> indicators) {
		if (model != null) {
			model.getDrawController().dropIndicators(p, indicators);
		} else {
			log.debug("Did not handle dropped indicators because no project is associated with this GraphPanel.");
		}
	}

	/**
	 * ALWAYS_DYNAMIC is set again after each new document is loaded.
	 */
	public void setDocument(SVGDocument doc) {
		super.setSVGDocument(doc);
		this.setDocumentState(ALWAYS_DYNAMIC);
	}

	public void setGVTTreeRendererListener(GVTTreeRendererListener trl) {
		// Removes the previous listener first, so replacing one does not leave the old one
		// attached.
		if (currentListener != null) {
			log.debug("Freeing " + currentListener);
			this.removeGVTTreeRendererListener(currentListener);
		}
		this.currentListener = trl;
		this.addGVTTreeRendererListener(currentListener);
	}
}
