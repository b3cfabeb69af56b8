/*
 * Writes session settings to XML and reads them back, checks the fallback for an unknown report
 * profile, and expects broken XML to be refused. The round trip changes an integer, a boolean, a
 * string and the profile list. It then requires the settings read back to equal the written ones
 * and to differ from the defaults.
 */
package de.allezo.io.file.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import de.allezo.TestSession;
import de.allezo.core.SessionSettings;
import de.allezo.io.file.results.exporter.ReportElement;
import de.allezo.io.file.settings.exporter.SettingsExporterXML;
import de.allezo.io.file.settings.importer.SettingsImporterXML;
import de.allezo.model.calculator.CalculationProfile;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.jdom2.input.JDOMParseException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SettingsRoundTripTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void exportedSettingsReadBackEqual() throws Exception {
		SessionSettings settings = SessionSettings.getDefaultSettings();
		settings.setIntegerSetting(SettingsValue.result_decimal_places, 5);
		settings.setBooleanSetting(SettingsValue.view_grid, false);
		settings.setStringSetting(SettingsValue.color_construct_background, "#123456");
		@SuppressWarnings("unchecked")
		ArrayList<CalculationProfile> profiles = new ArrayList<>((ArrayList<CalculationProfile>) settings.getSetting(SettingsValue.report_profiles));
		// A profile with only a few elements, each of the others written as false.
		profiles.add(new CalculationProfile(new ArrayList<>(Arrays.asList(ReportElement.PathCoefficients, ReportElement.RSquared)), "Mine"));
		// One slot per setting value, indexed by ordinal. Only the profiles slot is filled and the
		// rest stay null.
		Object[] changed = new Object[SettingsValue.numValues()];
		changed[SettingsValue.report_profiles.ordinal()] = profiles;
		settings.setMultipleSettings(changed);
		// The sub folder does not exist yet, so the export has to create it.
		String path = new File(folder.getRoot(), "sub/config.xml").getPath();

		SettingsExporterXML.exportSettings(settings, path);
		SessionSettings read = SettingsImporterXML.importSettings(path);

		assertEquals(settings, read);
		CalculationProfile mine = read.getCalculationProfile("Mine");
		// RSquared was listed in Mine and must read back as desired. HTMT checks that an element
		// left out comes back as not desired.
		assertTrue(mine.isDesired(ReportElement.RSquared));
		assertFalse(mine.isDesired(ReportElement.HTMT));
		assertNotEquals(SessionSettings.getDefaultSettings(), read);
	}

	@Test
	public void anUnknownProfileNameFallsBackToTheFirstProfileOfTheSettingsAsked() {
		// Called only so the shared session exists; the result is unused.
		TestSession.get();
		SessionSettings settings = SessionSettings.getDefaultSettings();
		CalculationProfile mine = new CalculationProfile(new ArrayList<>(Arrays.asList(ReportElement.RSquared)), "Mine");
		Object[] changed = new Object[SettingsValue.numValues()];
		changed[SettingsValue.report_profiles.ordinal()] = new ArrayList<>(Arrays.asList(mine));
		settings.setMultipleSettings(changed);

		// Mine is the only profile of these settings, so asking for a missing name must return
		// that very object.
		assertSame(mine, settings.getCalculationProfile("Gone"));
	}

	@Test(expected = JDOMParseException.class)
	public void invalidXmlIsRefused() throws Exception {
		File f = folder.newFile("config.xml");
		// The elements are never closed, so parsing fails.
		Files.write(f.toPath(), "<settings><view>".getBytes("UTF-8"));
		SettingsImporterXML.importSettings(f.getPath());
	}
}
