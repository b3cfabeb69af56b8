package de.allezo.io.file.results.exporter;

/**
 * Table cell holding a numeric value (Integer or Double), aligned right by default.
 *
 */
public class TableCellNumeric extends TableCell {
	public TableCellNumeric(Integer value) {
		super(TYPE_NUMERIC, value);
		// Overrides the style default explicitly, so numeric cells stay right-aligned even if the
		// style default changes.
		this.getStyle().setAttribute(TableCellStyle.ATTRIBUTE_ALIGNMENT, TableCellStyle.Alignment.RIGHT);
	}
	
	public TableCellNumeric(Double value) {
		super(TYPE_NUMERIC, value);
		this.getStyle().setAttribute(TableCellStyle.ATTRIBUTE_ALIGNMENT, TableCellStyle.Alignment.RIGHT);
	}
}
