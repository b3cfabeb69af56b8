package de.allezo.model.graph;

/**
 * An indicator (a column of the data); equality is identity, so the same name in two data sets
 * gives two different indicators.
 */
public class GraphIndicator {

	private final String name;

	public GraphIndicator(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * The name is the display text, so two different indicators can show the same text.
	 */
	@Override
	public String toString() {
		return name;
	}
}
