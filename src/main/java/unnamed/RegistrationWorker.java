package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.swing.SwingWorker;

/**
 * Registers the selected lights on the reference light ("4) REGISTER"), based on the star lists
 * of the star analysis: the stars of each light are matched to the reference's by triangle
 * descriptors, and the transform (projective by default) is fitted to the matched stars. Mosaic
 * panels that do not overlap the reference are matched to panels already registered. With
 * dynamic distortion correction the camera and its distortion are calibrated from the matches
 * (CameraCalibrationWorker) and the transforms are fitted again on the corrected star positions.
 * In comet mode the comet's own motion is measured with the panel's patch matcher (findOffset)
 * and added to each transform; with star analysis disabled (use star analysis off) the lights are
 * registered by that offset of the brightest object alone. The results go to AppPreferences.resultDetails, after which
 * RegistrationPanel.updateResults shows them.
 */
public class RegistrationWorker extends SwingWorker<Object, Void> {

    final RegistrationPanel panel;

    /** Table row of the reference light, -1 until chosen. */
    int reference = -1;

    /** Matches with fewer stars than this are not accepted. */
    static final int minimumMatches = 6;

    public RegistrationWorker(RegistrationPanel panel) {
        this.panel = panel;
    }

    /**
     * The transform of one light onto the reference: the matrix h acts on the star positions after
     * the distortion correction params (none when null); lightIndex/referenceIndex list the
     * matched stars and rms is their residual in pixels.
     */
    static final class Solution {
        double[][] h;
        double[] params;
        int[] lightIndex, referenceIndex;
        int count;
        double rms;
    }

    @Override
    protected Object doInBackground() {
        register();
        return null;
    }

    @Override
    protected void done() {
        try {
            get();
        } catch (CancellationException e) {
            ConsolePanel.writeLine("4) REGISTER: registration was cancelled");
        } catch (InterruptedException e) {
            ConsolePanel.writeLine("4) REGISTER: registration was interrupted");
        } catch (ExecutionException e) {
            ModuleErrorDialog.showModuleError(e, new String("RegistrationWorker"));
        }
        if (panel.progressDialog != null)
            panel.progressDialog.finish();
        RegistrationPanel.updateResults();
        AppPreferences.refreshResults();
        AppPreferences.frameListModel.fireTableDataChanged();
        BusyStateSwitcher.switchBusyState(true, false, false, true, false);
        TunePlaybackTask.playOnCompletion();
    }

    /**
     * The registration run. Results are published only when the run is not cancelled.
     */
    void register() {
        Object[][] table = AppPreferences.resultTable;
        if (table == null || table.length == 0)
            return;
        if (panel.userDeclined) {
            ConsolePanel.writeLine("4) REGISTER: registration cancelled by the user");
            return;
        }
        if (!panel.hasLights) {
            ConsolePanel.writeLine("4) REGISTER: no lights available, so nothing to do");
            return;
        }
        waitForStarAnalysis();
        if (isCancelled())
            return;
        StarImageData.flagRow(0);
        Object[][] flags = AppPreferences.resultFlags;

        String mode = panel.registrationMode;
        String[] modes = AstroPixelProcessor.registrationModes;
        boolean disabled = RegistrationPanel.registrationDisabled || mode.equals(modes[3]);
        boolean mosaic = mode.equals(modes[1]);
        boolean comet = mode.equals(modes[2]);
        // without star analysis the lights are registered by the offset of the brightest object
        RegistrationPanel.starAnalysisDisabled = !panel.useStarAnalysis;
        boolean offsetsOnly = RegistrationPanel.starAnalysisDisabled && !disabled;

        int rows = table.length;
        Object[][][] details = new Object[rows][1][];
        for (int i = 0; i < rows; i++) {
            details[i][0] = new Object[16];
            details[i][0][4] = Boolean.FALSE;
            details[i][0][5] = "-";
            details[i][0][12] = Double.valueOf(0.0d);
            details[i][0][13] = new double[2];
            details[i][0][14] = Integer.valueOf(0);
        }

        List<Integer> lights = new ArrayList<Integer>();
        for (int i = 0; i < rows; i++) {
            if (((String) table[i][1]).contains(AstroPixelProcessor.lightTag[0]) && (boolean) table[i][0]
                    && Boolean.TRUE.equals(flags[i][6]) && flags[i][StarImageData.FLAG_STARS] != null)
                lights.add(i);
        }
        if (lights.isEmpty()) {
            ConsolePanel.writeLine("4) REGISTER: no selected light has star analysis results");
            publish(details, null);
            return;
        }
        reference = lights.get(0);
        int[] size = (int[]) flags[reference][StarImageData.FLAG_SIZE];
        ConsolePanel.writeLine("4) REGISTER: reference frame: " + name(reference) + ", registration mode: " + mode
                + ", projection: " + panel.projectionModel);

        Solution[] solutions = new Solution[rows];
        double[] params = null;
        if (panel.hasDistortionModel && panel.distortionParams != null)
            params = panel.distortionParams;

        if (disabled || offsetsOnly) {
            // the lights are taken as they are, or moved by their offsets below
            for (int row : lights) {
                Solution s = new Solution();
                s.h = identity();
                s.count = disabled ? ((double[][]) flags[row][StarImageData.FLAG_STARS]).length : 0;
                solutions[row] = s;
            }
        } else {
            int parameters = HomographyMath.PROJECTIVE;
            int step = 0;
            for (int row : lights) {
                if (isCancelled())
                    return;
                if (row == reference) {
                    solutions[row] = referenceSolution(stars(row), params);
                } else {
                    solutions[row] = matchLight(stars(row), stars(reference), params, parameters);
                    report(row, solutions[row], size);
                }
                setProgress(Math.min(99, ++step * (comet ? 40 : 80) / lights.size()));
            }
            if (mosaic)
                registerOnPanels(lights, solutions, params, parameters, size);
            if (isCancelled())
                return;
            if (panel.dynamicDistortion && params == null) {
                calibrateCamera(lights, solutions, size);
                if (isCancelled())
                    return;
            }
            if (panel.sameCameraOptics)
                checkSameOptics(lights, solutions);
        }
        if (isCancelled())
            return;

        Object[][] sequenceData = null;
        if ((comet || offsetsOnly) && !disabled) {
            sequenceData = cometOffsets(lights, solutions, comet);
            if (sequenceData == null)
                return;
        }

        for (int row : lights) {
            Solution s = solutions[row];
            if (s == null)
                continue;
            Object[] d = details[row][0];
            int starCount = ((double[][]) flags[row][StarImageData.FLAG_STARS]).length;
            int refCount = ((double[][]) flags[reference][StarImageData.FLAG_STARS]).length;
            d[0] = s.h;
            d[1] = s.params;
            d[2] = Integer.valueOf(reference);
            d[3] = AppPreferences.resultTable[row][2];
            d[4] = Boolean.TRUE;
            d[13] = shift(s, size);
            if (disabled) {
                d[5] = "registration disabled";
            } else if (offsetsOnly) {
                double[] offset = (double[]) d[13];
                d[5] = "dX: " + AstroPixelProcessor.decimalFormat.format(offset[0]) + " dY: "
                        + AstroPixelProcessor.decimalFormat.format(offset[1]);
            } else {
                d[5] = AstroPixelProcessor.valueFormat.format(s.rms);
            }
            Object[] resultsList = new Object[16];
            resultsList[14] = mode;
            resultsList[15] = comet ? sequenceData : null;
            d[8] = resultsList;
            d[12] = Double.valueOf(s.count / (double) Math.max(1, Math.min(starCount, refCount)));
            d[14] = Integer.valueOf(s.count);
        }
        setProgress(100);
        SessionFlags.starsDone = true;
        SessionFlags.analysisDone = true;
        publish(details, solutions);
    }

    /**
     * Hands the results to the tables: resultDetails, the " REG" labels and resultFlags[8].
     */
    private void publish(Object[][][] details, Solution[] solutions) {
        if (isCancelled())
            return;
        Object[][] table = AppPreferences.resultTable;
        for (int i = 0; i < table.length; i++) {
            String label = ((String) table[i][1]).replace(" REG", "");
            boolean registered = solutions != null && solutions[i] != null;
            table[i][1] = registered ? label + " REG" : label;
            if (AppPreferences.resultFlags != null && i < AppPreferences.resultFlags.length)
                AppPreferences.resultFlags[i][8] = Boolean.valueOf(registered);
        }
        AppPreferences.resultDetails = details;
        RegistrationCache.cachedRegistration = null;
    }

    /**
     * Waits for a star analysis that the panel started (through the analyse stars button) just
     * before this worker.
     */
    private void waitForStarAnalysis() {
        Future<?> pending = AppPreferences.starAnalysisTask;
        if (pending == null)
            return;
        try {
            pending.get();
        } catch (CancellationException | ExecutionException e) {
            // its own dialogs report it; the lights without results fail below
        } catch (InterruptedException e) {
            cancel(true);
        }
    }

    private String name(int row) {
        Object file = AppPreferences.resultTable[row][2];
        return file instanceof File ? ((File) file).getName() : String.valueOf(file);
    }

    private double[][] stars(int row) {
        return (double[][]) AppPreferences.resultFlags[row][StarImageData.FLAG_STARS];
    }

    /**
     * The reference registers onto itself with all of its stars.
     */
    private static Solution referenceSolution(double[][] stars, double[] params) {
        Solution s = new Solution();
        s.h = identity();
        s.params = params;
        s.count = stars.length;
        s.lightIndex = new int[stars.length];
        s.referenceIndex = new int[stars.length];
        for (int i = 0; i < stars.length; i++)
            s.lightIndex[i] = s.referenceIndex[i] = i;
        return s;
    }

    /**
     * Matches a light's stars to the reference's with the panel's settings: the brightest
     * starTarget stars, scale levels 1 to scaleStop, the match tolerance in pixels and mirrored
     * descriptors when flip descriptors is on. Null when no match is found.
     */
    Solution matchLight(double[][] light, double[][] ref, double[] params, int parameters) {
        int maxStars = panel.starTarget > 0 ? panel.starTarget : 500;
        int levels = Math.max(1, panel.scaleStop);
        return match(light, ref, params, maxStars, levels, tolerance(), panel.flipDescriptors, parameters);
    }

    /** The match tolerance in pixels of the panel, 2 when none is set. */
    private double tolerance() {
        return panel.matchTolerance != null ? panel.matchTolerance.doubleValue() : 2.0d;
    }

    /**
     * Finds the transform that maps the light's stars onto the reference's. At scale level s the
     * brightest min(maxStars, 25 s) stars of each list form triangles with their 5 nearest
     * neighbours; triangles with equal side ratios (within a tolerance from the pixel tolerance)
     * and, unless mirror is set, equal orientation give affine hypotheses, and the one that brings
     * most stars within tolerance pixels of a reference star wins. Its matches are refitted with
     * the requested number of parameters over all stars. Returns null when no hypothesis matches
     * at least 6 stars.
     */
    static Solution match(double[][] light, double[][] ref, double[] params, int maxStars, int levels,
            double tolerance, boolean mirror, int parameters) {
        double[][] p = corrected(light, params);
        double[][] q = corrected(ref, params);
        Grid grid = new Grid(q, Math.max(4.0d, 4.0d * tolerance));
        double[][] best = null;
        int bestCount = 0;
        for (int level = 1; level <= levels; level++) {
            int n = Math.min(maxStars, 25 * level);
            int nl = Math.min(n, p.length), nr = Math.min(n, q.length);
            if (nl < 3 || nr < 3)
                break;
            // a level that adds no star repeats the one before
            int before = Math.min(maxStars, 25 * (level - 1));
            if (level > 1 && (before == n || (before >= p.length && before >= q.length)))
                break;
            double[][] lt = triangles(p, nl);
            double[][] rt = triangles(q, nr);
            Arrays.sort(rt, (a, b) -> Double.compare(a[0], b[0]));
            double[] keys = new double[rt.length];
            for (int i = 0; i < rt.length; i++)
                keys[i] = rt[i][0];
            for (double[] t : lt) {
                double delta = Math.min(0.05d, Math.max(0.002d, 2.0d * tolerance / t[3]));
                int k = Arrays.binarySearch(keys, t[0] - delta);
                if (k < 0)
                    k = -k - 1;
                for (; k < rt.length && rt[k][0] <= t[0] + delta; k++) {
                    double[] r = rt[k];
                    if (Math.abs(r[1] - t[1]) > delta)
                        continue;
                    if (!mirror && r[2] != t[2])
                        continue;
                    double[][] h = affine(p, (int) t[4], (int) t[5], (int) t[6], q, (int) r[4], (int) r[5], (int) r[6]);
                    if (h == null)
                        continue;
                    int count = inliers(h, p, nl, grid, tolerance);
                    if (count > bestCount) {
                        bestCount = count;
                        best = h;
                    }
                }
                if (bestCount >= Math.max(minimumMatches, nl / 2))
                    break;
            }
            if (bestCount >= minimumMatches)
                break;
        }
        if (best == null || bestCount < minimumMatches)
            return null;

        // refine on all stars, dropping outliers beyond 3 RMS
        Solution s = null;
        for (int pass = 0; pass < 4; pass++) {
            Solution next = fitPairs(s == null ? best : s.h, p, q, grid, tolerance, params, parameters);
            if (next == null)
                break;
            s = next;
        }
        if (s == null)
            return null;
        s.rms = rms(s, light, ref);
        return s;
    }

    /**
     * Fits the transform with the requested number of parameters (affine below 8 pairs) to the
     * corrected stars p that h brings within tolerance of a corrected reference star of q; null
     * when fewer than 6 do or the fit fails. The rms is left to the caller.
     */
    private static Solution fitPairs(double[][] h, double[][] p, double[][] q, Grid grid, double tolerance,
            double[] params, int parameters) {
        int[][] pairs = pairs(h, p, grid, tolerance);
        int count = pairs[0].length;
        if (count < minimumMatches)
            return null;
        int model = parameters == HomographyMath.PROJECTIVE && count < 8 ? HomographyMath.AFFINE : parameters;
        double[][] from = new double[count][];
        double[][] to = new double[count][];
        int[] index = new int[count];
        for (int i = 0; i < count; i++) {
            from[i] = p[pairs[0][i]];
            to[i] = q[pairs[1][i]];
            index[i] = i;
        }
        double[][] fitted = HomographyMath.fit(from, to, index, count, model);
        if (fitted == null)
            return null;
        Solution s = new Solution();
        s.h = fitted;
        s.params = params;
        s.lightIndex = pairs[0];
        s.referenceIndex = pairs[1];
        s.count = count;
        return s;
    }

    /**
     * Star positions corrected by the distortion model (a copy), or the positions themselves.
     */
    static double[][] corrected(double[][] stars, double[] params) {
        if (params == null)
            return stars;
        double[][] out = new double[stars.length][2];
        DistortionMath.distortPoints(params, stars, out);
        return out;
    }

    /**
     * Maps a light position onto the reference: correction, transform, and the inverse of the
     * correction.
     */
    static void toReference(Solution s, double[] in, double[] out) {
        if (s.params == null) {
            HomographyMath.transformPoint(s.h, in, out);
            return;
        }
        double[] c = new double[2];
        DistortionMath.distortPoint(s.params, in, c);
        HomographyMath.transformPoint(s.h, c, c);
        undistort(s.params, c, out);
    }

    /**
     * Solves distortPoint(params, out) = in by fixed point iteration.
     */
    static void undistort(double[] params, double[] in, double[] out) {
        double x = in[0], y = in[1];
        double[] v = new double[2];
        double[] f = new double[2];
        for (int k = 0; k < 20; k++) {
            v[0] = x;
            v[1] = y;
            DistortionMath.distortPoint(params, v, f);
            x += in[0] - f[0];
            y += in[1] - f[1];
        }
        out[0] = x;
        out[1] = y;
    }

    /**
     * RMS distance in pixels between the matched reference stars and the light's stars mapped
     * onto the reference.
     */
    static double rms(Solution s, double[][] light, double[][] ref) {
        double sum = 0.0d;
        double[] m = new double[2];
        for (int i = 0; i < s.count; i++) {
            toReference(s, light[s.lightIndex[i]], m);
            double dx = m[0] - ref[s.referenceIndex[i]][0];
            double dy = m[1] - ref[s.referenceIndex[i]][1];
            sum += dx * dx + dy * dy;
        }
        return Math.sqrt(sum / Math.max(1, s.count));
    }

    /**
     * Triangles of the first n stars with their 5 nearest neighbours among them. Rows: {middle /
     * longest side, shortest / longest side, orientation (+1 or -1), longest side, index of the
     * vertex opposite the shortest, the middle and the longest side}.
     */
    static double[][] triangles(double[][] stars, int n) {
        int neighbours = Math.min(5, n - 1);
        HashSet<Long> seen = new HashSet<Long>();
        List<double[]> out = new ArrayList<double[]>();
        double[] dist = new double[n];
        Integer[] order = new Integer[n];
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                dist[j] = Math.hypot(stars[j][0] - stars[i][0], stars[j][1] - stars[i][1]);
                order[j] = j;
            }
            Arrays.sort(order, (a, b) -> Double.compare(dist[a], dist[b]));
            for (int a = 1; a <= neighbours; a++) {
                for (int b = a + 1; b <= neighbours; b++) {
                    int[] v = {i, order[a], order[b]};
                    int[] sorted = v.clone();
                    Arrays.sort(sorted);
                    long key = ((long) sorted[0] * n + sorted[1]) * n + sorted[2];
                    if (!seen.add(key))
                        continue;
                    double[] t = triangle(stars, v[0], v[1], v[2]);
                    if (t != null)
                        out.add(t);
                }
            }
        }
        return out.toArray(new double[out.size()][]);
    }

    private static double[] triangle(double[][] s, int a, int b, int c) {
        int[] v = {a, b, c};
        // side i is opposite vertex i
        double[] side = {Math.hypot(s[b][0] - s[c][0], s[b][1] - s[c][1]),
            Math.hypot(s[a][0] - s[c][0], s[a][1] - s[c][1]), Math.hypot(s[a][0] - s[b][0], s[a][1] - s[b][1])};
        Integer[] o = {0, 1, 2};
        Arrays.sort(o, (x, y) -> Double.compare(side[x], side[y]));
        double longest = side[o[2]];
        if (longest < 5.0d || side[o[0]] / longest < 0.1d)
            return null;
        int v0 = v[o[0]], v1 = v[o[1]], v2 = v[o[2]];
        double cross = (s[v1][0] - s[v0][0]) * (s[v2][1] - s[v0][1]) - (s[v1][1] - s[v0][1]) * (s[v2][0] - s[v0][0]);
        return new double[] {side[o[1]] / longest, side[o[0]] / longest, cross >= 0 ? 1 : -1, longest, v0, v1, v2};
    }

    /**
     * The affine transform taking the three light points onto the three reference points.
     */
    private static double[][] affine(double[][] p, int a, int b, int c, double[][] q, int ra, int rb, int rc) {
        double[][] from = {p[a], p[b], p[c]};
        double[][] to = {q[ra], q[rb], q[rc]};
        return HomographyMath.fit(from, to, new int[] {0, 1, 2}, 3, HomographyMath.AFFINE);
    }

    /**
     * Number of the first n light stars that h brings within tolerance of a reference star.
     */
    private static int inliers(double[][] h, double[][] p, int n, Grid grid, double tolerance) {
        int count = 0;
        double[] m = new double[2];
        for (int i = 0; i < n; i++) {
            HomographyMath.transformPoint(h, p[i], m);
            if (grid.nearest(m[0], m[1], tolerance) >= 0)
                count++;
        }
        return count;
    }

    /**
     * {light indices, reference indices} of the stars h brings within tolerance of a reference
     * star; each reference star is given to its closest light star only.
     */
    private static int[][] pairs(double[][] h, double[][] p, Grid grid, double tolerance) {
        HashMap<Integer, double[]> byReference = new HashMap<Integer, double[]>();
        double[] m = new double[2];
        for (int i = 0; i < p.length; i++) {
            HomographyMath.transformPoint(h, p[i], m);
            int r = grid.nearest(m[0], m[1], tolerance);
            if (r < 0)
                continue;
            double d = Math.hypot(m[0] - grid.points[r][0], m[1] - grid.points[r][1]);
            double[] old = byReference.get(r);
            if (old == null || d < old[1])
                byReference.put(r, new double[] {i, d});
        }
        int[][] out = new int[2][byReference.size()];
        int k = 0;
        for (Integer r : byReference.keySet()) {
            out[0][k] = (int) byReference.get(r)[0];
            out[1][k] = r;
            k++;
        }
        return out;
    }

    /**
     * Point lookup on a square grid of cells.
     */
    static final class Grid {
        final double[][] points;
        final double cell;
        final HashMap<Long, List<Integer>> cells = new HashMap<Long, List<Integer>>();

        Grid(double[][] points, double cell) {
            this.points = points;
            this.cell = cell;
            for (int i = 0; i < points.length; i++)
                cells.computeIfAbsent(key((long) Math.floor(points[i][0] / cell), (long) Math.floor(points[i][1] / cell)),
                        k -> new ArrayList<Integer>()).add(i);
        }

        private static long key(long x, long y) {
            return (x << 32) ^ (y & 0xffffffffL);
        }

        /** Index of the nearest point within radius (at most one cell), or -1. */
        int nearest(double x, double y, double radius) {
            if (Double.isNaN(x) || Double.isNaN(y) || Math.abs(x) > 1e9 || Math.abs(y) > 1e9)
                return -1;
            long cx = (long) Math.floor(x / cell), cy = (long) Math.floor(y / cell);
            int best = -1;
            double bestDistance = radius;
            for (long gx = cx - 1; gx <= cx + 1; gx++) {
                for (long gy = cy - 1; gy <= cy + 1; gy++) {
                    List<Integer> list = cells.get(key(gx, gy));
                    if (list == null)
                        continue;
                    for (int i : list) {
                        double d = Math.hypot(points[i][0] - x, points[i][1] - y);
                        if (d <= bestDistance) {
                            bestDistance = d;
                            best = i;
                        }
                    }
                }
            }
            return best;
        }
    }

    static double[][] identity() {
        return new double[][] {{1, 0, 0}, {0, 1, 0}, {0, 0, 1}};
    }

    /**
     * The shift of the light's content against the reference {dx, dy}: where the reference's
     * image centre lies in the light, minus the centre.
     */
    static double[] shift(Solution s, int[] size) {
        double[] c = CalibrationMath.imageCentre(size[0], size[1]);
        double[] back = new double[2];
        fromReference(HomographyMath.invert(s.h), s.params, c, back);
        return new double[] {back[0] - c[0], back[1] - c[1]};
    }

    /**
     * Maps a reference position into the light (inverse of toReference): inverse is the inverse
     * of the light's matrix, params its distortion correction (none when null); out is not in.
     */
    static void fromReference(double[][] inverse, double[] params, double[] in, double[] out) {
        if (params == null) {
            HomographyMath.transformPoint(inverse, in, out);
        } else {
            DistortionMath.distortPoint(params, in, out);
            HomographyMath.transformPoint(inverse, out, out);
            undistort(params, out, out);
        }
    }

    /**
     * Console line of one registered light: matched stars, shift, rotation, scale and RMS.
     */
    private void report(int row, Solution s, int[] size) {
        if (s == null) {
            ConsolePanel.writeLine("4) REGISTER: " + name(row) + ": no match with the reference stars");
            return;
        }
        double[] shift = shift(s, size);
        double[][] inverse = HomographyMath.invert(s.h);
        double rotation = Math.toDegrees(Math.atan2(inverse[1][0], inverse[0][0]));
        double scale = Math.sqrt(Math.abs(inverse[0][0] * inverse[1][1] - inverse[0][1] * inverse[1][0]));
        ConsolePanel.writeLine("4) REGISTER: " + name(row) + ": " + s.count + " stars matched, shift "
                + AstroPixelProcessor.decimalFormat.format(shift[0]) + " " + AstroPixelProcessor.decimalFormat.format(shift[1])
                + " px, rotation " + AstroPixelProcessor.decimalFormat.format(rotation) + " deg, scale "
                + AstroPixelProcessor.valueFormat.format(scale) + ", RMS " + AstroPixelProcessor.valueFormat.format(s.rms) + " px");
    }

    /**
     * Mosaic mode: lights that did not match the reference are matched to the panels registered
     * so far, and chained onto the reference through them, until no more panel can be added.
     */
    private void registerOnPanels(List<Integer> lights, Solution[] solutions, double[] params, int parameters, int[] size) {
        boolean added = true;
        while (added && !isCancelled()) {
            added = false;
            for (int row : lights) {
                if (solutions[row] != null)
                    continue;
                for (int panelRow : lights) {
                    if (panelRow == row || panelRow == reference || solutions[panelRow] == null)
                        continue;
                    Solution s = matchLight(stars(row), stars(panelRow), params, parameters);
                    if (s == null)
                        continue;
                    // chain: light -> panel -> reference, refitted on the reference stars
                    Solution via = solutions[panelRow];
                    s.h = HomographyMath.multiply(via.h, s.h);
                    Solution direct = refit(s.h, stars(row), stars(reference), params, parameters);
                    solutions[row] = direct != null ? direct : s;
                    ConsolePanel.writeLine("4) REGISTER: " + name(row) + ": registered through mosaic panel " + name(panelRow));
                    report(row, solutions[row], size);
                    added = true;
                    break;
                }
            }
        }
    }

    /**
     * Refits an approximate transform h on the stars it brings within tolerance of the reference
     * stars; null when fewer than 6 do.
     */
    Solution refit(double[][] h, double[][] light, double[][] ref, double[] params, int parameters) {
        double tolerance = tolerance();
        double[][] q = corrected(ref, params);
        Solution s = fitPairs(h, corrected(light, params), q, new Grid(q, Math.max(4.0d, 4.0d * tolerance)), tolerance,
                params, parameters);
        if (s != null)
            s.rms = rms(s, light, ref);
        return s;
    }

    /**
     * Same camera and optics: a light whose transform scales an axis by more than the x / y
     * tolerance, or shears the axes by more than the rotation tolerance (radians), fails.
     */
    private void checkSameOptics(List<Integer> lights, Solution[] solutions) {
        for (int row : lights) {
            Solution s = solutions[row];
            if (s == null || row == reference)
                continue;
            double[][] h = s.h;
            double sx = Math.hypot(h[0][0], h[1][0]);
            double sy = Math.hypot(h[0][1], h[1][1]);
            double skew = Math.abs(Math.asin(Math.max(-1.0d, Math.min(1.0d,
                    (h[0][0] * h[0][1] + h[1][0] * h[1][1]) / (sx * sy)))));
            if (Math.abs(sx - 1.0d) > panel.toleranceX || Math.abs(sy - 1.0d) > panel.toleranceY || skew > panel.toleranceRotation) {
                ConsolePanel.writeLine("4) REGISTER: " + name(row) + ": registration outside the same camera and optics tolerances (scale "
                        + AstroPixelProcessor.valueFormat.format(sx) + " x " + AstroPixelProcessor.valueFormat.format(sy) + ", skew "
                        + AstroPixelProcessor.valueFormat.format(skew) + " rad)");
                solutions[row] = null;
            }
        }
    }

    /**
     * Dynamic distortion correction: calibrates the camera and a radial distortion model from the
     * matched stars of all lights (CameraCalibrationWorker, a rotating camera), then fits every
     * light again on the corrected star positions. With the calibrated projective model the
     * transforms are the calibrated camera rotations K R K^-1 themselves.
     */
    private void calibrateCamera(List<Integer> lights, Solution[] solutions, int[] size) {
        List<Integer> views = new ArrayList<Integer>();
        for (int row : lights)
            if (row != reference && solutions[row] != null)
                views.add(row);
        if (views.isEmpty()) {
            ConsolePanel.writeLine("4) REGISTER: dynamic distortion correction needs at least one registered light besides the reference");
            return;
        }
        int n = views.size();
        double[][][] observed = new double[n][][];
        double[][][] referencePoints = new double[n][][];
        double[] c = CalibrationMath.imageCentre(size[0], size[1]);
        // initial focal length in pixels: the one given by the user, else four times the image
        // diagonal (a field of about 14 degrees), which the calibration then fits
        double focal = panel.focalLengthScale > 0.0d && !Double.isInfinite(panel.focalLengthScale)
                ? panel.focalLengthScale : 4.0d * Math.hypot(size[0], size[1]);
        double[] initial = new double[4 + 3 * n];
        initial[0] = focal;
        initial[1] = focal;
        initial[2] = c[0];
        initial[3] = c[1];
        for (int v = 0; v < n; v++) {
            Solution s = solutions[views.get(v)];
            double[][] light = stars(views.get(v));
            double[][] ref = stars(reference);
            observed[v] = new double[s.count][];
            referencePoints[v] = new double[s.count][];
            for (int i = 0; i < s.count; i++) {
                observed[v][i] = light[s.lightIndex[i]];
                referencePoints[v][i] = ref[s.referenceIndex[i]];
            }
            // rotation angles of K R K^-1 = h (see CameraCalibrationWorker): in-plane az, and ax, ay
            // from the move of the image centre
            double[] m = new double[2];
            HomographyMath.transformPoint(s.h, c, m);
            double az = -Math.atan2(s.h[1][0], s.h[0][0]);
            double u = (m[0] - c[0]) / focal, w = (m[1] - c[1]) / focal;
            initial[4 + 3 * v] = u * Math.sin(az) + w * Math.cos(az);
            initial[5 + 3 * v] = -u * Math.cos(az) + w * Math.sin(az);
            initial[6 + 3 * v] = az;
        }
        CameraCalibrationWorker calibration = new CameraCalibrationWorker(observed, referencePoints, size[0], size[1], initial, null);
        calibration.run();
        double[] result;
        try {
            result = (double[]) calibration.get();
        } catch (CancellationException | InterruptedException | ExecutionException e) {
            result = null;
        }
        if (isCancelled())
            return;
        if (result == null || result.length != 15 + 3 * n) {
            ConsolePanel.writeLine("4) REGISTER: dynamic distortion correction not possible with these matches, registering without it");
            return;
        }
        double[] params = new double[16];
        params[0] = result[4];
        params[1] = result[5];
        params[2] = result[result.length - 3];
        System.arraycopy(result, 6, params, 3, 6);
        params[9] = result[result.length - 2];
        ConsolePanel.writeLine("4) REGISTER: dynamic distortion correction: camera calibrated, focal length "
                + AstroPixelProcessor.decimalFormat.format(result[0]) + " px, RMS "
                + AstroPixelProcessor.valueFormat.format(result[result.length - 1]) + " px");
        boolean calibrated = panel.needsCameraCalibration
                && AstroPixelProcessor.projectionModels[1].equals(panel.projectionModel);
        double[][] k = {{result[0], 0, result[2]}, {0, result[1], result[3]}, {0, 0, 1}};
        for (int row : lights) {
            Solution old = solutions[row];
            if (old == null)
                continue;
            if (row == reference) {
                old.params = params;
                continue;
            }
            Solution s;
            if (calibrated) {
                int v = views.indexOf(row);
                s = new Solution();
                s.h = HomographyMath.multiply(k, HomographyMath.multiply(rotation(result, v), HomographyMath.invert(k)));
                s.params = params;
                s.lightIndex = old.lightIndex;
                s.referenceIndex = old.referenceIndex;
                s.count = old.count;
                s.rms = rms(s, stars(row), stars(reference));
            } else {
                s = refit(old.h, stars(row), stars(reference), params, HomographyMath.PROJECTIVE);
            }
            if (s != null) {
                solutions[row] = s;
                report(row, s, size);
            }
        }
    }

    // R = Rz (Rx Ry) of view v, as CameraCalibrationWorker composes it
    private static double[][] rotation(double[] result, int v) {
        double ax = result[12 + 3 * v], ay = result[13 + 3 * v], az = result[14 + 3 * v];
        double[][] rx = {{1, 0, 0}, {0, Math.cos(ax), Math.sin(ax)}, {0, -Math.sin(ax), Math.cos(ax)}};
        double[][] ry = {{Math.cos(ay), 0, -Math.sin(ay)}, {0, 1, 0}, {Math.sin(ay), 0, Math.cos(ay)}};
        double[][] rz = {{Math.cos(az), Math.sin(az), 0}, {-Math.sin(az), Math.cos(az), 0}, {0, 0, 1}};
        return HomographyMath.multiply(rz, HomographyMath.multiply(rx, ry));
    }

    /**
     * Comet mode: finds the comet in the reference (the brightest object that does not match a
     * star in the other lights; without star matches the brightest object), measures its motion in
     * every light with findOffset on patches resampled onto the reference, and moves each
     * transform by it so that the comet is registered. Returns the comet rows {Double dx, Double
     * dy, Boolean valid} by table row (the offset that moves the light's comet onto the
     * reference's), or null when cancelled.
     */
    private Object[][] cometOffsets(List<Integer> lights, Solution[] solutions, boolean comet) {
        Object[][] sequence = new Object[AppPreferences.resultTable.length][];
        for (int i = 0; i < sequence.length; i++)
            sequence[i] = new Object[] {Double.valueOf(0.0d), Double.valueOf(0.0d), Boolean.FALSE};
        Object[] refFrame = loadFrame(reference);
        if (refFrame == null)
            return sequence;
        double[][] refStars = stars(reference);
        findComet(lights, solutions, refStars);
        double cx = RegistrationPanel.centerX, cy = RegistrationPanel.centerY;
        String object = comet ? "comet" : "brightest object";
        ConsolePanel.writeLine("4) REGISTER: offset registration: " + object + " at " + (int) cx + ", " + (int) cy + " in the reference frame");
        double size = 10.0d;
        float[] fwhm = (float[]) AppPreferences.resultFlags[reference][2];
        if (fwhm != null)
            size = Math.max(3.0d, (fwhm[0] + fwhm[1]) / 2.0d);
        sequence[reference][2] = Boolean.TRUE;
        int step = 0;
        for (int row : lights) {
            if (isCancelled())
                return null;
            setProgress(Math.min(99, 40 + ++step * 59 / lights.size()));
            if (row == reference || solutions[row] == null)
                continue;
            Object[] frame = loadFrame(row);
            if (frame == null)
                continue;
            RegistrationPanel.resetKernel();
            double[] offset = null;
            for (int grow = 0; grow < 12 && !isCancelled(); grow++) {
                // the object is looked for within inner pixels of the centre; the patch leaves
                // findOffset its search reach around it
                int inner = (int) Math.ceil(3 * size) + 4 * RegistrationPanel.levelCount;
                int half = 4 * RegistrationPanel.levelCount + inner + 4;
                Object[] template = patch((BufferedImage) refFrame[1], null, cx, cy, half, inner, size);
                Object[] subject = patch((BufferedImage) frame[1], solutions[row], cx, cy, half, inner, size);
                double[] found = panel.findOffset(template, subject, panel.useSubPixel ? 10 : 1, panel.useSubPixel);
                offset = new double[] {(Integer) subject[5] - (Integer) template[5] + found[0],
                    (Integer) subject[6] - (Integer) template[6] + found[1]};
                int reach = 2 * RegistrationPanel.levelCount - 1;
                // a peak of another height in the light is another object: the search widens as well
                double ratio = peak(subject) / peak(template);
                if (Math.abs(found[0]) < reach && Math.abs(found[1]) < reach && ratio > 0.75d && ratio < 1.33d)
                    break;
                RegistrationPanel.growKernel(false);
            }
            if (offset == null)
                continue;
            // the transform moves the light's comet onto the reference comet
            double[][] t = {{1, 0, -offset[0]}, {0, 1, -offset[1]}, {0, 0, 1}};
            solutions[row].h = HomographyMath.multiply(t, solutions[row].h);
            sequence[row] = new Object[] {Double.valueOf(-offset[0]), Double.valueOf(-offset[1]), Boolean.TRUE};
            ConsolePanel.writeLine("4) REGISTER: " + name(row) + ": " + object + " moved " + AstroPixelProcessor.decimalFormat.format(offset[0])
                    + " " + AstroPixelProcessor.decimalFormat.format(offset[1]) + " px");
        }
        return sequence;
    }

    /**
     * Sets the panel's comet centre to the brightest reference object that has a star match in
     * fewer than half of the other lights.
     */
    private void findComet(List<Integer> lights, Solution[] solutions, double[][] refStars) {
        int[] matched = new int[refStars.length];
        int others = 0;
        for (int row : lights) {
            Solution s = solutions[row];
            if (row == reference || s == null)
                continue;
            others++;
            for (int i = 0; i < s.count; i++)
                matched[s.referenceIndex[i]]++;
        }
        int comet = 0;
        for (int i = 0; i < refStars.length; i++) {
            if (matched[i] * 2 < others) {
                comet = i;
                break;
            }
        }
        RegistrationPanel.centerX = (int) Math.round(refStars[comet][0]);
        RegistrationPanel.centerY = (int) Math.round(refStars[comet][1]);
    }

    /**
     * A findOffset patch around (cx, cy) of the reference grid: the image's luminance, resampled
     * through the light's transform when one is given, smoothed with the panel's kernel when the
     * filter is on. {double[][] patch, x1, x2, y1, y2, x and y of the brightest pixel within inner
     * of the centre, background (median), size}.
     */
    private Object[] patch(BufferedImage image, Solution s, double cx, double cy, int half, int inner, double size) {
        int x1 = (int) Math.round(cx) - half, y1 = (int) Math.round(cy) - half;
        int side = 2 * half + 1;
        double[][] values = new double[side][side];
        Raster raster = image.getRaster();
        int bands = raster.getNumBands();
        double[] q = new double[2];
        double[] p = new double[2];
        double[][] inverse = s == null ? identity() : HomographyMath.invert(s.h);
        double[] params = s == null ? null : s.params;
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                q[0] = x1 + x;
                q[1] = y1 + y;
                fromReference(inverse, params, q, p);
                double v = 0.0d;
                for (int b = 0; b < bands; b++)
                    v += RegistrationSaveTask.bilinear(raster, b, p[0], p[1]);
                values[y][x] = v / bands;
            }
        }
        if (panel.useFilter) {
            double[][] smoothed = new double[side][side];
            RegistrationPanel.convolve(smoothed, side, side, RegistrationPanel.kernel, RegistrationPanel.kernelLength,
                    (RegistrationPanel.kernelLength - 1) / 2, values);
            values = smoothed;
        }
        double[] sorted = new double[side * side];
        int bx = half, by = half;
        double peak = -Double.MAX_VALUE;
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                sorted[y * side + x] = values[y][x];
                if (Math.abs(x - half) <= inner && Math.abs(y - half) <= inner && values[y][x] > peak) {
                    peak = values[y][x];
                    bx = x;
                    by = y;
                }
            }
        }
        Arrays.sort(sorted);
        return new Object[] {values, Integer.valueOf(x1), Integer.valueOf(x1 + side - 1), Integer.valueOf(y1),
            Integer.valueOf(y1 + side - 1), Integer.valueOf(x1 + bx), Integer.valueOf(y1 + by),
            Double.valueOf(sorted[sorted.length / 2]), Double.valueOf(size)};
    }

    // height of a patch's brightest pixel above its background
    private static double peak(Object[] patch) {
        double[][] values = (double[][]) patch[0];
        return values[(Integer) patch[6] - (Integer) patch[3]][(Integer) patch[5] - (Integer) patch[1]] - (Double) patch[7];
    }

    /**
     * The frame of a table row, loaded from its file, or from the calibrated light that the
     * calibration saved into the working directory (name-calibrated.fits) when that is newer (the
     * error dialogs of the loader report failures; null then).
     */
    static Object[] loadFrame(int row) {
        Object file = AppPreferences.resultTable[row][2];
        if (!(file instanceof File))
            return null;
        File source = (File) file;
        if (AppPreferences.workingDirectory != null) {
            File calibrated = CalibrationIterator.calibratedFile(source.getName());
            if (calibrated.isFile() && calibrated.lastModified() >= source.lastModified()) {
                Object[] frame = RawImageLoader.loadWithDialogs(calibrated);
                if (frame != null) {
                    frame[0] = source.getName();
                    return frame;
                }
            }
        }
        return RawImageLoader.loadWithDialogs(source);
    }
}
