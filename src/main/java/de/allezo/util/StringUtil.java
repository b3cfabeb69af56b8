package de.allezo.util;

public final class StringUtil {

	private StringUtil() {
	}

	/**
	 * Returns s count times in a row; a count of 0 or less gives "".
	 */
	public static String repeat(String s, int count) {
		// For example, repeat("ab", 3) gives "ababab". A null s appends "null".
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			sb.append(s);
		}
		return sb.toString();
	}
}
