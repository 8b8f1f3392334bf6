package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.File;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * Batch rotate/resize: asks the angle and the resize factor in a StatusPanel, then rotates and/or
 * resizes the viewer's frame or each chosen file with bilinear interpolation and writes the results
 * to the working directory. Leaves the busy state at the end.
 */
class RotateResizeWorker extends SwingWorker<Void, Void> {

	final BatchRotateResizeHandler owner;
	private final File[] files;
	private final Object[] frame;
	private Object[] shown;
	private boolean started;

	RotateResizeWorker(BatchRotateResizeHandler owner, File[] files, Object[] frame) {
		this.owner = owner;
		this.files = files;
		this.frame = frame;
	}

	@Override
	protected Void doInBackground() throws Exception {
		double[] settings = new double[2];
		SwingUtilities.invokeAndWait(() -> {
			owner.statusPanel = new StatusPanel();
			settings[0] = Double.NaN;
			// asked again until both entries are valid, or cancelled
			while (Double.isNaN(settings[0]) || Double.isNaN(settings[1])) {
				if (JOptionPane.showConfirmDialog(AstroPixelProcessor.mainFrame, owner.statusPanel, "batch rotate/resize",
						JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, AstroPixelProcessor.appIcon) != JOptionPane.OK_OPTION) {
					return;
				}
				settings[0] = owner.statusPanel.getAngle();
				settings[1] = owner.statusPanel.getScale();
			}
		});
		double angle = settings[0], scale = settings[1];
		if (Double.isNaN(angle) || Double.isNaN(scale)) {
			ConsolePanel.writeLine("BATCH ROTATE/RESIZE: cancelled");
			return null;
		}
		SwingUtilities.invokeAndWait(() -> owner.progressDialog = new ProgressDialog(AstroPixelProcessor.mainFrame,
				"batch rotate/resize", "rotate " + angle + " degrees, resize x " + scale, true, null));
		started = true;
		int count = files != null ? files.length : 1;
		for (int i = 0; i < count && !isCancelled(); i++) {
			Object[] result = files != null ? RawImageLoader.loadWithDialogs(files[i]) : frame;
			if (result != null && ImagePadder.cfaPattern(result) != null && (angle % 90.d != 0.d || scale != 1.d)) {
				ConsolePanel.writeLine("BATCH ROTATE/RESIZE: " + result[0]
						+ " is CFA data, only turns by multiples of 90 degrees keep its CFA pattern: left unchanged");
			} else if (result != null) {
				if (angle % 360.d != 0.d) {
					result = rotate(result, angle);
				}
				if (scale != 1.d) {
					result = resize(result, scale);
				}
				ConsolePanel.writeLine("BATCH ROTATE/RESIZE: " + result[0] + " rotated " + angle + " degrees, resized x " + scale);
				if (ImagePadder.writeResult(result, "rotate-resize", false) != null && files == null) {
					shown = result;
				}
			}
			setProgress((i + 1) * 100 / count);
		}
		return null;
	}

	@Override
	protected void done() {
		ImagePadder.finish(this, "RotateResizeWorker", "BATCH ROTATE/RESIZE", started ? owner.progressDialog : null, shown);
	}

	/**
	 * Rotates the frame clockwise about its centre onto a canvas that holds the whole rotated
	 * frame; by 90 degrees a w x h frame becomes h x w. Canvas pixels outside the frame are 0.
	 */
	static Object[] rotate(Object[] frame, double angle) {
		Raster in = ((BufferedImage) frame[1]).getRaster();
		int w = in.getWidth(), h = in.getHeight();
		double c = Math.cos(Math.toRadians(angle)), s = Math.sin(Math.toRadians(angle));
		int width = (int) Math.ceil(Math.abs(w * c) + Math.abs(h * s) - 1e-6d);
		int height = (int) Math.ceil(Math.abs(w * s) + Math.abs(h * c) - 1e-6d);
		// canvas pixel centre (x, y) -> source position, the inverse rotation about both centres
		return resample(frame, width, height, new double[] {c, s, w / 2.d - c * width / 2.d - s * height / 2.d,
				-s, c, h / 2.d + s * width / 2.d - c * height / 2.d});
	}

	/**
	 * Resizes the frame by the factor (0.5 halves both sides).
	 */
	static Object[] resize(Object[] frame, double scale) {
		Raster in = ((BufferedImage) frame[1]).getRaster();
		int width = Math.max(1, (int) Math.round(in.getWidth() * scale));
		int height = Math.max(1, (int) Math.round(in.getHeight() * scale));
		return resample(frame, width, height, new double[] {(double) in.getWidth() / width, 0.d, 0.d,
				0.d, (double) in.getHeight() / height, 0.d});
	}

	/**
	 * Bilinear resampling onto a width x height canvas; m maps a canvas position to the source
	 * position: sx = m0 x + m1 y + m2, sy = m3 x + m4 y + m5.
	 */
	private static Object[] resample(Object[] frame, int width, int height, double[] m) {
		Raster in = ((BufferedImage) frame[1]).getRaster();
		int w = in.getWidth(), h = in.getHeight();
		Object[] out = ImagePadder.createCanvas(frame, width, height);
		WritableRaster raster = ((BufferedImage) out[1]).getRaster();
		float[] data = new float[w * h];
		double[] row = new double[width];
		for (int b = 0; b < in.getNumBands(); b++) {
			in.getSamples(0, 0, w, h, b, data);
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					// rounded to 1e-9 pixel so that exact turns and halvings meet the pixel centres
					double sx = Math.rint((m[0] * (x + 0.5d) + m[1] * (y + 0.5d) + m[2]) * 1e9d) / 1e9d;
					double sy = Math.rint((m[3] * (x + 0.5d) + m[4] * (y + 0.5d) + m[5]) * 1e9d) / 1e9d;
					if (sx < 0.d || sy < 0.d || sx > w || sy > h) {
						row[x] = 0.d;
						continue;
					}
					double fx = sx - 0.5d, fy = sy - 0.5d;
					int x0 = (int) Math.floor(fx), y0 = (int) Math.floor(fy);
					double ax = fx - x0, ay = fy - y0;
					int xa = Math.max(0, x0), xb = Math.min(w - 1, x0 + 1);
					int ya = Math.max(0, y0), yb = Math.min(h - 1, y0 + 1);
					row[x] = (1.d - ay) * ((1.d - ax) * data[ya * w + xa] + ax * data[ya * w + xb])
							+ ay * ((1.d - ax) * data[yb * w + xa] + ax * data[yb * w + xb]);
				}
				ImagePadder.putRow(raster, y, b, row);
			}
		}
		// a turned CFA frame: the colours of the source pixels under the top left 2x2
		String pattern = ImagePadder.cfaPattern(frame);
		if (pattern != null) {
			char[] turned = new char[4];
			for (int p = 0; p < 4; p++) {
				int sx = (int) Math.floor(m[0] * (p % 2 + 0.5d) + m[1] * (p / 2 + 0.5d) + m[2]);
				int sy = (int) Math.floor(m[3] * (p % 2 + 0.5d) + m[4] * (p / 2 + 0.5d) + m[5]);
				turned[p] = pattern.charAt((sy % 2) * 2 + sx % 2);
			}
			out[22] = new String(turned);
		}
		return out;
	}

}
