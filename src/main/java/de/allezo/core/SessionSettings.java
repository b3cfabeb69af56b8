/*
 * Stores all settings in one array indexed by each SettingsValue's ordinal, with typed getters
 * that cast the entry and setters that box it. getDefaultSettings fills every slot from the enum's
 * defaults, and save writes the current values to the config file as XML.
 */
package de.allezo.core;

import de.allezo.io.file.settings.SettingsValue;
import de.allezo.io.file.settings.exporter.SettingsExporterXML;
import de.allezo.model.calculator.CalculationProfile;

import java.util.ArrayList;

public class SessionSettings {

  /**
   * Slot i holds the setting whose ordinal is i; the length comes from the array given to the
   * constructor.
   */
  private final Object[] settings_;

  public SessionSettings(Object[] settings) {
    settings_ = settings;
  }

  /**
   * An unknown name falls back to the default profile, the first one of the list.
   */
  public CalculationProfile getCalculationProfile(String name) {
    // The report_profiles slot holds a list of profiles, searched by exact name.
    for (CalculationProfile cp : (ArrayList<CalculationProfile>) getSetting(SettingsValue.report_profiles)) {
      if (cp.getName().equals(name)) {
        return cp;
      }
    }
    return ((ArrayList<CalculationProfile>) getSetting(SettingsValue.report_profiles)).get(0);
  }

  public Object getSetting(SettingsValue setting) {
    return settings_[setting.ordinal()];
  }

  /**
   * Each typed getter casts the raw entry, so asking for the wrong type throws ClassCastException.
   */
  public Boolean getBooleanSetting(SettingsValue setting) {
    return (Boolean) getSetting(setting);
  }

  public Integer getIntegerSetting(SettingsValue setting) {
    return (Integer) getSetting(setting);
  }

  public String getStringSetting(SettingsValue setting) {
    return (String) getSetting(setting);
  }

  public void setBooleanSetting(SettingsValue setting, boolean value) {
    settings_[setting.ordinal()] = value;
  }

  public void setIntegerSetting(SettingsValue setting, int value) {
    settings_[setting.ordinal()] = value;
  }

  public void setStringSetting(SettingsValue setting, String value) {
    settings_[setting.ordinal()] = value;
  }

  /**
   * Sets multiple settings.
   *
   * @param settings List of settings. The index of a setting is given by
   * {@link de.allezo.io.file.settings.SettingsValue}.
   */
  public void setMultipleSettings(Object[] settings) {
    // Null entries are skipped, keeping current values: passing {null, true} changes only slot 1.
    for (int i = 0; i < settings.length; i++) {
      if (settings[i] != null) {
        settings_[i] = settings[i];
      }
    }

  }

  public void save() {
    SettingsExporterXML.exportSettings(this, Session.CONFIG_FILENAME);
  }

  public static SessionSettings getDefaultSettings() {
    // Sized by numValues, so each ordinal has a slot.
    Object[] settings = new Object[SettingsValue.numValues()];
    for (SettingsValue setting : SettingsValue.values()) {
      settings[setting.ordinal()] = setting.getDefaultValue();
    }
    return new SessionSettings(settings);
  }

  /**
   * Equal when lengths match and each slot holds equal values or both hold null.
   */
  @Override
  public boolean equals(Object o) {
    if (o instanceof SessionSettings) {
      SessionSettings s = (SessionSettings) o;
      if (s.settings_.length != settings_.length) {
        return false;
      }
      for (int i = 0; i < settings_.length; i++) {
        // Two null entries are equal; a null entry against a value is not.
        if (settings_[i] == null && s.settings_[i] == null) {
          continue;
        }
        if (settings_[i] == null) {
          return false;
        }
        if (s.settings_[i] == null) {
          return false;
        }
        if (!settings_[i].equals(s.settings_[i])) {
          return false;
        }
      }
      return true;
    }
    return false;
  }

}
