/*
 * Tests RawImageLoader.load on FITS files built with nom.tam, on TIFF and PNG files written
 * through ImageIO, and on broken or missing files. It also covers FrameWriter round trips and a
 * ColorProfiles conversion. The fits() helper writes one HDU whose header cards come as name/value
 * pairs, and samples() reads one band as ints. Loaded frames are Object arrays: the tests read the
 * image from slot 1, the file from slot 2, the header from slot 3 and the CFA pattern, or "no",
 * from slot 22.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.Fits;
import nom.tam.fits.FitsException;

class RawImageLoaderTest {

	@TempDir
	Path dir;

	private File fits(String name, Object data, String... cards) throws Exception {
		File file = dir.resolve(name).toFile();
		BasicHDU<?> hdu = Fits.makeHDU(data);
		// cards must have an even length; an odd count throws ArrayIndexOutOfBoundsException on
		// the last name.
		for (int i = 0; i < cards.length; i += 2) {
			// A value that looks numeric, such as "32768" or "-2", is written as a number card and
			// anything else as text, so BZERO and BSCALE are numbers while BAYERPAT stays a
			// string.
			if (cards[i + 1].matches("-?[0-9.]+")) {
				hdu.getHeader().addValue(cards[i], Double.parseDouble(cards[i + 1]), "");
			} else {
				hdu.getHeader().addValue(cards[i], cards[i + 1], "");
			}
		}
		try (Fits f = new Fits()) {
			f.addHDU(hdu);
			f.write(file);
		}
		return file;
	}

	private static int[] samples(Raster r, int band) {
		return r.getSamples(0, 0, r.getWidth(), r.getHeight(), band, (int[]) null);
	}

	@Test
	void unsigned16BitFitsKeepsValuesAndBayerPattern() throws Exception {
		// stored signed shorts with BZERO 32768 are the unsigned values 0, 32768, 65535, 33768
		File file = fits("light.fits", new short[][] {{-32768, 0}, {32767, 1000}}, "BZERO", "32768", "BAYERPAT", "GRBG");
		Object[] frame = RawImageLoader.load(file, "from file", false);
		Raster r = ((BufferedImage) frame[1]).getRaster();
		assertEquals(DataBuffer.TYPE_USHORT, r.getDataBuffer().getDataType());
		// a CFA frame holds each sample in the band of its colour: G R / B G
		assertArrayEquals(new int[] {0, 32768, 0, 0}, samples(r, 0));
		assertArrayEquals(new int[] {0, 0, 0, 33768}, samples(r, 1));
		assertArrayEquals(new int[] {0, 0, 65535, 0}, samples(r, 2));
		assertEquals("GRBG", frame[22]);
		assertEquals(file, frame[2]);
		// collapseCfa folds the per-colour bands back into one band that holds every raw sample in
		// place.
		assertArrayEquals(new int[] {0, 32768, 65535, 33768}, samples(RawImageLoader.collapseCfa(frame).getRaster(), 0));
	}

	@Test
	void forcedCfaOnPlainMonoAndSignedDataClipped() throws Exception {
		// Raw values -5 and 7 with no header cards at all.
		File file = fits("dark.fit", new short[][] {{-5, 7}});
		Object[] frame = RawImageLoader.load(file, "BGGR", true);
		// With BGGR forced, the first row is B G, so band 1 holds only the second pixel's 7.
		assertArrayEquals(new int[] {0, 7}, samples(((BufferedImage) frame[1]).getRaster(), 1));
		assertEquals("BGGR", frame[22]);
		// Forcing CFA with "from file" on a file without BAYERPAT gives RGGB.
		assertEquals("RGGB", RawImageLoader.load(file, "from file", true)[22]);
		Object[] mono = RawImageLoader.load(file, "BGGR", false);
		assertEquals("no", mono[22]);
		// Without forcing, the frame stays mono and -5 is clipped to 0.
		assertArrayEquals(new int[] {0, 7}, samples(((BufferedImage) mono[1]).getRaster(), 0));
	}

	@Test
	void floatFitsKeepsValuesAnd32BitIsNormalized() throws Exception {
		File flt = fits("flat.fits", new float[][] {{0.25f, 1.5f, -2f}}, "BSCALE", "2");
		Raster r = ((BufferedImage) RawImageLoader.load(flt, null, false)[1]).getRaster();
		assertEquals(DataBuffer.TYPE_FLOAT, r.getDataBuffer().getDataType());
		// BSCALE 2 doubles each stored float.
		assertArrayEquals(new float[] {0.5f, 3f, -4f}, r.getSamples(0, 0, 3, 1, 0, (float[]) null));
		assertEquals(65535.d, RawImageLoader.load(flt, null, false)[23]);
		// 32-bit ints with BZERO 2^31 span 0 to 4294967295 and load as floats 0 and 1, so they are
		// scaled by the full unsigned range.
		File i32 = fits("bias.fts", new int[][] {{Integer.MIN_VALUE, Integer.MAX_VALUE}}, "BZERO", "2147483648");
		r = ((BufferedImage) RawImageLoader.load(i32, null, false)[1]).getRaster();
		assertArrayEquals(new float[] {0f, 1f}, r.getSamples(0, 0, 2, 1, 0, (float[]) null), 1e-6f);
	}

	@Test
	void rgbCubeGivesThreeBandsAndNoCfa() throws Exception {
		// Three planes of one row with two pixels each, stored as signed bytes; (byte) 200 must
		// read back as the unsigned 200.
		byte[][][] cube = {{{10, 20}}, {{30, 40}}, {{50, (byte) 200}}};
		Object[] frame = RawImageLoader.load(fits("rgb.fits", cube, "BAYERPAT", "RGGB"), null, false);
		Raster r = ((BufferedImage) frame[1]).getRaster();
		assertEquals(DataBuffer.TYPE_BYTE, r.getDataBuffer().getDataType());
		assertArrayEquals(new int[] {10, 20}, samples(r, 0));
		assertArrayEquals(new int[] {50, 200}, samples(r, 2));
		// A three-plane cube ignores its BAYERPAT card.
		assertEquals("no", frame[22]);
	}

	@Test
	void tiffAndPngThroughImageIO() throws Exception {
		BufferedImage gray16 = new BufferedImage(2, 1, BufferedImage.TYPE_USHORT_GRAY);
		gray16.getRaster().setSamples(0, 0, 2, 1, 0, new int[] {100, 60000});
		File tif = dir.resolve("dark.tif").toFile();
		ImageIO.write(gray16, "tif", tif);
		Raster r = ((BufferedImage) RawImageLoader.load(tif, null, false)[1]).getRaster();
		assertEquals(DataBuffer.TYPE_USHORT, r.getDataBuffer().getDataType());
		assertArrayEquals(new int[] {100, 60000}, samples(r, 0));

		BufferedImage argb = new BufferedImage(2, 1, BufferedImage.TYPE_INT_ARGB);
		// 0xff102030 is red 0x10, green 0x20, blue 0x30. The alpha band is dropped on load, which
		// leaves three bands.
		argb.setRGB(0, 0, 0xff102030);
		argb.setRGB(1, 0, 0xffa0b0c0);
		// The upper-case .PNG extension must still be read.
		File png = dir.resolve("flat.PNG").toFile();
		ImageIO.write(argb, "png", png);
		r = ((BufferedImage) RawImageLoader.load(png, null, false)[1]).getRaster();
		assertEquals(3, r.getNumBands());
		assertArrayEquals(new int[] {0x10, 0xa0}, samples(r, 0));
		assertArrayEquals(new int[] {0x30, 0xc0}, samples(r, 2));
	}

	@Test
	void brokenOrMissingFilesGiveTheExceptionsOfTheirDialogs() throws Exception {
		File broken = dir.resolve("broken.fits").toFile();
		Files.write(broken.toPath(), "SIMPLE  = nonsense this is no fits header".getBytes());
		// Each failure has its own exception type: FitsException for a bad header,
		// FileNotFoundException for a missing file, IOException for bytes ImageIO cannot read.
		assertThrows(FitsException.class, () -> RawImageLoader.load(broken, null, false));
		assertThrows(java.io.FileNotFoundException.class, () -> RawImageLoader.load(dir.resolve("none.fits").toFile(), null, false));
		File notImage = dir.resolve("text.png").toFile();
		Files.write(notImage.toPath(), new byte[] {1, 2, 3});
		assertThrows(java.io.IOException.class, () -> RawImageLoader.load(notImage, null, false));
	}

	@Test
	void frameWriterRoundTripsFitsHeaderAndTiff() throws Exception {
		Object[] frame = RawImageLoader.load(fits("m.fits", new short[][] {{-32768, 0, 32767}}, "BZERO", "32768", "EXPTIME", "30", "BAYERPAT", "RGGB"), null, false);
		// OBJECT is added before writing and must survive the round trip along with EXPTIME from
		// the source header.
		FrameWriter.setCard(frame, "OBJECT", "M42", "target");
		File out = dir.resolve("out.fits").toFile();
		FrameWriter.write(frame, out, 16, null);
		Object[] back = RawImageLoader.load(out, null, false);
		assertArrayEquals(new int[] {0, 32768, 65535}, samples(RawImageLoader.collapseCfa(back).getRaster(), 0));
		nom.tam.fits.Header header = (nom.tam.fits.Header) back[3];
		assertEquals(30.d, header.getDoubleValue("EXPTIME"), 1e-9);
		assertEquals("M42", header.getStringValue("OBJECT"));
		assertEquals("RGGB", back[22]);

		File tif = dir.resolve("out.tif").toFile();
		// -32 writes floats, so the TIFF reloads 0, 32768 and 65535 each divided by 65535.
		FrameWriter.write(frame, tif, -32, null);
		Raster r = ((BufferedImage) RawImageLoader.load(tif, null, false)[1]).getRaster();
		assertArrayEquals(new float[] {0f, 32768f / 65535f, 1f}, r.getSamples(0, 0, 3, 1, 0, (float[]) null), 1e-6f);

		// a colour frame written with the gray profile is one band; a profile keeps an alpha band
		Object[] colour = new Object[50];
		colour[1] = RawImageLoader.createImage(DataBuffer.TYPE_USHORT, 2, 1, 3);
		((BufferedImage) colour[1]).getRaster().setPixel(1, 0, new int[] {65535, 65535, 65535});
		File png = dir.resolve("gray.png").toFile();
		FrameWriter.write(colour, png, 16, "Linear Gray");
		Raster gray = ImageIO.read(png).getRaster();
		assertEquals(1, gray.getNumBands());
		// White in all three bands becomes gray at 65535, within 2 counts.
		assertEquals(65535, gray.getSample(1, 0, 0), 2);
		BufferedImage rgba = new BufferedImage(1, 1, BufferedImage.TYPE_4BYTE_ABGR);
		rgba.getRaster().setPixel(0, 0, new int[] {10, 128, 250, 77});
		// Conversion to this sRGB profile must keep all four samples of the pixel exactly, alpha
		// 77 included.
		assertArrayEquals(new int[] {10, 128, 250, 77}, ColorProfiles.convertToProfile(rgba, "sRGB v2.1 java").getRaster().getPixel(0, 0, (int[]) null));
	}
}
