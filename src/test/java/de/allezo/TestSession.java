package de.allezo;

import de.allezo.core.Session;
import de.allezo.model.Project;

/**
 * Starts the program's Session once for the tests, as the start command does in dev mode, and
 * closes its start screen; the settings come from the application-data folder under the test
 * home that the pom sets.
 */
public final class TestSession {

	private TestSession() {
	}

	/**
	 * Shows the project in the window as opening it does; the project shown before counts as
	 * saved, so no test is asked to save it.
	 */
	public static void open(Project project) {
		Project old = get().getProject();
		if (old != null)
			old.setSaved();
		get().setProject(project);
	}

	public static synchronized Session get() {
		if (Session.getSession() == null) {
			new Session("--dev");
			Session.getSession().closeStartScreen(false);
		}
		return Session.getSession();
	}
}
