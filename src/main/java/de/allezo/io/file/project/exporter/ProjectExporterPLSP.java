/*
 * Writes a project as XML in which the data table is a zip entry, embedded as Base64 text inside
 * the data element. Name, version, missing values, subgroups, models and calculator settings stay
 * plain XML. exportProject stacks two XML writers over one file. The outer one writes to the file,
 * while the inner one's bytes pass through a buffer, a ZipOutputStream, another buffer and
 * IntermediateStream, which turns each chunk into a Text node on the outer writer. The data start
 * tag therefore comes before any zip bytes, and the zip is finished before the data end tag.
 */
package de.allezo.io.file.project.exporter;

import de.allezo.core.Session;
import de.allezo.io.file.project.ProjectAttributes;
import de.allezo.model.Data;
import de.allezo.model.DefinedParameter;
import de.allezo.model.MissingValue;
import de.allezo.model.Model;
import de.allezo.model.Project;
import de.allezo.model.calculator.CalculatorSettings;
import de.allezo.model.calculator.CalculatorType;
import de.allezo.model.graph.GraphComment;
import de.allezo.model.graph.GraphEdge;
import de.allezo.model.graph.GraphIndicator;
import de.allezo.model.graph.GraphNode;
import de.allezo.util.MemDiag;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.bind.DatatypeConverter;
import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.log4j.Logger;
import org.jdom2.DocType;
import org.jdom2.Element;
import org.jdom2.Text;
import org.jdom2.output.Format;
import org.jdom2.output.StAXStreamOutputter;

public class ProjectExporterPLSP extends ProjectExporter implements ProjectAttributes {
	private static final Logger log = Logger.getLogger(ProjectExporterPLSP.class);
	
	/**
	 * Writes every byte chunk it receives as Base64 text into the wrapped XML stream.
	 */
	private class IntermediateStream extends OutputStream {

		/**
		 * Both are shared with exportProject: the outputter formats each Base64 Text node, and the
		 * writer is the outer document's writer, so the encoded text lands between the data start
		 * and end tags.
		 */
		private final StAXStreamOutputter wrappedOutputter;
		private final XMLStreamWriter wrappedWriter;
		
		public IntermediateStream(StAXStreamOutputter wrappedOutputter, XMLStreamWriter wrappedWriter) {
			this.wrappedOutputter = wrappedOutputter;
			this.wrappedWriter = wrappedWriter;
		}
		
		@Override
		public void close() throws IOException {
			// Only flushes the shared writer and ends nothing, so the outer document stays
			// writable for the elements that follow data.
			this.flush();
		}

		@Override
		public void flush() throws IOException {
			try {
				wrappedWriter.flush();
			} catch (XMLStreamException e) {
				throw new IOException(e);
			}
		}

		@Override
		public void write(byte[] b) throws IOException {
			try {
				// Each call encodes its bytes on its own, so the element text is a run of
				// separately padded Base64 pieces; for example, two bytes become four characters
				// ending in "=".
				wrappedOutputter.output(new Text(DatatypeConverter.printBase64Binary(b)), wrappedWriter);
			} catch (XMLStreamException e) {
				throw new IOException(e);
			}
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			// printBase64Binary encodes a whole array, so the len bytes starting at off are copied
			// out first.
			byte[] dest = new byte[len];
			System.arraycopy(b, off, dest, 0, len);
			
			try {
				wrappedOutputter.output(new Text(DatatypeConverter.printBase64Binary(dest)), wrappedWriter);
			} catch (XMLStreamException e) {
				throw new IOException(e);
			}
		}

		@Override
		public void write(int b) throws IOException {
			try {
				// The int is narrowed to its low byte, and one byte becomes four characters ending
				// in "==".
				wrappedOutputter.output(new Text(DatatypeConverter.printBase64Binary(new byte[]{(byte)b})), wrappedWriter);
			} catch (XMLStreamException e) {
				throw new IOException(e);
			}
		}
		
	}
	
	@Override
	public void exportProject(Project project, File file) throws XMLStreamException, FactoryConfigurationError, IOException {
		MemDiag.diagnose();
		
		// Raw format adds no indentation, empty elements are written as start and end tag pairs,
		// and text made only of whitespace is trimmed away.
		StAXStreamOutputter streamOutputter = new StAXStreamOutputter(Format.getRawFormat().setExpandEmptyElements(true).setLineSeparator("\n").setTextMode(Format.TextMode.TRIM_FULL_WHITE));
		
		// The try closes only the file stream; the writers and streams stacked on it are flushed
		// or finished by hand below.
		try (BufferedOutputStream bout = new BufferedOutputStream(new FileOutputStream(file))) {
			XMLStreamWriter streamWriter = XMLOutputFactory.newFactory().createXMLStreamWriter(bout, ENCODING);
		
			IntermediateStream is = new IntermediateStream(streamOutputter, streamWriter);
			// Buffering the zip output means IntermediateStream mostly gets larger chunks instead
			// of one Text node per small zip write.
			BufferedOutputStream bis = new BufferedOutputStream(is);
		
			ZipOutputStream zout = new ZipOutputStream(bis);
			BufferedOutputStream bzout = new BufferedOutputStream(zout);
			XMLStreamWriter zipStreamWriter = XMLOutputFactory.newFactory().createXMLStreamWriter(bzout, ENCODING);
		
			streamWriter.writeStartDocument();
			streamOutputter.output(new DocType("xml"), streamWriter);
			streamWriter.writeStartElement(PROJECT);
				streamOutputter.output(new Element(NAME).addContent(project.getName()), streamWriter);
				streamOutputter.output(new Element(VERSION).addContent(Session.PROGRAM_VERSION.toString()), streamWriter);
			
				//Write data with compression
				streamWriter.writeStartElement(DATA);
				// Pushes the outer header written so far to the file before any Base64 text
				// follows.
				streamWriter.flush();
			
				//header is written, let's start zipentry "data"
				zout.putNextEntry(new ZipEntry(DATA));
				//and write data within zip entry
				createData(streamOutputter, zipStreamWriter, project, file.getPath());
				//finalize zipstream
				zipStreamWriter.flush();
				// The chain is drained from the top: the inner writer, then its buffer into the
				// deflater. closeEntry ends the entry, and finish writes the zip directory without
				// closing the streams below.
				bzout.flush();
				zout.closeEntry();
				zout.finish();
			
				//and close the zip stream writer
				zipStreamWriter.close();
			
				//finish data-node
				streamWriter.writeEndElement();
			
				//write missing values
				createMissingValues(streamOutputter, streamWriter, project);
				//write subgroups
				createSubgroups(streamOutputter, streamWriter, project);
				//write models
				createModels(streamOutputter, streamWriter, project);
				createCalculatorSettings(streamOutputter, streamWriter, project);
			streamWriter.writeEndElement();
			streamWriter.writeEndDocument();
		
			// Closing the XML writer does not close its output stream; bout is closed by the try.
			streamWriter.close();
		}
		
	}
	
	/**
	 * Writes one child per CalculatorType, named after the enum constant, holding one element per
	 * setting, named by its attribute key. Since keys become element names, each must be a legal
	 * XML name, or JDOM's Element constructor throws.
	 */
	private void createCalculatorSettings(
			StAXStreamOutputter streamOutputter, XMLStreamWriter streamWriter,
			Project project) throws XMLStreamException {
		streamWriter.writeStartElement(CALCULATOR_SETTINGS);
		for(CalculatorType type : CalculatorType.values()) {
			streamWriter.writeStartElement(type.name());
			CalculatorSettings settings = project.getCalculatorSettings(type);
			for(String attribute : settings.getAttributes()) {
				streamOutputter.output(new Element(attribute).addContent(settings.getSetting(attribute)), streamWriter);
			}
			streamWriter.writeEndElement();
		}
		streamWriter.writeEndElement();
	}
	/**
	 * Writes one comment element per graph comment, with its type name, x and y position and width
	 * as attributes.
	 */
	private void createComments(StAXStreamOutputter streamOutputter, XMLStreamWriter streamWriter, Model model) throws XMLStreamException {
		streamWriter.writeStartElement(COMMENTS);
		for(GraphComment c : model.getGraph().getComments()) {
			streamOutputter.output(new Element(COMMENT)
					.setAttribute("type", String.valueOf(c.getDrawable().getCommentType().getName()))
					.setAttribute("posX", String.valueOf(c.getDrawable().getPosition().x))
					.setAttribute("posY", String.valueOf(c.getDrawable().getPosition().y))
					.setAttribute("width", String.valueOf(c.getDrawable().getWidth()))
					// The text is the element's content: in an attribute, its line breaks would be
					// read back as spaces.
					.setText(c.getDrawable().getAttribute("text")), streamWriter);	
		}
		streamWriter.writeEndElement();
	}
	
	/**
	 * Edges are gathered by walking each node's outgoing edges, and are identified by their
	 * endpoints' name attributes; String.valueOf turns a missing attribute into the text "null".
	 */
	private void createEdges(StAXStreamOutputter streamOutputter,
			XMLStreamWriter streamWriter, Model model) throws XMLStreamException {
		streamWriter.writeStartElement(EDGES);
		for(GraphNode n : model.getGraphInterface().getGraph().getNodes()) {
			for(GraphEdge edge : n.getOutgoingEdges()) {
				streamOutputter.output(new Element(EDGE)
						.setAttribute("from", String.valueOf(edge.getFrom().getAttribute("name")))
						.setAttribute("to", String.valueOf(edge.getTo().getAttribute("name")))
						.setAttribute("name", String.valueOf(edge.getAttribute("name"))), streamWriter);
			}
		}
		streamWriter.writeEndElement();
	}

	/**
	 * The XML of each parameter comes from DefinedParameter.toXML; this method only adds the
	 * parameters wrapper around it.
	 */
	private void createDefinedParameters(
			StAXStreamOutputter streamOutputter, XMLStreamWriter streamWriter,
			Model model) throws XMLStreamException {
		streamWriter.writeStartElement(PARAMETERS);
		for(DefinedParameter p : model.getDefinedParameters()) {
			streamOutputter.output(p.toXML(), streamWriter);
		}
		streamWriter.writeEndElement();
	}
	
	
	/**
	 * Stores each indicator as the column index that Data.indexOf gives for it, not as its name,
	 * with one element per indicator in list order.
	 */
	public void buildElementWithList(StAXStreamOutputter streamOutputter, XMLStreamWriter streamWriter, ArrayList<GraphIndicator> indicators, Data d, String name) throws XMLStreamException{
		for(GraphIndicator i : indicators) {
			int index = d.indexOf(i);
			streamOutputter.output(new Element(name).addContent(String.valueOf(index)), streamWriter);
		}
	}

	/**
	 * Writes the model's name and type, then one node per graph node, then its edges, comments and
	 * defined parameters, all inside one model element.
	 */
	private void createModel(StAXStreamOutputter streamOutputter, XMLStreamWriter streamWriter,
			Model model) throws XMLStreamException {
		streamWriter.writeStartElement(MODEL);
		streamOutputter.output(new Element(NAME).addContent(model.getName()), streamWriter);	
		streamOutputter.output(new Element("type").addContent(model.getType()), streamWriter);
		// The indicators of every node are written as indices into this project data rather than
		// by name.
		Data data = model.getProject().getData();	
		for(GraphNode n : model.getGraphInterface().getGraph().getNodes()) {
			streamWriter.writeStartElement(NODE);
			// The node position is copied from the drawable's attributes as stored, without
			// conversion.
			streamWriter.writeAttribute("positionX", n.getDrawable().getAttribute("xPosition") );
			streamWriter.writeAttribute("positionY", n.getDrawable().getAttribute("yPosition") );
			
			streamOutputter.output(new Element(NAME).addContent(n.getName()), streamWriter);
			streamOutputter.output(new Element("measurementModel").addContent(n.getOuterModel().toString()), streamWriter);
			streamOutputter.output(new Element("weightingScheme").addContent(n.getWeightingScheme().toString()), streamWriter);
			streamOutputter.output(new Element("reliability").addContent(String.valueOf(n.getReliability())), streamWriter);
			// With no dominant indicator the element is still written, but empty: index 3 gives
			// "3", and none gives "".
			String domIndicator = null;
			if(n.hasDominantIndicator()) {
				int index = data.indexOf(n.getDominantIndicator());
				domIndicator = String.valueOf(index);
			}
			streamOutputter.output(new Element("dominantIndicator").addContent(n.hasDominantIndicator() ? domIndicator : ""), streamWriter);
			streamOutputter.output(new Element("viewIndicators").addContent(n.getDrawable().getAttribute("viewIndicators")), streamWriter);
			streamWriter.writeStartElement(INDICATORS);
			// The indicator group position is cast to int, which drops the fraction, so 12.9 is
			// written as "12".
			streamWriter.writeAttribute("positionX", String.valueOf((int)n.getDrawable().getIndicatorGroup().getPosition().getX()));
			streamWriter.writeAttribute("positionY", String.valueOf((int)n.getDrawable().getIndicatorGroup().getPosition().getY()));
			
			buildElementWithList(streamOutputter, streamWriter, n.getIndicators(), data, INDICATOR);
			
			streamWriter.writeEndElement();
			streamWriter.writeEndElement();
		}
		createEdges(streamOutputter, streamWriter, model);
		createComments(streamOutputter, streamWriter, model);
		createDefinedParameters(streamOutputter, streamWriter, model);
		streamWriter.writeEndElement();
	}

	private void createModels(StAXStreamOutputter streamOutputter,
			XMLStreamWriter streamWriter, Project project) throws XMLStreamException {
		streamWriter.writeStartElement(MODELS);
		for(Model m : project.getModels()) {
			createModel(streamOutputter, streamWriter, m);
		}
		streamWriter.writeEndElement();
	}

	/**
	 * An empty missingvalues element is still written when the project has no data.
	 */
	private void createMissingValues(StAXStreamOutputter streamOutputter, XMLStreamWriter streamWriter, Project project) throws XMLStreamException{
		Data data = project.getData();
		streamWriter.writeStartElement(MISSING_VALUES);
		
		if(data != null){
			for(MissingValue mv : data.getMissingValues()) {
				streamWriter.writeStartElement(MISSING_VALUE);
				streamWriter.writeAttribute("value", mv.getValue());
				// length gives the mask size ahead of the entries; for example, a three-entry mask
				// gives length "3" followed by three m elements in order.
				streamWriter.writeAttribute("length", String.valueOf(mv.getMask().length));
				for(int i=0; i<mv.getMask().length; i++) {
					streamOutputter.output(new Element(MASK).addContent(String.valueOf(mv.getMask()[i])), streamWriter);
				}
				
				streamWriter.writeEndElement();
			}
		}
		streamWriter.writeEndElement();
	}

	private void createSubgroups(StAXStreamOutputter streamOutputter, XMLStreamWriter streamWriter, Project project) throws XMLStreamException {
		Data data = project.getData();
		streamWriter.writeStartElement(SUBGROUPS);
		
		if(data != null){
			// hasSubgroups is set only when data exists; each subgroup then writes its name, from,
			// to and type name as attributes.
			streamWriter.writeAttribute(HAS_SUBGROUPS, String.valueOf(data.hasSubgroups()));
			for(Data.Subgroup sg : data.getSubgroups()) {
				streamWriter.writeStartElement(SUBGROUP);
				streamWriter.writeAttribute("name", sg.getName());
				streamWriter.writeAttribute("from", sg.getFrom());
				streamWriter.writeAttribute("to", sg.getTo());
				streamWriter.writeAttribute("type", sg.getType().name());
				streamWriter.writeEndElement();
			}
		}
		streamWriter.writeEndElement();
	}

	/**
	 * Writes the inner data element that exportProject compresses; with no project data it is an
	 * empty element.
	 */
	private void createData(StAXStreamOutputter streamOutputter, XMLStreamWriter streamWriter, Project project, String path) throws XMLStreamException, IOException {
		Data oldData = project.getData();
		streamWriter.writeStartElement(DATA);
		if(oldData != null){
			Data data = project.getData().clone();
			streamWriter.writeAttribute(FILENAME,  data.getFilename());
			
			String[][] rawData = data.getRawData();
			// The row count goes under the "heigth" spelling, and the column count under width.
			streamWriter.writeAttribute(HEIGTH, String.valueOf(data.numRows()));
			streamWriter.writeAttribute(WIDTH, String.valueOf(data.numCols()));
			streamWriter.writeAttribute(DATA_TYPE, data.getDataType().getName());
			streamWriter.writeAttribute(NUM_OBSERVATIONS, String.valueOf(data.getNumObservations()));
			// The grouping indicator becomes its column index, or an empty attribute when there is
			// none.
			String groupingIndicator = "";
			if (data.getGroupingIndicator()!=null){
				groupingIndicator = String.valueOf(data.indexOf(data.getGroupingIndicator()));
			}
			
			
			streamWriter.writeAttribute(GROUPING_INDICATOR, groupingIndicator);
			// The matrix write is timed and the time logged at error level; the row and column
			// counts also go to standard error.
			long timepoint = System.currentTimeMillis();
			streamWriter.writeStartElement(MATRIX);
			System.err.printf("Rows = %d, Cols = %d\n", data.numRows(), data.numCols());
			int rows = data.numRows();
			// Cells are written row by row from rawData[row][col], so rawData must hold at least
			// numRows rows of numCols entries each.
			for(int row = 0; row < rows; ++row) {
				streamWriter.writeStartElement(ROW);
				int cols = data.numCols();
				for(int col = 0; col < cols; ++col) {
					streamOutputter.output(new Element(CELL).addContent(rawData[row][col]), streamWriter);
				}
				streamWriter.writeEndElement();
			}

			streamWriter.writeEndElement();
			log.error("Write data needs " + (System.currentTimeMillis() - timepoint) + " ms");
			
			// Variable names follow the order of data.getIndicators and reuse the cell element
			// name, one per indicator.
			streamWriter.writeStartElement(VARNAMES);
			ArrayList<GraphIndicator> indicators = data.getIndicators();
			String[] varnames = new String[indicators.size()];
			
			for(int n=0; n<varnames.length; n++) {
				varnames[n] = indicators.get(n).getName();
			}
			
			for(String name : varnames) {
				streamOutputter.output(new Element(CELL).addContent(name), streamWriter);
			}
			streamWriter.writeEndElement();
		}
		
		streamWriter.writeEndElement();
	}

}
