/*
 * Settings type that declares no fields or methods.
 */
package de.allezo.model;

public class ProjectSettings {
}
