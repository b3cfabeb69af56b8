/*
 * Empty marker interface with no required methods; the abstract DataImporter implements it.
 */
package de.allezo.io.file;

public interface Importer {

}
