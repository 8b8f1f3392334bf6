package unnamed;

import com.dalrivio.astropixelprocessor.ConsolePanel;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.WritableRaster;
import java.io.File;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Builds the new frames of the image tools: a canvas of another size in the data model of the
 * source frame, rows written within the range of the data type, and the result written to the
 * working directory.
 */
class ImagePadder {

	/**
	 * Returns a copy of the frame record whose entry 1 is a blank image of the new size, with the
	 * data type and band count of the source image. The other entries are shared with the source.
	 */
	static Object[] createCanvas(Object[] source, int width, int height) {
		BufferedImage image = (BufferedImage) source[1];
		Object[] canvas = source.clone();
		canvas[1] = RawImageLoader.createImage(image.getRaster().getDataBuffer().getDataType(),
				width, height, image.getRaster().getNumBands());
		return canvas;
	}

	/**
	 * The CFA pattern of a CFA frame (3 bands, each sample in the band of its CFA colour, 0 in the
	 * others), null for RGB and mono frames.
	 */
	static String cfaPattern(Object[] frame) {
		Object pattern = frame[22];
		return ((BufferedImage) frame[1]).getRaster().getNumBands() == 3 && pattern instanceof String
				&& ((String) pattern).matches("RGGB|BGGR|GRBG|GBRG") ? (String) pattern : null;
	}

	/**
	 * Whether band holds data at x, y: always without a CFA pattern, else only in the band of the
	 * CFA colour there.
	 */
	static boolean holds(String pattern, int x, int y, int band) {
		return pattern == null || "RGB".indexOf(pattern.charAt((y % 2) * 2 + x % 2)) == band;
	}

	/**
	 * Writes one row of a band. Byte and ushort data are rounded and clipped to 0..255 / 0..65535,
	 * since the raster would otherwise wrap values out of range; float data is written as it is.
	 */
	static void putRow(WritableRaster raster, int y, int band, double[] row) {
		int type = raster.getDataBuffer().getDataType();
		if (type == DataBuffer.TYPE_BYTE || type == DataBuffer.TYPE_USHORT) {
			double max = type == DataBuffer.TYPE_BYTE ? 255.d : 65535.d;
			for (int x = 0; x < row.length; x++) {
				row[x] = Math.min(max, Math.max(0.d, Math.rint(row[x])));
			}
		}
		raster.setSamples(0, y, row.length, 1, band, row);
	}

	/**
	 * Writes the frame into the working directory as name-suffix with the format of its source
	 * file (FITS for camera RAW frames, or always FITS with fits set, the only format that keeps the
	 * header) and the bit depth of its data. The frame's name and file (entries 0 and 2) become those
	 * of the written file.
	 *
	 * @return the written file, or null when writing failed (the error was shown)
	 */
	static File writeResult(Object[] frame, String suffix, boolean fits) {
		String name = frame[0] != null ? (String) frame[0] : "image.fits";
		int dot = name.lastIndexOf('.');
		String base = dot > 0 ? name.substring(0, dot) : name;
		String type = RawImageLoader.fileType(new File(name));
		String extension = ".fits";
		if (!fits && !type.equals("RAW") && !type.equals("")) {
			extension = name.substring(dot);
		}
		File file = new File(AppPreferences.workingDirectory, base + "-" + suffix + extension);
		int dataType = ((BufferedImage) frame[1]).getRaster().getDataBuffer().getDataType();
		int bitDepth = dataType == DataBuffer.TYPE_BYTE ? 8 : dataType == DataBuffer.TYPE_USHORT ? 16 : -32;
		if (!FrameWriter.writeWithDialogs(frame, file, bitDepth, null)) {
			return null;
		}
		ConsolePanel.writeLine("IMAGE TOOLS: written " + file.getAbsolutePath());
		// the frame now stands for the written file
		frame[0] = file.getName();
		frame[2] = file;
		return file;
	}


	/**
	 * Ends a batch worker on the event dispatch thread: reports its failure or cancel, closes its
	 * progress dialog (null when none was shown), leaves the busy state and shows the last result
	 * of the viewed image.
	 */
	static void finish(SwingWorker<?, ?> worker, String module, String step, ProgressDialog dialog, Object[] shown) {
		try {
			worker.get();
		} catch (ExecutionException e) {
			ModuleErrorDialog.showModuleError(e, module);
		} catch (InterruptedException | CancellationException e) {
			ConsolePanel.writeLine(step + ": cancelled");
		}
		if (dialog != null) {
			dialog.finish();
		}
		BusyStateSwitcher.switchBusyState(true, true, true, true, false);
		TunePlaybackTask.playOnCompletion();
		if (shown != null) {
			ImageViewer.showFrame(shown);
		}
	}
}
