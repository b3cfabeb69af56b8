/*
 * AdvMatrix extends EJML's SimpleBase and returns new AdvMatrix objects from inherited operations
 * such as mult, transpose and copy. Its own reductions (mean, minimum, maximum, median,
 * descriptiveStatistics) take a columns flag: true gives one value per column, false one per row.
 * Each walks a MatrixIterator64F in the matching order and takes a fixed run of values for each
 * result entry. Other helpers compute sums through products with ones vectors, select nodes, rows
 * or columns, and use a singular value decomposition for spectral results.
 */
package de.allezo.model.calculator;

import de.allezo.model.graph.GraphNode;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;
import org.ejml.data.DenseMatrix64F;
import org.ejml.data.MatrixIterator64F;
import org.ejml.simple.SimpleBase;
import org.ejml.simple.SimpleMatrix;
import org.ejml.simple.SimpleSVD;

/**
 * Just a wrapper of the SimpleMatrix with some features included
 */
public class AdvMatrix extends SimpleBase<AdvMatrix> {

    private static final long serialVersionUID = 100L;

    public AdvMatrix(int numRows, int numCols) {
        super(numRows, numCols);
    }

    public AdvMatrix(double[][] data) {
        this();
        mat = new DenseMatrix64F(data);
    }

    protected AdvMatrix(DenseMatrix64F matrix) {
        this();
        // The given DenseMatrix64F becomes the backing storage itself, so later changes through
        // either reference are seen by both.
        mat = matrix;
    }

    protected AdvMatrix() {
    }

    public double sum() {
        // sumRows yields a numRows × 1 column of row totals and sumCols collapses it to 1 × 1,
        // e.g. [[1,2],[3,4]] gives [3;7] and then 10.
        return this.sumRows().sumCols().get(0);
    }

    public AdvMatrix sumRows() {
        // Multiplying by a numCols × 1 vector of ones adds each row, so the result is one total
        // per row.
        AdvMatrix ones = new AdvMatrix(this.numCols(), 1);
        ones.set(1.0);
        return this.mult(ones);
    }

    public AdvMatrix sumCols() {
        // Transposing turns columns into rows, so the result is a 1 × numCols row of column
        // totals.
        return transpose().sumRows().transpose();
    }

    public static AdvMatrix wrap(DenseMatrix64F m) {

        AdvMatrix result = new AdvMatrix();
        result.mat = m;
        return result;

    }

    public double[] mean(boolean columns) {

        int cols = numCols();
        int rows = numRows();
        double[] result = new double[columns ? cols : rows];
        for (int i = 0; i < result.length; i++) {
            result[i] = 0;
        }
        // An empty matrix yields zeros of the requested length, e.g. 0 rows and 3 columns gives
        // [0,0,0] for columns=true.
        if (rows == 0 || cols == 0) return result;
        int lim = columns ? rows : cols;
        // With columns=true the iterator runs column-major, so each run of lim=rows values is one
        // column; a 2×3 matrix then gives three runs of two values.
        MatrixIterator64F mi = iterator(!columns, 0, 0, rows - 1, cols - 1);
        for (int i = 0; mi.hasNext(); i++) {
            for (int j = 0; j < lim; j++)
                result[i] += mi.next();
            // Each run's total is divided by its length, e.g. column [1,3] gives 2.
            result[i] /= (columns ? (double) rows : (double) cols);
        }
        return result;

    }

    public double[] minimum(boolean columns) {

        int cols = numCols();
        int rows = numRows();
        double[] result = new double[columns ? cols : rows];
        for (int i = 0; i < result.length; i++) {
            result[i] = 0;
        }
        if (rows == 0 || cols == 0) return result;
        int lim = columns ? rows : cols;
        MatrixIterator64F mi = iterator(!columns, 0, 0, rows - 1, cols - 1);
        double nextVal;
        for (int i = 0; mi.hasNext(); i++) {
            // Seeding with the first value of the run, not 0, keeps all-positive runs correct; the
            // empty guard above already ensures lim is at least 1.
            if (lim > 0)
                result[i] = mi.next();
            for (int j = 1; j < lim; j++) {
                nextVal = mi.next();
                if (result[i] > nextVal)
                    result[i] = nextVal;
            }
        }
        return result;

    }

    public double[] maximum(boolean columns) {

        int cols = numCols();
        int rows = numRows();
        double[] result = new double[columns ? cols : rows];
        for (int i = 0; i < result.length; i++) {
            result[i] = 0;
        }
        if (rows == 0 || cols == 0) return result;
        int lim = columns ? rows : cols;
        MatrixIterator64F mi = iterator(!columns, 0, 0, rows - 1, cols - 1);
        double nextVal;
        for (int i = 0; mi.hasNext(); i++) {
            if (lim > 0)
                result[i] = mi.next();
            for (int j = 1; j < lim; j++) {
                nextVal = mi.next();
                if (result[i] < nextVal)
                    result[i] = nextVal;
            }
        }
        return result;

    }

    public double[] median(boolean columns) {

        int cols = numCols();
        int rows = numRows();
        double[] result = new double[columns ? cols : rows];
        for (int i = 0; i < result.length; i++) {
            result[i] = 0;
        }
        if (rows == 0 || cols == 0) return result;
        int lim = columns ? rows : cols;
        MatrixIterator64F mi = iterator(!columns, 0, 0, rows - 1, cols - 1);
        for (int i = 0; mi.hasNext(); i++) {
            double[] values = new double[lim];
            for (int j = 0; j < lim; j++)
                values[j] = mi.next();
            // Sorting the run's values locates the middle, e.g. [4,1,3,2] sorts to [1,2,3,4] and,
            // lim being even, gives (2+3)/2 = 2.5.
            Arrays.sort(values);
            boolean odd = lim % 2 == 1;
            if (odd) {
                result[i] = values[lim / 2];
            } else {
                result[i] = (values[lim / 2 - 1] + values[lim / 2]) / 2d;
            }
        }
        return result;

    }

    public AdvMatrix descriptiveStatistics(boolean columns) {

        int cols = numCols();
        int rows = numRows();
        // One row per column or row, with six statistics in the order set below: min, max, mean,
        // variance, skewness, kurtosis.
        AdvMatrix result = new AdvMatrix((columns ? cols : rows), 6);
        if (rows == 0 || cols == 0) return result;
        int lim = columns ? rows : cols;
        MatrixIterator64F mi = iterator(!columns, 0, 0, rows - 1, cols - 1);
        for (int i = 0; mi.hasNext(); i++) {
            // A fresh accumulator per run keeps runs independent; Commons Math uses n−1 for
            // variance and yields NaN skewness below three values and NaN kurtosis below four.
            DescriptiveStatistics stats = new DescriptiveStatistics();
            for (int j = 0; j < lim; j++)
                stats.addValue(mi.next());
            result.set(i, 0, stats.getMin());
            result.set(i, 1, stats.getMax());
            result.set(i, 2, stats.getMean());
            result.set(i, 3, stats.getVariance());
            result.set(i, 4, stats.getSkewness());
            result.set(i, 5, stats.getKurtosis());
        }
        return result;

    }

    /**
     * @return The correlation matrix of this matrix
     */
    public AdvMatrix corr() {
        // The product XᵀX/(n−1) is numCols × numCols and does no centring, so its entries are
        // correlations only when each column is already centred and scaled to unit sample
        // deviation; with a single row the divisor is zero.
        return this.transpose().mult(this).divide(this.numRows() - 1);
    }

    /**
     * Sample standard deviation per column around caller-supplied means (one per column, e.g. from
     * mean(true)), e.g. column [1,3] with mean 2 gives sqrt((1+1)/1) ≈ 1.414.
     */
    public double[] standardDeviation(double[] mean) {
        int cols = numCols();
        int rows = numRows();
        double[] result = new double[cols];

        for (int i = 0; i < result.length; i++) result[i] = 0;

        for (int c = 0; c < cols; c++) {
            for (int r = 0; r < rows; r++) {
                int index = getIndex(r, c);
                result[c] = result[c] + Math.pow((get(index) - mean[c]), 2);
            }
            result[c] = result[c] / (rows - 1);
            result[c] = Math.sqrt(result[c]);
        }
        return result;
    }

    /**
     * Uses only the array and the given mean, not the matrix; a single value gives 0/0, which is
     * NaN.
     */
    public double standardDeviation(double data[], double mean) {
        double result = 0;

        for (int r = 0; r < data.length; r++) {
            result = result + Math.pow((data[r] - mean), 2);
        }

        result = result / (data.length - 1);
        result = Math.sqrt(result);
        return result;
    }

    /**
     * Rows and columns of the result follow the order of selection, each mapped to its position in
     * allNodes by indexOf; only entries with j ≥ i are read and mirrored, so the lower triangle of
     * this matrix is never used.
     */
    public AdvMatrix selectiveSubM(ArrayList<GraphNode> allNodes, ArrayList<GraphNode> selection) {
        AdvMatrix m = new AdvMatrix(selection.size(), selection.size());
        for (int i = 0; i < selection.size(); i++) {
            for (int j = i; j < selection.size(); j++) {
                double v = get(allNodes.indexOf(selection.get(i)), allNodes.indexOf(selection.get(j)));
                m.set(i, j, v);
                m.set(j, i, v);
            }
        }
        return m;
    }

    public boolean containsNaN() {
        for (double d : mat.getData()) {
            // NaN is the only double that is not equal to itself.
            if (d != d) return true;
        }
        return false;
    }

    /**
     * Sets every diagonal value to zero
     */
    public AdvMatrix minusDiag() {
        // The assert is checked only when assertions are enabled; copy leaves this matrix
        // unchanged.
        assert (this.numCols() == this.numRows());
        AdvMatrix res = copy();
        for (int i = 0; i < this.numCols(); i++)
            res.set(i, i, 0d);
        return res;
    }

    /**
     * Sets every diagonal value to one
     */
    public AdvMatrix setDiagToOne() {
        assert (this.numCols() == this.numRows());
        AdvMatrix res = copy();
        for (int i = 0; i < this.numCols(); i++)
            res.set(i, i, 1d);
        return res;
    }

    @Override
    protected AdvMatrix createMatrix(int numRows, int numCols) {
        return new AdvMatrix(numRows, numCols);
    }

    /**
     * size should equal the number of true entries; selected columns are packed left in order,
     * e.g. mask [true,false,true] with size 2 keeps columns 0 and 2.
     */
    public AdvMatrix maskCols(boolean[] bMask, int size) {
        AdvMatrix result = new AdvMatrix(this.numRows(), size);
        int nextCol = 0;
        for (int i = 0; i < bMask.length; i++) {
            if (bMask[i]) {
                result.insertIntoThis(0, nextCol, this.extractVector(false, i));
                nextCol++;
            }
        }
        return result;
    }

    public AdvMatrix maskRows(boolean[] bMask, int size) {
        AdvMatrix result = new AdvMatrix(size, this.numCols());
        int nextRow = 0;
        for (int i = 0; i < bMask.length; i++) {
            if (bMask[i]) {
                result.insertIntoThis(nextRow, 0, this.extractVector(true, i));
                nextRow++;
            }
        }
        return result;
    }

    public AdvMatrix sign() {
        // Element-wise signum through linear indices gives −1, 0 or 1, and NaN stays NaN.
        AdvMatrix res = new AdvMatrix(this.numRows(), this.numCols());
        int lim = this.numRows() * this.numCols();
        for (int i = 0; i < lim; i++)
            res.set(i, Math.signum(this.get(i)));
        return res;
    }

    public static AdvMatrix idMatrix(int size) {
        AdvMatrix result = new AdvMatrix(size, size);
        for (int i = 0; i < size; i++)
            result.set(i, i, 1d);
        return result;
    }

    public AdvMatrix getEigenvalues() {
        // The diagonal W of a compact singular value decomposition is returned; for a symmetric
        // positive semidefinite matrix these singular values equal its eigenvalues.
        SimpleSVD<SimpleMatrix> dec = (new SimpleSVD<SimpleMatrix>(this.mat, true));
        return new AdvMatrix(dec.getW().getMatrix());
    }

    /**
     * For a symmetric positive semidefinite A, A = V W Vᵀ, so V sqrt(W) Vᵀ squares back to A; each
     * diagonal singular value is replaced by its root.
     */
    public AdvMatrix sqrtSymm() {
        SimpleSVD<SimpleMatrix> dec = (new SimpleSVD<SimpleMatrix>(this.mat, true));
        AdvMatrix eigenvalues = new AdvMatrix(dec.getW().getMatrix());
        for (int i = 0; i < this.numRows(); i++) {
            double sqrt = Math.sqrt(eigenvalues.get(i, i));
            eigenvalues.set(i, i, sqrt);
        }
        AdvMatrix eigenvectors = new AdvMatrix(dec.getV().getMatrix());
        return eigenvectors.mult(eigenvalues).mult(eigenvectors.transpose());
    }
}
