package de.allezo.io.file.project.importer;

import de.allezo.core.Session;
import de.allezo.core.Version;
import de.allezo.gui.draw.DrawableComment;
import de.allezo.gui.draw.DrawableGraph;
import de.allezo.gui.draw.DrawableGraphEdge;
import de.allezo.gui.draw.DrawableGraphEdgeBothSides;
import de.allezo.gui.draw.DrawableGraphNode;
import de.allezo.gui.draw.DrawableIndicator;
import de.allezo.gui.draw.DrawableIndicatorArrow;
import de.allezo.io.file.project.ProjectAttributes;
import de.allezo.model.CCFAModel;
import de.allezo.model.Data;
import de.allezo.model.DefinedParameter;
import de.allezo.model.MissingValue;
import de.allezo.model.Model;
import de.allezo.model.Project;
import de.allezo.model.TypeOfConstruct;
import de.allezo.model.WeightingScheme;
import de.allezo.model.calculator.CalculatorSettings;
import de.allezo.model.calculator.CalculatorType;
import de.allezo.model.graph.Graph;
import de.allezo.model.graph.GraphComment;
import de.allezo.model.graph.GraphIndicator;

import java.awt.Point;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.bind.DatatypeConverter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLResolver;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.log4j.Logger;
import org.jdom2.DataConversionException;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.w3c.dom.svg.SVGDocument;

public class ProjectImporterPLSP extends ProjectImporter implements ProjectAttributes {

	private static final Logger log = Logger.getLogger(ProjectImporterPLSP.class);

	@Override
	public Project importProject(File file) throws IOException {
		SAXBuilder saxBuilder = new SAXBuilder();
		// External entities and external DTDs are switched off, so a project file cannot make the
		// parser read other files or network resources while building the document.
		saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		saxBuilder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Version version = null;
		try {
			Document document = saxBuilder.build(file);
			Element projectElement = document.getRootElement();

			// Get project name (mandatory element)
			String name = projectElement.getChild("name").getText();

			// get project version, if version element is not found, we assume its version 1.0.2
			Element versionElement = projectElement.getChild("version");
			if (versionElement == null) {
				version = new Version(1, 0, 2);
			} else {
				version = new Version(versionElement.getText());
			}

			// get the data section (mandatory) and read it
			Element dataElement = projectElement.getChild("data");
			Data d = null;
			if (version.isOlderThan(new Version(2, 0, 0))) {
				d = readData(dataElement);
			} else {
				// data is compressed and we have to uncompress it using a
				// XMLStreamReader
				String compressed = dataElement.getText();
				// From version 2.0.0 the data element holds Base64 text of a zip archive; only the
				// entry named "data" is parsed, and any other entries are skipped unread.
				InputStream byteInputStream = new ByteArrayInputStream(DatatypeConverter.parseBase64Binary(compressed));
				ZipInputStream zin = new ZipInputStream(byteInputStream);
				ZipEntry ze = null;
				while ((ze = zin.getNextEntry()) != null) {
					if (ze.getName().equals("data")) {
						// The zip stream is handed to the reader directly, so the reader consumes
						// only the current entry; closing the reader does not close the zip
						// stream, which is closed after the loop.
						XMLStreamReader streamReader = createInputFactory().createXMLStreamReader(zin, "UTF-8");
						d = readCompressedData(streamReader, version);
						streamReader.close();
					}
					zin.closeEntry();
				}
				zin.close();
			}
			// if data was found, read its missing values
			if (d != null) {
				// Missing values are read from the top-level element for every version, but the
				// compressed format may already have added its own while reading data; these are
				// added to them.
				for (MissingValue mv : readMissingValues(projectElement.getChild("missingvalues"))) {
					d.addMissingValue(mv);
				}
			}

			// read Calculator Settings
			CalculatorSettings[] settings = new CalculatorSettings[CalculatorType.values().length];
			Element c = projectElement.getChild("CalculatorSettings");
			for (CalculatorType type : CalculatorType.values()) {
				Element settingsElement = c.getChild(type.name());
				String[] attributes = type.getAttributes();
				String[] values = new String[attributes.length];
				for (int i = 0; i < attributes.length; i++) {
					String v;
					try {
						v = settingsElement.getChild(attributes[i]).getValue();
					} catch (NullPointerException e) {
						log.error("Minor: Settings for " + attributes[i] + " were not found. Using default value instead.");
						v = CalculatorSettings.getDefaultSettings().getSetting(attributes[i]);
					}
					values[i] = v;
				}
				// The array is indexed by ordinal, so its order always matches
				// CalculatorType.values().
				settings[type.ordinal()] = type.generateSettings(values);
			}

			Project project = new Project(name, file.getParentFile(), settings, d);

			// Files newer than 1.0.2 hold a "models" list; version 1.0.2 and older store a single
			// model directly under the project element.
			if (version.isNewerThan(new Version(1, 0, 2))) {
				Element modelsElement = projectElement.getChild("models");
				for (Element modelElement : modelsElement.getChildren("model")) {
					Model m = importModel(modelElement, project, version);
					project.addModel(m);
				}
			} else {
				Model m = importModel(projectElement, project, version);
				project.addModel(m);
			}
			// The freshly loaded project is marked as saved, so it does not count as having
			// unsaved changes.
			project.setSaved();

			return project;
		} catch (JDOMException e) {
			throw new IOException(e.getMessage());
		} catch (NumberFormatException e) {
			throw new IOException("Failed to cast numbers");
		} catch (Exception e) {
			// when the version number is newer than our own session,
			// the project file might use new features or tags we can't read or
			// translate without any errors. In this case we can only throw an
			// exception
			if (version != null) {
				if (version.isNewerThan(Session.PROGRAM_VERSION)) {
					throw new IOException("Version too old");
				}
			}
			e.printStackTrace();
			throw new IOException(e.getMessage());
		}
	}

	private static XMLInputFactory createInputFactory() {
		XMLInputFactory inputFactory = XMLInputFactory.newFactory();
		// The StAX factory gets the same protection as the SAX builder; the resolver below answers
		// any entity request with an empty stream instead of loading it.
		inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		inputFactory.setXMLResolver(new XMLResolver() {
			@Override
			public Object resolveEntity(String publicID, String systemID, String baseURI, String namespace) {
				return new ByteArrayInputStream(new byte[0]);
			}
		});
		return inputFactory;
	}

	private Model importModel(Element modelElement, Project project, Version version) throws DataConversionException {
		Graph graph = new Graph();
		DrawableGraph drawableGraph = new DrawableGraph();
		Data d = project.getData();

		SVGDocument svgDoc = drawableGraph.getDocument();
		String name;
		if (version.isNewerThan(new Version(1, 0, 2))) {
			name = modelElement.getChild("name").getText();
		} else {
			name = "Model 1";
		}

		// get type of model, if present
		String typeOfModel = "normal";
		Element typeOfModelElement = modelElement.getChild("type");
		if (typeOfModelElement != null) {
			typeOfModel = typeOfModelElement.getText();
		}

		// start reading from model file
		// comments
		Element commentsElement = modelElement.getChild("comments");
		if (commentsElement != null) {
			List<Element> comments = commentsElement.getChildren("comment");
			ArrayList<GraphComment> commentList = new ArrayList<GraphComment>();
			for (Element c : comments) {
				int posX = Integer.parseInt(c.getAttributeValue("posX"));
				int posY = Integer.parseInt(c.getAttributeValue("posY"));
				// Older files hold the text in an attribute, newer ones as the content.
				String text = c.getAttributeValue("text", c.getText());
				DrawableComment.CommentType type = DrawableComment.CommentType.getType(c.getAttributeValue("type"));
				int width = Integer.parseInt(c.getAttributeValue("width"));

				DrawableComment dc = new DrawableComment(svgDoc, posX, posY, width, type, text.split("\n"));
				GraphComment gc = new GraphComment(dc);
				commentList.add(gc);
			}
			graph.addComments(commentList);
		}

		// nodes
		List<Element> nodes = modelElement.getChildren("node");
		boolean showLimitMessage = false;
		for (Element n : nodes) {
			int posX = Integer.parseInt(n.getAttributeValue("positionX"));
			int posY = Integer.parseInt(n.getAttributeValue("positionY"));
			String nodeName = n.getChild("name").getText();
			Double reliability = Double.valueOf(n.getChild("reliability").getText());
			String mm = n.getChild("measurementModel").getText();
			// Older measurement model names are mapped to the current construct types. Before
			// 2.0.0, "reflective" becomes latent. Otherwise, before 2.2.0, "factor" becomes latent
			// and every other value becomes emergent. A pre-2.0.0 value other than "reflective"
			// also falls into the 2.2.0 branch.
			if (version.isOlderThan(new Version(2, 0, 0)) && mm.equals("reflective")) { // upgrade from versions
																						// older than 2.0.0
				mm = TypeOfConstruct.LatentVariable.toString();
			} else if (version.isOlderThan(new Version(2, 2, 0))) { // upgrade from versions older than 2.2.0,
																	// factor becomes latent, anything else emergent
				if (mm.equals("factor")) {
					mm = TypeOfConstruct.LatentVariable.toString();
				} else {
					mm = TypeOfConstruct.EmergentVariable.toString();
				}
			}
			TypeOfConstruct measurementModel = TypeOfConstruct.getMeasurementType(mm);
			WeightingScheme weightingScheme = WeightingScheme
					.getWeightingSchemeType(n.getChild("weightingScheme").getText());
			boolean showIndicators = Boolean.parseBoolean(n.getChild("viewIndicators").getText());
			// if a dominant Indicator does not exist the attribute is empty
			String dominantIndicatorContent = n.getChild("dominantIndicator").getText();
			GraphIndicator dominantIndicator;
			// An empty text means there is no dominant indicator. Otherwise the text is a
			// zero-based index into the data's indicator list, so for example "2" selects the
			// third indicator.
			if (dominantIndicatorContent.isEmpty()) {
				dominantIndicator = null;
			} else {
				dominantIndicator = d.getIndicators().get(Integer.parseInt(dominantIndicatorContent));
			}

			// create objects
			DrawableGraphNode dgn = new DrawableGraphNode(svgDoc, posX, posY, nodeName, reliability, measurementModel,
					weightingScheme, showIndicators, dominantIndicator, typeOfModel.equals("cca"));
			ArrayList<DrawableIndicator> drawableIndicators = new ArrayList<DrawableIndicator>();
			ArrayList<GraphIndicator> indicators = new ArrayList<GraphIndicator>();
			// set position
			dgn.getIndicatorGroup().setPosition(new Point(
					n.getChild("indicators").getAttribute("positionX").getIntValue(),
					n.getChild("indicators").getAttribute("positionY").getIntValue()));
			// set Indicators
			for (Element t : n.getChild("indicators").getChildren()) {
				// Each child holds an indicator index into the project data, so the data must have
				// been read before any model is imported.
				int i = Integer.parseInt(t.getText());
				GraphIndicator indicator = d.getIndicators().get(i);
				DrawableIndicator drawableIndicator = new DrawableIndicator(svgDoc, indicator,
						dgn.getIndicatorGroup());
				DrawableIndicatorArrow drawableIndicatorArrow = new DrawableIndicatorArrow(svgDoc, drawableIndicator,
						dgn.getIndicatorGroup());
				drawableIndicator.setIndicatorArrow(drawableIndicatorArrow);
				drawableIndicators.add(drawableIndicator);
				indicators.add(indicator);
			}
			dgn.getNode().addIndicators(indicators);
			dgn.getIndicatorGroup().addDrawableIndicators(drawableIndicators);
			graph.addNode(dgn.getNode());
		}

		// edges
		for (Element t : modelElement.getChild("outgoingEdges").getChildren()) {
			String from = t.getAttributeValue("from");
			String to = t.getAttributeValue("to");
			String arrowName = t.getAttributeValue("name");
			if (arrowName == null) {
				arrowName = "";
			}
			DrawableGraphNode fromNode = graph.getNodeWithName(from).getDrawable();
			DrawableGraphNode toNode = graph.getNodeWithName(to).getDrawable();
			DrawableGraphEdge e;
			// In a "cca" model, edges are drawn with both ends connected; every other model type
			// uses a directed edge.
			switch (typeOfModel) {
			case "cca":
				e = new DrawableGraphEdgeBothSides(svgDoc, fromNode, toNode);
				break;
			default:
				e = new DrawableGraphEdge(svgDoc, fromNode, toNode);
				break;
			}
			e.getEdge().setAttribute("name", arrowName);
			fromNode.getNode().addOutgoingEdge(e.getEdge());
			toNode.getNode().addIncomingEdge(e.getEdge());
		}

		Model model;
		switch (typeOfModel) {
		case "cca":
			// The CCFA type is derived from the finished graph, so the model is built only after
			// all nodes and edges exist.
			model = new CCFAModel(CCFAModel.getCCFAType(graph), project, name, graph, drawableGraph);
			break;
		default:
			model = new Model(project, name, graph, drawableGraph);
			break;
		}
		// Parameters
		// older project files may have no parameters element
		if (modelElement.getChild("parameters") == null) {
			return model;
		}
		ArrayList<DefinedParameter> parameter = new ArrayList<DefinedParameter>();
		for (Element p : modelElement.getChild("parameters").getChildren()) {
			// The list built so far is passed in, so a parameter can refer to parameters defined
			// before it in the file.
			parameter.add(DefinedParameter.fromXML(p, graph, parameter));
		}
		model.setDefinedParameters(parameter);

		return model;
	}

	/**
	 * This method returns the MissingValues to the given data
	 * 
	 * @param missingValuesElement The Element, that contains the missing values.
	 *                             The element can be null - in this case, just an
	 *                             empty ArrayList is returned.
	 * @return the missing values read from the element
	 */
	private ArrayList<MissingValue> readMissingValues(Element missingValuesElement) {
		ArrayList<MissingValue> missingValues = new ArrayList<MissingValue>();
		if (missingValuesElement == null) {
			return missingValues;
		}
		List<Element> values = missingValuesElement.getChildren("mv");
		for (Element mv : values) {
			String val = mv.getAttributeValue("value");
			// The mask array is sized by the "length" attribute, and unlisted positions stay
			// false. More "m" children than length throws ArrayIndexOutOfBoundsException.
			int maskLength = Integer.parseInt(mv.getAttributeValue("length"));
			boolean[] mvMask = new boolean[maskLength];
			Arrays.fill(mvMask, false);
			int i = 0;
			for (Element mask : mv.getChildren("m")) {
				mvMask[i] = Boolean.parseBoolean(mask.getValue());
				i++;
			}
			missingValues.add(new MissingValue(val, mvMask));
		}

		return missingValues;
	}

	/**
	 * this method returns the uncompressed input data matrix of older project
	 * files
	 * 
	 * @param dataElement The 'data' element of the project file
	 * @return the data, or null if the element has no attributes
	 */
	private Data readData(Element dataElement) {
		Data d;
		// A data element without attributes means the project has no data, and null is returned.
		if (dataElement.hasAttributes()) {
			// File attributes
			String filename = dataElement.getAttributeValue("filename");
			// The attribute spelling "heigth" is the one used in older files and must be kept for
			// them to load.
			int height = Integer.parseInt(dataElement.getAttributeValue("heigth"));
			int width = Integer.parseInt(dataElement.getAttributeValue("width"));
			d = new Data(filename, height, width);

			ArrayList<GraphIndicator> indicators = new ArrayList<GraphIndicator>();

			Element matrixElement = dataElement.getChild("matrix");
			List<Element> rows = matrixElement.getChildren("row");
			for (int i = 0; i < height; i++) {
				Element row = rows.get(i);
				List<Element> cells = row.getChildren("cell");
				for (int j = 0; j < width; j++) {
					String value = cells.get(j).getText();
					d.setCell(i, j, value);
				}
			}
			Element varNamesElement = dataElement.getChild("varnames");
			List<Element> cells = varNamesElement.getChildren("cell");
			for (int i = 0; i < width; i++) {
				String value = cells.get(i).getText();
				indicators.add(new GraphIndicator(value));
			}

			d.setIndicators(indicators);
		} else {
			d = null;
		}
		return d;
	}

	/**
	 * this method takes in a XMLStreamReader object which represents the 'data'
	 * element of the project file. It will parse the information in the data
	 * element and return a 'data' object.
	 *
	 */
	private Data readCompressedData(XMLStreamReader r, Version version) throws XMLStreamException {
		if (r.hasNext()) {
			r.next(); // read first event (should be 'data')
		}
		r.require(XMLStreamConstants.START_ELEMENT, null, "data");

		String filename = null;
		int height = -1;
		int width = -1;
		int missingValues = -1;
		int groupingIndicator = -1;
		int subgroupsCount = -1;
		int numObservations = 0;
		Data.DataType dataType = Data.DataType.RAW;
		boolean hasSubgroups = false;

		// Determine file attributes
		for (int i = 0; i < r.getAttributeCount(); i++) {
			switch (r.getAttributeLocalName(i)) {
			case "filename":
				filename = r.getAttributeValue(i);
				break;
			case "height":
			// Both spellings are accepted, so files written with either one still load.
			case "heigth":
				height = Integer.parseInt(r.getAttributeValue(i));
				break;
			case "width":
				width = Integer.parseInt(r.getAttributeValue(i));
				break;
			case "missingvalues":
				missingValues = Integer.parseInt(r.getAttributeValue(i));
				break;
			case "dataType":
				dataType = Data.DataType.getTypeByName(r.getAttributeValue(i));
				break;
			case "numObservations":
				numObservations = Integer.parseInt(r.getAttributeValue(i));
				break;
			case "hasSubgroups":
				hasSubgroups = Boolean.parseBoolean(r.getAttributeValue(i));
				break;
			case "subgroups":
				subgroupsCount = Integer.parseInt(r.getAttributeValue(i));
				break;
			case "groupingIndicator":
				// An empty value means no grouping indicator, so groupingIndicator keeps -1.
				if (r.getAttributeValue(i).isEmpty()) {
					continue;
				}
				groupingIndicator = Integer.parseInt(r.getAttributeValue(i));
				break;
			default:
				log.debug("Ignoring unknown attribute in 'data' element with name " + r.getAttributeLocalName(i));
			}
		}

		// Check for empty data object
		r.nextTag(); // select 'matrix' as next event or skip any comments
		if (r.isEndElement()) {
			return null;
		}
		if (filename == null || height == -1 || width == -1) {
			throw new XMLStreamException("Mandatory attributes of the 'data' element were missing.");
		}
		Data data = new Data(filename, height, width);

		// parse rest of the element
		ArrayList<GraphIndicator> indicators = new ArrayList<GraphIndicator>();
		// Each case must leave the reader on the next child's start tag or on the closing data
		// tag; otherwise getLocalName or the loop condition sees the wrong event.
		while (!r.isEndElement()) {
			switch (r.getLocalName()) {
			/*
			 * <matrix> <row> <cell>xx</cell> <cell>xx2</cell> ... </row> <row> ... </row>
			 * ... </matrix> element of length <height> each row has <width> cells
			 */
			case "matrix":
				r.nextTag();
				for (int i = 0; i < height; i++) {
					r.require(XMLStreamConstants.START_ELEMENT, null, "row");
					r.nextTag();
					for (int j = 0; j < width; j++) {
						r.require(XMLStreamConstants.START_ELEMENT, null, "cell");
						String value = r.getElementText();
						data.setCell(i, j, value);
						r.require(XMLStreamConstants.END_ELEMENT, null, "cell");
						r.nextTag();
					}
					r.require(XMLStreamConstants.END_ELEMENT, null, "row");
					r.nextTag();
				}
				r.require(XMLStreamConstants.END_ELEMENT, null, "matrix");
				r.nextTag();
				break;

			/*
			 * <varnames> <cell>Name</cell> <cell>Name</cell> ... </varnames> element of
			 * length <width>
			 */
			case "varnames":
				r.nextTag();
				for (int i = 0; i < width; i++) {
					r.require(XMLStreamConstants.START_ELEMENT, null, "cell");
					String value = r.getElementText();
					indicators.add(new GraphIndicator(value));
					r.require(XMLStreamConstants.END_ELEMENT, null, "cell");
					r.nextTag();
				}
				r.require(XMLStreamConstants.END_ELEMENT, null, "varnames");
				r.nextTag();
				break;

			/*
			 * <missingvalues> <mv value="999" length="<width>"> <m>boolean</m> <m>boolean
			 * ... </mv> ... </missingvalues> element of length <missingValues>
			 */
			case "missingvalues":
				r.nextTag();
				// The mask length is the number of indicators read so far, so varnames must come
				// before missingvalues in the stream, or each mask is empty.
				importMissingValues(r, missingValues, indicators.size(), data);
				r.require(XMLStreamConstants.END_ELEMENT, null, "missingvalues");
				r.nextTag();
				break;

			/*
			 * <subgroups> <subgroup name="Subgroup" type="INTERVAL" from="0" to="1"/>
			 * </subgroups>
			 */
			case "subgroups":
				r.nextTag();
				importSubgroups(r, data, subgroupsCount);
				r.require(XMLStreamConstants.END_ELEMENT, null, "subgroups");
				r.nextTag();
				break;

			default:
				log.debug("Ignoring unknown child in 'data' element with name " + r.getName());
				// An unknown child is skipped only if it is empty or holds text alone. Nested
				// elements make the following require fail.
				r.nextTag(); // skip to next element
				r.require(XMLStreamConstants.END_ELEMENT, null, r.getName().toString()); // skip until end element of
																							// unknown object
				r.nextTag(); // select next start element

			}
		}
		r.require(XMLStreamConstants.END_ELEMENT, null, "data");
		data.setIndicators(indicators);
		// groupingIndicator is a zero-based index into the indicator list, with -1 meaning none.
		data.setGroupingIndicator(groupingIndicator != -1 ? indicators.get(groupingIndicator) : null);
		return data;
	}

	/**
	 * This method imports a set of subgroups from the given XML Stream. It adds the
	 * subgroups found in the specified number to the given {@link Data} object.
	 * 
	 * 
	 * @param r       The parser to the XML
	 * @param data    The data instance to add subgroups to
	 * @param subSize The number of subgroup elements to read
	 * @throws XMLStreamException
	 */
	private void importSubgroups(XMLStreamReader r, Data data, int subSize) throws XMLStreamException {
		// Exactly subSize subgroup elements are expected, taken from the data element's
		// "subgroups" attribute. If that attribute is missing, the count stays -1 and nothing is
		// read.
		for (int i = 0; i < subSize; i++) { // read subgroup elements
			r.require(XMLStreamConstants.START_ELEMENT, null, "subgroup");
			String from = null;
			String to = null;
			String name = null;
			Data.Subgroup.SubgroupType type = Data.Subgroup.SubgroupType.INTERVAL;
			for (int j = 0; j < r.getAttributeCount(); j++) {
				switch (r.getAttributeLocalName(j)) {
				case "name":
					name = String.valueOf(r.getAttributeValue(j));
					break;
				case "from":
					from = String.valueOf(r.getAttributeValue(j));
					break;
				case "to":
					to = String.valueOf(r.getAttributeValue(j));
					break;
				case "type":
					// valueOf throws IllegalArgumentException for a name that is not a
					// SubgroupType constant.
					type = Data.Subgroup.SubgroupType.valueOf(r.getAttributeValue(j));
					break;
				}
			}
			if (name == null || from == null || to == null) {
				throw new XMLStreamException("Mandatory attributes of the 'subgroup' element were missing.");
			}
			log.debug("Name:" + name);
			log.debug("From:" + from);
			log.debug("To:" + to);
			log.debug("Type:" + type.name());
			// Subgroup elements are expected to be empty, with the next tag being their own end
			// tag.
			r.nextTag(); // move to the end of the subgroup element
			r.require(XMLStreamConstants.END_ELEMENT, null, "subgroup");
			r.nextTag();
			data.addSubgroup(new Data.Subgroup(name, from, to, type));
		}
	}

	/**
	 * This method imports a set of missing values from the given XML Stream. It
	 * adds the missing values found in the specified number to the given
	 * {@link Data} object.
	 * 
	 * @param r             The XML Stream Reader to supply the data
	 * @param missingValues The amount of missing values XML elements to read
	 * @param indicators    The amount of indicators, e.g. the length of the boolean
	 *                      mask
	 * @param data          The Data object to add the missing values to
	 * @throws XMLStreamException
	 */
	private void importMissingValues(XMLStreamReader r, int missingValues, int indicators, Data data)
			throws XMLStreamException {
		for (int i = 0; i < missingValues; i++) {
			r.require(XMLStreamConstants.START_ELEMENT, null, "mv");
			String value = null;
			int length = -1;
			// The mask is sized by the indicator count while the loop runs to "length", so a
			// length greater than the indicator count throws ArrayIndexOutOfBoundsException.
			boolean[] missingValueMask = new boolean[indicators];

			for (int j = 0; j < r.getAttributeCount(); j++) {
				switch (r.getAttributeLocalName(j)) {
				case "value":
					value = String.valueOf(r.getAttributeValue(j));
					break;
				case "length":
					length = Integer.parseInt(r.getAttributeValue(j));
					break;
				default:
					// Unlike the data element, an mv element with any attribute other than value
					// or length rejects the whole file.
					throw new XMLStreamException("Ignoring unknown attribute in 'missingvalues' element with name "
							+ r.getAttributeLocalName(j));
				}
			}
			if (value == null || length == -1) {
				throw new XMLStreamException("Mandatory attributes of the 'missingvalue' element were missing.");
			}
			r.nextTag();
			for (int j = 0; j < length; j++) {
				r.require(XMLStreamConstants.START_ELEMENT, null, "m");
				boolean m = Boolean.parseBoolean(r.getElementText());
				missingValueMask[j] = m;
				r.require(XMLStreamConstants.END_ELEMENT, null, "m");
				r.nextTag();
			}
			r.require(XMLStreamConstants.END_ELEMENT, null, "mv");
			r.nextTag();
			data.addMissingValue(new MissingValue(value, missingValueMask));
		}
	}

}
