/*
 * Checks that Save Settings in the run dialog of a project without models puts a new PLS settings
 * object into the project. assertNotSame compares identity, so the test passes only when the
 * stored object is replaced, not when it is edited in place.
 */
package de.allezo.gui.dialogs;

import static org.junit.Assert.assertNotSame;

import de.allezo.TestModels;
import de.allezo.TestSession;
import de.allezo.model.Project;
import de.allezo.model.calculator.CalculatorSettings;
import de.allezo.model.calculator.CalculatorType;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RunDialogTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void saveSettingsInAProjectWithoutModelsStoresTheSettings() throws Exception {
		Project project = TestModels.newProject(TestModels.importData("clean_test.xls"), folder.getRoot());
		TestSession.open(project);
		CalculatorSettings before = project.getCalculatorSettings(CalculatorType.PLS);

		SwingUtilities.invokeAndWait(() -> {
			RunDialog dialog = new RunDialog(TestSession.get().getWindow(), project);
			TestSession.find(dialog, JButton.class, b -> b.getText().equals("Save Settings")).doClick();
			// The dialog is closed in the same event-thread task, so it is not left open.
			dialog.dispose();
		});

		assertNotSame(before, project.getCalculatorSettings(CalculatorType.PLS));
	}
}
