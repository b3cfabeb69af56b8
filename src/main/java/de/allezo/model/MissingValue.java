/*
 * Holds a string value with a boolean mask, either supplied by the caller or created all false at
 * a given size.
 */
package de.allezo.model;

import java.util.Arrays;

public class MissingValue
{
	private String value;
	private final boolean[] mask;

	public static final String VALUE = "value";
	public static final String LENGTH = "length";

	/**
	 * Keeps the given array itself, so later changes by the caller show through getMask.
	 */
	public MissingValue(String value, boolean[] mask)
	{
		this.value = value;
		this.mask = mask;
	}

	public MissingValue(String value, int maskSize)
	{
		this.value = value;
		mask = new boolean[maskSize];
		Arrays.fill(mask, false);
	}

	public boolean[] getMask()
	{
		return mask;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}
	
}
