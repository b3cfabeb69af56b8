package de.allezo.core;

/**
 * A program or file version "major.minor.patch"; missing parts of a parsed text count as 0.
 */
public class Version {

	private final int major;
	private final int minor;
	private final int patch;

	public Version(int major, int minor, int patch) {
		this.major = major;
		this.minor = minor;
		this.patch = patch;
	}

	/**
	 * Parses "major.minor.patch"; a part that is not a number throws NumberFormatException.
	 */
	public Version(String s) {
		String[] parts = s.trim().split("\\.");
		int[] v = new int[3];
		for (int i = 0; i < parts.length && i < 3; i++) {
			v[i] = Integer.parseInt(parts[i].trim());
		}
		this.major = v[0];
		this.minor = v[1];
		this.patch = v[2];
	}

	/**
	 * Major decides first, then minor, then patch, so 2.0.0 is newer than 1.9.9.
	 */
	private int compareTo(Version v) {
		if (major != v.major)
			return Integer.compare(major, v.major);
		if (minor != v.minor)
			return Integer.compare(minor, v.minor);
		return Integer.compare(patch, v.patch);
	}

	public boolean isNewerThan(Version v) {
		return compareTo(v) > 0;
	}

	public boolean isOlderThan(Version v) {
		return compareTo(v) < 0;
	}

	@Override
	public String toString() {
		return major + "." + minor + "." + patch;
	}
}
