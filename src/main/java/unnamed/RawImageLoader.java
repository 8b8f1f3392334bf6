package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.EventQueue;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BandedSampleModel;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferUShort;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import javax.imageio.ImageIO;
import javax.swing.SwingWorker;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.Fits;
import nom.tam.fits.FitsException;
import nom.tam.fits.Header;
import nom.tam.fits.ImageHDU;
import nom.tam.util.ArrayFuncs;

/**
 * Loads one frame file (FITS, TIFF, PNG, JPEG or camera RAW) into a frame record, the Object[]
 * image object every step passes around: [0] name, [1] the linear pixel data as BufferedImage, [2]
 * the File, [3] the FITS header, [22] the CFA pattern or "no", [23] the full scale of float data in
 * ADU. 8-bit data stays 8-bit, 16-bit data is held as unsigned shorts, 32-bit and floating point
 * data as floats; 3-band images hold one bank per band. CFA data (a pattern at [22]) is held in 3
 * bands, each pixel's sample in the band of its CFA colour and 0 in the other two.
 */
public class RawImageLoader extends SwingWorker<Object[], Void> {

	/** FITS BZERO of unsigned 32-bit data, the full scale BITPIX 32 data is divided by */
	private static final double fullScale32 = 4294967295.d;

	private final String name;
	private final File file;
	private final String cfaPattern;
	private final boolean forceCfa;

	/**
	 * Creates the loader as the calibration loads its masters. Of the 57 arguments a linear raw
	 * image needs the name, the file, the CFA pattern and the force-CFA switch; the others carry
	 * the options of the loader's other uses (composition, scaling, registration) and are not read
	 * here.
	 *
	 * @param name the name the frame gets at index 0 (the file name when null)
	 * @param mode "rawLinearImage": the data as stored, no stretch
	 * @param file the frame file
	 * @param cfaPattern the CFA pattern chosen in the RAW/FITS settings
	 * @param forceCfa treat mono data as a CFA mosaic with that pattern
	 * @param frameType the frame type the file is loaded as
	 */
	public RawImageLoader(String name, String mode, boolean linear, File file,
			double scale1, double scale2, double scale3, boolean option7, String sourceLabel,
			String cfaPattern, boolean forceCfa, boolean option11, boolean option12,
			Object option13, Object option14, boolean option15, Object option16, Object option17,
			boolean option18, Object option19, Object option20, boolean option21, Object option22,
			Object option23, boolean option24, Object option25, int option26, Object[] option27,
			String calibrationTag, Object option29, boolean option30, boolean option31,
			boolean option32, double option33, double option34, Object option35, boolean option36,
			Object masterFrameSettings, Object option38, Object option39, Object option40,
			String composition, boolean option42, double option43, String frameType,
			boolean option45, Object option46, boolean option47, double[][] matrix48,
			double[][] matrix49, boolean option50, double option51, boolean option52,
			double option53, boolean option54, double option55, boolean option56) {
		this.name = name;
		this.file = file;
		this.cfaPattern = cfaPattern;
		this.forceCfa = forceCfa;
	}

	@Override
	protected Object[] doInBackground() throws Exception {
		Object[] frame = load(file, cfaPattern, forceCfa);
		if (name != null) {
			frame[0] = name;
		}
		return frame;
	}

	@Override
	protected void done() {
		try {
			get();
		} catch (ExecutionException e) {
			showLoadError(e.getCause(), file);
		} catch (InterruptedException | java.util.concurrent.CancellationException ignore) {
		}
	}

	/**
	 * Loads a frame file with the CFA settings of the RAW/FITS tab and shows the error dialog
	 * when it fails.
	 *
	 * @return the frame, or null when the file could not be loaded
	 */
	public static Object[] loadWithDialogs(File file) {
		try {
			return load(file, (String) AstroPixelProcessor.demosaicPatternBox.getSelectedItem(),
					AstroPixelProcessor.forceCfaBox.isSelected());
		} catch (Exception e) {
			showLoadError(e, file);
			return null;
		}
	}

	/**
	 * Loads a frame file.
	 *
	 * @param cfaPattern the pattern given to mono data when forceCfa is set
	 * @return the new frame record
	 */
	public static Object[] load(File file, String cfaPattern, boolean forceCfa) throws Exception {
		if (!file.isFile()) {
			throw new FileNotFoundException(file.getPath());
		}
		Object[] frame = new Object[50];
		frame[0] = file.getName();
		frame[2] = file;
		frame[15] = new int[4];
		frame[48] = 0.d;
		frame[49] = 0.d;
		String type = fileType(file);
		if (type.equals("RAW")) {
			if (!AstroPixelProcessor.libRawLoaded) {
				throw new IOException("LibRaw is not loaded, camera RAW files can't be read");
			}
			int code = LibRawConverter.read(file, frame);
			if (code != 0) {
				throw new LibRawException(code);
			}
		} else if (type.equals("FITS")) {
			loadFits(file, frame);
		} else {
			BufferedImage image = ImageIO.read(file);
			if (image == null) {
				throw new IOException("no image reader for " + file.getName());
			}
			frame[1] = copyImage(image);
		}
		BufferedImage image = (BufferedImage) frame[1];
		if (frame[22] == null) {
			String pattern = "no";
			if (image.getRaster().getNumBands() == 1) {
				pattern = cfaOf(frame[3] == null ? null : ((Header) frame[3]).getStringValue("BAYERPAT"), cfaPattern, forceCfa);
			}
			frame[22] = pattern;
		}
		if (image.getRaster().getNumBands() == 1 && !frame[22].equals("no")) {
			frame[1] = expandCfa(image, (String) frame[22]);
		}
		if (image.getRaster().getDataBuffer().getDataType() == DataBuffer.TYPE_FLOAT) {
			// float data in ADU rather than 0..1: its full scale for the normalization
			float max = 0.f;
			for (int b = 0; b < image.getRaster().getNumBands(); b++) {
				for (float v : image.getRaster().getSamples(0, 0, image.getWidth(), image.getHeight(), b, (float[]) null)) {
					max = Math.max(max, v);
				}
			}
			if (max > 1.f) {
				frame[23] = max <= 65535.f ? 65535.d : fullScale32;
			}
		}
		return frame;
	}

	/**
	 * The CFA column of the frame list for a file: "yes" for camera RAW, the BAYERPAT pattern of a
	 * mono FITS file, otherwise "no". Reads only the FITS header.
	 */
	public static String cfaOfFile(File file) throws FitsException, IOException {
		String type = fileType(file);
		if (type.equals("RAW")) {
			return "yes";
		}
		if (type.equals("FITS")) {
			try (Fits fits = new Fits(file)) {
				BasicHDU<?> hdu = imageHdu(fits);
				if (hdu.getAxes().length == 2 || hdu.getAxes()[0] == 1) {
					return cfaOf(hdu.getHeader().getStringValue("BAYERPAT"), null, false);
				}
			}
		}
		return "no";
	}

	/**
	 * @return "FITS", "TIFF", "PNG", "JPEG" or "RAW" by the file extension, "" for others
	 */
	public static String fileType(File file) {
		String n = file.getName().toLowerCase(Locale.ROOT);
		String ext = n.substring(n.lastIndexOf('.') + 1);
		return switch (ext) {
			case "fit", "fits", "fts" -> "FITS";
			case "tif", "tiff" -> "TIFF";
			case "png" -> "PNG";
			case "jpg", "jpeg", "jpe", "jfif", "jif" -> "JPEG";
			case "nef", "cr2", "cr3", "arw", "pef", "orf", "rwl", "rw2", "fff", "3fr", "raf", "raw", "dng" -> "RAW";
			default -> "";
		};
	}

	/**
	 * Creates an empty frame image in the model the loader produces: 1 band pixel-interleaved or 3
	 * bands with one bank per band, no alpha.
	 *
	 * @param dataType DataBuffer.TYPE_BYTE, TYPE_USHORT or TYPE_FLOAT
	 */
	public static BufferedImage createImage(int dataType, int width, int height, int bands) {
		ComponentColorModel cm = new ComponentColorModel(
				ColorSpace.getInstance(bands == 1 ? ColorSpace.CS_GRAY : ColorSpace.CS_sRGB),
				false, false, Transparency.OPAQUE, dataType);
		WritableRaster raster;
		if (bands == 1) {
			raster = cm.createCompatibleWritableRaster(width, height);
		} else {
			DataBuffer db = switch (dataType) {
				case DataBuffer.TYPE_BYTE -> new DataBufferByte(width * height, bands);
				case DataBuffer.TYPE_USHORT -> new DataBufferUShort(width * height, bands);
				default -> new DataBufferFloat(width * height, bands);
			};
			raster = Raster.createWritableRaster(new BandedSampleModel(dataType, width, height, bands), db, null);
		}
		return new BufferedImage(cm, raster, false, null);
	}

	/**
	 * Shows the dialog for a failed load: file not found, FITS error, IO error,
	 * security error or LibRaw error. Runs on the event dispatch thread.
	 */
	public static void showLoadError(Throwable e, File file) {
		Runnable dialog = () -> {
			if (e instanceof FileNotFoundException) {
				FileNotFoundDialog.showFileNotFound((FileNotFoundException) e, file);
			} else if (e instanceof FitsException) {
				FitsErrorDialog.showFitsReadError((FitsException) e, file);
			} else if (e instanceof LibRawException) {
				LibRawErrorDialog.buildLibRawMessage(file, ((LibRawException) e).code, false);
			} else if (e instanceof SecurityException) {
				SecurityErrorDialog.showSecurityError((SecurityException) e, file);
			} else if (e instanceof IOException) {
				IoErrorDialog.showIoLoadError((IOException) e, file);
			} else {
				IoErrorDialog.showIoLoadError(new IOException(e), file);
			}
		};
		if (EventQueue.isDispatchThread()) {
			dialog.run();
		} else {
			EventQueue.invokeLater(dialog);
		}
	}

	/**
	 * Spreads a CFA mosaic over 3 bands (R, G, B by the pattern of the top left 2x2), each sample
	 * in the band of its colour.
	 */
	static BufferedImage expandCfa(BufferedImage mosaic, String pattern) {
		int width = mosaic.getWidth();
		int height = mosaic.getHeight();
		Raster in = mosaic.getRaster();
		BufferedImage image = createImage(in.getDataBuffer().getDataType(), width, height, 3);
		WritableRaster out = image.getRaster();
		float[] row = new float[width];
		for (int y = 0; y < height; y++) {
			in.getSamples(0, y, width, 1, 0, row);
			for (int x = 0; x < width; x++) {
				out.setSample(x, y, "RGB".indexOf(pattern.charAt((y % 2) * 2 + x % 2)), row[x]);
			}
		}
		return image;
	}

	/**
	 * The mosaic of a CFA frame: the sum of its 3 bands in one band; other frames' image as it is.
	 */
	public static BufferedImage collapseCfa(Object[] frame) {
		BufferedImage image = (BufferedImage) frame[1];
		Raster in = image.getRaster();
		if (in.getNumBands() != 3 || frame[22] == null || !((String) frame[22]).matches("RGGB|BGGR|GRBG|GBRG")) {
			return image;
		}
		int width = image.getWidth();
		BufferedImage mosaic = createImage(in.getDataBuffer().getDataType(), width, image.getHeight(), 1);
		float[] sum = new float[width];
		float[] row = new float[width];
		for (int y = 0; y < image.getHeight(); y++) {
			in.getSamples(0, y, width, 1, 0, sum);
			for (int b = 1; b < 3; b++) {
				in.getSamples(0, y, width, 1, b, row);
				for (int x = 0; x < width; x++) {
					sum[x] += row[x];
				}
			}
			mosaic.getRaster().setSamples(0, y, width, 1, 0, sum);
		}
		return mosaic;
	}

	/** a LibRaw error code returned by the RAW decoder */
	static class LibRawException extends IOException {
		private static final long serialVersionUID = 1L;
		final int code;

		LibRawException(int code) {
			super("LibRaw error " + code);
			this.code = code;
		}
	}

	// the CFA pattern of mono data: the forced pattern (the "from file" entry takes the header's),
	// else the header's BAYERPAT, else "no"
	private static String cfaOf(String headerPattern, String chosenPattern, boolean forceCfa) {
		String pattern = headerPattern == null ? "" : headerPattern.trim().toUpperCase(Locale.ROOT);
		boolean valid = pattern.matches("RGGB|BGGR|GRBG|GBRG");
		if (forceCfa) {
			if (chosenPattern != null && chosenPattern.matches("RGGB|BGGR|GRBG|GBRG")) {
				return chosenPattern;
			}
			return valid ? pattern : "RGGB";
		}
		return valid ? pattern : "no";
	}

	// the first HDU holding an image of at least 2 axes (the primary HDU may be empty)
	private static BasicHDU<?> imageHdu(Fits fits) throws FitsException, IOException {
		BasicHDU<?> hdu;
		while ((hdu = fits.readHDU()) != null) {
			if (hdu instanceof ImageHDU && hdu.getAxes() != null && hdu.getAxes().length >= 2) {
				return hdu;
			}
		}
		throw new FitsException("no image data in this file");
	}

	private static void loadFits(File file, Object[] frame) throws Exception {
		try (Fits fits = new Fits(file)) {
			BasicHDU<?> hdu = imageHdu(fits);
			Header header = hdu.getHeader();
			int[] axes = hdu.getAxes();
			int width = axes[axes.length - 1];
			int height = axes[axes.length - 2];
			int planes = axes.length > 2 ? axes[axes.length - 3] : 1;
			int bands = planes >= 3 ? 3 : 1;
			int bitpix = header.getIntValue("BITPIX");
			double bzero = header.getDoubleValue("BZERO", 0.d);
			double bscale = header.getDoubleValue("BSCALE", 1.d);
			Object data = ArrayFuncs.flatten(hdu.getData().getData());
			int n = width * height;
			BufferedImage image;
			if (bitpix == 8) {
				image = createImage(DataBuffer.TYPE_BYTE, width, height, bands);
				byte[] in = (byte[]) data;
				for (int b = 0; b < bands; b++) {
					byte[] out = ((DataBufferByte) image.getRaster().getDataBuffer()).getData(b);
					for (int i = 0; i < n; i++) {
						out[i] = (byte) clip((in[b * n + i] & 0xff) * bscale + bzero, 255.d);
					}
				}
			} else if (bitpix == 16) {
				image = createImage(DataBuffer.TYPE_USHORT, width, height, bands);
				short[] in = (short[]) data;
				MonoDataBuffer buffer = new MonoDataBuffer(in, width, height);
				for (int b = 0; b < bands; b++) {
					short[] out = ((DataBufferUShort) image.getRaster().getDataBuffer()).getData(b);
					if (bzero == MonoDataBuffer.unsignedShortOffset && bscale == 1.d) {
						// unsigned 16-bit data: the usual case
						short[][] rows = buffer.convertShortPlane(b);
						for (int y = 0; y < height; y++) {
							System.arraycopy(rows[y], 0, out, y * width, width);
						}
					} else {
						for (int i = 0; i < n; i++) {
							out[i] = (short) clip(in[b * n + i] * bscale + bzero, 65535.d);
						}
					}
				}
			} else {
				image = createImage(DataBuffer.TYPE_FLOAT, width, height, bands);
				for (int b = 0; b < bands; b++) {
					float[] out = ((DataBufferFloat) image.getRaster().getDataBuffer()).getData(b);
					if (bitpix == 32) {
						int[] in = (int[]) data;
						if (bzero == MonoDataBuffer.unsignedIntOffset && bscale == 1.d) {
							int[][] rows = new MonoDataBuffer(in, width, height).convertIntPlane(b);
							for (int y = 0; y < height; y++) {
								for (int x = 0; x < width; x++) {
									out[y * width + x] = (float) ((rows[y][x] & 0xffffffffL) / fullScale32);
								}
							}
						} else {
							for (int i = 0; i < n; i++) {
								out[i] = (float) ((in[b * n + i] * bscale + bzero) / fullScale32);
							}
						}
					} else if (bitpix == -32) {
						float[] in = (float[]) data;
						for (int i = 0; i < n; i++) {
							out[i] = (float) (in[b * n + i] * bscale + bzero);
						}
					} else if (bitpix == -64) {
						double[] in = (double[]) data;
						for (int i = 0; i < n; i++) {
							out[i] = (float) (in[b * n + i] * bscale + bzero);
						}
					} else {
						throw new FitsException("unsupported BITPIX " + bitpix);
					}
				}
			}
			frame[1] = image;
			frame[3] = header;
		}
	}

	private static double clip(double value, double max) {
		return Math.max(0.d, Math.min(max, Math.rint(value)));
	}

	// copies an ImageIO image into the frame model: the colour bands (alpha dropped), 8 and 16 bit
	// kept, other sample types as float; palette and packed images become 8-bit RGB
	private static BufferedImage copyImage(BufferedImage source) {
		int width = source.getWidth();
		int height = source.getHeight();
		Raster in = source.getRaster();
		if (!(source.getColorModel() instanceof ComponentColorModel)) {
			BufferedImage image = createImage(DataBuffer.TYPE_BYTE, width, height, 3);
			WritableRaster out = image.getRaster();
			int[] rgb = new int[width];
			for (int y = 0; y < height; y++) {
				source.getRGB(0, y, width, 1, rgb, 0, width);
				for (int x = 0; x < width; x++) {
					out.setSample(x, y, 0, (rgb[x] >> 16) & 0xff);
					out.setSample(x, y, 1, (rgb[x] >> 8) & 0xff);
					out.setSample(x, y, 2, rgb[x] & 0xff);
				}
			}
			return image;
		}
		int bands = source.getColorModel().getNumColorComponents() >= 3 ? 3 : 1;
		int type = in.getDataBuffer().getDataType();
		int dataType = type == DataBuffer.TYPE_BYTE ? DataBuffer.TYPE_BYTE
				: (type == DataBuffer.TYPE_USHORT || type == DataBuffer.TYPE_SHORT) ? DataBuffer.TYPE_USHORT
				: DataBuffer.TYPE_FLOAT;
		BufferedImage image = createImage(dataType, width, height, bands);
		WritableRaster out = image.getRaster();
		float[] row = new float[width];
		for (int b = 0; b < bands; b++) {
			for (int y = 0; y < height; y++) {
				in.getSamples(0, y, width, 1, b, row);
				out.setSamples(0, y, width, 1, b, row);
			}
		}
		return image;
	}
}
