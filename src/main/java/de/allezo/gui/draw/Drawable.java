package de.allezo.gui.draw;

import org.w3c.dom.Element;

/**
 * Interface for all drawable objects in the jsvg element 
 * 
 */
public interface Drawable {

	/**
	 * @return the innerelement of the draw object
	 */
	public Element getElement();

	/**
	 * Called when the drawn object must be redrawn or recomputed.
	 */
	public void invalidate();

	/**
	 * getter
	 * 
	 * @param attribute
	 *            name of the stored string (depending on the attribute)
	 * @return the value of the attribute
	 */
	public String getAttribute(String attribute);

}
