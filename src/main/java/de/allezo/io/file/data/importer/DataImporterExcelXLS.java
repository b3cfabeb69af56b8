package de.allezo.io.file.data.importer;

import de.allezo.util.MemDiag;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;
import org.apache.poi.hssf.eventusermodel.HSSFEventFactory;
import org.apache.poi.hssf.eventusermodel.HSSFListener;
import org.apache.poi.hssf.eventusermodel.HSSFRequest;
import org.apache.poi.hssf.record.BOFRecord;
import org.apache.poi.hssf.record.CellRecord;
import org.apache.poi.hssf.record.FormulaRecord;
import org.apache.poi.hssf.record.LabelSSTRecord;
import org.apache.poi.hssf.record.NumberRecord;
import org.apache.poi.hssf.record.Record;
import org.apache.poi.hssf.record.SSTRecord;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

/**
 * Reads the first worksheet of an XLS workbook through the POI event API, handing each cell record
 * on to the row building of ExcelDataImporter.
 */
public class DataImporterExcelXLS extends ExcelDataImporter implements HSSFListener {

    private final static Logger log = Logger.getLogger(DataImporterExcelXLS.class);

    private InputStream din;
    private FileInputStream fin;
    private HSSFRequest req;
    private HSSFEventFactory factory;
    private POIFSFileSystem poifs;

    private boolean useCurrentSheet = false;
    private boolean isFirstSheet = true;
    /**
     * Row index of the last cell record seen; -1 means no cell was read yet, so the first cell
     * always starts a row.
     */
    private int row = -1;
    /**
     * Shared string table, needed to resolve LabelSSTRecord cells by index.
     */
    private SSTRecord sstrec;


    @Override
    public void prepareImport(File file, boolean containsVarnames) throws Exception {
        log.debug("Before ImportData:");
        MemDiag.diagnose();
        fin   = new FileInputStream(file);
        poifs = new POIFSFileSystem(fin);
        // XLS data lives in the "Workbook" stream of the POIFS container; a file without this
        // stream fails here.
        din = poifs.createDocumentInputStream("Workbook");

        req = new HSSFRequest();
        // Every record is delivered to processRecord, which filters by sid, so cancel checks also
        // run on records that are not cells.
        req.addListenerForAllRecords(this);
        factory = new HSSFEventFactory();
    }

    /**
     * Calls the {@link ExcelDataImporter} {@link #interruptIfCancelled()}-method
     * and calls {@link #processBofRecord(BOFRecord)}, {@link #processSSTRecord(SSTRecord)}
     * or {@link #processCellRecord(CellRecord)} for a given {@link Record record}.
     *
     * @param record The Record to be processed.
     */
    @Override
    public void processRecord(Record record) {
        // Throws ImportCancelledException out of the event loop when a cancel was requested, which
        // aborts processEvents.
        super.interruptIfCancelled();

        switch (record.getSid()){
            // BOF records mark sheet starts and decide whether following cells are used.
            case BOFRecord.sid:
                processBofRecord((BOFRecord) record);
                break;
            case NumberRecord.sid:
            case FormulaRecord.sid:
            case LabelSSTRecord.sid:
                processCellRecord((CellRecord) record);
                break;
            case SSTRecord.sid:
                // No break needed as this is the last case; other record types are ignored.
                processSSTRecord((SSTRecord) record);
        }
    }


    /**
     * Determines if a worksheet's data will be parsed.
     * Only the first worksheet is used.
     *
     * @param bofRec {@link Record} containing information about the currently read sheet.
     */
    private void processBofRecord(BOFRecord bofRec) {
        // Check for BOF belonging to start of worksheet
        if (bofRec.getType() == BOFRecord.TYPE_WORKSHEET) {
            // Only the first worksheet BOF enables reading; every later sheet disables it until
            // the end.
            useCurrentSheet = isFirstSheet;
            isFirstSheet = false;
        }
    }

    /**
     * Saves the {@link SSTRecord} record.
     * This call should occur before any call for {@link LabelSSTRecord label}.
     *
     * @param sstRecord SST record containing String labels.
     */
    private void processSSTRecord(SSTRecord sstRecord) {
        // A label cell read before this runs would fail on a null table, so the SST record must
        // precede label records in the stream.
        this.sstrec = sstRecord;
    }

    /**
     * Parse {@link CellRecord} and store their data.
     *
     * @param cellRecord One of many record type {@link CellRecord} to be parsed.
     */
    private void processCellRecord(CellRecord cellRecord) {

        // Cells of any sheet but the first are skipped.
        if (!useCurrentSheet) return;

        // deduce the value from the SID code of the record
        Object value = determineValueOf(cellRecord);

        // check if the row is still the same.
        // if it is not we will bring the offset and width update to the
        // parent class.
        if (row != cellRecord.getRow()) {
            // Flushes the previous row before the first cell of a new row is stored; records of
            // one row must arrive in ascending column order.
            newRow();
            row = cellRecord.getRow();
        }

        // A column at or before one already stored in this row throws IllegalArgumentException in
        // RowEntry.put.
        readToRow(cellRecord.getColumn(), value);
    }

    private Object determineValueOf(CellRecord record) {
        Object value;
        switch (record.getSid()) {
            case NumberRecord.sid:
                value = ((NumberRecord) record).getValue();
                break;
            case LabelSSTRecord.sid:
                // The label's index points into the shared string table saved by processSSTRecord.
                value = sstrec.getString(((LabelSSTRecord) record).getSSTIndex());
                break;
            case FormulaRecord.sid:
                // For formula cells only the cached numeric result is taken.
                value = ((FormulaRecord) record).getValue();
                break;
            default:
                value = null;
                break;
        }
        return value;
    }


    /**
     * Read the rows and pass them to {@link ExcelDataImporter}.
     * Any errors or cancel will be handled from then on.
     *
     * @throws Exception All possible cause inherently mean, that the import has failed.
     *                   The parsing does check for a cancel request and throws a {@link ImportCancelledException}
     *                   in that case.
     */
    @Override
    protected void performImport() throws Exception {
        // Blocks until all records are processed or a listener throws.
        factory.processEvents(req, din);
    }


    /**
     * Closes all open streams and frees resources.
     *
     * @param cancelled if import was cancelled
     */
    @Override
    protected void closeImport(boolean cancelled) {

        // Each stream is closed in its own try so a failure on one does not skip the others;
        // fields still null after a failed prepare are skipped.
        try {
            if (fin != null) fin.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            if (din != null) din.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            if (poifs != null) poifs.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        log.debug("After ImportData:");
        MemDiag.diagnose();
    }
}
