/*
 * Lists two construct types, each with a display name, the weighting schemes it allows and a
 * default taken from that set; getMeasurementType maps display text back to a constant, ignoring
 * case, and logs an error and returns null when nothing matches.
 */
package de.allezo.model;

import org.apache.log4j.Logger;

public enum TypeOfConstruct {
    /**
     * Latent variables allow Mode A, Mode A consistent and Sum Score, and default to Mode A
     * consistent; emergent variables take Mode B in place of Mode A consistent and default to Mode
     * B.
     */
    LatentVariable("Latent variable", new WeightingScheme[] { WeightingScheme.ModeA, WeightingScheme.ModeAC, WeightingScheme.SumScore },
	    WeightingScheme.ModeAC), EmergentVariable(
	    "Emergent variable", new WeightingScheme[] { WeightingScheme.ModeA, WeightingScheme.ModeB, WeightingScheme.SumScore },
	    WeightingScheme.ModeB);

    private final static Logger log = Logger.getLogger(TypeOfConstruct.class);

    private final String name;
    private final WeightingScheme[] weightingSchemes;
    private final WeightingScheme defaultWeightingScheme;

    TypeOfConstruct(final String name, final WeightingScheme[] schemes, final WeightingScheme defaultWeightingScheme) {
	this.name = name;
	this.weightingSchemes = schemes;
	this.defaultWeightingScheme = defaultWeightingScheme;
    }

    @Override
    public String toString() {
	return name;
    }

    public WeightingScheme[] getWeightingSchemes() {
	return this.weightingSchemes;
    }

    public WeightingScheme getDefaultWeightingScheme() {
	return defaultWeightingScheme;
    }

    public static TypeOfConstruct getMeasurementType(final String cmd) {
	if (cmd.equalsIgnoreCase(LatentVariable.name)) {
	    return LatentVariable;
	} else if (cmd.equalsIgnoreCase(EmergentVariable.name)) {
	    return EmergentVariable;
	} else {
	    log.error("No valid measurement model");
	    return null;
	}
    }
}
