/*
 * Builds test fixtures the way the program does: importData turns a sample spreadsheet into Data,
 * newProject wraps it in a Project with each calculator's default settings, and pathModel adds a
 * model of three constructs with their drawables, indicators and edges. estimate then runs that
 * model through the live Session window and polls for the result. importData, newProject and
 * estimate start the shared Session first, so the importer, dialog and window classes find it. The
 * Session shows one project at a time, so estimate switches to the model's project when another
 * one is shown.
 */
package de.allezo;

import de.allezo.gui.dialogs.ProgressDialog;
import de.allezo.gui.draw.DrawableGraph;
import de.allezo.gui.draw.DrawableGraphEdge;
import de.allezo.gui.draw.DrawableGraphNode;
import de.allezo.gui.draw.DrawableIndicator;
import de.allezo.gui.draw.DrawableIndicatorArrow;
import de.allezo.io.file.FileTypeAssociation;
import de.allezo.io.file.data.importer.DataImporter;
import de.allezo.model.Data;
import de.allezo.model.Model;
import de.allezo.model.Project;
import de.allezo.model.TypeOfConstruct;
import de.allezo.model.calculator.CalculatorSettings;
import de.allezo.model.calculator.CalculatorType;
import de.allezo.model.calculator.Result;
import de.allezo.model.graph.Graph;
import de.allezo.model.graph.GraphIndicator;

import java.io.File;
import java.util.ArrayList;

import javax.swing.JFrame;

import org.w3c.dom.svg.SVGDocument;

/**
 * Data, projects and models for the tests, built the way the program builds them when it imports
 * data and loads a project.
 */
public final class TestModels {

	private TestModels() {
	}

	/**
	 * Imports a data set from src/test/resources/samples, first row as names.
	 */
	public static Data importData(String sample) {
		TestSession.get();
		File file = new File("src/test/resources/samples/" + sample);
		// The importer is looked up from the sample's file name and cast to DataImporter.
		DataImporter importer = (DataImporter) FileTypeAssociation.DataImport.getByFilename(sample).getImporter();
		// The importer reports progress to this dialog, which has no owner frame.
		importer.setProgressDialog(new ProgressDialog((JFrame) null, "Importing data...", new String[4]));
		importer.importData(file, true);
		return importer.getData();
	}

	public static Project newProject(Data data, File folder) {
		TestSession.get();
		// The array gets one slot per calculator type, filled by ordinal, which is the index
		// Project uses for its settings.
		CalculatorSettings[] settings = new CalculatorSettings[CalculatorType.values().length];
		for (CalculatorType type : CalculatorType.values())
			settings[type.ordinal()] = type.getDefaultSettings();
		return new Project("study", folder, settings, data);
	}

	/**
	 * The model Eta1 (x1-x3) -> Eta2 (y1-y3), Eta1 -> Eta3, Eta2 -> Eta3 (z1-z3, emergent), added to
	 * the project.
	 */
	public static Model pathModel(Project project) {
		Graph graph = new Graph();
		DrawableGraph drawableGraph = new DrawableGraph();
		SVGDocument doc = drawableGraph.getDocument();
		// With prefix "x", the loop in node picks the data's indicators x1, x2 and x3.
		DrawableGraphNode eta1 = node(graph, doc, project.getData(), "Eta1", 210, 210, TypeOfConstruct.LatentVariable, "x");
		DrawableGraphNode eta2 = node(graph, doc, project.getData(), "Eta2", 630, 105, TypeOfConstruct.LatentVariable, "y");
		DrawableGraphNode eta3 = node(graph, doc, project.getData(), "Eta3", 630, 420, TypeOfConstruct.EmergentVariable, "z");
		// The three edges form a path with no cycle, and each edge is registered on both of its
		// end nodes.
		edge(doc, eta1, eta2);
		edge(doc, eta1, eta3);
		edge(doc, eta2, eta3);
		// addModel marks the project unsaved.
		Model model = new Model(project, "Model 1", graph, drawableGraph);
		project.addModel(model);
		return model;
	}

	/**
	 * Shows the project, unless it is shown, and runs the model's calculation as the run dialog
	 * starts it, then waits for the result of those settings.
	 */
	public static Result estimate(Model model) throws InterruptedException {
		if (TestSession.get().getProject() != model.getProject())
			TestSession.open(model.getProject());
		// The bootstrap setting is read before the run starts, so that the result accepted later
		// belongs to these settings and an older result made without bootstrapping is passed over.
		boolean bootstrap = model.getProject().getCalculatorSettings(CalculatorType.PLS).getDoBootstrapping();
		TestSession.get().getWindow().startCalculation(model, false);
		// 1200 polls of 50 ms give the calculation up to 60 seconds before the AssertionError.
		for (int i = 0; i < 1200; i++) {
			Result r = model.getCalcResults();
			if (r != null && r.getIncludesBootstrap() == bootstrap)
				return r;
			Thread.sleep(50);
		}
		throw new AssertionError("No result");
	}

	private static DrawableGraphNode node(Graph graph, SVGDocument doc, Data data, String name, int x, int y,
			TypeOfConstruct type, String prefix) {
		DrawableGraphNode dgn = new DrawableGraphNode(doc, x, y, name, 1.0, type, type.getDefaultWeightingScheme(),
				true, null, false);
		ArrayList<GraphIndicator> indicators = new ArrayList<>();
		ArrayList<DrawableIndicator> drawables = new ArrayList<>();
		for (int i = 1; i <= 3; i++) {
			// The new GraphIndicator only serves as the key for indexOf; the node gets the
			// instance the data holds, because indicators compare by identity.
			GraphIndicator indicator = data.getIndicators().get(data.indexOf(new GraphIndicator(prefix + i)));
			DrawableIndicator di = new DrawableIndicator(doc, indicator, dgn.getIndicatorGroup());
			// Each indicator shape gets its arrow in the same indicator group as the node.
			di.setIndicatorArrow(new DrawableIndicatorArrow(doc, di, dgn.getIndicatorGroup()));
			indicators.add(indicator);
			drawables.add(di);
		}
		// The model node and its drawing group receive the three indicators in the same order.
		dgn.getNode().addIndicators(indicators);
		dgn.getIndicatorGroup().addDrawableIndicators(drawables);
		graph.addNode(dgn.getNode());
		return dgn;
	}

	private static void edge(SVGDocument doc, DrawableGraphNode from, DrawableGraphNode to) {
		// The drawable edge supplies the GraphEdge, and GraphEdge's constructor does not register
		// the edge on its nodes, so both ends are given it here: outgoing on from, incoming on to.
		DrawableGraphEdge e = new DrawableGraphEdge(doc, from, to);
		from.getNode().addOutgoingEdge(e.getEdge());
		to.getNode().addIncomingEdge(e.getEdge());
	}
}
