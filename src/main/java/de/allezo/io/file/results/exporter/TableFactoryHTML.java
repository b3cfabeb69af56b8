package de.allezo.io.file.results.exporter;

import de.allezo.model.calculator.AdvMatrix;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.InputMismatchException;

import org.jdom2.Element;

/**
 * Factory class for quickly rebuilding HTML table from a data matrix and header rows/cols.
 *
 */
public class TableFactoryHTML extends TableFactory {
	
	/* *********************** */
	/* ******************* */
	/* ** Member fields **/
	
	private final String alignment;
	private final Filler filler;
	
	/**
	 * Mask for the values in the table
	 * true: value exists and should be written
	 * false: value does not exist - fill cell
	 */
	private final boolean[][] mask;
	private final DecimalFormat df;
	
	private final ArrayList<String> rows,
									colsFirstRow,
									colsSecondRow;
	private final int[] firstRowStartCol;
	
	/* *********************** */
	/* ************* */
	/* ** Functions **/
	
	/** Simple Constructor <br>
	 * Creates a simple table with one col header row.
	 * @param data
	 * @param precision
	 * @param mask
	 * @param filler
	 * @param rows
	 * @param alignedLeft
	 * @param cols
	 */
	public TableFactoryHTML(AdvMatrix data, Precision precision, boolean[][] mask, Filler filler, ArrayList<String> rows, boolean alignedLeft, ArrayList<String> cols) {
		// Null firstRowStartCol and colsSecondRow select the single header row layout in mkTable.
		this(data, precision, mask, filler, rows, alignedLeft, cols, null, null);
	}

	/** Constructor <br>
	 * Creates a more complex table that can handle up to two col header rows, the first one using spans.
	 * @param data
	 * @param precision
	 * @param mask
	 * @param filler
	 * @param rows
	 * @param alignedLeft
	 * @param colsFirstRow
	 * @param firstRowStartCol
	 * @param colsSecondRow
	 */
	public TableFactoryHTML(AdvMatrix data, Precision precision, boolean[][] mask, Filler filler, ArrayList<String> rows, boolean alignedLeft, ArrayList<String> colsFirstRow, int[] firstRowStartCol, ArrayList<String> colsSecondRow) {
		super(data);
		this.alignment		 = (alignedLeft) ? "left" : "right";
		this.filler			 = filler;
		this.mask  			 = mask;
		// Format is fixed when the factory is built; a settings change afterwards does not reach
		// this table, though it does change the shared format object.
		this.df 	    	 = precision.getDecimalFormat();
		
		this.rows 			 = rows; 
		this.colsFirstRow 	 = colsFirstRow;
		this.colsSecondRow   = colsSecondRow;
		this.firstRowStartCol= firstRowStartCol;
	}
	
	
	/**
	 * The color information for the cell at row r and column c.
	 * Currently always returns null.
	 * @param r - row nr
	 * @param c - col nr
	 * @return String color - can be null
	 */
	public String getColor(int r, int c) {
		return null; 
	}

	/**
	 * The value information for the cell at row r and column c.
	 * @param r - row nr
	 * @param c - col nr
	 * @return String value - Never null
	 */
	public String getValue(int r, int c) {
		// Never null because DecimalFormat.format always returns a string.
		return this.df.format(this.matrix.get(r, c));
	}
	
	/** Package the predefined content into XML mask for HTML page which will be converted/viewable as table with given headers.
	 * @return Element - XML element that can be added to main XML page.
	 */
	public Element mkTable () {
		if (this.mask != null) {
			// Mask must match the matrix exactly; the width is read from the first mask row, so an
			// empty mask throws ArrayIndexOutOfBoundsException instead.
			if ((this.matrix.numCols() != this.mask[0].length) || (this.matrix.numRows() != this.mask.length)) throw new InputMismatchException();
		} 
		if (this.rows != null){
			if (this.rows.size() != this.matrix.numRows()) throw new InputMismatchException();
		}
		// The second header row and start columns must be given together or both left out.
		if (((this.colsSecondRow == null) && (this.firstRowStartCol != null)) || ((this.colsSecondRow != null) && (this.firstRowStartCol == null))) throw new InputMismatchException();
		
		Element tableElement = new Element("table").setAttribute("border","1");
		Element trElement;
		
		if(this.colsSecondRow == null) {
			// Simple column header row - without spans
			trElement = new Element("tr");
			for (int i = 0; i < this.colsFirstRow.size(); i++) {
				trElement.addContent(new Element("th").addContent(this.colsFirstRow.get(i)));
			}
			tableElement.addContent(trElement);
		}
		else {
			// Column header with rows AND spans
			// First row with spans and rowspan info
			trElement = new Element("tr");
			// First header cell spans both header rows, sitting above the row label column.
			trElement.addContent(new Element("th").setAttribute("class","left").setAttribute("rowspan","2").addContent(this.colsFirstRow.get(0)));
			int width;
			Element thElement;
			for (int i = 1; i < this.firstRowStartCol.length; i++) {
				// Start columns count the label column as 0, so the last group runs to numCols +
				// 1; e.g. starts {0,1,4} with 6 data columns give widths 3 and 3.
				width = ((i < this.firstRowStartCol.length-1) ? this.firstRowStartCol[i+1] : this.matrix.numCols() + 1) - this.firstRowStartCol[i];
				thElement = new Element("th");
				// A colspan attribute is written only when the span is wider than one column.
				if (width > 1) 	thElement.setAttribute("colspan",String.valueOf(width));
				thElement.addContent(this.colsFirstRow.get(i));
				trElement.addContent(thElement);
			}
			tableElement.addContent(trElement);
					
			// Second row
			trElement = new Element("tr");
			// Second row needs exactly numCols labels; it adds no cell above the row labels
			// because the first row's rowspan already covers it.
			for (int i = 0; i < this.matrix.numCols(); i++) {
				trElement.addContent(new Element("th").addContent(this.colsSecondRow.get(i)));
			}
			tableElement.addContent(trElement);

		}
		
		for (int i = 0; i < this.matrix.numRows(); i++) {
			trElement = new Element("tr");
			if (this.rows != null) {
				trElement.addContent(new Element("th").addContent(this.rows.get(i)).setAttribute("class",this.alignment));
			}
			else {
				// Without row labels, rows are numbered starting at 1.
				trElement.addContent(new Element("th").addContent(String.valueOf(i+1)).setAttribute("class",this.alignment));
			}
			
			for (int j = 0; j < this.matrix.numCols(); j++){
				Element tdElement = new Element("td");
				String value;
				// Masked-out cells get the filler text and no color, and their value is never
				// formatted.
				if ((this.mask != null) && (!this.mask[i][j])) {
					value = this.filler.getFillString();
				} 
				else {
					value = this.getValue(i, j);
					String color = this.getColor(i, j);
					if (color != null)  tdElement.setAttribute("style", "color: " + color + ";");
				}
				trElement.addContent(tdElement.setText(value));	
			}
			tableElement.addContent(trElement);
		}
		
		return tableElement;
	}
}
