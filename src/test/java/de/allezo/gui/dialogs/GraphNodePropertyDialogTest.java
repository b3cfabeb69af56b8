/*
 * Checks that picking another dominant indicator in a construct's property dialog and pressing Ok
 * changes the construct. The dialog is built, edited and clicked in one task on the event thread,
 * and the change is then awaited for up to 5 seconds, since it may land after that task ends.
 */
package de.allezo.gui.dialogs;

import static org.junit.Assert.assertSame;

import de.allezo.TestModels;
import de.allezo.TestSession;
import de.allezo.gui.window.PropertyPanel;
import de.allezo.model.Model;
import de.allezo.model.graph.GraphIndicator;
import de.allezo.model.graph.GraphNode;

import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GraphNodePropertyDialogTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void switchingTheDominantIndicatorToAnotherOneIsSavedOnOk() throws Exception {
		Model model = TestModels.pathModel(TestModels.newProject(TestModels.importData("clean_test.xls"), folder.getRoot()));
		GraphNode eta1 = model.getGraph().getNodeWithName("Eta1");
		GraphIndicator x2 = eta1.getIndicators().get(1);
		// x1 is made dominant first, so selecting x2 is a real change.
		eta1.setAttribute(GraphNode.ATTRIBUTE_DOMINANT_INDICATOR, eta1.getIndicators().get(0));

		SwingUtilities.invokeAndWait(() -> {
			GraphNodePropertyDialog dialog = new GraphNodePropertyDialog(new ArrayList<>(Arrays.asList(eta1)),
					TestSession.get().getWindow(), model);
			// The predicate accepts any PropertyPanel, so the first one found in the dialog is
			// used.
			PropertyPanel panel = TestSession.find(dialog, PropertyPanel.class, p -> true);
			((JComboBox<?>) panel.getElementWithName("dominantIndicator")).setSelectedItem(x2);
			TestSession.find(dialog, JButton.class, b -> b.getText().equals("Ok")).doClick();
		});

		for (long end = System.nanoTime() + 5_000_000_000L; eta1.getDominantIndicator() != x2 && System.nanoTime() < end;)
			Thread.sleep(10);
		// The identity is checked, which matches GraphIndicator having no equals of its own.
		assertSame(x2, eta1.getDominantIndicator());
	}
}
