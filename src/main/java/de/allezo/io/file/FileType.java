package de.allezo.io.file;

/**
 * A file type: the class that reads or writes it and its extensions (lower case, without the dot,
 * the preferred one first).
 */
public class FileType {

	private final Class<?> handler;
	private final String[] extensions;

	/**
	 * The extensions array is kept and returned as passed, so callers must not change it.
	 */
	public FileType(Class<?> handler, String... extensions) {
		this.handler = handler;
		this.extensions = extensions;
	}

	public String[] getFileExtensions() {
		return extensions;
	}

	/**
	 * A new importer on every call, since importers keep the state of one import.
	 */
	public Importer getImporter() {
		return (Importer) newHandler();
	}

	/**
	 * A new exporter on every call, since exporters keep the state of one export.
	 */
	public Exporter getExporter() {
		return (Exporter) newHandler();
	}

	private Object newHandler() {
		try {
			// Needs a reachable no-argument constructor. Any reflective failure becomes an
			// IllegalStateException.
			return handler.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot create a handler of type " + handler.getName(), e);
		}
	}
}
