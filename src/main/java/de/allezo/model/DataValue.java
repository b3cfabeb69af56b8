/*
 * Pairs one parsed cell value with a missing flag. The flag is stored as a boolean but read back
 * as the double mask constant 1 or 0, so it can go straight into a mask matrix.
 */
package de.allezo.model;

public class DataValue
{
    private Double   value_;
    private boolean missing_;
    
    public static final double MASK_MISSING = 1;
    public static final double MASK_NUMERIC = 0;
    
    /**
     * Any positive mask number counts as missing, so both MASK_MISSING and values like 2 set the
     * flag.
     */
    public DataValue(double value, double missing)
    {
        value_ = value;
        missing_ = missing > 0;
    }
    
    public DataValue(double value, boolean missing)
    {
        value_ = value;
        missing_ = missing;
    }
    
    public void set_value(double value)
    {
        value_ = value;
    }
    
    public Double value()
    {
        return value_;
    }
    
    public void set_missing(boolean missing)
    {
        missing_ = missing;
    }
    
    public Double missing()
    {
        return missing_ ? MASK_MISSING : MASK_NUMERIC;
    }
}
