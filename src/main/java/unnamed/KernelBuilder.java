package unnamed;

/**
 * Builds the starting matrices of a registration: the shift matrix and the rotation matrix, both
 * 3 x 3 homogeneous matrices that start as the identity (no shift, no rotation).
 */
public class KernelBuilder {

    /**
     * Returns {shift matrix, rotation matrix}.
     */
    public static double[][][] buildKernels() {
        double[][][] kernels = new double[2][3][3];
        for (int k = 0; k < 2; k++)
            for (int i = 0; i < 3; i++)
                kernels[k][i][i] = 1.0d;
        return kernels;
    }
}
