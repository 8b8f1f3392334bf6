package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.util.Arrays;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

/**
 * One star analysis ("3) ANALYSE STARS") of a frame. It builds the background subtracted flux of
 * the frame's luminance, its noise and the mask of the pixels above the noise, runs
 * StarIdentifierWorker on them, and turns the regions that worker keeps into the frame's star
 * list. The mask, flux and label arrays are static because the region workers read them through
 * the class, so one analysis runs at a time.
 */
public class StarImageData {

    /** Columns of a row of the star list: x, y (pixel centres at whole numbers), total flux. */
    public static final int STAR_X = 0, STAR_Y = 1, STAR_FLUX = 2;
    /** FWHM in x and in y from the second moments, and the peak flux of the star. */
    public static final int STAR_FWHM_X = 3, STAR_FWHM_Y = 4, STAR_PEAK = 5;

    /** Index of the star list in a row of AppPreferences.resultFlags (double[][], brightest first). */
    public static final int FLAG_STARS = 3;
    /** Index of the frame size {width, height} in a row of AppPreferences.resultFlags. */
    public static final int FLAG_SIZE = 4;

    // inputs of StarIdentifierWorker
    int width, height, border, pixelCount;
    String imageName;
    boolean isCcd;
    float noiseSigma;
    int targetStarCount;
    boolean cosmicRayReducer;
    int cosmicRayMinArea;

    // written by StarIdentifierWorker
    float fwhmEstimate, fwhmUncertainty;
    int lowerAreaLimit, minPixelArea, candidateCount, initialCandidateCount;

    /** Region label of every pixel (0 = none), index x + width * y. */
    static int[] regionLabels;
    /** Non-zero for the pixels of candidate regions; zero on the border. */
    static byte[] pixelMask;
    /** Background subtracted luminance of every pixel. */
    static float[] pixelFlux;

    /** The stars found, rows laid out as STAR_X..STAR_PEAK, brightest first; null until analysed. */
    double[][] stars;

    private final BufferedImage image;
    private final boolean cfa;
    private volatile StarIdentifierWorker worker;
    private volatile boolean cancelled;

    /**
     * @param image the linear frame data, 1 or 3 bands
     * @param imageName the name used in the console lines
     * @param cfa true for a CFA mosaic: the luminance is then taken over 2 x 2 pixels
     * @param targetStars the number of stars the analysis aims at
     */
    public StarImageData(BufferedImage image, String imageName, boolean cfa, int targetStars) {
        this.image = image;
        this.imageName = imageName;
        this.cfa = cfa;
        this.width = image.getWidth();
        this.height = image.getHeight();
        this.pixelCount = width * height;
        this.border = 4;
        this.isCcd = !cfa && image.getRaster().getNumBands() == 1;
        this.targetStarCount = targetStars;
        this.cosmicRayReducer = false;
        this.cosmicRayMinArea = isCcd ? 8 : 3;
    }

    /**
     * Runs the analysis in the calling thread. Returns true when at least 6 stars were found; the
     * star list is then in stars. False on failure or cancel.
     */
    public boolean analyse() {
        synchronized (StarImageData.class) {
            try {
                if (cancelled)
                    return false;
                buildFluxAndMask();
                if (!(noiseSigma > 0.0f)) {
                    ConsolePanel.writeLine("3) ANALYSE STARS: " + imageName + ": no noise measurable in the data, no stars identified");
                    return false;
                }
                worker = new StarIdentifierWorker(this);
                if (cancelled)
                    return false;
                worker.run();
                Object result;
                try {
                    result = worker.get();
                } catch (CancellationException | InterruptedException | ExecutionException e) {
                    result = null;
                }
                if (!Boolean.TRUE.equals(result))
                    return false;
                collectStars();
                return stars.length >= 6;
            } finally {
                regionLabels = null;
                pixelMask = null;
                pixelFlux = null;
                worker = null;
            }
        }
    }

    /**
     * Stops a running analysis; analyse then returns false.
     */
    public void cancel() {
        cancelled = true;
        StarIdentifierWorker w = worker;
        if (w != null)
            w.cancel(true);
    }

    /**
     * Median FWHM of the stars in x and in y, {0, 0} without stars.
     */
    public float[] medianFwhm() {
        if (stars == null || stars.length == 0)
            return new float[] {0.0f, 0.0f};
        double[] fx = new double[stars.length];
        double[] fy = new double[stars.length];
        for (int i = 0; i < stars.length; i++) {
            fx[i] = stars[i][STAR_FWHM_X];
            fy[i] = stars[i][STAR_FWHM_Y];
        }
        return new float[] {(float) ArrayStatistics.median(fx), (float) ArrayStatistics.median(fy)};
    }

    /**
     * Analyses the light of row `row` of AppPreferences.resultTable, whose frame record is given,
     * as step 3 does: the star count goes to column 6 of the row, the label gets " STAR", and the
     * row of AppPreferences.resultFlags gets [0] Integer star count, [1] Double noise sigma, [2]
     * float[] median FWHM x/y, [3] the star list, [4] int[] {width, height}, [6] Boolean true (star
     * analysis done), [8] Boolean false (not registered) and [9] the row's file. On failure [6] is
     * false. Returns the
     * analysis, or null when it failed or was cancelled.
     */
    public static StarImageData analyseLight(int row, Object[] frame) {
        BufferedImage img = (BufferedImage) frame[1];
        String name = (String) frame[0];
        boolean cfa = frame[22] != null && !"no".equals(frame[22]);
        int target = 500;
        if (AstroPixelProcessor.starTargetCombo != null && AstroPixelProcessor.starTargetCombo.getSelectedItem() != null)
            target = (Integer) AstroPixelProcessor.starTargetCombo.getSelectedItem();
        StarImageData data = new StarImageData(img, name, cfa, target);
        boolean ok = data.analyse();
        Object[] flags = flagRow(row);
        if (ok) {
            float[] fwhm = data.medianFwhm();
            flags[0] = Integer.valueOf(data.stars.length);
            flags[1] = Double.valueOf(data.noiseSigma);
            flags[2] = fwhm;
            flags[FLAG_STARS] = data.stars;
            flags[FLAG_SIZE] = new int[] {data.width, data.height};
            flags[6] = Boolean.TRUE;
            flags[8] = Boolean.FALSE;
            Object[] tableRow = AppPreferences.resultTable[row];
            tableRow[6] = AstroPixelProcessor.shortFormat.format(data.stars.length);
            if (!((String) tableRow[1]).contains(" STAR"))
                tableRow[1] = ((String) tableRow[1]).replace(" REG", "") + " STAR";
            ConsolePanel.writeLine("3) ANALYSE STARS: " + name + ": " + data.stars.length + " stars, FWHM "
                    + AstroPixelProcessor.decimalFormat.format(fwhm[0]) + " x "
                    + AstroPixelProcessor.decimalFormat.format(fwhm[1]) + " pixels");
            AppPreferences.refreshResults();
            return data;
        }
        flags[6] = Boolean.FALSE;
        flags[8] = Boolean.FALSE;
        if (!data.cancelled)
            ConsolePanel.writeLine("3) ANALYSE STARS: " + name + ": star analysis failed, too few stars");
        return null;
    }

    /**
     * Row `row` of AppPreferences.resultFlags. The rows follow the rows of the result table by
     * their file (kept at [9]): when the table has changed, the flags are rebuilt in its order,
     * with new rows for new lights.
     */
    static synchronized Object[] flagRow(int row) {
        Object[][] table = AppPreferences.resultTable;
        Object[][] old = AppPreferences.resultFlags;
        boolean same = old != null && old.length == table.length;
        for (int i = 0; same && i < table.length; i++)
            same = old[i] != null && old[i][9] == table[i][2];
        if (!same) {
            Object[][] flags = new Object[table.length][];
            for (int i = 0; i < table.length; i++) {
                for (int k = 0; old != null && k < old.length && flags[i] == null; k++)
                    if (old[k] != null && old[k][9] != null && old[k][9].equals(table[i][2]))
                        flags[i] = old[k];
                if (flags[i] == null) {
                    flags[i] = new Object[10];
                    flags[i][6] = Boolean.FALSE;
                    flags[i][8] = Boolean.FALSE;
                    flags[i][9] = table[i][2];
                }
            }
            AppPreferences.resultFlags = flags;
        }
        return AppPreferences.resultFlags[row];
    }

    /**
     * Builds the luminance, subtracts a background interpolated between the medians of 64 x 64
     * pixel tiles, measures the noise (1.4826 * MAD) and marks the pixels whose 3 x 3 mean lies 2
     * pixel noise sigmas (6 sigmas of that mean) above the background.
     */
    private void buildFluxAndMask() {
        Raster raster = image.getRaster();
        int bands = raster.getNumBands();
        float[] lum = new float[pixelCount];
        float[] line = new float[width * bands];
        for (int y = 0; y < height; y++) {
            raster.getPixels(0, y, width, 1, line);
            for (int x = 0; x < width; x++) {
                float s = 0.0f;
                for (int b = 0; b < bands; b++)
                    s += line[x * bands + b];
                lum[x + y * width] = s / bands;
            }
        }
        if (cfa) {
            // the mean of each 2 x 2 block holds one pixel of every colour of the mosaic
            for (int y = 0; y < height - 1; y++)
                for (int x = 0; x < width - 1; x++) {
                    int i = x + y * width;
                    lum[i] = (lum[i] + lum[i + 1] + lum[i + width] + lum[i + width + 1]) / 4.0f;
                }
        }

        // background: median of each tile, bilinear between the tile centres
        int tile = 64;
        int nx = (width + tile - 1) / tile;
        int ny = (height + tile - 1) / tile;
        float[][] tileMedian = new float[ny][nx];
        for (int ty = 0; ty < ny; ty++) {
            for (int tx = 0; tx < nx; tx++) {
                int x0 = tx * tile, y0 = ty * tile;
                int x1 = Math.min(width, x0 + tile), y1 = Math.min(height, y0 + tile);
                float[] v = new float[(x1 - x0) * (y1 - y0)];
                int k = 0;
                for (int y = y0; y < y1; y++)
                    for (int x = x0; x < x1; x++)
                        v[k++] = lum[x + y * width];
                Arrays.sort(v);
                tileMedian[ty][tx] = v[v.length / 2];
            }
        }
        pixelFlux = new float[pixelCount];
        for (int y = 0; y < height; y++) {
            double fy = (y - (tile - 1) / 2.0d) / tile;
            int ty0 = Math.max(0, Math.min(ny - 1, (int) Math.floor(fy)));
            int ty1 = Math.min(ny - 1, ty0 + 1);
            double wy = Math.max(0.0d, Math.min(1.0d, fy - ty0));
            for (int x = 0; x < width; x++) {
                double fx = (x - (tile - 1) / 2.0d) / tile;
                int tx0 = Math.max(0, Math.min(nx - 1, (int) Math.floor(fx)));
                int tx1 = Math.min(nx - 1, tx0 + 1);
                double wx = Math.max(0.0d, Math.min(1.0d, fx - tx0));
                double bg = (1 - wy) * ((1 - wx) * tileMedian[ty0][tx0] + wx * tileMedian[ty0][tx1])
                        + wy * ((1 - wx) * tileMedian[ty1][tx0] + wx * tileMedian[ty1][tx1]);
                pixelFlux[x + y * width] = (float) (lum[x + y * width] - bg);
            }
        }
        lum = null;

        // noise from the median absolute deviation of a sample of the flux
        int step = Math.max(1, pixelCount / 200000);
        float[] sample = new float[(pixelCount + step - 1) / step];
        int k = 0;
        for (int i = 0; i < pixelCount && k < sample.length; i += step)
            sample[k++] = pixelFlux[i];
        sample = Arrays.copyOf(sample, k);
        Arrays.sort(sample);
        float median = sample[k / 2];
        for (int i = 0; i < k; i++)
            sample[i] = Math.abs(sample[i] - median);
        Arrays.sort(sample);
        noiseSigma = 1.4826f * sample[k / 2];
        if (!(noiseSigma > 0.0f)) {
            // quantised or flat data: the standard deviation instead
            double s = 0.0d, ss = 0.0d;
            for (int i = 0; i < pixelCount; i += step) {
                s += pixelFlux[i];
                ss += (double) pixelFlux[i] * pixelFlux[i];
            }
            double n = (pixelCount + step - 1) / step;
            noiseSigma = (float) Math.sqrt(Math.max(0.0d, ss / n - (s / n) * (s / n)));
        }

        // a 3 x 3 mean has a third of the noise
        float threshold = 2.0f * noiseSigma;
        pixelMask = new byte[pixelCount];
        for (int y = border; y < height - border; y++) {
            for (int x = border; x < width - border; x++) {
                int i = x + y * width;
                float s = 0.0f;
                for (int dy = -1; dy <= 1; dy++)
                    for (int dx = -1; dx <= 1; dx++)
                        s += pixelFlux[i + dx + dy * width];
                if (s / 9.0f > threshold)
                    pixelMask[i] = 1;
            }
        }
    }

    /**
     * Turns the regions left in pixelMask into the star list: flux weighted centroid, total flux,
     * FWHM from the second moments (2.3548 sigma) and peak. Regions smaller than minPixelArea are
     * skipped.
     */
    private void collectStars() {
        boolean[] seen = new boolean[pixelCount];
        int[] queue = new int[4096];
        double[][] found = new double[Math.max(16, candidateCount + 16)][];
        int count = 0;
        // a 2 x 2 mean at (x, y) is centred on (x + 0.5, y + 0.5)
        double offset = cfa ? 0.5d : 0.0d;
        for (int start = 0; start < pixelCount; start++) {
            if (pixelMask[start] == 0 || seen[start])
                continue;
            int head = 0, tail = 0;
            queue[tail++] = start;
            seen[start] = true;
            double sw = 0.0d, sx = 0.0d, sy = 0.0d, peak = 0.0d;
            while (head < tail) {
                int i = queue[head++];
                int x = i % width, y = i / width;
                double w = Math.max(0.0f, pixelFlux[i]);
                sw += w;
                sx += w * x;
                sy += w * y;
                if (pixelFlux[i] > peak)
                    peak = pixelFlux[i];
                int[] next = {i - width, i - 1, i + 1, i + width};
                for (int j : next) {
                    if (j >= 0 && j < pixelCount && pixelMask[j] != 0 && !seen[j]) {
                        seen[j] = true;
                        if (tail == queue.length)
                            queue = Arrays.copyOf(queue, tail * 2);
                        queue[tail++] = j;
                    }
                }
            }
            if (tail < minPixelArea || sw <= 0.0d)
                continue;
            double cx = sx / sw, cy = sy / sw;
            double vx = 0.0d, vy = 0.0d;
            for (int q = 0; q < tail; q++) {
                int i = queue[q];
                double w = Math.max(0.0f, pixelFlux[i]);
                double dx = i % width - cx, dy = i / width - cy;
                vx += w * dx * dx;
                vy += w * dy * dy;
            }
            if (count == found.length)
                found = Arrays.copyOf(found, count * 2);
            found[count++] = new double[] {cx + offset, cy + offset, sw,
                2.3548d * Math.sqrt(vx / sw), 2.3548d * Math.sqrt(vy / sw), peak};
        }
        stars = Arrays.copyOf(found, count);
        Arrays.sort(stars, (a, b) -> Double.compare(b[STAR_FLUX], a[STAR_FLUX]));
    }
}
