package de.allezo.model;

import de.allezo.model.calculator.CalculatorSettings;
import de.allezo.model.calculator.CalculatorType;
import de.allezo.model.graph.GraphIndicator;
import de.allezo.model.graph.GraphNode;

import java.io.File;
import java.util.ArrayList;

/**
 * A project: its data, its models and the calculator settings, saved together in one file in the
 * project's folder. A new project and every change make it unsaved.
 */
public class Project {

	private String name;
	private File path;
	/**
	 * The caller's array is kept as is, not copied. Its length must cover every CalculatorType.
	 */
	private final CalculatorSettings[] settings;
	private Data data;
	private final ArrayList<Model> models = new ArrayList<>();
	/**
	 * A project starts unsaved; only setSaved marks it saved.
	 */
	private boolean saved = false;

	/**
	 * @param path the folder of the project file
	 * @param settings indexed by CalculatorType.ordinal()
	 * @param data may be null
	 */
	public Project(String name, File path, CalculatorSettings[] settings, Data data) {
		this.name = name;
		this.path = path;
		this.settings = settings;
		this.data = data;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public File getPath() {
		return path;
	}

	/**
	 * Renaming or moving does not mark the project unsaved. Only setData, addModel and
	 * setCalculatorSettings do.
	 */
	public void setPath(File path) {
		this.path = path;
	}

	public boolean isSaved() {
		return saved;
	}

	public void setSaved() {
		saved = true;
	}

	public void setUnsaved() {
		saved = false;
	}

	public Data getData() {
		return data;
	}

	public void setData(Data data) {
		this.data = data;
		setUnsaved();
	}

	public boolean hasData() {
		return data != null;
	}

	/**
	 * This is the live list, and adding to it directly does not mark the project unsaved.
	 */
	public ArrayList<Model> getModels() {
		return models;
	}

	public void addModel(Model m) {
		models.add(m);
		setUnsaved();
	}

	public CalculatorSettings getCalculatorSettings(CalculatorType type) {
		// An array shorter than CalculatorType.values() throws ArrayIndexOutOfBoundsException
		// here.
		return settings[type.ordinal()];
	}

	public void setCalculatorSettings(CalculatorType type, CalculatorSettings s) {
		settings[type.ordinal()] = s;
		setUnsaved();
	}

	/**
	 * The data's indicators that a construct of any model uses, each once, in the data's order; a
	 * new list on every call.
	 */
	public ArrayList<GraphIndicator> getUsedIndicators() {
		ArrayList<GraphIndicator> used = new ArrayList<>();
		if (data == null)
			return used;
		for (GraphIndicator i : data.getIndicators()) {
			// The labelled break stops at the first model that uses the indicator, so an indicator
			// used in several models is added once.
			MODELS: for (Model m : models)
				for (GraphNode n : m.getGraph().getNodes())
					if (n.getIndicators().contains(i)) {
						used.add(i);
						break MODELS;
					}
		}
		return used;
	}
}
