/*
 * Writes a calculation result as one standalone HTML report page styled with Bootstrap, next to a
 * PNG of the model graph and the style resources in the same folder. exportResults prepares the
 * folder, then streams the page through a StAX writer: the head, a fixed top bar, a sidebar table
 * of contents, and the main column. The main column holds the fixed extra chapters, then each
 * chapter and table from a Report. Small fragments are built as JDOM elements and flushed through
 * a shared StAXStreamOutputter, while the enclosing elements are opened and closed directly on the
 * writer, so start and end calls must stay paired. Heading ids and table-of-contents links both
 * come from getAnchorID, so they always match.
 */
package de.allezo.io.file.results.exporter;

import de.allezo.core.Session;
import de.allezo.io.file.FileType;
import de.allezo.io.file.graph.exporter.GraphExport;
import de.allezo.io.file.graph.exporter.GraphExporterPNG;
import de.allezo.model.Model;
import de.allezo.model.Project;
import de.allezo.model.calculator.CalculatorSettings;
import de.allezo.model.calculator.Result;
import de.allezo.util.Environment;
import de.allezo.util.MemDiag;
import de.allezo.util.StringUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.math3.util.Pair;
import org.jdom2.DocType;
import org.jdom2.Element;
import org.jdom2.Text;
import org.jdom2.output.Format;
import org.jdom2.output.StAXStreamOutputter;

/**
 * An exporter exporting results to an HTML file with Bootstrap 3.3.5.
 * The Bootstrap include files are provided by the application.
 */
public class ReportExporterHTML implements ResultsExporter {
	/** The encoding used. */
	public static final String ENCODING = "UTF-8";
	
	/**
	 * Result of the current export, set by exportResults and read by streamBodyElement; it must be
	 * assigned before the body is streamed.
	 */
	private Result calculationResult_;
	
	/**
	 * Chapters written before the report's own chapters, in declaration order; the body and the
	 * sidebar both iterate values(), so headings and links line up.
	 */
	private enum ExtraChapter {
		ProjectInfo("Project Information") {
			@Override
			public void streamElement(XMLStreamWriter streamWriter, StAXStreamOutputter streamOutputter, Model model, Report report, Result calcResult) throws XMLStreamException {
				Element projectInformationTable = new Element("div");
				projectInformationTable.setAttribute("class", "table-responsive");
				Element innerTable = new Element("table");
				innerTable.setAttribute("class", "table table-striped");
				projectInformationTable.addContent(innerTable);
				
				DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm");
				Project project = model.getProject();
				// Observations in the project data minus those in the calculation results; for
				// example 100 rows of data and 95 used gives "95 (5 deleted)", while zero or fewer
				// adds no suffix.
				int deletedObservations = model.getProject().getData().getNumObservations() - model.getCalcResults().getNumObservations();
				String numObservations = String.valueOf(model.getCalcResults().getNumObservations());
				if (deletedObservations > 0) {
					numObservations += " (" + deletedObservations + " deleted)";
				}
				
				innerTable
					.addContent(row(cell(bold("ADANCO version")), cell("This report was created with ADANCO " + Session.PROGRAM_VERSION.toString())))
					.addContent(row(cell(bold("Date/Time")), cell(df.format(calcResult.getDate()))))
					.addContent(row(cell(bold("Project Name")), cell(project.getName())))
					.addContent(row(cell(bold("Project file name")), cell(project.getPath().getPath())))
					.addContent(row(cell(bold("Data file name")), cell(project.getData().getFilename())))
					.addContent(row(cell(bold("Number of observations")), cell(String.valueOf(numObservations))))
					.addContent(row(cell(bold("Algorithm status")), cell(report.createStatusString())));
				
				// The bootstrap status row appears only when the result actually contains
				// bootstrap output, not merely when the setting was on.
				if (calcResult.getIncludesBootstrap()) {
					innerTable
						.addContent(row(cell(bold("Bootstrap status")), cell(report.createBootstrapStatusString())));
				}
				// The whole table is built in memory first and then flushed in one call, so
				// nothing of this chapter reaches the stream before it is complete.
				streamOutputter.output(projectInformationTable, streamWriter);
			}
		},
		AlgorithmSettings("Algorithm settings") {
			@Override
			public void streamElement(XMLStreamWriter streamWriter, StAXStreamOutputter streamOutputter, Model model, Report report, Result calcResult) throws XMLStreamException {
				Element algorithmSettingsTable = new Element("div");
				algorithmSettingsTable.setAttribute("class", "table-responsive");
				Element innerTable = new Element("table");
				innerTable.setAttribute("class", "table table-striped");
				algorithmSettingsTable.addContent(innerTable);
				
				CalculatorSettings calculatorSettings = calcResult.getCalculatorSettings();
				
				innerTable
					.addContent(row(cell(bold("Stop criterion")), cell(String.valueOf(calculatorSettings.getThreshold()))))
					.addContent(row(cell(bold("Maximum number of iterations")),
							cell(String.valueOf(calculatorSettings.getIterations()))))
					.addContent(row(cell(bold("Inner weighting scheme")),
							cell(calculatorSettings.getInnerWeightingScheme().toString())))
					.addContent(row(cell(bold("Missing Value Treatment")),
							cell(calculatorSettings.getMissingValueTreatment().getExportName())))
					.addContent(row(cell(bold("Use bootstrapping")), cell(String.valueOf(calculatorSettings.getDoBootstrapping()))))
					.addContent(row(cell(bold("Assess model fit")), cell(String.valueOf(calculatorSettings.getAssessModelFit()))));
				
				// Seed and sample count are listed only if the result includes bootstrap output,
				// matching the status row in the project information chapter.
				if (calcResult.getIncludesBootstrap()) {
					innerTable
						.addContent(row(cell(bold("Bootstrapping seed")), cell(String.valueOf(calculatorSettings.getSeed()))))
						.addContent(row(cell(bold("Bootstrap samples")), cell(String.valueOf(calculatorSettings.getNumSamples()))));
				}
				streamOutputter.output(algorithmSettingsTable, streamWriter);
			}
		},
		/**
		 * Refers to the image by a name relative to the HTML file; exportResults writes that PNG
		 * into the same folder beforehand.
		 */
		Graph("Graphical representation of the model") {
			@Override
			public void streamElement(XMLStreamWriter streamWriter, StAXStreamOutputter streamOutputter, Model model, Report report, Result calcResult) throws XMLStreamException {
				streamOutputter.output(new Element("div")
					.addContent(new Element("img")
						.setAttribute("src", "model.png")
						.setAttribute("alt", "Graphical representation of the model")), streamWriter);
			}
		},
		;
		
		/**
		 * Heading text shown in the body and in the sidebar; getAnchorID turns it into the anchor
		 * id.
		 */
		public final String title;
		
		ExtraChapter(String title) {
			this.title = title;
		}
		
		/**
		 * Each constant writes its content directly after the heading that streamBodyElement has
		 * already emitted for it.
		 */
		public abstract void streamElement(XMLStreamWriter streamWriter, StAXStreamOutputter streamOutputter, Model model,
				Report report, Result calcResult) throws XMLStreamException;
	}
	
	/* (non-Javadoc)
	 * @see de.allezo.io.file.results.exporter.ResultsExporter#exportResults(de.allezo.model.Model, java.lang.String, de.allezo.model.calculator.Result)
	 */
	@Override
	public void exportResults(Model model, String filename, Result calculationResult)
			throws FileNotFoundException, IOException, XMLStreamException {
		// Stored so the body-writing methods, which take only the model, can reach the result.
		this.calculationResult_ = calculationResult;
		MemDiag.diagnose();
		// Keeps everything up to and including the last separator; "out/report.html" gives "out/",
		// and a name with no separator gives "", so resources go to a path relative to the working
		// directory.
		String folder = filename.substring(0, filename.lastIndexOf(Environment.fileSeparator)+1);
		Environment.writeStyleResources(folder);
		// The graph image is written before the HTML, at the name the Graph chapter's img element
		// refers to.
		new GraphExport(model.getDrawController().getGraphInterface(), folder + "model.png", new FileType(GraphExporterPNG.class)).exportGraph();
		// Empty elements are expanded to open and close tags because HTML does not accept a
		// self-closing script element, and whitespace-only text is trimmed.
		StAXStreamOutputter streamOutputter =
				new StAXStreamOutputter(Format.getRawFormat().setExpandEmptyElements(true)
						.setLineSeparator("\n").setTextMode(Format.TextMode.TRIM_FULL_WHITE));
		
		// Closing the XML writer does not close its stream, so the stream is closed here.
		try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(new File(filename)))) {
			// The writer is bound to the buffered stream with UTF-8, the same charset the meta
			// element declares.
			XMLStreamWriter streamWriter = XMLOutputFactory.newFactory().createXMLStreamWriter(out, ENCODING);
			streamWriter.writeStartDocument();
			// The doctype must be written before the root element starts.
			streamOutputter.output(new DocType("html"), streamWriter);
			streamWriter.writeStartElement("html");
			
			streamHeadElement(streamOutputter, streamWriter, model.getProject());
			streamBodyElement(streamOutputter, streamWriter, model);
			
			// Closes the html element opened above; the head and body helpers each close what they
			// open themselves.
			streamWriter.writeEndElement(); // html
			streamWriter.writeEndDocument();
			// The writer is closed before the try block closes the stream, so buffered XML output
			// is written to the stream before the file is closed.
			streamWriter.close();
		}
	}
	
	/**
	 * Emits an h2 whose id is derived from the same text that generateToCEntry uses for its href,
	 * so sidebar links jump to this heading.
	 */
	private void appendHeadline(XMLStreamWriter streamWriter, StAXStreamOutputter streamOutputter, String headline) throws XMLStreamException {
		streamOutputter.output(new Element("h2")
			.setAttribute("class", "sub-header")
			.setAttribute("id", getAnchorID(headline))
			.addContent(headline), streamWriter);
	}
	
	private void streamHeadElement(StAXStreamOutputter streamOutputter,
			XMLStreamWriter streamWriter, Project project) throws XMLStreamException {
		// Metadata, title, stylesheets and scripts, all written as complete elements inside one
		// head element opened and closed here.
		streamWriter.writeStartElement("head");
		streamOutputter.output(new Element("meta").setAttribute("charset", "UTF-8"), streamWriter);
		streamOutputter.output(new Element("meta")
				.setAttribute("http-equiv", "X-UA-Compatible")
				.setAttribute("content", "IE=edge"), streamWriter);
		streamOutputter.output(new Element("meta")
				.setAttribute("name", "viewport")
				.setAttribute("content", "width=device-width, initial-scale=1"), streamWriter);
		streamOutputter.output(new Element("title")
				.addContent("ADANCO - Results for " + project.getName()), streamWriter);
		
		// Stylesheets are referenced relative to the output folder, where
		// Environment.writeStyleResources placed them.
		streamOutputter.output(new Element("link")
				.setAttribute("rel", "stylesheet")
				.setAttribute("type", "text/css")
				.setAttribute("href", "bootstrap-3.3.5-dist/css/bootstrap.min.css"), streamWriter);
		streamOutputter.output(new Element("link")
				.setAttribute("rel", "stylesheet")
				.setAttribute("type", "text/css")
				.setAttribute("href", "bootstrap-3.3.5-dist/css/dashboard.css"), streamWriter);
		streamOutputter.output(new Element("link")
				.setAttribute("rel", "stylesheet")
				.setAttribute("type", "text/css")
				.setAttribute("href", "bootstrap-3.3.5-dist/css/bootstrap-theme.min.css"), streamWriter);
		
		streamOutputter.output(new Element("script")
				.setAttribute("src", "https://ajax.googleapis.com/ajax/libs/jquery/1.11.2/jquery.min.js"), streamWriter);
		streamOutputter.output(new Element("script")
				.setAttribute("src", "https://maxcdn.bootstrapcdn.com/bootstrap/3.3.4/js/bootstrap.min.js"), streamWriter);
		streamOutputter.output(new Element("script")
				.setAttribute("src", "../../assets/js/ie-emulation-modes-warning.js"), streamWriter);
		
		streamWriter.writeEndElement(); // head
	}
	
	private void streamBodyElement(StAXStreamOutputter streamOutputter,
			XMLStreamWriter streamWriter, Model model) throws XMLStreamException {
		streamWriter.writeStartElement("body");
		// Bootstrap scrollspy watches scrolling and highlights the entry in the element with id
		// scroll-spy, which is the sidebar built by bootstrapSideNavBar.
		streamWriter.writeAttribute("data-spy", "scroll");
		streamWriter.writeAttribute("data-target", "#scroll-spy");
		
		// Navbar
		streamOutputter.output(bootstrapNavBar(), streamWriter);
		
		// Grid content
		streamWriter.writeStartElement("div");
		streamWriter.writeAttribute("class", "container-fluid");
		streamWriter.writeStartElement("div");
		streamWriter.writeAttribute("class", "row");
		// One Report instance feeds both the sidebar and the chapter loop, so the table of
		// contents and the headings come from the same chapter list.
		Report report = new Report(model, calculationResult_);
		streamOutputter.output(bootstrapSideNavBar(report), streamWriter);
		
		streamWriter.writeStartElement("div");
		// The main column is offset by the sidebar width so content is not hidden behind it.
		streamWriter.writeAttribute("class", "col-sm-9 col-sm-offset-3 col-md-10 col-md-offset-2 main");
		
		streamOutputter.output(new Element("h1")
			.setAttribute("class", "page-header")
			.setAttribute("id", "top")
			.addContent("Report"), streamWriter);
		
		// Extra chapters come first, then the report's chapters; bootstrapSideNavBar lists them in
		// the same order.
		for (ExtraChapter e : ExtraChapter.values()) {
			appendHeadline(streamWriter, streamOutputter, e.title);
			e.streamElement(streamWriter, streamOutputter, model, report, calculationResult_);
		}
		for (Chapter chapter : report.getChapters()) {
			appendHeadline(streamWriter, streamOutputter, chapter.getHeadline());
			for (Table table : report.getTables(chapter)) {
				appendTable(streamWriter, streamOutputter, table);
			}
		}
		
		// Closes the three divs opened above, innermost first.
		streamWriter.writeEndElement(); // div.main
		streamWriter.writeEndElement(); // div.row
		streamWriter.writeEndElement(); // div.container-fluid
		
		streamWriter.writeEndElement(); // body
	}
	
	/**
	 * Lowercases and replaces spaces with underscores; "Project Information" becomes
	 * "project_information". Other characters pass through unchanged.
	 */
	private String getAnchorID(String text) {
		return text.toLowerCase().replace(" ", "_");
	}
	
	private static Element row() {
		return new Element("tr");
	}
	
	/**
	 * Wraps the given cells in a tr in argument order; with no arguments it returns an empty row.
	 */
	private static Element row(Element... cells) {
		Element row = row();
		for (Element cell : cells) {
			row.addContent(cell);
		}
		return row;
	}
	
	private static Element cell() {
		return new Element("td");
	}
	
	private static Element cell(String content) {
		return cell().addContent(content);
	}
	
	private static Element cell(Element content) {
		return cell().addContent(content);
	}
	
	private static Element bold(String text) {
		return new Element("b").addContent(text);
	}
	
	/**
	 * Fixed dark top bar with an empty header; it has no entries of its own.
	 */
	private Element bootstrapNavBar() {
		Element nav = new Element("nav");
		nav.setAttribute("class", "navbar navbar-inverse navbar-fixed-top");
		nav.addContent(new Element("div").setAttribute("class", "container-fluid")
				.addContent(new Element("div").setAttribute("class", "navbar-header")));
		return nav;
	}
	
	/**
	 * Sidebar holding a logo and one link per chapter; its id is the scrollspy target named on the
	 * body element.
	 */
	private Element bootstrapSideNavBar(Report report) {
		Element sideNav = new Element("div")
				.setAttribute("class", "col-sm-3 col-md-2 sidebar").setAttribute("id", "scroll-spy");
		sideNav.addContent(new Element("a").addContent(new Element("img").setAttribute("class", "img-responsive").setAttribute("src", "ADANCO_report_brand.png").setAttribute("alt", "ADANCO logo")));
		Element listElement = new Element("ul");
		listElement.setAttribute("class", "nav nav-sidebar");
		sideNav.addContent(listElement);
		
		for (ExtraChapter e : ExtraChapter.values()) {
			listElement.addContent(generateToCEntry(e.title));
		}
		for (Chapter c : report.getChapters()) {
			listElement.addContent(generateToCEntry(c.getHeadline()));
		}
		return sideNav;
	}
	
	/**
	 * List item linking to "#" plus the anchor id, matching the id appendHeadline gives the
	 * heading.
	 */
	private Element generateToCEntry(String headline) {
		return new Element("li").addContent(new Element("a").setAttribute("href", "#" + getAnchorID(headline)).addContent(headline));
	}

	/**
	 * Writes an h3 and then either the table or, when the table has no content, an info panel with
	 * the unmet precondition message.
	 */
	private void appendTable(XMLStreamWriter streamWriter, StAXStreamOutputter streamOutputter, Table table) throws XMLStreamException {
		streamOutputter.output(new Element("h3").addContent(table.getHeadline()), streamWriter);
		
		if (table.getContent() != null) {
			streamWriter.writeStartElement("div");
			streamWriter.writeAttribute("class", "table-responsive");
			
			streamWriter.writeStartElement("table");
			
			// Compact tables get bordered, condensed styling and no thead or tbody, so rows go
			// straight into the table; other tables open thead first.
			if (table.isCompact()) {
				streamWriter.writeAttribute("class", "table table-striped table-condensed table-bordered");
			} else {
				streamWriter.writeAttribute("class", "table table-striped");
				
				streamWriter.writeStartElement("thead");
			}
			
			// Grid positions covered by an earlier cell's rowspan or colspan; cells at these
			// positions are counted but not written.
			ArrayList<Pair<Integer, Integer>> overriddenCells = new ArrayList<>();
			Iterator<ArrayList<TableCell>> rowIterator = table.getContent().iterator();
			int rowIndex = 0;
			
			while (rowIterator.hasNext()) {
				// When the row index reaches the header row count, thead is closed and tbody
				// opened; with zero header rows this happens before the first row, leaving an
				// empty thead.
				if (!table.isCompact() && (rowIndex == table.getNumHeaderRows())) {
					streamWriter.writeEndElement(); // thead
					streamWriter.writeStartElement("tbody");
				}
				streamWriter.writeStartElement("tr");
				
				Iterator<TableCell> colIterator = rowIterator.next().iterator();
				int colIndex = 0;
				
				while (colIterator.hasNext()) {
					TableCell value = colIterator.next();
					
					// A covered cell is skipped, but colIndex still advances, so each input row
					// must keep a placeholder for every covered position.
					if (!overriddenCells.contains(new Pair<>(rowIndex, colIndex))) {
						Element cellElement;
						
						// Cells styled as part of a header row or a header column become th, all
						// others td.
						if ((Boolean)value.getStyle().getAttribute("headerrow") || (Boolean)value.getStyle().getAttribute("headercol")) {
							cellElement = new Element("th");
						} else {
							cellElement = new Element("td");
						}
						
						// For a span, every position in the rectangle except its top-left corner
						// is marked; rowspan 2 and colspan 2 at row 0, column 1 marks (0,2), (1,1)
						// and (1,2).
						if ((Integer)value.getAttribute("rowspan") > 1 || (Integer)value.getAttribute("colspan") > 1) {
							// mark the cells covered by this span so they are skipped
							for (int rowspan = 0; rowspan < (Integer)value.getAttribute("rowspan"); ++rowspan) {
								for (int colspan = 0; colspan < (Integer)value.getAttribute("colspan"); ++colspan) {
									if (rowspan > 0 || colspan > 0) {
										overriddenCells.add(new Pair(rowIndex + rowspan, colIndex + colspan));
									}
								}
							}
							if ((Integer)value.getAttribute("rowspan") > 1) {
								cellElement.setAttribute("rowspan", String.valueOf((Integer)value.getAttribute("rowspan")));
							}
							if ((Integer)value.getAttribute("colspan") > 1) {
								cellElement.setAttribute("colspan", String.valueOf((value.getAttribute("colspan"))));
							}
						}
						
						// Alignment and colour are collected into one inline style; for other enum
						// values nothing is appended and the attribute is set to an empty string.
						StringBuilder style = new StringBuilder();
						
						switch ((TableCellStyle.Alignment)value.getStyle().getAttribute("alignment")) {
						case LEFT: {
							style.append("text-align: left;");
							break;
						}
						case CENTER: {
							style.append("text-align: center;");
							break;
						}
						case RIGHT: {
							style.append("text-align: right;");
							break;
						}
						default:
							break;
						}
						switch ((TableCellStyle.Color)value.getStyle().getAttribute("color")) {
						case GREEN: {
							style.append("color: green;");
							break;
						}
						case ORANGE: {
							style.append("color: orange;");
							break;
						}
						case RED: {
							style.append("color: red;");
							break;
						}
						case GRAY: {
							style.append("color: gray;");
							break;
						}
						default:
							break;
						}
						
						cellElement.setAttribute("style", style.toString());
						
						switch (value.getType()) {
						case TableCell.TYPE_NUMERIC: {
							// Precision 3 gives the pattern "0.000", so 0.12345 is written as
							// "0.123"; precision 0 or less writes String.valueOf of the raw value.
							if ((Integer)value.getStyle().getAttribute("precision") > 0) {
								DecimalFormat df = new DecimalFormat("0." + StringUtil.repeat("0", (Integer)value.getStyle().getAttribute("precision")));
								cellElement.addContent(df.format(value.getValue()));
							} else {
								cellElement.addContent(String.valueOf(value.getValue()));
							}
							break;
						}
						case TableCell.TYPE_STRING: {
							// String cells go through parseString so markup tokens become sub and
							// sup elements and special characters.
							parseString(cellElement, String.valueOf(value.getValue()), 0);
							break;
						}
						default: {
							// Only numeric and string cells can be rendered; any other type stops
							// the export with this exception.
							throw new IllegalArgumentException("ReportExporterHTML: Tried to generate a cell with invalid type (" + value.getType() + ")");
						}
						}
						
						streamOutputter.output(cellElement, streamWriter);
					}
					
					++colIndex;
				}
				
				streamWriter.writeEndElement(); // tr
				++rowIndex;
			}
			
			// Closes whichever section is still open: tbody, or thead if the rows never reached
			// the header count.
			if (!table.isCompact()) {
				streamWriter.writeEndElement(); // thead or tbody
			}
			
			streamWriter.writeEndElement(); // table
			
			//add comment if existing
			
			if (table.getComment() != null) {
				// The optional table comment sits inside the responsive wrapper, just below the
				// table.
				streamOutputter.output(new Element("p").addContent(table.getComment()), streamWriter);
			}
			
			streamWriter.writeEndElement(); // div.table-responsive
		} else {
			streamOutputter.output(new Element("div").setAttribute("class", "panel panel-info")
					.addContent(new Element("div").setAttribute("class", "panel-body")
							.addContent(table.getUnmetPreconditionMessage())), streamWriter);
		}
	}
	
	/**
	 * Recursive descent over the text, one token per call: it appends output to cellElement and
	 * returns the unconsumed rest. A nested call returns what follows its closing brace, and the
	 * outer call continues from there. For "R^{2}" it appends "R", then a sup holding "2", then
	 * returns "".
	 */
	private String parseString(Element cellElement, String text, int depth) throws XMLStreamException {
		if (depth < 0) {
			throw new XMLStreamException("Too many closing sub/superscript tokens.");
		} else if (depth > 0 && text.isEmpty()) {
			throw new XMLStreamException("Not all sub/superscript tokens have been closed.");
		} else if (text.isEmpty()) {
			return text;
		}
		
		if (text.startsWith(ReportSpecialChar.OE.getString())) {
			cellElement.addContent(ReportSpecialChar.OE.toUnicodeString());
			return parseString(cellElement, text.substring(ReportSpecialChar.OE.getString().length()), depth);
		} else if (text.startsWith(ReportSpecialChar.ALPHA.getString())) {
			cellElement.addContent(ReportSpecialChar.ALPHA.toUnicodeString());
			return parseString(cellElement, text.substring(ReportSpecialChar.ALPHA.getString().length()), depth);
		} else if (text.startsWith(ReportSpecialChar.RHO.getString())) {
			cellElement.addContent(ReportSpecialChar.RHO.toUnicodeString());
			return parseString(cellElement, text.substring(ReportSpecialChar.RHO.getString().length()), depth);
		} else if (text.startsWith("_{")) {
			Element subElement = new Element("sub");
			String remString = parseString(subElement, text.substring(2), depth+1);
			
			cellElement.addContent(subElement);
			return parseString(cellElement, remString, depth);
		} else if (text.startsWith("^{")) {
			Element supElement = new Element("sup");
			String remString = parseString(supElement, text.substring(2), depth+1);
			
			cellElement.addContent(supElement);
			return parseString(cellElement, remString, depth);
		} else if (text.startsWith("}") && depth > 0) {
			//end current subscript/superscript
			return text.substring(1);
		} else {
			// Any other character is copied as one text node, then parsing continues with the
			// rest.
			cellElement.addContent(new Text(text.substring(0, 1)));
			return parseString(cellElement, text.substring(1), depth);
		}
	}
}
