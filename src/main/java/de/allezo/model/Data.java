/*
 * Holds one loaded table twice: as the raw cell strings and as a parsed CalculationData of values
 * plus a missing mask. setRow and setCell keep the two in step, and the missing-value definitions
 * and indicators given to this object are also passed on to the calculation data. Subgroups split
 * the rows by the column of the grouping indicator. getDataBySubgroup builds a new CalculationData
 * from the matching rows with that column removed, and getCalculationDataSets returns the full set
 * followed by one set per subgroup. analyseDataType decides from shape and content whether the
 * table is raw data, a covariance matrix or a correlation matrix.
 */
package de.allezo.model;

import de.allezo.model.calculator.AdvMatrix;
import de.allezo.model.graph.GraphIndicator;

import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import org.apache.log4j.Logger;

public class Data
{
    private static final Logger log = Logger.getLogger(Data.class);
    private ArrayList<GraphIndicator> indicators;
    private String[][] rawData;
    private final CalculationData calcData;
    /**
     * Starts as RAW. While it is RAW, hasSubgroups() reports false and setNumObservations has no
     * effect.
     */
    private DataType            dataType;
    private final long          created;
    private final String        path;
    private ArrayList<MissingValue> missingValues;
    /**
     * Starts as the row count. For matrix inputs it holds the sample size set through
     * setNumObservations, because the row count of a matrix is not the number of observations.
     */
    private int                 numObservations;
        
    private GraphIndicator        groupingIndicator;
    private ArrayList<Subgroup>   subgroups;
    private boolean               hasSubgroups;
    
    
    
    /**
     * Placeholder stored in the value matrix for a cell whose mask marks it missing, so the 0.0
     * never counts as a real zero.
     */
    public static final double DATA_MISSING = 0.0;
    
    
    
    public static enum DataType
    {
        RAW("raw data"), COVARIANCE_MATRIX("covariances"), CORRELATION_MATRIX("correlations");
              
        private final String name;
        
        private DataType(String name_)
        {
            this.name = name_;
        }
        
        public String getName()
        {
            return name;
        }
        
        /**
         * Matches against the display text such as "covariances", not the constant name
         * "COVARIANCE_MATRIX", and returns null when nothing matches.
         */
        public static DataType getTypeByName(String name)
        {
            for (DataType dt : DataType.values())
                if (name.equals(dt.name))
                    return dt;
            return null;
        }
    }
     
   
    public Data(String path, int rows, int cols)
    {
        this.path = path;
        indicators = new ArrayList<>();
        rawData = new String[rows][cols];
        calcData = new CalculationData(rows, cols);
        missingValues = new ArrayList<>();
        created = System.currentTimeMillis();
        dataType = DataType.RAW;
        hasSubgroups = false;
        groupingIndicator = null;
        subgroups = new ArrayList<>();
        numObservations = rows;
    }
    
    /**
     * Shares the raw array, calculation data and lists with the other instance instead of copying
     * them, so changing a cell through either object changes both.
     */
    public Data(Data other)
    {
        path = other.path;
        indicators = other.indicators;
        rawData = other.rawData;
        calcData = other.calcData;
        missingValues = other.missingValues;
        created = other.created;
        dataType = other.dataType;
        hasSubgroups = other.hasSubgroups;
        groupingIndicator = other.groupingIndicator;
        subgroups = other.subgroups;
        numObservations = other.numObservations;
    }
    
    /**
     * The row array is stored as given. Each cell is also parsed into the calculation data, so the
     * two views stay aligned column by column.
     */
    public void setRow(int rowIndex, String[] row)
    {
        rawData[rowIndex] = row;
        for (int colIndex = 0; colIndex < row.length; colIndex++)
            calcData.set_DataValue(rowIndex, colIndex, getDataAndMaskValue(row[colIndex]));
    }
    
    public void setCell(int rowIndex, int colIndex, String value)
    {
        rawData[rowIndex][colIndex] = value;
        calcData.set_DataValue(rowIndex, colIndex, getDataAndMaskValue(value));
    }
    
    public void addSubgroup(Subgroup sg){
        subgroups.add(sg);
    }
    
    public boolean hasSubgroups()
    {
        // The flag alone is not enough: a covariance or correlation matrix never reports
        // subgroups.
        return hasSubgroups && dataType.equals(DataType.RAW);
    }
    
    public void setHasSubgroups(boolean hasSubgroups){
        this.hasSubgroups = hasSubgroups;
    }
    
    public ArrayList<Subgroup> getSubgroups(){
        return subgroups;
    }
    
    
    public void removeSubgroup(Subgroup sg){
        subgroups.remove(sg);
    }
       
    public ArrayList<MissingValue> getMissingValues()
    {
        return missingValues;
    }
    
    public void addMissingValue(MissingValue mv)
    {
        missingValues.add(mv);
        calcData.addMissingValue(mv);
    }
    
    public void setMissingValues(ArrayList<MissingValue> missingValues)
    {
        // Keeps its own copy of the list but hands the caller's list to the calculation data.
        this.missingValues = new ArrayList<>(missingValues);
        calcData.setMissingValues(missingValues);
    }
    
    public void setIndicators(ArrayList<GraphIndicator> indicators)
    {
        this.indicators = indicators;
        calcData.setIndicators(indicators);
    }
    
    public CalculationData getCalculationData()
    {
        return calcData;
    }
    
    public int numMissingCells()
    {        
        return (int) getCalculationData().getMask().sumRows().elementPower(1).elementSum();
    }
    
    /**
     * Formats the construction timestamp, for example as "2020-01-31 14:05", and not the time the
     * file was last changed.
     */
    public String getDateOfCreation()
    {
        if (rawData != null){
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(created);
            return sdf.format(calendar.getTime());
        }
        return "No data!";
    }
    
    public ArrayList<GraphIndicator> getIndicators()
    {        
        return indicators;
    }
    
    public ArrayList<String> getIndicatorNames()
    {
        ArrayList<String> indicatorNames = new ArrayList<>(indicators.size());
        for (GraphIndicator indicator : indicators)
            indicatorNames.add(indicator.getName());
        return indicatorNames;
    }
    
    
    /**
     * An empty, null or non-numeric cell yields value 0.0 with the missing mask, and anything
     * Double.parseDouble accepts is numeric. For example, "3.5" gives (3.5, numeric), while "n/a"
     * gives (0.0, missing).
     */
    public static DataValue getDataAndMaskValue(String cellValue)
    {
        double data, mask;
        try {
            if (cellValue.equals("")) 
            { 
                data = DATA_MISSING; 
                mask = DataValue.MASK_MISSING;
            }
            else 
            { 
                data = Double.parseDouble(cellValue); 
                mask = DataValue.MASK_NUMERIC; 
            }
        } 
        catch (NumberFormatException | NullPointerException e) 
        { 
            data = DATA_MISSING; 
            mask = DataValue.MASK_MISSING;
        }
        return new DataValue(data, mask);
    }
    
    /**
     * The full data set always comes first. Subgroup sets follow in list order only when the flag
     * set by setHasSubgroups is on; the data type is not consulted here.
     */
    public ArrayList<CalculationData> getCalculationDataSets(){
        ArrayList<CalculationData> dataSets = new ArrayList<>();
        dataSets.add(getCalculationData());
        if(hasSubgroups)
            for (Subgroup sg : subgroups)
                dataSets.add(getDataBySubgroup(sg));
        return dataSets;
    }
    
    /**
     * Compares by name, so a different indicator object with the same name counts as a hit.
     * Returns -1 when no name matches.
     */
    public int indexOf(GraphIndicator indicator){
        for (int i = 0; i < indicators.size(); i++) {
            if(indicator.getName().equals(indicators.get(i).getName())){
                return i;
            }
        }
        return -1;
    }
    
    /**
     * A null subgroup means the whole table. Otherwise the grouping indicator must be set, because
     * its column index selects both the rows and the column that is dropped.
     */
    public CalculationData getDataBySubgroup(Subgroup sg){
        if(sg == null){
            return getCalculationData();
        }
        ArrayList<String[]> rows = new ArrayList<>();
        int groupingCol = indexOf(groupingIndicator);
        for (String[] rawDatum : rawData) {
            if (sg.isDiscrete()) {
                // A discrete subgroup matches by exact string equality with its "from" value, so
                // "1" and "1.0" are different groups.
                if (rawDatum[groupingCol].equals(sg.getFrom())) {
                    rows.add(rawDatum);
                }
            } else {
                try {
                    double upper = Double.parseDouble(sg.getTo());
                    double lower = Double.parseDouble(sg.getFrom());
                    double value = Double.parseDouble(rawDatum[groupingCol]);

                    // Both interval bounds are inclusive: with from "10" and to "20", the values
                    // 10 and 20 are both kept. A row whose value or bounds do not parse is
                    // skipped.
                    if (value >= lower && value <= upper) {
                        rows.add(rawDatum);
                    }
                } catch (NumberFormatException e) {
                    log.debug("Subgroup is invalid");
                }
            }
        }
        // The width is the widest row minus the grouping column. For example, with three columns
        // and grouping column 1, the row ["1","a","2"] becomes the data row [1, 2].
        AdvMatrix data = new AdvMatrix(rows.size(), numCols() - 1);
        AdvMatrix mask = new AdvMatrix(rows.size(), numCols() - 1);
        ArrayList<GraphIndicator> indicators = new ArrayList<>(this.indicators);
        // The indicator list must lose the grouping indicator, just as the matrices lose its
        // column; otherwise names and columns would no longer line up.
        indicators.remove(groupingIndicator);
        for (int row = 0; row < rows.size(); row++) {
            String[] rowList = rows.get(row);
            int col = 0;
            int index = 0;
            for(String value : rowList){
                if(index != groupingCol){
                    DataValue dataValue = getDataAndMaskValue(value);
                    data.set(row, col, dataValue.value());
                    mask.set(row, col, dataValue.missing());
                    col++;    
                }
                index++;
            }
        }
        // Tells maskMissingValues which original columns survive, so each missing-value mask is
        // narrowed to the same columns as the matrices.
        boolean[] keepColumn = new boolean[numCols()];
        Arrays.fill(keepColumn, true);
        keepColumn[groupingCol] = false;
        return new CalculationData(indicators, data, mask, CalculationData.maskMissingValues(missingValues, keepColumn, numCols() - 1));
    }
    
    
    public String[][] getRawData()
    {        
        return rawData;
    }
    
    /**
     * Rows may differ in length, so the widest row decides. With no rows, for example after
     * clear(), the result is 0.
     */
    public int numCols()
    {
        int maxCols = 0;
        for (String[] rawDatum : rawData)
            if (rawDatum.length > maxCols)
                maxCols = rawDatum.length;
        return maxCols;
    }
    
    public int numRows()
    {
        return rawData.length;
    }
    
    
    
    public String getFilename()
    {
        // An empty path stands for a table that was not loaded from a file. Otherwise only the
        // last path element is returned.
        if (path.equals(""))
            return "no data";
        return Paths.get(path).getFileName().toString();
    }
    
    public String getPath()
    {
        if (path.equals(""))
            return "no data";
        return path;
    }
    
    @Override
    public Data clone()
    {
        return new Data(this);
    }
    
    public void clear()
    {
        this.rawData = new String[0][];
    }
    
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < numRows(); i++) 
        {
            for (int j = 0; j < rawData[i].length; j++) 
            {
                String value = rawData[i][j];
                sb.append(value).append(" ");  
            } 
            sb.append("\n");  
        } 
        return sb.toString();
    }


    /**
     * Returns, for each old indicator, the index of its new counterpart, or -1 when none is found.
     * Three passes get looser each time: exact name, trimmed name, then trimmed name ignoring
     * case. A new indicator is never reused. For example, old ["A", " b"] and new ["B", "A"]: the
     * first pass maps A to 1, the second finds no match for "b", and the third maps it to 0,
     * giving [1, 0].
     */
    public static int[] matchIndicators(ArrayList<GraphIndicator> oldIndicators, ArrayList<GraphIndicator> newIndicators)
    {
        boolean[] isMapped = new boolean[oldIndicators.size()];
        boolean[] isUsed = new boolean[newIndicators.size()];
        
        int remaining = oldIndicators.size();
        
        int[] mapping = new int[oldIndicators.size()];
        for (int i = 0; i < oldIndicators.size(); i++) 
        {
            mapping[i] = -1;
            
            // The loop stops at the first hit, so each old indicator takes one new indicator.
            for (int j = 0; j < newIndicators.size(); j++)
                if (!isUsed[j] && oldIndicators.get(i).getName().equals(newIndicators.get(j).getName())) 
                {
                    isMapped[i] = true;
                    isUsed[j] = true;
                    mapping[i] = j;
                    remaining--;
                    break;
                }
        }
        
        // Later passes only visit old indicators that are still unmapped, and they stop early once
        // every old indicator has a partner.
        for (int i = 0; i < oldIndicators.size(); i++)
            if (!isMapped[i] && remaining > 0)
                for (int j = 0; j < newIndicators.size(); j++)
                    if (!isUsed[j] && oldIndicators.get(i).getName().trim().equals(newIndicators.get(j).getName().trim())) 
                    {
                        isMapped[i] = true;
                        isUsed[j] = true;
                        mapping[i] = j;
                        remaining--;
                        break;
                    }
        
        for (int i = 0; i < oldIndicators.size(); i++)
            if (!isMapped[i] && remaining > 0) 
                for (int j = 0; j < newIndicators.size(); j++)
                    if (!isUsed[j] && oldIndicators.get(i).getName().trim().equalsIgnoreCase(newIndicators.get(j).getName().trim())) 
                    {
                        isMapped[i] = true;
                        isUsed[j] = true;
                        mapping[i] = j;
                        remaining--;
                        break;
                    }
        
        log.debug(remaining + " indicators remain unmatched.");
                    
        return mapping;
    }
    
    /**
     * Returns the first missing-value definition that applies to this column and equals the cell
     * as a number. Equality is tried on the double's string form, on the definition with commas
     * turned into dots, and finally numerically. For example, the cell "99" becomes 99.0, and so
     * matches a definition "99" only through the numeric check.
     */
    public MissingValue getMissingValueForCell(String cellValue, int col)
    {
        for (MissingValue mv : missingValues)
        {
            try
            {
                // When either the cell or a definition does not parse, the error is logged and the
                // search goes on with the next definition.
                double value = Double.parseDouble(cellValue);
                if (mv.getMask()[col])
                {
                    String mvValue = mv.getValue();
                    if (String.valueOf(value).equals(mvValue))
                        return mv;
                    if (String.valueOf(value).equals(mvValue.replace(",", ".")))
                        return mv;
                    double dbValue = Double.parseDouble(mvValue);
                    if (value == dbValue)
                        return mv;
                }
            }
            catch (NumberFormatException nfe){
            	log.error(nfe.getMessage());
            }
        }
        return null;
    }
    
    public boolean isQuadratic()
    {
        // Compares the row count with the length of the first row only.
        return rawData.length == rawData[0].length;
    }
    
    public boolean isSymmetric()
    {
        if (!isQuadratic())
            return false;
        
        for (int i = 0; i < rawData.length; i++)
            for (int j = 0; j < rawData[i].length; j++)       
                if (!rawData[i][j].equals(rawData[j][i]))
                    return false;
        
        return true;
    }
  
    public boolean hasNoMissingValues()
    {        
        return numMissingCells() == 0;
    }
    
    public boolean isSemiPositiveDeterminant()
    {
        // The determinant is only reached when the table is complete and square, because the &&
        // stops at the first failed check.
        return hasNoMissingValues() && isQuadratic() && getCalculationData().getData().determinant() >= 0;
    }
    
    public boolean mainDiagonalEquals(double value)
    {
        if (!isQuadratic())
            return false;
        
        for (int i = 0; i < rawData.length; i++)
        {
            try
            {
                // Compares the parsed value exactly. A diagonal cell that is not a number makes
                // the result false instead of throwing.
                if (!(Double.parseDouble(rawData[i][i]) == value))
                    return false;
            }
            catch (NumberFormatException nfe) {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * Each check assumes the earlier ones passed, and any failure means raw data. For example, a
     * complete, symmetric 3x3 table with a non-negative determinant is a correlation matrix if its
     * diagonal is all 1, and a covariance matrix if the diagonal is 2.
     */
    public Data.DataType analyseDataType()
    {
        log.debug("Analyse data");
        
        if (!hasNoMissingValues())                      return Data.DataType.RAW;
        if (!isQuadratic())                             return Data.DataType.RAW;
        if (!isSymmetric())                             return Data.DataType.RAW;  
        if (!isSemiPositiveDeterminant())               return Data.DataType.RAW;
        if (!mainDiagonalEquals(1))                     return Data.DataType.COVARIANCE_MATRIX;
        
        return Data.DataType.CORRELATION_MATRIX;
    }

    public Data.DataType getDataType()
    {
        return dataType;
    }

    public void setDataType(Data.DataType dataType){
        this.dataType = dataType;
    }
    
    public int getNumObservations(){
        return numObservations;
    }
    
    /**
     * Raw data counts its rows. Both matrix types fall through to the stored observation count.
     */
    public int getNumObservationsByDataType(){
        switch(dataType){
            case RAW: log.error("Default : " + rawData.length);return rawData.length;
            case COVARIANCE_MATRIX: ;
            case CORRELATION_MATRIX:log.error("Not default : " + numObservations);
                                        return numObservations;
            default: log.error("Default : " + rawData.length);return rawData.length;
        }    
    }
    
    public void setNumObservations(int numObservations){
        if(!dataType.equals(DataType.RAW)){
            log.error("Set num observations : " + numObservations);
            this.numObservations = numObservations;
        }
            
    }
    
    public void removeAllSubgroups(){
        subgroups = new ArrayList<>();
    }
    
    /**
     * Creates one discrete subgroup per distinct value of the grouping column, in first-seen
     * order, with name and "from" both set to that value. The new subgroups are appended to the
     * existing list.
     */
    public void automaticSubgrouping(){
        if(groupingIndicator == null)
            return;
        int groupingCol = indexOf(groupingIndicator);
        ArrayList<String> values = new ArrayList<>();
        for (String[] row : rawData) {
            String value = row[groupingCol];
            if (!values.contains(value)) {
                values.add(value);
            }
        }
        for(String s : values){
            subgroups.add(new Subgroup(s, s, null, Subgroup.SubgroupType.DISCRETE));
        }
    }
    
    
    public GraphIndicator getGroupingIndicator(){
        return groupingIndicator;
    }
    
    public void setGroupingIndicator(GraphIndicator groupingIndicator){
        this.groupingIndicator = groupingIndicator;
    }
    
    
    /**
     * Selects rows by the grouping column: a discrete subgroup by equality with "from", an
     * interval subgroup by the inclusive numeric range from "from" to "to".
     */
    public static class Subgroup
    {
        private String            name;
        private String            from, to;
        private SubgroupType      subgroupType;
        
        public static enum SubgroupType{
            DISCRETE,INTERVAL
        }
        
        public Subgroup(String name, String from, String to, SubgroupType type)
        {
            this.name = name;
            this.from = from;
            this.to = to;
            this.subgroupType = type;
        }
        
        public String getName()
        {
            return name;
        }
        
        
        public String getFrom()
        {
            return from;
        }
        
        public String getTo()
        {
            return to;
        }

        
        public SubgroupType getType(){
            return subgroupType;
        }
        
        public boolean isDiscrete(){
            return subgroupType.equals(SubgroupType.DISCRETE);
        }
        
        public boolean isInterval(){
            return !isDiscrete();
        }
        
        public void setName(String name_)
        {
            this.name = name_;
        }
        
        public void setFrom(String from)
        {
            this.from = from;
        }
        
        public void setTo(String to)
        {
            this.to = to;
        }
        
        /**
         * Only an empty name is rejected; the bounds are never checked here.
         */
        public boolean syntaxCorrect()
        {
            if (name.equals(""))
                return false;
            if(isDiscrete())
                return true;
            return true;
        }
        
        @Override
        public String toString()
        {
            return name;
        }
        
        public static final String ATTRIBUTE_NAME = "name";
        public static final String ATTRIBUTE_FROM = "from";
        public static final String ATTRIBUTE_TO = "to";
        public static final String ATTRIBUTE_TYPE = "type";
        
        /**
         * Unknown keys are ignored. The type value goes to SubgroupType.valueOf, so it must be
         * exactly "DISCRETE" or "INTERVAL", or valueOf throws.
         */
        public void setAttribute(String cmd, String value){
            switch(cmd){
                case ATTRIBUTE_NAME:    name = value;
                                        break;
                case ATTRIBUTE_FROM:    from = value;
                                        break;
                case ATTRIBUTE_TO:      to = value;
                                        break;
                case ATTRIBUTE_TYPE:    subgroupType = SubgroupType.valueOf(value);
                                        break;
            }
        }
    }
}
