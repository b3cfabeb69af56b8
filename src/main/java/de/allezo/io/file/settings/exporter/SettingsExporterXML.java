package de.allezo.io.file.settings.exporter;

import de.allezo.core.Session;
import de.allezo.core.SessionSettings;
import de.allezo.io.file.results.exporter.ReportElement;
import de.allezo.io.file.settings.SettingsSection;
import de.allezo.io.file.settings.SettingsValue;
import de.allezo.model.calculator.CalculationProfile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/**
 * Writes the session settings in the layout SettingsImporterXML reads: the version, then one
 * element per section holding one element per value.
 */
public class SettingsExporterXML {

	private static final Logger log = Logger.getLogger(SettingsExporterXML.class);

	/**
	 * A null value is left out, so reading the file back gives its default; a write error is
	 * logged.
	 */
	@SuppressWarnings("unchecked")
	public static void exportSettings(SessionSettings settings, String path) {
		// The file holds settings, then version, then one element per section with one element per
		// value inside it.
		Element root = new Element("settings");
		root.addContent(new Element("version").setText(Session.PROGRAM_VERSION.toString()));
		for (SettingsSection ss : SettingsSection.values()) {
			// Element names are the enum constants' names, so renaming a SettingsSection or
			// SettingsValue constant changes what is written.
			Element section = new Element(ss.name());
			for (SettingsValue sv : ss.getValues()) {
				Object value = settings.getSetting(sv);
				if (value == null)
					continue;
				Element valueElement = new Element(sv.name());
				switch (sv.getType()) {
				case Profiles:
					// Every report element is written as true or false, because the importer
					// switches on each one the file leaves out.
					for (CalculationProfile profile : (ArrayList<CalculationProfile>) value) {
						// Each profile becomes a profile element with its name as attribute and
						// one true or false child per ReportElement.
						Element profileElement = new Element("profile").setAttribute("name", profile.getName());
						for (ReportElement re : ReportElement.values())
							profileElement.addContent(new Element(re.name()).setText(String.valueOf(profile.isDesired(re))));
						valueElement.addContent(profileElement);
					}
					break;
				default:
					// Other types are written with String.valueOf, e.g. an integer 3 as "3".
					valueElement.setText(String.valueOf(value));
					break;
				}
				section.addContent(valueElement);
			}
			root.addContent(section);
		}
		File file = new File(path);
		// The result of mkdirs is not checked. A folder that could not be made shows up as the
		// IOException below, which is only logged.
		if (file.getParentFile() != null)
			file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			new XMLOutputter(Format.getPrettyFormat().setEncoding("UTF-8")).output(new Document(root), out);
		} catch (IOException e) {
			log.error("Could not save the settings to " + path, e);
		}
	}
}
