/*
 * Groups three preprocessing entry points, and each of them throws UnsupportedOperationException
 * when called.
 */
package de.allezo.model;

public class Preprocessor {
    public int[] preprocess() {
	throw new UnsupportedOperationException("The method is not implemented yet.");
    }

    public void processMissingValues() {
	throw new UnsupportedOperationException("The method is not implemented yet.");
    }

    public void transformGraph() {
	throw new UnsupportedOperationException("The method is not implemented yet.");
    }
}
