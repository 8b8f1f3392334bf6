/*
 * Builds a small uncompressed DNG in memory, writes it to a temporary directory and decodes it
 * through LibRawConverter.read after LibRawLoader has loaded the library once for the class. Each
 * read fills an Object array whose slot 1 holds the image and slot 22 the pattern name, and the
 * test checks the samples against the black and white level scaling for the CFA, mono and
 * demosaiced choices of the demosaic box. A text file shows the error code of an unreadable file.
 * The combo boxes and AppPreferences flags are replaced before and restored after each test,
 * because they are static and shared.
 */
package com.dalrivio.astropixelprocessor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JComboBox;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import unnamed.AppPreferences;
import unnamed.LibRawConverter;

/**
 * Camera RAW through the libraries LibRawLoader extracts and loads, as at start-up.
 */
class LibRawConverterTest {

	/**
	 * A 32 by 24 frame whose samples run from BLACK 64 to WHITE 4095.
	 */
	static final int WIDTH = 32, HEIGHT = 24, BLACK = 64, WHITE = 4095;

	@TempDir
	Path dir;

	/**
	 * Captured when the test instance is built, so restoreSettings can put back the values from
	 * before the test.
	 */
	final boolean forceCfa = AppPreferences.forceCfa, whiteBalance = AppPreferences.cameraWhiteBalance,
			colorMatrix = AppPreferences.cameraColorMatrix;
	final String pattern = AppPreferences.demosaicPattern;
	final JComboBox<Object> demosaicBox = AstroPixelProcessor.demosaicBox, colorBox = AstroPixelProcessor.colorBox;

	@BeforeAll
	static void loadLibRaw() {
		// Loaded only when start-up has not done it already.
		if (!AstroPixelProcessor.libRawLoaded) {
			LibRawLoader.loadLibrary();
		}
	}

	@BeforeEach
	void headlessBoxes() {
		// Fresh boxes built from the value arrays give a known selection without the main window.
		AstroPixelProcessor.demosaicBox = new JComboBox<Object>(AstroPixelProcessor.demosaicValues);
		AstroPixelProcessor.colorBox = new JComboBox<Object>(AstroPixelProcessor.colorOptions);
	}

	@AfterEach
	void restoreSettings() {
		AstroPixelProcessor.demosaicBox = demosaicBox;
		AstroPixelProcessor.colorBox = colorBox;
		AppPreferences.forceCfa = forceCfa;
		AppPreferences.cameraWhiteBalance = whiteBalance;
		AppPreferences.cameraColorMatrix = colorMatrix;
		AppPreferences.demosaicPattern = pattern;
	}

	static int raw(int x, int y) {
		// Synthetic sample within 64..4095: the modulus 4032 is the width of that range, and
		// raw(3,2) = 64 + (111 + 202) = 377.
		return BLACK + (x * 37 + y * 101) % (WHITE - BLACK + 1);
	}

	static int scaled(int x, int y) {
		// Maps BLACK to 0 and WHITE to 65535; raw(3,2) = 377 gives round(313 * 65535 / 4031) =
		// 5089.
		return (int) Math.round((raw(x, y) - BLACK) * 65535.0 / (WHITE - BLACK));
	}

	static void tag(ByteBuffer b, int tag, int type, int count, int value) {
		// Writes one 12-byte IFD entry: tag, type, count and a value, which TIFF stores inline
		// when it fits in four bytes.
		b.putShort((short) tag).putShort((short) type).putInt(count).putInt(value);
	}

	/** An uncompressed 16-bit RGGB CFA DNG: one IFD, one strip, values inline. */
	File dng() throws IOException {
		// An 8-byte header, the 2-byte entry count, 15 entries of 12 bytes and the 4-byte next IFD
		// offset put the strip at byte 194.
		int entries = 15, data = 8 + 2 + entries * 12 + 4;
		ByteBuffer b = ByteBuffer.allocate(data + WIDTH * HEIGHT * 2).order(ByteOrder.LITTLE_ENDIAN);
		// Little-endian TIFF header: byte order mark, magic 42 and the first IFD at offset 8, then
		// the entry count.
		b.put((byte) 'I').put((byte) 'I').putShort((short) 42).putInt(8).putShort((short) entries);
		tag(b, 254, 4, 1, 0); // NewSubFileType: main image
		tag(b, 256, 4, 1, WIDTH);
		tag(b, 257, 4, 1, HEIGHT);
		tag(b, 258, 3, 1, 16); // BitsPerSample
		tag(b, 259, 3, 1, 1); // no compression
		tag(b, 262, 3, 1, 32803); // PhotometricInterpretation CFA
		tag(b, 273, 4, 1, data); // StripOffsets
		tag(b, 277, 3, 1, 1); // SamplesPerPixel
		tag(b, 278, 4, 1, HEIGHT); // RowsPerStrip
		tag(b, 279, 4, 1, WIDTH * HEIGHT * 2); // StripByteCounts
		tag(b, 33421, 3, 2, 2 | 2 << 16); // CFARepeatPatternDim 2x2
		tag(b, 33422, 1, 4, 0x02010100); // CFAPattern R G G B
		tag(b, 50706, 1, 4, 0x0401); // DNGVersion 1.4
		tag(b, 50714, 3, 1, BLACK); // BlackLevel
		tag(b, 50717, 3, 1, WHITE); // WhiteLevel
		// A zero next IFD offset ends the chain after this single IFD.
		b.putInt(0);
		for (int y = 0; y < HEIGHT; y++) {
			for (int x = 0; x < WIDTH; x++) {
				// Samples go row by row as 16-bit little-endian values, 32 * 24 * 2 = 1536 bytes.
				b.putShort((short) raw(x, y));
			}
		}
		return Files.write(dir.resolve("frame.dng"), b.array()).toFile();
	}

	@Test
	void decodesDngAsCfaAndDemosaiced() throws IOException {
		// The load log is the failure message, so a missing library reports why.
		assertTrue(AstroPixelProcessor.libRawLoaded, AstroPixelProcessor.libRawLog);
		// the converter found LibRaw among the libraries loaded, not in the system's library path
		assertFalse(Files.readString(Path.of("/proc/self/maps")).contains("libraw_r.so"));
		File file = dng();
		Object[] frame = new Object[50];

		// With camera white balance and colour matrix off, the expected values are the plain level
		// scaling.
		AppPreferences.cameraWhiteBalance = false;
		AppPreferences.cameraColorMatrix = false;
		// force Bayer CFA with AAHD selected, then "CFA (no demosaic)" without it: the same CFA data
		for (int entry : new int[] {0, 3}) {
			AppPreferences.forceCfa = entry == 0;
			// The first pattern option leaves the file's own RGGB in slot 22; setting GBRG below
			// replaces it.
			AppPreferences.demosaicPattern = AstroPixelProcessor.demosaicOptions[0];
			AstroPixelProcessor.demosaicBox.setSelectedIndex(entry);
			assertEquals(0, LibRawConverter.read(file, frame));
			assertEquals("RGGB", frame[22]);
			Raster cfa = ((BufferedImage) frame[1]).getRaster();
			assertEquals(1, cfa.getNumBands());
			for (int y = 0; y < HEIGHT; y++) {
				for (int x = 0; x < WIDTH; x++) {
					// Every CFA site must equal the scaled raw value exactly, with its coordinates
					// as the message.
					assertEquals(scaled(x, y), cfa.getSample(x, y, 0), x + "," + y);
				}
			}
			AppPreferences.demosaicPattern = "GBRG";
			assertEquals(0, LibRawConverter.read(file, frame));
			assertEquals("GBRG", frame[22]);
		}
		// "mono (no CFA)": the same data, one band and no pattern
		AppPreferences.demosaicPattern = AstroPixelProcessor.demosaicOptions[0];
		AstroPixelProcessor.demosaicBox.setSelectedIndex(2);
		assertEquals(0, LibRawConverter.read(file, frame));
		assertEquals("no", frame[22]);
		Raster mono = ((BufferedImage) frame[1]).getRaster();
		assertEquals(1, mono.getNumBands());
		// Mono keeps the CFA samples, so (3,2) must read 5089.
		assertEquals(scaled(3, 2), mono.getSample(3, 2, 0));

		// Index 0 gives a demosaiced image with three bands at the full width.
		AstroPixelProcessor.demosaicBox.setSelectedIndex(0);
		assertEquals(0, LibRawConverter.read(file, frame));
		assertEquals("no", frame[22]);
		Raster rgb = ((BufferedImage) frame[1]).getRaster();
		assertEquals(3, rgb.getNumBands());
		assertEquals(WIDTH, rgb.getWidth());
		// each site keeps its own sample in its colour's band: red (2,2), green (3,2), blue (3,3)
		assertEquals(scaled(2, 2), rgb.getSample(2, 2, 0), 1);
		assertEquals(scaled(3, 2), rgb.getSample(3, 2, 1), 1);
		assertEquals(scaled(3, 3), rgb.getSample(3, 3, 2), 1);
	}

	@Test
	void notARawFileGivesLibRawError() throws IOException {
		// 6000 bytes of plain text with no RAW structure.
		File file = Files.write(dir.resolve("frame.cr2"), "not a raw file ".repeat(400).getBytes()).toFile();
		Object[] frame = new Object[50];
		assertEquals(-2, LibRawConverter.read(file, frame)); // LIBRAW_FILE_UNSUPPORTED
		// A failed read leaves the image slot empty.
		assertNull(frame[1]);
	}
}
