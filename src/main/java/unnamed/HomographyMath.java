package unnamed;

import org.ejml.simple.SimpleMatrix;

/**
 * Plane transforms of the registration: applying a 3 x 3 homogeneous matrix to a point, and
 * least squares fits of a similarity, affine or projective transform to matched points.
 */
public class HomographyMath {

    /** Rotation, scale and shift: 4 parameters, at least 2 point pairs. */
    public static final int SIMILARITY = 4;
    /** Affine: 6 parameters, at least 3 point pairs. */
    public static final int AFFINE = 6;
    /** Projective (homography): 8 parameters, at least 4 point pairs. */
    public static final int PROJECTIVE = 8;

    /**
     * out = H * (x, y, 1), divided by its third component. in needs at least two entries; out may
     * be the same array as in.
     */
    public static void transformPoint(double[][] H, double[] in, double[] out) {
        double x = in[0];
        double y = in[1];
        double w = H[2][0] * x + H[2][1] * y + H[2][2];
        double u = H[0][0] * x + H[0][1] * y + H[0][2];
        double v = H[1][0] * x + H[1][1] * y + H[1][2];
        out[0] = u / w;
        out[1] = v / w;
    }

    /**
     * Fits the transform with the given number of parameters (SIMILARITY, AFFINE or PROJECTIVE)
     * that maps from[index[k]] onto to[index[k]] for k < count, in the least squares sense. The
     * points are normalised to their centroid and mean distance first, so the projective fit is
     * well conditioned. Returns null when there are too few pairs or the fit is singular.
     */
    public static double[][] fit(double[][] from, double[][] to, int[] index, int count, int parameters) {
        if (count < parameters / 2)
            return null;
        double[][] nFrom = normalisation(from, index, count);
        double[][] nTo = normalisation(to, index, count);
        SimpleMatrix a = new SimpleMatrix(2 * count, parameters);
        SimpleMatrix b = new SimpleMatrix(2 * count, 1);
        double[] p = new double[2];
        double[] q = new double[2];
        for (int k = 0; k < count; k++) {
            transformPoint(nFrom, from[index[k]], p);
            transformPoint(nTo, to[index[k]], q);
            int r = 2 * k;
            if (parameters == SIMILARITY) {
                // x' = a x - b y + tx, y' = b x + a y + ty
                a.set(r, 0, p[0]); a.set(r, 1, -p[1]); a.set(r, 2, 1);
                a.set(r + 1, 0, p[1]); a.set(r + 1, 1, p[0]); a.set(r + 1, 3, 1);
            } else {
                a.set(r, 0, p[0]); a.set(r, 1, p[1]); a.set(r, 2, 1);
                a.set(r + 1, 3, p[0]); a.set(r + 1, 4, p[1]); a.set(r + 1, 5, 1);
                if (parameters == PROJECTIVE) {
                    a.set(r, 6, -p[0] * q[0]); a.set(r, 7, -p[1] * q[0]);
                    a.set(r + 1, 6, -p[0] * q[1]); a.set(r + 1, 7, -p[1] * q[1]);
                }
            }
            b.set(r, 0, q[0]);
            b.set(r + 1, 0, q[1]);
        }
        double[] h;
        try {
            SimpleMatrix s = a.solve(b);
            h = new double[parameters];
            for (int i = 0; i < parameters; i++)
                h[i] = s.get(i, 0);
        } catch (RuntimeException singular) {
            return null;
        }
        double[][] m = new double[3][3];
        if (parameters == SIMILARITY) {
            m[0][0] = h[0]; m[0][1] = -h[1]; m[0][2] = h[2];
            m[1][0] = h[1]; m[1][1] = h[0]; m[1][2] = h[3];
        } else {
            m[0][0] = h[0]; m[0][1] = h[1]; m[0][2] = h[2];
            m[1][0] = h[3]; m[1][1] = h[4]; m[1][2] = h[5];
            if (parameters == PROJECTIVE) {
                m[2][0] = h[6]; m[2][1] = h[7];
            }
        }
        m[2][2] = 1.0d;
        // undo the normalisations: H = Nto^-1 * M * Nfrom
        double[][] result = multiply(invert(nTo), multiply(m, nFrom));
        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 3; j++)
                if (Double.isNaN(result[i][j]) || Double.isInfinite(result[i][j]))
                    return null;
        return scaled(result);
    }

    /**
     * Inverse of a 3 x 3 matrix, or null when it is singular.
     */
    public static double[][] invert(double[][] m) {
        double c00 = m[1][1] * m[2][2] - m[1][2] * m[2][1];
        double c01 = m[1][2] * m[2][0] - m[1][0] * m[2][2];
        double c02 = m[1][0] * m[2][1] - m[1][1] * m[2][0];
        double det = m[0][0] * c00 + m[0][1] * c01 + m[0][2] * c02;
        if (det == 0.0d || Double.isNaN(det))
            return null;
        double[][] r = new double[3][3];
        r[0][0] = c00 / det;
        r[0][1] = (m[0][2] * m[2][1] - m[0][1] * m[2][2]) / det;
        r[0][2] = (m[0][1] * m[1][2] - m[0][2] * m[1][1]) / det;
        r[1][0] = c01 / det;
        r[1][1] = (m[0][0] * m[2][2] - m[0][2] * m[2][0]) / det;
        r[1][2] = (m[0][2] * m[1][0] - m[0][0] * m[1][2]) / det;
        r[2][0] = c02 / det;
        r[2][1] = (m[0][1] * m[2][0] - m[0][0] * m[2][1]) / det;
        r[2][2] = (m[0][0] * m[1][1] - m[0][1] * m[1][0]) / det;
        return scaled(r);
    }

    /**
     * Product of two 3 x 3 matrices.
     */
    public static double[][] multiply(double[][] a, double[][] b) {
        return ArrayUtils.multiply(a, b, null, false, false, true);
    }

    // scales the matrix so that its [2][2] entry is 1 (when it is not 0)
    private static double[][] scaled(double[][] m) {
        if (m[2][2] != 0.0d && m[2][2] != 1.0d) {
            double s = m[2][2];
            for (int i = 0; i < 3; i++)
                for (int j = 0; j < 3; j++)
                    m[i][j] /= s;
        }
        return m;
    }

    // moves the centroid of the chosen points to 0 and their mean distance to sqrt(2)
    private static double[][] normalisation(double[][] points, int[] index, int count) {
        double cx = 0.0d, cy = 0.0d;
        for (int k = 0; k < count; k++) {
            cx += points[index[k]][0];
            cy += points[index[k]][1];
        }
        cx /= count;
        cy /= count;
        double d = 0.0d;
        for (int k = 0; k < count; k++) {
            double dx = points[index[k]][0] - cx;
            double dy = points[index[k]][1] - cy;
            d += Math.sqrt(dx * dx + dy * dy);
        }
        d /= count;
        double s = d > 0.0d ? Math.sqrt(2.0d) / d : 1.0d;
        return new double[][] {{s, 0.0d, -s * cx}, {0.0d, s, -s * cy}, {0.0d, 0.0d, 1.0d}};
    }
}
