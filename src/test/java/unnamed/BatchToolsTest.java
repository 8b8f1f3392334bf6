/*
 * Runs the batch tools on small hand-built frame records and checks the samples they produce. The
 * tools covered are add and multiply through a FITS round trip, the arithmetic panel refusing a
 * blank value, clockwise rotation and halving, cropping with its CFA shift, the ordering of a crop
 * rectangle, and header changes written to FITS. A record is an Object[50] whose index 1 holds the
 * image and index 22 the CFA pattern or "no", so any tool that moves pixels must keep that pattern
 * in step. Written files go to a temporary directory for each test.
 */
package unnamed;

import static com.dalrivio.astropixelprocessor.GuiTests.click;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Component;
import java.awt.Container;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nom.tam.fits.Fits;
import nom.tam.fits.Header;

class BatchToolsTest {

	@TempDir
	Path dir;

	@BeforeEach
	void noConsole() {
		AstroPixelProcessor.consoleEnabled = false;
	}

	/**
	 * Samples fill the single band row by row, so a call needs w times h values; index 15 starts
	 * as a zeroed int[4].
	 */
	private static Object[] frame(String name, int w, int h, int... samples) {
		Object[] f = new Object[50];
		f[0] = name;
		f[1] = RawImageLoader.createImage(DataBuffer.TYPE_USHORT, w, h, 1);
		f[15] = new int[4];
		f[22] = "no";
		((BufferedImage) f[1]).getRaster().setSamples(0, 0, w, h, 0, samples);
		return f;
	}

	private static int[] samples(Object[] f) {
		Raster r = ((BufferedImage) f[1]).getRaster();
		return r.getSamples(0, 0, r.getWidth(), r.getHeight(), 0, (int[]) null);
	}

	/** as the worker does for each chosen file: load, apply, write; then read the written file */
	private int[] addOrMultiply(String name, String cfa, boolean add, double value, int... values) throws Exception {
		AppPreferences.workingDirectory = dir.toFile();
		File file = dir.resolve(name + ".fits").toFile();
		Object[] source = frame(name + ".fits", 2, 2, values);
		source[22] = cfa;
		FrameWriter.write(source, file, 16, null);
		Object[] result = BatchWorker.apply(RawImageLoader.load(file, null, false), add, value);
		File written = ImagePadder.writeResult(result, add ? "add" : "multiply", false);
		assertEquals(name + (add ? "-add" : "-multiply") + ".fits", written.getName());
		Object[] read = RawImageLoader.load(written, null, false);
		assertEquals(cfa, read[22]);
		// Results are collapsed to one band so that mono and CFA files compare as the same 2 x 2
		// mosaic.
		return RawImageLoader.collapseCfa(read).getRaster().getSamples(0, 0, 2, 2, 0, (int[]) null);
	}

	@Test
	void addingAndMultiplying16BitFits() throws Exception {
		// 16-bit results clip: 65500 + 100 gives 65535, not 65600.
		assertArrayEquals(new int[] {100, 1100, 40100, 65535}, addOrMultiply("a", "no", true, 100, 0, 1000, 40000, 65500));
		// Subtraction clips at zero: 0 - 100 stays 0, while 3100 - 100 is 3000.
		assertArrayEquals(new int[] {0, 400, 3000, 65435}, addOrMultiply("b", "no", true, -100, 0, 500, 3100, 65535));
		// 40000 times 2 clips to 65535, while 3 times 2 gives 6.
		assertArrayEquals(new int[] {0, 2000, 65535, 6}, addOrMultiply("c", "no", false, 2, 0, 1000, 40000, 3));
		// CFA data: each pixel once, not once per band
		assertArrayEquals(new int[] {100, 1100, 40100, 65535}, addOrMultiply("d", "RGGB", true, 100, 0, 1000, 40000, 65500));
	}

	@Test
	void anEmptyValueKeepsTheArithmeticPanelOpen() throws Exception {
		AstroPixelProcessor.panelScrollPane = new JScrollPane();
		AstroPixelProcessor.viewerContainer = new JPanel();
		AstroPixelProcessor.imageViewerPane = new JPanel();
		AstroPixelProcessor.mainSplitPane = new JSplitPane();
		AstroPixelProcessor.sidePanel = new JPanel();
		// The constructor does not return while the panel is open, as the later isDone check
		// shows, so it runs on another thread while the test drives the panel.
		CompletableFuture<ArithmeticPanel> waiting = CompletableFuture.supplyAsync(() -> new ArithmeticPanel(new BatchAddMultiplyListener()));
		// Polls until the panel has been placed in the scroll pane's viewport.
		while (AstroPixelProcessor.panelScrollPane.getViewport().getView() == null) {
			Thread.sleep(10);
		}
		Container panel = (Container) AstroPixelProcessor.panelScrollPane.getViewport().getView();
		SwingUtilities.invokeAndWait(() -> {
			for (Component c : panel.getComponents()) {
				if (c instanceof JTextField) {
					((JTextField) c).setText("  ");
				}
			}
		});
		click(panel, "add/subtract data");
		click(panel, "multiply/divide data");
		// Gives the clicks time to act before checking that the panel has not closed.
		Thread.sleep(100);
		assertFalse(waiting.isDone());
		click(panel, "cancel");
		// The timeout turns a panel that fails to close on cancel into a failure rather than a
		// hang.
		ArithmeticPanel result = waiting.get(5, TimeUnit.SECONDS);
		assertFalse(result.isConfirmed());
		assertNull(result.getMode());
	}

	@Test
	void rotatingTurnsClockwiseAndResizingHalves() {
		// 1 2 3      4 1
		// 4 5 6  ->  5 2
		//            6 3
		Object[] turned = RotateResizeWorker.rotate(frame("r.fits", 3, 2, 1, 2, 3, 4, 5, 6), 90);
		assertEquals(2, ((BufferedImage) turned[1]).getWidth());
		assertArrayEquals(new int[] {4, 1, 5, 2, 6, 3}, samples(turned));
		// Each output sample equals the mean of its 2 x 2 block: the top-left block 0, 2, 2, 4
		// gives 2, and the bottom-right block 1, 3, 5, 7 gives 4.
		Object[] half = RotateResizeWorker.resize(frame("s.fits", 4, 4, 0, 2, 10, 10, 2, 4, 10, 10, 0, 0, 1, 3, 0, 0, 5, 7), 0.5);
		assertArrayEquals(new int[] {2, 10, 0, 4}, samples(half));
		Object[] cfa = frame("t.fits", 2, 2, 1, 2, 3, 4);
		cfa[1] = RawImageLoader.expandCfa((BufferedImage) cfa[1], "RGGB");
		cfa[22] = "RGGB";
		Object[] turnedCfa = RotateResizeWorker.rotate(cfa, 90);
		// Turning R G / G B clockwise puts G R on top and B G below, hence GRBG, and the collapsed
		// mosaic reads 3 1 / 4 2, as in the plain case.
		assertEquals("GRBG", turnedCfa[22]);
		assertArrayEquals(new int[] {3, 1, 4, 2}, RawImageLoader.collapseCfa(turnedCfa).getRaster().getSamples(0, 0, 2, 2, 0, (int[]) null));
	}

	@Test
	void croppingKeepsTheRectangleAndMovesTheCfaPattern() {
		Object[] f = frame("c.fits", 4, 3, 0, 1, 2, 3, 10, 11, 12, 13, 20, 21, 22, 23);
		f[22] = "RGGB";
		Object[] out = FrameCropWorker.crop(f, 1, 1, 3, 5);
		// The kept samples 11, 12, 21, 22 are the 2 x 2 block that starts at column 1, row 1.
		assertArrayEquals(new int[] {11, 12, 21, 22}, samples(out));
		assertArrayEquals(new int[] {1, 1, 1, 0}, (int[]) out[15]);
		// Starting one column and one row into RGGB puts blue at the new origin, so the pattern
		// becomes BGGR.
		assertEquals("BGGR", out[22]);
	}

	@Test
	void aRectangleDrawnTowardTheTopLeftAtActualPixelsIsOrdered() {
		ImageViewer.createViews();
		MainFrame.fileList = new DefaultListSelectionModel();
		AstroPixelProcessor.tabbedPane = new JTabbedPane();
		for (int i = 0; i < 4; i++) {
			AstroPixelProcessor.tabbedPane.addTab("" + i, new JPanel());
		}
		AstroPixelProcessor.mainPanel = new JPanel();
		AstroPixelProcessor.cropPanel = new JPanel();
		AstroPixelProcessor.cropPromptLabel = new JLabel();
		AstroPixelProcessor.cropCancelButton = new JButton();
		ImageViewer.imageData = frame("v.fits", 4, 3, new int[12]);
		MainFrame.singleView.mode = 1;
		// The drag ends above and to the left of its start, so the end values are smaller than the
		// start values.
		MainFrame.cropStartX = 40;
		MainFrame.cropStartY = 30;
		MainFrame.cropEndX = 10;
		MainFrame.cropEndY = 5;
		new CropModeSwitch(null).run();
		// The bounds come out ordered, with minimum 10, 5 and maximum 40, 30, whichever way the
		// drag went.
		assertArrayEquals(new int[] {10, 5, 40, 30}, new int[] {MainFrame.boundsMinX, MainFrame.boundsMinY, MainFrame.boundsMaxX, MainFrame.boundsMaxY});
		MainFrame.boundsMinX = MainFrame.boundsMaxX = MainFrame.boundsMinY = MainFrame.boundsMaxY = 0;
	}

	@Test
	void aChangedCfaPatternAndCardAreReadBackFromTheWrittenFits() throws Exception {
		AppPreferences.workingDirectory = dir.toFile();
		Object[] f = frame("m.png", 2, 2, 1, 2, 3, 4);
		// Header cards are joined with the platform line separator, one card per line.
		ImageLoadWorker.modify(f, "GRBG", "OBJECT = 'M 31' / target" + System.lineSeparator() + "EXPTIME = 120.5");
		File written = ImagePadder.writeResult(f, "header", true);
		// The .png suffix is replaced, giving the -header.fits name.
		assertEquals("m-header.fits", written.getName());
		assertEquals("GRBG", RawImageLoader.load(written, null, false)[22]);
		try (Fits fits = new Fits(written)) {
			Header header = fits.getHDU(0).getHeader();
			assertEquals("M 31", header.getStringValue("OBJECT"));
			assertEquals(120.5, header.getDoubleValue("EXPTIME"), 0);
		}
	}

}
