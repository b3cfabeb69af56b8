/*
 * Enumerates two weighting schemes, Factor and Centroid, carrying no extra state.
 */
package de.allezo.model;

public enum InnerWeightingScheme
{
	Factor, Centroid
}
