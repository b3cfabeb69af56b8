package de.allezo.io.file.results.exporter;

/**
 * Stores all style and formatting information of one single table cell used by report file tables.
 * Contains numerous public inner enums to define domain values of attributes.
 *
 */
public class TableCellStyle
{
	/**
	 * Defines the alignment of cells and cell content
	 */
	public enum Alignment
	{ RIGHT, CENTER, LEFT }
	
	/**
	 * Defines the font color
	 */
	public enum Color
	{ BLACK, RED, ORANGE, GREEN, GRAY }
	
	/**
	 * Defines tags to access TableCellStyle attributes
	 */
	public static final String
		ATTRIBUTE_ALIGNMENT = "alignment",
		ATTRIBUTE_COLOR = "color",
		ATTRIBUTE_PRECISION = "precision",
		ATTRIBUTE_HEADER_ROW = "headerrow",
		ATTRIBUTE_FIRST_HEADER_ROW = "firstheaderrow",
		ATTRIBUTE_LAST_HEADER_ROW = "lastheaderrow",
		ATTRIBUTE_LAST_ROW = "lastrow",
		ATTRIBUTE_HEADER_COL = "headercol";
	
	private Alignment alignment;
	private Color color;
	private int precision;
	
	private boolean headerrow;
	private boolean firstheaderrow;
	private boolean lastheaderrow;
	private boolean lastrow;
	private boolean headercol;
	
	/**
	 * Defaults: right-aligned, black, zero precision, no header or last-row flags.
	 */
	public TableCellStyle() {
		alignment = Alignment.RIGHT;
		color = Color.BLACK;
		precision = 0;
		
		headerrow = false;
		firstheaderrow = false;
		lastheaderrow = false;
		lastrow = false;
		headercol = false;
	}
	
	/**
	 * Retrieve the value of the asked attribute for the current TableCellStyle object.
	 * @param String attribute, one of the string contants defined as ATTRIBUTE_... (e.g. "ATTRIBUTE_ALIGNMENT")
	 */
	public Object getAttribute(String attribute) {
		switch (attribute) {
			case ATTRIBUTE_ALIGNMENT: return this.alignment;
			case ATTRIBUTE_COLOR: return this.color;
			case ATTRIBUTE_PRECISION: return this.precision;
			case ATTRIBUTE_HEADER_ROW: return this.headerrow;
			case ATTRIBUTE_FIRST_HEADER_ROW: return this.firstheaderrow;
			case ATTRIBUTE_LAST_HEADER_ROW: return this.lastheaderrow;
			case ATTRIBUTE_LAST_ROW: return this.lastrow;
			case ATTRIBUTE_HEADER_COL: return this.headercol;
			default: throw new IllegalArgumentException("TableCellStyle: Trying to get invalid attribute of TableCellStyle (" + attribute + ")");
		}
	}
	
	/**
	 * Set the value of the asked attribute to the given one for the current TableCellStyle object.
	 * @param String attribute, one of the string contants defined as ATTRIBUTE_... (e.g. "ATTRIBUTE_ALIGNMENT")
	 * @param Object value, typecasts are done in selfcontained switch-case statement regarding field to be set (e.g. no checks that align is double!)
	 */
	public void setAttribute(String attribute, Object value) {
		switch (attribute) {
			// Each cast must match the field type; a wrong type throws ClassCastException and null
			// for a primitive field throws NullPointerException.
			case ATTRIBUTE_ALIGNMENT: this.alignment = (Alignment)value; break;
			case ATTRIBUTE_COLOR: this.color = (Color)value; break;
			case ATTRIBUTE_PRECISION: this.precision = (Integer)value; break;
			case ATTRIBUTE_HEADER_ROW: this.headerrow = (Boolean)value; break;
			case ATTRIBUTE_FIRST_HEADER_ROW: this.firstheaderrow = (Boolean)value; break;
			case ATTRIBUTE_LAST_HEADER_ROW: this.lastheaderrow = (Boolean)value; break;
			case ATTRIBUTE_LAST_ROW: this.lastrow = (Boolean)value; break;
			case ATTRIBUTE_HEADER_COL: this.headercol = (Boolean)value; break;
			default: throw new IllegalArgumentException("TableCellStyle: Trying to set invalid attribute of TableCellStyle (" + attribute + ")");
		}
	}
	
	@Override
	public boolean equals(Object obj) {
		// Equality rests entirely on hashCode, so two styles count as equal only while the packed
		// bit layout stays unique for every field.
		if (    obj != null
			&& this.getClass().equals(obj.getClass())
			&& (this.hashCode() == ((TableCellStyle)obj).hashCode()) )
		{
			return true;
		}
		else {
			return false;
		}
	}
	
	@Override
	public int hashCode() {
		int hash = this.alignment.ordinal();
		// Bits reserved per enum are ceil(log2(count)): 3 alignments take 2 bits, 5 colors take 3
		// bits, so color starts at bit 2.
		int shift = (int)Math.ceil((Math.log(Alignment.values().length))/Math.log(2)); 
		hash |= this.color.ordinal() << shift;
		shift += (int)Math.ceil((Math.log(Color.values().length))/Math.log(2));
		// Precision starts at bit 5 and gets ceil(log2(12)) = 4 bits, so only 0 to 15 stays apart
		// from the flags; larger values overlap them and break equals.
		hash |= this.precision << shift;
		shift += (int)Math.ceil((Math.log(12))/Math.log(2));
		// The five flags land on bits 9 to 13, giving 14 bits in total.
		hash |= ((this.headerrow == true) ? 1 : 0) << shift;
		shift ++;
		hash |= ((this.firstheaderrow == true) ? 1 : 0) << shift;
		shift ++;
		hash |= ((this.lastheaderrow == true) ? 1 : 0) << shift;
		shift ++;
		hash |= ((this.lastrow == true) ? 1 : 0) << shift;
		shift ++;
		hash |= ((this.headercol == true) ? 1 : 0) << shift;

		// 32 bits is the maximum to decompose, else overflow!
		if (shift >= 32) {
			try {
				throw new Exception();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return hash;
	}
}
