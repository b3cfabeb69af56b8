package de.allezo.io.file.results.exporter;

/**
 * A TableCell represents one table cell of a data table that can be exported to Excel file or HTML file.
 * TableCellStyle stores everything that is format/style dependent (e.g. color, alignment, precision)
 *
 */
public abstract class TableCell
{
	/**
	 * Keys to access the cell attributes and names of the cell types.
	 */
	public static final String
		ATTRIBUTE_ROWSPAN = "rowspan",
		ATTRIBUTE_COLSPAN = "colspan",
		TYPE_NUMERIC = "numeric",
		TYPE_STRING = "string";
	/**
	 * Data type of the cell (TYPE_NUMERIC or TYPE_STRING).
	 */
	private final String type;
	/**
	 * The content/value of the cell, e.g. an Integer, a Double or a String.
	 */
	protected Object value;
	/**
	 * Every cell gets its own style object, so changing one cell's style never affects another.
	 */
	private final TableCellStyle style;
	
	/**
	 * Defines how many rows this cell spans over when written in Excel or HTML. Defaults to 1 (no merging).
	 */
	private int rowspan = 1;
	/**
	 * Defines how many columns this cell spans over when written in Excel or HTML. Defaults to 1 (no merging).
	 */
	private int colspan = 1;
	
	/**
	 * Type is fixed at construction; subclasses pass TYPE_NUMERIC or TYPE_STRING and then override
	 * the default style.
	 */
	public TableCell(String type, Object value) {
		this.type  = type;
		this.value = value;
		this.style = new TableCellStyle();
	}
	
	public String getType() { return type; }
	
	/**
	 * Get the value of this cell.
	 * @return value
	 */
	public Object getValue() {
		return this.value;
	}
	
	/**
	 * Retrieves the Style of this cell. All alignment, color and further formatting data is stored in here.
	 * @return Style
	 */
	public TableCellStyle getStyle() {
		return this.style;
	}
	
	/**
	 * Rowspan and Colspan allow to merge multiple cells across columns and rows.
	 * This cell will be expanded when written in Excel or HTML to span across rowCount rows and colCount columns.
	 * Hidden cells coming afterwards - behind rowCount x colCount - have to be skipped and handled by loops.
	 * @param attribute: one of the attributes defined in this class (ATTRIBUTE_ROWSPAN, ATTRIBUTE_COLSPAN)
	 */
	public Object getAttribute(String attribute) {
		// Both spans are returned boxed as Integer; any other key throws rather than returning
		// null.
		switch (attribute) {
			case ATTRIBUTE_ROWSPAN: return this.rowspan;
			case ATTRIBUTE_COLSPAN: return this.colspan;
			default: throw new IllegalArgumentException("TableCell: Trying to get invalid attribute of TableCell (" + attribute + ")");
		}
	}
	
	/**
	 * Rowspan and Colspan allow to merge multiple cells across columns and rows.
	 * This cell will be expanded when written in Excel or HTML to span across rowCount rows and colCount columns.
	 * Hidden cells coming afterwards - behind rowCount x colCount - have to be skipped and handled by loops.
	 * @param attribute: one of the attributes defined in this class (ATTRIBUTE_ROWSPAN, ATTRIBUTE_COLSPAN)
	 * @param value: new value of the attribute
	 */
	public void setAttribute(String attribute, Object value) {
		switch (attribute) {
			// Value must be an Integer; another type throws ClassCastException and null throws
			// NullPointerException on unboxing.
			case ATTRIBUTE_ROWSPAN: this.rowspan = (Integer)value; break;
			case ATTRIBUTE_COLSPAN: this.colspan = (Integer)value; break;
			default: throw new IllegalArgumentException("TableCell: Trying to set invalid attribute of TableCell (" + attribute + ")");
		}
	}
}
