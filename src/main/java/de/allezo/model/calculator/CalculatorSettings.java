/*
 * Holds the fixed settings for one model calculation and turns them into strings and back, keyed
 * by the names in the settings array. The String[] constructor reads values by position in the
 * same order as that array, so the array, getSetting and that constructor must stay in step.
 * getDefaultSettings fills in fixed values and takes only the profile name from the profile list
 * stored in the session.
 */
package de.allezo.model.calculator;

import de.allezo.core.Session;
import de.allezo.io.file.settings.SettingsValue;
import de.allezo.model.InnerWeightingScheme;
import de.allezo.model.MissingValueTreatment;

import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Settings that can be changed by the user for a single model calculation.
 */
public class CalculatorSettings {
	
	private static final Logger log = Logger.getLogger( CalculatorSettings.class );
	
	/**
	 * Only the profile's name is kept here, not a CalculationProfile object; it is what
	 * getProfileName returns.
	 */
	private final String profile;
	
	private final int iterations;
	private final double threshold;
	private final InnerWeightingScheme innerWeightingScheme;
	private final MissingValueTreatment missingValueTreatment;
	
	private final boolean doBootstrapping;
	private final boolean assessModelFit;
	
	private final int numSamples;
	private final int seed;
	
	public static final String PROFILE = "profile";
	public static final String ITERATIONS = "iterations";
	public static final String THRESHOLD = "threshold";
	public static final String INNER_WEIGHTING_SCHEME = "innerWeightingScheme";
	public static final String MISSING_VALUE_TREATMENT = "missingValueTreatment";
	public static final String DO_BOOTSTRAPPING = "doBootstrapping";
	public static final String ASSESS_MODEL_FIT = "assessModelFit";
	public static final String NUM_SAMPLES = "numSamples";
	public static final String SEED = "seed";
	
	/**
	 * The order matters: calling getSetting for each key in this order gives exactly the layout
	 * the String[] constructor reads, from index 0 for the profile to index 8 for the seed.
	 */
	public static final String[] settings = new String[] { PROFILE, ITERATIONS, THRESHOLD, INNER_WEIGHTING_SCHEME, MISSING_VALUE_TREATMENT, DO_BOOTSTRAPPING, ASSESS_MODEL_FIT, NUM_SAMPLES, SEED };

	/**
	 * Creates a new settings object with the given values
	 */
	public CalculatorSettings( String profile, int iterations, double threshold, InnerWeightingScheme innerWeightingScheme, MissingValueTreatment missingValueTreatment, boolean doBootstrapping, boolean assessModelFit, int numSamples, int seed) {
		this.profile = profile;
		this.iterations = iterations;
		this.threshold = threshold;
		this.innerWeightingScheme = innerWeightingScheme;
		this.missingValueTreatment = missingValueTreatment;
		this.doBootstrapping = doBootstrapping;
		this.assessModelFit = assessModelFit;
		this.numSamples = numSamples;
		this.seed = seed;
	}
	
	/**
	 * Builds a CalculatorSettings object from the given list of settings
	 * 
	 * @param attributes
	 */
	public CalculatorSettings(String[] attributes) {
		// Reads nine positions in a fixed order. An array shorter than nine throws
		// ArrayIndexOutOfBoundsException, a bad number throws NumberFormatException, and an
		// unknown scheme name makes the enum valueOf throw IllegalArgumentException.
		int index = 0;
		profile = String.valueOf(attributes[index++]);
		iterations = Integer.parseInt(attributes[index++]);
		threshold = Double.parseDouble(attributes[index++]);
		innerWeightingScheme = InnerWeightingScheme.valueOf(attributes[index++]);
		// Unlike the other fields, a bad missing value treatment does not throw: the parser logs
		// an error and falls back to Ignore. Only a bad number after constant or random still
		// throws.
		missingValueTreatment = parseMissingValueTreatment(attributes[index++]);
		doBootstrapping = Boolean.parseBoolean(attributes[index++]);
		assessModelFit = Boolean.parseBoolean(attributes[index++]);
		numSamples = Integer.parseInt(attributes[index++]);
		seed = Integer.parseInt(attributes[index++]);
	}
	
	/**
	 * The clone gets the same MissingValueTreatment reference, because the constructor stores what
	 * it is given.
	 */
	public CalculatorSettings clone() {
		return new CalculatorSettings( profile, iterations, threshold, innerWeightingScheme, missingValueTreatment, doBootstrapping, assessModelFit, numSamples, seed );
	}
	
	
	/**
	 * Returns the default calculator settings from the settings manager
	 * @return
	 */
	public static CalculatorSettings getDefaultSettings() {
		// The list is cast without a check, and get(0) throws if it is empty. Math.random() is
		// below 1, so the seed lies between 0 and Integer.MAX_VALUE - 1 and differs on nearly
		// every call. The other defaults are 200 iterations, a threshold of 0.000001 and 999
		// samples.
		ArrayList<CalculationProfile> list = (ArrayList<CalculationProfile>) Session.getSession().getSettings().getSetting( SettingsValue.report_profiles );
		
		return new CalculatorSettings(list.get(0).getName(),200, 0.000001, InnerWeightingScheme.Factor, new MissingValueTreatment.Ignore(), false, false, 999, (int)(Math.random()*Integer.MAX_VALUE));
	}

	
	
	/**
	 * Reads the missing value treatment from the attribute String.
	 * @param attribute	Attribute of the form command|value
	 * @return	{@link MissingValueTreatment}
	 */
	private MissingValueTreatment parseMissingValueTreatment( String attribute ) {
		// The text is split at the first pipe, so later pipes stay in the value. For example,
		// "constant|2.5" has its pipe at index 8, giving "constant" and "2.5", which makes
		// Constant(2.5). Without a pipe, even a bare "mean" logs an error and gives Ignore.
		final int i = attribute.indexOf( "|", 0 );
		if ( i == -1 ) {
			log.error( "Failed to load missing value treatment from attribute "+attribute );
			return new MissingValueTreatment.Ignore();
		} else {
			final String cmd = attribute.substring( 0, i );
			final String value = attribute.substring( i+1 );
			switch ( cmd ) {
			case "mean":
				return new MissingValueTreatment.Mean();
			case "median":
				return new MissingValueTreatment.Median();
			case "ignore":
				return new MissingValueTreatment.Ignore();
			case "constant":
				return new MissingValueTreatment.Constant( Double.parseDouble(value) );
			case "random":
				return new MissingValueTreatment.Random( Integer.parseInt(value) );
			default:
				log.error( "Failed to load missing value treatment from command " + cmd );
				return new MissingValueTreatment.Ignore();
			}
		}
	}
	
	
	/**
	 * Returns the value of the settings with the given command
	 * @param cmd	The setting command
	 * @return		Value of the setting with the given command
	 */
	public String getSetting(final String cmd) {
		// An unknown key logs an error and returns null, so callers that loop over the key list
		// never reach the default case.
		switch (cmd) {
			case CalculatorSettings.PROFILE:		return profile;
			case CalculatorSettings.ITERATIONS:		return String.valueOf(iterations);
			case CalculatorSettings.THRESHOLD:		return String.valueOf(threshold);
			case CalculatorSettings.INNER_WEIGHTING_SCHEME: return innerWeightingScheme.toString();
			case CalculatorSettings.MISSING_VALUE_TREATMENT: return missingValueTreatment.toString();
			case CalculatorSettings.DO_BOOTSTRAPPING: return String.valueOf(doBootstrapping);
			case CalculatorSettings.ASSESS_MODEL_FIT: return String.valueOf(assessModelFit);
			case CalculatorSettings.NUM_SAMPLES:	return String.valueOf(numSamples);
			case CalculatorSettings.SEED:			return String.valueOf(seed);
			default: 
				log.error( "Unrecognized command "+cmd);
				return null;
		}
	}
	
	/**
	 * @return the profile
	 */
	public String getProfileName() {
		return profile;
	}
	
	
	/**
	 * @return the iterations
	 */
	public int getIterations() {
		return iterations;
	}


	/**
	 * @return the threshold
	 */
	public double getThreshold() {
		return threshold;
	}


	/**
	 * @return the innerWeightingScheme
	 */
	public InnerWeightingScheme getInnerWeightingScheme() {
		return innerWeightingScheme;
	}


	/**
	 * @return the missingValueTreatment
	 */
	public MissingValueTreatment getMissingValueTreatment() {
		return missingValueTreatment;
	}


	/**
	 * @return the doBootstrapping
	 */
	public boolean getDoBootstrapping() {
		return doBootstrapping;
	}


	/**
	 * @return the assessModelFit
	 */
	public boolean getAssessModelFit() {
		return assessModelFit;
	}
	
	
	/**
	 * @return the doSRMR
	 */
	public boolean getDoSRMR() {
		return true;
	}


	/**
	 * @return the numSamples
	 */
	public int getNumSamples() {
		return numSamples;
	}


	/**
	 * @return the seed
	 */
	public int getSeed() {
		return seed;
	}
	
	
	/**
	 * Returns the static key list that every instance shares, not this object's values; pair each
	 * key with getSetting to read the values.
	 */
	public String[] getAttributes() {
		return settings;
	}
	
	@Override
	public int hashCode() {
		log.debug( missingValueTreatment.toString() );
		// Each field becomes a factor of (1 + value), and the factors are multiplied together with
		// factors of 31; int overflow wraps silently. The threshold adds its Double hash, the
		// scheme its ordinal, and the missing value treatment the hash of its toString. For
		// example, iterations = 0 adds a factor of 1, while the profile's factor depends on its
		// string hash.
		return 
				(
				1+profile.hashCode())*(31*
						(
						1+iterations)*(31*
								(
								1+((Double)threshold).hashCode())*(31*
										(
										1+innerWeightingScheme.ordinal())*(31*
												(
												1+missingValueTreatment.toString().hashCode())*(31*
														(
														1+(doBootstrapping ? 1 : 0))*(31*
																(
																1+(assessModelFit ? 1 : 0))*(31*
																		(
																		1+numSamples)*(31*
																				(
																				1+seed)*31))))))));
	}
	

}
