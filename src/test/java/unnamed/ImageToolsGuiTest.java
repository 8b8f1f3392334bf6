/*
 * Drives the image tools through the real main window, which is started once for the class. A test
 * frame is written, loaded and shown in the viewer. Each tool is then clicked, its question
 * answered Yes, its settings filled in and its output file read back. Each tool works on the
 * previous tool's result, so output names grow by one suffix per step and the steps must run in
 * this order. press() clicks through invokeLater because the button opens a modal dialog, which
 * would block invokeAndWait.
 */
package unnamed;

import static com.dalrivio.astropixelprocessor.GuiTests.startProgram;
import static com.dalrivio.astropixelprocessor.GuiTests.click;
import static com.dalrivio.astropixelprocessor.GuiTests.dialog;
import static com.dalrivio.astropixelprocessor.GuiTests.find;
import static com.dalrivio.astropixelprocessor.GuiTests.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.io.File;
import java.nio.file.Path;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nom.tam.fits.Fits;

/**
 * The image tools as a user drives them on the frame in the viewer: each tool's button, "Yes" to
 * use the viewed image, its settings, and the file it writes. Needs a display (xvfb-run).
 */
class ImageToolsGuiTest {

	/**
	 * Static, so the one started program and all helpers share a single folder for the whole
	 * class.
	 */
	@TempDir
	static Path dir;

	@BeforeAll
	static void start() throws Exception {
		startProgram();
	}

	@Test
	void toolsOnTheViewedFrameWriteTheirResults() throws Exception {
		AppPreferences.workingDirectory = dir.toFile();
		AppPreferences.saveAll();
		// The same synthetic sky as in ImageProcessingTaskTest, with a different seed.
		Object[] sky = ImageProcessingTaskTest.frame(DataBuffer.TYPE_USHORT, 3, new double[] {1000, 1200, 900}, 8,
				new double[] {5000, 5000, 5000}, 10, new java.util.Random(3));
		File file = dir.resolve("light.fits").toFile();
		FrameWriter.write(sky, file, 16, null);
		Object[] shown = RawImageLoader.load(file, "from file", false);
		SwingUtilities.invokeAndWait(() -> ImageViewer.showFrame(shown));

		// The left and right 16-column medians must agree in every band once the gradient of 8 per
		// column is gone.
		Raster lp = run("remove light pollution", "light-lp.fits");
		for (int b = 0; b < 3; b++) {
			assertEquals(ImageProcessingTaskTest.median(lp, b, 0, 16), ImageProcessingTaskTest.median(lp, b, 48, 64), 5);
		}

		press("add / multiply", "Yes");
		waitFor(() -> AstroPixelProcessor.panelShown);
		Container panel = (Container) AstroPixelProcessor.panelScrollPane.getViewport().getView();
		// The first text field of the panel gets 100, and the sample pixel of the result must be
		// exactly 100 higher.
		SwingUtilities.invokeAndWait(() -> find(panel, JTextField.class, null).setText("100"));
		click(panel, "add/subtract data");
		Raster added = written("light-lp-add.fits");
		assertEquals(lp.getSample(30, 20, 1) + 100, added.getSample(30, 20, 1));

		// Spinner values 5 and 3 give a crop that starts at (5,3) and is 54×58. That matches
		// trimming 5 columns and 3 rows from each side of 64×64.
		SwingUtilities.invokeAndWait(() -> {
			AstroPixelProcessor.xSpinner.setValue(5);
			AstroPixelProcessor.ySpinner.setValue(3);
		});
		Raster cropped = run("crop", "light-lp-add-crop.fits");
		assertEquals(54, cropped.getWidth());
		assertEquals(58, cropped.getHeight());
		assertEquals(added.getSample(5, 3, 0), cropped.getSample(0, 0, 0));

		press("rotate / resize", "Yes");
		JDialog settings = dialog("OK");
		SwingUtilities.invokeAndWait(() -> {
			// Fields reading 0 become 90 and the others 0,5. The 54×58 crop must come out turned
			// and halved as 29×27.
			for (Component c : find(settings, StatusPanel.class, null).getComponents()) {
				if (c instanceof JTextField) {
					((JTextField) c).setText(((JTextField) c).getText().equals("0") ? "90" : "0,5");
				}
			}
		});
		click(settings, "OK");
		Raster turned = written("light-lp-add-crop-rotate-resize.fits");
		assertEquals(29, turned.getWidth());
		assertEquals(27, turned.getHeight());

		press("modify header", "Yes");
		JDialog header = dialog("OK");
		// The FITS card typed here must come back as OBJECT in the header of the written file.
		SwingUtilities.invokeAndWait(() -> find(header, JTextArea.class, true).setText("OBJECT = 'M 42'"));
		click(header, "OK");
		written("light-lp-add-crop-rotate-resize-header.fits");
		try (Fits fits = new Fits(dir.resolve("light-lp-add-crop-rotate-resize-header.fits").toFile())) {
			assertEquals("M 42", fits.getHDU(0).getHeader().getStringValue("OBJECT"));
		}

		// after those Yes answers, a question closed by its close box starts nothing
		for (String tool : new String[] {"add / multiply", "crop", "rotate / resize", "modify header"}) {
			AbstractButton b = find(AstroPixelProcessor.mainFrame, AbstractButton.class, tool);
			SwingUtilities.invokeLater(b::doClick);
			JDialog question = dialog("Yes");
			// WINDOW_CLOSING stands for the close box being used.
			SwingUtilities.invokeAndWait(() -> question.dispatchEvent(new WindowEvent(question, WindowEvent.WINDOW_CLOSING)));
			// An empty invokeAndWait lets events queued by the close run before applicationIdle is
			// checked.
			SwingUtilities.invokeAndWait(() -> { });
			assertTrue(AppPreferences.applicationIdle, tool);
		}
	}

	/** clicks the tool, answers Yes and returns the written frame */
	private static Raster run(String tool, String result) throws Exception {
		press(tool, "Yes");
		return written(result);
	}

	/**
	 * Waits until the file exists, the program is idle and the viewer shows that file by name in
	 * slot 0, then loads it from disk.
	 */
	private static Raster written(String name) throws Exception {
		File file = dir.resolve(name).toFile();
		waitFor(() -> file.exists() && AppPreferences.applicationIdle && ImageViewer.imageData != null
				&& file.getName().equals(ImageViewer.imageData[0]));
		return ((BufferedImage) RawImageLoader.load(file, "from file", false)[1]).getRaster();
	}

	/** clicks a button of the main window (it opens a modal dialog) and one of the dialog */
	private static void press(String button, String answer) throws Exception {
		AbstractButton b = find(AstroPixelProcessor.mainFrame, AbstractButton.class, button);
		SwingUtilities.invokeLater(b::doClick);
		click(dialog(answer), answer);
	}
}
