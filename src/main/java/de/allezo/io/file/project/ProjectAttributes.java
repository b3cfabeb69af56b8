/*
 * Names the elements and attributes of the project XML format and fixes its text encoding. The
 * exporter implements this interface so it can use the names unqualified, and changing any value
 * changes the files it writes.
 */
package de.allezo.io.file.project;

public interface ProjectAttributes {
	/**
	 * Passed to both XML stream writers of the exporter: the one for the outer document and the
	 * one for the zipped data.
	 */
	public static final String ENCODING = "UTF-8";
	
	public static final String PROJECT = "project";
	public static final String NAME = "name";
	
	public static final String FILENAME = "filename";
	
	public static final String WIDTH = "width";
	
	/**
	 * The exporter writes the data row count under this spelling; OLD_HEIGTH holds the other
	 * spelling, "height", as a separate name.
	 */
	public static final String HEIGTH = "heigth";
	public static final String OLD_HEIGTH = "height";

	/**
	 * Each missing value is written as an mv element, with its mask entries one per m element.
	 */
	public static final String MASK = "m";
	public static final String VERSION = "version";
	
	public static final String ROW = "row";
	public static final String CELL = "cell";
	public static final String MATRIX = "matrix";
	public static final String VARNAMES = "varnames";
	public static final String DATA = "data";
	
	public static final String MISSING_VALUES = "missingvalues";
	public static final String MISSING_VALUE = "mv";
	
	public static final String SUBGROUPS = "subgroups";
	public static final String SUBGROUP = "subgroup";
	
	public static final String DATA_TYPE = "dataType";
	public static final String NUM_OBSERVATIONS = "numObservations";
	public static final String HAS_SUBGROUPS = "hasSubgroups";
	public static final String GROUPING_INDICATOR = "groupingIndicator";
	
	public static final String MODELS = "models";
	public static final String MODEL = "model";

	public static final String COMMENTS = "comments";
	public static final String COMMENT = "comment";

	public static final String NODE = "node";
	public static final String INDICATORS = "indicators";
	public static final String INDICATOR = "indicator";
	
	public static final String EDGES = "outgoingEdges";
	public static final String PARAMETERS = "parameters";

	public static final String PARAMETER = "parameter";
	public static final String EDGE = "edge";

	public static final String CALCULATOR_SETTINGS = "CalculatorSettings";

	public static final String AMOUNT = "amount";

	public static final String TYPE = "type";

}
