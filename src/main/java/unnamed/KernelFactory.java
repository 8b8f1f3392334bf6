package unnamed;

/**
 * Builds the square smoothing kernels of the registration step.
 */
public class KernelFactory {

    /**
     * Returns a square box kernel of side 2 * radius + 1 whose weights sum to 1, indexed
     * [row][column] with the centre at [radius][radius]. Radius 1 gives a 3 x 3 kernel of ninths.
     */
    public static double[][] build(double radius) {
        int r = (int) Math.round(radius);
        if (r < 0)
            r = 0;
        int side = 2 * r + 1;
        double[][] kernel = new double[side][side];
        double weight = 1.0d / (side * side);
        for (int y = 0; y < side; y++)
            for (int x = 0; x < side; x++)
                kernel[y][x] = weight;
        return kernel;
    }
}
