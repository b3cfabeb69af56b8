/*
 * Holds a model and a single report element. On export, it wraps that element in a one-entry list,
 * builds a calculation profile labelled with the element's display name, then reads the model's
 * bootstrap results.
 */
package de.allezo.io.file.results.exporter;

import de.allezo.model.Model;
import de.allezo.model.calculator.CalculationProfile;

import java.util.ArrayList;

public class ReportExporterBootstrap {

	private final Model model_;
	private final ReportElement reportElement_;
	
	public ReportExporterBootstrap(Model model, ReportElement reportElement) {
		this.model_ = model;
		this.reportElement_ = reportElement;
	}
	
	public void export() {
		ArrayList<ReportElement> reportElements = new ArrayList<ReportElement>();
		reportElements.add(reportElement_);
		CalculationProfile calculationProfile = new CalculationProfile(reportElements, "Bootstrap export "+reportElement_.toString());
		
		model_.getCalcResults().getBootstrapResults();

	}
	
}
