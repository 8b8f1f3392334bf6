package unnamed;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.util.concurrent.ExecutionException;

/**
 * Turns the linear data of a frame into the 8-bit image the viewer shows: the samples are taken
 * to 16 bits, stretched by a lookup table built from their histogram (LookupTask), and written
 * through the levels table into images[1], through the kernel filter tasks when a kernel is set.
 */
public class ImageProcessor {

	/** the median of the stretched data lands here (fraction of full scale) */
	private static final double targetBackground = 0.25d;
	/** the black point lies this many median absolute deviations below the median */
	private static final double shadowClipping = 2.8d;

	int width, height, channels;
	/** the 16-bit samples, [channel][y][x], unsigned in shorts */
	short[][][] pixels;
	/** 65536 entries: the stretched 16-bit value of each 16-bit value */
	int[] lookupTable;
	/** the output sample of each 16-bit value, maxValue + 1 entries */
	double[] levels;
	/** the output image at index 1 */
	Object[] images = new Object[2];

	// filter settings read by KernelFilterTask and MultiChannelFilterTask; kernel null means no
	// filter
	double[][] kernel;
	int kernelSize, kernelRadius;
	boolean clampEnabled;
	double clampPercent;
	double offset, gain = 1.d, smoothing, saturation, scale = 1.d;
	double maxValue = 65535.d;

	/**
	 * Takes the first (up to 3) bands of the image to 16 bits: 8-bit samples times 257, 16-bit
	 * samples as they are, other samples scaled from their minimum..maximum.
	 */
	public ImageProcessor(BufferedImage source) {
		Raster raster = source.getRaster();
		width = raster.getWidth();
		height = raster.getHeight();
		channels = raster.getNumBands() >= 3 ? 3 : 1;
		pixels = new short[channels][height][width];
		int type = raster.getDataBuffer().getDataType();
		double min = 0.d, factor = type == DataBuffer.TYPE_BYTE ? 257.d : 1.d;
		float[] row = new float[width];
		if (type != DataBuffer.TYPE_BYTE && type != DataBuffer.TYPE_USHORT) {
			double max = -Double.MAX_VALUE;
			min = Double.MAX_VALUE;
			for (int p = 0; p < channels; p++) {
				for (int y = 0; y < height; y++) {
					raster.getSamples(0, y, width, 1, p, row);
					for (float v : row) {
						if (!Float.isNaN(v) && !Float.isInfinite(v)) {
							min = Math.min(min, v);
							max = Math.max(max, v);
						}
					}
				}
			}
			factor = max > min ? 65535.d / (max - min) : 0.d;
		}
		for (int p = 0; p < channels; p++) {
			for (int y = 0; y < height; y++) {
				raster.getSamples(0, y, width, 1, p, row);
				for (int x = 0; x < width; x++) {
					pixels[p][y][x] = (short) clamp((row[x] - min) * factor, maxValue);
				}
			}
		}
	}

	/**
	 * Stretches the 16-bit data: the black point goes to the median minus 2.8 median absolute
	 * deviations of all samples, and a midtone transfer curve takes the median to a quarter of
	 * full scale. The table is applied by LookupTasks over row ranges.
	 */
	public void stretch() throws InterruptedException, ExecutionException {
		long[] histogram = new long[65536];
		for (short[][] channel : pixels) {
			for (short[] row : channel) {
				for (short v : row) {
					histogram[v & 0xFFFF]++;
				}
			}
		}
		long count = (long) channels * width * height;
		int median = percentile(histogram, count);
		long[] deviations = new long[65536];
		for (int i = 0; i < 65536; i++) {
			deviations[Math.abs(i - median)] += histogram[i];
		}
		int mad = percentile(deviations, count);
		double black = Math.max(0.d, median - shadowClipping * 1.4826d * mad);
		double range = Math.max(1.d, 65535.d - black);
		double x = (median - black) / range;
		double midtone = x > 0.d ? x * (1.d - targetBackground) / (x + targetBackground - 2.d * targetBackground * x) : 0.5d;
		lookupTable = new int[65536];
		for (int i = 0; i < 65536; i++) {
			lookupTable[i] = (int) Math.round(65535.d * transfer(midtone, Math.max(0.d, (i - black) / range)));
		}
		MonoDataBuffer.runOverRows(height, (start, end) -> new LookupTask(this, start, end));
	}

	/**
	 * Writes the 16-bit data through the levels table into an 8-bit image (gray or RGB), through
	 * KernelFilterTask (mono) or MultiChannelFilterTask (RGB) when a kernel is set.
	 *
	 * @return the image, also at images[1]
	 */
	public BufferedImage render() throws InterruptedException, ExecutionException {
		levels = new double[(int) maxValue + 1];
		for (int i = 0; i < levels.length; i++) {
			levels[i] = Math.round(i * 255.d / maxValue);
		}
		BufferedImage image = new BufferedImage(width, height,
				channels == 1 ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_3BYTE_BGR);
		images[1] = image;
		if (kernel == null) {
			WritableRaster raster = image.getRaster();
			int[] row = new int[width];
			for (int p = 0; p < channels; p++) {
				for (int y = 0; y < height; y++) {
					for (int x = 0; x < width; x++) {
						row[x] = (int) levels[pixels[p][y][x] & 0xFFFF];
					}
					raster.setSamples(0, y, width, 1, p, row);
				}
			}
		} else {
			MonoDataBuffer.runOverRows(height, (start, end) -> channels == 1 ? new KernelFilterTask(this, start, end)
					: new MultiChannelFilterTask(this, start, end));
		}
		return image;
	}

	/**
	 * The colour weight of one channel's source to smoothed ratio: the ratio itself, so local
	 * contrast raises saturation.
	 */
	double weightOf(double ratio) {
		return Math.max(0.d, ratio);
	}

	/**
	 * @return value limited to 0..max
	 */
	static double clamp(double value, double max) {
		return value < 0.d ? 0.d : (value > max ? max : value);
	}

	// midtone transfer function: 0 to 0, midtone to 0.5, 1 to 1
	private static double transfer(double midtone, double x) {
		if (x >= 1.d) {
			return 1.d;
		}
		return (midtone - 1.d) * x / ((2.d * midtone - 1.d) * x - midtone);
	}

	// the value below which half of the counted samples lie
	private static int percentile(long[] histogram, long count) {
		long seen = 0;
		int i = 0;
		while (i < histogram.length - 1 && (seen += histogram[i]) * 2 < count) {
			i++;
		}
		return i;
	}
}
