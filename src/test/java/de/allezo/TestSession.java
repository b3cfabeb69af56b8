package de.allezo;

import de.allezo.core.Session;

/**
 * Starts the program's Session once for the tests, as the start command does in dev mode, and
 * closes its start screen; the settings come from the application-data folder under the test
 * home that the pom sets.
 */
public final class TestSession {

	private TestSession() {
	}

	public static synchronized Session get() {
		if (Session.getSession() == null) {
			new Session("--dev");
			Session.getSession().closeStartScreen(false);
		}
		return Session.getSession();
	}
}
