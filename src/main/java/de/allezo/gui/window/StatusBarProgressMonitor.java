/*
 * Reports calculation progress and outcome as text through a StatusBarMessageHandler. setCategory
 * picks the label and range, and each call to setProgress, setNote or setCategory redraws a
 * ten-character bar. showAlgorithmResults either shows the completion notice or warns about
 * inadmissible results and Heywood cases. isCancelled is always false.
 */
package de.allezo.gui.window;

import de.allezo.gui.util.ProgressMonitor;
import de.allezo.model.calculator.Result;
import de.allezo.model.graph.GraphIndicator;

import java.util.ArrayList;

/**
 * Implements a ProgressMonitor for the {@link StatusBar}.
 */
public class StatusBarProgressMonitor implements ProgressMonitor {
    public final StatusBarMessageHandler statusBarMessageHandler;

    private int max, min;
    private int progress;
    private int category;
    private String note = "";

    private final String[] categoryStrings;
    private String categoryString = "";

    public StatusBarProgressMonitor(StatusBarMessageHandler statusBarMessageHandler, String[] categoryStrings) {
        this.statusBarMessageHandler = statusBarMessageHandler;
        this.categoryStrings = categoryStrings;
    }

    public void showAlgorithmResults(Result r, ArrayList<GraphIndicator> usedIndicators) {
        // A missing result leaves the status bar unchanged.
        if (r == null) {
            return;
        }
        boolean isAdmissible = r.isAdmissible();
        // For example, an admissible result with Heywood cases in X1 and X2 shows Caution: Heywood
        // cases in: X1 X2.
        ArrayList<GraphIndicator> indicators = r.getHeywoodIndicators(usedIndicators);

        if (isAdmissible && indicators.size() == 0) {
            // Remove any messages.
            this.dispose();
            return;
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append("Caution: ");

            if (indicators.size() > 0) {
                if (!isAdmissible) {
                    sb.append("Results are invalid. ");
                }
                sb.append("Heywood cases in: ");
                for (GraphIndicator i : indicators) {
                    sb.append(i.getName() + " ");
                }
            } else if (!isAdmissible) {
                sb.append("The algorithm returned invalid results.");
            }

            statusBarMessageHandler.showMessage(sb.toString(), 2000);
        }
    }

    public void setProgress(int progress) {
        this.progress = progress;
        update();
    }

    public void setNote(String note) {
        this.note = note;
        update();
    }

    public boolean isCancelled() {
        return false;
    }

    public int getProgress() {
        return progress;
    }

    public int getMinimum() {
        return min;
    }

    public int getMaximum() {
        return max;
    }

    /**
     * showAlgorithmResults also calls this to show the completion notice when there is nothing to
     * warn about.
     */
    public void dispose() {
        statusBarMessageHandler.showMessage("Calculation completed.", 800);
    }

    @Override
    public void setCategory(int categoryIndex, int min, int max) {
        this.min = min;
        this.max = max;
        // categoryIndex must be a valid index into categoryStrings, or an
        // ArrayIndexOutOfBoundsException is thrown.
        this.categoryString = categoryStrings[categoryIndex];
        update();
    }

    private void update() {
        int size = 10;
        // For example, progress 37 with max 100 gives 3.7 and a cut of 3, so the bar shows three #
        // followed by seven spaces. With max 0 the division gives infinity or NaN, which the clamp
        // below turns into 10 or 0.
        int cut = (int) (((double) progress) / max * size);
        // Keep the bar within its bounds
        cut = Math.max(0, Math.min(size, cut));
        String negative = "          ";
        String positive = "##########";
        String s = categoryString + "[" + positive.substring(0, cut)
                + negative.substring(cut, size) + "]\t" + note;

        statusBarMessageHandler.showMessage(s);
    }
}
