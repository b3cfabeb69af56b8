/*
 * Estimates a path model from a graph of nodes and their indicators with an iterative outer-weight
 * algorithm, then derives reliability, effect, discriminant and fit statistics from the weights.
 * calculate() first turns the graph and the data into shared arrays and matrices: node-node and
 * node-indicator relations, indicator and edge counts, and diagonal selectors for the weighting
 * schemes. Only after that does it hand off to the superclass. Each statistic comes from a private
 * MiniCalculator chosen in getMiniCalculator; it reads earlier results from required by
 * CalculationElement key and also reads the outer fields directly. MCD fills mvc and vifSubM and
 * IterH fills weights, so calculators that use those fields rely on them having run first;
 * onCompletion copies convergence data and the design matrices into the result.
 */
package de.allezo.model.calculator;

import de.allezo.model.CCFAModel;
import de.allezo.model.CalculationData;
import de.allezo.model.DefinedParameter;
import de.allezo.model.InnerWeightingScheme;
import de.allezo.model.Model;
import de.allezo.model.WeightingScheme;
import de.allezo.model.graph.Graph;
import de.allezo.model.graph.GraphEdge;
import de.allezo.model.graph.GraphIndicator;
import de.allezo.model.graph.GraphNode;

import java.util.ArrayList;
import java.util.InputMismatchException;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.ejml.data.DenseMatrix64F;
import org.ejml.factory.SingularMatrixException;
import org.ejml.ops.CommonOps;
import org.ejml.simple.SimpleEVD;
import org.ejml.simple.SimpleMatrix;
import org.jfree.util.Log;

/**
 * The arrays and matrices below are instance state that the inner, non-static mini calculators
 * read and in places write, so they all share one view of the model.
 */
public class PrimaryCalculator extends Calculator {

    private static final Logger log = Logger
            .getLogger(PrimaryCalculator.class);

    /**
     * Convergence bound for IterH: iteration stops once the summed absolute change of all weight
     * cells between two rounds falls below this value.
     */
    private final double stopThreshold;
    private final InnerWeightingScheme innerWeightingScheme;

    /**
     * The node order of the graph and the indicator order of the data fix every row and column
     * index used in this class.
     */
    private final Graph g;
    private final CalculationData d;

    // Model configuration
    private boolean[] formative;
    /**
     * nnr[i][j] is true when an edge leads from node i to node j, and nnrT is its transpose, so
     * nnrT[i] flags the predecessors of node i. nir[i][k] flags data column k as an indicator of
     * node i. FSq clears single entries of nnr and nnrT for a moment and restores them.
     */
    private boolean[][] nnr, nir, nnrT;
    /**
     * Per node in nodes order: numIperN counts indicators and numIncoming counts incoming edges;
     * mask calls pass these counts along with the matching nir or nnrT row.
     */
    private int[] numIperN, numIncoming;
    /**
     * Every index i in the arrays and in matrix rows or columns of this class refers to nodes[i].
     */
    private GraphNode[] nodes;
    /**
     * Filled by MCD: mvc[i] is the correlation matrix of node i's indicators and vifSubM[i] is its
     * inverse. IterH, Weights, CiSq and Loadings read them, so MCD has to run before those.
     */
    private AdvMatrix[] mvc, vifSubM;
    /**
     * Upper bound on update rounds in IterH. With 0 the loop breaks before the first update and
     * only the initial weights are recorded.
     */
    private final int MAXITERATIONS;

    private int numNodes;
    /**
     * Number of nodes flagged endogenetic; it sets how many matrix powers the indirect-effect sums
     * add up.
     */
    private int numEndogenic;
    private int numIndicators;
    /**
     * Number of observations, used as n in the n − 1 divisors and in adjusted R².
     */
    private int numRows;

    /**
     * 0/1 form of nnr, exported as the design matrix.
     */
    private AdvMatrix nnrMatrix;
    private AdvMatrix nirMatrix;
    /**
     * 0/1 matrix marking node pairs joined by some path of two or more edges; see
     * indirectEffectsDesignMatrix.
     */
    private AdvMatrix indirectEffectsDesignMatrix;
    /**
     * Outer weights, indicators × nodes. IterH replaces this field each round and WeightsIter
     * reads it, though WeightsIter does not request IterH through required.
     */
    private AdvMatrix weights;
    /**
     * Column vector holding 1.0 for formative nodes and 0.0 otherwise; ICMXM turns it into a
     * diagonal matrix to pick out indicators of formative nodes.
     */
    private AdvMatrix compositeVector;
    /**
     * Diagonal 0/1 selectors, nodes × nodes, one per weighting scheme. Multiplying an indicators ×
     * nodes weight matrix by one of them keeps only the columns of nodes using that scheme, which
     * is how updateWeights mixes schemes per node.
     */
    private AdvMatrix modeAC;
    private AdvMatrix modeA;
    private AdvMatrix modeB;
    private AdvMatrix sumScore;

    /**
     * Set by IterH; false and 0 until it runs, then copied into the result by onCompletion.
     */
    private boolean didConverge;
    private int numIterations;

    public PrimaryCalculator(
            CalculationData data,
            Graph graph,
            CalculatorSettings settings,
            CalculationProfile profile,
            Model model) {
        // A fresh Result goes to the superclass and onCompletion fills it from this calculator's
        // fields.
        super (settings, profile, new Result(), model);
        this.d = data;
        this.g = graph;
        this.stopThreshold = settings.getThreshold();
        this.MAXITERATIONS = settings.getIterations();
        this.innerWeightingScheme =
                settings.getInnerWeightingScheme();
    }

    /**
     * Publishes the iteration outcome and the structural matrices built in calculate(); the
     * statistics themselves come from the mini calculators, not from here.
     */
    @Override
    protected void onCompletion() {
        result.setDidConverge(didConverge);
        result.setDesignMatrix(nnrMatrix);
        result.setFormative(formative);
        result.setIndirectEffectsDesignMatrix(indirectEffectsDesignMatrix);
        result.setNumIterations(numIterations);
        result.setNodeIndicatorRelation(nir);
    }

    /**
     * Clears the CalculationData passed into the constructor, so an aborted run leaves that object
     * emptied.
     */
    @Override
    protected void onAbort() {
        this.d.clear();
    }

    @Override
    public boolean calculate() throws SingularMatrixException {
        numNodes = g.getNodes().size();
        numIndicators = d.numCols();
        // Array order fixes the node index; numIndicators(Graph) and extractDesignMatrix iterate
        // g.getNodes() directly and rely on the same order.
        nodes = g.getNodes().toArray(new GraphNode[numNodes]);
        numEndogenic = numEndogenic();
        formative = new boolean[numNodes];
        compositeVector = new AdvMatrix(numNodes, 1);
        AdvMatrix reflectiveVector = new AdvMatrix(numNodes, 1);
        AdvMatrix modeAVector = new AdvMatrix(numNodes, 1);
        AdvMatrix modeACVector = new AdvMatrix(numNodes, 1);
        AdvMatrix modeBVector = new AdvMatrix(numNodes, 1);
        // Records each node's formative flag and the matching 1.0/0.0 entry of compositeVector,
        // which ICMXM uses later.
        for (int i = 0; i < numNodes; i ++){
            boolean b = nodes[i].isFormative();
            formative[i] = b;
            compositeVector.set(i, b?1.0:0.0);
            reflectiveVector.set(i, b?0:1.0);
            WeightingScheme ws = (WeightingScheme)
                    nodes[i].getAttribute("weightingScheme");
            modeAVector.set(i, ws == WeightingScheme.ModeA?1.0:0.0);
            modeACVector.set(i, ws == WeightingScheme.ModeAC?1.0:0.0);
            modeBVector.set(i, ws == WeightingScheme.ModeB?1.0:0.0);
        }
        numRows = d.numRows();
        modeAC = new AdvMatrix(numNodes, numNodes);
        modeA = new AdvMatrix(numNodes, numNodes);
        modeB = new AdvMatrix(numNodes, numNodes);
        sumScore = new AdvMatrix(numNodes, numNodes);
        // Fills the diagonal selectors: for each listed scheme exactly one of modeAC, modeA, modeB
        // or sumScore gets 1 at (i, i). Any other scheme leaves row i zero in all four.
        for (int i = 0; i < numNodes; i ++){
            switch (nodes[i].getWeightingScheme()){
                case ModeAC:
                    modeAC.set(i, i, 1.0);
                    break;
                case ModeA:
                    modeA.set(i, i, 1.0);
                    break;
                case ModeB:
                    modeB.set(i, i, 1.0);
                    break;
                case SumScore:
                    sumScore.set(i, i, 1.0);
                    break;
                default:
                    break;
            }
        }
        // nnr has to exist before nnrT, and nir before nirMatrix. numIncoming counts graph edges
        // and supplies the counts used with the nnrT rows.
        nnr = extractDesignMatrix(g);
        nnrMatrix = extractMatrix(nnr);
        nnrT = transpose(nnr);
        nir = extractIndicatorMatrix(g, d);
        nirMatrix = extractMatrix(nir);
        numIperN = numIndicators(g);
        numIncoming = numIncoming();
        // Example: for edges A→B→C with two endogenic nodes, the result has a single 1 at (A, C).
        indirectEffectsDesignMatrix = indirectEffectsDesignMatrix(nnrMatrix);
        log.debug("Indirect effects design matrix:");
        log.debug(indirectEffectsDesignMatrix);
        return super.calculate();
    }

    // Nodes without any incoming or outgoing edges
    private boolean[] isolated(GraphNode[] nodes) {
        boolean[] isolated = new boolean[numNodes];
        for (int i = 0; i < numNodes; i ++) {
            // A node counts as isolated only if it has neither incoming nor outgoing edges. The
            // factor scheme gives such a node 1.0 on its own diagonal, so it still gets an inner
            // proxy.
            isolated[i] = nodes[i].getIncomingEdges().isEmpty() &&
                    nodes[i].getOutgoingEdges().isEmpty();
        }
        return isolated;
    }

    /**
     * Converts a rectangular boolean matrix to 1.0 where true, taking the column count from the
     * first row; false cells are not written. The assert only runs when assertions are enabled.
     */
    private AdvMatrix extractMatrix(boolean[][] bm){
        assert bm.length > 0;
        int numRows = bm.length;
        int numCols = bm[0].length;
        AdvMatrix m = new AdvMatrix(numRows, numCols);
        for (int i = 0; i < numRows; i ++){
            for (int j = 0; j < numCols; j ++){
                if (bm[i][j]){
                    m.set(i, j, 1.0);
                }
            }
        }
        return m;
    }

    /**
     * Counts nodes whose isEndogenetic() is true; the result bounds the power series in
     * indirectEffectsDesignMatrix and IndEff.
     */
    private int numEndogenic(){
        int numEndogenic = 0;
        for (GraphNode n : nodes){
            if (n.isEndogenetic()){
                numEndogenic ++;
            }
        }
        return numEndogenic;
    }


    // Number of outgoing edges per node
    private int[] numOutgoing(Graph g){
        int[] numOut = new int[numNodes];
        for (int i = 0; i < numNodes; i ++){
            numOut[i] = nodes[i].getOutgoingEdges().size();
        }
        return numOut;
    }

    // Number of incoming edges per node
    private int[] numIncoming(){
        // Indexes by the nodes array, so calculate() must have filled nodes first.
        int[] numIn = new int[numNodes];
        for (int i = 0; i < numNodes; i ++){
            numIn[i] = nodes[i].getIncomingEdges().size();
        }
        return numIn;
    }

    // Number of indicators per node
    private int[] numIndicators(Graph g) {
        int[] numI = new int[numNodes];
        // Walks the graph's node list with an iterator in step with i. This matches nodes[i]
        // because both come from g.getNodes().
        Iterator<GraphNode> iter = g.getNodes().iterator();
        for (int i = 0; i < numNodes; i ++){
            numI[i] = iter.next().getIndicators().size();
        }
        return numI;
    }

    // Average inter-construct indicator correlation divided by the root of the average within-construct correlations
    private AdvMatrix mTmm(AdvMatrix stdData, AdvMatrix avgCorr, boolean[][] nir) {
        AdvMatrix mTmm = new AdvMatrix(numNodes, numNodes);
        AdvMatrix indiCorr = stdData.corr();

        for (int i = 0; i < numNodes; i ++) {
            for (int j = i; j < numNodes; j ++) {
                double div = numIperN[i] * numIperN[j];
                double interConstructCorr =
                        indiCorr.maskCols(nir[i], numIperN[i]).maskRows(nir[j], numIperN[j]).sum() / div;
                double v = interConstructCorr / Math.sqrt(avgCorr.get(i) * avgCorr.get(j));
                mTmm.set(i, j, v);
            }
        }

        return mTmm;
    }

    // Marks the node pairs connected by an indirect path, using the powers of the node-node relation matrix.
    private AdvMatrix indirectEffectsDesignMatrix(AdvMatrix nnrMatrix){
        // After k rounds m = N + N² + … + N^(k+1), whose (i, j) entry counts the paths from i to j
        // with up to k+1 edges. Example with A→B→C and numEndogenic 2: one round gives N + N²,
        // where N² has 1 at (A, C).
        AdvMatrix m = nnrMatrix.copy();
        for (int i = 0; i < numEndogenic - 1; i ++){
            m = m.plus(nnrMatrix.mult(m));
        }
        // Subtracting N removes one count per direct edge, leaving positive cells wherever a path
        // of two or more edges exists. With zero or one endogenic node the loop does not run and m
        // becomes N − N, all zero.
        m = m.minus(nnrMatrix);
        // S = sign(m)
        int n = m.numCols() * m.numRows();
        for (int i = 0; i < n; i ++){
            // signum turns path counts into 1 and leaves zeros at 0, so the result is a 0/1 mask.
            m.set(i, Math.signum(m.get(i)));
        }
        return m;
    }

    // Writes the updated weights into the rows of the node's column that belong to its indicators.
    private AdvMatrix updateWeightColumn(AdvMatrix weights, AdvMatrix updatedWeights, int nodeIndex, boolean[] idr){
        // r walks the compact updatedWeights vector while i walks all indicators, so the vector
        // must hold one entry per true flag in idr, in indicator order. Example: idr = {false,
        // true, true} writes entry 0 to row 1 and entry 1 to row 2. weights is changed in place,
        // and rows outside idr keep their values.
        int r = 0;
        for (int i = 0; i < idr.length; i ++){
            if (idr[i]){
                weights.set(i, nodeIndex, updatedWeights.get(r));
                r++;
            }
        }
        return weights;
    }

    private boolean hasConsistent(){
        for (GraphNode n : nodes){
            if (n.getAttribute("weightingScheme").equals(
                    WeightingScheme.ModeAC)){
                return true;
            }
        }
        return false;
    }

    // NNRM (Node-node relation matrix), correlation
    private AdvMatrix calculateBetas(AdvMatrix correlation){
        // beta (Matrix containing all beta values (model paramenter))
        AdvMatrix betas = new AdvMatrix(numNodes, numNodes);

        // Least squares per target: beta = R_pp⁻¹ r_py, where R_pp is the correlation among node
        // i's predecessors and r_py is their correlation with i. Nodes without predecessors are
        // skipped.
        for (int i = 0; i < numNodes; i ++) {
            if (numIncoming[i] != 0) {
                AdvMatrix predecessorCorr = correlation.maskCols(nnrT[i], numIncoming[i]).maskRows(nnrT[i], numIncoming[i]);
                // Example: a single predecessor correlated 0.6 with the target gives R_pp = [1],
                // so its beta is 0.6.
                AdvMatrix subCorr = predecessorCorr.invert();
                AdvMatrix corrVector = correlation.extractVector(false, i).maskRows(nnrT[i], numIncoming[i]);
                AdvMatrix betaVector = subCorr
                        .mult(corrVector);
                int index = 0;
                // Scatters the compact betaVector back so that row j is the predecessor and column
                // i the target, the same orientation as nnr.
                for (int j = 0; j < numNodes; j ++){
                    if (nnrT[i][j]){
                        betas.set(j, i, betaVector.get(index));
                        index ++;
                    }
                }
            }
        }

        return betas;
    }

    // betas (Matrix containing all beta values (model parameter)), iNCC (inter-construct correlation)
    protected AdvMatrix calculateRsquare(AdvMatrix betas, AdvMatrix correlation){
        // rSquare (Matrix containing the R^2 values of all target nodes)
        AdvMatrix rSquare = new AdvMatrix(1, numNodes);

        // Nodes without incoming edges are skipped, so their R² cell is never written.
        for (int i = 0; i < numNodes; i ++){
            GraphNode n = nodes[i];
            if (n.getIncomingEdges().size() != 0){
                rSquare.set(i, calculateRsquare(betas, correlation, i));
            }
        }

        return rSquare;
    }

    // R^2 of a single node from the betas and correlations of its predecessors
    private double calculateRsquare(AdvMatrix betas, AdvMatrix correlation, int graphNode){
        AdvMatrix subCorr = correlation.maskCols(nnrT[graphNode], numIncoming[graphNode])
                .maskRows(nnrT[graphNode], numIncoming[graphNode]);
        AdvMatrix betaVector = betas.extractVector(false, graphNode).maskRows(nnrT[graphNode], numIncoming[graphNode]);
        // R² = bᵀ R_pp b over the predecessors. Example: one predecessor with beta 0.6 gives 0.36;
        // two with betas 0.5 and 0.3 correlated 0.2 give 0.25 + 0.09 + 2·0.5·0.3·0.2 = 0.40.
        return betaVector.transpose().mult(subCorr.mult(betaVector)).get(0);
    }

    // Node-node relations: true where an edge leads from node i to node j.
    protected boolean[][] extractDesignMatrix(Graph g){
        ArrayList<GraphNode> nodes = g.getNodes();
        boolean[][] matrix = new boolean[nodes.size()][nodes.size()];
        for (int i = 0; i < matrix.length; i ++){
            for (int j = 0; j < matrix.length; j ++){
                matrix[i][j] = false;
            }
        }

        // For a CCFAModel the graph edges are ignored and every node i points to each node with a
        // lower index. With three nodes the true cells are (1,0), (2,0) and (2,1).
        if (model_ instanceof CCFAModel){

            for (int i = 0; i < matrix.length; i ++){
                for (int j = 0; j < matrix.length; j++){
                    matrix[i][j] = j<i;
                }
            }

        } else {
            for (int i = 0; i < nodes.size(); i ++){
                GraphNode n = nodes.get(i);
                for (GraphEdge edge : n.getOutgoingEdges()){
                    // indexOf maps the target back to its list position; several edges to the same
                    // target set the same cell once.
                    int o = nodes.indexOf(edge.getTo());
                    matrix[i][o] = true;
                }
            }
        }
        return matrix;
    }

    // Find out the transposed matrix for a given matrix.
    protected boolean[][] transpose(boolean[][] m){
        // Sized from m[0], so m needs at least one row and rows of equal length.
        boolean[][] mT = new boolean[m[0].length][m.length];
        for (int i = 0; i < m.length; i ++){
            for (int j = 0; j < m[0].length; j ++){
                mT[j][i] = m[i][j];
            }
        }
        return mT;
    }

    // Define the nodes (Y) and their indicators (X) in the structural equation model.
    protected boolean[][] extractIndicatorMatrix(Graph g, CalculationData d){
        ArrayList<GraphNode> nodes = g.getNodes();
        boolean[][] matrix = new boolean[g.getNodes().size()][d.numCols()];
        for (int i = 0; i < matrix.length; i ++){
            for (int j = 0; j < matrix[0].length; j ++){
                matrix[i][j] = false;
            }
        }
        // Column j follows the order of the data's indicator list, which is also the column order
        // of the data. An indicator listed under two nodes is flagged in both rows.
        ArrayList<GraphIndicator> indicators = d.getIndicators();
        for (int i = 0; i < nodes.size(); i ++){
            GraphNode n = nodes.get(i);
            for (int j = 0; j < indicators.size(); j ++){
                if (n.getIndicators().contains(indicators.get(j))){
                    matrix[i][j] = true;
                }
            }
        }
        return matrix;
    }

    // dataX=<dataX-repmat(mean(dataX),nObs,1)>./repmat(std(dataX),nObs,1);
    public AdvMatrix standardizeData(AdvMatrix matrix){
        // Column-wise z-scores: each entry becomes (x − column mean) / column deviation, through
        // subtractMean and then divideByDeviation. Example: a column 2, 4, 6 has mean 4; with a
        // deviation of 2 it becomes −1, 0, 1.
        AdvMatrix m = matrix.copy();
        double[] mean = m.mean(true);
        // The deviation is taken with the mean computed beforehand, before subtractMean changes m.
        double[] deviation = m.standardDeviation(mean);
        m = subtractMean(m, mean);
        m = divideByDeviation(m, deviation);
        return m;
    }

    protected AdvMatrix divideByDeviation(AdvMatrix matrix, double[] deviation){
        int cols = matrix.numCols();
        int rows = matrix.numRows();
        // Changes the given matrix in place and returns it. Under double division a zero deviation
        // turns its column into NaN or infinite values.
        for (int c = 0; c < cols; c ++){
            for (int r = 0; r < rows; r ++){ // Iterate over columns and rows
                int index = matrix.getIndex(r, c);
                double value = matrix.get(index) / deviation[c];
                matrix.set(index, value);
            }
        }
        return matrix;
    }

    protected AdvMatrix subtractMean(AdvMatrix matrix, double[] mean){
        int cols = matrix.numCols();
        int rows = matrix.numRows();
        // Also works in place; mean must hold one entry per column.
        for (int c = 0; c < cols; c ++){
            for (int r = 0; r < rows; r ++){
                int index = matrix.getIndex(r, c);
                double value = matrix.get(index) - mean[c];
                matrix.set(index, value);
            }
        }
        return matrix;
    }

    @Override
    protected Calculator.MiniCalculator getMiniCalculator(CalculationElement e, Model model){
        // Creates a new calculator per element and returns null for unlisted ones. ICMSM and ICMEM
        // share ICMXMMiniCalculator and differ only in the construct correlations it reads, IntCC
        // or ImpIntCC. SRMR and the D_ measures without a suffix compare against ICMSM, and those
        // ending in _E compare against ICMEM.
        switch (e){
            case DefinedParameters:
                return new DefinedParameterMiniCalculator(model);
            case DescriptiveStatistics:
                return new DescriptiveStatisticsMiniCalculator(model);
            case UStdData:
                return new UStdDataMiniCalculator(model);
            case StdData:
                return new StdDataMiniCalculator(model);
            case StdCorr:
                return new StdCorrMiniCalculator(model);
            case InitWeights:
                return new InitWeightsMiniCalculator(model);
            case MCD:
                return new MCDMiniCalculator(model);
            case IterH:
                return new IterHMiniCalculator(model);
            case AIC:// Calculate the average indicator correlation
                return new AICMiniCalculator(model);
            case WeightsIter:
                return new WeightsIterMiniCalculator(model);
            case CronA:// Calculate Cronbach's alpha
                return new CronAMiniCalculator(model);
            case StdCS:// Standardize composite vector
                return new StdCSMiniCalculator(model);
            case Weights:// weights=VIFSubM(NIRM).<stdData(NIRM)'.stdCS>/(rows-1)
                return new WeightsMiniCalculator(model);
            case UStdCS:// Calculate unstandardized composite scores
                return new UStdCSMiniCalculator(model);
            case CrossL:// Calculate communalities/cross loadings
                return new CrossLMiniCalculator(model);
            case IncCC:// Calculate inter construct correlation before knowing bias in points of estimation of lv scores.
                return new IncCCMiniCalculator(model);
            case CiSq:// Calculate ci^2
                return new CiSqMiniCalculator(model);
            case ConstrM:// Construct means from the unstandardized composite scores
                return new ConstrMMiniCalculator(model);
            case Ci:
                return new CiMiniCalculator(model);
            case RhoA:
                return new RhoAMiniCalculator(model);
            case Loadings:
                return new LoadingsMiniCalculator(model);
            case IntCC:
                return new IntCCMiniCalculator(model);
            case ImpIntCC:
                return new ImpIntCCMiniCalculator(model);
            case IndR:
                return new IndRMiniCalculator(model);
            case Betas:
                return new BetasMiniCalculator(model);
            case RhoC:
                return new RhoCMiniCalculator(model);
            case ConvV:
                return new ConvVMiniCalculator(model);
            case RSq:
                return new RSqMiniCalculator(model);
            case IndEff:
                return new IndEffMiniCalculator(model);
            case DirEff:
                return new DirEffMiniCalculator(model);
            case fSq:
                return new FSqMiniCalculator(model);
            case DiscV:
                return new DiscVMiniCalculator(model);
            case AdjRSq:
                return new AdjRSqMiniCalculator(model);
            case TotEff:
                return new TotEffMiniCalculator(model);
            case EmpCorrMat:
                return new EmpCorrMatMiniCalculator(model);
            case HTMT:
                return new HTMTMiniCalculator(model);
            case HTMT2:
                return new HTMT2MiniCalculator(model);
            case ICMSM:
                return new ICMXMMiniCalculator(CalculationElement.IntCC, model);
            case SRMR:
                return new SrmrCalculator(CalculationElement.ICMSM, model);
            case D_ULS:
                return new D_ULSCalculator(CalculationElement.ICMSM, model);
            case D_GLS:
                return new D_GLSCalculator(CalculationElement.ICMSM, model);
            case D_ML:
                return new D_MLCalculator(CalculationElement.ICMSM, model);
            case D_G:
                return new D_GCalculator(CalculationElement.ICMSM, model);
            case ICMEM:
                return new ICMXMMiniCalculator(CalculationElement.ImpIntCC, model);
            case SRMR_E:
                return new SrmrCalculator(CalculationElement.ICMEM, model);
            case D_ULS_E:
                return new D_ULSCalculator(CalculationElement.ICMEM, model);
            case D_GLS_E:
                return new D_GLSCalculator(CalculationElement.ICMEM, model);
            case D_ML_E:
                return new D_MLCalculator(CalculationElement.ICMEM, model);
            case D_G_E:
                return new D_GCalculator(CalculationElement.ICMEM, model);
            default:
                return null;
        }

    }

    // standardized correlation matrix
    private class StdCorrMiniCalculator extends Calculator.MiniCalculator{

        AdvMatrix result;

        public StdCorrMiniCalculator(Model model) {
            super(model);
        }

        @Override
        public void calculate() {
            // Indicator correlation matrix of the standardized data; InitWeights and IterH use it
            // as the covariance of standardized indicators.
            AdvMatrix stdData =
                    required.get(CalculationElement.StdData);
            result = stdData.corr();
        }

        @Override
        public AdvMatrix getResult() {
            return this.result;
        }
    }

    // Initial weights: each node's indicators weighted equally, scaled to unit composite variance
    private class InitWeightsMiniCalculator extends Calculator.MiniCalculator {

        AdvMatrix result;

        public InitWeightsMiniCalculator(Model model) {
            super(model);
        }

        @Override
        public void calculate() {
            AdvMatrix stdCorr = required.get(CalculationElement.StdCorr);
            // nir·R·nirᵀ is nodes × nodes, and its diagonal entry i is the variance of the plain
            // sum of node i's indicators. Example: two indicators correlated 0.5 give 1 + 1 + 0.5
            // + 0.5 = 3.
            AdvMatrix weights = nirMatrix.mult(stdCorr).mult(nirMatrix.transpose());
            for (int i = 0; i < numNodes; i ++) {
                double d = weights.get(i, i);
                // Replaces each diagonal entry with 1/√variance, so 3 becomes about 0.577.
                weights.set(i, i, 1 / Math.sqrt(d));
            }
            AdvMatrix id = AdvMatrix.idMatrix(numNodes);
            // Multiplying elementwise by the identity drops the off-diagonal covariances and
            // leaves a pure scaling matrix.
            weights = weights.elementMult(id);
            // nirᵀ times the scaling matrix is indicators × nodes: each indicator gets its node's
            // scale and every other cell is zero, so each composite starts with unit variance.
            result = nirMatrix.transpose().mult(weights);
        }

        @Override
        public AdvMatrix getResult() {
            return this.result;
        }

    }

    private class UStdDataMiniCalculator extends Calculator.MiniCalculator{

        AdvMatrix raw;

        public UStdDataMiniCalculator(Model model) {
            super(model);
        }

        @Override
        public void calculate() {
            // Raw data from the CalculationData; later steps read it as UStdData.
            raw = d.getData();
        }

        @Override
        public AdvMatrix getResult() {
            return this.raw;
        }
    }

    private class StdDataMiniCalculator extends Calculator.MiniCalculator{

        private AdvMatrix stdData;

        public StdDataMiniCalculator(Model model) {
            super(model);
        }

        @Override
        public void calculate() {
            AdvMatrix raw = required.get(
                    CalculationElement.UStdData);
            // Standardized copy of the raw data per column; most of the statistics below read this
            // rather than the raw values.
            stdData = standardizeData(raw);
        }

        @Override
        public AdvMatrix getResult() {
            return this.stdData;
        }

    }

    private class DescriptiveStatisticsMiniCalculator extends Calculator.MiniCalculator {

        private AdvMatrix univariateStatistics;

        public DescriptiveStatisticsMiniCalculator(Model model) {
            super(model);
        }

        @Override
        public void calculate() {
            AdvMatrix uStdData = required.get(CalculationElement.UStdData);
            // Computed on the unstandardized data, so the statistics stay in the original units.
            univariateStatistics = uStdData.descriptiveStatistics(true);
        }

        @Override
        public AdvMatrix getResult() {
            return univariateStatistics;
        }
    }

    private class DefinedParameterMiniCalculator extends Calculator.MiniCalculator {

        private AdvMatrix parameter;

        public DefinedParameterMiniCalculator(Model model) {
            super(model);
        }

        @Override
        public void calculate() {
            AdvMatrix dirEff = required.get(CalculationElement.DirEff);
            // Parameters are evaluated in list order. Each one receives the parameter matrix
            // filled so far plus the direct effects, so a parameter can refer to one earlier in
            // the list.
            ArrayList<DefinedParameter> parameterList = model_.getDefinedParameters();
            this.parameter = new AdvMatrix(parameterList.size(), 1);
            int i = 0;
            for (DefinedParameter p : parameterList) {
                parameter.set(i, 0, p.calculate(model_, parameter, dirEff));
                i ++;
            }
        }

        @Override
        public AdvMatrix getResult() {
            return parameter;
        }
    }

    // Multicollinearity Diagnostics
    private class MCDMiniCalculator extends Calculator.MiniCalculator{

        private AdvMatrix vif;

        public MCDMiniCalculator(Model model) {
            super(model);
        }

        @Override
        public void calculate() {
            AdvMatrix stdData = required.get(CalculationElement.StdData);
            // mvc and vifSubM are outer fields, so this calculator also supplies inputs that
            // IterH, Weights, CiSq and Loadings read directly.
            vifSubM = new AdvMatrix[numNodes];
            // The correlation matrix of each node's indicators.
            mvc = new AdvMatrix[numNodes];

            // For each node the correlation matrix of its indicators and its inverse.
            for (int i = 0; i < numNodes; i ++) {
                // nir (node indicator relation matrix), numIperN (number of indicators per node)
                // First masks the columns (indicators) that are given in NIRM
                AdvMatrix extract = stdData.maskCols(nir[i], numIperN[i]);
                // Then by taking the corr() an AdvMatrix is returned.
                mvc[i] = extract.corr();
                // Matrix inverse; its diagonal holds the variance inflation factors
                vifSubM[i] = mvc[i].invert();

                log.debug("Moderator Variable correlation for node" + i);
                log.debug(mvc[i]);
                log.debug("Variance inflation factor for node " + i);
                log.debug(vifSubM[i]);
            }

            // Variance inflation factor matrix
            vif = new AdvMatrix(numIndicators, numNodes);
            // Multicollinearity diagnostics
            for (int n = 0; n < numNodes; n ++) {
                // extractDiag():  Extracts the diagonal elements out of an AdvMatrix and stores them into a vector.
                // diag (Diagonal vector of vifSubM)
                AdvMatrix diag = vifSubM[n].extractDiag();
                // index walks the diagonal of the inverse while i walks all indicators, placing
                // each value at its indicator row in node n's column. Example: two indicators
                // correlated 0.6 both get 1 / (1 − 0.36) = 1.5625.
                int index = 0;

                for (int i = 0; i < numIndicators; i ++) {
                    if (nir[n][i]) {
                        vif.set(i, n, diag.get(index));
                        index ++;
                    }
                }
            }
        }

        @Override
        public AdvMatrix getResult() {
            return vif;
        }
    }

    /*
     * Algorithm (Iteration scheme)
     */
    private class IterHMiniCalculator extends Calculator.MiniCalculator {

        private AdvMatrix iterationHistory;
        private boolean[] isolated;

        public IterHMiniCalculator(Model model) {
            super(model);
        }

        @Override
        public void calculate(){
            // weights is the outer field: it starts as the initial weights and is replaced each
            // round, so when this method ends it holds the final weights that WeightsIter reports.
            weights = required.get(CalculationElement.InitWeights);
            AdvMatrix stdCorr = required.get(CalculationElement.StdCorr);
            // The history starts with no rows and one column per indicator; each appendHistory
            // call adds one row, the first holding the initial weights.
            iterationHistory = new AdvMatrix(0, d.numCols());
            didConverge = false;
            numIterations = 0;

            // Computed once, because the graph does not change during the iteration.
            isolated = isolated(nodes);

            iterationHistory = appendHistory(iterationHistory, weights);

            do {

                // Abort is checked at the start of every round; weights, history and counters keep
                // the values already reached.
                if (isAborted) {
                    log.debug("Calculation aborted by the user");
                    return;
                }

                log.debug("=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=\nNext iteration:");
                log.debug("Weights:");
                log.debug(weights);

                AdvMatrix prevWeights = weights.copy();

                // Wᵀ R W is the correlation matrix of the current composites, nodes × nodes; with
                // normalized weights its diagonal is 1.
                AdvMatrix proxyCorr = weights.transpose().mult(
                        stdCorr.mult(weights));

                log.debug("Proxy correlation:");
                log.debug(proxyCorr);

                // The cap is tested after the proxy correlation and before any update, so with
                // MAXITERATIONS 0 no update is made and didConverge stays false.
                if (numIterations >= MAXITERATIONS){
                    break;
                }

                // Factor scheme: related nodes are weighted by their proxy correlation
                AdvMatrix weightingScheme = calculateInnerWeightsFactorScheme(proxyCorr, nnr);

                log.debug("Factor scheme:");
                log.debug(weightingScheme);

                // The centroid setting replaces the proxy correlations by their signs; otherwise
                // the factor scheme is used as it is.
                if (innerWeightingScheme == InnerWeightingScheme.Centroid){
                    // In the calculation step of the PLS Path Modeling algorithm the inner weights (iW) are estimated
                    // according to an inner weighting scheme (schemeH)
                    AdvMatrix centroidScheme = calculateInnerWeightsCentroidScheme(weightingScheme);
                    log.debug("Centroid scheme:");
                    log.debug(centroidScheme);
                    weightingScheme = centroidScheme;
                }

                // prevWeights was copied before this call, so stopCriterion compares the old
                // values with the new ones.
                weights = updateWeights(weights, weightingScheme, stdCorr);
                iterationHistory = appendHistory(iterationHistory, weights);

                didConverge = stopCriterion(prevWeights, weights);
                numIterations ++;

            } while (!didConverge && numIterations < MAXITERATIONS);
        }

        @Override
        public AdvMatrix getResult() {
            return iterationHistory;
        }

        private AdvMatrix appendHistory(AdvMatrix iterationHistory, AdvMatrix weights) {
            // weights (indicators × nodes) times an all-ones nodes × indicators matrix gives in
            // column 0 the sum of each indicator's weights over all nodes, which for an indicator
            // of one node is just its weight. That column is appended as a new last row.
            AdvMatrix ones = new AdvMatrix(numNodes, numIndicators);
            ones.set(1.0);
            AdvMatrix weightsVector = weights.mult(ones).extractVector(false, 0);
            return iterationHistory.combine(iterationHistory.numRows(), 0, weightsVector.transpose());
        }

        private boolean stopCriterion(AdvMatrix prevWeights, AdvMatrix weights){
            // Sum of absolute changes over all cells, compared strictly with stopThreshold;
            // matrices of different sizes throw InputMismatchException. Example: changes 0.002,
            // 0.001 and 0.0005 sum to 0.0035, which ends the loop for a threshold of 0.005 but not
            // for 0.001.
            int size = prevWeights.numCols() * prevWeights.numRows();
            if (weights.numCols() * weights.numRows() != size){
                throw new InputMismatchException();
            }
            double sum = 0;
            for (int i = 0; i < size; i ++){
                sum += Math.abs(prevWeights.get(i) - weights.get(i));
            }
            return sum < stopThreshold;
        }

        // Proxy correlation weights, inner arrows between latent variables are weighted with the proxy correlation.
        private AdvMatrix calculateInnerWeightsFactorScheme(
                AdvMatrix proxyCorr,
                boolean[][] nodeNodeRelations){

            AdvMatrix factorScheme = new AdvMatrix(
                    proxyCorr.numRows(), proxyCorr.numCols());

            // Symmetric in direction: a pair gets its proxy correlation if an edge runs either
            // way, and other cells are not written. An isolated node gets 1.0 on its own diagonal,
            // so its inner proxy is its own composite.
            for (int i = 0; i < proxyCorr.numRows(); i ++){
                for (int j = 0; j < proxyCorr.numCols(); j ++){
                    if (i == j && isolated[i]){
                        factorScheme.set(i, j, 1.0);
                    } else if (nodeNodeRelations[i][j] || nodeNodeRelations[j][i]){
                        factorScheme.set(i, j, proxyCorr.get(i, j));
                    }
                }
            }

            return factorScheme;

        }

        // Sign weights: +1 or -1 depending on the sign of the factor scheme entry, zero entries stay zero
        private AdvMatrix calculateInnerWeightsCentroidScheme(AdvMatrix factorScheme){
            AdvMatrix centroidScheme = new AdvMatrix(
                    factorScheme.numRows(), factorScheme.numCols());
            int size = factorScheme.numRows() * factorScheme.numCols();
            // Example: 0.42 becomes 1, −0.1 becomes −1, and 0 is left unwritten.
            for (int i = 0; i < size; i ++){
                double v = factorScheme.get(i);
                if (v < 0) {
                    centroidScheme.set(i, -1);
                } else if (v > 0) {
                    centroidScheme.set(i, 1);
                }
            }
            return centroidScheme;
        }

        /*
         * Combines the mode A, mode B and sum score weights of the nodes and
         * normalizes them to unit composite variance.
         */
        private AdvMatrix updateWeights(
                AdvMatrix weights,
                AdvMatrix innerWeightsFactorScheme,
                AdvMatrix stdCorr){

            // Mode A and mode AC nodes receive the same update here.
            AdvMatrix modeAAC = modeA.plus(modeAC);
            // (F Wᵀ R)ᵀ is indicators × nodes: cell (k, i) is the covariance of indicator k with
            // node i's inner proxy. The elementwise mask with nirᵀ keeps only node i's own
            // indicators.
            AdvMatrix modeAweights = innerWeightsFactorScheme.mult(
                    weights.transpose())
                    .mult(stdCorr).transpose().elementMult(nirMatrix.transpose());
            // Mode B weights are the same covariances premultiplied by each node's inverse
            // indicator correlation matrix.
            AdvMatrix modeBweights = modeBUpdate(modeAweights);
            // Sum score nodes keep their previous column, which the normalization below rescales
            // to unit variance again.
            AdvMatrix sumSweights = weights;
            // Through the diagonal selectors each column comes from exactly the scheme its node
            // uses.
            weights = modeAweights.mult(
                    modeAAC).plus(modeBweights.mult(modeB)).plus(
                    sumSweights.mult(sumScore));

            // Variances of the new composites on the diagonal
            AdvMatrix wCoeff =
                    weights.transpose()
                    .mult(stdCorr).mult(weights);

            // Normalization of the measurement model weights.
            for (int i = 0; i < numNodes; i ++){
                // Example: weights 0.4 and 0.4 on two indicators correlated 0.5 give variance 0.16
                // + 0.16 + 2·0.4·0.4·0.5 = 0.48. The scale is then 1/√0.48 ≈ 1.443, and both
                // weights become about 0.577.
                double d = wCoeff.get(i, i);
                // Normalise the weights
                wCoeff.set(i, i, 1 / Math.sqrt(d));
            }

            AdvMatrix id = AdvMatrix.idMatrix(numNodes);
            // Masking with the identity removes composite covariances, so each column is scaled
            // only by its own factor.
            wCoeff = wCoeff.elementMult(id);

            // -- This is normalization function divisor
            // weights=<weights.normValue>
            return weights.mult(wCoeff);
        }

        /*
         * Mode B weights of one node: inverse indicator correlation matrix times its mode A weights.
         */
        private AdvMatrix modeBUpdate(int nodeIndex, AdvMatrix modeAweights){
            /* Extract the weights of the indicators belonging
             * to node $i_{th}$
             */
            AdvMatrix extract = modeAweights.extractVector(false, nodeIndex).
                    maskRows(nir[nodeIndex], numIperN[nodeIndex]);

            // vifSubM is the inverse indicator correlation matrix filled by MCD, so this gives
            // multiple-regression coefficients of the proxy on the indicators, with numIperN
            // entries in indicator order.
            return vifSubM[nodeIndex].mult(extract);
        }

        /*
         * Mode B weights for all nodes, merged into one matrix
         */
        private AdvMatrix modeBUpdate(AdvMatrix modeAweights) {
            // Starts from a new matrix and fills only each node's own rows through
            // updateWeightColumn.
            AdvMatrix weights = new AdvMatrix(numIndicators, numNodes);
            for (int i = 0; i < numNodes; i ++) {
                weights = updateWeightColumn(weights, modeBUpdate(i, modeAweights), i, nir[i]);
            }
            return weights;
        }
    }

    // Average inter-indicator correlation per node
    private class AICMiniCalculator extends Calculator.MiniCalculator {

        AdvMatrix aic;
        AdvMatrix stdData;
        AdvMatrix corr;

        public AICMiniCalculator(Model model) {
            super(model);
        }

        @Override
        public void calculate() {
            stdData = required.get(CalculationElement.StdData);
            aic = new AdvMatrix(1, numNodes);
            for (int i = 0; i < numNodes; i ++){
                int n = numIperN[i];
                double v = 0.0;
                // Averages the correlations below the diagonal, n(n−1)/2 pairs. Example: three
                // indicators with pairwise correlations 0.4, 0.5 and 0.6 give 0.5. A single
                // indicator has no pair and gets 1.0.
                if (n != 1){
                    corr = stdData.maskCols(nir[i], n).corr();
                    int div = 0;
                    for (int x = 0; x < n - 1; x ++){
                        for (int y = x + 1; y < n; y ++){
                            v += corr.get(y, x);
                            div ++;
                        }
                    }
                    v /= div;
                }else{
                    v = 1.0;
                }
                aic.set(i, v);
            }
        }

        @Override
        public AdvMatrix getResult() {
            return aic;
        }
    }

    private class WeightsIterMiniCalculator extends Calculator.MiniCalculator {

        private AdvMatrix weightsIter;

        public WeightsIterMiniCalculator(Model model) {
            super(model);
        }

        @Override
        public void calculate() {
            // Reads the weights field left by IterH, so this must run after IterH even though it
            // does not request it through required.
            weightsIter = weights;
        }

        @Override
        public AdvMatrix getResult() {
            return weightsIter;
        }

    }

    private class CronAMiniCalculator extends Calculator.MiniCalculator {

        private AdvMatrix alpha;

        public CronAMiniCalculator(Model model) {
            super(model);
        }

        @Override
        public void calculate() {
            AdvMatrix averageIndicatorCorr =
                    required.get(CalculationElement.AIC);
            alpha = new AdvMatrix(1, numNodes);
            for (int i = 0; i < numNodes; i ++){
                if (numIperN[i] != 1){
                    double aic = averageIndicatorCorr.get(i);
                    double n = numIperN[i];
                    // Standardized alpha from the count and the average correlation. Example: n =
                    // 3 with average 0.5 gives 1.5 / 2 = 0.75. Single-indicator nodes are skipped,
                    // so their cell is not written.
                    double a = (n * aic) / (1 + (n -1) * aic);
                    alpha.set(i, a);
                }
            }

        }

        @Override
        public AdvMatrix getResult() {
            return alpha;
        }

    }

    private class StdCSMiniCalculator extends Calculator.MiniCalculator {

        private AdvMatrix stdCS;

        public StdCSMiniCalculator(Model model) {
            super(model);
        }

        @Override
        public void calculate() {
            AdvMatrix stdData =
                    required.get(CalculationElement.StdData);
            AdvMatrix weightsIter =
                    required.get(CalculationElement.WeightsIter);
            // Composite scores are the standardized data times the final weights, standardized
            // again column by column.
            stdCS = standardizeData(stdData.mult(weightsIter));
            for (int n = 0; n < numNodes; n ++){
                GraphNode node = nodes[n];
                // If the node names a dominant indicator whose weight is negative, the node's
                // score column is negated so the scores point the same way as that indicator.
                if (node.hasDominantIndicator()){
                    GraphIndicator indicator = node.getDominantIndicator();
                    // indexOf on the data gives the indicator's row in weightsIter, matching the
                    // column order used for nir.
                    int i = d.indexOf(indicator);
                    if (weightsIter.get(i, n) < 0){
                        double[] dd =
                                stdCS.extractVector(false, n)
                                .scale(-1).getMatrix().data;
                        stdCS.setColumn(n, 0, dd);
                    }
                }
            }
        }

        @Override
        public AdvMatrix getResult() {
            return stdCS;
        }
    }

    private class WeightsMiniCalculator extends Calculator.MiniCalculator {

        private AdvMatrix weights;

        public WeightsMiniCalculator(Model model) {
            super(model);
        }

        @Override
        public void calculate() {
            AdvMatrix stdData =
                    required.get(CalculationElement.StdData);
            AdvMatrix stdCS =
                    required.get(CalculationElement.StdCS);
            // New indicators × nodes matrix; each node fills only its own indicator rows.
            weights = new AdvMatrix(d.numCols(), g.getNodes().size());
            for (int i = 0; i < numNodes; i ++){
                weights = updateWeightColumn(
                        weights, weightsUpdate(i, stdData, stdCS), i, nir[i]);
            }

        }

        private AdvMatrix weightsUpdate(int i, AdvMatrix stdData, AdvMatrix stdCS){
            //: Compute model weights
            AdvMatrix extract = stdData.maskCols(nir[i], numIperN[i]);
            // Computes R_ii⁻¹ Xᵀs/(n−1): the indicators' correlations with the composite score,
            // premultiplied by the inverse indicator correlation matrix. This gives the
            // coefficients of regressing the score on node i's indicators.
            return vifSubM[i].mult(extract.transpose().mult(
                    stdCS.extractVector(false, i))).divide(stdData.numRows() - 1);
        }

        @Override
        public AdvMatrix getResult() {
            return weights;
        }

    }

    private class UStdCSMiniCalculator extends Calculator.MiniCalculator {

        private AdvMatrix uStdCS;

        public UStdCSMiniCalculator(Model model) {
            super(model);
        }

        @Override
        public void calculate() {
            AdvMatrix weights =
                    required.get(CalculationElement.WeightsIter);
            AdvMatrix raw =
                    required.get(CalculationElement.UStdData);
            double[] meanOfRawData = raw.mean(true);
            double[] standardDeviationOfRawData = raw.standardDeviation(meanOfRawData);
            AdvMatrix unstandardizedWeights =
                    new AdvMatrix(weights.numRows(), weights.numCols());
            for (int col = 0; col < weights.numCols(); col ++) {
                for (int row = 0; row < weights.numRows(); row ++){
                    // Dividing a standardized weight by the raw deviation rescales it to raw
                    // units. Indicators whose deviation is zero are skipped and keep the initial
                    // cell value.
                    if (standardDeviationOfRawData[row] != 0.0) {
                        double standardDeviation = standardDeviationOfRawData[row];
                        unstandardizedWeights.set(row, col, weights.get(row, col) / standardDeviation);
                    }
                }
            }
            // uWᵀ nirᵀ is nodes × nodes, and diagonal entry i is the sum of node i's
            // unstandardized weights.
            AdvMatrix weightsSum = unstandardizedWeights
                    .transpose().mult(nirMatrix.transpose());
            // Example: weights 0.6 and 0.6 with raw deviations 2 and 3 become 0.3 and 0.2, summing
            // to 0.5. Raw values 10 and 20 then score (3 + 4) / 0.5 = 14, a weighted mean on the
            // raw scale.
            AdvMatrix invWeightsSum = new AdvMatrix(numNodes, numNodes);
            for (int i = 0; i < numNodes; i ++){
                // Invert every value of the diagonal.
                invWeightsSum.set(i, i, 1 / weightsSum.get(i, i));
            }
            //uStdCS=<stdData.uWeights(NIRM)>./diag(sum(uWeights(NIRM),1))'
            uStdCS =
                    raw.mult(unstandardizedWeights).mult(invWeightsSum);
        }

        @Override
        public AdvMatrix getResult() {
            return uStdCS;
        }
    }

    private class CrossLMiniCalculator extends Calculator.MiniCalculator {

        private AdvMatrix crossL;

        public CrossLMiniCalculator(Model model) {
            super(model);
        }

        @Override
        public void calculate() {
            AdvMatrix stdData =
                    required.get(CalculationElement.StdData);
            AdvMatrix stdCS =
                    required.get(CalculationElement.StdCS);
            AdvMatrix loadings =
                    required.get(CalculationElement.Loadings);
            AdvMatrix rhoA =
                    required.get(CalculationElement.RhoA);
            AdvMatrix cronA =
                    required.get(CalculationElement.CronA);
            // Both matrices are standardized, so Xᵀ S/(n−1) gives every indicator's correlation
            // with every composite.
            crossL = stdData.
                    transpose().mult(stdCS).divide(numRows - 1);
            // Each composite column is then divided by the square root of its reliability from
            // correctionVector; a correction of 0.81 divides by 0.9.
            AdvMatrix correction = correctionVector(
                    rhoA, cronA).transpose();
            for(int i = 0; i < correction.numRows(); i++){
                correction.set(i, 1 / Math.sqrt(correction.get(i)));
            }
            AdvMatrix correctionMat = new AdvMatrix(
                    correction.numRows(), correction.numRows());
            for(int i = 0; i < correction.numRows(); i++){
                correctionMat.set(i, i, correction.get(i));
            }
            crossL = crossL.mult(correctionMat);
            AdvMatrix loadingsMask = new AdvMatrix(
                    crossL.numRows(), crossL.numCols());
            // CommonOps.subtract(1, A, C) writes 1 − A, so the mask is 1 on indicators of other
            // nodes and 0 on a node's own indicators.
            CommonOps.subtract(
                    1, nirMatrix.transpose().getMatrix(), loadingsMask.getMatrix());
            crossL = crossL.elementMult(loadingsMask);
            // Own-indicator cells are zero after masking, so adding the loadings fills them from
            // the Loadings result and keeps the corrected cross loadings everywhere else.
            CommonOps.add(
                    loadings.getMatrix(), crossL.getMatrix(), crossL.getMatrix());
        }

        @Override
        public AdvMatrix getResult() {
            return crossL;
        }
    }

    private class IncCCMiniCalculator extends Calculator.MiniCalculator {

        private AdvMatrix incCC;

        public IncCCMiniCalculator(Model model) {
            super(model);
        }

        @Override
        public void calculate() {
            AdvMatrix stdCS =
                    required.get(CalculationElement.StdCS);
            // Correlations among the composite scores before any reliability correction; IntCC
            // applies that correction.
            incCC = stdCS.corr();
        }

        @Override
        public AdvMatrix getResult() {
            return incCC;
        }
    }

    private class CiSqMiniCalculator extends Calculator.MiniCalculator {

        private AdvMatrix ciSq;

        public CiSqMiniCalculator(Model model) {
            super(model);
        }

        @Override
        public void calculate() {
            AdvMatrix weights =
                    required.get(CalculationElement.Weights);
            AdvMatrix[] mvcNoDiag = new AdvMatrix[numNodes];
            AdvMatrix[] wwT = new AdvMatrix[numNodes];
            AdvMatrix[] wwTNoDiag = new AdvMatrix[numNodes];
            // For each node, builds its indicator correlations and the outer product of its
            // weights, both with the diagonal removed by minusDiag, so only off-diagonal terms
            // enter the ratio below.
            for (int i = 0; i < numNodes; i ++){
                mvcNoDiag[i] = mvc[i].minusDiag();
                AdvMatrix v = weights.extractVector(false, i).maskRows(
                        nir[i], numIperN[i]);
                wwT[i] = v.
                        mult(v.transpose());
                wwTNoDiag[i] = wwT[i].minusDiag();
            }
            ciSq = new AdvMatrix(1, numNodes);
            for (int i = 0; i < numNodes; i ++){
                // For reflective nodes with more than one indicator, c² = wᵀ(S − diag S)w / wᵀ(wwᵀ
                // − diag wwᵀ)w. Formative and single-indicator nodes get 1, so Ci is 1 for them.
                if (!formative[i] && numIperN[i] != 1){
                    AdvMatrix v = weights.extractVector(false, i).
                            maskRows(nir[i], numIperN[i]);
                    double p1 =
                            v.transpose().mult(mvcNoDiag[i].mult(v)).get(0);
                    double p2 = v.transpose()
                            .mult(wwTNoDiag[i].mult(v)).get(0);
                    ciSq.set(i, p1 / p2);
                }else{
                    ciSq.set(i, 1);
                }
            }
        }

        @Override
        public AdvMatrix getResult() {
            return ciSq;
        }
    }

    private class ConstrMMiniCalculator extends Calculator.MiniCalculator {

        private AdvMatrix constrM;

        public ConstrMMiniCalculator(Model model) {
            super(model);
        }

        @Override
        public void calculate() {
            AdvMatrix uStdCS =
                    required.get(CalculationElement.UStdCS);
            constrM = new AdvMatrix(g.getNodes().size(), 1);
            constrM.setColumn(0, 0, uStdCS.mean(true));
        }

        @Override
        public AdvMatrix getResult() {
            return constrM;
        }
    }

    private class CiMiniCalculator extends Calculator.MiniCalculator {

        private AdvMatrix ci;

        public CiMiniCalculator(Model model) {
            super(model);
        }

        @Override
        public void calculate() {
            AdvMatrix ciSq =
                    required.get(CalculationElement.CiSq);
            ci = new AdvMatrix(1, numNodes);
            for (int i = 0; i < numNodes; i ++){
                // The element-wise square root of CiSq; Loadings uses it as the factor for mode AC
                // weights.
                ci.set(i, Math.sqrt(ciSq.get(i)));
            }
        }

        @Override
        public AdvMatrix getResult() {
            return ci;
        }

    }

    private class RhoAMiniCalculator extends Calculator.MiniCalculator {

        private AdvMatrix rhoA;

        public RhoAMiniCalculator(Model model) {
            super(model);
        }

        @Override
        public void calculate() {
            AdvMatrix ciSq =
                            required.get(CalculationElement.CiSq);
            AdvMatrix weights =
                            required.get(CalculationElement.Weights);
            rhoA = new AdvMatrix(1, numNodes);
            for (int i = 0; i < numNodes; i ++){
                // Only reflective nodes in mode A or mode AC are computed; all others, formative
                // nodes included, get 1.
                if (formative[i] || !(nodes[i].getWeightingScheme()
                        .equals(WeightingScheme.ModeAC) ||
                        nodes[i].getWeightingScheme().equals(
                                WeightingScheme.ModeA))){
                    rhoA.set(i, 1);
                }else{
                    AdvMatrix v = weights.extractVector(false, i).
                            maskRows(nir[i], numIperN[i]);
                    // Computes (wᵀw)² · c². Example: wᵀw = 0.8 and c² = 1.3 give 0.64 · 1.3 =
                    // 0.832.
                    double d =
                            v.transpose().mult(v).get(0);
                    d = d * d;
                    d = d * ciSq.get(i);
                    rhoA.set(i, d);
                }

            }
        }

        @Override
        public AdvMatrix getResult() {
            return rhoA;
        }
    }

    private class LoadingsMiniCalculator extends Calculator.MiniCalculator{

        private AdvMatrix loadings;

        public LoadingsMiniCalculator(Model model) {
            super(model);
        }

        @Override
        public void calculate() {
            AdvMatrix ci =
                    required.get(CalculationElement.Ci);
            AdvMatrix stdCS =
                    required.get(CalculationElement.StdCS);
            AdvMatrix weights =
                    required.get(CalculationElement.Weights);
            AdvMatrix stdData =
                    required.get(CalculationElement.StdData);
            // The default is the indicator–composite correlations, which stay in place for nodes
            // in neither ModeA nor ModeAC.
            loadings = stdData.transpose().mult(stdCS).divide(numRows - 1);
            for (int i = 0; i < numNodes; i ++){
                GraphNode n = nodes[i];
                // A single indicator gets loading 1 whatever its scheme, and this branch is tested
                // first.
                if (numIperN[i] == 1){
                    for (int j = 0; j < numIndicators; j ++){
                        loadings.set(j, i, nir[i][j]?1.0:0.0);
                    }
                }else if (n.getWeightingScheme() ==
                        WeightingScheme.ModeAC){
                    for (int j = 0; j < numIndicators; j ++){
                        if (nir[i][j]){
                            // Mode AC: weight times c; a weight of 0.5 with c = 1.2 gives 0.6.
                            loadings.set(j, i, weights.get(j, i) * ci.get(i));
                        }else{
                            loadings.set(j, i, 0.0);
                        }
                    }
                }else if (n.getWeightingScheme() ==
                        WeightingScheme.ModeA){
                    // Mode A: R_ii w, which for a unit-variance composite is each indicator's
                    // covariance with the composite.
                    AdvMatrix extract = mvc[i].mult(
                            weights.extractVector(false, i
                            ).maskRows(nir[i], numIperN[i]));
                    int k = 0;
                    for (int j = 0; j < numIndicators; j ++){
                        if (nir[i][j]){
                            loadings.set(j, i, extract.get(k, 0));
                            k ++;
                        }else{
                            loadings.set(j, i, 0.0);
                        }
                    }
                }
            }
            // Keeps only own-indicator cells and zeroes cross loadings left by the default branch.
            loadings = loadings.elementMult(nirMatrix.transpose());
            for (int i = 0; i < numNodes; i ++) {
                for (int j = 0; j < numIndicators; j ++) {
                    // Scales by the square root of the node's reliability, so 0.81 multiplies by
                    // 0.9; masked cells stay zero.
                    double reliability = nodes[i].getReliability();
                    double newValue = loadings.get(j, i) * Math.sqrt(reliability);
                    loadings.set(j, i, newValue);
                }
            }
        }

        @Override
        public AdvMatrix getResult() {
            return loadings;
        }

    }

    private class IntCCMiniCalculator extends Calculator.MiniCalculator {

        private AdvMatrix intCC;

        public IntCCMiniCalculator(Model model) {
            super(model);
        }

        @Override
        public void calculate() {
            AdvMatrix incCC =
                    required.get(CalculationElement.IncCC);
            AdvMatrix rhoA =
                    required.get(CalculationElement.RhoA);
            AdvMatrix cronA =
                    required.get(CalculationElement.CronA);
            AdvMatrix correction =
                    correctionVector(rhoA, cronA);
            AdvMatrix correctionMatrix = new AdvMatrix(numNodes, numNodes);
            // The diagonal stays 1 and each off-diagonal cell becomes 1/√(q_i q_j). Example:
            // correlation 0.5 with q values 0.8 and 0.9 becomes 0.5 / √0.72 ≈ 0.589.
            correctionMatrix.set(1.0);
            for (int i = 0; i < correctionMatrix.numRows(); i ++){
                for (int j = 0; j < correctionMatrix.numCols(); j ++){
                    if (i != j){
                        correctionMatrix.set(i, j, 1 / Math.sqrt(
                                correction.get(i) * correction.get(j)));
                    }
                }
            }
            intCC = incCC.elementMult(correctionMatrix);
        }

        @Override
        public AdvMatrix getResult() {
            return intCC;
        }
    }

    // Reliabilities used to correct the construct correlations
    private AdvMatrix correctionVector (AdvMatrix rhoA, AdvMatrix cronA) {
        // Build the vector of the corrections carried out
        AdvMatrix correctionVector = new AdvMatrix(1, numNodes);
        for (int i = 0; i < numNodes; i ++){
            // The ModeAC test comes first, so a node in ModeAC takes this branch even if it is
            // formative. It uses the larger of rhoA and alpha, capped at 1; rhoA 0.83 with alpha
            // 0.87 gives 0.87.
            if (nodes[i].getWeightingScheme().
                    equals(WeightingScheme.ModeAC)){
                double corr = rhoA.get(i);
                if (corr < cronA.get(i)){
                    corr = cronA.get(i);
                }
                // Limit the reliability to 1
                if (corr > 1.0){
                    corr = 1.0;
                }
                correctionVector.set(i, corr);
            }else if (formative[i]){
                // Formative nodes not in ModeAC use their configured reliability.
                correctionVector.set(i, nodes[i].getReliability());
            }else{
                // No correction for the remaining nodes
                correctionVector.set(i, 1.0);
            }
        }
        return correctionVector;
    }

    private class ImpIntCCMiniCalculator extends Calculator.MiniCalculator{

        private AdvMatrix res;

        public ImpIntCCMiniCalculator(Model model) {
            super(model);
        }

        @Override
        public void calculate() {
            AdvMatrix intCC =
                    required.get(CalculationElement.IntCC);
            AdvMatrix rSq =
                    required.get(CalculationElement.RSq);
            AdvMatrix dirEff =
                    required.get(CalculationElement.DirEff);
            // One if exogenic, zero otherwise
            AdvMatrix exogenous = new AdvMatrix(numNodes, 1);
            // Flags exogenous nodes with 1.0; the complement below selects endogenous ones.
            exogenous.set(0.0);
            for (int i = 0; i < numNodes; i ++){
                if (nodes[i].isExogenetic()){
                    exogenous.set(i, 1.0);
                }
            }
            AdvMatrix oneMinExogenous = new AdvMatrix(numNodes, 1);
            oneMinExogenous.set(1.0);
            oneMinExogenous = oneMinExogenous.minus(exogenous);
            AdvMatrix oneMinRsq = new AdvMatrix(numNodes, 1);
            oneMinRsq.set(1.0);
            oneMinRsq = oneMinRsq.minus(rSq.transpose());
            // Keeps intCC only where both nodes are exogenous, so the exogenous block keeps its
            // observed correlations.
            AdvMatrix exogenousCorr = intCC.elementMult(exogenous.mult(exogenous.transpose()));
            // Endogenous nodes get their residual variance 1 − R² on the diagonal; exogenous nodes
            // get 0 here because their variance is already in exogenousCorr. rSq is a 1×n row, hence the
            // transpose above.
            AdvMatrix residualVariances = new AdvMatrix(CommonOps.diag(oneMinExogenous.elementMult(oneMinRsq).getMatrix().getData()));
            AdvMatrix exogenousAndResidualCov = exogenousCorr.plus(residualVariances);
            // Betas hold the predecessor in rows, so the transpose expresses η = Bᵀη + ζ, and (I −
            // Bᵀ)⁻¹ solves that for η.
            AdvMatrix invIdMinDirEff =  new AdvMatrix(CommonOps.identity(numNodes)).minus(dirEff.transpose()).invert();
            // Implied correlation = (I − Bᵀ)⁻¹ Φ (I − Bᵀ)⁻ᵀ, with Φ the exogenous correlations
            // plus the residual variances.
            res = invIdMinDirEff.mult(exogenousAndResidualCov.mult(invIdMinDirEff.transpose()));
            // The diagonal is forced to one so the result compares cell by cell with intCC.
            res = res.setDiagToOne();
            log.debug("Inter-construct correlation");
            log.debug(intCC);
            log.debug("Implied inter-construct correlations");
            log.debug(res);
        }

        @Override
        public AdvMatrix getResult() {
            return res;
        }
    }

    private class IndRMiniCalculator extends Calculator.MiniCalculator {

        AdvMatrix loadings, indR;

        public IndRMiniCalculator(Model model) {
            super(model);
        }

        @Override
        public void calculate() {
            loadings =
                    required.get(CalculationElement.Loadings);
            int numNodes = g.getNodes().size();
            indR = new AdvMatrix(numIndicators, numNodes);
            for (int i = 0; i < numNodes; i ++){
                // Squared loadings for reflective nodes only; formative columns are not written.
                if (!formative[i]){
                    for (int j = 0; j < numIndicators; j ++){
                        //    indR=loadings.^2
                        indR.set(j, i, Math.pow(loadings.get(j, i), 2));
                    }
                }
            }
        }

        @Override
        public AdvMatrix getResult() {
            return indR;
        }
    }

    private class BetasMiniCalculator extends Calculator.MiniCalculator {

        private AdvMatrix betas;

        public BetasMiniCalculator(Model model) {
            super(model);
        }

        @Override
        public void calculate() {
            AdvMatrix intCC =
                    required.get(CalculationElement.IntCC);
            // Path coefficients come from the reliability-corrected construct correlations, not
            // from the raw composite correlations.
            betas = calculateBetas(intCC);
        }

        @Override
        public AdvMatrix getResult() {
            return betas;
        }

    }

    private class RhoCMiniCalculator extends Calculator.MiniCalculator {

        private AdvMatrix rhoC;

        public RhoCMiniCalculator(Model model) {
            super(model);
        }

        @Override
        public void calculate() {
            AdvMatrix loadings =
                    required.get(CalculationElement.Loadings);
            AdvMatrix indR =
                    required.get(CalculationElement.IndR);
            rhoC = new AdvMatrix(1, numNodes);
            AdvMatrix ones = new AdvMatrix(numIndicators, 1);
            ones.set(1.0);
            for (int i = 0; i < numNodes; i ++){
                // Summing over all indicator rows is enough because loadings and indR are zero
                // outside the node's own indicators.
                double sumLoadings =
                        loadings.extractVector(false, i).transpose()
                        .mult(ones).get(0);
                double sumReliability = indR.extractVector(
                        false, i).transpose().mult(ones).get(0);
                // Computes (Σλ)² / ((Σλ)² + n − Σλ²), taking 1 − λ² as each standardized
                // indicator's error variance. Example: two loadings of 0.8 give 2.56 / (2.56 + 2 −
                // 1.28) ≈ 0.780.
                double v = (sumLoadings * sumLoadings) / ((sumLoadings * sumLoadings) + numIperN[i] - sumReliability);
                rhoC.set(i, v);
            }
        }

        @Override
        public AdvMatrix getResult() {
            return rhoC;
        }
    }

    private class ConvVMiniCalculator extends Calculator.MiniCalculator {

        private AdvMatrix convV;

        public ConvVMiniCalculator(Model model) {
            super(model);
        }

        @Override
        public void calculate() {
            AdvMatrix indR =
                    required.get(CalculationElement.IndR);
            convV = new AdvMatrix(1, numNodes);
            for (int i = 0; i < numNodes; i ++){
                if (!formative[i]){
                    double d = 0.0;
                    // Mean squared loading over the node's indicators; loadings 0.8 and 0.6 give
                    // (0.64 + 0.36) / 2 = 0.5. Formative nodes are skipped.
                    for (int j = 0; j < numIndicators; j ++){
                        d += indR.get(j, i);
                    }
                    d /= numIperN[i];
                    convV.set(i, d);
                }
            }
        }

        @Override
        public AdvMatrix getResult() {
            return convV;
        }
    }

    private class RSqMiniCalculator extends Calculator.MiniCalculator{

        AdvMatrix betas, intCC, rSq;

        public RSqMiniCalculator(Model model) {
            super(model);
        }

        @Override
        public void calculate() {
            betas = required.get(CalculationElement.Betas);
            intCC = required.get(CalculationElement.IntCC);
            rSq = new AdvMatrix(1, numNodes);
            for (int i = 0; i < numNodes; i ++){
                GraphNode n = nodes[i];
                // Only nodes with predecessors get a value, computed from the corrected construct
                // correlations.
                if (n.getIncomingEdges().size() != 0){
                    rSq.set(i, calculateRsquare(betas, intCC, i));
                }
            }
        }

        @Override
        public AdvMatrix getResult() {
            return rSq;
        }
    }

    private class IndEffMiniCalculator extends Calculator.MiniCalculator{

        private AdvMatrix indEff;

        public IndEffMiniCalculator(Model model) {
            super(model);
        }

        @Override
        public void calculate() {
            AdvMatrix betas =
                    required.get(CalculationElement.Betas);
            // With fewer than two endogenic nodes the loop below does not run. Example: A→B with
            // beta 0.5 and B→C with 0.4 give betas² = 0.2 at (A, C), the indirect effect of A on
            // C.
            int limit = numEndogenic - 1;
            // Take the betas Matrix
            AdvMatrix betasPower = betas.copy();
            // Create an empty target matrix.
            indEff = new AdvMatrix(betas.numRows(), betas.numCols());

            // betasPower holds betas^(i+2), so indEff sums the products of betas along all paths of two
            // to numEndogenic edges. The betas orientation (row = predecessor, column = target)
            // matches nnr.
            for(int i = 0; i < limit; i++){
                // Multiply with the betas Matrix n times, where n is the number of endogenical constructs.
                betasPower = betas.mult(betasPower);
                // Add all previous result of the matrix multiplication up.
                indEff = indEff.plus(betasPower);
            }
        }

        @Override
        public AdvMatrix getResult() {
            return indEff;
        }
    }

    private class DirEffMiniCalculator extends Calculator.MiniCalculator{

        private AdvMatrix dirEff;

        public DirEffMiniCalculator(Model model) {
            super(model);
        }

        @Override
        public void calculate() {
            AdvMatrix betas =
                    required.get(CalculationElement.Betas);
            // Direct effects equal the betas matrix, in the same predecessor-row orientation.
            dirEff = betas.copy();
        }

        @Override
        public AdvMatrix getResult() {
            return dirEff;
        }
    }

    private class FSqMiniCalculator extends Calculator.MiniCalculator{

        private AdvMatrix fSquare;

        public FSqMiniCalculator(Model model) {
            super(model);
        }

        @Override
        public void calculate() {
            AdvMatrix betas =
                    required.get(CalculationElement.Betas);
            AdvMatrix correlation =
                    required.get(CalculationElement.IntCC);
            fSquare = new AdvMatrix(numNodes, numNodes);
            for (int o = 0; o < numNodes; o ++){
                for (int n = 0; n < numNodes; n ++){
                    if (nnr[o][n]){
                        // If we have a relation between originating and target node calculate the fSquare for that source
                        // target combination
                        double value = calculateFsquare(betas, correlation, n, o);
                        // Result is stored in the fSquare Matrix where the originating node is represented by the rows and
                        // the target node is represented by the columns.
                        fSquare.set(o, n, value);
                    }
                }
            }
        }

        @Override
        public AdvMatrix getResult() {
            return fSquare;
        }

        private double calculateFsquare(
                AdvMatrix betas, AdvMatrix correlation, int graphNode, int origin) {

            // A pair without an edge is logged and gets 0.
            if (!nnr[origin][graphNode]){
                log.error("SEVERE: Wrong application of fSquare calculation!");
                return 0;
            }

            // R² of the target with all its predecessors included.
            double rswe = calculateRsquare(betas, correlation, graphNode);

            // We want to calculate the beta values without the dependency to the current origin node, therefore we
            // reduce the number of incoming edges by 1 and take the preexisting edge out of the nnr model.
            numIncoming[graphNode] = numIncoming[graphNode] - 1;
            // The edge is removed from nnr and nnrT together; calculateBetas reads nnrT, so the
            // two must stay in step.
            nnr[origin][graphNode] = false;
            nnrT[graphNode][origin] = false;

            // Betas are recomputed for every node, but only the target's column can change, since
            // only its predecessors differ.
            AdvMatrix reducedBetas = calculateBetas(correlation);

            numIncoming[graphNode] = numIncoming[graphNode] + 1;

            double rswoe = calculateRsquare(reducedBetas, correlation, graphNode);

            // Restores the edge so later cells of the loop and later calculators see the full
            // model.
            nnr[origin][graphNode] = true;
            nnrT[graphNode][origin] = true;

            // Computes f² = (R²with − R²without) / (1 − R²with); 0.36 and 0.20 give 0.16 / 0.64 =
            // 0.25.
            return (rswe - rswoe) / (1 - rswe);
        }
    }

    private class DiscVMiniCalculator extends Calculator.MiniCalculator{

        private AdvMatrix discV;

        public DiscVMiniCalculator(Model model) {
            super(model);
        }

        @Override
        public void calculate() {
            AdvMatrix intCC =
                    required.get(CalculationElement.IntCC);
            AdvMatrix convV =
                    required.get(CalculationElement.ConvV);
            // Puts squared construct correlations off the diagonal and each node's ConvV on it, so
            // a node's convergent value sits next to its shared variance with the others. A
            // correlation of 0.6 shows as 0.36.
            discV = intCC.elementMult(intCC);
            for (int i = 0; i < numNodes; i ++){
                discV.set(i, i, convV.get(i));
            }
        }

        @Override
        public AdvMatrix getResult() {
            return discV;
        }
    }

    private class AdjRSqMiniCalculator extends Calculator.MiniCalculator{

        private AdvMatrix adjRSq;

        public AdjRSqMiniCalculator(Model model) {
            super(model);
        }

        @Override
        public void calculate() {
            AdvMatrix rSq =
                    required.get(CalculationElement.RSq);
            adjRSq = new AdvMatrix(numNodes, 1);
            for (int i = 0; i < numNodes; i ++){
                GraphNode n = nodes[i];
                int k = n.getIncomingEdges().size();
                // k counts incoming edges. Example: R² = 0.36, k = 2 and 100 rows give 0.36 −
                // 2·0.64/97 ≈ 0.347. With k = 0 the value equals R². The result is a column
                // vector, while rSq is a row.
                double adj = rSq.get(i) -
                        (k * (1 - rSq.get(i))) / (numRows - k - 1);
                adjRSq.set(i, adj);
            }
        }

        @Override
        public AdvMatrix getResult() {
            return adjRSq;
        }
    }

    // dirEff (Matrix of direct effects displaying beta values in their correct position)
    // indEff (Matrix of all indirect effects displaying beta values in their correct position)
    private class TotEffMiniCalculator extends Calculator.MiniCalculator{

        private AdvMatrix totEff;

        public TotEffMiniCalculator(Model model) {
            super(model);
        }

        @Override
        public void calculate() {
            AdvMatrix dirEff = required.get(CalculationElement.DirEff);
            AdvMatrix indEff = required.get(CalculationElement.IndEff);
            // Total effect = direct + indirect, cell by cell, in the same predecessor-row
            // orientation.
            totEff = dirEff.plus(indEff);
        }

        @Override
        public AdvMatrix getResult() {
            return totEff;
        }
    }

    private class EmpCorrMatMiniCalculator extends Calculator.MiniCalculator {

        private AdvMatrix res;

        public EmpCorrMatMiniCalculator(Model model) {
            super(model);
        }

        @Override
        public void calculate() {
            AdvMatrix stdData =
                    required.get(CalculationElement.StdData);
            // XᵀX/(n−1) on standardized columns is their covariance, which is the indicator
            // correlation matrix when standardizing used the n − 1 deviation.
            res = stdData.transpose().mult(
                    stdData).divide(stdData.numRows() - 1);
        }

        @Override
        public AdvMatrix getResult() {
            return res;
        }

    }

    private class HTMTMiniCalculator extends Calculator.MiniCalculator {

        //heterotrait-monotrait ratio
        private AdvMatrix res;
        private boolean[] singleIndicator;

        public HTMTMiniCalculator(Model model) {
            super(model);
        }

        /**
         * mapping[i] lists node i's indicator columns in order. Only reflective or
         * single-indicator nodes get one, and only those take part below.
         */
        private AdvMatrix averageCorr(AdvMatrix empCorrMat) {
            int[][] mapping = new int[numNodes][];
            for (int i = 0; i < numNodes; i++) {
                if (!formative[i] || singleIndicator[i]) {
                    mapping[i] = new int[numIperN[i]];
                    int count = 0;
                    for (int j = 0; j < numIndicators; j ++) {
                        if (nir[i][j]) {
                            mapping[i][count++] = j;
                        }
                    }
                }
            }
            AdvMatrix averageCorr = new AdvMatrix(numNodes, numNodes);
            for (int i = 0; i < numNodes; i++) {
                if (!formative[i] || singleIndicator[i]) {
                    for (int j = i; j < numNodes; j++) {
                        if (!formative[j] || singleIndicator[j]) {
                            double count = 0;
                            double val = 0;
                            // Diagonal cell: mean correlation among the node's own indicators, or
                            // 1.0 for a single indicator. Off-diagonal cell: mean of all
                            // cross-block correlations. Only the lower triangle (j, i) is written.
                            if (i == j) {
                                if (mapping[i].length == 1) {
                                    val = 1.0;
                                    count = 1.0;
                                } else {
                                    for (int k = 0; k < mapping[i].length - 1; k++) {
                                        for (int l = k + 1; l < mapping[i].length; l++) {
                                            val += empCorrMat.get(mapping[i][k], mapping[i][l]);
                                            count++;
                                        }
                                    }
                                }
                            } else {
                                for (int k = 0; k < mapping[i].length; k++) {
                                    for (int l = 0; l < mapping[j].length; l++) {
                                        val += empCorrMat.get(mapping[i][k], mapping[j][l]);
                                        count++;
                                    }
                                }
                            }
                            val /= count;
                            averageCorr.set(j, i, val);
                        }
                    }
                }
            }
            return averageCorr;
        }

        @Override
        public void calculate() {
            AdvMatrix empCorrMat = required.get(CalculationElement.EmpCorrMat);
            singleIndicator = new boolean[numNodes];
            for (int i = 0; i < numNodes; i ++) {
                // Single-indicator nodes take part even when formative.
                if (numIperN[i] == 1) {
                    singleIndicator[i] = true;
                }
            }
            AdvMatrix averageCorr = averageCorr(empCorrMat);
            res = new AdvMatrix(numNodes, numNodes);
            for (int x = 0; x < numNodes - 1; x++) {
                if (!formative[x] || singleIndicator[x]) {
                    for (int y = x + 1; y < numNodes; y++) {
                        if (!formative[y] || singleIndicator[y]) {
                            double avgX = averageCorr.get(x, x);
                            double avgY = averageCorr.get(y, y);
                            // Ratio of the cross mean to the geometric mean of the two within
                            // means, taken as an absolute value. Example: cross 0.3 with within
                            // 0.6 and 0.5 gives 0.3 / √0.3 ≈ 0.548.
                            double sqrt = Math.sqrt(Math.abs(avgX * avgY));
                            double val = averageCorr.get(y, x) / sqrt;
                            res.set(y, x, Math.abs(val));
                        }
                    }
                }
            }
        }

        @Override
        public AdvMatrix getResult() {
            return res;
        }

    }

    private class HTMT2MiniCalculator extends Calculator.MiniCalculator {

        //heterotrait-monotrait ratio
        private AdvMatrix res;
        private boolean[] singleIndicator;

        public HTMT2MiniCalculator(Model model) {
            super(model);
        }

        private AdvMatrix geomeanCorr(AdvMatrix empCorrMat) {
            int[][] mapping = new int[numNodes][];
            for (int i = 0; i < numNodes; i++) {
                if (!formative[i] || singleIndicator[i]) {
                    mapping[i] = new int[numIperN[i]];
                    int count = 0;
                    for (int j = 0; j < numIndicators; j ++) {
                        if (nir[i][j]) {
                            mapping[i][count++] = j;
                        }
                    }
                }
            }
            AdvMatrix geomeanCorr = new AdvMatrix(numNodes, numNodes);
            for (int i = 0; i < numNodes; i++) {
                if (!formative[i] || singleIndicator[i]) {
                    for (int j = i; j < numNodes; j++) {
                        if (!formative[j] || singleIndicator[j]) {
                            double count = 0.0;
                            double val = 1.0;
                            if (i == j) {
                                if (mapping[i].length == 1) {
                                    count = 1.0;
                                } else {
                                    for (int k = 0; k < mapping[i].length - 1; k++) {
                                        for (int l = k + 1; l < mapping[i].length; l++) {
                                            // Negative correlations are clamped to 0 before
                                            // multiplying, so any non-positive correlation makes
                                            // the product, and so the geometric mean, 0.
                                            val *= Math.max(empCorrMat.get(mapping[i][k], mapping[i][l]), 0.0);
                                            count++;
                                        }
                                    }
                                }
                            } else {
                                for (int k = 0; k < mapping[i].length; k++) {
                                    for (int l = 0; l < mapping[j].length; l++) {
                                        val *= Math.max(empCorrMat.get(mapping[i][k], mapping[j][l]), 0.0);
                                        count++;
                                    }
                                }
                            }
                            // Geometric mean via the count-th root; cross correlations 0.2 and
                            // 0.45 give √0.09 = 0.3.
                            val = Math.pow(val, 1.0 / count);
                            geomeanCorr.set(j, i, val);
                        }
                    }
                }
            }
            return geomeanCorr;
        }

        @Override
        public void calculate() {
            AdvMatrix empCorrMat = required.get(CalculationElement.EmpCorrMat);
            singleIndicator = new boolean[numNodes];
            for (int i = 0; i < numNodes; i ++) {
                if (numIperN[i] == 1) {
                    singleIndicator[i] = true;
                }
            }
            AdvMatrix geomeanCorr = geomeanCorr(empCorrMat);
            res = new AdvMatrix(numNodes, numNodes);
            for (int x = 0; x < numNodes - 1; x++) {
                if (!formative[x] || singleIndicator[x]) {
                    for (int y = x + 1; y < numNodes; y++) {
                        if (!formative[y] || singleIndicator[y]) {
                            double avgX = geomeanCorr.get(x, x);
                            double avgY = geomeanCorr.get(y, y);
                            double avgZ = geomeanCorr.get(y, x);
                            // A zero geometric mean in any of the three cells skips the pair and
                            // leaves its cell unwritten.
                            if (avgX == 0.0 || avgY == 0.0 || avgZ == 0.0){
                                Log.debug("Geometric mean is negative or zero, abort calculation of HTMT2");
                                continue;
                            }else{
                                // Example: cross 0.3 with within 0.36 and 0.64 gives 0.3 / 0.48 =
                                // 0.625.
                                double sqrt = Math.sqrt(Math.abs(avgX * avgY));
                                double val = avgZ / sqrt;
                                res.set(y, x, Math.abs(val));
                            }
                        }
                    }
                }
            }
        }

        @Override
        public AdvMatrix getResult() {
            return res;
        }

    }

    private class ICMXMMiniCalculator extends Calculator.MiniCalculator {

        private AdvMatrix res;
        private final CalculationElement corrMat;

        public ICMXMMiniCalculator(CalculationElement corrMat, Model model) {
            super(model);
            this.corrMat = corrMat;
        }

        @Override
        public void calculate() {
            AdvMatrix empCorrMat = required.get(CalculationElement.EmpCorrMat);
            AdvMatrix loadings = required.get(CalculationElement.Loadings);
            AdvMatrix intCC = required.get(corrMat);
            // diag(compositeVector)·nir keeps only the nir rows of formative nodes, marking which
            // indicators belong to which formative node.
            AdvMatrix compositeIndicators =
                    new AdvMatrix(CommonOps.diag(compositeVector.getMatrix().getData())).mult(nirMatrix);
            AdvMatrix ones = new AdvMatrix(numIndicators, numIndicators);
            ones.set(1.0);
            // Cᵀ C counts the formative nodes containing both indicators; when each indicator is
            // in at most one node, it is 1 exactly for pairs inside the same formative block.
            AdvMatrix filter = compositeIndicators.transpose().mult(compositeIndicators);
            // Inside formative blocks the empirical correlations are kept; every other cell gets
            // the model value λ Φ λᵀ from the loadings and the chosen construct correlations.
            AdvMatrix empCorrMatFilter = filter.elementMult(empCorrMat);
            AdvMatrix intCorrFilter = ones.minus(filter).elementMult(
                    loadings.mult(intCC).mult(loadings.transpose())
            );
            res = empCorrMatFilter.plus(intCorrFilter);
            // Sets the diagonal to one, as in a correlation matrix.
            for (int i = 0; i < numIndicators; i ++){
                res.set(i, i, 1.0);
            }
            // A negative determinant or any entry above 1 makes the result null, and that null is
            // what SRMR and the D_ measures then receive.
            if (res.determinant() < 0.0){
                res = null;
                return;
            }
            for (int i = 0; i < numIndicators; i ++){
                for (int j = 0; j < numIndicators; j ++){
                    if (res.get(i, j) > 1.0){
                        res = null;
                        return;
                    }
                }
            }

        }

        @Override
        public AdvMatrix getResult() {
            return res;
        }
    }

    private class SrmrCalculator extends Calculator.MiniCalculator {

        private AdvMatrix res;
        private final CalculationElement corrMat;

        public SrmrCalculator(CalculationElement corrMat, Model model) {
            super(model);
            this.corrMat = corrMat;
        }

        @Override
        public void calculate() {
            AdvMatrix empCorrMat = required.get(CalculationElement.EmpCorrMat);
            AdvMatrix impliedCorrMat = required.get(corrMat);
            double avg = 0;
            // Covers the upper triangle with the diagonal, p(p+1)/2 cells. Example: p = 2 covers
            // (0,0), (0,1) and (1,1), so the sum of squared residuals is divided by 3 before the
            // square root.
            for (int i = 0; i < numIndicators; i ++){
                for (int j = i; j < numIndicators; j ++){
                    avg += Math.pow(empCorrMat.get(i, j) - impliedCorrMat.get(i, j), 2);
                }
            }
            avg = 2.0 * avg / (numIndicators * (numIndicators + 1));
            double srmr = Math.sqrt(avg);
            res = new AdvMatrix(1, 1);
            res.set(0, srmr);
        }

        @Override
        public AdvMatrix getResult() {
            return res;
        }
    }

    private class D_ULSCalculator extends Calculator.MiniCalculator {

        private AdvMatrix res;
        private final CalculationElement corrMat;

        public D_ULSCalculator(CalculationElement corrMat, Model model) {
            super(model);
            this.corrMat = corrMat;
        }

        @Override
        public void calculate() {
            AdvMatrix empCorrMat = required.get(CalculationElement.EmpCorrMat);
            AdvMatrix impliedCorrMat = required.get(corrMat);
            // Half the sum of squared differences over all p² cells; each off-diagonal pair
            // appears twice, and the half brings that back to once.
            double d_ULS = empCorrMat.minus(impliedCorrMat).elementPower(2.0).elementSum() * 0.5;
            res = new AdvMatrix(1, 1);
            res.set(0, d_ULS);
        }

        @Override
        public AdvMatrix getResult() {
            return res;
        }
    }

    private class D_GLSCalculator extends Calculator.MiniCalculator {

        private AdvMatrix res;
        private final CalculationElement corrMat;

        public D_GLSCalculator(CalculationElement corrMat, Model model) {
            super(model);
            this.corrMat = corrMat;
        }

        @Override
        public void calculate() {
            AdvMatrix empCorrMat = required.get(CalculationElement.EmpCorrMat);
            AdvMatrix impliedCorrMat = required.get(corrMat);
            // Sums the elementwise squares of I − S⁻¹Σ and halves them; when Σ equals S the matrix
            // is zero and so is the result.
            double d_GLS = new AdvMatrix(CommonOps.identity(numIndicators)).minus(empCorrMat.invert().mult(impliedCorrMat)).
                    elementPower(2.0).elementSum() * 0.5;
            res = new AdvMatrix(1, 1);
            res.set(0, d_GLS);
        }

        @Override
        public AdvMatrix getResult() {
            return res;
        }
    }

    private class D_MLCalculator extends Calculator.MiniCalculator {

        private AdvMatrix res;
        private final CalculationElement corrMat;

        public D_MLCalculator(CalculationElement corrMat, Model model) {
            super(model);
            this.corrMat = corrMat;
        }

        @Override
        public void calculate() {
            AdvMatrix empCorrMat = required.get(CalculationElement.EmpCorrMat);
            // When the implied matrix equals the empirical one, the two log terms cancel and the
            // trace equals numIndicators, so d_ML is 0.
            AdvMatrix impliedCorrMat = required.get(corrMat);
            // Natural logarithms of the determinants; a determinant ≤ 0 yields NaN or −Infinity.
            double d_ML = Math.log(impliedCorrMat.determinant()) + empCorrMat.mult(impliedCorrMat.invert()).trace() -
                    Math.log(empCorrMat.determinant()) - numIndicators;
            res = new AdvMatrix(1, 1);
            res.set(0, d_ML);
        }

        @Override
        public AdvMatrix getResult() {
            return res;
        }
    }

    private class D_GCalculator extends Calculator.MiniCalculator {

        private AdvMatrix res;
        private final CalculationElement corrMat;

        public D_GCalculator(CalculationElement corrMat, Model model) {
            super(model);
            this.corrMat = corrMat;
        }

        @Override
        public void calculate() {
            AdvMatrix empCorrMat = required.get(CalculationElement.EmpCorrMat);
            AdvMatrix impliedCorrMat = required.get(corrMat);
            AdvMatrix inv = empCorrMat.invert();
            DenseMatrix64F mat = inv.mult(impliedCorrMat).getMatrix();
            // Eigenvalues of S⁻¹Σ; only their real parts are used.
            SimpleEVD<SimpleMatrix> evd = new SimpleEVD<>(mat);
            AdvMatrix eigenvalues = new AdvMatrix(empCorrMat.numRows(), 1);
            for (int i = 0; i < numIndicators; i ++){
                eigenvalues.set(i, evd.getEigenvalue(i).getReal());
            }
            for (int i = 0; i < numIndicators; i ++){
                // An eigenvalue of 1 contributes log 1 = 0, so a perfect fit gives 0; an
                // eigenvalue of zero or below yields −Infinity or NaN.
                eigenvalues.set(i, Math.log(eigenvalues.get(i)));
            }
            // Half the sum of squared logs; eigenvalues e and 1 give 0.5·(1 + 0) = 0.5.
            double d_G = eigenvalues.elementPower(2.0).elementSum() * 0.5;
            res = new AdvMatrix(1, 1);
            res.set(0, d_G);
        }

        @Override
        public AdvMatrix getResult() {
            return res;
        }
    }

    /**
     * These accessors return the fields themselves, not copies, and hold only what calculate() and
     * IterH have set.
     */
    protected boolean didConverge(){
        return didConverge;
    }

    protected int numIterations(){
        return numIterations;
    }

    protected AdvMatrix designMatrix(){
        return nnrMatrix;
    }

    protected AdvMatrix indirectEffectsDesignMatrix(){
        return indirectEffectsDesignMatrix;
    }

    protected boolean[][] nodeIndicatorRelation(){
        return nir;
    }

    protected boolean[] formative(){
        return formative;
    }

}
