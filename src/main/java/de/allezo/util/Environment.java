package de.allezo.util;

import de.allezo.core.Session;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.log4j.Logger;

/**
 * Facts about the machine the program runs on, and access to the program's resources.
 */
public final class Environment {

	private static final Logger log = Logger.getLogger(Environment.class);

	public enum OS {
		Windows, Mac, Linux, Other
	}

	/**
	 * This is computed once at class load. detectApplicationDataDir calls detectOS itself, so
	 * field order does not matter.
	 */
	public static final OS OperatingSystem = detectOS();
	public static final String fileSeparator = File.separator;
	public static final String applicationDataDir = detectApplicationDataDir();

	/**
	 * The path holds the webjar's version and must match the bootstrap jar on the classpath.
	 * Otherwise both stylesheets are logged as missing and skipped.
	 */
	private static final String BOOTSTRAP_CSS = "META-INF/resources/webjars/bootstrap/3.3.5/css/";
	/**
	 * The files the HTML report links by relative path, as pairs of the classpath resource and
	 * the path next to the report it is copied to.
	 */
	private static final String[][] STYLE_RESOURCES = {
			{ BOOTSTRAP_CSS + "bootstrap.min.css", Session.CSS_DIR + "/css/bootstrap.min.css" },
			{ BOOTSTRAP_CSS + "bootstrap-theme.min.css", Session.CSS_DIR + "/css/bootstrap-theme.min.css" },
			{ Session.CSS_DIR + "/css/dashboard.css", Session.CSS_DIR + "/css/dashboard.css" },
			{ "logo/report_brand.png", Session.PROGRAM_NAME + "_report_brand.png" } };

	private Environment() {
	}

	private static OS detectOS() {
		// The empty default keeps a missing property from throwing, and it then gives Other.
		String name = System.getProperty("os.name", "").toLowerCase();
		if (name.startsWith("windows"))
			return OS.Windows;
		if (name.startsWith("mac"))
			return OS.Mac;
		if (name.contains("linux"))
			return OS.Linux;
		return OS.Other;
	}

	private static String detectApplicationDataDir() {
		String home = System.getProperty("user.home");
		switch (detectOS()) {
		case Windows:
			String appData = System.getenv("APPDATA");
			// Without APPDATA the folder goes under user.home instead.
			return (appData != null ? appData : home) + File.separator + Session.PROGRAM_NAME;
		case Mac:
			return home + "/Library/Application Support/" + Session.PROGRAM_NAME;
		default:
			// On Linux and Other the folder is a hidden dot folder with a lower-case name.
			return home + File.separator + "." + Session.PROGRAM_NAME.toLowerCase();
		}
	}

	/**
	 * Returns the per-user data folder, creating it when it is missing.
	 */
	public static String getApplicationDataFolder() {
		// The result of mkdirs is not checked, so the path is returned even if the folder could
		// not be created.
		new File(applicationDataDir).mkdirs();
		return applicationDataDir;
	}

	/**
	 * A stable identifier of this machine and user.
	 */
	public static String getComputerID() {
		String host;
		try {
			host = InetAddress.getLocalHost().getHostName();
		} catch (IOException e) {
			host = "unknown";
		}
		// Same host and user give the same ID, but different pairs can collide. A negative hash
		// prints as its two's complement, for example -1 gives "ffffffff".
		return Integer.toHexString((host + "/" + System.getProperty("user.name")).hashCode());
	}

	/**
	 * A resource by its path relative to the classpath root, or null if there is none.
	 */
	public static URL getResource(String relPath) {
		// The leading slash resolves from the classpath root rather than from this class's
		// package.
		return Environment.class.getResource("/" + relPath);
	}

	/**
	 * Copies the stylesheets and the brand image of the HTML report into the folder; a missing
	 * resource is logged and skipped.
	 */
	public static void writeStyleResources(String folder) throws IOException {
		for (String[] res : STYLE_RESOURCES) {
			// try-with-resources accepts a null stream and skips close, so the null check can sit
			// inside.
			try (InputStream in = Environment.class.getResourceAsStream("/" + res[0])) {
				if (in == null) {
					log.error("Missing resource " + res[0]);
					continue;
				}
				// The target is joined by plain string concatenation, so any separator must come
				// from folder or from the entry.
				File target = new File(folder + res[1]).getAbsoluteFile();
				target.getParentFile().mkdirs();
				// REPLACE_EXISTING lets a repeated export overwrite earlier copies. An IOException
				// stops the remaining copies.
				Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}
}
