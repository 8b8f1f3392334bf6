package unnamed;

/**
 * Geometry helpers of the camera calibration: image centre, maximum radius, mean distance of
 * points from a centre and the norm of a column vector.
 */
public class CalibrationMath {

    /**
     * Returns {cx, cy}, the centre of an image of the given size in pixel coordinates (the first
     * pixel centre is 0, the last width - 1).
     */
    public static double[] imageCentre(int width, int height) {
        return new double[] {(width - 1) / 2.0d, (height - 1) / 2.0d};
    }

    /**
     * Distance from the image centre to a corner, the radius at which r = 1 in the distortion
     * model.
     */
    public static double maxRadius(int width, int height) {
        double dx = (width - 1) / 2.0d;
        double dy = (height - 1) / 2.0d;
        return Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Mean Euclidean distance of all points of all views (points[view][point] = {x, y, ...}) from
     * centre.
     */
    public static double meanDistance(double[][][] points, double[] centre) {
        double sum = 0.0d;
        int count = 0;
        for (int i = 0; i < points.length; i++) {
            for (int j = 0; j < points[i].length; j++) {
                double dx = points[i][j][0] - centre[0];
                double dy = points[i][j][1] - centre[1];
                sum += Math.sqrt(dx * dx + dy * dy);
                count++;
            }
        }
        return count == 0 ? 0.0d : sum / count;
    }

    /**
     * Euclidean norm of all the entries of an n x 1 (or any) array.
     */
    public static double norm(double[][] vector) {
        double sum = 0.0d;
        for (int i = 0; i < vector.length; i++)
            for (int j = 0; j < vector[i].length; j++)
                sum += vector[i][j] * vector[i][j];
        return Math.sqrt(sum);
    }
}
