/*
 * Checks how Version parses text (surrounding whitespace trimmed, missing parts filled with zero,
 * non-numeric parts throwing NumberFormatException) and how it orders versions, by major part
 * first, then minor, then patch.
 */
package de.allezo.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VersionTest {

	@Test
	public void parsesWhatItWrites() {
		assertEquals("2.4.1", new Version(" 2.4.1 ").toString());
		assertEquals("1.0.0", new Version("1").toString());
	}

	@Test(expected = NumberFormatException.class)
	public void rejectsText() {
		new Version("2.x.1");
	}

	@Test
	public void comparesPartByPart() {
		Version v = new Version(2, 4, 1);
		assertTrue(v.isNewerThan(new Version(2, 3, 9)));
		assertTrue(v.isOlderThan(new Version(2, 4, 2)));
		assertTrue(v.isOlderThan(new Version(3, 0, 0)));
		// An equal version is neither newer nor older.
		assertFalse(v.isNewerThan(new Version("2.4.1")));
		assertFalse(v.isOlderThan(new Version("2.4.1")));
	}
}
