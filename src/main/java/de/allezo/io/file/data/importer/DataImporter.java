package de.allezo.io.file.data.importer;

import de.allezo.gui.dialogs.ProgressDialog;
import de.allezo.gui.dialogs.data.DataDialog;
import de.allezo.io.file.Importer;
import de.allezo.model.Data;
import de.allezo.model.graph.GraphIndicator;

import java.io.File;
import java.util.ArrayList;

/**
 * This class describes a Data importer, that imports data
 * from an input file.
 */
public abstract class DataImporter implements Importer {

    //--- protected variables ---//
    protected DataDialog dialog;
    protected ProgressDialog progressDialog;


    //--- abstract functions ---//

    /**
     * {@link #importData(File, boolean)} increases the progress using {@link ProgressDialog}.
     * This function returns the imported data.
     *
     * @return The imported data.
     */
    public abstract Data getData();

    /**
     * Imports the data from a given data-file.
     * This method performs no checks, so if you for example select a non-binary file it will fail!
     * It is the responsibility of {@link DataDialog} to check for invalid input information.
     *
     * @param file data-file to be imported.
     * @param containsVarnames also check for var-names.
     */
    public abstract void importData(File file, boolean containsVarnames);

    /**
     * If there is an import in progress, it will be canceled.
     * If none is being imported no actions will be performed.
     */
    public abstract void cancel();



    //--- methods ---//

    public void setDialog(DataDialog dialog) { this.dialog = dialog; }

    public void setProgressDialog(ProgressDialog p) { progressDialog = p; }


    /**
     * Overwrites every element of the given array in place with "x1", "x2", ... and returns the
     * same array, so a length 3 array becomes {"x1","x2","x3"}.
     */
    public static String[] defaultValues(String[] v) {

        for (int i = 0; i < v.length; i++) v[i] = "x" + (i+1);
        return v;

    }

    /**
     * Builds n indicators named "x1" to "xn"; n of zero or less gives an empty list.
     */
    public static ArrayList<GraphIndicator> getDefaultIndicators(int n) {

        ArrayList<GraphIndicator> indicators = new ArrayList<>();
        for (int i = 0; i < n; i++) indicators.add(new GraphIndicator("x" + (i+1)));
        return indicators;

    }

    /**
     * Prints the names on one line separated by spaces, without a trailing newline.
     */
    public static void printVariables(String[] v) {
        for (String s : v) System.out.print(s + " ");
    }

    /**
     * Prints the matrix row by row, each value followed by a space and each row ended by a
     * newline.
     */
    public static void printMatrix(double[][] m) {
        for (double[] d : m) { for (double e : d) System.out.print(e + " "); System.out.print("\n"); }
    }

    public static void printMask(boolean[][] m) {
        for (boolean[] d : m) { for (boolean e : d) System.out.print(e + " "); System.out.print("\n"); }
    }

}
