/*
 * Exports a path model to PNG and checks that the picture is cropped to its drawing. drawnArea
 * bounds the non-white pixels, and those bounds must leave a margin of 10 to 30 pixels on each
 * side.
 */
package de.allezo.io.file.graph.exporter;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.allezo.TestModels;
import de.allezo.io.file.FileType;
import de.allezo.model.Model;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GraphExportTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void aModelIsExportedAsAPngCroppedToItsDrawing() throws Exception {
		Model model = TestModels.pathModel(
				TestModels.newProject(TestModels.importData("clean_test.xls"), folder.getRoot()));
		File png = new File(folder.getRoot(), "model.png");

		new GraphExport(model.getDrawController().getGraphInterface(), png.getPath(),
				new FileType(GraphExporterPNG.class)).exportGraph();

		BufferedImage image = ImageIO.read(png);
		assertNotNull(image);
		Rectangle drawn = drawnArea(image);
		// For a 400 by 300 image, outer is (10,10,380,280) and inner is (30,30,340,240), so the
		// drawing must begin 10 to 30 pixels in from every edge.
		Rectangle outer = new Rectangle(10, 10, image.getWidth() - 20, image.getHeight() - 20);
		Rectangle inner = new Rectangle(30, 30, image.getWidth() - 60, image.getHeight() - 60);
		assertTrue(image.getWidth() + "x" + image.getHeight() + " image, drawn " + drawn,
				drawn != null && outer.contains(drawn) && drawn.contains(inner));
	}

	/**
	 * The bounds of the pixels that are not white, or null if there are none.
	 */
	private static Rectangle drawnArea(BufferedImage image) {
		Rectangle drawn = null;
		for (int x = 0; x < image.getWidth(); x++)
			for (int y = 0; y < image.getHeight(); y++)
				if ((image.getRGB(x, y) & 0xFFFFFF) != 0xFFFFFF) {
					if (drawn == null)
						drawn = new Rectangle(x, y, 1, 1);
					else
						drawn.add(new Rectangle(x, y, 1, 1));
				}
		return drawn;
	}
}
