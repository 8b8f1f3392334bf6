/*
 * Applies a distortion model to 2D points: a polynomial radial scale in the normalized distance r
 * from a center, plus tangential shifts scaled by an even polynomial in r. A parameter block holds
 * the center, seven radial terms, the normalization radius, two tangential terms and four scaling
 * terms. distortPoint and distortPoints read this block at indices 0–15, while distortPointClipped
 * reads a second block with the same layout at indices 16–31 and can reject points outside a
 * rectangle. A normalization radius of zero makes each method copy its input unchanged.
 */
package unnamed;

public class DistortionMath {

    /**
     * Leaves points unchanged: index 9 is zero, so distortPoint copies its input. With K1 at 1 and
     * every other term zero, the radial factor would stay 1 even if a radius were set. The array
     * has 16 entries and covers only indices 0–15.
     */
    public static final double[] identityParams = {0.0, // x0
                                                   0.0, // y0
                                                   1.0, // K1
                                                   0.0, // K2
                                                   0.0, // K3
                                                   0.0, // K4
                                                   0.0, // K5
                                                   0.0, // K6
                                                   0.0, // K7
                                                   0.0, // normalization radius (0 = no distortion)
                                                   0.0, // P1
                                                   0.0, // P2
                                                   0.0, // S1
                                                   0.0, // S2
                                                   0.0, // S3
                                                   0.0  // S4
                                                    };

    /**
     * All inputs are read before either output is written, so the same array may be passed as
     * coordinate and coordinateOut. Example with center (0,0), radius 100, K1 1, K2 0.1 and all
     * other terms 0: point (50,0) gives r 0.5 and radial factor 1 + 0.1·0.5 = 1.05, so the output
     * is (52.5, 0).
     */
    public static void distortPoint(double[] params, double[] coordinate, double[] coordinateOut){
        double  r, xNorm, yNorm, radialCoefficient, tangentialShiftX, tangentialShiftY, xdnorm, ydnorm, distCoefficient;

        if (params[9] != 0) {
            // r is the distance from the center divided by the normalization radius, so r is 1 at
            // that radius.
            r = Math.sqrt((coordinate[0] - params[0]) * (coordinate[0] - params[0]) + (coordinate[1] - params[1]) * (coordinate[1] - params[1])) / params[9];
            // The radial factor is K1 + K2·r + K3·r² + … + K7·r⁶, with odd powers of r included.
            radialCoefficient =
                    params[2] + params[3] * r + params[4] * r * r + params[5] * r * r * r + params[6] * r * r * r * r +
                            params[7] * r * r * r * r * r + params[8] * r * r * r * r * r * r;
            xNorm = (coordinate[0] - params[0]) / params[9];
            yNorm = (coordinate[1] - params[1]) / params[9];

            // This even polynomial 1 + S1·r² + S2·r⁴ + S3·r⁶ + S4·r⁸ scales both tangential
            // shifts; with every S term zero it is 1.
            distCoefficient = 1 + params[12] * r * r + params[13] * r * r * r * r + params[14] * r * r * r * r * r * r +
                    params[15] * r * r * r * r * r * r * r * r;
            // tangentialShiftX is the x shift and tangentialShiftY the y shift, from P1 (params[10]) and P2
            // (params[11]). Both are zero when P1 and P2 are zero.
            tangentialShiftX = (2 * params[10] * xNorm * yNorm + params[11] * (r * r + 2 * xNorm * xNorm)) * distCoefficient;
            tangentialShiftY = (params[10] * (r * r + 2 * yNorm * yNorm) + 2 * params[11] * xNorm * yNorm) * distCoefficient;
            // Offsets from the center corrected by the tangential terms
            xdnorm = (coordinate[0] - params[0]) - tangentialShiftX;
            ydnorm = (coordinate[1] - params[1]) - tangentialShiftY;
            // The corrected offset is scaled by the radial factor and added back to the center, so
            // a point at the center stays there.
            coordinateOut[0] = params[0] + radialCoefficient * xdnorm;
            coordinateOut[1] = params[1] + radialCoefficient * ydnorm;
        } else {
            // With no normalization radius the point is copied as is, which also avoids dividing
            // by zero.
            coordinateOut[0] = coordinate[0];
            coordinateOut[1] = coordinate[1];
        }
    }

    /**
     * Applies the distortPoint computation to each row. coordinateOut needs at least as many rows
     * as coordinate, each with two entries, and an empty input writes nothing.
     */
    public static void distortPoints(double[] params, double[][] coordinate, double[][] coordinateOut){
        double  r, xNorm, yNorm, radialCoefficient, tangentialShiftX, tangentialShiftY, xdnorm, ydnorm, distCoefficient;
        for (int i = 0; i < coordinate.length; i++){
            // The radius test runs for each point, so a zero radius copies every row.
            if (params[9] != 0) {
                r = Math.sqrt((coordinate[i][0] - params[0]) * (coordinate[i][0] - params[0]) + (coordinate[i][1] - params[1]) * (coordinate[i][1] - params[1])) / params[9];
                radialCoefficient =
                        params[2] + params[3] * r + params[4] * r * r + params[5] * r * r * r + params[6] * r * r * r * r +
                                params[7] * r * r * r * r * r + params[8] * r * r * r * r * r * r;
                xNorm = (coordinate[i][0] - params[0]) / params[9];
                yNorm = (coordinate[i][1] - params[1]) / params[9];

                distCoefficient = 1 + params[12] * r * r + params[13] * r * r * r * r + params[14] * r * r * r * r * r * r +
                        params[15] * r * r * r * r * r * r * r * r;
                tangentialShiftX = (2 * params[10] * xNorm * yNorm + params[11] * (r * r + 2 * xNorm * xNorm)) * distCoefficient;
                tangentialShiftY = (params[10] * (r * r + 2 * yNorm * yNorm) + 2 * params[11] * xNorm * yNorm) * distCoefficient;
                // Offsets from the center corrected by the tangential terms
                xdnorm = (coordinate[i][0] - params[0]) - tangentialShiftX;
                ydnorm = (coordinate[i][1] - params[1]) - tangentialShiftY;
                coordinateOut[i][0] = params[0] + radialCoefficient * xdnorm;
                coordinateOut[i][1] = params[1] + radialCoefficient * ydnorm;
            } else {
                coordinateOut[i][0] = coordinate[i][0];
                coordinateOut[i][1] = coordinate[i][1];
            }
        }
    }

    /**
     * Reads the second block: center 16–17, radial terms 18–24, radius 25, tangential terms 26–27,
     * scaling terms 28–31, so params needs at least 32 entries. clippedArea is {xMin, xMax, yMin,
     * yMax} with inclusive bounds, or null for no bounds.
     */
    public static void distortPointClipped(double[] params, double[] coordinate, double[] clippedArea, double[] coordinateOut){
        double  r, xNorm, yNorm, radialCoefficient, tangentialShiftX, tangentialShiftY, xdnorm, ydnorm, distCoefficient;
        // With a zero radius the point is copied even if it lies outside clippedArea, because the
        // bounds are checked only inside this branch.
        if (params[25] != 0) {
            if (clippedArea != null) {
                // Example with bounds {0, 100, 0, 50}: (100, 50) is kept because the bounds are
                // inclusive, while (100.5, 10) gets the Double.MAX_VALUE pair.
                if (coordinate[0] < clippedArea[0] || coordinate[0] > clippedArea[1] || coordinate[1] < clippedArea[2] || coordinate[1] > clippedArea[3]) {
                    // If the point is outside the clipping area then return MAX_VALUE for this coordinate
                    coordinateOut[0] = Double.MAX_VALUE;
                    coordinateOut[1] = Double.MAX_VALUE;
                } else {
                    // Else distort the point
                    r = Math.sqrt((coordinate[0] - params[16]) * (coordinate[0] - params[16]) + (coordinate[1] - params[17]) * (coordinate[1] - params[17])) / params[25];
                    radialCoefficient =
                            params[18] + params[19] * r + params[20] * r * r + params[21] * r * r * r + params[22] * r * r * r * r +
                                    params[23] * r * r * r * r * r + params[24] * r * r * r * r * r * r;
                    xNorm = (coordinate[0] - params[16]) / params[25];
                    yNorm = (coordinate[1] - params[17]) / params[25];

                    distCoefficient = 1 + params[28] * r * r + params[29] * r * r * r * r + params[30] * r * r * r * r * r * r +
                            params[31] * r * r * r * r * r * r * r * r;
                    tangentialShiftX = (2 * params[26] * xNorm * yNorm + params[27] * (r * r + 2 * xNorm * xNorm)) * distCoefficient;
                    tangentialShiftY = (params[26] * (r * r + 2 * yNorm * yNorm) + 2 * params[27] * xNorm * yNorm) * distCoefficient;
                    // Offsets from the center corrected by the tangential terms
                    xdnorm = (coordinate[0] - params[16]) - tangentialShiftX;
                    ydnorm = (coordinate[1] - params[17]) - tangentialShiftY;
                    coordinateOut[0] = params[16] + radialCoefficient * xdnorm;
                    coordinateOut[1] = params[17] + radialCoefficient * ydnorm;
                }
            } else {
                // No clipping area, so every point is distorted the same way as in the inner
                // branch.
                r = Math.sqrt((coordinate[0] - params[16]) * (coordinate[0] - params[16]) + (coordinate[1] - params[17]) * (coordinate[1] - params[17])) / params[25];
                radialCoefficient =
                        params[18] + params[19] * r + params[20] * r * r + params[21] * r * r * r + params[22] * r * r * r * r +
                                params[23] * r * r * r * r * r + params[24] * r * r * r * r * r * r;
                xNorm = (coordinate[0] - params[16]) / params[25];
                yNorm = (coordinate[1] - params[17]) / params[25];

                distCoefficient = 1 + params[28] * r * r + params[29] * r * r * r * r + params[30] * r * r * r * r * r * r +
                        params[31] * r * r * r * r * r * r * r * r;
                tangentialShiftX = (2 * params[26] * xNorm * yNorm + params[27] * (r * r + 2 * xNorm * xNorm)) * distCoefficient;
                tangentialShiftY = (params[26] * (r * r + 2 * yNorm * yNorm) + 2 * params[27] * xNorm * yNorm) * distCoefficient;
                // Offsets from the center corrected by the tangential terms
                xdnorm = (coordinate[0] - params[16]) - tangentialShiftX;
                ydnorm = (coordinate[1] - params[17]) - tangentialShiftY;
                coordinateOut[0] = params[16] + radialCoefficient * xdnorm;
                coordinateOut[1] = params[17] + radialCoefficient * ydnorm;
            }
        } else {
            coordinateOut[0] = coordinate[0];
            coordinateOut[1] = coordinate[1];
        }
    }
}
