package de.allezo.io.file.results.exporter;

import de.allezo.io.file.Exporter;
import de.allezo.model.Model;
import de.allezo.model.calculator.Result;

import java.io.FileNotFoundException;
import java.io.IOException;

import javax.xml.stream.XMLStreamException;

/**
 * Each implementation writes one result format to a file path.
 */
public interface ResultsExporter extends Exporter {

	/**
	 * Exports the calculation results to the given path
	 * @param model
	 * @param path
	 * @param calculationResult
	 * @throws IOException
	 * @throws XMLStreamException
	 */
	public void exportResults(Model model, String path, Result calculationResult) throws FileNotFoundException, IOException, XMLStreamException;
	
}
