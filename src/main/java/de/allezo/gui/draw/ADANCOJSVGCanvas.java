package de.allezo.gui.draw;

import org.apache.batik.bridge.UserAgent;
import org.apache.batik.swing.JSVGCanvas;
import org.apache.log4j.Logger;

/**
 * Class for the SVG canvas
 * 
 */
public class ADANCOJSVGCanvas extends JSVGCanvas {

	private static final Logger log = Logger.getLogger(ADANCOJSVGCanvas.class);

	@Override
	protected UserAgent createUserAgent() {
		return new ADANCOCanvasUserAgent();
	}

	/**
	 * User agent that avoids error popups when no SVG user agent is set.
	 */
	protected class ADANCOCanvasUserAgent extends CanvasUserAgent {

		protected ADANCOCanvasUserAgent() {
			super();
		}

		/**
		 * Shows the error only if an SVG user agent is set, otherwise logs it
		 */
		@Override
		public void displayError(String message) {
			// Without an SVG user agent the message is only logged at debug level.
			if (svgUserAgent != null)
				super.displayError(message);
			else
				log.debug(message);
		}

		/**
		 * Shows the exception only if an SVG user agent is set, always logs it
		 */
		@Override
		public void displayError(Exception ex) {
			if (svgUserAgent != null)
				super.displayError(ex);
			else
				ex.printStackTrace();
			// The exception is logged at error level whether or not it was shown.
			log.error("Show error", ex);
		}

	}

}
