/*
 * Tests data import from reading spreadsheets and compressing calculation data through to swapping
 * a project's data and the import dialog's file and subgroup steps. The GUI tests build the dialog
 * on the event thread through importTab, drive its controls with invokeAndWait, and poll against
 * deadlines where reading finishes later. Where a step may show a prompt, answer starts a watcher
 * thread first, which is joined or interrupted afterwards.
 */
package de.allezo.io.file.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import de.allezo.TestModels;
import de.allezo.TestSession;
import de.allezo.gui.dialogs.data.DataDialog;
import de.allezo.gui.dialogs.data.ImportDataTab;
import de.allezo.gui.dialogs.data.SubgroupsTab;
import de.allezo.gui.draw.DrawableIndicator;
import de.allezo.model.CalculationData;
import de.allezo.model.Data;
import de.allezo.model.MissingValue;
import de.allezo.model.Model;
import de.allezo.model.Project;
import de.allezo.model.graph.GraphIndicator;
import de.allezo.model.graph.GraphNode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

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
		// The mask has one flag per column and only y2's flag is set, so the code -99 counts as
		// missing in that column alone.
		boolean[] mask = new boolean[data.numCols()];
		mask[data.indexOf(new GraphIndicator("y2"))] = true;
		data.addMissingValue(new MissingValue("-99", mask));
		// Every indicator but the first is kept, so compress drops column 0 and each kept column
		// moves one place to the left.
		ArrayList<GraphIndicator> used = new ArrayList<>(data.getIndicators().subList(1, data.numCols()));

		CalculationData compressed = data.getCalculationData().compress(used);

		// The missing cell must be found at y2's index in the compressed data, not at its old
		// index, and exactly one such cell must exist.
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
		// matches holds, for each used indicator in order, its index in newData, and -1 marks an
		// indicator to drop.
		int[] matches = Data.matchIndicators(project.getUsedIndicators(), newData.getIndicators());
		// The last used indicator, z3, is discarded.
		matches[matches.length - 1] = -1;

		SwingUtilities.invokeAndWait(() -> TestSession.get().getWindow().setData(newData, matches));
		// Where the window's canvas has drawn the model, the drawing is changed on its update queue.
		model.getDrawController().invokeDOMUpdate(() -> {
		});

		assertSame(newData, project.getData());
		assertTrue(!project.isSaved());
		// For each construct, the drawn indicators must match the graph's in count and order. Each
		// indicator must also be the very object held by newData, found there by name.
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

	@Test
	public void theHeaderCheckboxReadsADataFileAgainOnTheEventThreadAndLeavesAFolderAlone() throws Exception {
		ImportDataTab tab = importTab();
		JTextField path = TestSession.find(tab, JTextField.class, f -> true);
		JCheckBox header = TestSession.find(tab, JCheckBox.class, c -> true);
		JLabel count = TestSession.find(tab, JLabel.class, l -> l.getText().contains("observations"));
		AtomicBoolean offEventThread = new AtomicBoolean();
		// The flag is only set while it is still false, so it latches true at the first text
		// change made off the event thread.
		count.addPropertyChangeListener("text", e -> offEventThread.compareAndSet(false, !SwingUtilities.isEventDispatchThread()));

		SwingUtilities.invokeAndWait(() -> {
			// A folder is no data file, so after this click the tab must hold no data.
			path.setText(folder.getRoot().getPath());
			header.doClick();
		});
		assertNull(tab.getData());

		SwingUtilities.invokeAndWait(() -> {
			path.setText(new File("src/test/resources/samples/clean_test.xls").getAbsolutePath());
			header.doClick();
		});
		// The file is read after the click returns, so the label is polled for up to ten seconds
		// until it reports the 150 rows.
		for (long end = System.nanoTime() + 10_000_000_000L; !count.getText().startsWith("150 ") && System.nanoTime() < end;)
			Thread.sleep(10);
		assertEquals("150 observations (2 cells with missing values)", count.getText());
		assertFalse(offEventThread.get());

		// The field now holds the imported file, which is read again with its first row as data.
		SwingUtilities.invokeAndWait(header::doClick);
		// 150 + 1 = 151 rows and 2 + 10 = 12 missing cells: the extra ten missing cells match the
		// ten column names of the row that now counts as data.
		for (long end = System.nanoTime() + 10_000_000_000L; !count.getText().startsWith("151 ") && System.nanoTime() < end;)
			Thread.sleep(10);
		assertEquals("151 observations (12 cells with missing values)", count.getText());
	}

	@Test
	public void decliningTheDuplicateNamesPromptLeavesNoDataToGoOnWith() throws Exception {
		// Two columns both named a over five rows of numbers. At row 1 the cells hold 1*2%5 = 2
		// and 1*3%5 = 3.
		File file = folder.newFile("duplicates.xls");
		try (HSSFWorkbook book = new HSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
			Sheet sheet = book.createSheet();
			for (int r = 0; r < 6; r++) {
				Row row = sheet.createRow(r);
				for (int c = 0; c < 2; c++)
					if (r == 0)
						row.createCell(c).setCellValue("a");
					else
						row.createCell(c).setCellValue(r * (c + 2) % 5);
			}
			book.write(out);
		}
		ImportDataTab tab = importTab();
		JTextField path = TestSession.find(tab, JTextField.class, f -> true);
		// Started before the path is entered, since the duplicate-names prompt, once shown, waits
		// until it is answered with No.
		Thread answer = answer("Inconsistencies detected", "No");

		SwingUtilities.invokeAndWait(() -> {
			path.setText(file.getPath());
			path.postActionEvent();
		});
		// join waits until the watcher clicked No or gave up. The data may be cleared later still,
		// so it is polled for up to five seconds.
		answer.join();
		for (long end = System.nanoTime() + 5_000_000_000L; tab.getData() != null && System.nanoTime() < end;)
			Thread.sleep(10);
		assertNull(tab.getData());
	}

	@Test
	public void anUnfinishedSubgroupDoesNotHoldUpDataThatIsNotDividedIntoSubgroups() throws Exception {
		Data data = TestModels.importData("clean_test.xls");
		SubgroupsTab tab = new SubgroupsTab();
		// An array lets the lambda, which may only capture effectively final locals, hand its
		// result out.
		boolean[] satisfied = new boolean[1];
		Thread answer = answer("Subgroup error", "OK");

		SwingUtilities.invokeAndWait(() -> {
			tab.getPanel(data, null);
			TestSession.find(tab, JRadioButton.class, b -> b.getText().equals("Yes")).doClick();
			TestSession.find(tab, JButton.class, b -> b.getText().equals("Add interval subgroup")).doClick();
			// Choosing Yes and adding an interval subgroup leaves that subgroup unfinished.
			// Switching back to No must make the step's condition hold anyway.
			TestSession.find(tab, JRadioButton.class, b -> b.getText().equals("No")).doClick();
			satisfied[0] = tab.postConditionSatisfied();
		});
		// The error dialog may never show, so interrupting ends the watcher's wait through its
		// sleep.
		answer.interrupt();

		assertTrue(satisfied[0]);
	}

	/**
	 * The file step of the import dialog, as the window opens it for a project without data.
	 */
	private static ImportDataTab importTab() throws Exception {
		DataDialog[] dialog = new DataDialog[1];
		SwingUtilities.invokeAndWait(() -> dialog[0] = new DataDialog(TestSession.get().getWindow(), null));
		// The step's panel is put in on the event thread after the dialog is built.
		SwingUtilities.invokeAndWait(() -> {
		});
		return TestSession.find(dialog[0], ImportDataTab.class, t -> true);
	}

	/**
	 * Presses the button of the dialog with this title once it shows (within ten seconds).
	 */
	private static Thread answer(String title, String button) {
		Thread t = new Thread(() -> {
			try {
				// Scans every open window each 20 ms until the deadline. The button is clicked
				// through invokeLater so the click happens on the event thread, which a modal
				// prompt keeps processing.
				for (long end = System.nanoTime() + 10_000_000_000L; System.nanoTime() < end; Thread.sleep(20))
					for (java.awt.Window w : java.awt.Window.getWindows())
						if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) {
							SwingUtilities.invokeLater(TestSession.find(w, JButton.class, b -> b.getText().equals(button))::doClick);
							return;
						}
			} catch (InterruptedException e) {
				// No such dialog came.
			}
		});
		t.start();
		return t;
	}
}
