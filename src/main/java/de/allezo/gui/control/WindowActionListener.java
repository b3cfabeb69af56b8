/*
 * Carries out the main window's toolbar and menu commands by opening dialogs, saving, zooming,
 * showing results and adding models to the current project. The current project and model are read
 * once per event, and each command that checks for one of them does nothing when it is null.
 * Results are shown by writing an HTML report on a worker thread and opening it in a browser, with
 * any message sent back to the event dispatch thread. A CCA/CFA model is built from copies of the
 * current model's constructs in a new document, with every pair of them linked.
 */
package de.allezo.gui.control;

import de.allezo.core.Session;
import de.allezo.gui.dialogs.AboutDialog;
import de.allezo.gui.dialogs.BootstrapResultsExporter;
import de.allezo.gui.dialogs.DefineParameterDialog;
import de.allezo.gui.dialogs.NewFileDialog;
import de.allezo.gui.dialogs.OpenDialog;
import de.allezo.gui.dialogs.ResultExportDialogExcel;
import de.allezo.gui.dialogs.ResultExportDialogHTML;
import de.allezo.gui.dialogs.ResultExportDialogPdf;
import de.allezo.gui.dialogs.RunDialog;
import de.allezo.gui.dialogs.SettingsDialog;
import de.allezo.gui.dialogs.data.DataDialog;
import de.allezo.gui.draw.DrawableGraph;
import de.allezo.gui.draw.DrawableGraphEdge;
import de.allezo.gui.draw.DrawableGraphEdgeBothSides;
import de.allezo.gui.draw.DrawableGraphNode;
import de.allezo.gui.draw.DrawableIndicator;
import de.allezo.gui.window.Window;
import de.allezo.io.file.results.exporter.ReportExporterHTML;
import de.allezo.model.CCFAModel;
import de.allezo.model.Model;
import de.allezo.model.Project;
import de.allezo.model.graph.Graph;
import de.allezo.model.graph.GraphNode;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;
import org.w3c.dom.svg.SVGDocument;

/**
 * Carries out the commands of the main window's toolbar and menus. Undo and redo are handled by
 * the InputListener.
 */
public class WindowActionListener implements ActionListener {

	private static final Logger log = Logger.getLogger(WindowActionListener.class);

	private final Window window;

	public WindowActionListener(Window window) {
		this.window = window;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Read once at the start, so every case of this event sees the same project and model.
		Project project = window.getCurrentProject();
		Model model = window.getCurrentModel();
		switch (e.getActionCommand()) {
		case "new":
			new NewFileDialog(window, false, null);
			break;
		case "open":
			new OpenDialog(window, false);
			break;
		case "save":
			if (project != null) {
				window.save(project);
			}
			break;
		case "exit":
			Session.getSession().shutdownProcedure();
			break;
		case "zoomin":
		// All three zoom commands fall through to zoom(), which picks the direction from the
		// command string.
		case "zoomout":
		case "zoomreset":
			if (model != null) {
				zoom(model.getDrawController(), e.getActionCommand());
			}
			break;
		case "run":
			if (project != null) {
				new RunDialog(window, project).setVisible(true);
			}
			break;
		case "showresults":
			if (model != null && model.hasCalcResults()) {
				showResults(model);
			}
			break;
		case "newmodel":
			if (project != null) {
				// The name counts on from the number of models, so a project with two models gets
				// "Model 3".
				window.addModel(new Model(project, "Model " + (project.getModels().size() + 1), new Graph(),
						new DrawableGraph()));
			}
			break;
		case "newccfamodel":
			if (model != null) {
				newCCFAModel(model);
			}
			break;
		case "importdata":
			if (project != null) {
				new DataDialog(window, project.getData()).setVisible(true);
			}
			break;
		case "definedparameters":
			if (model != null) {
				new DefineParameterDialog(window).setVisible(true);
			}
			break;
		case "settings":
			new SettingsDialog(window).setVisible(true);
			break;
		case "exporthtml":
			new ResultExportDialogHTML(window, model);
			break;
		case "exportexcel":
			new ResultExportDialogExcel(window, model);
			break;
		case "exportpdf":
			new ResultExportDialogPdf(window, model);
			break;
		case "exportbootstrap":
			new BootstrapResultsExporter(window, model);
			break;
		case "about":
			new AboutDialog(window).setVisible(true);
			break;
		default:
			break;
		}
	}

	private void zoom(DrawController dc, String command) {
		switch (command) {
		case "zoomin":
			dc.zoomIn();
			break;
		case "zoomout":
			dc.zoomOut();
			break;
		// Reached by "zoomreset", the only other command that is passed in.
		default:
			dc.resetZoom();
			break;
		}
		// The status bar is updated after every zoom so the factor it shows matches the
		// controller's.
		window.getStatusBar().setZoomFactor(dc.getZoomFactor());
	}

	/**
	 * Writes the model's HTML report into a new temporary folder and opens it in the browser, on a
	 * worker thread.
	 */
	private void showResults(final Model model) {
		// Exporting the report and launching the browser run off the event dispatch thread, so the
		// window keeps responding while they work.
		new Thread() {
			@Override
			public void run() {
				try {
					// Each call creates a new temporary folder, so an earlier report is not
					// overwritten.
					File folder = Files.createTempDirectory(Session.PROGRAM_NAME).toFile();
					File report = new File(folder, "report.html");
					new ReportExporterHTML().exportResults(model, report.getPath(), model.getCalcResults());
					try {
						// Where Java cannot open a browser, as on many Linux desktops, xdg-open does.
						if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
							Desktop.getDesktop().browse(report.toURI());
						} else {
							new ProcessBuilder("xdg-open", report.getPath()).start();
						}
					} catch (IOException ex) {
						// Only the browser launch failed here; the report already exists on disk,
						// so its path is given to the user.
						showMessage("No web browser could be opened. The report was saved as " + report.getPath()
								+ ".", JOptionPane.INFORMATION_MESSAGE);
					}
				} catch (Exception ex) {
					// Reached when the folder cannot be created or the export throws, in which
					// case no report is available.
					log.error("Could not show the results.", ex);
					showMessage("The results could not be shown.", JOptionPane.ERROR_MESSAGE);
				}
			}
		}.start();
	}

	/**
	 * Called from the worker thread, so the dialog is handed to the event dispatch thread, where
	 * Swing components must be used.
	 */
	private void showMessage(final String message, final int type) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				JOptionPane.showMessageDialog(window, message, "Results", type);
			}
		});
	}

	/**
	 * Adds a CCA/CFA model with copies of the model's constructs and their indicators, every two
	 * constructs linked by an edge.
	 */
	private void newCCFAModel(Model model) {
		// The warning lists the conditions the graph must meet; when they fail, no model is
		// created.
		if (!model.getGraph().isCCA_CFAPossible()) {
			JOptionPane.showMessageDialog(window, "A CCA/CFA model needs at least two constructs. Every construct "
					+ "needs indicators, and no indicator may belong to two constructs.", "New CCA/CFA model",
					JOptionPane.WARNING_MESSAGE);
			return;
		}
		Graph graph = new Graph();
		DrawableGraph drawableGraph = new DrawableGraph();
		SVGDocument doc = drawableGraph.getDocument();
		ArrayList<DrawableGraphNode> nodes = new ArrayList<>();
		for (GraphNode n : model.getGraph().getNodes()) {
			DrawableGraphNode original = n.getDrawable();
			// The copy has the node's settings, but neither indicators nor edges.
			DrawableGraphNode copy = original.cloneCCFA(doc);
			ArrayList<DrawableIndicator> indicators = new ArrayList<>();
			for (DrawableIndicator i : original.getIndicatorGroup().getIndicators()) {
				// Each indicator is cloned into the new document and attached to the copy's group,
				// not to the original's.
				indicators.add(i.clone(doc, copy.getIndicatorGroup()));
			}
			// The model indicators go to the copy's node and the drawn ones to its group, so the
			// graph and the drawing list the same indicators.
			copy.getNode().addIndicators(n.getIndicators());
			copy.getIndicatorGroup().addDrawableIndicators(indicators);
			graph.addNode(copy.getNode());
			nodes.add(copy);
		}
		// Only pairs with i < j are visited, so each pair is linked once and no node is linked to
		// itself; four constructs give six edges.
		for (int i = 0; i < nodes.size(); i++) {
			for (int j = i + 1; j < nodes.size(); j++) {
				DrawableGraphEdge edge = new DrawableGraphEdgeBothSides(doc, nodes.get(i), nodes.get(j));
				// The edge counts as outgoing for the earlier node and incoming for the later one.
				nodes.get(i).getNode().addOutgoingEdge(edge.getEdge());
				nodes.get(j).getNode().addIncomingEdge(edge.getEdge());
			}
		}
		// The type is taken from the finished graph, so it must come after the edges are added;
		// its prefix goes in front of the source model's name.
		CCFAModel.CCFAType type = CCFAModel.getCCFAType(graph);
		window.addModel(new CCFAModel(type, model.getProject(), type.getPrefix() + model.getName(), graph,
				drawableGraph));
	}
}
