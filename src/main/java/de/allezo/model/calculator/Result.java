package de.allezo.model.calculator;

import de.allezo.model.graph.GraphIndicator;

import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * This class is a container class for a result of a PLS calculator. It
 * represents a project-save calculation result.
 */
public class Result {
	private static final Logger log = Logger.getLogger(Result.class);
	
	/**
	 * Holds at most one matrix per CalculationElement; a key may map to a null matrix.
	 */
	protected final EnumMap<CalculationElement, AdvMatrix> matrices;
	private boolean isSealed;
	
	private final Date date;
	private final AlgorithmType algorithmType;
	
	
	/* Settings on the algorithm order */
	private boolean didConverge;
	private int numIterations;
	private int numBsSamples;
	private int numUsedBsSamples;
	private int numBsAttempts;
	
	/* If required for data analysis */
	private AdvMatrix designMatrix;
	private AdvMatrix indirectEffectsDesignMatrix;
	private boolean[][] nodeIndicatorRelation;
	private boolean[] formative;
	
	
	private CalculationProfile profile;
	
	private boolean includesBootstrap;
	private boolean includesAssessModelFit;
	
	
	private Result[] bootstrapResults_;
	
	private CalculatorSettings calculatorSettings;


	private int numObservations = 0;
	
	/**
	 * Constructor for a Result object.
	 */
	public Result() {
		isSealed = false;
		
		matrices = new EnumMap<>(CalculationElement.class);
		
		date = new Date();
		algorithmType = AlgorithmType.PLS;
	}
	
	/**
	 * Tells whether the result has been sealed from further changes or not.
	 * 
	 * @return True, if the Result cannot be changed anymore, false otherwise.
	 */
	protected boolean isSealed() {
		return isSealed;
	}
		
	/**
	 * Tells whether the result is admissible, i.e. all calculated matrices contain values different from NaN.
	 * 
	 * @return whether the result is admissible
	 */
	public boolean isAdmissible() {
		// Null matrices and absent elements count as admissible; only a stored matrix containing
		// NaN fails.
		CalculationElement[] elements = CalculationElement.values();
		for (CalculationElement e : elements) {
			if (matrices.containsKey(e) && (matrices.get(e) != null) && (matrices.get(e).containsNaN())) {
				log.debug("Element " + e.toString() + " is not admissible.");
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Collects the indicators having a loading whose absolute value exceeds 1.
	 * 
	 * @param usedIndicators
	 *            the indicators in the order of the loading matrix rows
	 * @return the indicators with Heywood cases
	 */
	public ArrayList<GraphIndicator> getHeywoodIndicators(ArrayList<GraphIndicator> usedIndicators) {
		// Row i of the loading matrix is matched to usedIndicators.get(i), so the list must have
		// at least as many entries as the matrix has rows, in the same order.
		ArrayList<GraphIndicator> indicatorHeywoodCases = new ArrayList<>();
		
		if (getCalculatedElements().contains(CalculationElement.Loadings)) {
			AdvMatrix loadings = getResult(CalculationElement.Loadings);
			double threshold = 1.0;
			for (int i = 0; i < loadings.numRows(); i++) {
				for (int j = 0; j < loadings.numCols(); j++) {
					Double value = loadings.get(i, j);
					// An absolute value of exactly 1.0 is not a Heywood case; e.g. -1.02 is, 1.0
					// is not.
					if (Math.abs(value) > threshold) {
						GraphIndicator indicator = usedIndicators.get(i);
						// An indicator with several offending columns is added only once, keeping
						// first-found order.
						if (!indicatorHeywoodCases.contains(indicator)) {
							indicatorHeywoodCases.add(indicator);
						}
					}
				}
			}
		}
		return indicatorHeywoodCases;
	}	
	
	public int getNumObservations() {
		return numObservations;
	}
	
	public void setNumObservations(int numObservations) {
		this.numObservations = numObservations;
	}
	
	/**
	 * Set the CalculationProfile used.
	 * 
	 * @param profile 
	 * 		Calculation profile of this result
	 */
	public void setCalculationProfile(CalculationProfile profile) {
		this.profile = profile;
	}
	
	/**
	 * Set the Calculator settings used for this result.
	 * 
	 * @param calculatorSettings 
	 * 		Calculator settings
	 */
	public void setCalculatorSettings(CalculatorSettings calculatorSettings) {
		this.calculatorSettings = calculatorSettings;
	}
	
	/**
	 * Get the Calculator settings used for this result.
	 * 
	 * @return the calculatorSettings
	 */
	public CalculatorSettings getCalculatorSettings() {
		return calculatorSettings;
	}
	
	/**
	 * Indicates whether bootstrap procedure is included in this result.
	 * 
	 * @param includesBootstrap
	 *            If true, the bootstrap procedure is stated as included.
	 */
	public void setIncludesBootstrap(Boolean includesBootstrap) {
		this.includesBootstrap = includesBootstrap;
	}
	
	/**
	 * Indicates whether assessment of model fit is included in this result.
	 * 
	 * @param includesAssessModelFit
	 *            If true, the assessment of model fit is stated as included.
	 */
	public void setIncludesAssessModelFit(Boolean includesAssessModelFit) {
		this.includesAssessModelFit = includesAssessModelFit;
	}
	
	/**
	 * getter for the calculation profile
	 * 
	 * @return the calculation profile
	 */
	public CalculationProfile getCalculationProfile() {
		return profile;
	}
	
	/**
	 * Returns whether bootstrap procedure is included in this result.
	 * 
	 * @return true if bootstrap is included
	 */
	public boolean getIncludesBootstrap() {
		return includesBootstrap;
	}
	
	/**
	 * Returns whether assessment of model fit is included in this result.
	 * 
	 * @return true if assessment of model fit is included
	 */
	public boolean getIncludesAssessModelFit() {
		return includesAssessModelFit;
	}
	
	/**
	 * Seals the result. Afterwards, no changes are possible without an
	 * IllegalStateException being thrown
	 * 
	 * @param profile
	 *            The calculation profile corresponding to the result. Is
	 *            necessary in order to clear unneeded results.
	 */
	public void seal(CalculationProfile profile) {
		// Sealing twice throws, so seal must be called exactly once per result.
		if (isSealed) {
			throw new IllegalStateException("Result has already been sealed");
		}
		
		//Clear all non-used matrices
		clear(profile);
		
		isSealed = true;
	}
	
	private void clear(CalculationProfile profile) {
		CalculationElement[] values = CalculationElement.values();
		
		for (CalculationElement e : values) {			
			// An element is kept if the profile either desires it or marks it mandatory.
			if (!profile.isDesired(e) && !profile.isMandatoryElement(e)) {
				matrices.remove(e);
			}
		}
	}

	/**
	 * Gets a set of all calculated elements.
	 * 
	 * @return the set of the calculated elements
	 */
	public Set<CalculationElement> getCalculatedElements() {
		// This is the live key view of the map, so removals through it change the result even
		// after sealing.
		return matrices.keySet();
	}
	
	/**
	 * Getter for a particular result matrix.
	 * 
	 * @param key
	 *            The requested quality criteria to be recieved
	 * @return A matrix with the qualtity criteria
	 * @throws IllegalArgumentException
	 *             If a non-recognized key has been asked for.
	 */
	public AdvMatrix getResult(CalculationElement key) {
		// A key present with a null matrix passes this check and returns null.
		if (!matrices.containsKey(key)) {
			throw new IllegalArgumentException("The key " + key + " is not recognized.");
		}
		return matrices.get(key);
	}
	
	public void putResult(CalculationElement key, AdvMatrix mat) {
		if (isSealed) {
			throw new IllegalStateException("This result has already been sealed. No further changes to the results may be made.");
		}

		matrices.put(key, mat);
	}
	
	/**
	 * Setter for the didConverge variable
	 * 
	 * @param didConverge the didConverge to set
	 */
	public void setDidConverge(boolean didConverge) {
		// Unlike putResult, writes after sealing are dropped without any exception.
		if (!isSealed()) {
			this.didConverge = didConverge;
		}
	}



	/**
	 * Setter for the numIterations variable
	 * 
	 * @param numIterations the numIterations to set
	 */
	public void setNumIterations(int numIterations) {
		if (!isSealed()) {
			this.numIterations = numIterations;
		}
	}



	/**
	 * Setter for the numBsSamples variable
	 * 
	 * @param numBsSamples the numBsSamples to set
	 */
	public void setNumBsSamples(int numBsSamples) {
		if (!isSealed()) {
			this.numBsSamples = numBsSamples;
		}
	}



	/**
	 * Setter for the numUsedBsSamples variable
	 * 
	 * @param numUsedBsSamples the numUsedBsSamples to set
	 */
	public void setNumUsedBsSamples(int numUsedBsSamples) {
		if (!isSealed()) {
			this.numUsedBsSamples = numUsedBsSamples;
		}
	}



	/**
	 * Setter for the numBsAttempts variable
	 * 
	 * @param numBsAttempts the numBsAttempts to set
	 */
	public void setNumBsAttempts(int numBsAttempts) {
		if (!isSealed()) {
			this.numBsAttempts = numBsAttempts;
		}
	}



	/**
	 * Setter for the designMatrix variable
	 * 
	 * @param designMatrix the designMatrix to set
	 */
	public void setDesignMatrix(AdvMatrix designMatrix) {
		if (!isSealed()) {
			this.designMatrix = designMatrix;
		}
	}


	/**
	 * Setter for the indirectEffectsDesignMatrix
	 * 
	 * @param indirectEffectsDesignMatrix the indirectEffectsDesignMatrix to set
	 */
	public void setIndirectEffectsDesignMatrix (AdvMatrix indirectEffectsDesignMatrix) 
	{
		if (!isSealed()) {
			this.indirectEffectsDesignMatrix = indirectEffectsDesignMatrix;
		}
	}



	/**
	 * Setter for the nodeIndicatorRelation variable
	 * 
	 * @param nodeIndicatorRelation the nodeIndicatorRelation to set
	 */
	public void setNodeIndicatorRelation(boolean[][] nodeIndicatorRelation) {
		if (!isSealed()) {
			this.nodeIndicatorRelation = nodeIndicatorRelation;
		}
	}



	/**
	 * Setter for the formative variable
	 * 
	 * @param formative the formative to set
	 */
	public void setFormative(boolean[] formative) {
		if (!isSealed()) {
			this.formative = formative;
		}
	}



	/**
	 * Getter for the date variable
	 * 
	 * @return the date
	 */
	public Date getDate() {
		return date;
	}



	/**
	 * Getter for the algorithmType variable
	 * 
	 * @return the algorithmType
	 */
	public AlgorithmType getAlgorithmType() {
		return algorithmType;
	}



	/**
	 * Getter for the didConverge variable
	 * 
	 * @return the didConverge
	 */
	public boolean getDidConverge() {
		return didConverge;
	}



	/**
	 * Getter for the numIterations variable
	 * 
	 * @return the numIterations
	 */
	public int getNumIterations() {
		return numIterations;
	}



	/**
	 * Getter for the numBsSamples variable
	 * 
	 * @return the numBsSamples
	 */
	public int getNumBsSamples() {
		return numBsSamples;
	}



	/**
	 * Getter for the numUsedBsSamples variable
	 * 
	 * @return the numUsedBsSamples
	 */
	public int getNumUsedBsSamples() {
		return numUsedBsSamples;
	}



	/**
	 * Getter for the numBsAttempts variable
	 * 
	 * @return the numBsAttempts
	 */
	public int getNumBsAttempts() {
		return numBsAttempts;
	}

	/**
	 * @return the designMatrix
	 */
	public AdvMatrix getDesignMatrix() {
		return designMatrix;
	}

	/**
	 * @return the indirectEffectsDesignMatrix
	 */
	public AdvMatrix getIndirectEffectsDesignMatrix()
	{
		return indirectEffectsDesignMatrix;
	}



	/**
	 * Getter for the nodeIndicatorRelation variable
	 * 
	 * @return the nodeIndicatorRelation
	 */
	public boolean[][] getNodeIndicatorRelation() {
		return nodeIndicatorRelation;
	}



	/**
	 * Getter for the formative variable
	 * 
	 * @return the formative
	 */
	public boolean[] getFormative() {
		return formative;
	}
	
	
	private enum AlgorithmType {
		PLS;
	}
	
	public void setBootstrapResults(Result[] bootstrapResults) {
		this.bootstrapResults_ = bootstrapResults;
	}
	
	public Result[] getBootstrapResults() {
		return this.bootstrapResults_;
	}
	
	/**
	 * Bootstrap results are not protected by the seal and can be replaced or dropped at any time.
	 */
	public void clearBootstrapResults() {
		this.bootstrapResults_ = null;
	}
	
	public boolean hasBootstrapResults() {
		return bootstrapResults_ != null;
	}
}
