/*
 * Logs the JVM heap figures at debug level in whole megabytes; the used figure is derived as total
 * minus free.
 */
package de.allezo.util;

import org.apache.log4j.Logger;

public final class MemDiag {

	private static final Logger log = Logger.getLogger(MemDiag.class);
	private static final long MB = 1024 * 1024;

	private MemDiag() {
	}

	/**
	 * Logs the heap figures at debug level.
	 */
	public static void diagnose() {
		Runtime r = Runtime.getRuntime();
		// Long division drops the fraction, so 2,000,000 bytes shows as 1 MB.
		log.debug("Memory (MB): used " + (r.totalMemory() - r.freeMemory()) / MB + ", free " + r.freeMemory() / MB
				+ ", total " + r.totalMemory() / MB + ", max " + r.maxMemory() / MB);
	}
}
