/*
 * Reads a session settings XML file into a SessionSettings object. importSettings fills an array
 * indexed by SettingsValue ordinal with every default, then overwrites entries found in the file.
 * It looks for a root child named after each SettingsSection and, inside it, a child named after
 * each SettingsValue, converting the text by the value's SettingsType. The file's version element
 * decides which of the two private parsers handles Profiles values, and both return
 * CalculationProfile lists built from ReportElement selections.
 */
package de.allezo.io.file.settings.importer;

import de.allezo.core.SessionSettings;
import de.allezo.core.Version;
import de.allezo.io.file.results.exporter.ReportElement;
import de.allezo.io.file.settings.SettingsSection;
import de.allezo.io.file.settings.SettingsValue;
import de.allezo.model.calculator.CalculationElement;
import de.allezo.model.calculator.CalculationProfile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

public class SettingsImporterXML {

    private static final Logger log = Logger.getLogger(SettingsImporterXML.class);

    public static SessionSettings importSettings(String path) throws FileNotFoundException, JDOMException, IOException {
        SAXBuilder saxBuilder = new SAXBuilder();
        // Do not resolve external entities or DTDs
        saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        saxBuilder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        File file = new File(path);
        // Sized and indexed by ordinal, so each slot matches one SettingsValue; because defaults
        // go in first, any section or value absent from the file keeps its default.
        Object[] settings = new Object[SettingsValue.numValues()];
        // Initialize default values
        for (SettingsValue sv : SettingsValue.values())
            settings[sv.ordinal()] = sv.getDefaultValue();

        // Use JDOM to extract setting root node
        Document document = saxBuilder.build(file);
        Element settingsElement = document.getRootElement();

        // Get settings file format version
        Element versionElement = settingsElement.getChild("version");
        // A file with no version element is treated as format 1.0.1, which selects the
        // calculation-element profile layout below.
        Version version;
        if (versionElement == null)
            version = new Version(1, 0, 1);
        else
            version = new Version(versionElement.getText());
        log.debug("Found version: " + version.toString());

        // Loop through all value types
        SETTINGSSECTIONS: for (SettingsSection ss : SettingsSection.values()) {
            SettingsValue[] sectionValues = ss.getValues();
            // Element names come straight from the enum constant names, so renaming a
            // SettingsSection or SettingsValue constant changes which XML elements are read.
            Element sectionElement = settingsElement.getChild(ss.name());
            // Don't complain if the section could not be found - input is assumed
            // well-formed
            if (sectionElement == null)
                continue SETTINGSSECTIONS;

            // Loop through values of this section field
            for (SettingsValue settingsValue : sectionValues) {
                Element valueElement = sectionElement.getChild(settingsValue.name());
                // Don't complain if the value could not be found
                if (valueElement == null)
                    continue;

                try {
                    switch (settingsValue.getType()) {
                    case String:
                        settings[settingsValue.ordinal()] = valueElement.getText();
                        break;
                    case Boolean:
                        // Boolean.valueOf does not throw: any text other than "true", in any
                        // letter case, yields false.
                        settings[settingsValue.ordinal()] = Boolean.valueOf(valueElement.getText());
                        break;
                    case Integer:
                        // Non-numeric text throws NumberFormatException, a subclass of
                        // IllegalArgumentException, so it lands in the catch below and the default
                        // stays in place.
                        settings[settingsValue.ordinal()] = Integer.valueOf(valueElement.getText());
                        break;
                    case Profiles:
                        log.debug("case: Profiles");
                        // Only files newer than 1.0.1 store report elements directly; 1.0.1 and
                        // files without a version use the calculation-element layout.
                        if (version.isNewerThan(new Version(1, 0, 1)))
                            settings[settingsValue.ordinal()] = parseReportElements(valueElement);
                        else
                            settings[settingsValue.ordinal()] = parseCalculationElements(valueElement);
                        break;
                    default:
                        break;
                    }

                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }
        return new SessionSettings(settings);
    }

    /**
     * Reads the layout where each profile child is a CalculationElement name with boolean text,
     * then selects a ReportElement when at least one of its calculation elements is true;
     * contains() keeps it from being added twice.
     */
    private static ArrayList<CalculationProfile> parseCalculationElements(Element e) {
        ArrayList<CalculationProfile> profiles = new ArrayList<>();

        for (Element p : e.getChildren("profile")) {
            String name = p.getAttributeValue("name");
            boolean[] desired = new boolean[CalculationElement.values().length];
            for (Element el : p.getChildren()) {
                String c = el.getName();
                try {
                    // CalculationElement.valueOf throws for an unknown name; the catch logs it and
                    // moves to the next child, leaving that slot false.
                    desired[CalculationElement.valueOf(c).ordinal()] = Boolean.parseBoolean(el.getText());
                } catch (Exception ex) {
                    log.error("Warning: encountered unknown calculationElement " + c + " while importing profile "
                            + name + ". Skipping..");
                }
            }
            ArrayList<ReportElement> desiredRepEl = new ArrayList<>();
            for (ReportElement rel : ReportElement.values())
                for (CalculationElement cel : rel.elements)
                    if (desired[cel.ordinal()] && !desiredRepEl.contains(rel))
                        desiredRepEl.add(rel);
            CalculationProfile profile = new CalculationProfile(desiredRepEl, name);
            profiles.add(profile);
        }
        return profiles;
    }

    /**
     * Reads the layout where each profile child is a ReportElement name with boolean text. Named
     * elements set to true are selected and named elements with other text are not.
     */
    private static ArrayList<CalculationProfile> parseReportElements(Element e) {
        ArrayList<CalculationProfile> profiles = new ArrayList<>();

        for (Element p : e.getChildren("profile")) {
            String name = p.getAttributeValue("name");
            ArrayList<ReportElement> desired = new ArrayList<>();
            ArrayList<ReportElement> reportElements = new ArrayList<>();
            for (Element el : p.getChildren()) {
                String c = el.getName();
                try {
                    ReportElement re = ReportElement.valueOf(c);
                    boolean isDesired = Boolean.parseBoolean(el.getText());
                    if (isDesired)
                        desired.add(re);
                    reportElements.add(re);
                } catch (Exception ex) {
                    log.error("Warning: encountered unknown ReportElement " + c + " while importing profile " + name
                            + ". Skipping..");
                }
            }
            // Every ReportElement the profile does not name is also selected. Example: with
            // elements X, Y, Z and a profile listing X=true and Y=false, the result is X then Z.
            for (ReportElement re : ReportElement.values()) {
                if (!reportElements.contains(re))
                    desired.add(re);
            }
            CalculationProfile profile = new CalculationProfile(desired, name);
            profiles.add(profile);
        }
        return profiles;
    }
}
