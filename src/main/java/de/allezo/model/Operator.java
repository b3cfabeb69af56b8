package de.allezo.model;

/**
 * The arithmetic operator of a defined parameter; its text is the symbol.
 */
public enum Operator {
	ADD("+"), SUBTRACT("-"), MULTIPLY("*"), DIVIDE("/");

	private final String symbol;

	Operator(String symbol) {
		this.symbol = symbol;
	}

	@Override
	public String toString() {
		return symbol;
	}

	/**
	 * The operator for its symbol or its name; unknown text throws IllegalArgumentException.
	 */
	public static Operator fromString(String s) {
		// Symbols match exactly and names in any case, so "+", "ADD" and "add" all give ADD. Null
		// matches nothing and throws.
		for (Operator o : values())
			if (o.symbol.equals(s) || o.name().equalsIgnoreCase(s))
				return o;
		throw new IllegalArgumentException("Unknown operator: " + s);
	}
}
