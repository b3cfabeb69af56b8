/*
 * Declares an empty marker interface that requires no methods from implementing classes.
 */
package de.allezo.io.file;

public interface Exporter {

}
