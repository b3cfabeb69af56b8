/*
 * Drives a model's DrawController with synthetic mouse and key events on the Swing event thread,
 * then polls until the graph and its SVG document reach an expected text state. The tests cover
 * creating constructs by double-click, dropping indicators onto a construct, drawing an edge by
 * right-drag, undo and redo, refusing edges that would close a cycle or repeat an edge, deleting a
 * construct, a CCA model refusing new constructs, and the scroll ranges after zooming. A refused
 * gesture is checked by canUndo staying false, because no action was recorded. The events go
 * straight to the controller rather than through a shown component.
 */
package de.allezo.gui.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import de.allezo.TestModels;
import de.allezo.TestSession;
import de.allezo.gui.draw.DrawableGraph;
import de.allezo.gui.draw.GraphPanel;
import de.allezo.gui.window.Window;
import de.allezo.model.CCFAModel;
import de.allezo.model.Data;
import de.allezo.model.Model;
import de.allezo.model.Project;
import de.allezo.model.graph.Graph;
import de.allezo.model.graph.GraphEdge;
import de.allezo.model.graph.GraphIndicator;
import de.allezo.model.graph.GraphNode;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DrawControllerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Serves only as the source component of the synthetic events.
	 */
	private final GraphPanel panel = new GraphPanel();

	@Test
	public void constructsIndicatorsAndAnArrowAreDrawnAndTheArrowIsUndoneAndRedone() throws Exception {
		Data data = TestModels.importData("clean_test.xls");
		Project project = TestModels.newProject(data, folder.getRoot());
		Model model = new Model(project, "M", new Graph(), new DrawableGraph());
		project.addModel(model);
		DrawController dc = model.getDrawController();

		// A double-click on empty sheet creates a construct named "New Construct"; the second one
		// gets the suffix "_1". The change lands later, so the state is awaited.
		doubleClick(dc, new Point(420, 420));
		awaitState(model, "New Construct\nsvg construct=1 indicator=0 edge=0");
		doubleClick(dc, new Point(840, 420));
		awaitState(model, "New Construct\nNew Construct_1\nsvg construct=2 indicator=0 edge=0");
		GraphNode a = model.getGraph().getNodeWithName("New Construct");
		GraphNode b = model.getGraph().getNodeWithName("New Construct_1");

		// Dropping the indicators at a construct's position attaches them to that construct.
		onEdt(() -> dc.dropIndicators(a.getDrawable().getPosition(), indicators(data, "x1", "x2", "x3")));
		awaitState(model, "New Construct x1 x2 x3\nNew Construct_1\nsvg construct=2 indicator=3 edge=0");
		onEdt(() -> dc.dropIndicators(b.getDrawable().getPosition(), indicators(data, "y1", "y2", "y3")));
		String unconnected = "New Construct x1 x2 x3\nNew Construct_1 y1 y2 y3\nsvg construct=2 indicator=6 edge=0";
		awaitState(model, unconnected);

		// A right-drag from a to b adds the edge a -> b, which the state shows on both constructs.
		rightDrag(dc, a.getDrawable().getPosition(), b.getDrawable().getPosition());
		String connected = "New Construct x1 x2 x3 -> New Construct_1\nNew Construct_1 y1 y2 y3 <- New Construct\n"
				+ "svg construct=2 indicator=6 edge=1";
		awaitState(model, connected);

		// Undo must restore the earlier state exactly, including an SVG edge count of zero.
		onEdt(model::undo);
		awaitState(model, unconnected);
		onEdt(model::redo);
		awaitState(model, connected);
	}

	@Test
	public void arrowsThatCloseACycleOrDuplicateAnEdgeAreRefused() throws Exception {
		Model model = TestModels.pathModel(project());

		// Eta1 -> Eta3 already exists, so Eta3 -> Eta1 would close a cycle, and Eta1 -> Eta2 would
		// repeat an existing edge.
		rightDrag(model.getDrawController(), position(model, "Eta3"), position(model, "Eta1"));
		rightDrag(model.getDrawController(), position(model, "Eta1"), position(model, "Eta2"));

		assertFalse(model.canUndo());
	}

	@Test
	public void deletingAConstructTakesItsEdgesAlongAndUndoBringsBothBack() throws Exception {
		Model model = TestModels.pathModel(project());
		String before = state(model);
		DrawController dc = model.getDrawController();

		// A single click selects Eta2, and the Delete key then removes the selection.
		click(dc, position(model, "Eta2"), 1);
		onEdt(() -> dc.keyPressed(new KeyEvent(panel, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0,
				KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED)));
		// Eta2's three indicators and its two edges go with it, so the counts fall from 3 to 2
		// constructs, from 9 to 6 indicators and from 3 to 1 edge.
		awaitState(model, "Eta1 x1 x2 x3 -> Eta3\nEta3 z1 z2 z3 <- Eta1\nsvg construct=2 indicator=6 edge=1");

		onEdt(model::undo);
		awaitState(model, before);
	}

	@Test
	public void aCcaModelRefusesNewConstructs() throws Exception {
		Project project = project();
		// The same double-click that creates a construct in a plain model must add nothing to a
		// CCA model.
		Model model = new CCFAModel(CCFAModel.CCFAType.CCA, project, "CCA", new Graph(), new DrawableGraph());
		project.addModel(model);

		doubleClick(model.getDrawController(), new Point(420, 420));

		assertFalse(model.canUndo());
	}

	@Test
	public void theScrollBarsSpanTheSheetZoomedInTwice() throws Exception {
		Project project = project();
		TestModels.pathModel(project);
		TestSession.open(project);
		Window window = TestSession.get().getWindow();
		// The centre component of the window's BorderLayout holds the scroll bars that are
		// searched.
		Component centre = ((BorderLayout) window.getContentPane().getLayout()).getLayoutComponent(BorderLayout.CENTER);
		// The test takes each zoom-in to scale by 1.25, so after two steps a sheet of width w
		// needs a horizontal span of at least 1.5625 w.
		double zoom = 1.25 * 1.25;
		int[] spans = new int[2];
		onEdt(() -> {
			// The window is shown so that its components are laid out and the scroll bars get
			// their ranges.
			window.setVisible(true);
			for (int i = 0; i < 2; i++)
				new WindowActionListener(window).actionPerformed(new ActionEvent(window, 0, "zoomin"));
		});
		try {
			// Polls every 10 ms for up to 5 seconds, because the ranges follow the zoom only after
			// the resulting layout has run.
			for (long end = System.nanoTime() + 5_000_000_000L; System.nanoTime() < end; Thread.sleep(10)) {
				onEdt(() -> scrollBarSpans(centre, spans));
				if (spans[0] >= GraphPanel.width * zoom && spans[1] >= GraphPanel.height * zoom)
					return;
			}
			// Reports the last spans that were read.
			fail(spans[0] + " x " + spans[1]);
		} finally {
			// The window is hidden again even when the test fails.
			onEdt(() -> window.setVisible(false));
		}
	}

	private Project project() {
		return TestModels.newProject(TestModels.importData("clean_test.xls"), folder.getRoot());
	}

	private static Point position(Model model, String construct) {
		return model.getGraph().getNodeWithName(construct).getDrawable().getPosition();
	}

	private static List<GraphIndicator> indicators(Data data, String... names) {
		List<GraphIndicator> list = new ArrayList<>();
		for (String name : names)
			list.add(data.getIndicators().get(data.indexOf(new GraphIndicator(name))));
		return list;
	}

	/**
	 * Repeats AWT's click sequence: a click with count 1, then one with count 2 at the same point.
	 */
	private void doubleClick(DrawController dc, Point p) throws Exception {
		click(dc, p, 1);
		click(dc, p, 2);
	}

	private void click(DrawController dc, Point p, int count) throws Exception {
		onEdt(() -> {
			dc.mousePressed(mouse(MouseEvent.MOUSE_PRESSED, p, InputEvent.BUTTON1_DOWN_MASK, count, MouseEvent.BUTTON1));
			dc.mouseReleased(mouse(MouseEvent.MOUSE_RELEASED, p, 0, count, MouseEvent.BUTTON1));
			dc.mouseClicked(mouse(MouseEvent.MOUSE_CLICKED, p, 0, count, MouseEvent.BUTTON1));
		});
	}

	/**
	 * Button 3 is held through two drag events, via the midpoint to the target, and released at
	 * the target with no button mask.
	 */
	private void rightDrag(DrawController dc, Point from, Point to) throws Exception {
		Point middle = new Point((from.x + to.x) / 2, (from.y + to.y) / 2);
		onEdt(() -> {
			dc.mousePressed(mouse(MouseEvent.MOUSE_PRESSED, from, InputEvent.BUTTON3_DOWN_MASK, 1, MouseEvent.BUTTON3));
			dc.mouseDragged(mouse(MouseEvent.MOUSE_DRAGGED, middle, InputEvent.BUTTON3_DOWN_MASK, 0, MouseEvent.NOBUTTON));
			dc.mouseDragged(mouse(MouseEvent.MOUSE_DRAGGED, to, InputEvent.BUTTON3_DOWN_MASK, 0, MouseEvent.NOBUTTON));
			dc.mouseReleased(mouse(MouseEvent.MOUSE_RELEASED, to, 0, 1, MouseEvent.BUTTON3));
		});
	}

	private MouseEvent mouse(int id, Point p, int modifiers, int clickCount, int button) {
		// Each event uses the current time and is not a popup trigger.
		return new MouseEvent(panel, id, System.currentTimeMillis(), modifiers, p.x, p.y, clickCount, false, button);
	}

	/** Puts the range of each scroll bar within c into spans at its orientation (0 horizontal, 1 vertical). */
	private static void scrollBarSpans(Component c, int[] spans) {
		if (c instanceof JScrollBar) {
			JScrollBar bar = (JScrollBar) c;
			// When several bars share an orientation, the last one found overwrites the earlier
			// ones.
			spans[bar.getOrientation()] = bar.getMaximum() - bar.getMinimum();
		} else if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents())
				scrollBarSpans(child, spans);
		}
	}

	private static void onEdt(Runnable r) throws Exception {
		// invokeAndWait blocks until r has run and wraps any exception it throws in an
		// InvocationTargetException.
		SwingUtilities.invokeAndWait(r);
	}

	/**
	 * Waits until the model's action thread has brought graph and drawing to the state; a read
	 * that meets a change in progress (of that thread or of a calculation it started) is retried.
	 */
	private static void awaitState(Model model, String expected) throws InterruptedException {
		String actual = null;
		// Checks every 10 ms for up to 5 seconds; a read that throws a RuntimeException is taken
		// as a change in progress and retried.
		for (long end = System.nanoTime() + 5_000_000_000L; System.nanoTime() < end; Thread.sleep(10)) {
			try {
				actual = state(model);
			} catch (RuntimeException changing) {
				continue;
			}
			if (expected.equals(actual))
				return;
		}
		// On timeout this shows the last state read, or null if every read threw.
		assertEquals(expected, actual);
	}

	/**
	 * Each construct of the graph with its indicators and its outgoing and incoming edges (undo may
	 * reorder constructs and edges, so both are sorted), and the number of shapes of each kind
	 * attached to the SVG document.
	 */
	private static String state(Model model) {
		// Sorting the lines keeps the text independent of node order, e.g. "Eta1 x1 x2 x3 -> Eta2
		// -> Eta3".
		List<String> lines = new ArrayList<>();
		for (GraphNode n : model.getGraph().getNodes()) {
			List<String> edges = new ArrayList<>();
			for (GraphEdge e : n.getOutgoingEdges())
				edges.add("-> " + e.getTo().getName());
			for (GraphEdge e : n.getIncomingEdges())
				edges.add("<- " + e.getFrom().getName());
			Collections.sort(edges);
			StringBuilder sb = new StringBuilder(n.getName());
			for (GraphIndicator i : n.getIndicators())
				sb.append(' ').append(i.getName());
			for (String e : edges)
				sb.append(' ').append(e);
			lines.add(sb.toString());
		}
		Collections.sort(lines);
		// The LinkedHashMap keeps the order construct, indicator, edge, and computeIfPresent
		// counts only these three types; an element whose type attribute is missing reads as ""
		// and is not counted.
		Map<String, Integer> shapes = new LinkedHashMap<>();
		for (String type : new String[] { "construct", "indicator", "edge" })
			shapes.put(type, 0);
		// The document is read where the program changes it, not while another thread does.
		model.getDrawController().invokeDOMUpdate(() -> {
			// The pattern "*" matches every element in the document.
			NodeList elements = model.getGraphInterface().getDrawableGraph().getDocument().getElementsByTagName("*");
			for (int i = 0; i < elements.getLength(); i++)
				shapes.computeIfPresent(((Element) elements.item(i)).getAttribute(DrawableGraph.TYPE_ATTRIBUTE), (k, v) -> v + 1);
		});
		StringBuilder sb = new StringBuilder();
		for (String line : lines)
			sb.append(line).append('\n');
		sb.append("svg");
		// The result ends like "svg construct=2 indicator=6 edge=1".
		shapes.forEach((type, count) -> sb.append(' ').append(type).append('=').append(count));
		return sb.toString();
	}
}
