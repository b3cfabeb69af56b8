/*
 * Callback an object receives when a Parameter it depends on is deleted.
 */
package de.allezo.model;

public interface DefinedParameterListener
{
	void ParameterDeleted(Parameter parameter);
}
