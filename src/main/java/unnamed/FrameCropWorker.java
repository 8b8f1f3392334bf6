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
 * Crops the viewer's frame or each chosen file to the rectangle drawn on the image viewer
 * (MainFrame.bounds*, stored by CropModeSwitch) or, when none is drawn, by the margins of the crop
 * spinners, and writes the results to the working directory. Leaves the busy state at the end.
 */
class FrameCropWorker extends SwingWorker<Void, Void> {

	final CropAction owner;
	private final File[] files;
	private final Object[] frame;
	private Object[] shown;
	private boolean started;

	FrameCropWorker(CropAction owner, File[] files, Object[] frame) {
		this.owner = owner;
		this.files = files;
		this.frame = frame;
	}

	@Override
	protected Void doInBackground() throws Exception {
		boolean drawn = MainFrame.boundsMaxX > MainFrame.boundsMinX && MainFrame.boundsMaxY > MainFrame.boundsMinY;
		int[] rectangle = {MainFrame.boundsMinX, MainFrame.boundsMinY, MainFrame.boundsMaxX, MainFrame.boundsMaxY};
		int[] margins = new int[2];
		SwingUtilities.invokeAndWait(() -> {
			// the spinners of view A are the Alt ones, as AskUserToCropWorker reads them
			boolean viewA = AstroPixelProcessor.splitViewReady && AstroPixelProcessor.splitViewEnabled
					&& AstroPixelProcessor.viewASelected;
			margins[0] = (Integer) (viewA ? AstroPixelProcessor.xSpinnerAlt : AstroPixelProcessor.xSpinner).getValue();
			margins[1] = (Integer) (viewA ? AstroPixelProcessor.ySpinnerAlt : AstroPixelProcessor.ySpinner).getValue();
			owner.progressView = new ProgressDialog(AstroPixelProcessor.mainFrame, "crop", drawn
					? "crop to x " + rectangle[0] + ".." + rectangle[2] + ", y " + rectangle[1] + ".." + rectangle[3]
					: "crop margins x " + margins[0] + ", y " + margins[1], true, null);
		});
		started = true;
		int count = files != null ? files.length : 1;
		for (int i = 0; i < count && !isCancelled(); i++) {
			Object[] source = files != null ? RawImageLoader.loadWithDialogs(files[i]) : frame;
			if (source != null) {
				BufferedImage image = (BufferedImage) source[1];
				int[] r = drawn ? rectangle : new int[] {margins[0], margins[1],
						image.getWidth() - margins[0], image.getHeight() - margins[1]};
				Object[] result = crop(source, r[0], r[1], r[2], r[3]);
				if (result == null) {
					ConsolePanel.writeLine("CROP: " + source[0] + " is smaller than the crop, not cropped");
				} else {
					ConsolePanel.writeLine("CROP: " + source[0] + " cropped to " + ((BufferedImage) result[1]).getWidth()
							+ " x " + ((BufferedImage) result[1]).getHeight());
					if (ImagePadder.writeResult(result, "crop", false) != null && files == null) {
						shown = result;
					}
				}
			}
			setProgress((i + 1) * 100 / count);
		}
		return null;
	}

	@Override
	protected void done() {
		ImagePadder.finish(this, "FrameCropWorker", "CROP", started ? owner.progressView : null, shown);
	}

	/**
	 * The part x0 <= x < x1, y0 <= y < y1 of the frame, clipped to it; entry 15 (crop margins
	 * {left, right, top, bottom}) grows by the margins cut. Null when nothing is left.
	 */
	static Object[] crop(Object[] frame, int x0, int y0, int x1, int y1) {
		Raster in = ((BufferedImage) frame[1]).getRaster();
		int w = in.getWidth(), h = in.getHeight();
		x0 = Math.max(0, x0);
		y0 = Math.max(0, y0);
		x1 = Math.min(w, x1);
		y1 = Math.min(h, y1);
		if (x1 <= x0 || y1 <= y0) {
			return null;
		}
		Object[] out = ImagePadder.createCanvas(frame, x1 - x0, y1 - y0);
		WritableRaster raster = ((BufferedImage) out[1]).getRaster();
		double[] row = new double[x1 - x0];
		for (int b = 0; b < in.getNumBands(); b++) {
			for (int y = y0; y < y1; y++) {
				in.getSamples(x0, y, x1 - x0, 1, b, row);
				ImagePadder.putRow(raster, y - y0, b, row);
			}
		}
		int[] margins = frame[15] instanceof int[] ? ((int[]) frame[15]).clone() : new int[4];
		margins[0] += x0;
		margins[1] += w - x1;
		margins[2] += y0;
		margins[3] += h - y1;
		out[15] = margins;
		// an odd offset moves the CFA pattern: "RGGB" cropped from x = 1 starts with "GRBG"
		if (frame[22] instanceof String && ((String) frame[22]).length() == 4) {
			char[] p = ((String) frame[22]).toCharArray();
			int dx = x0 % 2, dy = y0 % 2;
			out[22] = new String(new char[] {p[dy * 2 + dx], p[dy * 2 + 1 - dx], p[(1 - dy) * 2 + dx], p[(1 - dy) * 2 + 1 - dx]});
		}
		return out;
	}

}
