/*
 * Sets up a minimal file table, viewer and ListPanel on the event dispatch thread with three small
 * PNG frames. It then fires the viewer's key actions to check that a step selects the next row and
 * loads its frame. cropConfirmed is cleared before each step and polled afterward as the sign that
 * the load finished. The second step calls resetFrameStep first, because a repeated
 * selectNextFrame without it does not advance, as the first block shows.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;

import javax.imageio.ImageIO;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

class ImageViewerTest {

	@TempDir
	Path dir;

	@Test
	void selectingRowsShowsTheirFramesOneStepPerKeyPress() throws Exception {
		AstroPixelProcessor.consoleEnabled = false;
		AstroPixelProcessor.demosaicPatternBox = new JComboBox<Object>(AstroPixelProcessor.demosaicOptions);
		AstroPixelProcessor.forceCfaBox = new JCheckBox();
		File[] files = new File[3];
		for (int i = 0; i < 3; i++) {
			files[i] = dir.resolve("f" + i + ".png").toFile();
			// Widths 4, 5 and 6 tell the frames apart; row 1 is recognised below by its width of
			// 5.
			ImageIO.write(new BufferedImage(4 + i, 3, BufferedImage.TYPE_BYTE_GRAY), "png", files[i]);
		}
		SwingUtilities.invokeAndWait(() -> {
			AppPreferences.frameList.clear();
			for (File file : files) {
				// Rows hold the checkbox flag, the frame type and the file, in that order.
				AppPreferences.frameList.add(new Object[] {true, "Light", file});
			}
			MainFrame.fileTable = new JTable(AppPreferences.frameListModel);
			MainFrame.fileList = MainFrame.fileTable.getSelectionModel();
			ImageViewer.createViews();
			new ListPanel(MainFrame.fileTable);
			MainFrame.fileEntries = AppPreferences.frameList.toArray(new Object[0][]);
			ImageViewer.cropConfirmed = false;
			// the key held down: only the first press steps
			ImageViewer.viewerPanel.getActionMap().get("selectNextFrame").actionPerformed(new ActionEvent(this, 0, ""));
			ImageViewer.viewerPanel.getActionMap().get("selectNextFrame").actionPerformed(new ActionEvent(this, 0, ""));
		});
		assertEquals(0, MainFrame.fileTable.getSelectedRow());
		// Waits up to about five seconds for the frame load to finish.
		for (int i = 0; i < 500 && !ImageViewer.cropConfirmed; i++) {
			Thread.sleep(10);
		}
		assertNotNull(ImageViewer.imageData);
		// The viewer's frame keeps the same File object as the table row, in slot 2.
		assertSame(files[0], ImageViewer.imageData[2]);
		assertEquals(files[0], MainFrame.selectedFile);

		SwingUtilities.invokeAndWait(() -> {
			ImageViewer.cropConfirmed = false;
			ImageViewer.viewerPanel.getActionMap().get("resetFrameStep").actionPerformed(null);
			ImageViewer.viewerPanel.getActionMap().get("selectNextFrame").actionPerformed(null);
		});
		for (int i = 0; i < 500 && !ImageViewer.cropConfirmed; i++) {
			Thread.sleep(10);
		}
		assertEquals(1, MainFrame.fileTable.getSelectedRow());
		assertEquals(5, ((BufferedImage) ImageViewer.imageData[1]).getWidth());
		// The loading flag must be cleared once the frame is shown.
		assertTrue(!MainFrame.isLoading);
	}
}
