package de.allezo.model;

import de.allezo.action.Action;
import de.allezo.action.ActionHandler;
import de.allezo.core.Session;
import de.allezo.gui.control.DrawController;
import de.allezo.gui.draw.DrawableGraph;
import de.allezo.gui.draw.DrawableIndicator;
import de.allezo.gui.draw.DrawableIndicatorArrow;
import de.allezo.gui.draw.DrawableIndicatorGroup;
import de.allezo.gui.draw.GraphInterface;
import de.allezo.gui.window.StatusBar;
import de.allezo.gui.window.Window;
import de.allezo.model.calculator.CalculationElement;
import de.allezo.model.calculator.CalculationProfile;
import de.allezo.model.calculator.Result;
import de.allezo.model.graph.Graph;
import de.allezo.model.graph.GraphEdge;
import de.allezo.model.graph.GraphIndicator;
import de.allezo.model.graph.GraphNode;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.w3c.dom.svg.SVGDocument;

/**
 * A path model of a project: its graph with the drawing, the defined parameters and the latest
 * calculation result. Edits run as actions on the model's own thread and can be undone.
 */
public class Model {

	private String name;
	private final Project project;
	private final Graph graph;
	private final DrawController drawController;
	private final ActionHandler actionHandler;
	/**
	 * Replaced as a whole by setDefinedParameters, so a reference taken earlier may be out of date
	 * afterwards.
	 */
	private ArrayList<DefinedParameter> definedParameters = new ArrayList<>();
	private Result result;
	/** Each entry holds an action and the action that undoes it. */
	private final Deque<Action[]> undoStack = new ArrayDeque<>();
	private final Deque<Action[]> redoStack = new ArrayDeque<>();

	/**
	 * The graph comes with its drawables, which are put into the drawable graph. The model is not
	 * added to the project.
	 */
	public Model(Project project, String name, Graph graph, DrawableGraph drawableGraph) {
		this.project = project;
		this.name = name;
		this.graph = graph;
		this.drawController = new DrawController(this, graph, drawableGraph);
		this.actionHandler = new ActionHandler(this);
		// The handler loops forever, so it must not keep the program alive.
		actionHandler.setDaemon(true);
		// Every model starts its own action thread when constructed, even one never added to the
		// project.
		actionHandler.start();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
		project.setUnsaved();
	}

	public Project getProject() {
		return project;
	}

	public Graph getGraph() {
		return graph;
	}

	public GraphInterface getGraphInterface() {
		return drawController.getGraphInterface();
	}

	public DrawController getDrawController() {
		return drawController;
	}

	/**
	 * The type written to the project file; "cca" makes a CCFAModel on import.
	 */
	public String getType() {
		return "normal";
	}

	public boolean modificationsAllowed() {
		return true;
	}

	public CalculationElement getGraphEdgeCalculationElement() {
		return CalculationElement.DirEff;
	}

	public CalculationElement getGraphEdgeSignificanceCalculationElement() {
		return CalculationElement.DE_P2;
	}

	public CalculationElement getGraphNodeCalculationElement() {
		return CalculationElement.RSq;
	}

	protected CalculationProfile adaptCalculationProfile(CalculationProfile profileToUse) {
		return profileToUse;
	}

	/**
	 * Shows the model's notice in the status bar; a plain model has none.
	 */
	public void setStatusMessage() {
		Window window = Session.getSession().getWindow();
		if (window != null)
			window.getStatusBarMessageHandler().showMessage(StatusBar.DEFAULT_MESSAGE);
	}

	public CalculationProfile getCalculationProfile(String profileName) {
		return adaptCalculationProfile(Session.getSession().getSettings().getCalculationProfile(profileName));
	}

	/**
	 * Runs the action on the model's action thread and keeps it with its undo action.
	 */
	public void performAction(Action doAction, Action undoAction) {
		// A new action clears the redo stack, so redo only repeats actions undone since the last
		// new one.
		undoStack.push(new Action[] { doAction, undoAction });
		redoStack.clear();
		run(doAction);
	}

	public boolean canUndo() {
		return !undoStack.isEmpty();
	}

	public boolean canRedo() {
		return !redoStack.isEmpty();
	}

	public void undo() {
		if (canUndo()) {
			// The pair moves to the redo stack unchanged: undo runs pair[1], and redo later runs
			// pair[0].
			Action[] pair = undoStack.pop();
			redoStack.push(pair);
			run(pair[1]);
		}
	}

	public void redo() {
		if (canRedo()) {
			Action[] pair = redoStack.pop();
			undoStack.push(pair);
			run(pair[0]);
		}
	}

	private void run(Action a) {
		// Every action, undo and redo marks the project unsaved, even one that returns it to its
		// saved state.
		project.setUnsaved();
		actionHandler.invokeAction(a);
		Window window = Session.getSession().getWindow();
		// The window may be null; then only the action runs.
		if (window != null)
			window.updateUndoRedo();
	}

	public Result getCalcResults() {
		return result;
	}

	public boolean hasCalcResults() {
		return result != null;
	}

	/**
	 * Stores the result, which is not saved with the project, and shows its values on the
	 * drawing; null clears them.
	 */
	public void setCalcResult(Result r) {
		result = r;
		drawController.showResults(r);
	}

	public void removeCalcResults() {
		setCalcResult(null);
	}

	/**
	 * The live list in definition order, never null.
	 */
	public ArrayList<DefinedParameter> getDefinedParameters() {
		// Changes made through this list do not mark the project unsaved, unlike
		// setDefinedParameters.
		return definedParameters;
	}

	public void setDefinedParameters(ArrayList<DefinedParameter> parameters) {
		definedParameters = parameters;
		project.setUnsaved();
	}

	/**
	 * Removes the deleted edges from the defined parameters; parameters left invalid are kept.
	 */
	public void checkAndRepairDefinedParameters(ArrayList<GraphEdge> removedEdges) {
		for (DefinedParameter dp : definedParameters)
			dp.removeEdgesIfUsed(removedEdges);
	}

	/**
	 * Swaps the constructs' indicators for those of new data: matches[i] is the index in
	 * newIndicators of oldIndicators.get(i), or -1 when that indicator is discarded and leaves its
	 * construct.
	 */
	public void substituteIndicators(ArrayList<GraphIndicator> oldIndicators, List<GraphIndicator> newIndicators, int[] matches) {
		// Example: oldIndicators [A, B, C] with matches [2, -1, 0] puts newIndicators 2 in place
		// of A, drops B, and puts newIndicators 0 in place of C. matches needs an entry for every
		// index of oldIndicators.
		DrawableGraph drawableGraph = getGraphInterface().getDrawableGraph();
		SVGDocument doc = drawableGraph.getDocument();
		for (GraphNode node : graph.getNodes()) {
			DrawableIndicatorGroup group = node.getDrawable().getIndicatorGroup();
			ArrayList<DrawableIndicator> removed = new ArrayList<>();
			ArrayList<DrawableIndicator> added = new ArrayList<>();
			ArrayList<GraphIndicator> removedIndicators = new ArrayList<>();
			ArrayList<GraphIndicator> addedIndicators = new ArrayList<>();
			for (DrawableIndicator di : group.getIndicators()) {
				// indexOf compares with equals; indicators not in oldIndicators stay on the
				// construct.
				int i = oldIndicators.indexOf(di.getIndicator());
				if (i < 0)
					continue;
				removed.add(di);
				removedIndicators.add(di.getIndicator());
				if (matches[i] >= 0) {
					// Each substitute is a new drawable in the live document with its own arrow.
					DrawableIndicator substitute = new DrawableIndicator(doc, newIndicators.get(matches[i]), group);
					substitute.setIndicatorArrow(new DrawableIndicatorArrow(doc, substitute, group));
					added.add(substitute);
					addedIndicators.add(substitute.getIndicator());
				}
			}
			GraphIndicator dominant = node.getDominantIndicator();
			int d = oldIndicators.indexOf(dominant);
			// The dominant indicator follows its match, or becomes null when discarded; one not in
			// oldIndicators is kept.
			if (d >= 0)
				node.setAttribute(GraphNode.ATTRIBUTE_DOMINANT_INDICATOR, matches[d] >= 0 ? newIndicators.get(matches[d]) : null);
			// All changes come after the loop over the group's indicators, which they may alter.
			node.removeIndicators(removedIndicators);
			node.addIndicators(addedIndicators);
			drawableGraph.removeIndicators(removed);
			drawableGraph.addIndicators(added);
		}
	}
}
