/*
 * Defines a model type for confirmatory composite and factor analysis whose inner model cannot be
 * modified. getCCFAType classifies a graph as CCA, CFA or combined CCFA from its counts of
 * emergent and latent nodes, and CCFAType supplies a name prefix for each. Report selection is
 * restricted: adaptCalculationProfile keeps only the report elements that both the caller's
 * profile and the fixed static CCFAProfile select.
 */
package de.allezo.model;

import de.allezo.core.Session;
import de.allezo.gui.draw.DrawableGraph;
import de.allezo.io.file.results.exporter.ReportElement;
import de.allezo.model.calculator.CalculationElement;
import de.allezo.model.calculator.CalculationProfile;
import de.allezo.model.graph.Graph;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A CCFA model represents a confirmatory composite analysis
 * 
 * <p>
 *
 */
public class CCFAModel extends Model {
	/**
	 * CCFAType
	 * 
	 *
	 */
	public enum CCFAType {
		CCA("CCA_"), CFA("CFA_"), CCFA("CCFA_");
		
		private final String prefix_;
		CCFAType(String prefix) {
			prefix_ = prefix;
		}
		
		/**
		 * @return String
		 */
		public String getPrefix() {
			return prefix_;
		}
	}
	
	/**
	 * @param graph Graph
	 * @return CCFA Type
	 */
	public static CCFAType getCCFAType(Graph graph) {
		// CFA is the fallback, so a graph with neither emergent nor latent nodes is also CFA.
		// Example: 2 emergent and 0 latent gives CCA; 2 and 3 gives CCFA; 0 and 3 gives CFA.
		CCFAType ccfaType = CCFAType.CFA;
		int emergentNodes = graph.getEmergentNodes().size();
		int latentNodes = graph.getLatentNodes().size();
		if (emergentNodes > 0 && latentNodes > 0)
			ccfaType = CCFAType.CCFA;
		else if (emergentNodes > 0)
			ccfaType = CCFAType.CCA;
		return ccfaType;
	}
	
	/**
	 * Fixed set of report elements this model type can produce; built once in the static block and
	 * read only as a filter in adaptCalculationProfile.
	 */
	private static final CalculationProfile CCFAProfile;
	
	static {
		CCFAProfile = new CalculationProfile(
				new ArrayList<ReportElement>(Arrays.asList(ReportElement.ConstructOperationalization, ReportElement.ConstructReliability, ReportElement.ConvergentValidity, 
						ReportElement.DiscriminantValidity, ReportElement.HTMT, ReportElement.HTMT2, ReportElement.Loadings, ReportElement.IndicatorReliability, ReportElement.CrossLoadings,
						ReportElement.Weights, ReportElement.VIF, ReportElement.InterConstructCorrelations, ReportElement.EmpiricalCorrelationMatrix, ReportElement.ICMSM,
						ReportElement.StdConstructScores, ReportElement.UnStdConstructScores, ReportElement.DescriptiveStats, ReportElement.OrigIndicatorScores,
						ReportElement.StdIndicatorScores, ReportElement.DiscriminantValidity, ReportElement.B_LoadingsTvalues, ReportElement.B_WeightsTvalues,
						ReportElement.IterationHistory, ReportElement.DesignMatrix, ReportElement.B_InterConstructCorrelationTValue, ReportElement.B_InterConstructCorrelationInference,
						ReportElement.B_InterConstructCorrelationsResults, ReportElement.B_HTMT, ReportElement.B_HTMT2, ReportElement.SRMR
		            )
				),
	            "Standard CCA/CFA"
	           );
	}
	
	/**
	 * @param ccfaType CCFAType
	 * @param project Project
	 * @param name String
	 * @param graph Graph
	 * @param drawableGraph DrawableGraph
	 */
	public CCFAModel(CCFAType ccfaType, Project project, String name, Graph graph, DrawableGraph drawableGraph) {
		super(project, name, graph, drawableGraph);
	}
	
	@Override
	public String getType() {
		return "cca";		
	}
	
	@Override
	public boolean modificationsAllowed() {
		// Returning false marks the model as read-only; setStatusMessage shows the matching notice
		// in the main window's status bar.
		return false;
	}

	@Override
	public CalculationElement getGraphEdgeCalculationElement() {
		return CalculationElement.IntCC;
	}

	@Override
	public CalculationElement getGraphEdgeSignificanceCalculationElement() {
		return CalculationElement.ICC_P2;
	}

	@Override
	public CalculationElement getGraphNodeCalculationElement() {
		return null;
	}

	@Override
	protected CalculationProfile adaptCalculationProfile(CalculationProfile profileToUse) {
		// The new profile keeps the caller's name but starts empty, so its selections come only
		// from the intersection built below.
		CalculationProfile newProfile = new CalculationProfile(profileToUse.getName());
		ArrayList<ReportElement> desiredReportElements = new ArrayList<>();
		for (ReportElement e : ReportElement.values())
			if (profileToUse.isDesired(e) && CCFAProfile.isDesired(e)) 
				desiredReportElements.add(e);
		// Mandatory calculation elements are set to an empty array, so the adapted profile carries
		// none.
		newProfile.setMandatoryElements(new CalculationElement[0]);
		newProfile.setDesiredReportElements(desiredReportElements);
		return newProfile;
	}

	@Override
	public void setStatusMessage() {
		Session.getSession().getWindow().getStatusBarMessageHandler().showMessage("You are conducting a confirmatory composite analysis. It is not possible to modify the inner model.");
	}
}
