package de.allezo.io.file.results.exporter.reportTableFactory.bootstrap;

import de.allezo.core.Session;
import de.allezo.io.file.results.exporter.ReportElement;
import de.allezo.model.DefinedParameter;
import de.allezo.model.Model;
import de.allezo.model.calculator.Result;

/**
 * Exports a table containing the inferential analysis after a bootstrap of all
 * defined parameters.
 */
public class BootstrapDefinedParameterFactory extends BootstrapInferenceFactory {

    /**
     * Row names come from the defined parameters of the session's current model, not from the
     * model argument, so both must be the same model for the rows to line up with the result
     * matrix.
     */
    @Override
    public void setRowNames(ReportElement e, Model model, Result result) {
        for (DefinedParameter dp : Session.getSession().getWindow().getCurrentModel().getDefinedParameters()) {
            rows.add(dp.toString());
        }
    }

}
