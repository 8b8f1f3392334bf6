/*
 * Checks that saving registered lights moves a shifted light back onto its reference, once as
 * 32-bit float FITS and once as 16-bit TIFF. Two synthetic star frames are written to a temporary
 * folder. The static tables in AppPreferences are then filled with the rows, flags and per-frame
 * details the save reads, including a 3x3 transform for each frame. RegistrationSaveTask saves
 * twice with settings taken from one RegisterSavePanel, and both outputs are loaded back and
 * compared with an unshifted frame by background level and star centroids.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.File;
import java.nio.file.Path;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

class RegistrationSaveTaskTest {

    /**
     * Star centres {x, y} in pixels; the fractional parts put each star between pixels, so the
     * centroid comparison is sensitive to sub-pixel errors.
     */
    static final double[][] STARS = {{30.2, 25.7}, {80.6, 40.1}, {55.3, 70.8}, {95.1, 80.4}};

    @BeforeAll
    static void setUp() {
        // The static AstroPixelProcessor fields are filled once, before any test in the class
        // runs.
        AstroPixelProcessor.consoleEnabled = false;
        AstroPixelProcessor.demosaicPatternBox = new JComboBox<Object>(AstroPixelProcessor.demosaicOptions);
        AstroPixelProcessor.forceCfaBox = new JCheckBox();
    }

    /** A 16-bit 120 x 100 frame of Gaussian stars (sigma 1.5) at STARS moved by (dx, dy). */
    static Object[] frame(double dx, double dy) {
        // The light is drawn with the same stars offset by (dx, dy), for example (3.4, -2.2)
        // below.
        BufferedImage img = RawImageLoader.createImage(DataBuffer.TYPE_USHORT, 120, 100, 1);
        WritableRaster r = img.getRaster();
        for (int y = 0; y < 100; y++)
            for (int x = 0; x < 120; x++) {
                // Background 2000 plus up to 30000 at a star centre gives about 32000, well inside
                // the unsigned 16-bit range.
                double v = 2000;
                for (double[] s : STARS)
                    v += 30000 * Math.exp(-(Math.pow(x - s[0] - dx, 2) + Math.pow(y - s[1] - dy, 2)) / (2 * 1.5 * 1.5));
                r.setSample(x, y, 0, (int) Math.round(v));
            }
        // A 50-slot frame array with the image in slot 1 and "no" in slot 22.
        Object[] frame = new Object[50];
        frame[1] = img;
        frame[22] = "no";
        return frame;
    }

    /**
     * Intensity-weighted mean position over the 11 x 11 box around the truncated guess, for
     * example columns 25 to 35 for x = 30.2.
     */
    static double[] centroid(Raster r, double x, double y) {
        double sw = 0, sx = 0, sy = 0;
        for (int j = (int) y - 5; j <= (int) y + 5; j++)
            for (int i = (int) x - 5; i <= (int) x + 5; i++) {
                // Pixel (2, 2) lies more than 38 px from every star, so it reads the background of
                // about 2000, which is subtracted from each weight.
                double w = r.getSampleDouble(i, j, 0) - r.getSampleDouble(2, 2, 0);
                sw += w;
                sx += w * i;
                sy += w * j;
            }
        return new double[] {sx / sw, sy / sw};
    }

    @Test
    void savesTheShiftedLightOnTheReferenceAsFitsAndTiff(@TempDir Path dir) throws Exception {
        File reference = dir.resolve("reference.fits").toFile();
        File light = dir.resolve("light.fits").toFile();
        FrameWriter.write(frame(0, 0), reference, 16, null);
        FrameWriter.write(frame(3.4, -2.2), light, 16, null);
        Object[] refRow = new Object[19], lightRow = new Object[19];
        refRow[0] = lightRow[0] = Boolean.TRUE;
        refRow[1] = lightRow[1] = "Light STAR REG";
        refRow[2] = reference;
        lightRow[2] = light;
        AppPreferences.resultTable = new Object[][] {refRow, lightRow};
        AppPreferences.resultFlags = new Object[2][10];
        // The 120 x 100 frame size is stored only on the reference's flag row.
        AppPreferences.resultFlags[0][4] = new int[] {120, 100};
        AppPreferences.resultFlags[0][9] = reference;
        AppPreferences.resultFlags[1][9] = light;
        AppPreferences.resultDetails = new Object[2][1][16];
        // The light's transform carries the translation (-3.4, +2.2), the opposite of the offset
        // the light was drawn with.
        double[][][] transforms = {RegistrationWorker.identity(), {{1, 0, -3.4}, {0, 1, 2.2}, {0, 0, 1}}};
        for (int i = 0; i < 2; i++) {
            AppPreferences.resultDetails[i][0][0] = transforms[i];
            AppPreferences.resultDetails[i][0][2] = 0;
            AppPreferences.resultDetails[i][0][3] = AppPreferences.resultTable[i][2];
            AppPreferences.resultDetails[i][0][4] = Boolean.TRUE;
        }
        File out = dir.resolve("out").toFile();
        out.mkdir();
        RegisterSavePanel.saveDirectory = out;
        RegisterSavePanel.saveDirectoryPrompt = false;

        RegisterSavePanel panel = new RegisterSavePanel();
        panel.interpolationMethod = "bicubic";
        panel.outputScale = 1.0d;
        panel.cropRatio = 1.0d;
        panel.preserveMetadata = true;
        panel.outputFormat = "FITS";
        panel.bitDepth = "32-bit float";
        // The same panel is reused, and only the format and bit depth change before the second
        // save, so both outputs land in the same folder.
        new RegistrationSaveTask(panel).save();
        panel.outputFormat = "TIFF";
        panel.bitDepth = "16-bit";
        new RegistrationSaveTask(panel).save();
        assertFalse(panel.registrationFailed);

        Raster expected = ((BufferedImage) frame(0, 0)[1]).getRaster();
        for (String name : new String[] {"light-registered.fits", "light-registered.tif"}) {
            Object[] saved = RawImageLoader.load(new File(out, name), "RGGB", false);
            Raster r = ((BufferedImage) saved[1]).getRaster();
            // FITS samples are taken as already on a 0 to 1 scale, while TIFF samples are divided
            // by 65535 to match.
            double full = name.endsWith(".fits") ? 1.0 : 65535.0;
            // Pixel (60, 50) is about 21 px from the nearest star, so it should keep the 2000
            // background, about 0.0305, within 1e-4 (about 6.6 counts).
            assertEquals(2000 / 65535.0, r.getSampleDouble(60, 50, 0) / full, 1e-4, name);
            for (double[] s : STARS) {
                double[] c = centroid(r, s[0], s[1]);
                double[] e = centroid(expected, s[0], s[1]);
                // Each registered centroid must match the unshifted frame's centroid to within
                // 0.05 px.
                assertEquals(e[0], c[0], 0.05, name);
                assertEquals(e[1], c[1], 0.05, name);
            }
        }
    }
}
