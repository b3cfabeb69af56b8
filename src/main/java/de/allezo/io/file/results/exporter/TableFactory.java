package de.allezo.io.file.results.exporter;

import de.allezo.core.Session;
import de.allezo.io.file.settings.SettingsValue;
import de.allezo.model.calculator.AdvMatrix;

import java.math.RoundingMode;
import java.text.DecimalFormat;

/**
 * Superclass for table factory classes such as TableFactoryHTML. 
 *
 */
public class TableFactory {
	
	/* ******************* */
	/* ***************** */
	/* ** Nested enums **/
	
	/** Enumerator of colors with their hex codes.
	 */
	protected enum Color {
		RED(219, 0, 0), ORANGE(255, 166, 0), GREEN(0, 128, 0);
		private final int red, green, blue;
		private final String hexCode;
		Color(int red, int green, int blue) {
			this.red   = red;
			this.green = green;
			this.blue  = blue;
			// Hex code is built once per constant, e.g. RED(219, 0, 0) gives "#db0000".
			this.hexCode = generateHexCode();
		}
		private String generateHexCode() {
			return String.format("#%02x%02x%02x", this.red, this.green, this.blue);
		}
		public String getHexCode() {
			return this.hexCode;
		}
	}
	
	/** Enumerator for different fill strings, e.g. for values in tables that are not in use in the model. */
	protected enum Filler {
		/**
		 * Unicode em dash, used to fill cells that should show as unused.
		 */
		EmDash("\u2014"),
		Empty("");
		
		private final String fill;
		Filler(String fill) {
			this.fill = fill;
		}
		public String getFillString() {
			return this.fill;
		}
	}
	
	/** The different types of precision values as stated by the project settings.
	 */
	protected enum Precision {
		ACCESSMENT_CRITERIA (SettingsValue.report_precision_assessment_criteria),
		MODEL_ESTIMATES     (SettingsValue.report_precision_model_estimates),
		DATA_VALUES         (SettingsValue.report_precision_data_values);
		
		private final SettingsValue settingsValue;
		private final DecimalFormat df;
		Precision(SettingsValue settingsValue) {
			this.settingsValue = settingsValue;
			// One DecimalFormat per constant is shared and mutated by every call to
			// getDecimalFormat, so it is not safe to format from several threads at once.
			this.df			   = new DecimalFormat();
			// Keeps a leading zero, e.g. 0.5 prints as "0.5" and not ".5".
			this.df.setMinimumIntegerDigits(1);
			this.df.setRoundingMode(RoundingMode.HALF_UP);
		}
		
		/** get the current decimal format for a type of precision setting according to current settings.
		 * @return DecimalFormat preset according to settings
		 */
		public DecimalFormat getDecimalFormat() {
			// Digits are re-read from the session settings on every call, so a changed setting
			// applies to the next table; with 2 digits, 1.005 rounds HALF_UP and 3 prints as
			// "3.00".
			int digits = Session.getSession().getSettings().getIntegerSetting(this.settingsValue);
			this.df.setMinimumFractionDigits(digits);
			this.df.setMaximumFractionDigits(digits);
			return this.df;
		}
	}
	
	
	/* ******************* */
	/* ***************** */
	/* ** Member fields **/
	
	protected AdvMatrix matrix;

	
	/* **************** */
	/* ************* */
	/* ** Functions **/
	
	/** Constructor
	 * @param matrix
	 */
	public TableFactory(AdvMatrix matrix) {
		this.matrix = matrix;
	}
}
