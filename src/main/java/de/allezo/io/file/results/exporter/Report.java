/*
 * Assembles the export report from a model and its calculation results. The constructor walks
 * every chapter and element once, keeps those the calculation profile desires, and stores one
 * Table per kept element under its chapter. That table is either generated by the element's
 * factory or a placeholder carrying a message that explains why the output cannot be produced.
 * Callers then read the chapters in order through getChapters and their tables through getTables,
 * and can build two status sentences from the results.
 */
package de.allezo.io.file.results.exporter;

import de.allezo.io.file.results.exporter.reportTableFactory.ReportTableFactory;
import de.allezo.model.CalculationData;
import de.allezo.model.Model;
import de.allezo.model.calculator.CalculationElement;
import de.allezo.model.calculator.CalculationProfile;
import de.allezo.model.calculator.Result;
import de.allezo.model.graph.GraphIndicator;

import java.util.ArrayList;
import java.util.HashMap;

public class Report {

	private final Result results;
	private final CalculationProfile profile;
	private final ArrayList<Chapter> chapters;
	private final HashMap<Chapter, ArrayList<Table>> tables;

	public Report(Model model, Result results) {
		this.results = results;
		profile = results.getCalculationProfile();
		chapters = new ArrayList<>();
		tables = new HashMap<>();

		// compressed data restricted to the used indicators
		ArrayList<GraphIndicator> usedIndicators = model.getGraphInterface().getGraph().getUsedIndicators(model.getProject().getData());
		// The data is computed once and handed to every factory, so all tables share the same
		// reduced indicator data.
		CalculationData data = model.getProject().getData().getCalculationData().compress(usedIndicators);

		for (Chapter c : Chapter.values()) {
			// filter chapters based on results
			if (profile.isDesired(c)) {
				// The Bootstrap chapter is skipped when the results contain no bootstrap run, even
				// if the profile desires it.
				if (c != Chapter.Bootstrap || results.getIncludesBootstrap()) {
					appendChapter(c);
					for (ReportElement e : c.elements) {

						// filter elements based on results
						if (profile.isDesired(e)) {

							ReportTableFactory rtf = e.factory;
							ArrayList<CalculationElement> missingElement = e.getUnmetPreconditionDependencies(profile);
							Table t;

							// validate if element can be used for current graph
							if (!rtf.preconditionFulfilled(model.getGraph())) {
								// The graph precondition is checked first, so its message takes
								// priority over a missing-results message for the same element.
								t = new Table(e.name, false, 0, 0, null, e.comment, e.unmetPreconditionMessage);
							}

							// maybe the element cannot be exported since the required results were not calculated
							else if (missingElement != null) {
								// For example, missing [A, B] gives "...following results are
								// missing: A, B." and a single missing A gives "...following
								// result is missing: A."
								String message = "This output cannot be provided since the following " + (missingElement.size() > 1 ? "results are missing: " : "result is missing: ");
								for (int i = 0; i < missingElement.size() - 1; i++) {
									message += missingElement.get(i).toString() + ", ";
								}
								message += missingElement.get(missingElement.size() - 1).toString() + ".";
								t = new Table(e.name, false, 0, 0, null, e.comment, message);
							}

							else {
								t = rtf.generateTable(e, results, model, profile, data);
							}

							// adding table
							t.setExcelTitle(e.excelTitle);
							// Placeholder tables are appended too, so every desired element keeps
							// a slot in its chapter, in element order.
							appendTable(c, t);
						}
					}
				}
			}
		}
	}

	public String createStatusString() {
		StringBuilder s = new StringBuilder();
		s.append("The iterative algorithm");
		if (results.getDidConverge()) {
			s.append(" converged ");
		}
		else {
			s.append(" did not converge ");
		}
		// For example, this yields "The iterative algorithm converged after 5 iteration(s)."
		s.append("after " + results.getNumIterations() + " iteration(s).");
		return s.toString();
	}

	public String createBootstrapStatusString() {
		StringBuilder s = new StringBuilder();
		// The used-sample count comes before the attempt count, as in "500 bootstrap samples have
		// been evaluated (520 attempts)."
		s.append(results.getNumUsedBsSamples());
		s.append(" bootstrap samples have been evaluated (");
		s.append(results.getNumBsAttempts());
		s.append(" attempts).");

		return s.toString();
	}

	public ArrayList<Chapter> getChapters() {
		return chapters;
	}

	private void appendChapter(Chapter chapter) {
		chapters.add(chapter);
		// Each chapter gets its empty list here, before appendTable adds anything to it.
		tables.put(chapter, new ArrayList<Table>());
	}

	public ArrayList<Table> getTables(Chapter chapter) {
		// Returns null for a chapter that was filtered out and never appended.
		return tables.get(chapter);
	}

	private void appendTable(Chapter chapter, Table table) {
		// This relies on appendChapter having already run for this chapter; otherwise get returns
		// null.
		tables.get(chapter).add(table);
	}

	public CalculationProfile getCalculationProfile() {
		return profile;
	}
}
