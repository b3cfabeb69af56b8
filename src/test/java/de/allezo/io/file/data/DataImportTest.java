package de.allezo.io.file.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import de.allezo.TestModels;
import de.allezo.TestSession;
import de.allezo.gui.draw.DrawableIndicator;
import de.allezo.model.CalculationData;
import de.allezo.model.Data;
import de.allezo.model.MissingValue;
import de.allezo.model.Model;
import de.allezo.model.Project;
import de.allezo.model.graph.GraphIndicator;
import de.allezo.model.graph.GraphNode;

import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DataImportTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void xlsAndXlsxGiveTheSameData() {
		Data xls = TestModels.importData("clean_test.xls");
		Data xlsx = TestModels.importData("clean_test.xlsx");
		assertEquals(Arrays.asList("age", "x1", "x2", "x3", "y1", "y2", "y3", "z1", "z2", "z3"), xls.getIndicatorNames());
		assertEquals(xls.getIndicatorNames(), xlsx.getIndicatorNames());
		assertEquals(150, xls.numRows());
		assertArrayEquals(xls.getCalculationData().getData().getMatrix().getData(),
				xlsx.getCalculationData().getData().getMatrix().getData(), 1e-9);
	}

	@Test
	public void aMissingValueCodeStaysWithItsColumnWhenUnusedColumnsAreLeftOut() {
		Data data = TestModels.importData("test.xls");
		boolean[] mask = new boolean[data.numCols()];
		mask[data.indexOf(new GraphIndicator("y2"))] = true;
		data.addMissingValue(new MissingValue("-99", mask));
		ArrayList<GraphIndicator> used = new ArrayList<>(data.getIndicators().subList(1, data.numCols()));

		CalculationData compressed = data.getCalculationData().compress(used);

		int y2 = compressed.indexOf(new GraphIndicator("y2"));
		int missing = 0;
		for (int row = 0; row < compressed.numRows(); row++)
			for (int col = 0; col < compressed.numCols(); col++)
				if (compressed.valueIsMissingValue(row, col)) {
					assertEquals(y2, col);
					missing++;
				}
		assertEquals(1, missing);
	}

	@Test
	public void newDataKeepsTheConstructsIndicatorsByName() throws Exception {
		Project project = TestModels.newProject(TestModels.importData("clean_test.xls"), folder.getRoot());
		Model model = TestModels.pathModel(project);
		TestSession.open(project);
		Data newData = TestModels.importData("clean_test.xlsx");
		int[] matches = Data.matchIndicators(project.getUsedIndicators(), newData.getIndicators());
		// The last used indicator, z3, is discarded.
		matches[matches.length - 1] = -1;

		SwingUtilities.invokeAndWait(() -> TestSession.get().getWindow().setData(newData, matches));
		// Where the window's canvas has drawn the model, the drawing is changed on its update queue.
		model.getDrawController().invokeDOMUpdate(() -> {
		});

		assertSame(newData, project.getData());
		assertTrue(!project.isSaved());
		for (GraphNode n : model.getGraph().getNodes()) {
			ArrayList<DrawableIndicator> drawn = n.getDrawable().getIndicatorGroup().getIndicators();
			assertEquals(n.getIndicators().size(), drawn.size());
			for (int i = 0; i < drawn.size(); i++) {
				GraphIndicator indicator = n.getIndicators().get(i);
				assertSame(newData.getIndicators().get(newData.indexOf(indicator)), indicator);
				assertSame(indicator, drawn.get(i).getIndicator());
			}
		}
		assertEquals("[z1, z2]", model.getGraph().getNodeWithName("Eta3").getIndicators().toString());
	}
}
