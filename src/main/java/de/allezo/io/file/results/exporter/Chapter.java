/*
 * Defines the report's chapters, each pairing a display headline with the ordered report elements
 * it contains. Report walks Chapter.values() in declaration order and each chapter's elements in
 * the listed order, so reordering constants or arguments here reorders the exported report. A
 * chapter, and each element inside it, appears only when the calculation profile asks for it.
 */
package de.allezo.io.file.results.exporter;

public enum Chapter {
	/**
	 * This is the first chapter emitted when desired, and it holds just the SRMR and SRMR_E
	 * elements.
	 */
	OverallModel("Overall Model",
			ReportElement.SRMR,
			ReportElement.SRMR_E),
	/**
	 * The headline shown is "Outer Model", not the constant name, so code should look chapters up
	 * by constant rather than by headline text.
	 */
	MeasurementModel("Outer Model",
			ReportElement.ConstructOperationalization,
			ReportElement.ConstructReliability,
			ReportElement.ConvergentValidity,
			ReportElement.HTMT,
			ReportElement.HTMT2,
			ReportElement.DiscriminantValidity,
			ReportElement.Loadings,
			ReportElement.IndicatorReliability,
			ReportElement.CrossLoadings,
			ReportElement.Weights,
			ReportElement.VIF),
	StructuralModel("Structural Model",
		ReportElement.RSquared,
		ReportElement.PathCoefficients,
		ReportElement.TotalEffects,
		ReportElement.IndirectEffects,
		ReportElement.EffectOverview,
		ReportElement.InterConstructCorrelations,
		ReportElement.DefinedParameters),
	Diagnostics("Diagnostics",
			ReportElement.EmpiricalCorrelationMatrix,
			ReportElement.ICMSM,
			ReportElement.ICMEM),
	Scores("Scores",
			ReportElement.StdConstructScores,
			ReportElement.UnStdConstructScores),
	Data("Data",
		ReportElement.DescriptiveStats,
		ReportElement.OrigIndicatorScores,
		ReportElement.StdIndicatorScores),
	/**
	 * Report adds this chapter only when the results include bootstrap data, even if the profile
	 * desires it. Most of its elements are grouped by statistic (mean, standard deviation,
	 * t-value, one- and two-sided p-value, each quantile) across loadings, weights, direct effects
	 * and defined parameters.
	 */
	Bootstrap("Bootstrap",
			ReportElement.B_DirectEffects,
			ReportElement.B_IndirectEffects,
			ReportElement.B_TotalEffects,
			ReportElement.B_DefinedParameter,
			ReportElement.B_InterConstructCorrelationInference,
			ReportElement.B_LoadingsMean,
			ReportElement.B_WeightsMean,
			ReportElement.B_DirEffMean,
			ReportElement.B_DefinedParameterMean,
			ReportElement.B_LoadingsSTDev,
			ReportElement.B_WeightsSTDev,
			ReportElement.B_DirEffSTDev,
			ReportElement.B_DefinedParameterSTDev,
			ReportElement.B_LoadingsTvalues,
			ReportElement.B_WeightsTvalues,
			ReportElement.B_DirEffTvalues,
			ReportElement.B_DefinedParameterTvalues,
			ReportElement.B_InterConstructCorrelationTValue,
			ReportElement.B_LoadingsPValue1Sided,
			ReportElement.B_WeightsPValue1Sided,
			ReportElement.B_DirEffPValue1Sided,
			ReportElement.B_DefinedParameterPValue1Sided,
			ReportElement.B_LoadingsPValue2Sided,
			ReportElement.B_WeightsPValue2Sided,
			ReportElement.B_DirEffPValue2Sided,
			ReportElement.B_DefinedParameterPValue2Sided,
			ReportElement.B_Loadings05quantile,
			ReportElement.B_Weights05quantile,
			ReportElement.B_DirEff05quantile,
			ReportElement.B_DefinedParameter05quantile,
			ReportElement.B_Loadings25quantile,
			ReportElement.B_Weights25quantile,
			ReportElement.B_DirEff25quantile,
			ReportElement.B_DefinedParameter25quantile,
			ReportElement.B_Loadings975quantile,
			ReportElement.B_Weights975quantile,
			ReportElement.B_DirEff975quantile,
			ReportElement.B_DefinedParameter975quantile,
			ReportElement.B_Loadings995quantile,
			ReportElement.B_Weights995quantile,
			ReportElement.B_DirEff995quantile,
			ReportElement.B_DefinedParameter995quantile,
			ReportElement.B_HTMT,
			ReportElement.B_HTMT2,
			ReportElement.B_DirectEffectsResults,
			ReportElement.B_InterConstructCorrelationsResults),
	/**
	 * As the last constant, its tables come at the end of the report.
	 */
	TechnicalOutput("Technical Output",
			ReportElement.IterationHistory,
			ReportElement.DesignMatrix);

	/**
	 * This is the title returned by getHeadline, kept apart from the enum's name().
	 */
	private final String headline;

	/**
	 * This is the varargs array of the chapter's elements, which Report reads directly; a chapter
	 * declared with no elements would get an empty array, not null.
	 */
	public final ReportElement[] elements;
	/**
	 * Constructor to create a chapter and list all included report elements.
	 * @param headline the headline of the chapter
	 * @param elements the report elements of the chapter
	 */
	Chapter(String headline, ReportElement... elements) {
		this.headline = headline;
		this.elements = elements;
	}

	/**
	 * Gives the visible chapter title, for example "Technical Output" for TechnicalOutput.
	 */
	public String getHeadline() {
		return headline;
	}
}
