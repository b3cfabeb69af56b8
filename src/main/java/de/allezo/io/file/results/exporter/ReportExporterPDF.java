/*
 * Builds a PDF report of a model and its calculation result with iText. exportResults keeps the
 * export directory in directoryPath_, and the helpers write PNG files there before embedding them.
 * The report holds the model graph image, then each chapter headline with its tables. The
 * Convergent Validity table becomes a bar chart, a table without content shows its precondition
 * message, and any other table becomes a PdfPTable filled by addRows. Any failure during export
 * reaches the caller as an IOException.
 */
package de.allezo.io.file.results.exporter;

import com.itextpdf.text.BadElementException;
import com.itextpdf.text.Chunk;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import de.allezo.core.Session;
import de.allezo.io.file.FileType;
import de.allezo.io.file.graph.exporter.GraphExport;
import de.allezo.io.file.graph.exporter.GraphExporterPNG;
import de.allezo.model.Model;
import de.allezo.model.calculator.Result;
import de.allezo.util.Environment;
import de.allezo.util.StringUtil;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.stream.XMLStreamException;

import org.apache.commons.math3.util.Pair;

public class ReportExporterPDF implements ResultsExporter {

	/**
	 * The single document shared by all helpers; they may add elements only between the open and
	 * close calls in exportResults.
	 */
	private final Document document_ = new Document();
	/**
	 * Directory part of the export path with its trailing separator, or an empty string when the
	 * path has no separator.
	 */
	private String directoryPath_;
	
	public ReportExporterPDF() {
	}
	
	public void exportResults(Model model, String path, Result calculationResult)
			throws FileNotFoundException, IOException, XMLStreamException {		
		try {
			// For "/tmp/out/report.pdf" with "/" as separator this is "/tmp/out/"; lastIndexOf
			// returns -1 without a separator, giving substring(0, 0), which is "".
			directoryPath_ = path.substring(0, path.lastIndexOf(Environment.fileSeparator) + 1);
			Report report = new Report(model, calculationResult);
            
			try (FileOutputStream out = new FileOutputStream(path)) {
				// The writer is bound to the stream before open, so everything added afterwards is
				// written into out.
				PdfWriter.getInstance(document_, out);
				document_.open();
				document_.addHeader("Report", Session.getSession().getProject().getName());
				document_.addAuthor("ADANCO " + Session.PROGRAM_VERSION.toString());

				document_.add(new Paragraph("Graphical representation of the model"));
				// Errors while drawing the graph are caught inside addImageToReport, so the report
				// continues without the image.
				addImageToReport(model);
			
				document_.add(new Paragraph("Project information"));
	
				for (Chapter chapter : report.getChapters()) {
					document_.add(new Paragraph(chapter.getHeadline()));							
					for (Table table : report.getTables(chapter)) {
						addTableToReport(table);
					}				 
				}
			
				// Closing the document here, while out is still open, lets the writer finish the
				// PDF before try-with-resources closes the stream.
				document_.close();
			}
		}
		catch(Exception e) {
			// Every exception, checked or runtime, is printed and rethrown wrapped, so callers
			// only ever receive an IOException.
			e.printStackTrace();
			throw new IOException(e);
		}
	}
	
	/**
	 * Writes one table's headline and then its body as a chart image, a precondition message or a
	 * PdfPTable, followed by an empty chunk.
	 */
	private void addTableToReport(Table table) throws URISyntaxException, IOException, DocumentException, XMLStreamException {
		document_.add(new Paragraph(table.getHeadline()));
		document_.add(new Chunk(""));										
		
		// With directoryPath_ "/tmp/out/", this is "/tmp/out/Convergent Validity.png"; the
		// headline is used unchanged as the file name.
		String rawImagePath = directoryPath_ + table.getHeadline() + ".png";
		
		// Exact string match: a headline with any other spelling goes to the branches below, even
		// for the same data.
		if(table.getHeadline().equals("Convergent Validity")) { // only applied to convergent validity
			BarChart chart = new BarChart(table.getHeadline(), "Average variance extracted (AVE)", table);
			
			// the height is being calculated automatically
			Rectangle imgSize = document_.getPageSize();			
			// Chart width equals the printable width; with iText's default A4 page (595 pt) and 36
			// pt margins this is 595 - 36 - 36 = 523.
			chart.saveToPng(rawImagePath, Math.round(imgSize.getWidth() - document_.rightMargin() - document_.leftMargin()));
			
			Path imagePath = Paths.get(rawImagePath);
			
			Image img = Image.getInstance(imagePath.toAbsolutePath().toString());
			img.setAlignment(Element.ALIGN_CENTER);
			// The embedded chart is drawn at 60% of its natural size.
			img.scalePercent(60);
			document_.add(img);
		}
		else if (table.getContent() == null) {
			// A table whose preconditions are not met has no content, only the reason.
			document_.add(new Paragraph(table.getUnmetPreconditionMessage()));
		}
		else {
			// PdfPTable fills its cells left to right and wraps after getNumCols columns, so the
			// spans added by addRows must add up to whole rows.
			PdfPTable pdfTable = new PdfPTable(table.getNumCols());
			addRows(pdfTable, table);
			document_.add(pdfTable);
		}
		document_.add(new Chunk(""));	
	}
	
	/**
	 * Exports the model graph to "model.png" in the export directory and embeds it; any exception
	 * is only printed.
	 */
	private void addImageToReport(Model model) {
		try {
			String rawImagePath = directoryPath_ + "model.png";
		
			new GraphExport(model.getDrawController().getGraphInterface(), rawImagePath, new FileType(GraphExporterPNG.class)).exportGraph();
		
			Path imagePath = Paths.get(rawImagePath);
			
			Image img = Image.getInstance(imagePath.toAbsolutePath().toString());
			
			// image automatically resizes to the page size
			Rectangle imgSize = document_.getPageSize();
			// scaleToFit keeps the aspect ratio and shrinks the image until it fits both the
			// printable width and the printable height.
			img.scaleToFit(
					(imgSize.getWidth() - document_.rightMargin() - document_.leftMargin()),
					(imgSize.getHeight() - document_.topMargin() - document_.bottomMargin())					
			);
		
			document_.add(img);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	private static void addTableHeader(PdfPTable table) {

	}

	/** Recursively adds the string
	 * 
	 * @param result The string that is being generated  
	 * @param text The remaining text to be parsed
	 * @param depth The current level of sub/superscript
	 */
	private String parseString(String result, String text, int depth) throws XMLStreamException {
		// The depth checks run before the empty test, so an unbalanced depth raises an exception
		// instead of returning a result.
		if(depth < 0) {
			throw new XMLStreamException("Too many closing sub/superscript tokens.");
		}
		if(depth > 0 && text.isEmpty()) {
			throw new XMLStreamException("Not all sub/superscript tokens have been closed.");
		}
		if(text.isEmpty()) {
			return result;
		}
		// Tokens are tried at the current position. A match is replaced by its character and
		// skipped as a whole, so "\alpha{}x" becomes "αx".
		if(text.startsWith(ReportSpecialChar.OE.getString())) {
			result += ReportSpecialChar.OE.toUnicodeString();	
			return parseString(result, text.substring(ReportSpecialChar.OE.getString().length()), depth);
		}
		else if(text.startsWith(ReportSpecialChar.ALPHA.getString())) {
			result += ReportSpecialChar.ALPHA.toUnicodeString();	
			return parseString(result, text.substring(ReportSpecialChar.ALPHA.getString().length()), depth);
		}
		else if(text.startsWith(ReportSpecialChar.RHO.getString())) {
			result += ReportSpecialChar.RHO.toUnicodeString();	
			return parseString(result, text.substring(ReportSpecialChar.RHO.getString().length()), depth);
		}
		// No token matches here, so the single character is copied and parsing continues one
		// position later.
		result += text.substring(0, 1);
		return parseString(result, text.substring(1), depth);
	}
	
	/**
	 * Turns each content cell into a styled PdfPCell, keeping its row and column spans and
	 * skipping positions that an earlier span covers.
	 */
	private void addRows(PdfPTable pdfTable, Table table) throws XMLStreamException {			
		// Positions covered by a cell spanning several rows or columns hold placeholder cells in
		// the content; they are skipped, as in the HTML report.
		ArrayList<Pair<Integer, Integer>> coveredCells = new ArrayList<>();
		int rowIndex = 0;
		for(Iterator<ArrayList<TableCell>> rowIterator = table.getContent().iterator(); rowIterator.hasNext(); rowIndex++) {
			int colIndex = 0;
			for (Iterator<TableCell> colIterator = rowIterator.next().iterator(); colIterator.hasNext(); colIndex++) {
				TableCell cell = colIterator.next();
				// Pair compares both members by value, so a newly built pair matches one stored
				// earlier.
				if (coveredCells.contains(new Pair<>(rowIndex, colIndex))) {
					continue;
				}
				int rowspan = (int)cell.getAttribute("rowspan");
				int colspan = (int)cell.getAttribute("colspan");
				// A cell at (0,1) with rowspan 2 and colspan 1 marks (0,1) and (1,1), so the
				// placeholder at row 1, column 1 is skipped later.
				for (int r = 0; r < rowspan; r++) {
					for (int c = 0; c < colspan; c++) {
						coveredCells.add(new Pair<>(rowIndex + r, colIndex + c));
					}
				}
				Phrase phrase = new Phrase();
				
				switch(cell.getType()) {
					case TableCell.TYPE_NUMERIC:
						// Precision 3 gives the pattern "0.000", so 0.12345 prints as "0.123" and
						// 2 prints as "2.000".
						if((int)cell.getStyle().getAttribute("precision") > 0) {
						    DecimalFormat df = new DecimalFormat("0." + StringUtil.repeat("0", ((int)cell.getStyle().getAttribute("precision"))));
						    phrase = new Phrase(df.format(cell.getValue()));    
						}
						else {
							// When precision is zero or less, the value is printed unformatted
							// through String.valueOf.
							phrase = new Phrase(String.valueOf(cell.getValue()));
						}
						
				        break;
					case TableCell.TYPE_STRING:
						phrase = new Phrase(parseString("", String.valueOf(cell.getValue()), 0));
						break;
					default:
						throw new IllegalArgumentException("ReportExporterHTML: Tried to generate a cell with invalid type (" + cell.getType() + ")");
				}

				// (generate)  set font
				Font font = phrase.getFont();
				// Every cell's text is 12 pt, and only the four listed colors change the default
				// black.
				font.setSize(12);
				switch((TableCellStyle.Color)cell.getStyle().getAttribute("color")) {
					case GREEN:
						font.setColor(0, 255, 0);
						break;
					case ORANGE:
						font.setColor(255, 144, 0);
						break;
					case RED:
						font.setColor(255,0, 0);
						break;
					case GRAY:
						font.setColor(200, 200, 200);
						break;
					case BLACK:
					default:
						// no adjustments
						break;
				}
				phrase.setFont(font);
				
				// set phrase in cell				
				PdfPCell pdfCell = new PdfPCell(phrase);
				
				// set spans
				pdfCell.setColspan(colspan);
				pdfCell.setRowspan(rowspan);
				
				// set alignment
				switch((TableCellStyle.Alignment)cell.getStyle().getAttribute("alignment")) {
					case LEFT:
						pdfCell.setHorizontalAlignment(Element.ALIGN_LEFT);
						break;
					case CENTER:
						pdfCell.setHorizontalAlignment(Element.ALIGN_CENTER);
						break;
					case RIGHT:
						pdfCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
						break;
					// An unlisted alignment leaves the PdfPCell's default horizontal alignment.
					default: // cant be
				}			
				
				// add cell
				pdfTable.addCell(pdfCell);
			}
		}
	}
	
	/**
	 * Adds three cells to the table: an icon image loaded from the resources, a centered text cell
	 * and a bottom-aligned text cell.
	 */
	private static void addCustomRows(PdfPTable table)
	        throws URISyntaxException, BadElementException, IOException
	{
	    Path path = Paths.get(Environment.getResource("icons/cross.png").toURI());
	    Image img = Image.getInstance(path.toAbsolutePath().toString());
	    img.scalePercent(90);
	    
	    PdfPCell imageCell = new PdfPCell(img);
	    table.addCell(imageCell);

	    PdfPCell horizontalAlignCell = new PdfPCell(new Phrase("row 2, col 2"));
	    horizontalAlignCell.setHorizontalAlignment(Element.ALIGN_CENTER);
	    table.addCell(horizontalAlignCell);

	    PdfPCell verticalAlignCell = new PdfPCell(new Phrase("row 2, col 3"));
	    verticalAlignCell.setVerticalAlignment(Element.ALIGN_BOTTOM);
	    table.addCell(verticalAlignCell);
	}

}
