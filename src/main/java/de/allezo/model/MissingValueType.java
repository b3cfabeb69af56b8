/*
 * Classifies a cell's missing state; DATA_EMPTY and DEFINED count as missing, NONE does not.
 */
package de.allezo.model;

public enum MissingValueType
{
	DATA_EMPTY(true),
	DEFINED(true),
	NONE(false);
	private final boolean isMissing_;
	private MissingValueType(boolean isMissing)
	{
		isMissing_ = isMissing;
	}
	
	public boolean isMissing()
	{
		return isMissing_;
	}
}
