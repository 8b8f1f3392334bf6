package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.File;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * Batch add/multiply: asks the value in the ArithmeticPanel, then adds it to (or multiplies by it)
 * every sample of the viewer's frame or of each chosen file, and writes the results to the working
 * directory. Leaves the busy state at the end.
 */
class BatchWorker extends SwingWorker<Void, Void> {

	final BatchAddMultiplyListener owner;
	private final File[] files;
	private final Object[] frame;
	private Object[] shown;
	private boolean started;

	BatchWorker(BatchAddMultiplyListener owner, File[] files, Object[] frame) {
		this.owner = owner;
		this.files = files;
		this.frame = frame;
	}

	@Override
	protected Void doInBackground() throws Exception {
		// blocks until the user confirms a value or cancels
		ArithmeticPanel panel = new ArithmeticPanel(owner);
		if (!panel.isConfirmed()) {
			ConsolePanel.writeLine("BATCH ADD/MULTIPLY: cancelled");
			return null;
		}
		boolean add = "addDataModeString".equals(panel.getMode());
		double value = add ? panel.getAddValue() : panel.getMultiplyValue();
		panel.clearMode();
		SwingUtilities.invokeAndWait(() -> owner.progressDialog = new ProgressDialog(AstroPixelProcessor.mainFrame,
				"batch add/multiply", "batch " + (add ? "add/subtract " : "multiply/divide ") + value, true, null));
		started = true;
		int count = files != null ? files.length : 1;
		for (int i = 0; i < count && !isCancelled(); i++) {
			Object[] source = files != null ? RawImageLoader.loadWithDialogs(files[i]) : frame;
			if (source != null) {
				Object[] result = apply(source, add, value);
				ConsolePanel.writeLine("BATCH ADD/MULTIPLY: " + source[0] + (add ? " + " : " x ") + value);
				if (ImagePadder.writeResult(result, add ? "add" : "multiply", false) != null && files == null) {
					shown = result;
				}
			}
			setProgress((i + 1) * 100 / count);
		}
		return null;
	}

	@Override
	protected void done() {
		ImagePadder.finish(this, "BatchWorker", "BATCH ADD/MULTIPLY", started ? owner.progressDialog : null, shown);
	}

	/**
	 * A new frame with value added to (add set) or multiplied with every sample of the frame.
	 */
	static Object[] apply(Object[] frame, boolean add, double value) {
		Raster in = ((BufferedImage) frame[1]).getRaster();
		int w = in.getWidth(), h = in.getHeight();
		Object[] out = ImagePadder.createCanvas(frame, w, h);
		WritableRaster raster = ((BufferedImage) out[1]).getRaster();
		String pattern = ImagePadder.cfaPattern(frame);
		double[] row = new double[w];
		for (int b = 0; b < in.getNumBands(); b++) {
			for (int y = 0; y < h; y++) {
				in.getSamples(0, y, w, 1, b, row);
				for (int x = 0; x < w; x++) {
					if (ImagePadder.holds(pattern, x, y, b)) {
						row[x] = add ? row[x] + value : row[x] * value;
					}
				}
				ImagePadder.putRow(raster, y, b, row);
			}
		}
		return out;
	}

}
