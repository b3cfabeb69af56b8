/*
 * Maps LaTeX-like tokens in report text to single characters; exporters find getString() and
 * replace it with toUnicodeString().
 */
package de.allezo.io.file.results.exporter;

public enum ReportSpecialChar {

    /**
     * Code points: 0xf6 is ö, 945 is α and 961 is ρ.
     */
    OE("\\\"{o}", 0x0000f6),
    ALPHA("\\alpha{}", 945),
    RHO("\\rho{}", 961);
	
	private final String string;
	private final int unicodeCodepoint;

	ReportSpecialChar(String string, int unicode) {
		this.string = string;
		this.unicodeCodepoint = unicode;
	}
	public String getString() {
		return string;
    }
	public String toUnicodeString() {
		// Character.toChars builds a surrogate pair for code points above 0xFFFF.
		return new String(Character.toChars(unicodeCodepoint));
    }
}
