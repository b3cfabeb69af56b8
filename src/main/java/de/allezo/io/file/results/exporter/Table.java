/*
 * Holds one exported table: a headline, an Excel title that starts equal to the headline but can
 * be replaced, header row and column counts, an optional comment and unmet-precondition message,
 * and a grid of TableCell rows. Row and column counts are read from the grid itself.
 */
package de.allezo.io.file.results.exporter;

import java.util.ArrayList;

/**
 * Plain data holder for one exported table; content is kept as passed, so later changes to the
 * outer or inner lists show through.
 * @see TableCell
 */
public class Table {
	private final String headline;
	private String excelTitle;
	private final boolean isCompact;
	private final String comment;
	private final String unmetPreconditionMessage;
	/**
	 * Counts of leading header rows and columns, stored as given and not checked against the grid.
	 */
	private final int numHeaderRows, numHeaderCols;
	private final ArrayList<ArrayList<TableCell>> content;
	
	public Table(String headline, boolean isCompact, int numHeaderRows, int numHeaderCols, ArrayList<ArrayList<TableCell>> content, String comment) {
		// Passes null as the unmet-precondition message.
		this(headline, isCompact, numHeaderRows, numHeaderCols, content, comment, null);
	}
	
	public Table(String headline, boolean isCompact, int numHeaderRows, int numHeaderCols, ArrayList<ArrayList<TableCell>> content, String comment, String unmetPreconditionMessage) {
		this.headline = headline;
		// Stays equal to the headline until setExcelTitle replaces it.
		this.excelTitle = headline;
		this.isCompact = isCompact;
		this.numHeaderRows = numHeaderRows;
		this.numHeaderCols = numHeaderCols;
		this.content = content;
		this.comment = comment;
		this.unmetPreconditionMessage = unmetPreconditionMessage;
	}
	
	public String getHeadline() { return this.headline; }
	public void setExcelTitle(String excelTitle) { this.excelTitle = excelTitle; }
	public String getExcelTitle() { return this.excelTitle; }
	public boolean isCompact() { return this.isCompact; }
	public String getComment() { return this.comment; }
	public String getUnmetPreconditionMessage() { return this.unmetPreconditionMessage; }
	public int getNumHeaderRows() { return this.numHeaderRows; }
	public int getNumHeaderCols() { return this.numHeaderCols; }
	public int getNumRows() { return this.content.size(); }
	/**
	 * Uses only the size of row 0, so rows of 3 and 5 cells give 3.
	 */
	public int getNumCols() { return (this.content == null) ? 0 : this.content.get(0).size(); }
	public ArrayList<ArrayList<TableCell>> getContent() { return this.content; }
}
