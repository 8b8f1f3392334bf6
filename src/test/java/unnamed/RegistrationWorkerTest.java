/*
 * Runs RegistrationWorker on three lights whose star lists are put straight into the flag table
 * rather than measured from images. The first row holds the unmoved stars. The second holds the
 * same stars rotated 1.5 degrees about the frame centre and shifted by (12.3, -7.8), with small
 * positional jitter. The third keeps only five stars. The test expects the second light to be
 * registered with that shift and angle, a small residual and a " REG" label, and expects the third
 * to fail and keep its label.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Random;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

class RegistrationWorkerTest {

    @BeforeAll
    static void quietConsole() {
        AstroPixelProcessor.consoleEnabled = false;
    }

    /** Reference stars {x, y, flux, fwhm x, fwhm y, peak}, brightest first, in a 400 x 300 frame. */
    static double[][] referenceStars(int count, long seed) {
        Random random = new Random(seed);
        double[][] stars = new double[count][];
        for (int i = 0; i < count; i++)
            stars[i] = new double[] {random.nextDouble() * 400, random.nextDouble() * 300, 10000 - 50 * i, 3, 3, 1000};
        return stars;
    }

    /** The stars as seen in a light whose content is rotated by angle about the centre and shifted by (dx, dy). */
    static double[][] moved(double[][] stars, double angle, double dx, double dy, long seed) {
        Random random = new Random(seed);
        double cx = 199.5, cy = 149.5, c = Math.cos(angle), s = Math.sin(angle);
        double[][] out = new double[stars.length][];
        for (int i = 0; i < stars.length; i++) {
            double x = stars[i][0] - cx, y = stars[i][1] - cy;
            out[i] = stars[i].clone();
            out[i][0] = cx + c * x - s * y + dx + 0.03 * random.nextGaussian();
            out[i][1] = cy + s * x + c * y + dy + 0.03 * random.nextGaussian();
        }
        return out;
    }

    static Object[] row(String label) {
        Object[] row = new Object[19];
        row[0] = Boolean.TRUE;
        row[1] = label;
        // The file name comes from the label with spaces replaced, for example "Light 1 STAR"
        // becomes "Light_1_STAR.fits".
        row[2] = new File(label.replace(' ', '_') + ".fits");
        return row;
    }

    /**
     * Flag row with the star count in slot 0, the star array in slot 3 and the 400 x 300 size in
     * slot 4. Slot 9 repeats the row's file.
     */
    static Object[] flags(Object[] row, double[][] stars) {
        Object[] f = new Object[10];
        f[9] = row[2];
        f[0] = stars.length;
        f[1] = 10.0d;
        f[2] = new float[] {3, 3};
        f[3] = stars;
        f[4] = new int[] {400, 300};
        f[6] = Boolean.TRUE;
        f[8] = Boolean.FALSE;
        return f;
    }

    @Test
    void recoversShiftAndRotationFromTheStarsAndFailsWithTooFewStars() {
        double[][] ref = referenceStars(120, 1);
        double[][] light = moved(ref, Math.toRadians(1.5), 12.3, -7.8, 2);
        // Only the first five stars of a lightly shifted copy are kept, too few to register.
        double[][] few = java.util.Arrays.copyOf(moved(ref, 0, 3, 3, 3), 5);
        Object[][] table = {row("Light 1 STAR"), row("Light 2 STAR"), row("Light 3 STAR")};
        AppPreferences.resultTable = table;
        AppPreferences.resultFlags = new Object[][] {flags(table[0], ref), flags(table[1], light), flags(table[2], few)};

        RegistrationPanel panel = new RegistrationPanel();
        panel.hasLights = true;
        panel.useStarAnalysis = true;
        panel.registrationMode = AstroPixelProcessor.registrationModes[0];
        panel.projectionModel = AstroPixelProcessor.projectionModels[0];
        panel.matchTolerance = 2.0f;
        panel.starTarget = 500;
        panel.scaleStop = 10;
        new RegistrationWorker(panel).register();

        Object[] result = AppPreferences.resultDetails[1][0];
        assertEquals(Boolean.TRUE, result[4]);
        double[] shift = (double[]) result[13];
        // The recovered shift in result slot 13 must match the applied (12.3, -7.8) to within 0.05
        // px.
        assertEquals(12.3, shift[0], 0.05);
        assertEquals(-7.8, shift[1], 0.05);
        // The stored matrix is inverted, and the angle atan2(m10, m00) of the inverse must be 1.5
        // degrees to within 0.01.
        double[][] inverse = HomographyMath.invert((double[][]) result[0]);
        assertEquals(1.5, Math.toDegrees(Math.atan2(inverse[1][0], inverse[0][0])), 0.01);
        // Slot 5 holds a number as text, which must parse below 0.1.
        assertTrue(Double.parseDouble((String) result[5]) < 0.1);
        assertTrue(((String) AppPreferences.resultTable[1][1]).endsWith(" REG"));

        // The five-star light must be marked FALSE and must not gain the " REG" suffix.
        assertEquals(Boolean.FALSE, AppPreferences.resultDetails[2][0][4]);
        assertFalse(((String) AppPreferences.resultTable[2][1]).contains(" REG"));
    }
}
