/*
 * Exports a model's drawing as an image. exportGraph widens the drawable graph's bounding box by
 * MARGIN and deep-copies the live SVG document, either directly on the event dispatch thread or
 * through runDOMUpdate. It then edits only the copy: it drops the grid and overlay layers, gives
 * export colours to elements tagged with a type attribute, removes handles and resizes the root to
 * the widened box. The copy then goes to the FileType's exporter, which must be a
 * GraphExporterPNG.
 */
package de.allezo.io.file.graph.exporter;

import de.allezo.core.Session;
import de.allezo.gui.draw.DrawableComment;
import de.allezo.gui.draw.DrawableGraph;
import de.allezo.gui.draw.DrawableGraphEdge;
import de.allezo.gui.draw.GraphInterface;
import de.allezo.io.file.Exporter;
import de.allezo.io.file.FileType;
import de.allezo.io.file.settings.SettingsValue;

import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.SwingUtilities;

import org.apache.batik.anim.dom.SVGDOMImplementation;
import org.apache.batik.dom.util.DOMUtilities;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.svg.SVGDocument;

/**
 * Writes the drawing of a model to an image file: a copy of the live document without grid and
 * overlay, cropped to the drawing plus a margin, with the export colours of the settings.
 */
public class GraphExport {

	/**
	 * Pixels added on every side of the bounding box, so the width and the height each grow by
	 * twice this.
	 */
	private static final int MARGIN = 20;

	private final GraphInterface graphInterface;
	private final String path;
	private final FileType fileType;

	public GraphExport(GraphInterface graphInterface, String path, FileType fileType) {
		this.graphInterface = graphInterface;
		this.path = path;
		this.fileType = fileType;
	}

	public void exportGraph() throws IOException {
		final DrawableGraph dg = graphInterface.getDrawableGraph();
		Rectangle area = dg.getBoundingBox();
		// For example, a box at 100,50 of 300 by 200 becomes 80,30 of 340 by 240, which are the
		// values written to viewBox, width and height below.
		area.grow(MARGIN, MARGIN);

		// A one-element array lets the anonymous Runnable hand back the copy.
		final SVGDocument[] copy = new SVGDocument[1];
		Runnable cloner = new Runnable() {
			@Override
			public void run() {
				copy[0] = (SVGDocument) DOMUtilities.deepCloneDocument(dg.getDocument(), SVGDOMImplementation.getDOMImplementation());
			}
		};
		// The canvas' update thread waits for the event dispatch thread while repainting, so the
		// latter only reads the document instead of waiting for that thread.
		if (SwingUtilities.isEventDispatchThread()) {
			cloner.run();
		} else {
			dg.runDOMUpdate(cloner);
		}
		SVGDocument doc = copy[0];

		// Only the copy is edited, so the window's drawing keeps its grid, overlay and highlights.
		remove(doc, DrawableGraph.ID_GRID_LAYER);
		remove(doc, DrawableGraph.ID_OVERLAY_LAYER);
		// Selection and hover highlights of edges and comments are undone, their handles removed.
		NodeList elements = doc.getElementsByTagName("*");
		// Handles are removed after the loop because getElementsByTagName returns a live list,
		// whose indices would shift if elements were removed during the iteration.
		ArrayList<Element> handles = new ArrayList<>();
		for (int i = 0; i < elements.getLength(); i++) {
			Element e = (Element) elements.item(i);
			switch (e.getAttribute(DrawableGraph.TYPE_ATTRIBUTE)) {
			case "construct":
				setColours(e, SettingsValue.color_construct_background_export, SettingsValue.color_construct_stroke_export,
						SettingsValue.width_construct_stroke_export);
				break;
			case "indicator":
				setColours(e, SettingsValue.color_indicator_background_export, SettingsValue.color_indicator_stroke_export,
						SettingsValue.width_indicator_stroke_export);
				break;
			case "edge":
				e.setAttribute("stroke", DrawableGraphEdge.LINE_COLOR);
				break;
			case "comment":
				e.setAttribute("stroke", DrawableComment.FRAME_COLOR);
				break;
			case "handle":
				handles.add(e);
				break;
			default:
				break;
			}
		}
		for (Element handle : handles) {
			handle.getParentNode().removeChild(handle);
		}
		Element root = doc.getDocumentElement();
		root.setAttribute("width", String.valueOf(area.width));
		root.setAttribute("height", String.valueOf(area.height));
		// The viewBox crops the drawing to the widened box, and the matching width and height keep
		// one drawing unit per pixel.
		root.setAttribute("viewBox", area.x + " " + area.y + " " + area.width + " " + area.height);

		Exporter exporter = fileType.getExporter();
		// Any exporter other than GraphExporterPNG is rejected before any file is written.
		if (!(exporter instanceof GraphExporterPNG)) {
			throw new IOException("Models can not be exported with " + exporter);
		}
		((GraphExporterPNG) exporter).export(doc, area.width, area.height, new File(path));
	}

	/**
	 * Does nothing when the document has no element with this id.
	 */
	private static void remove(SVGDocument doc, String id) {
		Element e = doc.getElementById(id);
		if (e != null) {
			e.getParentNode().removeChild(e);
		}
	}

	/**
	 * Reads the three settings at each call, so the current export settings apply; the stroke
	 * width is written as an integer.
	 */
	private static void setColours(Element e, SettingsValue fill, SettingsValue stroke, SettingsValue strokeWidth) {
		e.setAttribute("fill", Session.getSession().getSettings().getStringSetting(fill));
		e.setAttribute("stroke", Session.getSession().getSettings().getStringSetting(stroke));
		e.setAttribute("stroke-width", String.valueOf(Session.getSession().getSettings().getIntegerSetting(strokeWidth)));
	}
}
