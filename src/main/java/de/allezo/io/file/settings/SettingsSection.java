package de.allezo.io.file.settings;

/**
 * This enum defines the different root categories used in session settings
 * files. Each contains a set of settings values {@link SettingsValue}.
 * <p>
 */
public enum SettingsSection {
    /** Session settings category. */
    project(new SettingsValue[] { SettingsValue.project_default_path }),
    /** Session settings category. */
    view(new SettingsValue[] { SettingsValue.result_decimal_places, SettingsValue.view_grid }),
    /** Session settings category. */
    report(new SettingsValue[] { SettingsValue.report_precision_assessment_criteria,
            SettingsValue.report_precision_data_values, SettingsValue.report_precision_model_estimates,
            SettingsValue.report_profiles }),
    /** Session settings category. */
    modelScheme(new SettingsValue[] { SettingsValue.color_construct_background,
            SettingsValue.color_construct_background_selected, SettingsValue.color_construct_foreground,
            SettingsValue.color_construct_foreground_selected, SettingsValue.color_construct_background_export,
            SettingsValue.color_construct_stroke_export, SettingsValue.width_construct_stroke_export,
            SettingsValue.color_indicator_background, SettingsValue.color_indicator_background_selected,
            SettingsValue.color_indicator_foreground, SettingsValue.color_indicator_foreground_selected,
            SettingsValue.color_indicator_background_export, SettingsValue.color_indicator_stroke_export,
            SettingsValue.width_indicator_stroke_export, SettingsValue.color_construct_background_cca,
            SettingsValue.color_construct_background_selected_cca });

    /** The settings values of this section. */
    private final SettingsValue[] values;

    /**
     * Each value should appear in exactly one section. The importer reads only values listed under
     * a section, so a value missing from every list always keeps its default.
     */
    SettingsSection(SettingsValue[] values) {
        this.values = values;
    }

    /**
     * Returns the internal array itself, so changes by a caller alter the section for everyone.
     */
    public SettingsValue[] getValues() {
        return values;
    }

    /**
     * Counts sections, not settings values.
     */
    public static int numSections() {
        return SettingsSection.values().length;
    }
}
