package de.allezo.io.file.results.exporter;

import de.allezo.io.file.results.exporter.reportTableFactory.AlgorithmSettingsFactory;
import de.allezo.io.file.results.exporter.reportTableFactory.ProjectInformationFactory;
import de.allezo.model.Model;
import de.allezo.model.calculator.AdvMatrix;
import de.allezo.model.calculator.CalculationProfile;
import de.allezo.model.calculator.Result;
import de.allezo.util.StringUtil;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import org.apache.commons.math3.util.Pair;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.WorkbookUtil;

/**
 * Writes a report as an .xls workbook, one worksheet per table, starting with project information
 * and algorithm settings. The workbook and the style cache are fields, so an instance should not
 * run two exports at the same time.
 */
public class ReportExporterXLS implements ResultsExporter {
	
	/**
	 * Row 0 and column 0 are left empty, so each table starts at B2.
	 */
	private static final int FIRSTROW = 1;
	private static final int FIRSTCOL = 1;

	/**
	 * Keyed by TableCellStyle, so reuse only works if TableCellStyle's equals and hashCode compare
	 * by value. The styles belong to the workbook that made them, so the cache is cleared with
	 * each new workbook.
	 */
	private final Hashtable<TableCellStyle, HSSFCellStyle> stylesTable = new Hashtable<TableCellStyle, HSSFCellStyle>();
	private HSSFWorkbook workbook;

	public ReportExporterXLS() {
	}

	@Override
	public void exportResults(Model model, String path, Result calculationResult) throws IOException {
		Report report = new Report(model, calculationResult);
		// create a output stream for the file
		try (FileOutputStream fileOut = new FileOutputStream(path)) {
			// create a new empty workbook
			workbook = new HSSFWorkbook();
			stylesTable.clear();
			// create worksheet "project information"
			Table projectInformation = createProjectInformationTable(report, model, model.getCalcResults());
			appendSheet(projectInformation, projectInformation.getExcelTitle());
			// create worksheet "algorithm settings"
			Table algorithmSettings = createAlgorithmSettingsTable(model, model.getCalcResults());
			appendSheet(algorithmSettings, algorithmSettings.getExcelTitle());
			// create worksheets for all generated tables
			for (Chapter chapter : report.getChapters()) {
				for (Table table : report.getTables(chapter)) {
					// Sheet names must be unique in a workbook, so two tables with the same Excel
					// title make createSheet throw an IllegalArgumentException, and the file is then
					// never written.
					appendSheet(table, table.getExcelTitle());
				}
			}
			workbook.write(fileOut);
			fileOut.flush();
		} catch (IllegalArgumentException | IOException e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	
	/* EXPORT BOOTSTRAP related exports and helper functions */
	
	
	private Result setReportInfo(Result result, ReportElement reportElement){
		ArrayList<ReportElement> reportElements = new ArrayList<ReportElement>();
		reportElements.add(reportElement);
		CalculationProfile calculationProfile = new CalculationProfile(reportElements, "Bootstrap export " + reportElement.toString());
		result.setCalculationProfile(calculationProfile);
		return result;
	}
	
	/**
	 * Adds a sheet for every table of a report that contains just this one element. Each table is
	 * given the same sheet name, so a second table would clash with the first.
	 */
	public void AppendBootstrapReportElement(Model model, Result result, ReportElement reportElement, String tableName){	
	
		Result calcResult = setReportInfo(result, reportElement);
		Report reportSingleResult = new Report(model, calcResult);
		
		for (Chapter chapter : reportSingleResult.getChapters()) {
			for (Table table : reportSingleResult.getTables(chapter)) {
				appendSheet(table, tableName);
			}
		}
		
	}
	
	public void exportBootstrapResults(
			Model model, String path, 
			BootstrapResultType bootstrapResultType)
					throws IOException, IllegalArgumentException {
		
		// The output gets its own file name, for example "out.xls" with element X becomes
		// "out_X.xls".
		path = getBootstrapExportPath(path, bootstrapResultType.getDefaultElement());
		
		// Saved here because each of the appends below overwrites the model result's profile.
		CalculationProfile previousCalculationProfile = model.getCalcResults().getCalculationProfile();
		try (FileOutputStream fileOut = new FileOutputStream(path)) {
			workbook = new HSSFWorkbook();
			stylesTable.clear();
			Report report = new Report(model, model.getCalcResults());
		
			// create worksheet "project information"
			Table projectInformation = createProjectInformationTable(report, model, model.getCalcResults());
			appendSheet(projectInformation, projectInformation.getExcelTitle());
		
			// create worksheet "algorithm settings"
			Table algorithmSettings = createAlgorithmSettingsTable(model, model.getCalcResults());
			appendSheet(algorithmSettings, algorithmSettings.getExcelTitle());

			// add sheet Original bootstrap values to excel workbook
			AppendBootstrapReportElement(model, model.getCalcResults(), bootstrapResultType.getElementOriginal(),"Original"); 
			// add sheet Mean to excel workbook 
			AppendBootstrapReportElement(model, model.getCalcResults(), bootstrapResultType.getElementMean(),"Mean"); 
			// add sheet StDev to excel workbook
			AppendBootstrapReportElement(model, model.getCalcResults(), bootstrapResultType.getElementStDev(),"StDev");
			// add t-Value to excel workbook
			AppendBootstrapReportElement(model, model.getCalcResults(), bootstrapResultType.getElementTValue(),"t-value"); 
			// add p-Value to excel workbook
			AppendBootstrapReportElement(model, model.getCalcResults(), bootstrapResultType.getElementPValue1Sided(),"p-value (1-sided)"); 
			// The sheet names must stay distinct, because duplicates throw.
			AppendBootstrapReportElement(model, model.getCalcResults(), bootstrapResultType.getElementPValue2Sided(),"p-value (2-sided)"); 
			// add 0.5% Quantile to excel workbook
			AppendBootstrapReportElement(model, model.getCalcResults(), bootstrapResultType.getElement05Quantile(),"0,5% quantile"); 
			// add 2.5% Quantile to excel workbook
			AppendBootstrapReportElement(model, model.getCalcResults(), bootstrapResultType.getElement25Quantile(),"2,5% quantile"); 
			// add 97.5% Quantile to excel workbook
			AppendBootstrapReportElement(model, model.getCalcResults(), bootstrapResultType.getElement975Quantile(),"97,5% quantile"); 
			// add 99.5% Quantile to excel workbook
			AppendBootstrapReportElement(model, model.getCalcResults(), bootstrapResultType.getElement995Quantile(),"99,5% quantile");
		
			// Bootstrap sheets are numbered from 1 in the order of the results array, for example
			// "Name 1", "Name 2" and so on.
			int count = 1;
		
			Result[] bootstrapResults = model.getCalcResults().getBootstrapResults();
		
			for(Result calcResult: bootstrapResults){
	   			AppendBootstrapReportElement(model, calcResult, bootstrapResultType.getDefaultElement(), bootstrapResultType.getName() + " " + count);
	   			count++;
			}
		
			workbook.write(fileOut);
			fileOut.flush();
		} finally {
			//restore previous calculation profile
			model.getCalcResults().setCalculationProfile(previousCalculationProfile);
		}
	}
	
	
	private String getBootstrapExportPath(String path, ReportElement reportElement){		
		// Requires a dot in the path. Without one, lastIndexOf returns -1 and substring throws. A
		// dot in a directory name with no extension would also split the path in the wrong place.
		int insertCounterPosition =  path.lastIndexOf(".");
		String begin = path.substring(0, insertCounterPosition);
		String end = path.substring(insertCounterPosition);
		
		path = begin + "_" + reportElement.name() + end;
		return path;
	}

	/**
	 * Creates the table for the first worksheet with the project information.
	 * 
	 * @param report
	 * @param model
	 * @param result
	 */
	private Table createProjectInformationTable(Report report, Model model, Result result) {
		ProjectInformationFactory tfProjectInformation = new ProjectInformationFactory();
		CalculationProfile profile = report.getCalculationProfile();
		boolean doBootstrapping = result.getIncludesBootstrap();
		// Six rows of information, plus one more when bootstrapping was run.
		int numRows = 6;
		if (doBootstrapping) {
			numRows++;
		}
		AdvMatrix matrix = new AdvMatrix(numRows, 2);
		tfProjectInformation.setAttributes(doBootstrapping, report, model);
		String sheetName = WorkbookUtil.createSafeSheetName("Project information");
		return tfProjectInformation.generateTable(sheetName, false, FIRSTROW, 0, null, matrix, model, profile, null);
	}

	private Table createAlgorithmSettingsTable(Model model, Result result) {
		String sheetName = WorkbookUtil.createSafeSheetName("Algorithm settings");
		AlgorithmSettingsFactory algorithmSettingsFactory = new AlgorithmSettingsFactory(result.getCalculatorSettings());
		AdvMatrix matrix = new AdvMatrix(algorithmSettingsFactory.numElements(), 2);
		return algorithmSettingsFactory.generateTable(sheetName, false, FIRSTROW, 0, null, matrix, model, result.getCalculationProfile(), null);
	}

	/**
	 * Creates a new sheet for the given table and populates it.
	 * 
	 * @param table
	 * @param sheetName
	 */
	private void appendSheet(Table table, String sheetName) {
		// Removes characters Excel does not allow and shortens the name to its length limit. It
		// does not make the name unique.
		sheetName = WorkbookUtil.createSafeSheetName(sheetName);
		
		// generate the worksheet
		HSSFSheet worksheet = workbook.createSheet(sheetName);
		worksheet.setDisplayGridlines(false);
		
		if (table.getContent() != null) {
			int rowIndex = FIRSTROW;
			for (Iterator<ArrayList<TableCell>> rowIterator = table.getContent().iterator(); rowIterator.hasNext();) {
				// create a row
				HSSFRow row = worksheet.createRow(rowIndex);

				int colIndex = FIRSTCOL;
				for (Iterator<TableCell> colIterator = rowIterator.next().iterator(); colIterator.hasNext();) {
					TableCell value = colIterator.next();
					HSSFCell cell = row.createCell(colIndex);
					// A null cell still gets created, so the columns stay lined up, but it is left
					// blank and unstyled.
					if (value != null) {
						// merge cells
						if ((int)value.getAttribute("rowspan") > 1 || (int)value.getAttribute("colspan") > 1) {
							// The range covers the spans, so rowspan 2 and colspan 3 at (1,1)
							// merge rows 1 to 2 and columns 1 to 3.
							CellRangeAddress cra =new CellRangeAddress(rowIndex, rowIndex + ((int)value.getAttribute("rowspan")) - 1, colIndex, colIndex + ((int)value.getAttribute("colspan")) - 1);
						    worksheet.addMergedRegion(cra);
						}
						
						// retrieve existing style
						HSSFCellStyle style;
						if (stylesTable.containsKey(value.getStyle())) {
							style = stylesTable.get(value.getStyle());
						}
						
						// generate style
						else {
							style = workbook.createCellStyle();
							// set alignment
							switch((TableCellStyle.Alignment)value.getStyle().getAttribute("alignment")) {
								case LEFT:
									style.setAlignment(HSSFCellStyle.ALIGN_LEFT);
									break;
								case CENTER:
									style.setAlignment(HSSFCellStyle.ALIGN_CENTER);
									break;
								case RIGHT:
									style.setAlignment(HSSFCellStyle.ALIGN_RIGHT);
									break;
								default: // cant be
							}
							// set font color
							HSSFFont font = workbook.createFont();
							switch((TableCellStyle.Color)value.getStyle().getAttribute("color")) {
								case GREEN:
									font.setColor(IndexedColors.GREEN.getIndex());
									break;
								case ORANGE:
									font.setColor(IndexedColors.ORANGE.getIndex());
									break;
								case RED:
									font.setColor(IndexedColors.RED.getIndex());
									break;
								case GRAY:
									font.setColor(IndexedColors.GREY_50_PERCENT.getIndex());
									break;
								case BLACK:
								default:
									// no adjustments
									break;
							}
							style.setFont(font);
							
							// set precision
							if ((int)value.getStyle().getAttribute("precision") > 0) {
								HSSFDataFormat df = workbook.createDataFormat();
							    style.setDataFormat(df.getFormat("0." + StringUtil.repeat("0", (int)value.getStyle().getAttribute("precision"))));
							}
							
							// set borders
							if ((boolean)value.getStyle().getAttribute("firstheaderrow")) {
							    style.setBorderTop(HSSFCellStyle.BORDER_DOUBLE);
							}
							if ((boolean)value.getStyle().getAttribute("lastheaderrow")) {
							    style.setBorderBottom(HSSFCellStyle.BORDER_THIN);
							}
							// lastrow is applied after lastheaderrow, so a cell with both flags
							// gets the double bottom border.
							if ((boolean)value.getStyle().getAttribute("lastrow")) {
							    style.setBorderBottom(HSSFCellStyle.BORDER_DOUBLE);
							}
							
							// add style to cell styles table for later use
							stylesTable.put(value.getStyle(), style);
						}

						// apply existing/generated style
						cell.setCellStyle(style);

						// add value
						switch(value.getType()) {
							case TableCell.TYPE_NUMERIC:
								// The cast has to match the stored boxed type. A precision above 0
								// expects a Double, anything else an Integer, and a mismatch
								// throws ClassCastException.
								if((int)value.getStyle().getAttribute("precision") > 0) {
									cell.setCellValue((double)value.getValue());
								}
								else {
									cell.setCellValue((int)value.getValue());
								}
								cell.setCellType(HSSFCell.CELL_TYPE_NUMERIC);
								break;
							case TableCell.TYPE_STRING:
								cell.setCellValue(parseString((String) value.getValue()));
						        break;
							default:
								throw new IllegalArgumentException("ReportExporterXLS: Tried to generate a cell with invalid type (" + value.getType() + ")");
						}
					}
					colIndex++;
				}
				rowIndex++;
			}
			
			// add comment
			if (table.getComment() != null) {
				// The comment sits in the row just below the table and is merged across the table's width.
				CellRangeAddress cra =new CellRangeAddress(FIRSTROW + table.getNumRows(), FIRSTROW + table.getNumRows(), FIRSTCOL, FIRSTCOL + table.getNumCols() - 1);
			    worksheet.addMergedRegion(cra);
				HSSFRow row = worksheet.createRow(FIRSTROW + table.getNumRows());
				HSSFCell cell = row.createCell(FIRSTCOL);
				cell.setCellValue(table.getComment());
			}
		} else {
			CellRangeAddress cra =new CellRangeAddress(FIRSTROW, FIRSTROW, FIRSTCOL, FIRSTCOL);
		    worksheet.addMergedRegion(cra);
			HSSFRow row = worksheet.createRow(FIRSTROW);
			HSSFCell cell = row.createCell(FIRSTCOL);
			cell.setCellValue(table.getUnmetPreconditionMessage());
		}

	    // auto size columns
		for (int colIndex = FIRSTCOL; colIndex < table.getNumCols() + FIRSTCOL; colIndex++) {
			worksheet.autoSizeColumn(colIndex, true);
		}
	}

	/**
	 * Replaces special character tokens and turns sub/superscript tokens into
	 * formatted rich text for an Excel cell.
	 */
	@SuppressWarnings("unchecked")
	private HSSFRichTextString parseString(String text) {
		text = text.replace(ReportSpecialChar.OE.getString(), ReportSpecialChar.OE.toUnicodeString());
		text = text.replace(ReportSpecialChar.ALPHA.getString(), ReportSpecialChar.ALPHA.toUnicodeString());
		text = text.replace(ReportSpecialChar.RHO.getString(), ReportSpecialChar.RHO.toUnicodeString());
		
		ArrayList<Pair<Integer, Integer>> subPositions = new ArrayList<Pair<Integer, Integer>>();
		ArrayList<Pair<Integer, Integer>> supPositions = new ArrayList<Pair<Integer, Integer>>();
		// Groups are taken in the order they appear, and only a group's own "_{" or "^{" and the
		// first "}" after it are removed, so each range lines up with the final text.
		while (text.contains("_{") || text.contains("^{")) {
			int sub = text.indexOf("_{");
			int sup = text.indexOf("^{");
			int begin = (sup < 0 || (sub >= 0 && sub < sup)) ? sub : sup;
			text = text.substring(0, begin) + text.substring(begin + 2);
			int end = text.indexOf("}", begin);
			text = text.substring(0, end) + text.substring(end + 1);
			(begin == sub ? subPositions : supPositions).add(new Pair(begin, end));
		}
		HSSFRichTextString rts = new HSSFRichTextString(text);
		for (Pair<Integer, Integer> p : subPositions) {
			HSSFFont subFont = workbook.createFont();
		    subFont.setTypeOffset(HSSFFont.SS_SUB);
		    int begin = p.getFirst();
		    int end = p.getSecond();
		    rts.applyFont(begin, end, subFont);
		}
		for (Pair<Integer, Integer> p : supPositions) {
			HSSFFont superFont = workbook.createFont();
			superFont.setTypeOffset(HSSFFont.SS_SUPER);
		    int begin = p.getFirst();
		    int end = p.getSecond();
		    rts.applyFont(begin, end, superFont);
		}
		return rts;
	}
	
}
