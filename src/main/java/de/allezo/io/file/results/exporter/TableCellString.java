package de.allezo.io.file.results.exporter;

/**
 * Includes value and information about formatting about a single table cell.
 * TYPE_STRING values are aligned left by default.
 *
 */
public class TableCellString extends TableCell
{
	public TableCellString(String value) {
		super(TYPE_STRING, value);
		// String cells switch the style default from right to left alignment.
		getStyle().setAttribute(TableCellStyle.ATTRIBUTE_ALIGNMENT, TableCellStyle.Alignment.LEFT);
	}
}
