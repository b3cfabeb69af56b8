/*
 * JUnit tests that run the estimation pipeline end to end on a project imported from a spreadsheet
 * into a class-wide temporary folder, with PLS settings. They check path coefficients, fit
 * measures, iteration history and bootstrap output, and they check how the calculation profile
 * records missing preconditions. They also cover random imputation, rejection of a constant
 * column, and a composite correlation model created through the window's action listener.
 */
package de.allezo.model.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.allezo.TestModels;
import de.allezo.TestSession;
import de.allezo.gui.control.WindowActionListener;
import de.allezo.gui.window.Window;
import de.allezo.model.CCFAModel;
import de.allezo.model.CalculationData;
import de.allezo.model.Data;
import de.allezo.model.DefinedParameter;
import de.allezo.model.InnerWeightingScheme;
import de.allezo.model.MissingValueTreatment;
import de.allezo.model.Model;
import de.allezo.model.Operator;
import de.allezo.model.ParameterValue;
import de.allezo.model.Project;
import de.allezo.model.graph.Graph;
import de.allezo.model.graph.GraphIndicator;
import de.allezo.model.graph.GraphNode;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.SwingUtilities;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EstimationTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Each call imports the data again and builds a new project, so a test that edits cells does
	 * not leak into other tests; the 199 passed here matches the bootstrap result count asserted
	 * below.
	 */
	private static Project project() {
		Project project = TestModels.newProject(TestModels.importData("clean_test.xls"), folder.getRoot());
		project.setCalculatorSettings(CalculatorType.PLS, new CalculatorSettings("Complete", 200, 0.000001,
				InnerWeightingScheme.Factor, new MissingValueTreatment.Ignore(), true, true, 199, 42));
		return project;
	}

	@Test
	public void estimatesWithBootstrapModelFitAndDefinedParameter() throws Exception {
		Model model = TestModels.pathModel(project());
		Graph g = model.getGraph();
		DefinedParameter indirect = new DefinedParameter();
		indirect.setLeftParameter(new ParameterValue(g.getNodes().get(0).getOutgoingEdges().get(0)));
		indirect.setOperator(Operator.MULTIPLY);
		indirect.setRightParameter(new ParameterValue(g.getNodes().get(1).getOutgoingEdges().get(0)));
		model.setDefinedParameters(new ArrayList<>(Collections.singletonList(indirect)));

		Result r = TestModels.estimate(model);

		assertEquals(148, r.getNumObservations());
		AdvMatrix beta = r.getResult(CalculationElement.DirEff);
		assertEquals(0.519, beta.get(0, 1), 0.001);
		assertEquals(0.148, beta.get(0, 2), 0.001);
		assertEquals(0.489, beta.get(1, 2), 0.001);
		assertEquals(0.269, r.getResult(CalculationElement.RSq).get(1), 0.001);
		assertEquals(0.519 * 0.489, r.getResult(CalculationElement.DefinedParameters).get(0), 0.001);
		assertEquals(0.036, r.getResult(CalculationElement.SRMR).get(0), 0.001);
		assertEquals(0.197, r.getResult(CalculationElement.D_G).get(0), 0.001);
		// ln|Σ| + tr(SΣ⁻¹) − ln|S| − p of the same two matrices
		assertEquals(0.195, r.getResult(CalculationElement.D_ML).get(0), 0.001);
		AdvMatrix history = r.getResult(CalculationElement.IterH);
		// The history holds one row per iteration plus a leading row for the starting weights.
		assertEquals(r.getNumIterations() + 1, history.numRows());
		// Row 0 of the history must equal the initial weight matrix summed across each row, to
		// within rounding.
		AdvMatrix initial = r.getResult(CalculationElement.InitWeights).sumRows();
		for (int i = 0; i < initial.numRows(); i++)
			assertEquals(initial.get(i), history.get(0, i), 1e-12);
		assertTrue(r.hasBootstrapResults());
		assertEquals(199, r.getBootstrapResults().length);
		assertNotNull(r.getResult(CalculationElement.DE_S));
		assertTrue(r.getCalculatedElements().contains(CalculationElement.SRMR_E_P95));
	}

	@Test
	public void aConstructSharingAnIndicatorRecordsTheMissingImpliedMatrixForEveryModelFitResult() throws Exception {
		Model model = TestModels.pathModel(project());
		Graph g = model.getGraph();
		// Eta2 gets a copy of Eta1's first indicator; the new ArrayList passes a copy instead of a
		// view backed by Eta1's list.
		g.getNodeWithName("Eta2").addIndicators(new ArrayList<>(g.getNodeWithName("Eta1").getIndicators().subList(0, 1)));

		CalculationProfile profile = TestModels.estimate(model).getCalculationProfile();

		// Because the two constructs share an indicator, the profile must list the implied-matrix
		// elements these fit results depend on as unmet.
		assertTrue(profile.getUnmetPreconditionDependencies(CalculationElement.SRMR_P95).contains(CalculationElement.ICMSM));
		assertTrue(profile.getUnmetPreconditionDependencies(CalculationElement.SRMR_E_O).contains(CalculationElement.ICMEM));
	}

	@Test
	public void randomImputationOfAColumnWithoutSpreadFillsInItsObservedValue() {
		Data data = TestModels.importData("clean_test.xls");
		int x1 = data.indexOf(new GraphIndicator("x1"));
		int x2 = data.indexOf(new GraphIndicator("x2"));
		// x1 is observed as 1.5 only in the first 10 rows, and x2 only as 0.7 in row 0; every
		// other cell is blank and so missing.
		for (int row = 0; row < data.numRows(); row++) {
			data.setCell(row, x1, row < 10 ? "1.5" : "");
			data.setCell(row, x2, row < 1 ? "0.7" : "");
		}
		CalculationData d = data.getCalculationData().clone();

		// With no spread among the observed values, every imputed draw has to equal the one
		// observed value, whatever the seed.
		d.applyMissingValueTreatment(new MissingValueTreatment.Random(42));

		for (int row = 0; row < data.numRows(); row++) {
			assertEquals(1.5, d.getData().get(row, x1), 0);
			assertEquals(0.7, d.getData().get(row, x2), 0);
		}
	}

	@Test(expected = InvalidDataException.class)
	public void aConstantColumnWhoseMeanIsRoundedOffIsRefusedAsInvalidData() throws Exception {
		Project project = project();
		Model model = TestModels.pathModel(project);
		Data data = project.getData();
		int x1 = data.indexOf(new GraphIndicator("x1"));
		// Every row gets the same value, so x1 has no variance.
		for (int row = 0; row < data.numRows(); row++)
			data.setCell(row, x1, "1.13");

		// Construction alone is expected to throw InvalidDataException, before any estimation is
		// run.
		new CalcExecManager(data.getCalculationData(), model.getGraph(), CalculatorType.PLS,
				project.getCalculatorSettings(CalculatorType.PLS), null, CalculationProfile.COMPLETE, model);
	}

	@Test
	public void ccaModelOfThePathModelEstimatesTheInterConstructCorrelations() throws Exception {
		Project project = project();
		TestModels.pathModel(project);
		TestSession.open(project);
		Window window = TestSession.get().getWindow();
		// invokeAndWait blocks until the action has run on the Swing event thread, so the new
		// model already exists when the next line reads it.
		SwingUtilities.invokeAndWait(() -> new WindowActionListener(window)
				.actionPerformed(new ActionEvent(window, 0, "newccfamodel")));
		// The path model holds index 0, so the model created by the action is expected at index 1.
		Model cca = project.getModels().get(1);
		assertTrue(cca instanceof CCFAModel);
		// Each node must be joined to every other node, so its incoming and outgoing edges
		// together number one less than the node count.
		for (GraphNode n : cca.getGraph().getNodes())
			assertEquals(cca.getGraph().getNodes().size() - 1, n.getOutgoingEdges().size() + n.getIncomingEdges().size());

		Result r = TestModels.estimate(cca);

		AdvMatrix icc = r.getResult(CalculationElement.IntCC);
		// The inter-construct correlation matrix must be symmetric, and the first pair must
		// correlate by more than 0.3 in absolute value.
		assertEquals(icc.get(0, 1), icc.get(1, 0), 1e-12);
		assertTrue(Math.abs(icc.get(0, 1)) > 0.3);
	}
}
