/*
 * Tests StarImageData star finding on synthetic 16-bit fields of Gaussian stars with noise. On a
 * grid of 48 stars, every true star must have a detection within 0.15 px, and the number of
 * detections must equal the number of stars. The second test raises the shared thread count and
 * repeats the analysis 100 times, requiring exactly one candidate per star in each run. The third
 * test passes a star-free frame through analyseLight and expects null, a FALSE flag and an
 * unchanged table label.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.Random;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

class StarImageDataTest {

    @BeforeAll
    static void quietConsole() {
        AstroPixelProcessor.consoleEnabled = false;
    }

    /** A 16-bit field of Gaussian stars (sigma 1.3 px) on a background of 1000 with noise 10. */
    static BufferedImage field(double[][] stars, int width, int height, long seed) {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_USHORT_GRAY);
        WritableRaster r = img.getRaster();
        Random random = new Random(seed);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                double v = 1000 + 10 * random.nextGaussian();
                for (double[] s : stars) {
                    double dx = x - s[0], dy = y - s[1];
                    if (dx * dx + dy * dy < 100)
                        v += s[2] * Math.exp(-(dx * dx + dy * dy) / (2 * 1.3 * 1.3));
                }
                r.setSample(x, y, 0, (int) Math.round(v));
            }
        }
        return img;
    }

    /** Stars on a grid of 32 px cells, placed at random within each cell, peaks 300 to 3300. */
    static double[][] randomStars(int width, int height, long seed) {
        Random random = new Random(seed);
        int nx = (width - 32) / 32, ny = (height - 32) / 32;
        double[][] stars = new double[nx * ny][];
        for (int i = 0; i < stars.length; i++)
            stars[i] = new double[] {24 + 32 * (i % nx) + random.nextDouble() * 16, 24 + 32 * (i / nx) + random.nextDouble() * 16,
                300 + random.nextDouble() * 3000};
        return stars;
    }

    @Test
    void findsTheStarsOfASyntheticField() {
        double[][] truth = randomStars(300, 240, 1);
        StarImageData data = new StarImageData(field(truth, 300, 240, 2), "field", false, 500);
        assertTrue(data.analyse());
        // The detected star count must equal the true count exactly.
        assertEquals(truth.length, data.stars.length);
        for (double[] t : truth) {
            double best = Double.MAX_VALUE;
            for (double[] s : data.stars)
                best = Math.min(best, Math.hypot(s[StarImageData.STAR_X] - t[0], s[StarImageData.STAR_Y] - t[1]));
            assertTrue(best < 0.15, "star at " + t[0] + "," + t[1] + " off by " + best);
        }
    }

    /** one row per worker: stars span rows that workers scan at once, each is still one candidate */
    @Test
    void eachStarIsOneCandidateWhenWorkersScanItsRowsAtOnce() {
        double[][] truth = randomStars(300, 240, 1);
        BufferedImage img = field(truth, 300, 240, 2);
        int threads = AstroPixelProcessor.threadCount;
        // The finally block puts back the original static thread count, so other tests are not
        // affected.
        AstroPixelProcessor.threadCount = 1000;
        try {
            // The analysis is repeated 100 times because how workers interleave can differ from
            // run to run.
            for (int i = 0; i < 100; i++) {
                StarImageData data = new StarImageData(img, "field", false, 500);
                assertTrue(data.analyse());
                assertEquals(truth.length, data.candidateCount, "run " + i);
            }
        } finally {
            AstroPixelProcessor.threadCount = threads;
        }
    }

    @Test
    void aFieldWithoutStarsFails() {
        // resultFlags starts null, so the flag check below relies on analyseLight filling it in.
        AppPreferences.resultTable = new Object[][] {{Boolean.TRUE, "Light", null, "-", "-", "-", "-"}};
        AppPreferences.resultFlags = null;
        Object[] frame = new Object[50];
        frame[0] = "empty";
        // An empty star list leaves only the 1000 background with noise of sigma 10.
        frame[1] = field(new double[0][], 200, 200, 3);
        frame[22] = "no";
        assertNull(StarImageData.analyseLight(0, frame));
        assertEquals(Boolean.FALSE, AppPreferences.resultFlags[0][6]);
        assertEquals("Light", AppPreferences.resultTable[0][1]);
    }
}
