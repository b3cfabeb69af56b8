package de.allezo.io.file.settings;

import de.allezo.model.calculator.CalculationProfile;

/**
 * This enum defines the different entries of session settings. Each has a
 * default value and specifies the type of value (of {@link SettingsType}) that
 * it may hold.
 * <p>
 */
public enum SettingsValue {
    /** Session settings value. */
    project_default_path(System.getProperty("user.home"), SettingsType.String),
    /** Session settings value. */
    result_decimal_places(3, SettingsType.Integer),
    /** Session settings value. */
    view_grid(true, SettingsType.Boolean),
    /** Session settings value. */
    report_precision_assessment_criteria(4, SettingsType.Integer),
    /** Session settings value. */
    report_precision_model_estimates(4, SettingsType.Integer),
    /** Session settings value. */
    report_precision_data_values(12, SettingsType.Integer),
    /** Session settings value. */
    report_profiles(CalculationProfile.getDefaultSet(), SettingsType.Profiles),
    /** Session settings value. */
    color_construct_background("#FF8F00", SettingsType.String),
    /** Session settings value. */
    color_construct_background_selected("#FFC046", SettingsType.String),
    /** Session settings value. */
    color_construct_foreground("#000000", SettingsType.String),
    /** Session settings value. */
    color_construct_foreground_selected("#000000", SettingsType.String),
    /** Session settings value. */
    color_construct_background_export("#FFFFFF", SettingsType.String),
    /** Session settings value. */
    color_construct_stroke_export("#000000", SettingsType.String),
    /** Session settings value. */
    width_construct_stroke_export(1, SettingsType.Integer),
    /** Session settings value. */
    color_indicator_background("#C8CCCC", SettingsType.String),
    /** Session settings value. */
    color_indicator_background_selected("#9DA0A1", SettingsType.String),
    /** Session settings value. */
    color_indicator_foreground("#000000", SettingsType.String),
    /** Session settings value. */
    color_indicator_foreground_selected("#000000", SettingsType.String),
    /** Session settings value. */
    color_indicator_background_export("#FFFFFF", SettingsType.String),
    /** Session settings value. */
    color_indicator_stroke_export("#000000", SettingsType.String),
    /** Session settings value. */
    width_indicator_stroke_export(1, SettingsType.Integer),
    /** Session settings value. */
    color_construct_background_cca("#90A4AE", SettingsType.String),
    /** Session settings value. */
    color_construct_background_selected_cca("#C1D5E0", SettingsType.String);
    /* Settings values - END */

    /** Default setting value. */
    private final Object defaultValue;
    /** Setting type. */
    private final SettingsType type;

    /**
     * The default's runtime class must match the type: String for String, Boolean for Boolean,
     * Integer for Integer, and a profile list for Profiles. The importer stores file values of
     * those classes in the same slot.
     */
    private SettingsValue(Object defaultValue, SettingsType type) {
        this.defaultValue = defaultValue;
        this.type = type;
    }

    /**
     * Defaults are evaluated once, when the enum is initialised. That is where the user home path
     * and the default profile set are taken.
     */
    public Object getDefaultValue() {
        return defaultValue;
    }

    public SettingsType getType() {
        return type;
    }

    /**
     * The importer sizes its settings array with this and indexes it by ordinal, so every constant
     * gets exactly one slot.
     */
    public static int numValues() {
        return SettingsValue.values().length;
    }
}
