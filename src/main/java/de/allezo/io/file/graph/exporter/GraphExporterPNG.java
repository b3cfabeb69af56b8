package de.allezo.io.file.graph.exporter;

import de.allezo.io.file.Exporter;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.PNGTranscoder;
import org.w3c.dom.svg.SVGDocument;

/**
 * Renders an SVG document into a PNG file on a white background.
 */
public class GraphExporterPNG implements Exporter {

	/**
	 * Writes doc as a PNG image of width x height pixels to target.
	 */
	public void export(SVGDocument doc, int width, int height, File target) throws IOException {
		PNGTranscoder transcoder = new PNGTranscoder();
		// Batik accepts these hints only as Float values, hence the casts.
		transcoder.addTranscodingHint(PNGTranscoder.KEY_WIDTH, (float) width);
		transcoder.addTranscodingHint(PNGTranscoder.KEY_HEIGHT, (float) height);
		// Without this hint, areas with nothing drawn on them stay transparent.
		transcoder.addTranscodingHint(PNGTranscoder.KEY_BACKGROUND_COLOR, Color.WHITE);
		try (OutputStream out = new FileOutputStream(target)) {
			transcoder.transcode(new TranscoderInput(doc), new TranscoderOutput(out));
		} catch (TranscoderException e) {
			throw new IOException("Could not render the model to " + target, e);
		}
	}
}
