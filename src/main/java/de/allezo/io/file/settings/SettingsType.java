package de.allezo.io.file.settings;

/**
 * This enum defines the different types of values stored in a settings file.
 * <p>
 */
public enum SettingsType {
    /** Settings file value type. */
    String,
    /** Settings file value type. */
    Boolean,
    /** Settings file value type. */
    Integer,
    /** Settings file value type. */
    Profiles;
}
