/*
 * Catalogues every table the results report can contain. Each constant binds a display name, an
 * optional spreadsheet title, an optional explanatory comment, an optional message for when the
 * output cannot be produced, the ReportTableFactory that builds the table, and the
 * CalculationElements whose results it needs. A CalculationProfile passed to isRequired decides
 * whether a table belongs in a report, and getUnmetPreconditionDependencies reports which of its
 * elements are blocked by unmet preconditions. The two shorter constructors both delegate to the
 * six-argument one, filling in defaults. Declaration order sets ordinal() and the order returned
 * by values().
 */
package de.allezo.io.file.results.exporter;

import de.allezo.io.file.results.exporter.reportTableFactory.ConstructOperationalizationFactory;
import de.allezo.io.file.results.exporter.reportTableFactory.ConstructReliabilityFactory;
import de.allezo.io.file.results.exporter.reportTableFactory.ConstructScoresFactory;
import de.allezo.io.file.results.exporter.reportTableFactory.ConvergentValidityFactory;
import de.allezo.io.file.results.exporter.reportTableFactory.DescriptiveStatisticsFactory;
import de.allezo.io.file.results.exporter.reportTableFactory.DesignMatrixFactory;
import de.allezo.io.file.results.exporter.reportTableFactory.DiscriminantValidityFactory;
import de.allezo.io.file.results.exporter.reportTableFactory.EffectOverviewFactory;
import de.allezo.io.file.results.exporter.reportTableFactory.HtmtTableFactory;
import de.allezo.io.file.results.exporter.reportTableFactory.ICMSMFactory;
import de.allezo.io.file.results.exporter.reportTableFactory.IndicatorScoresFactory;
import de.allezo.io.file.results.exporter.reportTableFactory.InterConstructCorrelationTValuesFactory;
import de.allezo.io.file.results.exporter.reportTableFactory.IterationHistoryFactory;
import de.allezo.io.file.results.exporter.reportTableFactory.MeasurementFactory;
import de.allezo.io.file.results.exporter.reportTableFactory.ParameterReportTableFactory;
import de.allezo.io.file.results.exporter.reportTableFactory.RSquaredFactory;
import de.allezo.io.file.results.exporter.reportTableFactory.ReportTableFactory;
import de.allezo.io.file.results.exporter.reportTableFactory.SRMRFactory;
import de.allezo.io.file.results.exporter.reportTableFactory.StructuralModelFactory;
import de.allezo.io.file.results.exporter.reportTableFactory.bootstrap.BootstrapDefinedParameterFactory;
import de.allezo.io.file.results.exporter.reportTableFactory.bootstrap.BootstrapDirectEffectsInferenceFactory;
import de.allezo.io.file.results.exporter.reportTableFactory.bootstrap.BootstrapIndirectEffectsInferenceFactory;
import de.allezo.io.file.results.exporter.reportTableFactory.bootstrap.BootstrapInterConstructCorrelationsInferenceFactory;
import de.allezo.io.file.results.exporter.reportTableFactory.bootstrap.BootstrapTotalEffectsInferenceFactory;
import de.allezo.io.file.results.exporter.reportTableFactory.bootstrap.OriginalBootstrapResultsDirectEffectsFactory;
import de.allezo.io.file.results.exporter.reportTableFactory.bootstrap.OriginalBootstrapResultsInterConstructCorrelationsFactory;
import de.allezo.model.calculator.CalculationElement;
import de.allezo.model.calculator.CalculationProfile;

import java.util.ArrayList;

public enum ReportElement {
	/**
	 * The saturated-model fit table needs the SRMR element plus the _O, _P99 and _P95 variants of
	 * SRMR, D_ULS, D_GLS, D_ML and D_G, sixteen elements in all, so isRequired demands that all
	 * sixteen be desired. SRMR_E mirrors this for the estimated model and uses the same factory
	 * class.
	 */
	SRMR("Goodness of model fit (saturated model)",new SRMRFactory(),CalculationElement.SRMR,CalculationElement.SRMR_O,CalculationElement.SRMR_P99,CalculationElement.SRMR_P95,
			CalculationElement.D_ULS_O,CalculationElement.D_ULS_P99,CalculationElement.D_ULS_P95,
			CalculationElement.D_GLS_O,CalculationElement.D_GLS_P99,CalculationElement.D_GLS_P95,
			CalculationElement.D_ML_O,CalculationElement.D_ML_P99,CalculationElement.D_ML_P95,
			CalculationElement.D_G_O,CalculationElement.D_G_P99,CalculationElement.D_G_P95),
	SRMR_E("Goodness of model fit (estimated model)",new SRMRFactory(),CalculationElement.SRMR_E,CalculationElement.SRMR_E_O,CalculationElement.SRMR_E_P99,CalculationElement.SRMR_E_P95,
			CalculationElement.D_ULS_E_O,CalculationElement.D_ULS_E_P99,CalculationElement.D_ULS_E_P95,
			CalculationElement.D_GLS_E_O,CalculationElement.D_GLS_E_P99,CalculationElement.D_GLS_E_P95,
			CalculationElement.D_ML_E_O,CalculationElement.D_ML_E_P99,CalculationElement.D_ML_E_P95,
			CalculationElement.D_G_E_O,CalculationElement.D_G_E_P99,CalculationElement.D_G_E_P95),
	/**
	 * No elements are listed, so isRequired returns true for every profile and
	 * getUnmetPreconditionDependencies returns null. DesignMatrix behaves the same way.
	 */
	ConstructOperationalization("Construct Operationalization",new ConstructOperationalizationFactory()),
	ConstructReliability("Construct Reliability",new ConstructReliabilityFactory(),CalculationElement.RhoA,CalculationElement.RhoC,CalculationElement.CronA),
	ConvergentValidity("Convergent Validity",new ConvergentValidityFactory(),CalculationElement.ConvV),
	/**
	 * Four strings before the factory select the six-argument constructor. The spreadsheet title
	 * differs from the display name and a comment is set, with no unmet-precondition message.
	 */
	DiscriminantValidity("Discriminant Validity: Fornell-Larcker Criterion","Fornell-Larcker Criterion","Squared correlations; AVE in the diagonal.",null,new DiscriminantValidityFactory(),CalculationElement.DiscV),
	/**
	 * HTMT and HTMT2 pass the same factory arguments except the final boolean. The numeric
	 * arguments go to HtmtTableFactory unchanged and are interpreted there, not here.
	 */
	HTMT("Discriminant Validity: Heterotrait-Monotrait Ratio of Correlations (HTMT)","HTMT",null,null,new HtmtTableFactory(true, true, 0.9,0.85, true),CalculationElement.HTMT),
	HTMT2("Discriminant Validity: Heterotrait-Monotrait Ratio of Correlations (HTMT2)","HTMT2",null,null,new HtmtTableFactory(true, true, 0.9,0.85, false),CalculationElement.HTMT2),
	Loadings("Loadings",new MeasurementFactory(),CalculationElement.Loadings),
	IndicatorReliability("Indicator Reliability",new MeasurementFactory(),CalculationElement.IndR),
	CrossLoadings("Cross Loadings",new MeasurementFactory(),CalculationElement.CrossL),
	Weights("Weights",new MeasurementFactory(),CalculationElement.Weights),
	/**
	 * Three strings before the factory select the five-argument constructor. The second string
	 * therefore becomes the comment, not the spreadsheet title, which stays equal to the name. The
	 * null is the unmet-precondition message.
	 */
	VIF("Indicator Multicollinearity","Variance inflation factors (VIF)",null,new MeasurementFactory(),CalculationElement.MCD),
	RSquared("R-Squared",new RSquaredFactory(),CalculationElement.AdjRSq,CalculationElement.RSq),
	PathCoefficients("Path Coefficients",new StructuralModelFactory(),CalculationElement.DirEff),
	TotalEffects("Total Effects",new StructuralModelFactory(),CalculationElement.TotEff),
	IndirectEffects("Indirect Effects",new StructuralModelFactory(),CalculationElement.IndEff),
	EffectOverview("Effect Overview",new EffectOverviewFactory(),CalculationElement.DirEff,CalculationElement.IndEff,CalculationElement.TotEff,CalculationElement.fSq),
	/**
	 * Uses a separate instance of DiscriminantValidity's factory class, driven by IntCC instead of
	 * DiscV and without that entry's title or comment.
	 */
	InterConstructCorrelations("Inter-Construct Correlations", new DiscriminantValidityFactory(),CalculationElement.IntCC),
	DefinedParameters("Defined parameter",new ParameterReportTableFactory(),CalculationElement.DefinedParameters),
	/**
	 * Here the comment is null and only the unmet-precondition message is set. The two
	 * implied-matrix entries below carry the same message but also a distinct spreadsheet title,
	 * set through the six-argument constructor.
	 */
	EmpiricalCorrelationMatrix("Empirical correlation matrix",null,"This output cannot be provided because one or more indicators are used multiple times.",new ICMSMFactory(),CalculationElement.EmpCorrMat),
	ICMSM("Implied correlation matrix of the saturated model","Impl_Cor Saturated Model",null,"This output cannot be provided because one or more indicators are used multiple times.",new ICMSMFactory(),CalculationElement.ICMSM),
	ICMEM("Implied correlation matrix of the estimated model","Impl_Cor Estimated Model",null,"This output cannot be provided because one or more indicators are used multiple times.",new ICMSMFactory(),CalculationElement.ICMEM),
	StdConstructScores("Standardized Construct Scores",new ConstructScoresFactory(),CalculationElement.StdCS),
	UnStdConstructScores("Unstandardized Construct Scores",new ConstructScoresFactory(),CalculationElement.UStdCS),
	DescriptiveStats("Descriptive statistics",new DescriptiveStatisticsFactory(), CalculationElement.DescriptiveStatistics),
	OrigIndicatorScores("Original Indicator Scores",new IndicatorScoresFactory(),CalculationElement.UStdData),
	StdIndicatorScores("Standardized Indicator Scores",new IndicatorScoresFactory(),CalculationElement.StdData),
	IterationHistory("Iteration History",new IterationHistoryFactory(),CalculationElement.IterH),
	DesignMatrix("Design Matrix",new DesignMatrixFactory()),

	/**
	 * Each inference entry requires seven elements of one family (_O, _M, _S, _T, _P2, _P1, _QU).
	 * Dropping any one of them from the profile makes isRequired false for the whole table.
	 */
	B_DirectEffects("Direct Effects Inference",new BootstrapDirectEffectsInferenceFactory(),CalculationElement.DE_O,CalculationElement.DE_M,CalculationElement.DE_S,CalculationElement.DE_T,CalculationElement.DE_P2,CalculationElement.DE_P1,CalculationElement.DE_QU),
	B_IndirectEffects("Indirect Effects Inference",new BootstrapIndirectEffectsInferenceFactory(),CalculationElement.IE_O,CalculationElement.IE_M,CalculationElement.IE_S,CalculationElement.IE_T,CalculationElement.IE_P2,CalculationElement.IE_P1,CalculationElement.IE_QU),
	B_TotalEffects("Total Effects Inference",new BootstrapTotalEffectsInferenceFactory(),CalculationElement.TE_O,CalculationElement.TE_M,CalculationElement.TE_S,CalculationElement.TE_T,CalculationElement.TE_P2,CalculationElement.TE_P1,CalculationElement.TE_QU),
	B_DefinedParameter("Defined parameter Inference",new BootstrapDefinedParameterFactory(),CalculationElement.DP_O,CalculationElement.DP_M,CalculationElement.DP_S,CalculationElement.DP_T,CalculationElement.DP_P2,CalculationElement.DP_P1,CalculationElement.DP_QU),
	B_InterConstructCorrelationInference("Inter Construct Correlations Inference",new BootstrapInterConstructCorrelationsInferenceFactory(),CalculationElement.ICC_O,CalculationElement.ICC_M,CalculationElement.ICC_S,CalculationElement.ICC_T,CalculationElement.ICC_P2,CalculationElement.ICC_P1,CalculationElement.ICC_QU),

	/**
	 * Needs only ICC_T, one of the seven elements of the entry above. A profile can therefore
	 * require this table while the full inference table is not required.
	 */
	B_InterConstructCorrelationTValue("Inter Construct Correlations T-Values",new InterConstructCorrelationTValuesFactory(),CalculationElement.ICC_T),

	B_DirectEffectsResults("Direct Effects per Bootstrap Sample",new OriginalBootstrapResultsDirectEffectsFactory(),CalculationElement.BDER),
	B_InterConstructCorrelationsResults("Inter Construct Correlations per Bootstrap Sample",new OriginalBootstrapResultsInterConstructCorrelationsFactory(),CalculationElement.BICC),

	/**
	 * Uses the same factory class as HTMT but with different constructor arguments, and is tied to
	 * HTMT_95 instead of HTMT.
	 */
	B_HTMT("Discriminant Validity: HTMT Inference","B_HTMT","95% bootstrap quantiles",null,new HtmtTableFactory(true, false, 1.0, 0.0, true), CalculationElement.HTMT_95),
	B_HTMT2("Discriminant Validity: HTMT2 Inference","B_HTMT2","95% bootstrap quantiles",null,new HtmtTableFactory(true, false, 1.0, 0.0, false), CalculationElement.HTMT2_95),

	B_LoadingsTvalues("Loadings T-Values",new MeasurementFactory(),CalculationElement.LoadingsT),
	B_WeightsTvalues("Weights T-Values",new MeasurementFactory(),CalculationElement.WeightsT),
	/**
	 * The single-value bootstrap tables below reuse the measurement, structural and parameter
	 * factory classes of the non-bootstrap tables, each with one element. DE_T, DE_M, DE_S, DE_P1,
	 * DE_P2 and DE_QU also appear in B_DirectEffects.
	 */
	B_DirEffTvalues("Direct effects T-Values",new StructuralModelFactory(),CalculationElement.DE_T),
	B_DefinedParameterTvalues("Defined parameter T-Values",new ParameterReportTableFactory(),CalculationElement.DP_T),

	B_LoadingsMean("Loadings mean",new MeasurementFactory(),CalculationElement.L_M),
	B_WeightsMean("Weights mean",new MeasurementFactory(),CalculationElement.W_M),
	B_DirEffMean("Direct effects mean",new StructuralModelFactory(),CalculationElement.DE_M),
	B_DefinedParameterMean("Defined parameter mean",new ParameterReportTableFactory(),CalculationElement.DP_M),

	B_LoadingsSTDev("Loadings standard error",new MeasurementFactory(),CalculationElement.L_S),
	B_WeightsSTDev("Weights standard error",new MeasurementFactory(),CalculationElement.W_S),
	B_DirEffSTDev("Direct effects standard error",new StructuralModelFactory(),CalculationElement.DE_S),
	B_DefinedParameterSTDev("Defined parameter standard error",new ParameterReportTableFactory(),CalculationElement.DP_S),

	B_LoadingsPValue1Sided("Loadings p-value 1-sided",new MeasurementFactory(),CalculationElement.LoadingsPValue1Sided),
	B_WeightsPValue1Sided("Weights p-value 1-sided",new MeasurementFactory(),CalculationElement.WeightsPValue1Sided),
	B_DirEffPValue1Sided("Direct effects p-value 1-sided",new StructuralModelFactory(),CalculationElement.DE_P1),
	B_DefinedParameterPValue1Sided("Defined parameter p-value 1-sided",new ParameterReportTableFactory(),CalculationElement.DP_P1),

	B_LoadingsPValue2Sided("Loadings p-value 2-sided",new MeasurementFactory(),CalculationElement.LoadingsPValue2Sided),
	B_WeightsPValue2Sided("Weights p-value 2-sided",new MeasurementFactory(),CalculationElement.WeightsPValue2Sided),
	B_DirEffPValue2Sided("Direct effects p-value 2-sided",new StructuralModelFactory(),CalculationElement.DE_P2),
	B_DefinedParameterPValue2Sided("Defined parameter p-value 2-sided",new ParameterReportTableFactory(),CalculationElement.DP_P2),

	/**
	 * All four quantile rows of a family (0,5%, 2,5%, 97,5%, 99,5%) list the same element, such as
	 * L_QU. As a result, isRequired and the precondition lookup give the same answer for each of
	 * them, and only the constant itself tells the quantiles apart.
	 */
	B_Loadings05quantile("Loadings 0,5% quantile",new MeasurementFactory(),CalculationElement.L_QU),
	B_Weights05quantile("Weights 0,5% quantile",new MeasurementFactory(),CalculationElement.W_QU),
	B_DirEff05quantile("Direct effects 0,5% quantile",new StructuralModelFactory(),CalculationElement.DE_QU),
	B_DefinedParameter05quantile("Defined parameter 0,5% quantile",new ParameterReportTableFactory(),CalculationElement.DP_QU),

	B_Loadings25quantile("Loadings 2,5% quantile",new MeasurementFactory(),CalculationElement.L_QU),
	B_Weights25quantile("Weights 2,5% quantile",new MeasurementFactory(),CalculationElement.W_QU),
	B_DirEff25quantile("Direct effects 2,5% quantile",new StructuralModelFactory(),CalculationElement.DE_QU),
	B_DefinedParameter25quantile("Defined parameter 2,5% quantile",new ParameterReportTableFactory(),CalculationElement.DP_QU),

	B_Loadings975quantile("Loadings 97,5% quantile",new MeasurementFactory(),CalculationElement.L_QU),
	B_Weights975quantile("Weights 97,5% quantile",new MeasurementFactory(),CalculationElement.W_QU),
	B_DirEff975quantile("Direct effects 97,5% quantile",new StructuralModelFactory(),CalculationElement.DE_QU),
	B_DefinedParameter975quantile("Defined parameter 97,5% quantile",new ParameterReportTableFactory(),CalculationElement.DP_QU),

	B_Loadings995quantile("Loadings 99,5% quantile",new MeasurementFactory(),CalculationElement.L_QU),
	B_Weights995quantile("Weights 99,5% quantile",new MeasurementFactory(),CalculationElement.W_QU),
	B_DirEff995quantile("Direct effects 99,5% quantile",new StructuralModelFactory(),CalculationElement.DE_QU),
	B_DefinedParameter995quantile("Defined parameter 99,5% quantile",new ParameterReportTableFactory(),CalculationElement.DP_QU);

	/**
	 * Display text, which toString also returns. The enum's built-in name() still yields the
	 * constant identifier, such as B_HTMT.
	 */
	public final String name;
	/**
	 * Equals name unless the six-argument constructor supplied a separate spreadsheet title.
	 */
	public final String excelTitle;
	/**
	 * Optional note; it is null for every entry built with the three-argument constructor.
	 */
	public final String comment;
	/**
	 * Null unless an entry sets it; only EmpiricalCorrelationMatrix, ICMSM and ICMEM do.
	 */
	public final String unmetPreconditionMessage;
	
	/**
	 * Stores the varargs array as passed, so it is an empty array rather than null when no
	 * elements were given.
	 */
	public final CalculationElement[] elements;
	public final ReportTableFactory factory;
	
	/**
	 * Shortest form: the spreadsheet title copies name, and the comment and unmet-precondition
	 * message are null.
	 */
	private ReportElement(String name,ReportTableFactory factory,CalculationElement ...elements) {
		this(name,name,null,null,factory,elements);
	}
	/**
	 * The second string is a comment, not a title; the title is set to name.
	 */
	private ReportElement(String name,String comment,String missingPreconditionText,ReportTableFactory factory,CalculationElement ...elements) {
		this(name,name,comment,missingPreconditionText,factory,elements);
	}
	private ReportElement(String name,String excelTitle,String comment,String unmetPreconditionMessage,ReportTableFactory factory,CalculationElement ...elements) {
		this.name = name;
		this.excelTitle=excelTitle;
		this.comment=comment;
		this.unmetPreconditionMessage=unmetPreconditionMessage;
		this.elements = elements;
		this.factory = factory;
	}
	
	/**
	 * Returns true only when the profile desires every listed element. Example:
	 * ConstructReliability is left out if the profile desires RhoA and RhoC but not CronA.
	 */
	public boolean isRequired(CalculationProfile profile) {
		// An entry with no elements depends on no calculation, so it is always included.
		if(elements.length==0) return true;
		for(CalculationElement e : elements)
			if(!profile.isDesired(e))
				return false;
		return true;
	}

	@Override
	public String toString() {
		return this.name;
	}
	
	/**
	 * Checks elements in declaration order and returns the dependency list of the first one the
	 * profile reports as blocked. Blocked elements after that one are not reported.
	 */
	public ArrayList<CalculationElement> getUnmetPreconditionDependencies(CalculationProfile profile){
		for(CalculationElement e : elements)
			if(profile.hasUnmetPreconditionDependencies(e))
				return profile.getUnmetPreconditionDependencies(e);
		// Reached when no element is blocked or the array is empty, so callers must handle null.
		return null;
	}

}
