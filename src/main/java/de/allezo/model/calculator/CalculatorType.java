/*
 * Maps each calculator kind to its display label, default settings, settings panel and calculator
 * implementation, so callers pick a constant and ask it for the matching objects. PLS is the only
 * constant, and each factory switch builds the PLS variant. The settings panel is kept as mutable
 * state on the constant itself, so generatePanel must be called before getSettingsPanel returns
 * anything but null.
 */
package de.allezo.model.calculator;

import de.allezo.gui.calculatorSettingsPanel.PLSSettingsPanel;
import de.allezo.gui.calculatorSettingsPanel.SettingsPanel;
import de.allezo.gui.dialogs.Dialog;
import de.allezo.model.CalculationData;
import de.allezo.model.Model;
import de.allezo.model.graph.Graph;

public enum CalculatorType {

	PLS("PLS", CalculatorSettings.getDefaultSettings());

	private final String label;

	private final CalculatorSettings defaultSettings;

	/**
	 * Held on the enum constant, so one panel is shared by every user of this type and is replaced
	 * each time generatePanel runs.
	 */
	private SettingsPanel panel;

	private CalculatorType(String name, CalculatorSettings defaultSettings) {
		label = name;
		this.defaultSettings = defaultSettings;
	}

	@Override
	public String toString() {
		return label;
	}

	public CalculatorSettings getDefaultSettings() {
		return defaultSettings;
	}

	public String[] getAttributes() {
		return defaultSettings.getAttributes();
	}

	/**
	 * Returns null for any constant that has no case here.
	 */
	public CalculatorSettings generateSettings(String[] values) {
		switch (this) {
		case PLS:
			return new CalculatorSettings(values);
		default:
			return null;
		}
	}

	public void generatePanel(Dialog dialog) {
		switch (this) {
		case PLS:
			panel = new PLSSettingsPanel(dialog);
			break;
		default:
			break;
		}
	}

	public SettingsPanel getSettingsPanel() {
		return panel;
	}

	/**
	 * Builds a new calculator on each call; returns null for a constant that has no case.
	 */
	public Calculator getCalculator(CalculationData data, Graph graph,
			CalculatorSettings settings, CalculationProfile p, Model model) {
		switch (this) {
		case PLS:
			return new PrimaryCalculator(data, graph, settings, p, model);
		default:
			return null;
		}
	}
}
