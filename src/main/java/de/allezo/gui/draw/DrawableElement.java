package de.allezo.gui.draw;

import de.allezo.gui.control.DrawController;

import org.w3c.dom.Element;
import org.w3c.dom.svg.SVGDocument;

/**
 * Base of every object drawn into the model's SVG document. The constructor only keeps the
 * document: subclasses build their elements after super() and then call invalidate().
 */
public abstract class DrawableElement {

	protected final SVGDocument doc;

	protected DrawableElement(SVGDocument doc) {
		// Subclass fields are still null here, so invalidate() must not be called from this
		// constructor.
		this.doc = doc;
	}

	/**
	 * @return the root element of this object in the document
	 */
	public abstract Element getElement();

	/**
	 * Rebuilds every attribute of the elements from the current state. Changes the DOM, so it must
	 * run where DOM changes are allowed (see {@link #update(DrawController)}).
	 */
	protected abstract void invalidate();

	/**
	 * Redraws this object on the DOM update thread of the controller's canvas, or at once when no
	 * controller is given.
	 */
	public void update(DrawController dc) {
		if (dc == null) {
			invalidate();
		} else {
			// The controller decides where the runnable runs; invalidate() itself never runs on
			// the calling thread in this branch.
			dc.invokeDOMUpdate(new Runnable() {
				@Override
				public void run() {
					invalidate();
				}
			});
		}
	}
}
