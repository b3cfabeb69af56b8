/*
 * Exports estimated results to HTML, Excel and PDF and checks what the files hold. estimate runs
 * once for the class: it estimates a path model, makes a CCA model from it through the window's
 * menu command and estimates that too. Every test then reads these two static models. Tests that
 * rename an edge put the empty name back in finally, since later tests share the model. export
 * writes each file into a new folder, so files written beside a report cannot clash.
 */
package de.allezo.io.file.results;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.allezo.TestModels;
import de.allezo.TestSession;
import de.allezo.gui.control.WindowActionListener;
import de.allezo.gui.window.Window;
import de.allezo.io.file.FileTypeAssociation;
import de.allezo.io.file.results.exporter.BootstrapResultType;
import de.allezo.io.file.results.exporter.ReportElement;
import de.allezo.io.file.results.exporter.ReportExporterXLS;
import de.allezo.io.file.results.exporter.ResultsExporter;
import de.allezo.model.InnerWeightingScheme;
import de.allezo.model.MissingValueTreatment;
import de.allezo.model.Model;
import de.allezo.model.Project;
import de.allezo.model.calculator.CalculationElement;
import de.allezo.model.calculator.CalculationProfile;
import de.allezo.model.calculator.CalculatorSettings;
import de.allezo.model.calculator.CalculatorType;
import de.allezo.model.calculator.Result;
import de.allezo.model.graph.GraphEdge;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

import javax.swing.SwingUtilities;
import javax.xml.stream.XMLStreamException;

import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReportExportTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static Model model;
	private static Model cca;

	@BeforeClass
	public static void estimate() throws Exception {
		Project project = TestModels.newProject(TestModels.importData("clean_test.xls"), folder.getRoot());
		project.setCalculatorSettings(CalculatorType.PLS, new CalculatorSettings("Complete", 200, 0.000001,
				InnerWeightingScheme.Factor, new MissingValueTreatment.Ignore(), true, true, 199, 42));
		model = TestModels.pathModel(project);
		TestModels.estimate(model);
		Window window = TestSession.get().getWindow();
		// The command runs on the event thread and appends the new model, which is then taken from
		// index 1 of the project's models.
		SwingUtilities.invokeAndWait(() -> new WindowActionListener(window)
				.actionPerformed(new ActionEvent(window, 0, "newccfamodel")));
		cca = project.getModels().get(1);
		TestModels.estimate(cca);
	}

	/**
	 * Takes the association's default file type, casts its exporter to ResultsExporter and writes
	 * the results stored in m.
	 */
	private static File export(FileTypeAssociation association, Model m, String name) throws Exception {
		File file = new File(folder.newFolder(), name);
		((ResultsExporter) association.getDefaultFileType().getExporter()).exportResults(m, file.getPath(),
				m.getCalcResults());
		return file;
	}

	@Test
	public void htmlReportLinksItsStylesAndTheModelsPicture() throws Exception {
		// Each check runs for both the path model and the CCA model.
		for (Model m : new Model[] { model, cca }) {
			File html = export(FileTypeAssociation.ResultsExportHTML, m, "report.html");
			String text = new String(Files.readAllBytes(html.toPath()), StandardCharsets.UTF_8);
			// The page must refer to model.png, and both the picture and the stylesheet must
			// exist, non-empty, next to it.
			assertTrue(text.contains("src=\"model.png\""));
			assertTrue(new File(html.getParentFile(), "model.png").length() > 0);
			assertTrue(new File(html.getParentFile(), "bootstrap-3.3.5-dist/css/bootstrap.min.css").length() > 0);
			assertTrue(text.contains("Inter-Construct Correlations"));
		}
	}

	@Test
	public void excelReportHasASheetPerTable() throws Exception {
		for (Model m : new Model[] { model, cca }) {
			try (FileInputStream in = new FileInputStream(export(FileTypeAssociation.ResultsExportExcel, m, "report.xls"))) {
				HSSFWorkbook workbook = new HSSFWorkbook(in);
				assertEquals("Project information", workbook.getSheetName(0));
				assertTrue(workbook.getNumberOfSheets() > 10);
				// The sheet is looked up by the element's Excel title, after the first sheet is
				// checked to be the project information.
				Sheet fornellLarcker = workbook.getSheet(ReportElement.DiscriminantValidity.excelTitle);
				// the comment below the table spans the table's columns
				assertEquals(fornellLarcker.getRow(1).getLastCellNum() - 1, fornellLarcker.getMergedRegion(0).getLastColumn());
			}
		}
	}

	@Test
	public void pdfReportHoldsTheTables() throws Exception {
		for (Model m : new Model[] { model, cca }) {
			PdfReader reader = new PdfReader(export(FileTypeAssociation.ResultsExportPDF, m, "report.pdf").getPath());
			StringBuilder text = new StringBuilder();
			// PDF pages are numbered from 1, and the text of every page is joined before
			// searching.
			for (int page = 1; page <= reader.getNumberOfPages(); page++)
				text.append(PdfTextExtractor.getTextFromPage(reader, page));
			assertTrue(text.toString().contains("Graphical representation of the model"));
			assertTrue(text.toString().contains("Inter-Construct Correlations"));
		}
	}

	@Test
	public void aSecondExportShowsTheChangedModel() throws Exception {
		// one exporter writes both workbooks
		ReportExporterXLS xls = new ReportExporterXLS();
		File dir = folder.newFolder();
		xls.exportResults(model, new File(dir, "first.xls").getPath(), model.getCalcResults());
		// The first edge of the first construct is renamed between the two exports. The second
		// workbook must show the new name, so the exporter must not reuse what it built the first
		// time.
		GraphEdge edge = model.getGraph().getNodes().get(0).getOutgoingEdges().get(0);
		edge.setAttribute("name", "renamed");
		xls.exportResults(model, new File(dir, "second.xls").getPath(), model.getCalcResults());
		try (FileInputStream in = new FileInputStream(new File(dir, "second.xls"))) {
			// Excel shortens sheet names to 31 characters.
			Sheet samples = new HSSFWorkbook(in).getSheet(ReportElement.B_DirectEffectsResults.excelTitle.substring(0, 31));
			boolean found = false;
			for (Row row : samples)
				for (Cell cell : row)
					found |= "renamed".equals(cell.toString());
			assertTrue(found);
		} finally {
			// Restores the empty name, since later tests read the same model.
			edge.setAttribute("name", "");
		}
	}

	@Test
	public void excelCellsSetTheSubscriptAndSuperscriptOfAPathName() throws Exception {
		GraphEdge edge = model.getGraph().getNodes().get(0).getOutgoingEdges().get(0);
		// In the cell the markup reduces to b12. Index 1 (the 1) must use a subscript font and
		// index 2 (the 2) a superscript font.
		edge.setAttribute("name", "b_{1}^{2}");
		try (FileInputStream in = new FileInputStream(export(FileTypeAssociation.ResultsExportExcel, model, "report.xls"))) {
			HSSFWorkbook workbook = new HSSFWorkbook(in);
			Sheet samples = workbook.getSheet(ReportElement.B_DirectEffectsResults.excelTitle.substring(0, 31));
			HSSFRichTextString name = null;
			for (Row row : samples)
				for (Cell cell : row)
					if ("b12".equals(cell.toString()))
						name = (HSSFRichTextString) cell.getRichStringCellValue();
			// name stays null if no cell reads b12, and the test then fails with a
			// NullPointerException.
			assertEquals(HSSFFont.SS_SUB, workbook.getFontAt(name.getFontAtIndex(1)).getTypeOffset());
			assertEquals(HSSFFont.SS_SUPER, workbook.getFontAt(name.getFontAtIndex(2)).getTypeOffset());
		} finally {
			edge.setAttribute("name", "");
		}
	}

	@Test
	public void exportsToAFullDiskReportTheFailureCloseTheFileAndKeepTheReportsContents() throws Exception {
		for (FileTypeAssociation association : new FileTypeAssociation[] { FileTypeAssociation.ResultsExportHTML,
				FileTypeAssociation.ResultsExportExcel, FileTypeAssociation.ResultsExportPDF }) {
			File full = new File(folder.newFolder(), "report." + association.getDefaultFileType().getFileExtensions()[0]);
			// Writes to /dev/full fail for lack of space, so each exporter must throw IOException
			// or XMLStreamException instead of returning.
			Files.createSymbolicLink(full.toPath(), Paths.get("/dev/full"));
			try {
				((ResultsExporter) association.getDefaultFileType().getExporter()).exportResults(model, full.getPath(),
						model.getCalcResults());
				fail(association + " reported no failure");
			} catch (IOException | XMLStreamException e) {
				// the export dialog shows its error message
			}
		}
		File base = new File(folder.newFolder(), "bootstrap.xls");
		// The bootstrap export names its file from the base plus the result type, so only the
		// weights workbook is pointed at /dev/full.
		Files.createSymbolicLink(new File(base.getParentFile(), "bootstrap_Weights.xls").toPath(), Paths.get("/dev/full"));
		CalculationProfile profile = model.getCalcResults().getCalculationProfile();
		try {
			new ReportExporterXLS().exportBootstrapResults(model, base.getPath(), BootstrapResultType.WEIGHTS);
			fail("the bootstrap export reported no failure");
		} catch (IOException e) {
			// The failed export must leave the results' calculation profile the same object.
			assertSame(profile, model.getCalcResults().getCalculationProfile());
		}
		// On Linux each open descriptor of this process shows up under /proc/self/fd. None may
		// still lead to /dev/full, so every failed export must have closed its file.
		for (File fd : new File("/proc/self/fd").listFiles())
			assertNotEquals("/dev/full", fd.getCanonicalPath());
	}

	@Test
	public void bootstrapExportWritesFourWorkbooksWithTheBootstrapMeans() throws Exception {
		File base = new File(folder.newFolder(), "bootstrap.xls");
		for (BootstrapResultType type : new BootstrapResultType[] { BootstrapResultType.WEIGHTS,
				BootstrapResultType.LOADINGS, BootstrapResultType.PATH_COEFFICIENTS, BootstrapResultType.DEFINED_PARAMETER })
			new ReportExporterXLS().exportBootstrapResults(model, base.getPath(), type);
		// Each of the four types writes its own workbook beside the base name, and the fresh
		// folder must hold exactly those four.
		assertEquals(4, base.getParentFile().list().length);
		Result r = model.getCalcResults();
		try (FileInputStream in = new FileInputStream(new File(base.getParentFile(), "bootstrap_PathCoefficients.xls"))) {
			HSSFWorkbook workbook = new HSSFWorkbook(in);
			ArrayList<Double> means = numbers(workbook.getSheet("Mean"));
			ArrayList<Double> originals = numbers(workbook.getSheet("Original"));
			// Each mean in DE_M must appear on the Mean sheet and not on the Original sheet.
			for (double mean : r.getResult(CalculationElement.DE_M).getMatrix().getData()) {
				assertTrue(means.contains(mean));
				assertFalse(originals.contains(mean));
			}
			// The 199 matches the 199 given to the calculator settings in estimate.
			assertEquals(2 + 10 + 199, workbook.getNumberOfSheets());
		}
	}

	private static ArrayList<Double> numbers(Sheet sheet) {
		// Collects the values of numeric cells only, row by row, and skips text and blank cells.
		ArrayList<Double> numbers = new ArrayList<>();
		for (Row row : sheet)
			for (Cell cell : row)
				if (cell.getCellType() == Cell.CELL_TYPE_NUMERIC)
					numbers.add(cell.getNumericCellValue());
		return numbers;
	}
}
