package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferUShort;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.File;

/**
 * Converts camera RAW files through LibRaw. The native side is libRawConverter, which LibRawLoader
 * loads at start-up after libraw and libiconv, so read may only be called once
 * AstroPixelProcessor.libRawLoaded is true. The RAW settings in AppPreferences and the RAW tab's
 * demosaicBox and colorBox decide the result: with forceCfa or "CFA (no demosaic)" a Bayer file
 * gives its CFA data, with "mono (no CFA)" the same data as one band without white balance and
 * without a pattern, otherwise LibRaw demosaics it (AAHD or VNG) with the camera white balance and
 * colour matrix as chosen, in the camera's colours or sRGB; demosaicPattern, when it names a
 * pattern, overrides the one the file gives.
 */
public class LibRawConverter {

    /**
     * The demosaic patterns that override the file's own; any other setting keeps the file's.
     */
    private static final String[] patterns = {"RGGB", "BGGR", "GRBG", "GBRG"};

    /**
     * Reads file into frame[1] and frame[22]. CFA data come as a TYPE_USHORT_GRAY image of the
     * visible area, black level subtracted and scaled so the white level is 65535, with frame[22]
     * the pattern of its top-left 2x2 ("RGGB"...); "mono (no CFA)" gives them with frame[22] "no".
     * A demosaiced file comes as a linear 3-band 16-bit image (one band for monochrome cameras)
     * with frame[22] "no".
     * @return 0, or the code for LibRawErrorDialog: negative LibRaw errors, 99/999 when the path
     * can't be converted to UTF-32LE, 10 when it can't be put in the locale's character set
     */
    public static int read(File file, Object[] frame) {
        String pattern = null;
        for (String p : patterns) {
            if (p.equals(AppPreferences.demosaicPattern)) {
                pattern = p;
            }
        }
        // width, height and bands; then the pixels (short[]) and the CFA pattern or "no"
        int[] size = new int[3];
        Object[] result = new Object[2];
        int error = convert(file.getPath(), AppPreferences.forceCfa, AppPreferences.cameraWhiteBalance,
                AppPreferences.cameraColorMatrix, AstroPixelProcessor.demosaicBox.getSelectedIndex(),
                AstroPixelProcessor.colorBox.getSelectedIndex(), pattern, size, result);
        if (error != 0) {
            return error;
        }
        short[] pixels = (short[]) result[0];
        int bands = size[2];
        ComponentColorModel model = new ComponentColorModel(
                ColorSpace.getInstance(bands == 1 ? ColorSpace.CS_GRAY : ColorSpace.CS_sRGB),
                false, false, Transparency.OPAQUE, DataBuffer.TYPE_USHORT);
        WritableRaster raster = Raster.createInterleavedRaster(new DataBufferUShort(pixels, pixels.length),
                size[0], size[1], size[0] * bands, bands, bands == 1 ? new int[]{0} : new int[]{0, 1, 2}, null);
        frame[1] = new BufferedImage(model, raster, false, null);
        frame[22] = result[1];
        return 0;
    }

    /**
     * Opens and unpacks path with LibRaw and returns the CFA data (a Bayer file with forceCfa or
     * demosaic 3; demosaic 2 gives them unbalanced with "no") or the image LibRaw demosaiced with AAHD
     * (demosaic 0) or VNG (1) into camera colours (colour 0) or sRGB (1); pattern is null or the CFA
     * pattern to use instead of the file's.
     * Fills size with width, height and bands, result[0] with the pixels and result[1] with the
     * CFA pattern or "no".
     */
    private static native int convert(String path, boolean forceCfa, boolean cameraWhiteBalance,
                                      boolean cameraColorMatrix, int demosaic, int colour, String pattern,
                                      int[] size, Object[] result);
}
