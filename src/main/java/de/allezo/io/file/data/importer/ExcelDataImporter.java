package de.allezo.io.file.data.importer;

import de.allezo.model.Data;
import de.allezo.model.graph.GraphIndicator;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.swing.JOptionPane;

import org.apache.poi.hssf.OldExcelFormatException;

/**
 * This class defines a generic importer for Excel data and
 * is used by other implementation of general {@link DataImporter}
 * such as {@link DataImporterExcelXLS}.
 *
 * The format specific parts of the import are abstract and have to be implemented by subclasses,
 * which pass the read cells on via {@link #newRow()} and {@link #readToRow(int, Object)}.
 * All values are stored as {@link String}.
 */
public abstract class ExcelDataImporter extends DataImporter {

    /**
     * Global stored data for this importer.
     */
    private Data data;

    /**
     * Interrupt-flag for parsing. @see {@link #interruptIfCancelled()}
     */
    private volatile boolean isCancelled = false;

    /**
     * Stores all Data to be processed.
     */
    private final LinkedList<DataRowEntry> rows = new LinkedList<>();

    /**
     * Stores the first row parsed from the imported data-file, if it contains variable names.
     * It is handled internally.
     */
    private RowEntry<String> header;

    /**
     * Stores the smallest offset from the beginning of each row.
     * Rows with larger offsets are padded with empty values.
     */
    private int globalOffset = Integer.MAX_VALUE;
    /**
     * Stores the total length of each row.
     * It has to be changed after the row width is known.
     */
    private int globalWidth = 0;

    /**
     * Stores only the current row.
     */
    private RowEntry<?> current = null;

    /**
     * Stores if the current row is a header.
     */
    private boolean readingHeader= false;

    /**
     * Stores the column index from the previous call of {@link #readToRow(int, Object)}.
     * <p>
     * It is {@code -1} as long as nothing was read into the current row.
     */
    private int previousColumn = -1;

    /**
     * Stores if an import is running.
     */
    private boolean isImporting;


    //--- Constants ---//

    /**
     * Value entered for missing data fields.
     */
    protected static final String DATA_MISSING = "";

    /**
     * Value to handle the case, where the first row of the matrix is invalid and other
     * than that is fine.
     */
    protected static final String DATA_TYPE_ERROR = "";

    /** Same as {@link #DATA_TYPE_ERROR} but for the mask. */
    protected static final String MASK_TYPE_ERROR = "";

    /**
     * Public index constants; nothing in the program reads them.
     */
    public static final int DATA_INDEX = 0;
    public static final int MASK_INDEX = 1;


    //--- private methods ---//

    /**
     * Performs all possible last actions so all data is available in {@link #rows} and all variables are
     * correctly computed.
     * <p>
     * This includes the following tasks:
     * 1) Flush {@link #current} if missed on the last row.
     */
    private void ensureAllDataIsFlushed() {

        // flush the current row if anything was read into it
        if (previousColumn > -1) newRow();

    }


    //--- protected methods ---//

    /**
     * Simple and easy function returning a list of variable-names.
     * Variable-names have to be equal in size to the data-matrix and are arbitrary.
     * Typically generated names are equal to variable n numbered as {@code "x<n>"}.
     * @return {@link #header} entries as variable names.
     */
    public final ArrayList<GraphIndicator> processHeader() {

        // make sure all data was imported
        ensureAllDataIsFlushed();

        // create indicators with correct names
        ArrayList<GraphIndicator> indicators =
                new ArrayList<>(globalWidth);

        // Counter shared by all generated names, so gaps are numbered consecutively across
        // leading, missing and trailing columns.
        int unknown = 0; // to enumerate weird increasing names
        // Without a header all globalWidth columns get generated names "x1" onward.
        if (header == null) {

            // make all variables unknown
            for (int i = globalOffset; i < globalOffset + globalWidth; i++)
                indicators.add(new GraphIndicator("x" + ++unknown));

        } else {

            // identify any leading unknown variables
            for (int i = globalOffset; i < header.offset; i++)
                indicators.add(new GraphIndicator("x" + ++unknown));

            // get all variables
            for (String name : header.row)
                indicators.add(new GraphIndicator(name == null ? "x" + ++unknown : name));

            // identify any trailing unknown variables
            for (int i = header.offset + header.getWidth(); i < globalOffset + globalWidth; i++)
                indicators.add(new GraphIndicator("x" + ++unknown));

        }
        // Holds exactly globalWidth entries only when the header row itself lies within the data
        // range, since updateOffsetAndWidth also counted the header.
        return indicators;

    }

    /**
     * Writes all entries of {@link #rows} into {@link #data}.
     */
    public final void processRows() {

        // now add the rows
        int row = 0;
        // Row order of the list is the order in the file; data must already be sized to
        // rows.size() by globalWidth.
        for (DataRowEntry entry : rows) {
            // Each entry is padded to globalWidth so all stored rows have equal length.
            data.setRow(row++, entry.dataValues());
        }

    }

    /**
     * Adds a value to a specified column. <br>
     * Be careful, columns may not be read twice, so this would cause undefined behaviour.
     * @param column index
     * @param value to be stored
     */
    public final void readToRow(int column, Object value) {
        // Lazily starts the first row for formats that send cells without a preceding row start.
        if (current == null) newRow(); // for first row initialisation
        if (readingHeader) readToHeader(column, value);
        else readToDataEntry(column, value);
        // Marks the row as non-empty so newRow will store it.
        previousColumn = column;
    }

    /**
     * Reads a value into the header only as a string.
     * @param column index
     * @param value to be stored
     */
    private final void readToHeader(int column, Object value) {
        // Header values are stored as text; a null value would throw here.
        ((RowEntry<String>) current).put(column, value.toString());
    }

    /**
     * Reads a value into the data entry, normalised as double if it is numeric.
     * @param column index
     * @param value to be stored
     */
    private final void readToDataEntry(int column, Object value) {
        // Numeric text is normalised through double, so "3" becomes "3.0"; non-numeric text and
        // non-String objects fall back to String.valueOf, which turns null into "null".
        String converted = null; // no null check required
        // try parsing the data properly
        // if it fails we will simply hand over the object as String
        try { converted = String.valueOf(Double.parseDouble((String)value)); }
        catch (Exception e) { converted = String.valueOf(value); }
        ((DataRowEntry) current).put(column, converted);
    }

    /**
     * Forces the import to flush the current row and add
     * it to the {@link #rows} or use it as {@link #header}. For programmers: Call this method only between rows.
     */
    public final void newRow() {

        // add the read-row only if the read-data is valid
        if (current != null) {

            // A row that got no cells is kept as current instead of being stored, so blank rows
            // vanish from the result.
            if (previousColumn != -1) {

                // check if we have a header row
                if (readingHeader) {

                    // Only the first non-empty row becomes the header; the flag is cleared so
                    // later rows are data.
                    header = (RowEntry<String>) current;
                    readingHeader = false;

                } else {

                    // add current list as data row
                    rows.add((DataRowEntry) current);

                }

                // manage data range information
                updateOffsetAndWidth(current.offset, current.getWidth());

                // Cleared so the next row object is created below.
                current = null;

            } else {

                // nothing was read into the current row yet, keep it
                return;

            }

        }

        // Reached for a null current or after storing; a new empty row is started.
        previousColumn = -1;
        current = readingHeader ?
                new RowEntry<String>() : // header in strings
                new DataRowEntry();   // data values
    }

    /**
     * Stores the start-point and width of each {@link RowEntry} imported row.
     * It has to be called after each row.
     *
     * @param rowoffset index of first entry of the current row
     * @param rowwidth width of the current row
     */
    private void updateOffsetAndWidth(int rowoffset, int rowwidth) {
        // Example: offset 2 width 3, then a row at offset 0 width 2: the width grows by 2 to 5,
        // offset 0, and max(5, 2) keeps 5, covering columns 0 to 4.
        int newOffset = Math.min(globalOffset, rowoffset);
        // keep the already covered columns when the offset moves to the left
        if (globalWidth > 0) globalWidth += globalOffset - newOffset;
        globalOffset = newOffset;
        // The range must cover this row's right end, measured from the new global offset.
        globalWidth = Math.max(globalWidth, rowoffset + rowwidth - globalOffset);
    }



    //* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
    //                        Local Classes
    //* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *

    /**
     * Entry for arrays in tables.
     * This class represents the observations row wise. Meaning an element
     * represents a single tuple of variables.
     *
     */
    private class RowEntry<Type> {

        // store the offset
        protected int offset = Integer.MIN_VALUE;
        // quick traversable data structure
        protected final LinkedList<Type> row = new LinkedList<>();

        /**
         * Adds a generic value to the end of the entries. <br>
         *
         * @param column index or x-value of the current row.
         * @param value to be entered
         */
        protected void put(int column, Type value) {

            // Columns must rise strictly within a row; repeating or going back throws.
            if (column < offset + getWidth())
                throw new IllegalArgumentException("Values can only be added to the end");

            // change offset if this is the first time
            if (offset == Integer.MIN_VALUE) offset = column;

            // skipped columns are padded with null
            while (column >= offset + row.size()) row.addLast(null);

            // Index relative to the offset; gaps were filled with null above.
            row.set(column - offset, value);
        }

        /**
         * Size of the held row.
         * In basic form it is the size of {@link #row}.
         *
         * @return size of this entry, equal to total size of the data-row.
         */
        public int getWidth() {
            return row.size();
        }

        @Override
        public String toString() {

            StringBuilder sb = new StringBuilder();
            // Debug text only; no separator is written between offset and values.
            sb.append("{").append("offset: ").append(offset);
            sb.append("values: ");
            for (Type value : row)
                sb.append(value).append(",");

            sb.append("}");

            return sb.toString();
        }

    }

    /**
     * Entry for arrays in tables representing the data-matrix.
     * <p>
     * These entries are stored in {@link #rows}.
     *
     */
    private class DataRowEntry extends RowEntry<String> {


        /**
         * Converts the values of the linked list into an array of width {@link #globalWidth}.
         * The start and end of the array are padded with {@link #DATA_MISSING}
         * according to {@link #globalOffset}.
         *
         * @return the padded values of this row
         */
        public String[] dataValues() {

            // now get the data.
            String[] data = new String[globalWidth];

            // fill the array
            int i = 0;

            // fill up the missing values on the left of the row
            while (i < offset - globalOffset) data[i++] =
                    DATA_MISSING;

            // Null gaps inside the row become DATA_MISSING.
            for (String value : row) data[i++] = value == null ? DATA_MISSING : value;

            // the rest of the data may also be missing
            while (i < globalWidth) data[i++] = DATA_MISSING;


            return data;
        }

    }


    //--- abstract functions ---//

    @Override
    public final Data getData() {
        return data;
    }

    /**
     * This is the actual pre-stage of the import.
     * It is required to prepare the import and is called before
     * {@link #performImport()}. Every exception will lead to fail of the whole import.
     *
     * @throws Exception All possible cause inherently mean, that an exception has occurred.
     *                   The parsing does NOT check for a cancel and will throw those caused by
     *                   invalid or occurred errors in the input file.
     */
    protected abstract void prepareImport(File file, boolean containsVarnames) throws Exception;

    /**
     * This is actual part of the import.
     * It reads all cells and passes them on via {@link #newRow()} and {@link #readToRow(int, Object)}. <br>
     * This call is {@code blocking}.
     *
     * @throws Exception All possible cause inherently mean, that an exception has occurred.
     */
    protected abstract void performImport() throws Exception;

    /**
     * This method closes all open streams and readers.
     * It is invoked automatically at the end of {@link #importData(File, boolean)}
     * and is important in order to free resources.
     *
     * @param cancelled if import was cancelled
     */
    protected abstract void closeImport(boolean cancelled);


    //--- methods ---//

    /**
     * Imports the given data-file. <br>
     * Errors are reported to the user and no exceptions will be thrown.
     *
     *  @param file data-file to be imported.
     *  @param containsVarnames also check for var-names.
     */
    @Override
    public final void importData(File file, boolean containsVarnames) {

        // Flags are reset on every call; rows, header and the global range are not, so a reused
        // instance keeps earlier rows.
        isImporting = true;
        isCancelled = false;
        // With var-names the first non-empty row becomes the header instead of data.
        readingHeader = containsVarnames;

        try {
            // -- First phase -- //
            progressDialog.setCategory(0);
            // Progress categories 0 to 3 follow prepare, parse, build and done.
            prepareImport(file, containsVarnames);

            progressDialog.setCategory(1);
            performImport();

            progressDialog.setCategory(2);
            // make sure all data was imported
            ensureAllDataIsFlushed();
            // Data is created only after all rows are stored, when the row count and width are
            // final.
            data = new Data(file.getPath(), rows.size(), globalWidth);
            data.setIndicators(processHeader());
            processRows();

            progressDialog.setCategory(3);
        } catch (OldExcelFormatException e) {

            // Each failure closes both dialogs and shows a message, so no exception leaves this
            // method.
            progressDialog.dispose();
            JOptionPane.showConfirmDialog(dialog ,
                    "The file you try to open has an too old format. " +
                            "Please convert it to a version newer than 97.",
                    "Format not supported", JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE);
            dialog.dispose();

        } catch (ImportCancelledException e) {

            progressDialog.dispose();
            JOptionPane.showConfirmDialog(dialog,
                    "The data import was cancelled.",
                    "Import canceled", JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE);
            dialog.dispose();

        } catch (Exception e) {

            e.printStackTrace();
            progressDialog.dispose();
            JOptionPane.showConfirmDialog(dialog, "The data import failed.",
                    "Import failed", JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE);
            dialog.dispose();

        }

        // Runs after every outcome, including failures, since all exceptions are caught above.
        closeImport(isCancelled);
        isImporting = false;
    }

    /**
     * If there is an import in progress, it will be canceled.
     * If none is being imported no actions will be performed.
     */
    @Override
    public final void cancel() {
        // Only sets a flag; the import stops at the next interruptIfCancelled call from the parser
        // thread.
        isCancelled = true;
    }



    /**
     * Can be called while importing
     * and will throw an ImportCancelledException if the import has been canceled.
     *<p>
     * Its only goal is to simplify stopping the parsing on a cancel.
     */
    protected final void interruptIfCancelled() {
        // Outside a running import a pending cancel has no effect.
        if (isImporting && isCancelled)
            throw new ImportCancelledException();
    }

    /**
     * This exception is thrown by {@link #interruptIfCancelled()}
     * if the import has been canceled.
     */
    private static class ImportCancelledException extends RuntimeException { }

    /**
     * Simple Exception wrapping another exception.
     */
    private static class UnhandledImportException extends RuntimeException {
        private UnhandledImportException(Exception cause) { super(cause); }
    }

}
