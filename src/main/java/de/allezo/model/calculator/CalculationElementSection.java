/*
 * Groups CalculationElement constants into named sections by scope, such as the whole model,
 * measurement model, structural model, scores, data and bootstrap statistics. Each constant hands
 * its listed elements to the constructor as a varargs array, which is stored and later returned by
 * getCalculationElements in the order they were declared.
 */
package de.allezo.model.calculator;

/**
 * Lists different sections of {@link CalculationElement}s based on the scope of
 * the covered quantities, e.g.: quantities pertaining to the whole model,
 * measurement model, and the structural model.
 */

public enum CalculationElementSection {

	/**
	 * OverallModel passes no elements, so Java builds a zero-length varargs array and
	 * getCalculationElements returns an empty array rather than null.
	 */
	OverallModel,

	Measurement(CalculationElement.Weights,CalculationElement.Loadings,CalculationElement.CrossL,CalculationElement.IndR,
			CalculationElement.CronA,CalculationElement.RhoA,CalculationElement.RhoC,CalculationElement.ConvV,
			CalculationElement.DiscV,CalculationElement.MCD), 
	Structural(CalculationElement.RSq,CalculationElement.AdjRSq,CalculationElement.IntCC,CalculationElement.DirEff,
			CalculationElement.IndEff,CalculationElement.TotEff,
			CalculationElement.fSq),

	Scores(CalculationElement.StdCS,CalculationElement.UStdCS,CalculationElement.ConstrM),
	
	Data(CalculationElement.UStdData, CalculationElement.StdData),
	
	Technical(CalculationElement.IterH), 
	
	/**
	 * A section's elements are returned in exactly this order, so moving an entry here changes the
	 * order callers receive.
	 */
	Bootstrapping(
			CalculationElement.W_M,CalculationElement.W_S,CalculationElement.WeightsT,
			CalculationElement.WeightsPValue1Sided,CalculationElement.WeightsPValue2Sided,CalculationElement.W_QU,
			CalculationElement.L_M,CalculationElement.L_S,CalculationElement.LoadingsT,
			CalculationElement.LoadingsPValue1Sided,CalculationElement.LoadingsPValue2Sided,CalculationElement.L_QU,
			CalculationElement.DE_M, CalculationElement.DE_S, CalculationElement.DE_T, 
				CalculationElement.DE_P1, CalculationElement.DE_P2, CalculationElement.DE_QU, CalculationElement.BDER,
			CalculationElement.IE_M, CalculationElement.IE_S, CalculationElement.IE_T, 
				CalculationElement.IE_P1, CalculationElement.IE_P2, CalculationElement.IE_QU,
			CalculationElement.TE_M, CalculationElement.TE_S, CalculationElement.TE_T, 
				CalculationElement.TE_P1, CalculationElement.TE_P2, CalculationElement.TE_QU,
			CalculationElement.DP_M, CalculationElement.DP_S, CalculationElement.DP_T, 
				CalculationElement.DP_P1, CalculationElement.DP_P2, CalculationElement.DP_QU,
			CalculationElement.ICC_M, CalculationElement.ICC_S, CalculationElement.ICC_T, CalculationElement.ICC_P1,
				CalculationElement.ICC_P2, CalculationElement.ICC_QU, CalculationElement.BICCR);

	/**
	 * The field holds the varargs array as passed, and getCalculationElements returns that same
	 * instance on each call, so all callers share one array per section.
	 */
	private final CalculationElement[] elements;

	CalculationElementSection(CalculationElement... elements) {
		this.elements = elements;
	}

	public CalculationElement[] getCalculationElements() {
		return elements;
	}
};
