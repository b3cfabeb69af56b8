/*
 * Saves a project to a .plsp file and reads it back, checking data, missing values, grouping,
 * calculator settings, both models, a comment and a defined parameter. Two more tests feed the
 * importer hand-built files: an older layout with zipped, Base64-encoded data, and plain text that
 * must be refused. describe turns a model into text so two models compare by one string equality.
 */
package de.allezo.io.file.project;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.allezo.TestModels;
import de.allezo.TestSession;
import de.allezo.action.DrawCreateAction;
import de.allezo.gui.control.WindowActionListener;
import de.allezo.gui.draw.DrawableComment;
import de.allezo.gui.window.Window;
import de.allezo.io.file.FileTypeAssociation;
import de.allezo.io.file.project.exporter.ProjectExporter;
import de.allezo.io.file.project.importer.ProjectImporterPLSP;
import de.allezo.model.Data;
import de.allezo.model.DefinedParameter;
import de.allezo.model.InnerWeightingScheme;
import de.allezo.model.MissingValue;
import de.allezo.model.MissingValueTreatment;
import de.allezo.model.Model;
import de.allezo.model.Operator;
import de.allezo.model.ParameterValue;
import de.allezo.model.Project;
import de.allezo.model.calculator.CalculatorSettings;
import de.allezo.model.calculator.CalculatorType;
import de.allezo.model.graph.GraphComment;
import de.allezo.model.graph.GraphEdge;
import de.allezo.model.graph.GraphIndicator;
import de.allezo.model.graph.GraphNode;

import java.awt.event.ActionEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProjectRoundTripTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void savedProjectOpensEqual() throws Exception {
		Data data = TestModels.importData("clean_test.xls");
		boolean[] mask = new boolean[data.numCols()];
		// Every column is flagged, so -99 counts as missing throughout, and the mask must come
		// back unchanged.
		Arrays.fill(mask, true);
		data.addMissingValue(new MissingValue("-99", mask));
		data.setGroupingIndicator(data.getIndicators().get(0));
		Project project = TestModels.newProject(data, folder.getRoot());
		project.setCalculatorSettings(CalculatorType.PLS, new CalculatorSettings("Complete", 300, 1e-7,
				InnerWeightingScheme.Centroid, new MissingValueTreatment.Mean(), true, true, 299, 42));
		Model model = TestModels.pathModel(project);
		GraphNode eta1 = model.getGraph().getNodeWithName("Eta1");
		GraphEdge a = eta1.getOutgoingEdges().get(0);
		GraphEdge b = model.getGraph().getNodeWithName("Eta2").getOutgoingEdges().get(0);
		a.setAttribute("name", "a");
		// A two-line comment is built on the drawing's document and added through
		// DrawCreateAction, whose other lists are left empty.
		DrawableComment comment = new DrawableComment(model.getGraphInterface().getDrawableGraph().getDocument(), 42,
				630, DrawableComment.DEFAULT_WIDTH, DrawableComment.CommentType.getType(null),
				new String[] { "first line", "second line" });
		new GraphComment(comment);
		new DrawCreateAction(none(), none(), none(), new ArrayList<>(Collections.singletonList(comment)))
				.run(model.getDrawController());
		// indirect = a * b. Edge b has no name, so the text read back shows it by its ends, Eta2
		// -> Eta3.
		DefinedParameter product = new DefinedParameter();
		product.setName("indirect");
		product.setLeftParameter(new ParameterValue(a));
		product.setOperator(Operator.MULTIPLY);
		product.setRightParameter(new ParameterValue(b));
		model.setDefinedParameters(new ArrayList<>(Collections.singletonList(product)));
		// The CCA/CFA model is made from the shown model by the Project menu's command.
		TestSession.open(project);
		final Window window = TestSession.get().getWindow();
		// The menu command runs on the event thread and adds a second model, so the project saved
		// below holds two.
		SwingUtilities.invokeAndWait(() -> new WindowActionListener(window)
				.actionPerformed(new ActionEvent(window, 0, "newccfamodel")));

		// The name is given without extension. The file is then read as study.plsp, and the read
		// project must carry the name study.
		ProjectExporter.saveAs(project, new File(folder.getRoot(), "study"),
				FileTypeAssociation.ProjectExport.getDefaultFileType());
		Project read = new ProjectImporterPLSP().importProject(new File(folder.getRoot(), "study.plsp"));

		// A freshly read project counts as saved.
		assertTrue(read.isSaved());
		assertEquals("study", read.getName());
		assertEquals(data.getIndicatorNames(), read.getData().getIndicatorNames());
		assertEquals(data.numRows(), read.getData().numRows());
		MissingValue mv = read.getData().getMissingValues().get(0);
		assertEquals("-99", mv.getValue());
		assertArrayEquals(mask, mv.getMask());
		assertEquals("age", read.getData().getGroupingIndicator().getName());
		// Each setting is compared by name, with the name as the failure message. The threshold is
		// then checked with delta 0, so 1e-7 must survive the text form exactly.
		for (String s : CalculatorSettings.settings)
			assertEquals(s, project.getCalculatorSettings(CalculatorType.PLS).getSetting(s),
					read.getCalculatorSettings(CalculatorType.PLS).getSetting(s));
		assertEquals(1e-7, read.getCalculatorSettings(CalculatorType.PLS).getThreshold(), 0);
		assertEquals(2, read.getModels().size());
		// Models are compared pairwise in their order, so the importer must keep that order.
		for (int m = 0; m < 2; m++)
			assertSameModel(project.getModels().get(m), read.getModels().get(m));
		Model readModel = read.getModels().get(0);
		assertEquals("first line\nsecond line",
				readModel.getGraph().getComments().get(0).getDrawable().getAttribute("text"));
		assertEquals("a * Eta2 -> Eta3", readModel.getDefinedParameters().get(0).getTextualRepresentation());
		assertEquals("cca", read.getModels().get(1).getType());
	}

	@Test
	public void missingValuesInTheCompressedDataOfAnOlderProjectAreKept() throws Exception {
		// Called only so the shared session exists before importing; its result is unused.
		TestSession.get();
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		// The older layout keeps its data as a zip holding one entry named data. That entry is an
		// XML sheet of two rows in one column x1, whose second cell is -99 with a one-flag mask.
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry("data"));
			out.write(("<data filename=\"old.xls\" heigth=\"2\" width=\"1\" missingvalues=\"1\"><matrix><row><cell>1</cell>"
					+ "</row><row><cell>-99</cell></row></matrix><varnames><cell>x1</cell></varnames><missingvalues>"
					+ "<mv value=\"-99\" length=\"1\"><m>true</m></mv></missingvalues></data>").getBytes("UTF-8"));
		}
		File f = folder.newFile("old.plsp");
		// The zip bytes go Base64-encoded inside the project's data element, next to empty models
		// and settings.
		Files.write(f.toPath(), ("<project><name>old</name><version>2.2.0</version><data>"
				+ Base64.getEncoder().encodeToString(zip.toByteArray()) + "</data><models/><CalculatorSettings/></project>")
						.getBytes("UTF-8"));
		assertEquals("-99", new ProjectImporterPLSP().importProject(f).getData().getMissingValues().get(0).getValue());
	}

	@Test(expected = IOException.class)
	public void aFileThatIsNoProjectIsRefused() throws Exception {
		File f = folder.newFile("notes.plsp");
		Files.write(f.toPath(), "just some text".getBytes("UTF-8"));
		// Text that is no project XML must end in an IOException.
		new ProjectImporterPLSP().importProject(f);
	}

	private static void assertSameModel(Model expected, Model actual) {
		assertEquals(expected.getName(), actual.getName());
		assertEquals(expected.getType(), actual.getType());
		assertEquals(describe(expected), describe(actual));
	}

	/**
	 * The constructs with their settings and indicators, and the edges with their names.
	 */
	private static String describe(Model model) {
		StringBuilder sb = new StringBuilder();
		// One line per construct gives its name, outer model and weighting scheme, then its
		// indicator names, then each outgoing edge as target and quoted name. A change of order
		// shows up as a difference too.
		for (GraphNode n : model.getGraph().getNodes()) {
			sb.append(n.getName()).append(' ').append(n.getOuterModel()).append(' ').append(n.getWeightingScheme());
			for (GraphIndicator i : n.getIndicators())
				sb.append(' ').append(i.getName());
			for (GraphEdge e : n.getOutgoingEdges())
				sb.append(" -> ").append(e.getTo().getName()).append(" '").append(e.getAttribute("name")).append('\'');
			sb.append('\n');
		}
		return sb.toString();
	}

	/**
	 * A fresh mutable empty list whose element type is inferred at each call.
	 */
	private static <T> ArrayList<T> none() {
		return new ArrayList<>();
	}
}
