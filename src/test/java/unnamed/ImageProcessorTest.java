/*
 * Checks how linear data is rendered for display. A faint 16-bit mono frame goes through
 * ImageViewer.render, and a float RGB frame goes through ImageProcessor. Its constructor maps the
 * data into a 16-bit range in pixels, then stretch() and render() make the 8-bit view.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;

import org.junit.jupiter.api.Test;

class ImageProcessorTest {

	/**
	 * Upper median of band 0: after sorting, the element at length/2, which is index 2048 of 4096
	 * samples.
	 */
	private static int median(Raster r) {
		int[] s = r.getSamples(0, 0, r.getWidth(), r.getHeight(), 0, (int[]) null);
		java.util.Arrays.sort(s);
		return s[s.length / 2];
	}

	@Test
	void faintLinearDataIsStretchedToAVisibleBackground() throws Exception {
		// a dark 16-bit frame: background 1000 with noise, one bright star
		BufferedImage image = RawImageLoader.createImage(DataBuffer.TYPE_USHORT, 64, 64, 1);
		java.util.Random random = new java.util.Random(1);
		for (int y = 0; y < 64; y++) {
			for (int x = 0; x < 64; x++) {
				// Background from 1000 to 1039 (nextInt(40) gives 0 to 39), against a single star
				// of 60000.
				image.getRaster().setSample(x, y, 0, 1000 + random.nextInt(40));
			}
		}
		image.getRaster().setSample(32, 32, 0, 60000);
		BufferedImage shown = ImageViewer.render(new Object[] {null, image});
		assertEquals(BufferedImage.TYPE_BYTE_GRAY, shown.getType());
		// the median lands near a quarter of full scale, the star stays white, nothing is inverted
		assertEquals(64, median(shown.getRaster()), 3);
		assertEquals(255, shown.getRaster().getSample(32, 32, 0));
		assertTrue(shown.getRaster().getSample(0, 0, 0) < 255);
	}

	@Test
	void floatRgbDataIsScaledFromItsRangeIntoThreeBands() throws Exception {
		BufferedImage image = RawImageLoader.createImage(DataBuffer.TYPE_FLOAT, 8, 8, 3);
		for (int b = 0; b < 3; b++) {
			for (int i = 0; i < 64; i++) {
				// Band b runs from -1 to -1 + (b + 1), so the data spans -1 to 2 overall. The
				// lowest value must map to 0 and the top of band 2 to 65535.
				image.getRaster().setSample(i % 8, i / 8, b, -1f + i / 63f * (b + 1));
			}
		}
		ImageProcessor processor = new ImageProcessor(image);
		assertEquals(0, processor.pixels[0][0][0]);
		// Masked with 0xFFFF because pixels holds 16-bit values read as unsigned.
		assertEquals(65535, processor.pixels[2][7][7] & 0xFFFF);
		processor.stretch();
		BufferedImage shown = processor.render();
		assertEquals(3, shown.getRaster().getNumBands());
		// After stretching, the brightest pixel of band 2 is still full white and the darkest of
		// band 0 is black.
		assertEquals(255, shown.getRaster().getSample(7, 7, 2));
		assertEquals(0, shown.getRaster().getSample(0, 0, 0));
	}
}
