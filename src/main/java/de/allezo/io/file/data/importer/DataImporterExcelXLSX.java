package de.allezo.io.file.data.importer;

import de.allezo.util.MemDiag;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackageAccess;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.xssf.eventusermodel.ReadOnlySharedStringsTable;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.apache.poi.xssf.eventusermodel.XSSFSheetXMLHandler;
import org.apache.poi.xssf.usermodel.XSSFComment;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * This class imports an Excel file in the XLSX format.
 * It uses the Apache POI event API to parse the first sheet with minimal use of main heap space.
 *
 *<p>
 *
 * This class inherits functionality from {@link ExcelDataImporter},
 * which it utilizes and becomes compatible to other {@link DataImporter}'s.
 *
 */
public class DataImporterExcelXLSX extends ExcelDataImporter implements XSSFSheetXMLHandler.SheetContentsHandler {

    private final static Logger log = Logger.getLogger(DataImporterExcelXLSX.class);

    private InputStream sheetInputStream;
    private OPCPackage opcpackage;
    private XMLReader sheetParser;

    @Override
    public void cell(String cellReference, String formattedValue, XSSFComment comment) {
        // A zero-based column is recomputed from the reference text, so skipped empty cells keep
        // their position.
        int column = columnNumberOf(cellReference);
        super.readToRow(column, formattedValue);
    }

    @Override
    public void startRow(int row) {
        // Every row start flushes the previous row; newRow keeps a row that received no cells, so
        // empty rows are not stored.
        super.newRow();
    }

    @Override
    public void endRow(int row) { }

    @Override
    public void headerFooter(String text, boolean isHeader, String tagName) { }



    /**
     * Takes a String cell id like "B3" and returns the 0-based column number.
     *
     * @param cell like the "B3"
     * @return column number starting from 0
     */
    private static int columnNumberOf(String cell) {
        // Treats the letters as a base 26 number with A=1: "B3" gives 2, "AA1" gives 1*26+1=27,
        // both returned minus one as 1 and 26.
        int columnNumber = 0;
        for(int i=0; i<cell.length(); i++)
            if(Character.isAlphabetic(cell.charAt(i)))
                columnNumber = columnNumber*26 +
                        Character.toLowerCase(cell.charAt(i)) - 97 + 1;

        return columnNumber-1;  // return 0 based column number
    }

    /**
     * Opens the workbook and initialises the parser for the first sheet
     * used by the {@link #importData(File, boolean)} method.
     *
     * @param file data-file to be imported.
     * @param containsVarnames also check for var-names.
     * @throws Exception All possible cause inherently mean, that an exception has occurred.
     */
    @Override
    protected void prepareImport(File file, boolean containsVarnames) throws Exception {
        log.debug("Before ImportData:");
        MemDiag.diagnose();
        // Opens the package read only so the source file is not modified.
        opcpackage = OPCPackage.open(file.getPath(), PackageAccess.READ);
        XSSFReader xssfReader = new XSSFReader( opcpackage );
        XSSFReader.SheetIterator iter = (XSSFReader.SheetIterator)xssfReader.getSheetsData();
        // A workbook without sheets fails before any parsing.
        if(!iter.hasNext()) {
            throw new IllegalStateException("The workbook didn't contain any sheets");
        }
        // Only the first sheet stream is read; the iterator is not advanced further.
        sheetInputStream = iter.next();

        DataFormatter formatter = new DataFormatter();
        // Requests the Xerces SAX parser by class name, so it must be on the classpath.
        sheetParser = XMLReaderFactory.createXMLReader("org.apache.xerces.parsers.SAXParser");
        // reject DOCTYPE declarations so no external entities are resolved
        sheetParser.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        ContentHandler handler = new XSSFSheetXMLHandler(
                xssfReader.getStylesTable(), new ReadOnlySharedStringsTable(opcpackage),
                this, formatter, false);
        sheetParser.setContentHandler(handler);
    }

    /**
     * Parses the first sheet in the excel file.
     * The {@link XSSFSheetXMLHandler} will handle all processing on its own.
     * Its callbacks are passed on to {@link #newRow()} and {@link #readToRow(int, Object)}
     * in {@link ExcelDataImporter}.
     *
     * @throws Exception All possible cause inherently mean, that an exception has occurred.
     */
    @Override
    protected void performImport() throws Exception {
        // Blocks until the sheet XML is parsed; callbacks to cell and startRow happen on this
        // thread.
        sheetParser.parse(new InputSource(sheetInputStream));
    }

    /**
     * Closes all open streams and frees resources.
     *
     * @param cancelled if import was cancelled
     */
    @Override
    protected void closeImport(boolean cancelled) {

        try {
            // The sheet stream is closed before the package that owns it.
            if (sheetInputStream != null) sheetInputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            if (opcpackage != null) opcpackage.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        log.debug("After ImportData:");
        MemDiag.diagnose();
    }

}
