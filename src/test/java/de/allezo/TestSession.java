package de.allezo;

import de.allezo.core.Session;
import de.allezo.model.Project;

import java.awt.Component;
import java.awt.Container;
import java.util.function.Predicate;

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
		// Marked saved so that replacing it never asks about an unsaved project.
		if (old != null)
			old.setSaved();
		get().setProject(project);
	}

	/**
	 * synchronized so that two test threads cannot start two sessions.
	 */
	public static synchronized Session get() {
		if (Session.getSession() == null) {
			// The new session is what getSession returns from here on.
			new Session("--dev");
			Session.getSession().closeStartScreen(false);
		}
		return Session.getSession();
	}

	/**
	 * The first component of the type within c (c included) that the test accepts, or null.
	 */
	public static <T extends Component> T find(Component c, Class<T> type, Predicate<T> test) {
		// Searches depth first with c before its children, so the first match in component order
		// wins.
		if (type.isInstance(c) && test.test(type.cast(c)))
			return type.cast(c);
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents()) {
				T found = find(child, type, test);
				if (found != null)
					return found;
			}
		return null;
	}
}
