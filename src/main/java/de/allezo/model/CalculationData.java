/*
 * Holds a data matrix for a set of indicators, a same-sized mask matrix and a list of user-defined
 * missing values, and derives new data sets from them. Copies share the two matrices but get their
 * own indicator and missing-value lists. generateData draws a seeded bootstrap sample of rows,
 * generateJigsawData drops one row, and compress keeps a subset of indicator columns. Each of
 * these returns a new CalculationData whose data and mask rows or columns stay aligned.
 */
package de.allezo.model;

import de.allezo.model.calculator.AdvMatrix;
import de.allezo.model.graph.GraphIndicator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

public class CalculationData {
    private AdvMatrix data_;
    private final AdvMatrix missing_;
    private ArrayList<GraphIndicator> indicators_;
    private ArrayList<MissingValue> missingValues_;
    
    public CalculationData(int rows, int cols) {
        data_ = new AdvMatrix(rows, cols);
        missing_ = new AdvMatrix(rows, cols);
        indicators_ = new ArrayList<>();
        missingValues_ = new ArrayList<>();
    }
    
    public CalculationData(ArrayList<GraphIndicator> indicators, AdvMatrix data, AdvMatrix missing, ArrayList<MissingValue> missingValues) {
        data_ = data;
        missing_ = missing;
        indicators_ = new ArrayList<>(indicators);
        missingValues_ = new ArrayList<>(missingValues);
    }
    
    /**
     * Copies references to the data and mask matrices, so changes to matrix contents show in both
     * objects; only the two lists are new.
     */
    public CalculationData(CalculationData other) {
        data_ = other.data_;
        missing_ = other.missing_;
        indicators_ = new ArrayList<>(other.indicators_);
        missingValues_ = new ArrayList<>(other.missingValues_);
    }
    
    @Override
    public CalculationData clone() {
        return new CalculationData(this);
    }
    
    public void setData(AdvMatrix data) {
        this.data_ = data;
    }
    
    public AdvMatrix getData() {
        return data_;
    }
    
    public AdvMatrix getMask() {
        return missing_;
    }
    
    public ArrayList<GraphIndicator> getIndicators() {
        return indicators_;
    }
    
    public void setIndicators(ArrayList<GraphIndicator> indicators) {
        indicators_ = indicators;
    }
    
    public ArrayList<MissingValue> getMissingValues() {
        return missingValues_;
    }
    
    public void addMissingValue(MissingValue mv) {
        missingValues_.add(mv);
    }
    
    public void setMissingValues(ArrayList<MissingValue> mv_list) {
        missingValues_ = new ArrayList<>(mv_list);
    }

    public int numCols() {
        return data_.numCols();
    }

    public int numRows() {
        return data_.numRows();
    }

    public void clear() {

    }
    
    /**
     * A cell marked in the mask takes precedence and reports DATA_EMPTY even if its value would
     * also match a defined missing value.
     */
    public MissingValueType cellIsMissing(int row, int col) {
        if(missing_.get(row, col)==DataValue.MASK_MISSING)
            return MissingValueType.DATA_EMPTY;
        if(valueIsMissingValue(String.valueOf(data_.get(row, col)), col))
            return MissingValueType.DEFINED;
        return MissingValueType.NONE;
    }
    
    public void applyMissingValueTreatment(MissingValueTreatment t) {
        if(missing_==null) return;
        data_ = t.apply(this);
    }

    public void set_DataValue(int row, int col, DataValue dataValue) {
        data_.set(row, col, dataValue.value().doubleValue());
        missing_.set(row, col, dataValue.missing().doubleValue());
    }

    public int indexOf(GraphIndicator indicator) {
        for(int i=0; i<indicators_.size(); i++)
            if(indicator.getName().equals(indicators_.get(i).getName()))
                return i;
        return -1;
    }
    
    public boolean valueIsMissingValue(int row, int col) {
        return valueIsMissingValue( String.valueOf(data_.get(row, col)), col );
    }
    
    /**
     * Checks each missing value whose column mask includes col. A match is an exact string match
     * of the parsed cell, a match after turning commas into dots, or numeric equality. Example:
     * cell 99.0 and missing value "99" fail both string tests but parse to equal doubles, while
     * "1,5" matches cell 1.5 by the second test. Non-numeric cell text or a non-numeric missing
     * value throws NumberFormatException, which skips to the next entry, so a non-numeric cell
     * always returns false.
     */
    public boolean valueIsMissingValue(String cellValue, int col) {
        for(MissingValue mv: missingValues_) {
            try {
                double value = Double.parseDouble(cellValue);
                if(!mv.getMask()[col]) continue;
                String mvValue = mv.getValue();
                if(String.valueOf(value).equals(mvValue)) return true;
                if(String.valueOf(value).equals(mvValue.replace(",","."))) return true;
                double dbValue = Double.parseDouble(mvValue);
                if(value != dbValue) continue;
                return true;
            } catch (NumberFormatException e) {
                continue;
            }
        }
        return false;
    }
    
    public CalculationData generateData(int seed) {
        Random r = new Random(seed);
        int nc = data_.numCols();
        int nr = data_.numRows();
        
        AdvMatrix cd = new AdvMatrix(nr, nc);
        AdvMatrix cm = new AdvMatrix(nr, nc);
        
        for (int i=0; i<nr; i++) {
            // nextDouble is in [0,1), so index is in [0, nr-1] and rows are drawn with
            // replacement. Example: nr=5 and nextDouble 0.73 gives row 3; the same seed always
            // yields the same sample.
            int index = (int)(r.nextDouble() * nr);
            cd.insertIntoThis(i, 0, data_.extractVector(true, index));
            cm.insertIntoThis(i, 0, missing_.extractVector(true, index));
        }
        return new CalculationData(indicators_, cd, cm, missingValues_);
    }

    public CalculationData generateJigsawData(int missingRowIndex) {
        int nc = data_.numCols();
        int nr = data_.numRows();
        
        AdvMatrix cd = new AdvMatrix(nr-1, nc);
        AdvMatrix cm = new AdvMatrix(nr-1, nc);
        
        for (int i=0; i<nr-1; i++) {
            int rowIndex = i;
            // Rows at or after the removed one shift down by one. Example: nr=4 and
            // missingRowIndex=1 copy rows 0, 2, 3.
            if (rowIndex >= missingRowIndex) rowIndex++;
            cd.insertIntoThis(i, 0, data_.extractVector(true, rowIndex));
            cm.insertIntoThis(i, 0, missing_.extractVector(true, rowIndex));
        }
        return new CalculationData(indicators_, cd, cm, missingValues_);
    }

    public CalculationData compress(ArrayList<GraphIndicator> subset) {
        boolean[] keepColumn = new boolean[ data_.numCols() ];
        Arrays.fill(keepColumn, false);
        for(GraphIndicator i: subset) {
            int index = indexOf(i);
            keepColumn[index] = true;
        }
        // The missing-value masks are reduced with the same keepColumn array, so their column
        // indexes line up with the compressed matrices.
        AdvMatrix compData = data_.maskCols(keepColumn, subset.size());
        AdvMatrix compMissing = missing_.maskCols(keepColumn, subset.size());
        return new CalculationData(subset, compData, compMissing, maskMissingValues(missingValues_, keepColumn, subset.size()));
    }

    /**
     * Copies of the missing values whose column masks hold only the kept columns, so they stay
     * aligned with data that lost the other columns.
     */
    static ArrayList<MissingValue> maskMissingValues(ArrayList<MissingValue> missingValues, boolean[] keepColumn, int numKept) {
        ArrayList<MissingValue> masked = new ArrayList<>();
        for(MissingValue mv: missingValues) {
            boolean[] mask = new boolean[numKept];
            // k advances only on kept columns. Example: keepColumn {true,false,true} and mask
            // {a,b,c} give {a,c}.
            for(int col=0, k=0; col<keepColumn.length; col++)
                if(keepColumn[col])
                    mask[k++] = mv.getMask()[col];
            masked.add(new MissingValue(mv.getValue(), mask));
        }
        return masked;
    }
}
