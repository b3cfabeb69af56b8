package de.allezo.util;

/**
 * A calculation that runs on its own thread and can be aborted.
 */
public interface CalculationWrapper extends Runnable {

	/**
	 * Can be called from a thread other than the one executing run().
	 */
	void abort();
}
