/*
 * Checks the property panel for a mixed selection. Eta1 is made an emergent construct with
 * reliability 0.8 while Eta3 keeps the setup the path model gives it, and the two are selected
 * together. The panel's reliability field must then show the placeholder text and be disabled.
 */
package de.allezo.gui.window;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import de.allezo.TestModels;
import de.allezo.TestSession;
import de.allezo.model.Model;
import de.allezo.model.Project;
import de.allezo.model.TypeOfConstruct;
import de.allezo.model.graph.GraphNode;

import java.util.Arrays;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PropertyPanelTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void emergentConstructsWithDifferentReliabilitiesLeaveTheReliabilityFieldLocked() throws Exception {
		Project project = TestModels.newProject(TestModels.importData("clean_test.xls"), folder.getRoot());
		Model model = TestModels.pathModel(project);
		GraphNode eta1 = model.getGraph().getNodeWithName("Eta1");
		GraphNode eta3 = model.getGraph().getNodeWithName("Eta3");
		eta1.setAttribute(GraphNode.ATTRIBUTE_MEASUREMENT_MODEL, TypeOfConstruct.EmergentVariable);
		eta1.setAttribute(GraphNode.ATTRIBUTE_RELIABILITY, 0.8);
		TestSession.open(project);

		// Selection and Swing lookups run on the event thread. An assertion failing inside comes
		// back from invokeAndWait as an exception, so the test still fails.
		SwingUtilities.invokeAndWait(() -> {
			model.getGraphInterface().select(Arrays.asList(eta1.getDrawable(), eta3.getDrawable()), false);
			// The predicate accepts any panel, so the first PropertyPanel found in the window is
			// used.
			PropertyPanel panel = TestSession.find(TestSession.get().getWindow(), PropertyPanel.class, p -> true);
			JTextField reliability = (JTextField) panel.getElementWithName("reliability");
			assertEquals("Don't change!", reliability.getText());
			assertFalse(reliability.isEnabled());
		});
	}
}
