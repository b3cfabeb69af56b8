/*
 * Lists four weighting schemes with display names; toString returns that name and
 * getWeightingSchemeType parses it back, ignoring case.
 */
package de.allezo.model;

import org.apache.log4j.Logger;

public enum WeightingScheme {
    ModeA("Mode A"), ModeAC("Mode A consistent"), ModeB("Mode B"), SumScore("Sum Score");

    private final static Logger log = Logger.getLogger(WeightingScheme.class);

    private final String name;

    WeightingScheme(final String name) {
	this.name = name;
    }

    @Override
    public String toString() {
	return name;
    }

    /**
     * A null cmd throws NullPointerException at the first equalsIgnoreCase; unmatched text such as
     * "Mode C" is logged along with the input and yields null.
     */
    public static WeightingScheme getWeightingSchemeType(final String cmd) {
	if (cmd.equalsIgnoreCase(ModeA.name)) {
	    return ModeA;
	} else if (cmd.equalsIgnoreCase(ModeB.name)) {
	    return ModeB;
	} else if (cmd.equalsIgnoreCase(ModeAC.name)) {
	    return ModeAC;
	} else if (cmd.equalsIgnoreCase(SumScore.name)) {
	    return SumScore;
	} else {
	    log.error("No valid weighting scheme " + cmd);
	    return null;
	}
    }
}
