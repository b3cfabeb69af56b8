package de.allezo.model.calculator;

import de.allezo.model.Model;

import java.util.EnumMap;
import java.util.InputMismatchException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.math3.distribution.TDistribution;
import org.apache.commons.math3.stat.ranking.NaturalRanking;
import org.apache.commons.math3.stat.ranking.TiesStrategy;
import org.apache.log4j.Logger;

/**
 * Class that calculates all results that derived from the output of a
 * bootstrapping process.
 *
 */
public class BootstrapCalculator extends Calculator {

    /** Logger */
    private static final Logger log = Logger.getLogger(BootstrapCalculator.class);

    /** Main result, generated from the original sample */
    private final Result mr;

    /** Results generated from the bootstrapped samples */
    private final Map<CalculationElement, AdvMatrix[]> brs;

    /** Results generated from the jack-knifed samples */
    private Map<CalculationElement, AdvMatrix[]> jrs;

    /** Number of bootstrapping samples the bootstrap calculator works on */
    private final int NumberOfBootstrapSamples;

    /** Number of nodes of the analyzed model */
    private int numNodes;

    /** Indicators per node in the analyzed model */
    private int[] numIperN;

    /**
     * This Constructor initializes the calculator.
     *
     * @param mainResult
     *            The main result of the analysis, generated from the original
     *            sample
     * @param bootstrapResults
     *            An array of Result objects that hold the results that were
     *            generated from the bootstrapped samples
     * @param settings
     *            The settings calculator settings
     * @param profile
     *            The calculation profile
     * @param bsp
     *            The bootstrap calculation profile
     * @param model
     *            The model
     */
    public BootstrapCalculator(Result mainResult, Result[] bootstrapResults, CalculatorSettings settings,
            CalculationProfile profile, CalculationProfile bsp, Model model) {
        // The superclass stores this fresh Result as result, and mr refers to that same object. It
        // is filled with the main result only in cutCalcOrder below, so mr is empty until the
        // constructor finishes.
        super(settings, profile, new Result(), model);
        log.debug("Starting evaluation");
        this.mr = result;
        this.NumberOfBootstrapSamples = settings.getNumSamples();
        // This must run before cutCalcOrder. Both use settings and profile state set up by the
        // superclass.
        this.brs = this.translateResults(bootstrapResults, bsp);
        this.cutCalcOrder(mainResult);
    }

    /**
     * Removes all elements from the calc order that have already be calculated
     *
     * @param mainResult
     *            Main result from original sample
     */
    private void cutCalcOrder(Result mainResult) {
        // Elements that are removed are not scheduled by this calculator. Iterator.remove is used
        // because the order list is changed while it is being walked.
        Iterator<CalculationElement> ie = this.profile.getCalculationOrder().iterator();
        Set<CalculationElement> ces = mainResult.getCalculatedElements();

        //run though the list
        while (ie.hasNext()) {
            CalculationElement e = ie.next();
            // Only iterative-stage elements are examined. Elements of other stages stay in the
            // order untouched.
            if (e.getStage() == CalcExecManager.Stage.Iterative) {
                if (ces.contains(e)) {
                    //if found, add the element to this objects result
                    //and remove it from the list
                    this.result.putResult(e, mainResult.getResult(e));
                    ie.remove();
                } else {
                    /*
                     * If the actual evaluated element is not found in that list, we check the first element
                     * in the AllowED list. If it will be calculated in the BS calculator, we have to break up this
                     * calculation, otherwise we drop the Element from the iterative calc order, since we
                     * have no chance to calculate that element.
                     */
                    Iterator<CalculationElement> iterator = e.getAllows().iterator();
                    // Only the first allowed element is checked. An iterative element with no
                    // allowed elements is neither copied nor removed.
                    if (iterator.hasNext()) {
                        CalculationElement firstAllowed = iterator.next();
                        if (firstAllowed.getStage() == CalcExecManager.Stage.BSEvaluation) {
                            throw new IllegalStateException("[BootstrapCalculator] Element " + e
                                    + " is required but not provided by the iterative algorithm!");
                        }
                        ie.remove();
                    }
                }
            }
        }

        // All elements the main result holds are copied, including those outside the iterative
        // stage. Mini calculators can then read them through the superclass result.
        for (CalculationElement ce : ces) {
            //copy all calculated elements to this object also
            this.result.putResult(ce, mainResult.getResult(ce));
        }

        //copy the built-in info of the main result
        this.result.setDesignMatrix(mainResult.getDesignMatrix());
        this.result.setDidConverge(mainResult.getDidConverge());
        this.result.setFormative(mainResult.getFormative());
        this.result.setIndirectEffectsDesignMatrix(mainResult.getIndirectEffectsDesignMatrix());
        this.result.setNodeIndicatorRelation(mainResult.getNodeIndicatorRelation());
        this.result.setNumIterations(mainResult.getNumIterations());
    }

    /**
     * Takes the results from the bootstrap Calculators and converts them into
     * matrices that contain all results from a specific matrix / calculated
     * double given with the correct calc element in the dictionary
     *
     * @param results
     *            Array of Result objects that hold the results that were
     *            generated from the bootstrapped samples
     * @param p
     *            Calculation profile that should be followed
     *
     * @return a dictionary containing a match of a matrix of all results of
     *         each CalculationElement as key
     */
    public Map<CalculationElement, AdvMatrix[]> translateResults(Result[] results, CalculationProfile p) {
        Map<CalculationElement, AdvMatrix[]> m = new EnumMap<>(CalculationElement.class);
        for (CalculationElement e : CalculationElement.values()) {
            if (p.isDesired(e)) {
                // results must hold at least NumberOfBootstrapSamples entries, or indexing fails.
                // Elements not desired by p get no entry, so later lookups for them return null.
                AdvMatrix[] rm = new AdvMatrix[NumberOfBootstrapSamples];
                for (int i = 0; i < NumberOfBootstrapSamples; i++) {
                    rm[i] = results[i].getResult(e);
                }
                m.put(e, rm);
            }
        }
        return m;
    }

    @Override
    protected void onCompletion() {
        log.debug("Bootstrap Calculator finished!");
    }

    @Override
    protected void onAbort() {
        log.debug("Bootstrap Calculator aborted!");
        // The bootstrap maps are cleared so an aborted run keeps no per-sample matrices. jrs is
        // checked for null because it is only set when jack-knife results exist.
        brs.clear();
        if (jrs != null) {
            jrs.clear();
        }
    }

    @Override
    protected void prepareMiniCalculator(CalculationElement e, MiniCalculator mc) {
        //add main results
        super.prepareMiniCalculator(e, mc);

        //add results from bootstrapping process
        for (CalculationElement r : e.getRequiresBS()) {
            mc.setResultBS(r, brs.get(r));
        }

        //and add results from jack-knifing
        for (CalculationElement r : e.getRequiresJS()) {
            mc.setResultJS(r, jrs.get(r));
        }

        // SRMR-type requirements also come from the bootstrap map but go into a separate slot.
        // GenericBootstrapCalculator reads that slot (requiredSRMR).
        for (CalculationElement r : e.getRequiresSRMR()) {
            mc.setResultSRMR(r, brs.get(r));
        }
    }

    /**
     * Extracts effects from the version where any effect is listed to a version
     * where only actual effects between constructs that exist within the model
     * are listed
     *
     * @param effectMatrix
     *            Matrix for any construct-combination
     * @param designMatrix
     *            (IE)Design-Matrix
     * @return Matrix containing only the paths that exist (use the weight for
     *         matrixify paths)
     */
    private AdvMatrix extractEffects(AdvMatrix effectMatrix, AdvMatrix designMatrix) {
        // Effects are kept only where the design matrix holds exactly 1.0. The output has as many
        // rows as the design matrix sum, which assumes 0/1 entries. Example: a 3x3 design with two
        // ones gives a 2x1 column.
        if (effectMatrix.numRows() == designMatrix.numRows() && effectMatrix.numCols() == designMatrix.numCols()) {
            int count = (int) designMatrix.sum();
            AdvMatrix result = new AdvMatrix(count, 1);
            // Both iterators cover the full matrix with the same arguments, so the n-th effect
            // lines up with the n-th design cell.
            Iterator<Double> designIter = designMatrix.iterator(true, 0, 0, designMatrix.numRows() - 1,
                    designMatrix.numCols() - 1);
            Iterator<Double> effectIter = effectMatrix.iterator(true, 0, 0, effectMatrix.numRows() - 1,
                    effectMatrix.numCols() - 1);
            int n = 0;
            while (designIter.hasNext()) {
                double effect = effectIter.next();
                double path = designIter.next();
                if (path == 1.0) {
                    result.set(n, effect);
                    n++;
                }
            }
            return result;
        }
        throw new InputMismatchException("The effect matrix has to be as big as the design matrix");
    }

    @Override
    protected MiniCalculator getMiniCalculator(CalculationElement e, Model model) {
        // Rejected before the switch, since switching on a null enum would throw a less
        // descriptive exception.
        if (e == null) {
            throw new NullPointerException("The BootstrapCalculationElement must not be null.");
        }
        switch (e) {
            case BL:
                return new BLMiniCalculator(model);
            case BW:
                return new BWMiniCalculator(model);
            case BDE:
                return new BDEMiniCalculator(model);
            case BIE:
                return new BIEMiniCalculator(model);
            case BTE:
                return new BTEMiniCalculator(model);
            case BDP:
                return new BDPMiniCalculator(model);
            case BICC:
                return new BICCMiniCalculator(model);
            // Both HTMT variants share one collector and differ only in the source element passed.
            case BHTMT:
                return new BHtmtMiniCalculator(model, CalculationElement.HTMT);
            case BHTMT2:
                return new BHtmtMiniCalculator(model, CalculationElement.HTMT2);
            case L_O:
                return new L_OMiniCalculator(model);
            case W_O:
                return new W_OMiniCalculator(model);
            case DE_O:
                return new DE_OMiniCalculator(model);
            case IE_O:
                return new IE_OMiniCalculator(model);
            case TE_O:
                return new TE_OMiniCalculator(model);
            case DP_O:
                return new DP_OMiniCalculator(model);
            case ICC_O:
                return new ICC_OMiniCalculator(model);
            case L_M:
            case W_M:
            case DE_M:
            case IE_M:
            case TE_M:
            case DP_M:
            case ICC_M:
                return new MeanMiniCalculator(model);
            case BICCR:
            case BDER:
                return new BootstrapResultsMiniCalculator(model);
            case L_S:
            case W_S:
            case DE_S:
            case IE_S:
            case TE_S:
            case DP_S:
            case ICC_S:
                return new SErrMiniCalculator(model);
            case LoadingsT:
            case WeightsT:
            case DE_T:
            case IE_T:
            case TE_T:
            case DP_T:
            case ICC_T:
                return new TValueMiniCalculator(model);
            case DE_Rank:
                return new RankMiniCalculator(CalculationElement.BDE, model);
            case IE_Rank:
                return new RankMiniCalculator(CalculationElement.BIE, model);
            case TE_Rank:
                return new RankMiniCalculator(CalculationElement.BTE, model);
            case DP_Rank:
                return new RankMiniCalculator(CalculationElement.BDP, model);
            case ICC_Rank:
                return new RankMiniCalculator(CalculationElement.BICC, model);
            case SRMR_Rank:
                return new RankMiniCalculator(CalculationElement.BSRMR, model);
            case D_ULS_Rank:
                return new RankMiniCalculator(CalculationElement.BD_ULS, model);
            case D_GLS_Rank:
                return new RankMiniCalculator(CalculationElement.BD_GLS, model);
            case D_ML_Rank:
                return new RankMiniCalculator(CalculationElement.BD_ML, model);
            case D_G_Rank:
                return new RankMiniCalculator(CalculationElement.BD_G, model);
            case SRMR_E_Rank:
                return new RankMiniCalculator(CalculationElement.BSRMR_E, model);
            case D_ULS_E_Rank:
                return new RankMiniCalculator(CalculationElement.BD_ULS_E, model);
            case D_GLS_E_Rank:
                return new RankMiniCalculator(CalculationElement.BD_GLS_E, model);
            case D_ML_E_Rank:
                return new RankMiniCalculator(CalculationElement.BD_ML_E, model);
            case D_G_E_Rank:
                return new RankMiniCalculator(CalculationElement.BD_G_E, model);
            case HTMT_Rank:
                return new RankMiniCalculator(CalculationElement.BHTMT, model);
            case HTMT2_Rank:
                return new RankMiniCalculator(CalculationElement.BHTMT2, model);
            case L_Rank:
                return new RankMiniCalculator(CalculationElement.BL, model);
            case W_Rank:
                return new RankMiniCalculator(CalculationElement.BW, model);
            case DE_P95:
                return new Percentile975MiniCalculator(CalculationElement.BDE, CalculationElement.DE_Rank, model);
            case IE_P95:
                return new Percentile975MiniCalculator(CalculationElement.BIE, CalculationElement.IE_Rank, model);
            case TE_P95:
                return new Percentile975MiniCalculator(CalculationElement.BTE, CalculationElement.TE_Rank, model);
            case DP_P95:
                return new Percentile975MiniCalculator(CalculationElement.BDP, CalculationElement.DP_Rank, model);
            case ICC_P95:
                return new Percentile975MiniCalculator(CalculationElement.BICC, CalculationElement.ICC_Rank, model);
            case HTMT_Interm:
                return new PercMiniCalculatorConfidenceIntervals_95(CalculationElement.BHTMT,
                        CalculationElement.HTMT_Rank, model);
            case HTMT2_Interm:
                return new PercMiniCalculatorConfidenceIntervals_95(CalculationElement.BHTMT2,
                        CalculationElement.HTMT2_Rank, model);
            case HTMT_95:
                return new HtmtPercMiniCalculator(model, CalculationElement.HTMT_Interm);
            case HTMT2_95:
                return new HtmtPercMiniCalculator(model, CalculationElement.HTMT2_Interm);
            case DE_P99:
                return new Percentile995MiniCalculator(CalculationElement.BDE, CalculationElement.DE_Rank, model);
            case IE_P99:
                return new Percentile995MiniCalculator(CalculationElement.BIE, CalculationElement.IE_Rank, model);
            case TE_P99:
                return new Percentile995MiniCalculator(CalculationElement.BTE, CalculationElement.TE_Rank, model);
            case DP_P99:
                return new Percentile995MiniCalculator(CalculationElement.BDP, CalculationElement.DP_Rank, model);
            case ICC_P99:
                return new Percentile995MiniCalculator(CalculationElement.BICC, CalculationElement.ICC_Rank, model);
            case DE_QU:
                return new PercentileMiniCalculator(CalculationElement.BDE, CalculationElement.DE_Rank, model);
            case IE_QU:
                return new PercentileMiniCalculator(CalculationElement.BIE, CalculationElement.IE_Rank, model);
            case TE_QU:
                return new PercentileMiniCalculator(CalculationElement.BTE, CalculationElement.TE_Rank, model);
            case DP_QU:
                return new PercentileMiniCalculator(CalculationElement.BDP, CalculationElement.DP_Rank, model);
            case ICC_QU:
                return new PercentileMiniCalculator(CalculationElement.BICC, CalculationElement.ICC_Rank, model);
            case L_QU:
                return new PercentileMiniCalculator(CalculationElement.BL, CalculationElement.L_Rank, model);
            case W_QU:
                return new PercentileMiniCalculator(CalculationElement.BW, CalculationElement.W_Rank, model);
            case DE_P1:
            case IE_P1:
            case TE_P1:
            case DP_P1:
            case ICC_P1:
            case WeightsPValue1Sided:
            case LoadingsPValue1Sided:
                // The first argument is the number of sides and multiplies the one-sided p-value.
                return new PValueMiniCalculator(1, model);
            case DE_P2:
            case IE_P2:
            case TE_P2:
            case DP_P2:
            case ICC_P2:
            case WeightsPValue2Sided:
            case LoadingsPValue2Sided:
                return new PValueMiniCalculator(2, model);
            case BSRMR:
                return new GenericBootstrapCalculator(CalculationElement.SRMR, model);
            case BD_ULS:
                return new GenericBootstrapCalculator(CalculationElement.D_ULS, model);
            case BD_GLS:
                return new GenericBootstrapCalculator(CalculationElement.D_GLS, model);
            case BD_ML:
                return new GenericBootstrapCalculator(CalculationElement.D_ML, model);
            case BD_G:
                return new GenericBootstrapCalculator(CalculationElement.D_G, model);
            case SRMR_O:
                return new GenericOriginalCalculator(CalculationElement.SRMR, model);
            case D_ULS_O:
                return new GenericOriginalCalculator(CalculationElement.D_ULS, model);
            case D_GLS_O:
                return new GenericOriginalCalculator(CalculationElement.D_GLS, model);
            case D_ML_O:
                return new GenericOriginalCalculator(CalculationElement.D_ML, model);
            case D_G_O:
                return new GenericOriginalCalculator(CalculationElement.D_G, model);
            case D_ULS_P99:
                return new PercMiniCalculatorConfidenceIntervals_99(CalculationElement.BD_ULS,
                        CalculationElement.D_ULS_Rank, model);
            case D_GLS_P99:
                return new PercMiniCalculatorConfidenceIntervals_99(CalculationElement.BD_GLS,
                        CalculationElement.D_GLS_Rank, model);
            case D_ML_P99:
                return new PercMiniCalculatorConfidenceIntervals_99(CalculationElement.BD_ML,
                        CalculationElement.D_ML_Rank, model);
            case D_G_P99:
                return new PercMiniCalculatorConfidenceIntervals_99(CalculationElement.BD_G,
                        CalculationElement.D_G_Rank, model);
            case SRMR_P99:
                return new PercMiniCalculatorConfidenceIntervals_99(CalculationElement.BSRMR,
                        CalculationElement.SRMR_Rank, model);
            case D_ULS_P95:
                return new PercMiniCalculatorConfidenceIntervals_95(CalculationElement.BD_ULS,
                        CalculationElement.D_ULS_Rank, model);
            case D_GLS_P95:
                return new PercMiniCalculatorConfidenceIntervals_95(CalculationElement.BD_GLS,
                        CalculationElement.D_GLS_Rank, model);
            case D_ML_P95:
                return new PercMiniCalculatorConfidenceIntervals_95(CalculationElement.BD_ML,
                        CalculationElement.D_ML_Rank, model);
            case D_G_P95:
                return new PercMiniCalculatorConfidenceIntervals_95(CalculationElement.BD_G,
                        CalculationElement.D_G_Rank, model);
            case SRMR_P95:
                return new PercMiniCalculatorConfidenceIntervals_95(CalculationElement.BSRMR,
                        CalculationElement.SRMR_Rank, model);
            case BSRMR_E:
                return new GenericBootstrapCalculator(CalculationElement.SRMR_E, model);
            case BD_ULS_E:
                return new GenericBootstrapCalculator(CalculationElement.D_ULS_E, model);
            case BD_GLS_E:
                return new GenericBootstrapCalculator(CalculationElement.D_GLS_E, model);
            case BD_ML_E:
                return new GenericBootstrapCalculator(CalculationElement.D_ML_E, model);
            case BD_G_E:
                return new GenericBootstrapCalculator(CalculationElement.D_G_E, model);
            case SRMR_E_O:
                return new GenericOriginalCalculator(CalculationElement.SRMR_E, model);
            case D_ULS_E_O:
                return new GenericOriginalCalculator(CalculationElement.D_ULS_E, model);
            case D_GLS_E_O:
                return new GenericOriginalCalculator(CalculationElement.D_GLS_E, model);
            case D_ML_E_O:
                return new GenericOriginalCalculator(CalculationElement.D_ML_E, model);
            case D_G_E_O:
                return new GenericOriginalCalculator(CalculationElement.D_G_E, model);
            case D_ULS_E_P99:
                return new PercMiniCalculatorConfidenceIntervals_99(CalculationElement.BD_ULS_E,
                        CalculationElement.D_ULS_E_Rank, model);
            case D_GLS_E_P99:
                return new PercMiniCalculatorConfidenceIntervals_99(CalculationElement.BD_GLS_E,
                        CalculationElement.D_GLS_E_Rank, model);
            case D_ML_E_P99:
                return new PercMiniCalculatorConfidenceIntervals_99(CalculationElement.BD_ML_E,
                        CalculationElement.D_ML_E_Rank, model);
            case D_G_E_P99:
                return new PercMiniCalculatorConfidenceIntervals_99(CalculationElement.BD_G_E,
                        CalculationElement.D_G_E_Rank, model);
            case SRMR_E_P99:
                return new PercMiniCalculatorConfidenceIntervals_99(CalculationElement.BSRMR_E,
                        CalculationElement.SRMR_E_Rank, model);
            case D_ULS_E_P95:
                return new PercMiniCalculatorConfidenceIntervals_95(CalculationElement.BD_ULS_E,
                        CalculationElement.D_ULS_E_Rank, model);
            case D_GLS_E_P95:
                return new PercMiniCalculatorConfidenceIntervals_95(CalculationElement.BD_GLS_E,
                        CalculationElement.D_GLS_E_Rank, model);
            case D_ML_E_P95:
                return new PercMiniCalculatorConfidenceIntervals_95(CalculationElement.BD_ML_E,
                        CalculationElement.D_ML_E_Rank, model);
            case D_G_E_P95:
                return new PercMiniCalculatorConfidenceIntervals_95(CalculationElement.BD_G_E,
                        CalculationElement.D_G_E_Rank, model);
            case SRMR_E_P95:
                return new PercMiniCalculatorConfidenceIntervals_95(CalculationElement.BSRMR_E,
                        CalculationElement.SRMR_E_Rank, model);
            // Any element without a mapping above is rejected here.
            default:
                throw new IllegalArgumentException("There is no MiniCalculator defined for the BootstrapCalculationElement " + e);
        }
    }

    /**
     * Collects the bootstrapped loadings as row sums, one column per
     * bootstrap sample.
     */
    private class BLMiniCalculator extends MiniCalculator {

        /** Resulting calculated CalculationElement */
        private AdvMatrix result;

        /**
         * Creates a new instance of the MiniCalculator class
         *
         * @param model
         *            The model
         */
        public BLMiniCalculator(Model model) {
            super(model);
        }

        // Calculate BL
        @Override
        public void calculate() {
            // One column per bootstrap sample, each filled with that sample's row sums of the
            // loadings matrix. The row count is taken from the main result, so every sample must
            // have the same number of rows.
            result = new AdvMatrix(mr.getResult(CalculationElement.Loadings).numRows(),
                    NumberOfBootstrapSamples);

            AdvMatrix[] br = requiredBS.get(CalculationElement.Loadings);
            for (int i = 0; i < NumberOfBootstrapSamples; i++) {
                result.insertIntoThis(0, i, br[i].sumRows());
            }
        }

        @Override
        public AdvMatrix getResult() {
            return result;
        }
    }

    /**
     * Collects the bootstrapped weights as row sums, one column per
     * bootstrap sample.
     */
    private class BWMiniCalculator extends MiniCalculator {

        /** Resulting calculated CalculationElement */
        private AdvMatrix result;

        /**
         * Creates a new instance of the MiniCalculator class
         *
         * @param model
         *            The model
         */
        public BWMiniCalculator(Model model) {
            super(model);
        }

        // Calculate BW
        @Override
        public void calculate() {
            // Same layout as BLMiniCalculator, applied to the weights.
            result = new AdvMatrix(mr.getResult(CalculationElement.Weights).numRows(),
                    NumberOfBootstrapSamples);

            AdvMatrix[] br = requiredBS.get(CalculationElement.Weights);
            for (int i = 0; i < NumberOfBootstrapSamples; i++) {
                result.insertIntoThis(0, i, br[i].sumRows());
            }
        }

        @Override
        public AdvMatrix getResult() {
            return result;
        }
    }

    /** Calculates the direct effects of each construct to another */
    private class BDEMiniCalculator extends MiniCalculator {

        /** Resulting calculated CalculationElement */
        private AdvMatrix result;

        /**
         * Creates a new instance of the MiniCalculator class
         *
         * @param model
         *            The model
         */
        public BDEMiniCalculator(Model model) {
            super(model);
        }

        @Override
        public void calculate() {
            AdvMatrix dm = mr.getDesignMatrix();
            // The row count equals the number of paths in the design matrix, matching what
            // extractEffects returns for each sample.
            result = new AdvMatrix((int) dm.sum(), NumberOfBootstrapSamples);

            AdvMatrix[] bde = requiredBS.get(CalculationElement.DirEff);
            for (int i = 0; i < NumberOfBootstrapSamples; i++) {
                AdvMatrix de1 = bde[i];
                de1 = extractEffects(de1, dm);
                result.insertIntoThis(0, i, de1);
            }
        }

        @Override
        public AdvMatrix getResult() {
            return result;
        }
    }

    /** Collects the bootstrapped results of a given source element */
    private class GenericBootstrapCalculator extends MiniCalculator {

        /** Resulting calculated CalculationElement */
        private AdvMatrix result;

        /** CalculationElement to get the source results from */
        private final CalculationElement source;

        /**
         * Creates a new instance of the MiniCalculator class
         *
         * @param source
         *            The CalculationElement to generate the result from
         * @param model
         *            The model
         */
        public GenericBootstrapCalculator(CalculationElement source, Model model) {
            super(model);
            this.source = source;
        }

        @Override
        public void calculate() {
            result = new AdvMatrix(mr.getResult(source).numRows(),
                    NumberOfBootstrapSamples);
            // The source matrices come from the SRMR slot filled in prepareMiniCalculator, not
            // from requiredBS.
            AdvMatrix[] br = requiredSRMR.get(source);
            for (int i = 0; i < NumberOfBootstrapSamples; i++) {
                result.insertIntoThis(0, i, br[i].sumRows());
            }
        }

        @Override
        public AdvMatrix getResult() {
            return result;
        }
    }

    /** Calculates the indirect effects of each construct to another */
    private class BIEMiniCalculator extends MiniCalculator {

        /** Resulting calculated CalculationElement */
        private AdvMatrix result;

        /**
         * Creates a new instance of the MiniCalculator class
         *
         * @param model
         *            The model
         */
        public BIEMiniCalculator(Model model) {
            super(model);
        }

        @Override
        public void calculate() {
            AdvMatrix iedm = mr.getIndirectEffectsDesignMatrix();
            AdvMatrix[] bie = requiredBS.get(CalculationElement.IndEff);
            // The row count equals the number of indirect paths, matching what extractEffects
            // returns for each sample.
            result = new AdvMatrix((int) iedm.sum(), NumberOfBootstrapSamples);
            for (int i = 0; i < NumberOfBootstrapSamples; i++) {
                AdvMatrix ie = bie[i];
                ie = extractEffects(ie, iedm);
                result.insertIntoThis(0, i, ie);
            }
        }

        @Override
        public AdvMatrix getResult() {
            return result;
        }
    }

    /** Calculates the total effects of each construct to another */
    private class BTEMiniCalculator extends MiniCalculator {

        /** Resulting calculated CalculationElement */
        private AdvMatrix result;

        /**
         * Creates a new instance of the MiniCalculator class
         *
         * @param model
         *            The model
         */
        public BTEMiniCalculator(Model model) {
            super(model);
        }

        @Override
        public void calculate() {
            // A path counts as a total effect if it is direct or indirect. sign turns a cell that
            // is both (1 + 1 = 2) back into 1, so extractEffects and the row count see 0/1
            // entries.
            AdvMatrix designMatrix = mr.getDesignMatrix()
                    .plus(mr.getIndirectEffectsDesignMatrix()).sign();
            AdvMatrix[] bte = requiredBS.get(CalculationElement.TotEff);
            result = new AdvMatrix((int) designMatrix.sum(), NumberOfBootstrapSamples);
            for (int i = 0; i < NumberOfBootstrapSamples; i++) {
                AdvMatrix te = bte[i];
                te = extractEffects(te, designMatrix);
                result.insertIntoThis(0, i, te);
            }
        }

        @Override
        public AdvMatrix getResult() {
            return result;
        }
    }

    /** Calculates the Defined Parameters of Bootstrapping */
    private class BDPMiniCalculator extends MiniCalculator {

        /** Resulting calculated CalculationElement */
        private AdvMatrix result;

        /**
         * Creates a new instance of the MiniCalculator class
         *
         * @param model
         *            The model
         */
        public BDPMiniCalculator(Model model) {
            super(model);
        }

        @Override
        public void calculate() {
            log.error("Start calculating BDP");
            AdvMatrix[] bdp = requiredBS.get(CalculationElement.DefinedParameters);

            int definedParameterCount = model_.getDefinedParameters().size();
            // Each sample's result is inserted as one column. Its rows should equal the number of
            // defined parameters in the model.
            result = new AdvMatrix(definedParameterCount, NumberOfBootstrapSamples);
            for (int i = 0; i < NumberOfBootstrapSamples; i++) {
                AdvMatrix dp = bdp[i];
                result.insertIntoThis(0, i, dp);
            }
        }

        @Override
        public AdvMatrix getResult() {
            return result;
        }
    }

    /** Calculates the bootstrapped ICC effects of each construct to another */
    private class BICCMiniCalculator extends MiniCalculator {

        /** Resulting calculated CalculationElement */
        private AdvMatrix result;

        /**
         * Creates a new instance of the MiniCalculator class
         *
         * @param model
         *            The model
         */
        public BICCMiniCalculator(Model model) {

            super(model);
        }

        @Override
        public void calculate() {
            AdvMatrix dm = mr.getDesignMatrix();
            // ICC values are filtered with the direct-effect design matrix, one row per path.
            result = new AdvMatrix((int) dm.sum(), NumberOfBootstrapSamples);
            AdvMatrix[] bicc = requiredBS.get(CalculationElement.IntCC);
            for (int i = 0; i < NumberOfBootstrapSamples; i++) {
                AdvMatrix icc = bicc[i];
                icc = extractEffects(icc, dm);
                result.insertIntoThis(0, i, icc);
            }
            log.error("BICC matrix:");
            result.print();
        }

        @Override
        public AdvMatrix getResult() {
            return result;
        }
    }

    /**
     * This class collects the bootstrapped Heterotrait-Monotrait ratios of all
     * pairs of relevant constructs (reflective ones or those with a single
     * indicator), one column per bootstrap sample.
     */
    private class BHtmtMiniCalculator extends MiniCalculator {

        /** Resulting calculated CalculationElement */
        private AdvMatrix result;
        private final CalculationElement HTMTVersion;

        /**
         * Creates a new instance of the HTMTCalculator class
         *
         * @param model
         *            The model
         * @param HTMTVersion
         *            The HTMT element to take the bootstrap results from
         */
        public BHtmtMiniCalculator(Model model, CalculationElement HTMTVersion) {
            super(model);
            this.HTMTVersion = HTMTVersion;
        }

        @Override
        public void calculate() {

            //calc relevant data from provided BSR
            AdvMatrix[] bhtmt = requiredBS.get(HTMTVersion);
            boolean[][] nir = mr.getNodeIndicatorRelation();
            boolean[] formative = mr.getFormative();

            // numNodes and numIperN are stored on the outer calculator because
            // HtmtPercMiniCalculator reads them. This element must therefore be calculated before
            // HTMT_95 or HTMT2_95.
            numNodes = nir.length;
            int numIndicators = nir[0].length;

            // Indicators per node
            numIperN = new int[numNodes];
            int numRelevantNodes = 0;

            for (int i1 = 0; i1 < numNodes; i1++) {
                for (int j = 0; j < numIndicators; j++) {
                    if (nir[i1][j]) {
                        numIperN[i1]++;
                    }
                }
                if (!formative[i1] || numIperN[i1] == 1) {
                    numRelevantNodes++;
                }
            }

            // This is the number of unordered pairs of relevant constructs, n(n-1)/2; for example,
            // 4 relevant constructs give 6 rows. A construct is relevant when it is not formative
            // or has exactly one indicator.
            int count = (numRelevantNodes * numRelevantNodes - numRelevantNodes) / 2;
            result = new AdvMatrix(count, NumberOfBootstrapSamples);

            for (int i1 = 0; i1 < NumberOfBootstrapSamples; i1++) {

                AdvMatrix htmt = bhtmt[i1];
                int index = 0;

                // Pairs are taken from the lower triangle (row y > column x), visited by column
                // and then by row. HtmtPercMiniCalculator walks the same order to put the
                // percentiles back, so both loops must change together.
                for (int x = 0; x < numNodes - 1; x++) {
                    if (!formative[x] || numIperN[x] == 1) {
                        for (int y = x + 1; y < numNodes; y++) {
                            if (!formative[y] || numIperN[y] == 1) {
                                double val = htmt.get(y, x);
                                result.set(index++, i1, val);
                            }
                        }
                    }
                }
            }

        }

        /**
         * Returns the HTMT ratios of all relevant construct pairs, one row per
         * pair and one column per bootstrap sample
         *
         * @return The bootstrapped HTMT ratios
         */
        @Override
        public AdvMatrix getResult() {
            return result;
        }
    }

    /**
     * This class generates from the HTMT the 95% percentiles
     */
    private class HtmtPercMiniCalculator extends MiniCalculator {

        /** Resulting calculated CalculationElement */
        private AdvMatrix result;

        /** Element holding the percentiles of all relevant construct pairs */
        private final CalculationElement Interm;

        public HtmtPercMiniCalculator(Model model, CalculationElement Interm) {
            super(model);
            this.Interm = Interm;
        }

        @Override
        public void calculate() {
            AdvMatrix htmtPerc = required.get(Interm);

            // numNodes and numIperN come from the BHTMT run. Called earlier, numNodes is 0 and the
            // matrix is empty.
            result = new AdvMatrix(numNodes, numNodes);

            boolean[] formative = mr.getFormative();
            int index = 0;

            // This uses the same pair order as BHtmtMiniCalculator, so row index k of the
            // percentile column maps back to the same (y, x) cell. Cells of irrelevant pairs and
            // the upper triangle stay unset.
            for (int x = 0; x < numNodes - 1; x++) {
                if (!formative[x] || numIperN[x] == 1) {
                    for (int y = x + 1; y < numNodes; y++) {
                        if (!formative[y] || numIperN[y] == 1) {
                            result.set(y, x, htmtPerc.get(index++, 0));
                        }

                    }
                }
            }
        }

        @Override
        public AdvMatrix getResult() {
            return result;
        }
    }

    /** Provides the original loadings as row sums, in the same shape as
     * each column of BL.
     */
    private class L_OMiniCalculator extends MiniCalculator {

        /**
         * Creates a new instance of the MiniCalculator class
         *
         * @param model
         *            The model
         */
        public L_OMiniCalculator(Model model) {
            super(model);
        }

        // Calculate Loadings CalculationElement
        private AdvMatrix result;

        @Override
        public void calculate() {
            // The row sums reduce the original loadings to one column, in the same shape as each
            // column of BL.
            result = mr.getResult(CalculationElement.Loadings).sumRows();
        }

        @Override
        public AdvMatrix getResult() {
            return result;
        }
    }

    /** Provides the original weights as row sums, in the same shape as
     * each column of BW.
     */
    private class W_OMiniCalculator extends MiniCalculator {

        /** Creates a new instance of the MiniCalculator class
         *
         * @param model
         */
        public W_OMiniCalculator(Model model) {
            super(model);
        }

        // Calculate Weights CalculationElement
        private AdvMatrix result;

        @Override
        public void calculate() {
            result = mr.getResult(CalculationElement.Weights).sumRows();
        }

        @Override
        public AdvMatrix getResult() {
            return result;
        }
    }

    /** Calculates the ICC effects of each construct to another */
    private class ICC_OMiniCalculator extends MiniCalculator {

        /** Creates a new instance of the MiniCalculator class
         *
         * @param model
         */
        public ICC_OMiniCalculator(Model model) {
            super(model);
        }

        // Calculate original ICC
        private AdvMatrix result;

        @Override
        public void calculate() {
            // The direct-effect design matrix is used, matching the filtering in
            // BICCMiniCalculator so rows line up.
            result = extractEffects(mr.getResult(CalculationElement.IntCC), mr.getDesignMatrix());
        }

        @Override
        public AdvMatrix getResult() {
            return result;
        }
    }

    /** Calculates the direct effects of each construct to another */
    private class DE_OMiniCalculator extends MiniCalculator {

        /**
         * Creates a new instance of the MiniCalculator class
         *
         * @param model
         *            The model
         */
        public DE_OMiniCalculator(Model model) {
            super(model);
        }

        // Calculate original DE
        private AdvMatrix result;

        @Override
        public void calculate() {
            result = extractEffects(mr.getResult(CalculationElement.DirEff), mr.getDesignMatrix());
        }

        @Override
        public AdvMatrix getResult() {
            return result;
        }
    }

    /** Calculates the indirect effects of each construct to another */
    private class IE_OMiniCalculator extends MiniCalculator {

        /**
         * Creates a new instance of the MiniCalculator class
         *
         * @param model
         *            The model
         */
        public IE_OMiniCalculator(Model model) {
            super(model);
        }

        // Calculate original IE
        private AdvMatrix result;

        @Override
        public void calculate() {
            result = extractEffects(mr.getResult(CalculationElement.IndEff),
                    mr.getIndirectEffectsDesignMatrix());
        }

        @Override
        public AdvMatrix getResult() {
            return result;
        }
    }

    /** Calculates the total effects of each construct to another */
    private class TE_OMiniCalculator extends MiniCalculator {

        /** Creates a new instance of the MiniCalculator class */
        public TE_OMiniCalculator(Model model) {
            super(model);
        }

        // Calculate original TE
        private AdvMatrix result;

        @Override
        public void calculate() {
            // The design matrix is built the same way as in BTEMiniCalculator, so the original
            // total effects have the same row order and count as the bootstrapped ones.
            AdvMatrix designMatrix = mr.getDesignMatrix()
                    .plus(mr.getIndirectEffectsDesignMatrix()).sign();
            result = extractEffects(mr.getResult(CalculationElement.TotEff), designMatrix);
        }

        @Override
        public AdvMatrix getResult() {
            return result;
        }
    }

    /** Provides the original defined parameters */
    private class DP_OMiniCalculator extends MiniCalculator {

        /** Creates a new instance of the MiniCalculator class */
        public DP_OMiniCalculator(Model model) {
            super(model);
        }

        // Calculate original DP
        private AdvMatrix result;

        @Override
        public void calculate() {
            result = mr.getResult(CalculationElement.DefinedParameters);
        }

        @Override
        public AdvMatrix getResult() {
            return result;
        }
    }
    /** Calculates the results deriving from SRMR types */
    private class GenericOriginalCalculator extends MiniCalculator {

        /** Resulting calculated CalculationElement */
        private AdvMatrix result;

        /** CalculationElement to get the source results from */
        private final CalculationElement source;

        /**
         * sole Constructor of the MiniCalculator class
         *
         * @param source
         *            The CalculationElement to generate the result from
         * @param model
         *            The model
         */
        public GenericOriginalCalculator(CalculationElement source, Model model) {
            super(model);
            this.source = source;
        }

        @Override
        public void calculate() {
            result = mr.getResult(source);
        }

        @Override
        public AdvMatrix getResult() {
            return result;
        }
    }

    /**
     * This class directly returns results in a standardized format. Used for
     * the bootstrap results of the direct effects and the ICC
     */
    private class BootstrapResultsMiniCalculator extends MiniCalculator {

        /**
         * Resulting calculated CalculationElement
         */
        private AdvMatrix result;
        private AdvMatrix data;

        /**
         * Creates a new instance of the BootstrapResultsMiniCalculator class
         *
         * @param model
         */
        public BootstrapResultsMiniCalculator(Model model) {
            super(model);
        }

        @Override
        public void calculate() {
            //find the version of the data matrix required
            //and transpose it

            CalculationElement[] matches = {CalculationElement.BDE, CalculationElement.BICC};

            // The first of BDE or BICC that is present wins. The transpose gives one row per
            // bootstrap sample.
            for (CalculationElement e : matches) {
                if (required.containsKey(e)) {
                    data = required.get(e);
                    break;
                }
            }

            if (data == null) {
                throw new InputMismatchException("None matching CalculationElement has been provided to the "
                        + toString());
            }

            //transpose it and put it into the result matrix
            result = data.transpose();
        }

        @Override
        public AdvMatrix getResult() {
            return result;
        }
    }

    /**
     * This class calculates results that derived from the mean value of the
     * bootstrapping / jack-knifing process
     */
    private class MeanMiniCalculator extends MiniCalculator {

        /**
         * Resulting calculated CalculationElement
         */
        private AdvMatrix result;
        private AdvMatrix data;

        /**
         * Creates a new instance of the MeanMiniCalculationClass
         *
         * @param model
         *            The model
         */
        public MeanMiniCalculator(Model model) {
            super(model);
        }

        @Override
        public void calculate() {
            //find the version of the data matrix required

            CalculationElement[] matches = {CalculationElement.BL, CalculationElement.BW, CalculationElement.BDE,
                    CalculationElement.BIE, CalculationElement.BTE, CalculationElement.BDP, CalculationElement.BICC};

            // The first matching element in this list is used. One mean calculator therefore
            // serves only one source at a time.
            for (CalculationElement e : matches) {
                if (required.containsKey(e)) {
                    data = required.get(e);
                    break;
                }
            }

            if (data == null) {
                throw new InputMismatchException("None matching CalculationElement has been provided to the "
                        + toString());
            }

            double[] means = data.mean(false);

            // The result has one row per parameter, the same as the source matrix.
            result = new AdvMatrix(data.numRows(), 1);
            result.setColumn(0, 0, means);

            if (required.containsKey(CalculationElement.BICC)) {
                log.error("Mean of ICC");
                result.print();
            }

        }

        @Override
        public AdvMatrix getResult() {
            return result;
        }
    }

    /**
     * This class calculates results that derived from the standard error of the
     * bootstrapping process
     */
    private class SErrMiniCalculator extends MiniCalculator {

        /**
         * Resulting calculated CalculationElement
         */
        private AdvMatrix result;
        private AdvMatrix data;
        private AdvMatrix mean;

        /**
         * Creates a new instance of the SErrMiniCalculator class
         *
         * @param model
         *            The model
         */
        public SErrMiniCalculator(Model model) {
            super(model);
        }

        @Override
        public void calculate() {
            //find the version of the data matrix required

            CalculationElement[] matchesD = {CalculationElement.BL, CalculationElement.BW, CalculationElement.BDE,
                    CalculationElement.BIE, CalculationElement.BTE, CalculationElement.BDP, CalculationElement.BICC};

            for (CalculationElement e : matchesD) {
                if (required.containsKey(e)) {
                    data = required.get(e);
                    break;
                }
            }

            if (data == null) {
                throw new InputMismatchException("None matching CalculationElement has been provided to the "
                        + toString());
            }

            CalculationElement[] matchesM = {CalculationElement.L_M, CalculationElement.W_M, CalculationElement.DE_M,
                    CalculationElement.IE_M, CalculationElement.TE_M, CalculationElement.DP_M, CalculationElement.ICC_M};

            // The mean must belong to the same kind as data (for example, BDE with DE_M). The
            // lookup lists are kept in matching order, but each is searched independently.
            for (CalculationElement e : matchesM) {
                if (required.containsKey(e)) {
                    mean = required.get(e);
                    break;
                }
            }

            if (mean == null) {
                throw new InputMismatchException("None matching CalculationElement has been provided to the "
                        + toString());
            }

            //calculate the standard deviations of all the samples
            double[] stdDev = data.transpose().standardDeviation(mean.getMatrix().data);

            result = new AdvMatrix(data.numRows(), 1);
            result.setColumn(0, 0, stdDev);
        }

        @Override
        public AdvMatrix getResult() {
            return result;
        }
    }

    /**
     * This class calculates t-values from the original results and the
     * standard errors of the bootstrapping process
     */
    private class TValueMiniCalculator extends MiniCalculator {

        /**
         * Resulting calculated CalculationElement
         */
        private AdvMatrix result;
        private AdvMatrix origData;
        private AdvMatrix stdErrData;

        /**
         * Creates a new instance of the TValueMiniCalculator class
         *
         * @param model
         *            The model
         */
        public TValueMiniCalculator(Model model) {

            super(model);
        }

        @Override
        public void calculate() {
            //find the version of the data matrix required

            CalculationElement[] matchesO = {CalculationElement.L_O, CalculationElement.W_O, CalculationElement.DE_O,
                    CalculationElement.IE_O, CalculationElement.TE_O, CalculationElement.DP_O, CalculationElement.ICC_O};

            for (CalculationElement e : matchesO) {
                if (required.containsKey(e)) {
                    origData = required.get(e);
                    break;
                }
            }

            if (origData == null) {
                throw new InputMismatchException("None matching CalculationElement has been provided to the "
                        + toString());
            }

            CalculationElement[] matchesS = {CalculationElement.L_S, CalculationElement.W_S, CalculationElement.DE_S,
                    CalculationElement.IE_S, CalculationElement.TE_S, CalculationElement.DP_S, CalculationElement.ICC_S};

            for (CalculationElement e : matchesS) {
                if (required.containsKey(e)) {
                    stdErrData = required.get(e);
                    break;
                }
            }

            if (stdErrData == null) {
                throw new InputMismatchException("None matching CalculationElement has been provided to the "
                        + toString());
            }

            int n = origData.numRows();
            // The original values and the standard errors must both be single columns with equal
            // length, one entry per parameter.
            if (stdErrData.numRows() == n
                    && origData.numCols() == 1
                    && stdErrData.numCols() == 1) {
                result = new AdvMatrix(n, 1);
                for (int i = 0; i < n; i++) {
                    double orig = origData.get(i);
                    double stdErr = stdErrData.get(i);
                    // A zero standard error leaves the entry unset instead of dividing by zero.
                    if (stdErr != 0.0) {
                        double t = orig / stdErr;
                        result.set(i, t);
                    }
                }
            } else {
                throw new InputMismatchException("Data dimension is not consistent");
            }

        }

        @Override
        public AdvMatrix getResult() {
            return result;
        }
    }

    /**
     * This class takes a dataset as input and rearranges it by numerical order,
     * indices start at 0
     */
    private class RankMiniCalculator extends MiniCalculator {

        /**
         * Resulting calculated CalculationElement
         */
        private AdvMatrix result;

        /**
         * source of the results to be ranked
         */
        private final CalculationElement dataSource;

        /**
         * Creates a new instance of the RankMiniCalculator class
         *
         * @param dataSource
         * @param model
         */
        public RankMiniCalculator(CalculationElement dataSource, Model model) {
            super(model);
            this.dataSource = dataSource;
        }

        @Override
        public void calculate() {
            //find the version of the data matrix required

            AdvMatrix data = required.get(dataSource);

            if (data == null) {
                throw new InputMismatchException("None matching CalculationElement has been provided to the "
                        + toString());
            }

            // The width is the sample count, not data.numCols(). The source must therefore hold
            // one column per bootstrap sample, or setRow writes past or short of it.
            result = new AdvMatrix(data.numRows(), NumberOfBootstrapSamples);

            //loop through array and rank de results
            NaturalRanking nr = new NaturalRanking(TiesStrategy.SEQUENTIAL);
            for (int i = 0; i < data.numRows(); i++) {
                AdvMatrix de = data.extractVector(true, i);
                double[] datasets = de.getMatrix().data;
                double[] ranking = nr.rank(datasets);

                //ranking result is 1-based, make it 0-based
                for (int r = 0; r < ranking.length; r++) {
                    // The percentile indices are computed as position - 1, so ranks must start at
                    // 0 to be compared with them.
                    ranking[r] -= 1.0;
                }

                //add ranking into result matrix
                result.setRow(i, 0, ranking);
            }
        }

        @Override
        public AdvMatrix getResult() {
            return result;
        }
    }

    private class PercMiniCalculatorConfidenceIntervals extends MiniCalculator {

        protected AdvMatrix result_;

        private final int[] indices = new int[8];

        private final CalculationElement bootstrapSource_;
        private final CalculationElement rankSource_;

        private final int f;
        private final int g;
        private final int h;
        private final int i;

        //indices of Percentile values
        private final int IX01L;
        private final int IX95L;
        private final int IX05L;
        private final int IX99L;

        private static final int C05L = 0;
        private static final int C05H = 1;
        private static final int C01L = 2;
        private static final int C01H = 3;
        private static final int C95L = 4;
        private static final int C95H = 5;
        private static final int C99L = 6;
        private static final int C99H = 7;

        public PercMiniCalculatorConfidenceIntervals(CalculationElement bootstrapSource,
                CalculationElement rankSource, Model model) {
            super(model);
            this.bootstrapSource_ = bootstrapSource;
            this.rankSource_ = rankSource;

            //some crap calculations for identifying quantiles
            f = ((NumberOfBootstrapSamples + 1) * 19 / 20); //0.95 Percentile, positions f & (f+1)
            IX95L = (int) Math.floor(f) - 1;
            int IX95H = (int) Math.ceil(f) - 1;
            indices[C95L] = IX95L;
            indices[C95H] = IX95H;

            // With 1000 samples, g = 1001 * 99 / 100 = 990, giving rank index 989.
            g = ((NumberOfBootstrapSamples + 1) * 99 / 100); //0.99 Percentile, positions g & (g+1)
            IX99L = (int) Math.floor(g) - 1;
            int IX99H = (int) Math.ceil(g) - 1;
            indices[C99L] = IX99L;
            indices[C99H] = IX99H;

            // With 1000 samples, h = 1001 / 20 = 50, so the 5 percentile reads rank 49. Fewer than
            // 19 samples give h = 0 and index -1, which no rank ever equals.
            h = ((NumberOfBootstrapSamples + 1) / 20); //0.05 Percentile, positions h & (h+1)
            IX05L = (int) Math.floor(h) - 1;
            int IX05H = (int) Math.ceil(h) - 1;
            indices[C05L] = IX05L;
            indices[C05H] = IX05H;

            // With 1000 samples, i = 1001 / 100 = 10, so the 1 percentile reads rank 9. Fewer than
            // 99 samples give index -1 and the column stays at its initial value.
            i = ((NumberOfBootstrapSamples + 1) / 100); //0.01 Percentile, positions i & (i+1)
            IX01L = (int) Math.floor(i) - 1;
            int IX01H = (int) Math.ceil(i) - 1;

            indices[C01L] = IX01L;
            indices[C01H] = IX01H;

        }

        @Override
        public void calculate() {
            AdvMatrix boot = required.get(bootstrapSource_);
            if (boot == null) {
                throw new InputMismatchException("None matching CalculationElement has been provided to the "
                        + toString());
            }

            AdvMatrix rank = required.get(rankSource_);
            if (rank == null) {
                throw new InputMismatchException("None matching CalculationElement has been provided to the "
                        + toString());
            }
            // Both inputs must be laid out as one row per parameter and one column per bootstrap
            // sample. Otherwise rank and value positions would not line up.
            if (boot.numRows() != rank.numRows()
                    || boot.numCols() != NumberOfBootstrapSamples
                    || rank.numCols() != NumberOfBootstrapSamples) {
                throw new InputMismatchException();
            }

            //sorting results to quantile system
            int numRows = boot.numRows();
            // Columns are ordered 1, 5, 95, 99 percentile. The _95 and _99 subclasses pick columns
            // 2 and 3 by that position.
            result_ = new AdvMatrix(numRows, /*numCols*/ 4);

            AdvMatrix intermediateResult = new AdvMatrix(numRows, /*numCols*/ 8);

            // Ranks are 0-based and distinct within a row, because ties are broken sequentially.
            // Each index in indices therefore matches exactly one sample of the row, and that
            // sample's bootstrap value is stored in the matching column.
            for (int row = 0; row < numRows; row++) {
                for (int bootstrapSample = 0; bootstrapSample < NumberOfBootstrapSamples; bootstrapSample++) {
                    for (int percentile = 0; percentile < indices.length; percentile++) {
                        if (rank.get(row, bootstrapSample) == indices[percentile]) {
                            intermediateResult.set(row, percentile, boot.get(row, bootstrapSample));
                        }
                    }
                }
            }

            double QU95L = 0.0; // Percentile 95 LOW
            double QU95H = 0.0; // Percentile 95 HIGH
            double QU99L = 0.0; // Percentile 99 LOW
            double QU99H = 0.0; // Percentile 99 HIGH
            double QU05L = 0.0; // Percentile 5 LOW
            double QU05H = 0.0; // Percentile 5 HIGH
            double QU01L = 0.0; // Percentile 1 LOW
            double QU01H = 0.0; // Percentile 1 HIGH
            double Quantil95 = 0.0;
            double Quantil99 = 0.0;
            double Quantil05 = 0.0;
            double Quantil01 = 0.0;

            for (int row = 0; row < numRows; row++) {

                QU95L = intermediateResult.get(row, C95L);
                QU95H = intermediateResult.get(row, C95H);
                QU99L = intermediateResult.get(row, C99L);
                QU99H = intermediateResult.get(row, C99H);
                QU05L = intermediateResult.get(row, C05L);
                QU05H = intermediateResult.get(row, C05H);
                QU01L = intermediateResult.get(row, C01L);
                QU01H = intermediateResult.get(row, C01H);

                // Because f is whole, f - IX95L is 1 and 1 - f + IX95L is 0. The weighted mean
                // therefore reduces to QU95H; for 1000 samples that is the value ranked 949.
                Quantil95 = (f - IX95L) * QU95H + (1 - f + IX95L) * QU95L; // Percentile 95, gewichtetes Mittel
                Quantil99 = (g - IX99L) * QU99H + (1 - g + IX99L) * QU99L; // Percentile 99, gewichtetes Mittel
                Quantil05 = (h - IX05L) * QU05H + (1 - h + IX05L) * QU05L; // Percentile 5, gewichtetes Mittel
                Quantil01 = (i - IX01L) * QU01H + (1 - i + IX01L) * QU01L; // Percentile 1, gewichtetes Mittel

                result_.set(row, 0, Quantil01);
                result_.set(row, 1, Quantil05);
                result_.set(row, 2, Quantil95);
                result_.set(row, 3, Quantil99);
            }
        }

        @Override
        public AdvMatrix getResult() {
            return result_;
        }
    }

    //Sort out only 95 values for HTMT transit
    private class PercMiniCalculatorConfidenceIntervals_95 extends PercMiniCalculatorConfidenceIntervals {

        public PercMiniCalculatorConfidenceIntervals_95(CalculationElement bootstrapSource,
                CalculationElement rankSource, Model model) {
            super(bootstrapSource, rankSource, model);
        }

        @Override
        public AdvMatrix getResult() {
            // The mask keeps only column 2, the 95 percentile, and the result has one column.
            AdvMatrix percentiles_95 = result_.maskCols(new boolean[]{false, false, true, false}, 1);
            return percentiles_95;      //return the 95 value
        }

    }

    //Sort out only 99 value for SRMR
    private class PercMiniCalculatorConfidenceIntervals_99 extends PercMiniCalculatorConfidenceIntervals {

        public PercMiniCalculatorConfidenceIntervals_99(CalculationElement bootstrapSource,
                CalculationElement rankSource, Model model) {
            super(bootstrapSource, rankSource, model);
        }

        @Override
        public AdvMatrix getResult() {
            // The mask keeps only column 3, the 99 percentile, and the result has one column.
            AdvMatrix percentiles_99 = result_.maskCols(new boolean[]{false, false, false, true}, 1);
            return percentiles_99;      //return the 99 value
        }

    }

    /**
     * This class calculates the percentiles of the results of the
     * bootstrapping process
     */
    private class PercentileMiniCalculator extends MiniCalculator {

        protected AdvMatrix result_;

        private final int[] indices = new int[8];

        private final CalculationElement bootstrapSource_;
        private final CalculationElement rankSource_;

        private final int f;
        private final int g;
        private final int h;
        private final int i;

        //indices of Percentile values
        private final int IX025L;
        private final int IX975L;
        private final int IX005L;
        private final int IX995L;

        private static final int C005L = 0;
        private static final int C005H = 1;
        private static final int C025L = 2;
        private static final int C025H = 3;
        private static final int C975L = 4;
        private static final int C975H = 5;
        private static final int C995L = 6;
        private static final int C995H = 7;

        /**
         * Creates a new instance of the PercentileMiniCalculator class
         *
         * @param bootstrapSource
         *            The dataset that is used for percentile calculation
         * @param rankSource
         *            The ranking matrix coming with the dataset for
         * @param model
         */
        public PercentileMiniCalculator(CalculationElement bootstrapSource,
                CalculationElement rankSource, Model model) {
            super(model);
            this.bootstrapSource_ = bootstrapSource;
            this.rankSource_ = rankSource;

            // some dreadful calculations for quantile identification
            f = ((NumberOfBootstrapSamples + 1) / 40);
            IX025L = (int) Math.floor(f) - 1; // Percentile 2.5, position f
            int IX025H = (int) Math.ceil(f) - 1;
            indices[C025L] = IX025L;
            indices[C025H] = IX025H;

            // The upper position mirrors the lower one. With 1000 samples, g = 1001 - 25 = 976, so
            // the 97.5 percentile reads rank 975.
            g = NumberOfBootstrapSamples + 1 - f;
            IX975L = (int) Math.floor(g) - 1; // Percentile 97.5, position g
            int IX975H = (int) Math.ceil(g) - 1;
            indices[C975L] = IX975L;
            indices[C975H] = IX975H;

            // With 1000 samples, h = 1001 / 200 = 5, giving rank 4 for the 0.5 percentile. Fewer
            // than 199 samples give h = 0 and index -1.
            h = (NumberOfBootstrapSamples + 1) / 200;
            IX005L = (int) Math.floor(h) - 1;
            int IX005H = (int) Math.ceil(h) - 1;
            indices[C005L] = IX005L;
            indices[C005H] = IX005H;

            // With 1000 samples, i = 1001 - 5 = 996, giving rank 995 for the 99.5 percentile.
            i = NumberOfBootstrapSamples + 1 - h;
            IX995L = (int) Math.floor(i) - 1;
            int IX995H = (int) Math.ceil(i) - 1;
            indices[C995L] = IX995L;
            indices[C995H] = IX995H;

        }

        @Override
        public void calculate() {
            AdvMatrix boot = required.get(bootstrapSource_);
            if (boot == null) {
                throw new InputMismatchException("None matching CalculationElement has been provided to the "
                        + toString());
            }

            AdvMatrix rank = required.get(rankSource_);
            if (rank == null) {
                throw new InputMismatchException("None matching CalculationElement has been provided to the "
                        + toString());
            }
            // Both inputs must be laid out as one row per parameter and one column per bootstrap
            // sample. Otherwise rank and value positions would not line up.
            if (boot.numRows() != rank.numRows()
                    || boot.numCols() != NumberOfBootstrapSamples
                    || rank.numCols() != NumberOfBootstrapSamples) {
                throw new InputMismatchException();
            }

            //sorting results to quantile system
            int numRows = boot.numRows();
            // Columns are ordered 0.5, 2.5, 97.5, 99.5 percentile. Percentile975 and Percentile995
            // select them by position, so this order must stay fixed.
            result_ = new AdvMatrix(numRows, /*numCols*/ 4);

            AdvMatrix intermediateResult = new AdvMatrix(numRows, /*numCols*/ 8);

            // Same lookup as in the confidence-interval class. A row keeps 0.0 in a column whose
            // index matches no rank.
            for (int row = 0; row < numRows; row++) {

                for (int bootstrapSample = 0; bootstrapSample < NumberOfBootstrapSamples; bootstrapSample++) {
                    for (int percentile = 0; percentile < indices.length; percentile++) {
                        if (rank.get(row, bootstrapSample) == indices[percentile]) {
                            intermediateResult.set(row, percentile, boot.get(row, bootstrapSample));
                        }
                    }
                }

            }

            double QU025L = 0.0; // Percentile 2.5 LOW
            double QU025H = 0.0; // Percentile 2.5 HIGH
            double QU975L = 0.0; // Percentile 97.5 LOW
            double QU975H = 0.0; // Percentile 97.5 HIGH
            double QU005L = 0.0; // Percentile 0.5 LOW
            double QU005H = 0.0; // Percentile 0.5 HIGH
            double QU995L = 0.0; // Percentile 99.5 LOW
            double QU995H = 0.0; // Percentile 99.5 HIGH
            double Quantil025 = 0.0;
            double Quantil975 = 0.0;
            double Quantil005 = 0.0;
            double Quantil995 = 0.0;

            for (int row = 0; row < numRows; row++) {

                QU025L = intermediateResult.get(row, C025L);
                QU025H = intermediateResult.get(row, C025H);
                QU975L = intermediateResult.get(row, C975L);
                QU975H = intermediateResult.get(row, C975H);
                QU005L = intermediateResult.get(row, C005L);
                QU005H = intermediateResult.get(row, C005H);
                QU995L = intermediateResult.get(row, C995L);
                QU995H = intermediateResult.get(row, C995H);

                // f, g, h and i are whole numbers, so each weighted mean reduces to its HIGH
                // value.
                Quantil025 = (f - IX025L) * QU025H + (1 - f + IX025L) * QU025L;
                Quantil975 = (g - IX975L) * QU975H + (1 - g + IX975L) * QU975L;
                Quantil005 = (h - IX005L) * QU005H + (1 - h + IX005L) * QU005L;
                Quantil995 = (i - IX995L) * QU995H + (1 - i + IX995L) * QU995L;

                result_.set(row, 0, Quantil005);
                result_.set(row, 1, Quantil025);
                result_.set(row, 2, Quantil975);
                result_.set(row, 3, Quantil995);
            }
        }

        @Override
        public AdvMatrix getResult() {
            return result_;
        }
    }

    private class Percentile975MiniCalculator extends PercentileMiniCalculator {

        /**
         * @param bootstrapSource Source of the original bootstrap results
         * @param rankSource Source of the ranking order of those results
         * @param model
         */
        public Percentile975MiniCalculator(CalculationElement bootstrapSource, CalculationElement rankSource, Model model) {
            super(bootstrapSource, rankSource, model);
        }

        @Override
        public AdvMatrix getResult() {
            // keep the 2.5 and 97.5 percentiles
            AdvMatrix percentiles975 = result_.maskCols(new boolean[]{false, true, true, false}, 2);

            return percentiles975;
        }

    }

    private class Percentile995MiniCalculator extends PercentileMiniCalculator {

        /**
         * @param bootstrapSource Source of the original bootstrap results
         * @param rankSource Source of the ranking order of those results
         * @param model
         */
        public Percentile995MiniCalculator(CalculationElement bootstrapSource, CalculationElement rankSource, Model model) {
            super(bootstrapSource, rankSource, model);
        }

        @Override
        public AdvMatrix getResult() {
            // keep the 0.5 and 99.5 percentiles
            AdvMatrix percentiles995 = result_.maskCols(new boolean[]{true, false, false, true}, 2);
            return percentiles995;
        }

    }

    /**
     * Generates 1-sided or 2-sided p-values from t-values
     */
    private class PValueMiniCalculator extends MiniCalculator {

        /** 1 for 1-sided, 2 for 2-sided p-values */
        int sides;

        /**
         * Resulting calculated CalculationElement
         */
        AdvMatrix result;

        public PValueMiniCalculator(int sides, Model model) {
            super(model);
            this.sides = sides;
        }

        @Override
        public void calculate() {
            //search for t-values in the required results
            AdvMatrix tvalues = null;

            CalculationElement[] matches = {
                CalculationElement.DE_T,
                CalculationElement.IE_T,
                CalculationElement.TE_T,
                CalculationElement.DP_T,
                CalculationElement.ICC_T,
                CalculationElement.WeightsT,
                CalculationElement.LoadingsT
            };

            for (CalculationElement e : matches) {
                if (required.containsKey(e)) {
                    tvalues = required.get(e);
                    break;
                }
            }

            if (tvalues == null) {
                throw new InputMismatchException("None matching CalculationElement has been provided to the "
                        + toString());
            }

            int numRows = tvalues.numRows();
            result = new AdvMatrix(numRows, 1);

            //for each t value calculate a 1-sided p-value
            TDistribution td = new TDistribution(NumberOfBootstrapSamples - 1);
            for (int i = 0; i < numRows; i++) {
                // The absolute value makes the result independent of the sign of the effect.
                double t = Math.abs(tvalues.get(i));
                double p = 1.0 - td.cumulativeProbability(t);
                result.set(i, sides * p); //for 2-sided p values, double the probability
            }

        }

        @Override
        public AdvMatrix getResult() {
            return result;
        }
    }

}
