/*
 * Resamples every registered light onto the reference frame's pixel grid and writes it to disk, as
 * a SwingWorker whose save() runs in the background and whose done() then reports the outcome.
 * save() picks the directory, keeps only rows whose registration still belongs to their file,
 * optionally measures brightness levels for normalization, and hands each frame to resample().
 * resample() reads the frame into normalized float planes, demosaics them when asked, and fills
 * each output pixel through interpolate(), sample() and the cubic or lanczos kernels. The panel's
 * option fields are read, and its canceled, registrationFailed, lastMessage and outputName fields
 * are written. RegistrationCache.cachedRegistration is set only when the loop over the lights runs
 * to its end.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.stream.IntStream;

import javax.swing.SwingWorker;

/**
 * Saves the registered lights ("4) REGISTER: save registered frames"): every selected light that
 * is registered is resampled onto the reference frame with the registration's transform, the
 * chosen interpolation (nearest neighbour, bilinear, bicubic, lanczos-3; "-NUOS" keeps each value
 * within its 2 x 2 neighbours) and scale, and written into the save directory in the chosen
 * format and bit depth. CFA lights are debayered first when debayer is on, else their mosaic is
 * resampled as one band. It sets the panel's canceled, registrationFailed and lastMessage.
 */
public class RegistrationSaveTask extends SwingWorker<Object, Void> {

    /**
     * Source of every save option, and receiver of the outcome flags and message that done()
     * prints.
     */
    final RegisterSavePanel panel;

    public RegistrationSaveTask(RegisterSavePanel panel) {
        this.panel = panel;
    }

    /**
     * Any exception thrown by save() surfaces in done() as an ExecutionException from get().
     */
    @Override
    protected Object doInBackground() {
        save();
        return null;
    }

    /**
     * Runs on the event dispatch thread after the background work ends, whether by success,
     * exception or cancel.
     */
    @Override
    protected void done() {
        // get() rethrows what happened in the background, so each catch maps one way of ending
        // onto the panel's flags.
        try {
            get();
        } catch (CancellationException e) {
            panel.canceled = true;
            panel.lastMessage = "saving the registered lights was cancelled";
        } catch (InterruptedException e) {
            panel.canceled = true;
        } catch (ExecutionException e) {
            panel.registrationFailed = true;
            ModuleErrorDialog.showModuleError(e, new String("RegistrationSaveTask"));
        }
        // The message comes from save() or from the cancel branch above; the interrupted and
        // failed branches leave any earlier message in place.
        if (panel.lastMessage != null)
            ConsolePanel.writeLine("4) REGISTER: " + panel.lastMessage);
        if (panel.progressDialog != null)
            panel.progressDialog.finish();
        // The global running flag and the busy state are released on every path, so the interface
        // never stays locked after a failure.
        AppPreferences.processingRunning = false;
        BusyStateSwitcher.switchBusyState(true, false, false, true, false);
        TunePlaybackTask.playOnCompletion();
    }

    void save() {
        // A null directory means no choice was made or the wait was interrupted, and both count as
        // a cancel.
        File directory = saveDirectory();
        if (directory == null) {
            panel.canceled = true;
            panel.lastMessage = "no save directory chosen, nothing saved";
            return;
        }
        Object[][] table = AppPreferences.resultTable;
        Object[][][] details = AppPreferences.resultDetails;
        // Details must line up row for row with the table, because the loop below indexes both by
        // the same row.
        if (table == null || details == null || details.length != table.length || AppPreferences.resultFlags == null) {
            panel.registrationFailed = true;
            panel.lastMessage = "no registration results, please register the lights first";
            return;
        }
        List<Integer> rows = new ArrayList<Integer>();
        for (int i = 0; i < table.length; i++) {
            // A row qualifies only when it is a selected light labelled " REG", is marked
            // registered, and still refers to the same file its registration was computed for.
            if (((String) table[i][1]).contains(AstroPixelProcessor.lightTag[0]) && (boolean) table[i][0]
                    && ((String) table[i][1]).contains(" REG") && Boolean.TRUE.equals(details[i][0][4])
                    && table[i][2].equals(details[i][0][3]))
                rows.add(i);
        }
        if (rows.isEmpty()) {
            panel.registrationFailed = true;
            panel.lastMessage = "no registered lights to save";
            return;
        }
        // Every registration stores the same reference row, so the first qualifying row gives the
        // reference whose size sets the output grid.
        int reference = (Integer) details[rows.get(0)][0][2];
        int[] size = (int[]) AppPreferences.resultFlags[reference][StarImageData.FLAG_SIZE];
        float[] referenceLevels = null;
        Object[] refFrame = null;
        // The reference frame is loaded once here and reused in the loop, so it is not read from
        // disk twice.
        if (panel.normalizeLights) {
            refFrame = RegistrationWorker.loadFrame(reference);
            if (refFrame != null)
                referenceLevels = levels(refFrame);
        }

        int depth = bitDepth();
        String extension = extension();
        // The PNG path is never given float data: a 32-bit choice drops to 16-bit.
        if (extension.equals(".png") && depth == -32)
            depth = 16;
        Object[][] cache = new Object[rows.size()][];
        int saved = 0;
        for (int k = 0; k < rows.size(); k++) {
            if (isCancelled())
                return;
            int row = rows.get(k);
            // Reuses the frame already loaded for the levels when this row is the reference.
            Object[] frame = row == reference && refFrame != null ? refFrame : RegistrationWorker.loadFrame(row);
            // An unreadable frame marks the run as failed but does not stop the other lights.
            if (frame == null) {
                panel.registrationFailed = true;
                continue;
            }
            RegistrationWorker.Solution s = new RegistrationWorker.Solution();
            s.h = (double[][]) details[row][0][0];
            s.params = (double[]) details[row][0][1];
            // Levels stay null when normalization is off, which makes resample keep gain 1 and
            // offset 0.
            float[] frameLevels = referenceLevels == null ? null : frame == refFrame ? referenceLevels : levels(frame);
            BufferedImage out = resample(frame, s, size, frameLevels, referenceLevels);
            // resample returns null only when cancelled, so the run ends here without setting the
            // cache.
            if (out == null)
                return;
            // The array copy is shallow, so the loaded frame keeps its own image while the result
            // gets the resampled one.
            Object[] result = frame.clone();
            result[1] = out;
            result[23] = null;
            // debayered, or a resampled mosaic that no longer follows the CFA pattern
            result[22] = "no";
            // With metadata preservation off, the header entry is dropped from the written frame.
            if (!panel.preserveMetadata)
                result[3] = null;
            if (depth == 16 || depth == 8) {
                // normalized floats onto the 16-bit range
                BufferedImage converted = new RasterConverter(out, 1.0f).convert();
                if (converted == null)
                    return;
                result[1] = converted;
            }
            File file = outputFile(directory, (String) frame[0], extension);
            panel.outputName = file.getName();
            if (FrameWriter.writeWithDialogs(result, file, depth, null)) {
                // Only written files enter the cache, so saved counts the filled rows.
                cache[saved++] = new Object[] {file, s.h, s.params};
                ConsolePanel.writeLine("4) REGISTER: saved registered frame " + file.getAbsolutePath());
            } else {
                panel.registrationFailed = true;
            }
            // Example: with 300 lights the first one gives 1 * 100 / 300 = 0, which is raised to 1
            // so progress moves at once.
            setProgress(Math.max(1, (k + 1) * 100 / rows.size()));
        }
        // Trims the rows left empty by failed writes.
        RegistrationCache.cachedRegistration = java.util.Arrays.copyOf(cache, saved);
        panel.lastMessage = "saved " + saved + " of " + rows.size() + " registered lights in " + directory.getAbsolutePath();
    }

    /**
     * The save directory: waits for a directory choice the panel has opened, and asks for one when
     * none is set.
     */
    private File saveDirectory() {
        // Polls every 50 ms while a preference load is in progress; an interrupt gives up and
        // returns null.
        while (PreferenceStore.loading.get() > 0 && !isCancelled()) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return null;
            }
        }
        // When no directory is stored or a prompt is requested, the stored choice is loaded and
        // both the directory and the prompt flag are replaced by it.
        if (RegisterSavePanel.saveDirectory == null || RegisterSavePanel.saveDirectoryPrompt) {
            Object[] data = PreferenceStore.load("saveRegisteredFramesSource");
            RegisterSavePanel.saveDirectory = (File) data[0];
            RegisterSavePanel.saveDirectoryPrompt = (boolean) data[1];
        }
        return RegisterSavePanel.saveDirectory;
    }

    /** 8, 16 or -32 (float) from the bit depth choice. */
    private int bitDepth() {
        // "32" anywhere gives float; a null, empty or unrecognised choice falls through to 16.
        String depth = panel.bitDepth == null ? "" : panel.bitDepth;
        if (depth.contains("32"))
            return -32;
        if (depth.startsWith("8"))
            return 8;
        return 16;
    }

    private String extension() {
        // Upper-casing lets "tiff" and "TIF" both match; anything else, including null, writes
        // FITS.
        String format = panel.outputFormat == null ? "" : panel.outputFormat.toUpperCase();
        if (format.contains("TIF"))
            return ".tif";
        if (format.contains("PNG"))
            return ".png";
        return ".fits";
    }

    /**
     * name-registered.ext in the directory; unless overwriting, a free name with a counter.
     */
    private File outputFile(File directory, String name, String extension) {
        // Requiring dot > 0 keeps a name that starts with its only dot whole; example: "m31.fits"
        // becomes base "m31-registered".
        int dot = name.lastIndexOf('.');
        String base = (dot > 0 ? name.substring(0, dot) : name) + "-registered";
        File file = new File(directory, base + extension);
        // Tries "m31-registered-1", "-2" and so on until a name is free; with overwriting on, the
        // first name is returned even if it exists.
        for (int n = 1; file.exists() && !panel.overwriteExisting; n++)
            file = new File(directory, base + "-" + n + extension);
        return file;
    }

    /**
     * {location, scale} (median and 1.4826 * MAD) of the frame's samples, normalized to its full
     * scale, for the normalization of the lights to the reference.
     */
    private static float[] levels(Object[] frame) {
        Raster raster = ((BufferedImage) frame[1]).getRaster();
        double full = ArrayStatistics.getNormalization(frame);
        // Caps the sample at about 200000 values; example: 4000 x 3000 = 12000000 pixels gives
        // step 60 and a sample of 200000.
        int step = Math.max(1, raster.getWidth() * raster.getHeight() / 200000);
        float[] all = raster.getSamples(0, 0, raster.getWidth(), raster.getHeight(), 0, (float[]) null);
        // Ceiling division, so the last index read, (length - 1) * step, stays inside the array.
        float[] sample = new float[(all.length + step - 1) / step];
        for (int i = 0, k = 0; k < sample.length; i += step, k++)
            sample[k] = (float) (all[i] / full);
        float location = ArrayStatistics.location(sample, false);
        return new float[] {location, ArrayStatistics.scale(sample, location)};
    }

    /**
     * Resamples the frame onto the reference grid scaled by outputScale (and cropped to the
     * central cropRatio): for every output pixel the matching light position is interpolated.
     * The result holds floats normalized to the frame's full scale; positions outside the light
     * are 0. With levels the light is normalized to the reference's location and scale. Null when
     * cancelled.
     */
    BufferedImage resample(Object[] frame, RegistrationWorker.Solution s, int[] size, float[] frameLevels, float[] referenceLevels) {
        String pattern = (String) frame[22];
        // A frame counts as CFA only with a four-letter pattern and a three-band raster.
        boolean cfa = pattern != null && pattern.length() == 4 && ((BufferedImage) frame[1]).getRaster().getNumBands() == 3;
        // a CFA frame is debayered, or resampled as its mosaic in one band
        Raster raster = (cfa && !panel.debayer ? RawImageLoader.collapseCfa(frame) : (BufferedImage) frame[1]).getRaster();
        int width = raster.getWidth(), height = raster.getHeight();
        float full = (float) ArrayStatistics.getNormalization(frame);
        float[][] planes = new float[raster.getNumBands()][];
        for (int b = 0; b < planes.length; b++) {
            // Each band is divided by the frame's full scale so that every later step works in the
            // 0 to 1 range.
            planes[b] = raster.getSamples(0, 0, width, height, b, (float[]) null);
            for (int i = 0; i < planes[b].length; i++)
                planes[b][i] /= full;
        }
        if (cfa && panel.debayer)
            planes = demosaic(planes, width, height, pattern);
        int bands = planes.length;
        double scale = panel.outputScale > 0.0d ? panel.outputScale : 1.0d;
        // A crop ratio outside (0, 1] falls back to 1, the full frame.
        double crop = panel.cropRatio > 0.0d && panel.cropRatio <= 1.0d ? panel.cropRatio : 1.0d;
        // Example: reference 4000 x 3000, scale 0.5, crop 0.8 gives 1600 x 1200 output pixels and
        // margins of 400 and 300 reference pixels.
        int outWidth = (int) Math.round(size[0] * scale * crop);
        int outHeight = (int) Math.round(size[1] * scale * crop);
        double marginX = size[0] * (1.0d - crop) / 2.0d, marginY = size[1] * (1.0d - crop) / 2.0d;
        // output placement: the shift and rotation matrices of the panel act on the reference grid
        double[][] placement = HomographyMath.invert(HomographyMath.multiply(
                panel.shiftMatrix != null ? panel.shiftMatrix : RegistrationWorker.identity(),
                panel.rotationMatrix != null ? panel.rotationMatrix : RegistrationWorker.identity()));
        // The registration maps light to reference, so its inverse is needed to look up where each
        // reference position lies in the light.
        double[][] inverse = HomographyMath.invert(s.h);
        String method = panel.interpolationMethod == null ? AstroPixelProcessor.noSuffixMethods[1] : panel.interpolationMethod;
        boolean clamp = method.endsWith("-NUOS");
        // Drops the five characters of "-NUOS" so that the kernel name alone picks the order.
        String kernel = clamp ? method.substring(0, method.length() - 5) : method;
        int order = kernel.equals(AstroPixelProcessor.noSuffixMethods[0]) ? 0
                : kernel.startsWith("bicubic") ? 2 : kernel.startsWith("lanczos") ? 3 : 1;
        BufferedImage out = RawImageLoader.createImage(DataBuffer.TYPE_FLOAT, outWidth, outHeight, bands);
        WritableRaster target = out.getRaster();
        float gain = 1.0f, offset = 0.0f;
        // Maps the frame's location and scale onto the reference's; example: frame {0.20, 0.04}
        // and reference {0.10, 0.02} give gain 0.5 and offset 0.10 - 0.20 * 0.5 = 0. A zero frame
        // scale keeps gain 1 and offset 0.
        if (frameLevels != null && referenceLevels != null && frameLevels[1] > 0.0f) {
            gain = referenceLevels[1] / frameLevels[1];
            offset = referenceLevels[0] - frameLevels[0] * gain;
        }
        final float g = gain, o = offset;
        final float[][] data = planes;
        // Rows are filled in parallel, each task with its own point and line buffers; a cancel
        // makes the remaining rows return unfilled.
        IntStream.range(0, outHeight).parallel().forEach(y -> {
            if (isCancelled())
                return;
            double[] q = new double[2];
            double[] p = new double[2];
            float[] line = new float[outWidth];
            for (int b = 0; b < bands; b++) {
                for (int x = 0; x < outWidth; x++) {
                    // Takes the centre of output pixel x back to reference pixels; example: scale
                    // 0.5 and margin 400 map x = 0 to 1 - 0.5 + 400 = 400.5.
                    q[0] = (x + 0.5d) / scale - 0.5d + marginX;
                    q[1] = (y + 0.5d) / scale - 0.5d + marginY;
                    HomographyMath.transformPoint(placement, q, q);
                    RegistrationWorker.fromReference(inverse, s.params, q, p);
                    // Positions up to half a pixel beyond the edge pixels still count as inside;
                    // farther ones become 0 without the normalization offset.
                    if (p[0] < -0.5d || p[1] < -0.5d || p[0] > width - 0.5d || p[1] > height - 0.5d) {
                        line[x] = 0.0f;
                    } else {
                        line[x] = (float) interpolate(data[b], width, height, p[0], p[1], order, clamp) * g + o;
                    }
                }
                // Writes into the shared raster are serialized, because several rows are filled at
                // the same time.
                synchronized (target) {
                    target.setSamples(0, y, outWidth, 1, b, line);
                }
            }
        });
        // After a cancel some rows may be unfilled, so no partial image is returned.
        if (isCancelled())
            return null;
        return out;
    }

    /**
     * Debayers a CFA frame: every band keeps its own samples and gets the mean of the samples of
     * its colour among the 3 x 3 neighbours elsewhere (bilinear demosaic).
     */
    private static float[][] demosaic(float[][] planes, int width, int height, String pattern) {
        int[] colour = new int[4];
        for (int k = 0; k < 4; k++)
            colour[k] = "RGB".indexOf(pattern.charAt(k));
        float[][] out = new float[3][width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // The pattern repeats every 2 x 2 pixels; example: x = 1, y = 0 in "RGGB" picks
                // index 1, green.
                int own = colour[(y % 2) * 2 + x % 2];
                for (int b = 0; b < 3; b++) {
                    if (b == own) {
                        out[b][x + y * width] = planes[b][x + y * width];
                        continue;
                    }
                    float sum = 0.0f;
                    int n = 0;
                    // The window is clipped at the image border, so edge pixels average fewer
                    // neighbours.
                    for (int j = Math.max(0, y - 1); j <= Math.min(height - 1, y + 1); j++)
                        for (int i = Math.max(0, x - 1); i <= Math.min(width - 1, x + 1); i++)
                            if (colour[(j % 2) * 2 + i % 2] == b) {
                                sum += planes[b][i + j * width];
                                n++;
                            }
                    // When no neighbour of that colour is found, the band gets 0.
                    out[b][x + y * width] = n > 0 ? sum / n : 0.0f;
                }
            }
        }
        return out;
    }

    /**
     * Interpolated value of a plane at (x, y): order 0 nearest neighbour, 1 bilinear, 2 bicubic
     * (Keys, a = -0.5), 3 lanczos-3. With clamp the value stays within its 2 x 2 neighbours.
     */
    static double interpolate(float[] plane, int width, int height, double x, double y, int order, boolean clamp) {
        if (order == 0)
            return sample(plane, width, height, (int) Math.round(x), (int) Math.round(y));
        // floor, not a cast, keeps negative positions right; example: x = -0.3 gives x0 = -1 and
        // fx = 0.7.
        int x0 = (int) Math.floor(x), y0 = (int) Math.floor(y);
        double fx = x - x0, fy = y - y0;
        double value;
        if (order == 1) {
            value = (1 - fy) * ((1 - fx) * sample(plane, width, height, x0, y0) + fx * sample(plane, width, height, x0 + 1, y0))
                    + fy * ((1 - fx) * sample(plane, width, height, x0, y0 + 1) + fx * sample(plane, width, height, x0 + 1, y0 + 1));
        } else {
            // Taps run from 1 - radius to radius: 4 x 4 for bicubic and 6 x 6 for lanczos-3,
            // centred on the cell around (x, y).
            int radius = order == 2 ? 2 : 3;
            double sum = 0.0d, weights = 0.0d;
            for (int j = 1 - radius; j <= radius; j++) {
                double wy = order == 2 ? cubic(j - fy) : lanczos(j - fy, 3);
                for (int i = 1 - radius; i <= radius; i++) {
                    double w = wy * (order == 2 ? cubic(i - fx) : lanczos(i - fx, 3));
                    sum += w * sample(plane, width, height, x0 + i, y0 + j);
                    weights += w;
                }
            }
            // Dividing by the weight sum makes the taps sum to 1, which lanczos weights do not do
            // on their own.
            value = weights != 0.0d ? sum / weights : 0.0d;
        }
        // Limits bicubic and lanczos overshoot near sharp edges, such as stars, to the range of
        // the four surrounding samples.
        if (clamp) {
            double a = sample(plane, width, height, x0, y0), b = sample(plane, width, height, x0 + 1, y0);
            double c = sample(plane, width, height, x0, y0 + 1), d = sample(plane, width, height, x0 + 1, y0 + 1);
            double min = Math.min(Math.min(a, b), Math.min(c, d)), max = Math.max(Math.max(a, b), Math.max(c, d));
            value = Math.max(min, Math.min(max, value));
        }
        return value;
    }

    /**
     * Bilinear value of a band of a raster at (x, y), edges repeated.
     */
    static double bilinear(Raster raster, int band, double x, double y) {
        int w = raster.getWidth(), h = raster.getHeight();
        int x0 = (int) Math.floor(x), y0 = (int) Math.floor(y);
        double fx = x - x0, fy = y - y0;
        // Both neighbours are clamped into the raster, so positions outside it repeat the nearest
        // edge value.
        int xa = Math.max(0, Math.min(w - 1, x0)), xb = Math.max(0, Math.min(w - 1, x0 + 1));
        int ya = Math.max(0, Math.min(h - 1, y0)), yb = Math.max(0, Math.min(h - 1, y0 + 1));
        return (1 - fy) * ((1 - fx) * raster.getSampleDouble(xa, ya, band) + fx * raster.getSampleDouble(xb, ya, band))
                + fy * ((1 - fx) * raster.getSampleDouble(xa, yb, band) + fx * raster.getSampleDouble(xb, yb, band));
    }

    private static double sample(float[] plane, int width, int height, int x, int y) {
        x = Math.max(0, Math.min(width - 1, x));
        y = Math.max(0, Math.min(height - 1, y));
        return plane[x + y * width];
    }

    /**
     * Keys kernel with a = -0.5; example: cubic(0) = 1, cubic(1) = 0, cubic(0.5) = 0.1875 - 0.625
     * + 1 = 0.5625.
     */
    private static double cubic(double t) {
        t = Math.abs(t);
        if (t <= 1)
            return 1.5d * t * t * t - 2.5d * t * t + 1;
        if (t < 2)
            return -0.5d * t * t * t + 2.5d * t * t - 4 * t + 2;
        return 0.0d;
    }

    private static double lanczos(double t, int a) {
        // Handles t = 0 separately, where the formula below would divide 0 by 0.
        if (t == 0.0d)
            return 1.0d;
        if (Math.abs(t) >= a)
            return 0.0d;
        double pt = Math.PI * t;
        // Example: lanczos(0.5, 3) = 3 * sin(pi / 2) * sin(pi / 6) / (pi^2 / 4), about 0.608.
        return a * Math.sin(pt) * Math.sin(pt / a) / (pt * pt);
    }
}
