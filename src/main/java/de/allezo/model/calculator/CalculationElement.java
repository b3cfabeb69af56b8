/*
 * Defines a fixed catalogue of calculation results, each with a display description and the Stage
 * it belongs to, and wires them into a dependency graph when the enum class is initialized. The
 * static block walks every constant in declaration order. The configure switch records which
 * results each one needs, split into ordinary, BS, JS and SRMR prerequisites, and each such edge
 * is mirrored into the prerequisite's allows list. Callers read the graph through the getters and
 * can ask preconditionFulfilled whether a result can be computed for a given Graph; only ICMSM and
 * ICMEM narrow that check.
 */
package de.allezo.model.calculator;

import de.allezo.model.calculator.CalcExecManager.Stage;
import de.allezo.model.graph.Graph;
import de.allezo.model.graph.GraphIndicator;
import de.allezo.model.graph.GraphNode;

import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Constants are grouped by Stage: Iterative, then SRMR_SAT and SRMR_EST, whose descriptions refer
 * to the saturated and the estimated model, then BSEvaluation for statistics built on bootstrapped
 * values. Declaration order matters, because values() and therefore the order of entries in each
 * allows list follow it.
 */
public enum CalculationElement {
	Weights("Weights", Stage.Iterative), Loadings("Loadings", Stage.Iterative), CrossL("Cross loadings", Stage.Iterative), IndR("Indicator reliability", Stage.Iterative), CronA("Cronbach's alpha",
			Stage.Iterative), RhoA("Dijkstra-Henseler\u2019s rho", Stage.Iterative), RhoC("J\u00f6reskog's rho", Stage.Iterative), ConvV("Convergent validity", Stage.Iterative), DiscV("Discriminant validity",
			Stage.Iterative), MCD("Multicollinearity diagnostics", Stage.Iterative), RSq("R-squares", Stage.Iterative), AdjRSq("Adjusted R-squares", Stage.Iterative), IntCC("Inter-construct correlations",
			Stage.Iterative), ImpIntCC("Implied inter-construct correlations", Stage.Iterative), DirEff("Direct effects", Stage.Iterative), IndEff("Indirect effects", Stage.Iterative), TotEff("Total effects", Stage.Iterative), fSq(
			"Effect sizes (f-squares)", Stage.Iterative), EmpCorrMat("Empirical correlation matrix", Stage.Iterative), ICMSM("Implied correlation matrix of the saturated model", Stage.Iterative) {
		// Rejects the graph when any indicator is met twice while walking all nodes' indicator
		// lists. Sameness is judged by ArrayList.contains, so it follows GraphIndicator.equals,
		// and an indicator repeated inside one node fails too. Example: node A with x1, x2 and
		// node B with x2 returns false at B's x2; a graph with no nodes returns true.
		public boolean preconditionFulfilled(Graph g) {
			// Not computable if the same indicator is used by more than one node
			ArrayList<GraphIndicator> indicators = new ArrayList<GraphIndicator>();
			// Each contains call is a linear scan, so the check costs time quadratic in the total
			// number of indicators.
			for (GraphNode n : g.getNodes())
				for (GraphIndicator i : n.getIndicators()) {
					if (indicators.contains(i))
						return false;
					else
						indicators.add(i);
				}
			// Reached only when no indicator repeats; it defers to the base rule, which returns
			// true.
			return super.preconditionFulfilled(g);
		}
	}, ICMEM("Implied correlation matrix of the estimated model", Stage.Iterative) {
		// Same duplicate-indicator rule as ICMSM, written out again in this constant body; a
		// change to one should be copied to the other so both implied-matrix results stay equally
		// available.
		public boolean preconditionFulfilled(Graph g) {
			// Not computable if the same indicator is used by more than one node
			ArrayList<GraphIndicator> indicators = new ArrayList<GraphIndicator>();
			for (GraphNode n : g.getNodes()) {
				for (GraphIndicator i : n.getIndicators()) {
					// Returns on the first repeat, so the remaining nodes are not visited.
					if (indicators.contains(i)) { return false; }
					indicators.add(i);
				}
			}
			return super.preconditionFulfilled(g);
		}
	}, HTMT("HTMT", Stage.Iterative), HTMT2("HTMT2", Stage.Iterative), SRMR("SRMR", Stage.Iterative), D_ULS("D_ULS", Stage.Iterative), D_GLS("D_GLS", Stage.Iterative), D_ML("D_ML", Stage.Iterative), D_G(
			"D_G", Stage.Iterative), SRMR_E("SRMR_E", Stage.Iterative), D_ULS_E("D_ULS_E", Stage.Iterative), D_GLS_E("D_GLS_E", Stage.Iterative), D_ML_E("D_ML_E", Stage.Iterative), D_G_E("D_G_E",
			Stage.Iterative), StdCS("Standardized construct scores", Stage.Iterative), UStdCS("Unstandardized construct scores", Stage.Iterative), ConstrM("Construct means", Stage.Iterative), UStdData(
			"Unstandardized data", Stage.Iterative), StdData("Standardized data", Stage.Iterative), IterH("Iteration history", Stage.Iterative), AIC("Average Indicator Correlation", Stage.Iterative), StdCorr(
			"Standardized data correlation", Stage.Iterative), InitWeights("Initial weights", Stage.Iterative), WeightsIter("Weights after iteration", Stage.Iterative), IncCC(
			"Inconsistent Construct Correlation", Stage.Iterative), CiSq("Ci Square", Stage.Iterative), Ci("Ci", Stage.Iterative), Betas("Betas", Stage.Iterative), DescriptiveStatistics("Descriptive statistics",
			Stage.Iterative), DefinedParameters("Defined parameter", Stage.Iterative),

	/**
	 * Every SRMR_SAT entry depends, directly or through a bootstrapped value, on one of SRMR,
	 * D_ULS, D_GLS, D_ML or D_G from the Iterative block.
	 */
	SRMR_O("Original SRMR", Stage.SRMR_SAT), BSRMR("Bootstrapped SRMR", Stage.SRMR_SAT), SRMR_Rank("SRMR rank", Stage.SRMR_SAT), SRMR_P99("Goodness of model fit: Standardized root mean square residual (SRMR), 99% percentile",
			Stage.SRMR_SAT), SRMR_P95(
			"Goodness of model fit: Standardized root mean square residual (SRMR), 95% percentile",
			Stage.SRMR_SAT), D_ULS_O("Original d_ULS_O", Stage.SRMR_SAT), D_GLS_O("Original d_GLS_O", Stage.SRMR_SAT), D_ML_O("Original d_ML_O", Stage.SRMR_SAT), D_G_O(
			"Original d_G_O", Stage.SRMR_SAT), BD_ULS("Bootstrapped d_ULS_O", Stage.SRMR_SAT), BD_GLS("Bootstrapped d_GLS_O", Stage.SRMR_SAT), BD_ML("Bootstrapped d_ML_O", Stage.SRMR_SAT), BD_G(
			"Bootstrapped d_G_O", Stage.SRMR_SAT), D_ULS_Rank("d_ULS_O Rank", Stage.SRMR_SAT), D_GLS_Rank("d_GLS_O Rank", Stage.SRMR_SAT), D_ML_Rank("d_ML_O Rank", Stage.SRMR_SAT), D_G_Rank("d_G_O Rank",
			Stage.SRMR_SAT), D_ULS_P99("d_ULS_O, 99% percentile", Stage.SRMR_SAT), D_GLS_P99("d_GLS_O, 99% percentile", Stage.SRMR_SAT), D_ML_P99("d_ML_O, 99% percentile", Stage.SRMR_SAT), D_G_P99(
			"d_G_O, 99% percentile", Stage.SRMR_SAT), D_ULS_P95("d_ULS_O, 95% percentile", Stage.SRMR_SAT), D_GLS_P95("d_GLS_O, 95% percentile", Stage.SRMR_SAT), D_ML_P95("d_ML_O, 95% percentile",
			Stage.SRMR_SAT), D_G_P95("d_G_O, 95% percentile", Stage.SRMR_SAT),

	/**
	 * Every SRMR_EST entry depends in the same way on one of SRMR_E, D_ULS_E, D_GLS_E, D_ML_E or
	 * D_G_E.
	 */
	SRMR_E_O("Original SRMR (estimated model)", Stage.SRMR_EST), BSRMR_E("Bootstrapped SRMR (estimated model)", Stage.SRMR_EST), SRMR_E_Rank("SRMR rank (estimated model)", Stage.SRMR_EST), SRMR_E_P99(
			"Goodness of model fit: Standardized root mean square residual (SRMR), 99% percentile (estimated model)", Stage.SRMR_EST), SRMR_E_P95(
			"Goodness of model fit: Standardized root mean square residual (SRMR), 95% percentile (estimated model)",
			Stage.SRMR_EST), D_ULS_E_O("Original d_ULS_O (estimated model)", Stage.SRMR_EST), D_GLS_E_O("Original d_GLS_O (estimated model)", Stage.SRMR_EST), D_ML_E_O("Original d_ML_O (estimated model)",
			Stage.SRMR_EST), D_G_E_O("Original d_G_O (estimated model)", Stage.SRMR_EST), BD_ULS_E("Bootstrapped d_ULS_O (estimated model)", Stage.SRMR_EST), BD_GLS_E("Bootstrapped d_GLS_O (estimated model)",
			Stage.SRMR_EST), BD_ML_E("Bootstrapped d_ML_O (estimated model)", Stage.SRMR_EST), BD_G_E("Bootstrapped d_G_O (estimated model)", Stage.SRMR_EST), D_ULS_E_Rank("d_ULS_O Rank (estimated model)",
			Stage.SRMR_EST), D_GLS_E_Rank("d_GLS_O Rank (estimated model)", Stage.SRMR_EST), D_ML_E_Rank("d_ML_O Rank (estimated model)", Stage.SRMR_EST), D_G_E_Rank("d_G_O Rank (estimated model)",
			Stage.SRMR_EST), D_ULS_E_P99("d_ULS_O, 99% percentile (estimated model)", Stage.SRMR_EST), D_GLS_E_P99("d_GLS_O, 99% percentile (estimated model)", Stage.SRMR_EST), D_ML_E_P99(
			"d_ML_O, 99% percentile (estimated model)", Stage.SRMR_EST), D_G_E_P99("d_G_O, 99% percentile (estimated model)", Stage.SRMR_EST), D_ULS_E_P95("d_ULS_O, 95% percentile (estimated model)",
			Stage.SRMR_EST), D_GLS_E_P95("d_GLS_O, 95% percentile (estimated model)", Stage.SRMR_EST), D_ML_E_P95("d_ML_O, 95% percentile (estimated model)", Stage.SRMR_EST), D_G_E_P95(
			"d_G_O, 95% percentile (estimated model)", Stage.SRMR_EST),

	/**
	 * BSEvaluation entries form families: direct, indirect and total effects, defined parameters,
	 * inter-construct correlations, weights, loadings, HTMT and HTMT2. In each family the
	 * B-prefixed bootstrapped value is the only requiresBS link to the Iterative result. The _O
	 * original-value entries require that result directly, and the rest build on the bootstrapped
	 * value.
	 */
	DE_S("Direct effects standard error", Stage.BSEvaluation), DE_T("Direct effects t-value", Stage.BSEvaluation), DE_P2("Direct effects p-value two-tailed", Stage.BSEvaluation), DE_P1(
			"Direct effects p-value one-tailed", Stage.BSEvaluation), DE_M("Direct effects mean", Stage.BSEvaluation), DE_Rank("Direct effects rank", Stage.BSEvaluation), BDE("Bootstrapped direct effects",
			Stage.BSEvaluation), BDER("Bootstrap results direct effects", Stage.BSEvaluation), DE_O("Direct effects original coefficient", Stage.BSEvaluation), DE_P95(
			"Direct effects percentile 95% confidence interval", Stage.BSEvaluation), DE_P99("Direct effects percentile 99% confidence interval", Stage.BSEvaluation), DE_QU("Direct effects quantiles",
			Stage.BSEvaluation), IE_S("Indirect effects standard error", Stage.BSEvaluation), IE_T("Indirect effects t-value", Stage.BSEvaluation), IE_P2("Indirect effects p-value two-tailed",
			Stage.BSEvaluation), IE_P1("Indirect effects p-value one-tailed", Stage.BSEvaluation), IE_M("Indirect effects mean", Stage.BSEvaluation), BIE("Bootstrapped indirect effects",
			Stage.BSEvaluation), IE_O("Indirect effects original coefficient", Stage.BSEvaluation), IE_Rank("Indirect effects rank", Stage.BSEvaluation), IE_P95(
			"Indirect effects percentile 95% confidence interval", Stage.BSEvaluation), IE_P99("Indirect effects percentile 99% confidence interval", Stage.BSEvaluation), IE_QU("Indirect effects quantiles",
			Stage.BSEvaluation), TE_S("Total effects standard error", Stage.BSEvaluation), TE_T("Total effects t-value", Stage.BSEvaluation), TE_P2("Total effects p-value two-tailed", Stage.BSEvaluation), TE_P1(
			"Total effects p-value one-tailed", Stage.BSEvaluation), TE_M("Total effects mean", Stage.BSEvaluation), BTE("Bootstrapped total effects", Stage.BSEvaluation), TE_Rank("Total effects rank",
			Stage.BSEvaluation), TE_O("Total effects original coefficient", Stage.BSEvaluation), TE_P95("Total effects percentile 95% confidence interval", Stage.BSEvaluation), TE_P99(
			"Total effects percentile 99% confidence interval", Stage.BSEvaluation), TE_QU("Total effects quantiles", Stage.BSEvaluation), DP_S("Defined parameter standard error", Stage.BSEvaluation), DP_T(
			"Defined parameter t-value", Stage.BSEvaluation), DP_P2("Defined parameter p-value two-tailed", Stage.BSEvaluation), DP_P1("Defined parameter p-value one-tailed", Stage.BSEvaluation), DP_M(
			"Defined parameter mean", Stage.BSEvaluation), BDP("Bootstrapped defined parameter", Stage.BSEvaluation), DP_Rank("Defined parameter rank", Stage.BSEvaluation), DP_O(
			"Defined parameter original coefficient", Stage.BSEvaluation), DP_P95("Defined parameter percentile 95% confidence interval", Stage.BSEvaluation), DP_P99("Defined parameter percentile 99% confidence interval",
			Stage.BSEvaluation), DP_QU("Defined parameter quantiles", Stage.BSEvaluation), ICC_S("Inter construct correlation standard error", Stage.BSEvaluation), ICC_T("Inter construct correlation t-value",
			Stage.BSEvaluation), ICC_P2("Inter construct correlation p-value two-tailed", Stage.BSEvaluation), ICC_P1("Inter construct correlation p-value one-tailed", Stage.BSEvaluation), ICC_M(
			"Inter construct correlation mean", Stage.BSEvaluation), BICC("Inter construct correlation parameter", Stage.BSEvaluation), BICCR("Bootstrap results direct effects", Stage.BSEvaluation), ICC_Rank(
			"Inter construct correlation rank", Stage.BSEvaluation), ICC_O("Inter construct correlation original coefficient", Stage.BSEvaluation), ICC_P95(
			"Inter construct correlation percentile 95% confidence interval", Stage.BSEvaluation), ICC_P99("Inter construct correlation percentile 99% confidence interval", Stage.BSEvaluation), ICC_QU(
			"Inter construct correlation quantiles", Stage.BSEvaluation), W_O("Weights original", Stage.BSEvaluation), W_M("Weights mean", Stage.BSEvaluation), W_S("Weights standard error",
			Stage.BSEvaluation), WeightsT("Weights t-value", Stage.BSEvaluation), WeightsPValue1Sided("Weights p-value one-tailed", Stage.BSEvaluation), WeightsPValue2Sided("Weights p-value two-tailed",
			Stage.BSEvaluation), BW("Bootstrapped weights", Stage.BSEvaluation), W_QU("Weights quantiles", Stage.BSEvaluation), W_Rank("Weights rank", Stage.BSEvaluation), L_O("Loadings original",
			Stage.BSEvaluation), L_S("Loadings standard error", Stage.BSEvaluation), L_M("Loadings mean", Stage.BSEvaluation), LoadingsT("Loadings t-value", Stage.BSEvaluation), LoadingsPValue1Sided(
			"Loadings p-value one-tailed", Stage.BSEvaluation), LoadingsPValue2Sided("Loadings p-value two-tailed", Stage.BSEvaluation), BL("Bootstrapped loadings", Stage.BSEvaluation), L_QU("Loadings quantiles",
			Stage.BSEvaluation), L_Rank("Loadings rank", Stage.BSEvaluation), BHTMT("Bootstrapped HTMT", Stage.BSEvaluation), HTMT_Rank("Bootstrapped HTMT rank", Stage.BSEvaluation), HTMT_Interm(
			"Intermediate HTMT 95% percentile", Stage.BSEvaluation), HTMT_95("Discriminant Validity: HTMT, 95% percentile", Stage.BSEvaluation), BHTMT2("Bootstrapped HTMT2", Stage.BSEvaluation), HTMT2_Rank(
			"Bootstrapped HTMT2 rank", Stage.BSEvaluation), HTMT2_Interm("Intermediate HTMT2 95% percentile", Stage.BSEvaluation), HTMT2_95("Discriminant Validity: HTMT2, 95% percentile", Stage.BSEvaluation);

	/**
	 * Declared before the static block because static initializers run in textual order after the
	 * constants. configure's default branch logs through this field, so moving it below the block
	 * would leave it null during configuration.
	 */
	private final static Logger log = Logger.getLogger(CalculationElement.class);

	static {
		// Wiring runs here rather than in the constructor because a constant's constructor sees
		// constants declared after it as null. By this point all constants exist with their empty
		// lists.
		configure();
	}

	/**
	 * Ordinary prerequisites: results of the same run that must exist before this one.
	 */
	private final ArrayList<CalculationElement> requires;
	/**
	 * Reverse edges: every element that names this one in any of the four prerequisite lists, so
	 * the kind of dependency cannot be told from here.
	 */
	private final ArrayList<CalculationElement> allows;
	/**
	 * Prerequisites taken from bootstrap samples, filled by requiresBS; for example, BW lists
	 * Weights here.
	 */
	private final ArrayList<CalculationElement> requiresBS;
	/**
	 * Written to only through requiresJS.
	 */
	private final ArrayList<CalculationElement> requiresJS;
	/**
	 * Prerequisites for the SRMR-stage bootstrapped values; for example, BSRMR lists SRMR here and
	 * BD_ULS lists D_ULS.
	 */
	private final ArrayList<CalculationElement> requiresSRMR;
	private final String description;
	/**
	 * The Stage group the constant was declared in, read through getStage.
	 */
	private final Stage stage;

	/**
	 * Stores only the description and stage and creates empty lists; edges are added later by the
	 * static block, so the lists stay empty until class initialization finishes.
	 */
	private CalculationElement(String description, Stage stage) {
		this.stage = stage;
		this.description = description;
		requires = new ArrayList<CalculationElement>();
		requiresBS = new ArrayList<CalculationElement>();
		requiresJS = new ArrayList<CalculationElement>();
		requiresSRMR = new ArrayList<CalculationElement>();
		allows = new ArrayList<CalculationElement>();
	}

	/**
	 * Base rule: every element is computable for any graph, even null, since the argument is not
	 * read; ICMSM and ICMEM override it.
	 */
	public boolean preconditionFulfilled(Graph g) {
		return true;
	}

	/**
	 * Returns the human-readable description, so string concatenation and logging, such as the
	 * error in configure's default branch, show it instead of the constant name.
	 */
	public String toString() {
		return description;
	}

	public Stage getStage() {
		return stage;
	}

	/**
	 * Visits constants in declaration order; each call only appends to lists, so the order decides
	 * only the order of entries in allows lists. Example: UStdData.allows ends as [UStdCS,
	 * StdData, DescriptiveStatistics], the order in which those dependants are declared.
	 */
	private static void configure() {
		for (CalculationElement e : CalculationElement.values())
			configure(e);
	}

	/**
	 * Adds each argument as an ordinary prerequisite and records this element in the argument's
	 * allows list, keeping both directions in step. There is no duplicate check, so an argument
	 * passed twice is stored twice.
	 */
	private void requires(CalculationElement... e) {
		for (CalculationElement ce : e) {
			requires.add(ce);
			ce.allows.add(this);
		}
	}

	/**
	 * Same two-way link as requires, but the forward edge goes to requiresBS.
	 */
	private void requiresBS(CalculationElement... e) {
		for (CalculationElement ces : e) {
			requiresBS.add(ces);
			ces.allows.add(this);
		}
	}

	/**
	 * Same two-way link, with the forward edge in requiresJS.
	 */
	private void requiresJS(CalculationElement... e) {
		for (CalculationElement ces : e) {
			requiresJS.add(ces);
			ces.allows.add(this);
		}
	}

	/**
	 * Same two-way link, with the forward edge in requiresSRMR.
	 */
	private void requiresSRMR(CalculationElement... e) {
		for (CalculationElement ces : e) {
			requiresSRMR.add(ces);
			ces.allows.add(this);
		}
	}

	/**
	 * Each case declares what one element needs, and chains resolve across cases. Example: Weights
	 * needs StdCS, WeightsIter and StdData; WeightsIter needs IterH; IterH needs StdData, MCD,
	 * InitWeights and StdCorr; InitWeights needs StdCorr; StdCorr needs StdData; StdData needs
	 * UStdData, which needs nothing. A new constant needs a case here, or the default branch logs
	 * an error and the constant keeps no prerequisites.
	 */
	private static void configure(CalculationElement e) {
		switch (e) {
			case StdCorr:
				e.requires(StdData);
				break;
			case InitWeights:
				e.requires(StdCorr);
				break;
			// Root of the graph: the empty case records that raw data needs nothing and keeps the
			// default branch from logging an error for it.
			case UStdData:
				break;
			case StdData:
				e.requires(UStdData);
				break;
			case MCD:
				e.requires(StdData);
				break;
			// IterH gathers the inputs of the iteration; WeightsIter, and through it StdCS and
			// Weights, hang off it.
			case IterH:
				e.requires(StdData, MCD, InitWeights, StdCorr);
				break;
			case AIC:
				e.requires(StdData);
				break;
			case WeightsIter:
				e.requires(IterH);
				break;
			case CronA:
				e.requires(AIC);
				break;
			case StdCS:
				e.requires(StdData, WeightsIter);
				break;
			case Weights:
				e.requires(StdCS, WeightsIter, StdData);
				break;
			case UStdCS:
				e.requires(WeightsIter, UStdData);
				break;
			case CrossL:
				// CrossL also needs RhoA, CronA and Loadings, so any order that respects requires
				// places it after both reliability measures.
				e.requires(StdCS, StdData, RhoA, CronA, Loadings);
				break;
			case IncCC:
				e.requires(StdCS);
				break;
			case CiSq:
				e.requires(Weights);
				break;
			case ConstrM:
				e.requires(UStdCS);
				break;
			case Ci:
				e.requires(CiSq);
				break;
			// RhoA needs CiSq, which itself needs Weights; the direct edge to Weights adds no
			// further order constraint.
			case RhoA:
				e.requires(CiSq, Weights);
				break;
			case Loadings:
				e.requires(StdCS, Ci, StdData, Weights);
				break;
			case IntCC:
				e.requires(IncCC, RhoA, CronA);
				break;
			// ImpIntCC needs RSq and DirEff, both of which need Betas, which needs IntCC. ICMEM
			// builds on ImpIntCC, so the estimated-model fit values depend on this whole chain.
			case ImpIntCC:
				e.requires(IntCC, RSq, DirEff);
				break;
			case IndR:
				e.requires(Loadings);
				break;
			case Betas:
				e.requires(IntCC);
				break;
			case RhoC:
				e.requires(Loadings, IndR);
				break;
			case ConvV:
				e.requires(IndR);
				break;
			case RSq:
				e.requires(IntCC, Betas);
				break;
			case IndEff:
				e.requires(Betas);
				break;
			case DirEff:
				e.requires(Betas);
				break;
			case fSq:
				e.requires(Betas, IntCC);
				break;
			case EmpCorrMat:
				e.requires(StdData);
				break;
			case HTMT:
				e.requires(EmpCorrMat);
				break;
			case HTMT2:
				e.requires(EmpCorrMat);
				break;
			// ICMSM uses IntCC directly while ICMEM uses ImpIntCC; the SRMR..D_G and SRMR_E..D_G_E
			// values below inherit this split.
			case ICMSM:
				e.requires(Loadings, EmpCorrMat, IntCC);
				break;
			case ICMEM:
				e.requires(Loadings, EmpCorrMat, ImpIntCC);
				break;
			case SRMR:
				e.requires(ICMSM, EmpCorrMat);
				break;
			case D_ULS:
				e.requires(ICMSM, EmpCorrMat);
				break;
			case D_GLS:
				e.requires(ICMSM, EmpCorrMat);
				break;
			case D_ML:
				e.requires(ICMSM, EmpCorrMat);
				break;
			case D_G:
				e.requires(ICMSM, EmpCorrMat);
				break;
			case SRMR_E:
				e.requires(ICMEM, EmpCorrMat);
				break;
			case D_ULS_E:
				e.requires(ICMEM, EmpCorrMat);
				break;
			case D_GLS_E:
				e.requires(ICMEM, EmpCorrMat);
				break;
			case D_ML_E:
				e.requires(ICMEM, EmpCorrMat);
				break;
			case D_G_E:
				e.requires(ICMEM, EmpCorrMat);
				break;
			case DiscV:
				e.requires(ConvV, IntCC);
				break;
			case AdjRSq:
				e.requires(RSq);
				break;
			case TotEff:
				e.requires(IndEff, DirEff);
				break;
			case DefinedParameters:
				e.requires(DirEff, IntCC);
				break;
			case DescriptiveStatistics:
				e.requires(UStdData, StdData);
				break;
			// The bootstrapped SRMR lists SRMR in its requiresSRMR list and has no ordinary
			// prerequisites; SRMR.allows still gains BSRMR.
			case BSRMR:
				e.requiresSRMR(SRMR);
				break;
			case SRMR_O:
				e.requires(SRMR);
				break;
			case SRMR_Rank:
				e.requires(BSRMR);
				break;
			// Fall-through: both percentiles share one prerequisite set, the bootstrapped values
			// and their rank.
			case SRMR_P99:
			case SRMR_P95:
				e.requires(BSRMR, SRMR_Rank);
				break;
			case D_ULS_O:
				e.requires(D_ULS);
				break;
			case BD_ULS:
				e.requiresSRMR(D_ULS);
				break;
			case D_ULS_Rank:
				e.requires(BD_ULS);
				break;
			case D_ULS_P99:
			case D_ULS_P95:
				e.requires(BD_ULS, D_ULS_Rank);
				break;
			case D_GLS_O:
				e.requires(D_GLS);
				break;
			case BD_GLS:
				e.requiresSRMR(D_GLS);
				break;
			case D_GLS_Rank:
				e.requires(BD_GLS);
				break;
			case D_GLS_P99:
			case D_GLS_P95:
				e.requires(BD_GLS, D_GLS_Rank);
				break;
			case D_ML_O:
				e.requires(D_ML);
				break;
			case BD_ML:
				e.requiresSRMR(D_ML);
				break;
			case D_ML_Rank:
				e.requires(BD_ML);
				break;
			case D_ML_P99:
			case D_ML_P95:
				e.requires(BD_ML, D_ML_Rank);
				break;
			case D_G_O:
				e.requires(D_G);
				break;
			case BD_G:
				e.requiresSRMR(D_G);
				break;
			case D_G_Rank:
				e.requires(BD_G);
				break;
			case D_G_P99:
			case D_G_P95:
				e.requires(BD_G, D_G_Rank);
				break;
			case BSRMR_E:
				e.requiresSRMR(SRMR_E);
				break;
			case SRMR_E_O:
				e.requires(SRMR_E);
				break;
			case SRMR_E_Rank:
				e.requires(BSRMR_E);
				break;
			case SRMR_E_P99:
			case SRMR_E_P95:
				e.requires(BSRMR_E, SRMR_E_Rank);
				break;
			case D_ULS_E_O:
				e.requires(D_ULS_E);
				break;
			case BD_ULS_E:
				e.requiresSRMR(D_ULS_E);
				break;
			case D_ULS_E_Rank:
				e.requires(BD_ULS_E);
				break;
			case D_ULS_E_P99:
			case D_ULS_E_P95:
				e.requires(BD_ULS_E, D_ULS_E_Rank);
				break;
			case D_GLS_E_O:
				e.requires(D_GLS_E);
				break;
			case BD_GLS_E:
				e.requiresSRMR(D_GLS_E);
				break;
			case D_GLS_E_Rank:
				e.requires(BD_GLS_E);
				break;
			case D_GLS_E_P99:
			case D_GLS_E_P95:
				e.requires(BD_GLS_E, D_GLS_E_Rank);
				break;
			case D_ML_E_O:
				e.requires(D_ML_E);
				break;
			case BD_ML_E:
				e.requiresSRMR(D_ML_E);
				break;
			case D_ML_E_Rank:
				e.requires(BD_ML_E);
				break;
			case D_ML_E_P99:
			case D_ML_E_P95:
				e.requires(BD_ML_E, D_ML_E_Rank);
				break;
			case D_G_E_O:
				e.requires(D_G_E);
				break;
			case BD_G_E:
				e.requiresSRMR(D_G_E);
				break;
			case D_G_E_Rank:
				e.requires(BD_G_E);
				break;
			case D_G_E_P99:
			case D_G_E_P95:
				e.requires(BD_G_E, D_G_E_Rank);
				break;
			// The original value reads the Iterative result directly, while mean, standard error
			// and rank come from the bootstrapped BL.
			case L_O:
				e.requires(Loadings);
				break;
			case L_M:
				e.requires(BL);
				break;
			case L_S:
				e.requires(BL, L_M);
				break;
			// The t-value combines the original value and the bootstrap standard error, and the
			// standard error in turn needs the mean. This gives the chain BL, L_M, L_S, LoadingsT,
			// then both p-values.
			case LoadingsT:
				e.requires(L_O, L_S);
				break;
			case LoadingsPValue1Sided:
				e.requires(LoadingsT);
				break;
			case LoadingsPValue2Sided:
				e.requires(LoadingsT);
				break;
			// The loadings family's only bootstrap link: BL lists Loadings in requiresBS.
			case BL:
				e.requiresBS(Loadings);
				break;
			case L_QU:
				e.requires(BL, L_Rank);
				break;
			case L_Rank:
				e.requires(BL);
				break;
			case W_O:
				e.requires(Weights);
				break;
			case W_M:
				e.requires(BW);
				break;
			case W_S:
				e.requires(BW, W_M);
				break;
			case WeightsT:
				e.requires(W_O, W_S);
				break;
			// Fall-through gives both p-values the same single prerequisite.
			case WeightsPValue1Sided:
			case WeightsPValue2Sided:
				e.requires(WeightsT);
				break;
			case BW:
				e.requiresBS(Weights);
				break;
			case W_QU:
				e.requires(BW, W_Rank);
				break;
			case W_Rank:
				e.requires(BW);
				break;
			case BDE:
				e.requiresBS(DirEff);
				break;
			case DE_Rank:
				e.requires(BDE);
				break;
			case DE_O:
				e.requires(DirEff);
				break;
			case DE_M:
				e.requires(BDE);
				break;
			// BDER needs only BDE, and BICCR likewise needs only BICC.
			case BDER:
				e.requires(BDE);
				break;
			case BICCR:
				e.requires(BICC);
				break;
			case DE_S:
				e.requires(BDE, DE_M);
				break;
			case DE_T:
				e.requires(DE_O, DE_S);
				break;
			case DE_P2:
				e.requires(DE_T);
				break;
			case DE_P1:
				e.requires(DE_T);
				break;
			// Confidence intervals and quantiles come from the bootstrapped values plus their
			// rank, not from the standard error.
			case DE_P95:
			case DE_P99:
			case DE_QU:
				e.requires(BDE, DE_Rank);
				break;
			case BIE:
				e.requiresBS(IndEff);
				break;
			case IE_O:
				e.requires(IndEff);
				break;
			case IE_Rank:
				e.requires(BIE);
				break;
			case IE_M:
				e.requires(BIE);
				break;
			case IE_S:
				e.requires(BIE, IE_M);
				break;
			case IE_T:
				e.requires(IE_O, IE_S);
				break;
			case IE_P2:
				e.requires(IE_T);
				break;
			case IE_P1:
				e.requires(IE_T);
				break;
			case IE_P95:
			case IE_P99:
			case IE_QU:
				e.requires(IE_Rank, BIE);
				break;
			case BTE:
				e.requiresBS(TotEff);
				break;
			case TE_Rank:
				e.requires(BTE);
				break;
			case TE_O:
				e.requires(TotEff);
				break;
			case TE_M:
				e.requires(BTE);
				break;
			case TE_S:
				e.requires(BTE, TE_M);
				break;
			case TE_T:
				e.requires(TE_S, TE_O);
				break;
			case TE_P2:
				e.requires(TE_T);
				break;
			case TE_P1:
				e.requires(TE_T);
				break;
			case TE_P95:
			case TE_P99:
			case TE_QU:
				e.requires(BTE, TE_Rank);
				break;
			case BDP:
				e.requiresBS(DefinedParameters);
				break;
			case DP_Rank:
				e.requires(BDP);
				break;
			case DP_O:
				e.requires(DefinedParameters);
				break;
			case DP_M:
				e.requires(BDP);
				break;
			case DP_S:
				e.requires(BDP, DP_M);
				break;
			case DP_T:
				e.requires(DP_S, DP_O);
				break;
			case DP_P2:
				e.requires(DP_T);
				break;
			case DP_P1:
				e.requires(DP_T);
				break;
			case DP_P95:
			case DP_P99:
			case DP_QU:
				e.requires(BDP, DP_Rank);
				break;
			case BICC:
				e.requiresBS(IntCC);
				break;
			case ICC_Rank:
				e.requires(BICC);
				break;
			case ICC_O:
				e.requires(IntCC);
				break;
			case ICC_M:
				e.requires(BICC);
				break;
			case ICC_S:
				e.requires(BICC, ICC_M);
				break;
			case ICC_T:
				e.requires(ICC_S, ICC_O);
				break;
			case ICC_P2:
				e.requires(ICC_T);
				break;
			case ICC_P1:
				e.requires(ICC_T);
				break;
			case ICC_P95:
			case ICC_P99:
			case ICC_QU:
				e.requires(BICC, ICC_Rank);
				break;
			case BHTMT:
				e.requiresBS(HTMT);
				break;
			case HTMT_Rank:
				e.requires(BHTMT);
				break;
			// The HTMT families end differently: the 95% result goes BHTMT, HTMT_Rank,
			// HTMT_Interm, then HTMT_95, with no mean, standard error or t-value.
			case HTMT_Interm:
				e.requires(BHTMT, HTMT_Rank);
				break;
			case HTMT_95:
				e.requires(HTMT_Interm);
				break;
			case BHTMT2:
				e.requiresBS(HTMT2);
				break;
			case HTMT2_Rank:
				e.requires(BHTMT2);
				break;
			case HTMT2_Interm:
				e.requires(BHTMT2, HTMT2_Rank);
				break;
			case HTMT2_95:
				e.requires(HTMT2_Interm);
				break;
			// Reached by any constant without a case, which then keeps empty prerequisite lists;
			// the message goes through toString, so it shows the description.
			default:
				log.error("SEVERE: There are no dependencies defined for CalculationElement " + e);
		}
	}

	/**
	 * Returns the live list, not a copy. A change made by a caller alters the shared graph for
	 * every user of this constant, and the matching allows entries are not updated with it.
	 */
	public ArrayList<CalculationElement> getRequires() {
		return requires;
	}

	/**
	 * Live list of bootstrap prerequisites; the same sharing rule as getRequires applies.
	 */
	public ArrayList<CalculationElement> getRequiresBS() {
		return requiresBS;
	}

	public ArrayList<CalculationElement> getRequiresJS() {
		return requiresJS;
	}

	/**
	 * Live list; for bootstrapped fit constants such as BSRMR or BD_G_E it holds their single
	 * Iterative source.
	 */
	public ArrayList<CalculationElement> getRequiresSRMR() {
		return requiresSRMR;
	}

	/**
	 * Live reverse list, filled by all four requires methods; for example, Loadings.allows
	 * includes CrossL, IndR, RhoC, L_O and BL.
	 */
	public ArrayList<CalculationElement> getAllows() {
		return allows;
	}

}
