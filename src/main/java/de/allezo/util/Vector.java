/*
 * Both coordinates are set once in the constructor and only read after that.
 */
package de.allezo.util;

/**
 * An immutable two-dimensional integer offset.
 */
public class Vector {

	private final int x;
	private final int y;

	public Vector(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}
}
