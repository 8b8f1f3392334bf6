package unnamed;

import java.awt.EventQueue;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageOutputStream;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.Fits;
import nom.tam.fits.FitsException;
import nom.tam.fits.Header;
import nom.tam.fits.HeaderCard;
import nom.tam.util.Cursor;

/**
 * Writes a frame record to a file: FITS through nom-tam-fits, keeping the cards of the frame's
 * header (index 3) and writing the CFA pattern of a CFA frame's mosaic as BAYERPAT, and TIFF, PNG
 * or JPEG through ImageIO. Samples are converted by full scale:
 * 8-bit data 255, 16-bit data 65535, float data is taken as normalized 0..1 (clipped when written
 * as integers).
 */
public class FrameWriter {

	/** cards that describe the data unit; they are made anew for the written data */
	private static final List<String> structuralKeys = Arrays.asList("SIMPLE", "BITPIX", "NAXIS", "NAXIS1",
			"NAXIS2", "NAXIS3", "EXTEND", "BZERO", "BSCALE", "XTENSION", "PCOUNT", "GCOUNT", "END", "BAYERPAT");

	/**
	 * Writes the frame; the format follows the extension of the file (.fit/.fits/.fts, .tif/.tiff,
	 * .png, .jpg/.jpeg).
	 *
	 * @param bitDepth FITS 8, 16, 32 or -32 (float); TIFF 8, 16 or -32; PNG 8 or 16; JPEG 8
	 * @param colorProfile a ColorProfiles name applied to 3-band TIFF/PNG/JPEG data (embedded in
	 *            PNG), or null / "no profile/linear data"
	 */
	public static void write(Object[] frame, File file, int bitDepth, String colorProfile) throws IOException, FitsException {
		// CFA data is written as its mosaic
		BufferedImage image = RawImageLoader.collapseCfa(frame);
		String type = RawImageLoader.fileType(file);
		if (file.exists() && !file.delete()) {
			throw new IOException("can't replace " + file.getPath());
		}
		if (type.equals("FITS")) {
			writeFits(frame, image.getRaster(), file, bitDepth);
			return;
		}
		String format = type.equals("TIFF") ? "tif" : type.equals("PNG") ? "png" : "jpeg";
		int depth = format.equals("jpeg") ? 8 : format.equals("png") && bitDepth < 0 ? 16 : bitDepth;
		int dataType = depth == 8 ? DataBuffer.TYPE_BYTE : depth == 16 ? DataBuffer.TYPE_USHORT : DataBuffer.TYPE_FLOAT;
		BufferedImage out = convert(image.getRaster(), dataType);
		boolean profile = colorProfile != null && !colorProfile.equals("no profile/linear data");
		if (profile) {
			out = ColorProfiles.convertToProfile(out, colorProfile);
		}
		if (format.equals("jpeg")) {
			// the JPEG writer takes the standard 8-bit layouts
			BufferedImage jpeg = new BufferedImage(out.getWidth(), out.getHeight(),
					out.getRaster().getNumBands() == 1 ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_3BYTE_BGR);
			jpeg.getRaster().setRect(out.getRaster());
			out = jpeg;
		}
		ImageWriter writer = ImageIO.getImageWritersByFormatName(format).next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		IIOMetadata metadata = null;
		if (profile && format.equals("png")) {
			metadata = ColorProfiles.embedProfile(writer.getDefaultImageMetadata(new ImageTypeSpecifier(out), param), colorProfile);
		}
		try (ImageOutputStream stream = ImageIO.createImageOutputStream(file)) {
			if (stream == null) {
				throw new FileNotFoundException(file.getPath());
			}
			writer.setOutput(stream);
			writer.write(null, new IIOImage(out, null, metadata), param);
		} finally {
			writer.dispose();
		}
	}

	/**
	 * Writes the frame like write, showing the error dialog that fits the failure.
	 *
	 * @return true when the file was written
	 */
	public static boolean writeWithDialogs(Object[] frame, File file, int bitDepth, String colorProfile) {
		try {
			write(frame, file, bitDepth, colorProfile);
			return true;
		} catch (Exception e) {
			Runnable dialog = () -> {
				if (e instanceof FitsException) {
					FitsErrorDialog.showFitsWriteError((FitsException) e, file);
				} else if (e instanceof FileNotFoundException) {
					FileNotFoundDialog.showFileNotFound((FileNotFoundException) e, file);
				} else if (e instanceof SecurityException) {
					SecurityErrorDialog.showSecurityError((SecurityException) e, file);
				} else {
					IoErrorDialog.showIoSaveError(e instanceof IOException ? (IOException) e : new IOException(e), file);
				}
			};
			if (EventQueue.isDispatchThread()) {
				dialog.run();
			} else {
				EventQueue.invokeLater(dialog);
			}
			return false;
		}
	}

	/**
	 * Adds a card to the frame's FITS header (index 3, made when missing), replacing a card of the
	 * same key.
	 *
	 * @param value a String, Number or Boolean
	 */
	public static void setCard(Object[] frame, String key, Object value, String comment) throws FitsException {
		if (frame[3] == null) {
			frame[3] = new Header();
		}
		Header header = (Header) frame[3];
		if (value instanceof Boolean) {
			header.addValue(key, (Boolean) value, comment);
		} else if (value instanceof Number) {
			header.addValue(key, (Number) value, comment);
		} else {
			header.addValue(key, String.valueOf(value), comment);
		}
	}

	// the samples of a raster in the frame model of another data type, by full scale
	private static BufferedImage convert(Raster raster, int dataType) {
		int width = raster.getWidth();
		int height = raster.getHeight();
		int bands = raster.getNumBands();
		BufferedImage image = RawImageLoader.createImage(dataType, width, height, bands);
		WritableRaster out = image.getRaster();
		double in = fullScale(raster.getDataBuffer().getDataType());
		double to = fullScale(dataType);
		float[] row = new float[width];
		for (int b = 0; b < bands; b++) {
			for (int y = 0; y < height; y++) {
				raster.getSamples(0, y, width, 1, b, row);
				for (int x = 0; x < width; x++) {
					double v = row[x] / in * to;
					row[x] = dataType == DataBuffer.TYPE_FLOAT ? (float) v : (float) Math.max(0.d, Math.min(to, Math.rint(v)));
				}
				out.setSamples(0, y, width, 1, b, row);
			}
		}
		return image;
	}

	private static double fullScale(int dataType) {
		return dataType == DataBuffer.TYPE_BYTE ? 255.d : dataType == DataBuffer.TYPE_USHORT ? 65535.d : 1.d;
	}

	private static void writeFits(Object[] frame, Raster raster, File file, int bitpix) throws IOException, FitsException {
		int width = raster.getWidth();
		int height = raster.getHeight();
		int bands = raster.getNumBands();
		double in = fullScale(raster.getDataBuffer().getDataType());
		float[] row = new float[width];
		Object[] planes = switch (bitpix) {
			case 8 -> new byte[bands][height][width];
			case 16 -> new short[bands][height][width];
			case 32 -> new int[bands][height][width];
			default -> new float[bands][height][width];
		};
		for (int b = 0; b < bands; b++) {
			Object plane = planes[b];
			for (int y = 0; y < height; y++) {
				raster.getSamples(0, y, width, 1, b, row);
				for (int x = 0; x < width; x++) {
					double v = row[x] / in;
					if (bitpix == 8) {
						((byte[][]) plane)[y][x] = (byte) Math.rint(clip(v) * 255.d);
					} else if (bitpix == 16) {
						((short[][]) plane)[y][x] = (short) (Math.rint(clip(v) * 65535.d) - MonoDataBuffer.unsignedShortOffset);
					} else if (bitpix == 32) {
						((int[][]) plane)[y][x] = (int) (long) (Math.rint(clip(v) * 4294967295.d) - MonoDataBuffer.unsignedIntOffset);
					} else {
						((float[][]) plane)[y][x] = (float) v;
					}
				}
			}
		}
		BasicHDU<?> hdu = Fits.makeHDU(bands == 1 ? planes[0] : planes);
		Header header = hdu.getHeader();
		if (bitpix == 16) {
			header.addValue("BZERO", 32768, "unsigned 16-bit data");
			header.addValue("BSCALE", 1, "");
		} else if (bitpix == 32) {
			header.addValue("BZERO", 2147483648L, "unsigned 32-bit data");
			header.addValue("BSCALE", 1, "");
		}
		if (frame[3] != null) {
			Cursor<String, HeaderCard> cards = ((Header) frame[3]).iterator();
			while (cards.hasNext()) {
				HeaderCard card = cards.next();
				if (card.getKey() != null && !card.getKey().isEmpty() && !structuralKeys.contains(card.getKey())) {
					header.addLine(card.copy());
				}
			}
		}
		String cfa = (String) frame[22];
		if (bands == 1 && cfa != null && cfa.matches("RGGB|BGGR|GRBG|GBRG")) {
			header.addValue("BAYERPAT", cfa, "CFA pattern");
		}
		try (Fits fits = new Fits()) {
			fits.addHDU(hdu);
			fits.write(file);
		}
	}

	private static double clip(double v) {
		return v < 0.d ? 0.d : (v > 1.d ? 1.d : v);
	}
}
