/*
 * Loads files through FileLoadWorker the way the open buttons do, then checks the shared static
 * tables the worker fills: MainFrame.fileEntries, AppPreferences.frameList with its table model,
 * and AppPreferences.resultTable. The open helper runs one worker to completion and then polls
 * until the entry count grows. The test clears those statics first, because they keep their
 * contents between tests in the same JVM.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;

import javax.imageio.ImageIO;
import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.Fits;

class FileLoadWorkerTest {

	@TempDir
	Path dir;

	/**
	 * Runs one worker for the given open command and returns once fileEntries has grown or after
	 * about five seconds (500 polls of 10 ms). A timeout is silent, so a missing row shows up
	 * later as a failed assertion.
	 */
	private void open(String command, File... files) throws Exception {
		int before = MainFrame.fileEntries.length;
		FileLoadWorker worker = new FileLoadWorker(files, command, false, null);
		worker.execute();
		// get() waits for doInBackground and rethrows its failure wrapped in an
		// ExecutionException.
		worker.get();
		// done() reaches the event dispatch thread through a Swing timer
		for (int i = 0; i < 500 && MainFrame.fileEntries.length == before; i++) {
			Thread.sleep(10);
		}
	}

	@Test
	void rowsGetTheTypeOfTheOpenButtonAndLightsTheResultTable() throws Exception {
		AstroPixelProcessor.consoleEnabled = false;
		AppPreferences.frameList.clear();
		MainFrame.fileEntries = new Object[0][];
		File fits = dir.resolve("l1.fits").toFile();
		// A one-row, two-column image; the BAYERPAT card is what column 18 of the first row must
		// report.
		BasicHDU<?> hdu = Fits.makeHDU(new short[][] {{1, 2}});
		hdu.getHeader().addValue("BAYERPAT", "BGGR", "");
		try (Fits f = new Fits()) {
			f.addHDU(hdu);
			f.write(fits);
		}
		File png = dir.resolve("l2.png").toFile();
		ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_BYTE_GRAY), "png", png);
		File dark = dir.resolve("d.png").toFile();
		ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_BYTE_GRAY), "png", dark);

		// Two lights in one call, then a master dark in a second call, so the third row is
		// appended to the rows already there.
		open("OpenLights", fits, png);
		open("OpenMasterDark", dark);

		assertEquals(3, MainFrame.fileEntries.length);
		assertEquals("Light", MainFrame.fileEntries[0][1]);
		assertEquals(fits, MainFrame.fileEntries[0][2]);
		assertEquals("BGGR", MainFrame.fileEntries[0][18]);
		assertEquals("no", MainFrame.fileEntries[1][18]);
		assertEquals(Boolean.TRUE, MainFrame.fileEntries[1][0]);
		assertEquals("MasterDark", MainFrame.fileEntries[2][1]);
		assertEquals(2, AppPreferences.resultTable.length);
		// assertSame shows that resultTable and frameList hold the same row arrays as fileEntries,
		// so an edit through one is seen through the others.
		assertSame(MainFrame.fileEntries[1], AppPreferences.resultTable[1]);
		assertSame(AppPreferences.frameList.get(2), MainFrame.fileEntries[2]);
		assertEquals(3, AppPreferences.frameListModel.getRowCount());
	}
}
