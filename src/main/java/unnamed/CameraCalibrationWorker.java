/*
 * Fits one camera's intrinsics (fx, fy, principal point), a six-term radial distortion model with
 * its own centre, and three rotation angles per view so that the observed points of each view,
 * once distorted and mapped through K·R·K⁻¹, land on their paired reference points. The work runs
 * as a SwingWorker task. doInBackground calls calibrate, which scales all pixel lengths and then
 * repeats a trust-region loop. Each pass of that loop builds the residuals and a
 * central-difference Jacobian, picks a dogleg step and keeps or rejects it by comparing
 * computeResidualCost before and after. Progress goes to ConsolePanel, and computeRmsError gives
 * the error shown there and the final pixel RMS; done drops the input arrays once the task has
 * finished.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;

import javax.swing.SwingWorker;

import org.ejml.simple.SimpleMatrix;

/**
 * Background task whose result is the double[] from calibrate, or null when the worker is
 * cancelled at any of the isCancelled checks along the way.
 */
public class CameraCalibrationWorker extends SwingWorker
{
    /**
     * Image size in pixels; used to place a default distortion centre and radius and the centre
     * from which the mean point distance is measured.
     */
    private int imageWidth, imageHeight;
    /**
     * Starting guesses in pixels and radians: fx, fy, ox, oy at indices 0 to 3, then three
     * rotation angles per view at 4+3i, 5+3i and 6+3i.
     */
    private double[] initialParams;
    /**
     * Distortion guess laid out as centre x, centre y, constant term, six coefficients (indices 3
     * to 8) and the normalising radius at index 9; calibrate builds a default into this field when
     * it is null.
     */
    private double[] distortionGuess;
    /**
     * Observed pixel points indexed [view][pair][x or y]; the number of views fixes how many angle
     * triples the parameter vector holds.
     */
    private double[][][] observedPoints;
    /**
     * Reference pixel points with the same [view][pair] indexing, so referencePoints[i][j] is the
     * target for observedPoints[i][j].
     */
    private double[][][] referencePoints;
    
    /**
     * Stores the given array references as they are; calibrate reads them and may replace
     * distortionGuess, and done sets all four to null.
     */
    public CameraCalibrationWorker(double[][][] observedPoints, double[][][] referencePoints, int imageWidth, int imageHeight, double[] initialParams, double[] distortionGuess)
    {
        this.observedPoints = observedPoints;
        this.referencePoints = referencePoints;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.initialParams = initialParams;
        this.distortionGuess = distortionGuess;
    }
    
    // calibrates the camera intrinsics (fx, fy, ox, oy), a radial distortion model (centre and 6 coefficients)
    // and the rotation angles of each view with a trust region (dogleg) least squares optimisation
    // returns: calibration parameter vector, after optimisation followed by the constant distortion term,
    // the max radius and the rms error
    protected double[] calibrate()
    {
        ConsolePanel.writeLine("Multiple View Full Camera Calibration complex DDC: starting");
        
        // n is the number of views, and each view adds three angle parameters to the parameter
        // vector.
        final int n = observedPoints.length;
        // total number of point pairs over all views
        int m = 0;
        
        // Counts the point pairs over all views; for example, views of 10, 12 and 8 points give m
        // = 30, so the residual vector later holds 60 rows.
        for (int i = 0; i < observedPoints.length; i++)
            m += observedPoints[i].length;
        
        // intrinsic: fx, fy, ox, oy
        // distortion: centre x, centre y, 6 deformation coefficients
        // extrinsic: x, y and z rotation angle of each view
        int numOfParameters = 4 + 6 + 2 + 3*n;
        
        // initial distortion correction parameters
        if (this.distortionGuess == null)
        {
            // With no guess supplied, the centre goes to the image centre, the coefficients get
            // small alternating values and index 9 holds the maximum radius. The array is written
            // back to the field, so the code below reads it in the same way as a guess supplied by
            // the caller.
            this.distortionGuess = new double[10];
            double[] opticalCentre = CalibrationMath.imageCentre(this.imageWidth,this.imageHeight);
            double maxRadius = CalibrationMath.maxRadius(this.imageWidth,this.imageHeight);
            this.distortionGuess[0] = opticalCentre[0];
            this.distortionGuess[1] = opticalCentre[1];
            // The six coefficients alternate +1e-5 and -1e-5; being non-zero they give the
            // relative Jacobian step v*epsj a scale, and they start the model close to no
            // distortion.
            this.distortionGuess[3] = 0.00001;
            this.distortionGuess[4] = -0.00001;
            this.distortionGuess[5] = 0.00001;
            this.distortionGuess[6] = -0.00001;
            this.distortionGuess[7] = 0.00001;
            this.distortionGuess[8] = -0.00001;
            // The constant term is 1 minus the coefficient sum, which makes the factor exactly 1
            // at r = 1. Here the six alternating values cancel, so the term comes out as 1 up to
            // rounding.
            this.distortionGuess[2] = 1 - this.distortionGuess[3] - this.distortionGuess[4] - this.distortionGuess[5] - this.distortionGuess[6] - this.distortionGuess[7] - this.distortionGuess[8];
            // This radius becomes the divisor that turns a distance from the distortion centre
            // into the unitless r used in every polynomial evaluation.
            this.distortionGuess[9] = maxRadius;
            opticalCentre = null;
        }
        
        // Gives up before optimising when there are no more pairs than parameters. For example, 2
        // views make 4 + 6 + 2 + 6 = 18 parameters, so at least 19 pairs are needed, and zero
        // pairs always lands here.
        if (m <= numOfParameters)
        {
            // too few points to optimise: the initial parameters are returned

            double[] calibrationParams = new double[numOfParameters];
            
            // intrinsic   
            calibrationParams[0] = this.initialParams[0];
            calibrationParams[1] = this.initialParams[1];
            calibrationParams[2] = this.initialParams[2];
            calibrationParams[3] = this.initialParams[3];

            // distortion
            calibrationParams[4] = this.distortionGuess[0];
            calibrationParams[5] = this.distortionGuess[1];
            // The six coefficients are returned as zero, so the factor is 1 - 0 = 1 at every
            // radius and this result describes no distortion. The array holds numOfParameters
            // entries, without the three values appended on the optimised path.
            calibrationParams[6] = 0.0;
            calibrationParams[7] = 0.0;
            calibrationParams[8] = 0.0;
            calibrationParams[9] = 0.0;
            calibrationParams[10] = 0.0;
            calibrationParams[11] = 0.0;

            // extrinsic
            for (int i = 0; i < observedPoints.length; i++)
            {
                // Maps initialParams' angle triple at 4+3i onto parameter slots 12+3i; view 1, for
                // example, copies indices 7, 8 and 9 into 15, 16 and 17.
                calibrationParams[12+i*3] = this.initialParams[4+i*3];
                calibrationParams[13+i*3] = this.initialParams[5+i*3];
                calibrationParams[14+i*3] = this.initialParams[6+i*3];
            }

            // This result stays in pixel units, since no scaling has been applied yet.
            return calibrationParams;
        }
        
        // initial point, normalised to a distance constraint
        final double initialDistanceConstraint = 1.0;
        // The image centre is used only as the point from which meanDistance measures the observed
        // points.
        double[] ox_ = CalibrationMath.imageCentre(this.imageWidth, this.imageHeight);
        // All lengths are scaled so that the mean distance of the observed points from the image
        // centre becomes 1. For example, a mean distance of 1000 px gives pixelScale = 0.001 and turns
        // fx = 2400 px into 2.4. epsj, delta and the convergence thresholds are tuned to these
        // scaled units.
        double pixelScale = initialDistanceConstraint/CalibrationMath.meanDistance(observedPoints,ox_);
        
        // A pure scaling with no translation, so the origin stays at pixel (0, 0). The principal
        // point and the distortion centre are therefore just multiplied by pixelScale below.
        double[][] P_ = new double[3][3];
        // Diagonal scaling matrix with the homogeneous entry kept at 1, so transformPoints
        // multiplies x and y by pixelScale and nothing else.
        P_[0][0] = pixelScale;
        P_[1][1] = pixelScale;
        P_[2][2] = 1;
        P_[0][2] = 0;
        P_[1][2] = 0;
        
        // transform pixel coordinates
        double[][][] vc_ = new double[observedPoints.length][][]; // homogeneous view coordinates
        double[][][] vc_2 = new double[observedPoints.length][][]; // view coordinates transformed to plain space
        for (int i = 0; i < observedPoints.length; i++)
        {
            vc_[i] = new double[observedPoints[i].length][3];
            for(int j = 0; j < observedPoints[i].length; j++)
            {
                // Each observed point is lifted to homogeneous form (x, y, 1) so that the 3x3
                // scaling matrix can be applied.
                vc_[i][j][0] = observedPoints[i][j][0];
                vc_[i][j][1] = observedPoints[i][j][1];
                vc_[i][j][2] = 1;
            }
            // From here on only components 0 and 1 of the transformed points are read, as scaled x
            // and y.
            vc_2[i] = ArrayUtils.transformPoints(P_,vc_[i]);
        }
        P_ = null;
        ox_ = null;
        
        // A second matrix with the same scaling for the reference points, so both sides of every
        // residual share one unit.
        P_ = new double[3][3];
        P_[0][0] = pixelScale;
        P_[1][1] = pixelScale;
        P_[2][2] = 1;
        P_[0][2] = 0;
        P_[1][2] = 0;
        
        // transform reference pixel coordinates
        double[][][] rc_ = new double[this.referencePoints.length][][]; // homogeneous reference coordinates
        double[][][] rc_2 = new double[this.referencePoints.length][][]; // reference coordinates transformed to plain space
        for (int i = 0; i < this.referencePoints.length; i++)
        {
            rc_[i] = new double[this.referencePoints[i].length][3];
            for(int j = 0; j < this.observedPoints[i].length; j++)
            {
                // Reference point j of view i is the partner of observed point j of view i; every
                // residual, Jacobian row and RMS term pairs them by this shared index.
                rc_[i][j][0] = this.referencePoints[i][j][0];
                rc_[i][j][1] = this.referencePoints[i][j][1];
                rc_[i][j][2] = 1;
            }
            rc_2[i] = ArrayUtils.transformPoints(P_,rc_[i]);
        }
        P_ = null;
        
        // vc and rc now hold scaled coordinates; all optimisation below works in these units until
        // the scale-back after the loop.
        double[][][] vc = vc_2;  // view coordinates
        vc_ = null;
        double[][][] rc = rc_2;  // reference coordinates
        rc_ = null;
        
        // parameter vector, layout as described above
        double[][] v = new double[numOfParameters][1];
        
        // extrinsic
        for (int i = 0; i < this.observedPoints.length; i++)
        {
            // Angles are radians and are not touched by pixelScale, so they copy across unchanged.
            v[12+i*3][0] = this.initialParams[4+i*3]; 
            v[13+i*3][0] = this.initialParams[5+i*3];
            v[14+i*3][0] = this.initialParams[6+i*3];
        }
        
        // intrinsic and distortion correction
        v[0][0] = pixelScale*this.initialParams[0];        
        v[1][0] = pixelScale*this.initialParams[1];
        v[2][0] = pixelScale*this.initialParams[2];  // ox is scaled according to pixel scaling transform
        v[3][0] = pixelScale*this.initialParams[3];  // oy is scaled according to pixel scaling transform
        v[4][0] = pixelScale*this.distortionGuess[0]; // distortion optical centre x
        v[5][0] = pixelScale*this.distortionGuess[1]; // distortion optical centre y
        v[6][0] = this.distortionGuess[3]; // r  
        v[7][0] = this.distortionGuess[4]; // r^2
        v[8][0] = this.distortionGuess[5]; // r^3
        v[9][0] = this.distortionGuess[6]; // r^4
        v[10][0] = this.distortionGuess[7]; // r^5
        v[11][0] = this.distortionGuess[8]; // r^6
        // r is the distance from the centre divided by this radius. Both are scaled by pixelScale, so r
        // and the coefficients are unitless and need no rescaling at the end.
        final double maximumRadius = pixelScale*this.distortionGuess[9]; // max radius for distortion model. scaled according to pixel transform
        
        // the distortion centre may move at most half the max radius
        double maxDx = 0.5*maximumRadius;
        double maxDy = 0.5*maximumRadius;
        // Box the distortion centre may stay in. For example, maximumRadius 2.0 gives maxDx = 1.0,
        // and a start centre of (1.5, 1.0) allows x in [0.5, 2.5] and y in [0.0, 2.0]; leaving the
        // box ends calibrate early.
        double xmin = v[4][0] - maxDx;
        double xmax = v[4][0] + maxDx;
        double ymin = v[5][0] - maxDy;
        double ymax = v[5][0] + maxDy;
        
        // points are transformed and stored in this buffer
        double[] point = new double[2];
        // point and buffer are scratch arrays overwritten for each model evaluation; no value in
        // them carries over from one point to the next.
        double[] buffer = new double[2];
        
        // optimisation variables
        int maxIterations = 10000;
        // xc holds the accepted distortion-centre x for the bounds check, and previousRms holds
        // the RMS at the start of an iteration for the convergence test.
        double xc, previousRms;
        // Relative finite-difference step: each parameter is nudged by its own value times 1e-5.
        double epsj = 0.00001;
        // Trust-region radius in scaled units; it doubles after a very good step and halves after
        // a poor one.
        double delta = 0.001;
        // Relative RMS change below which an accepted step counts as converged.
        double epsrms = 0.0000001;
        double[][] residuals, V, Y;
        // Set false when the approximate Hessian can't be inverted, which leaves only the
        // steepest-descent step.
        boolean newtonStepAvailable;
        
        // rms is in scaled units. Divide by pixelScale to get pixels.
        double rms = this.computeRmsError(vc, rc, v, maximumRadius);
        
        // Starting RMS in scaled units, so that the first accepted step has a previous value to
        // compare with.
        if (this.isCancelled())
            return null;
        
        // Each iteration builds residuals and Jacobian at v, forms a trial step vt, and keeps it
        // only if the measured cost drop is large enough compared with the drop the quadratic
        // model predicts.
        for (int iteration = 0; iteration < maxIterations; iteration++)
        {
            if (this.isCancelled())
                return null;
            
            // Captured before any update, so the convergence test compares the RMS after this
            // iteration's accepted step with the RMS before it.
            previousRms = rms; 
            // residuals are calculated
            int i0 = 0;
            // Two rows per pair, x then y, laid out view after view in the order of
            // observedPoints.
            residuals = new double[m*2][1];
            double[][] K = new double[3][3];
            // Camera matrix rebuilt from the current v; its inverse is taken once here and shared
            // by all views in this pass.
            K[0][0] = v[0][0]; // fx
            K[1][1] = v[1][0]; // fy
            K[2][2] = 1; // scale factor
            K[0][2] = v[2][0]; // ox
            K[1][2] = v[3][0]; // oy
            SimpleMatrix tKm = new SimpleMatrix(K);
            tKm = tKm.invert();
            double[][] rvKi = ArrayUtils.toArray(tKm);
            tKm = null;
            // Holds the model's predicted cost drop for this iteration; it is set after the step
            // is chosen.
            double dm = 0;
            
            // distorted + phi
            double distortion = 1.0 - v[6][0] - v[7][0] - v[8][0] - v[9][0] - v[10][0] - v[11][0];
            
            // calculate costs
            for (int i = 0; i < vc.length; i++)
            {
                // Cancellation is checked once per view so that a long pass can stop early.
                if (this.isCancelled())
                    return null;
                
                // Fresh zeroed matrices each view; entries not assigned stay 0, which gives the
                // standard single-axis rotation layout.
                double[][] Rx = new double[3][3];
                Rx[0][0] = 1;
                Rx[1][1] = Math.cos(v[12+i*3][0]);
                Rx[2][2] = Math.cos(v[12+i*3][0]);
                Rx[1][2] = Math.sin(v[12+i*3][0]);
                Rx[2][1] = -Math.sin(v[12+i*3][0]);

                double[][] Ry = new double[3][3];
                Ry[1][1] = 1;
                Ry[0][0] = Math.cos(v[13+i*3][0]);
                Ry[2][2] = Math.cos(v[13+i*3][0]);
                Ry[0][2] = -Math.sin(v[13+i*3][0]);
                Ry[2][0] = Math.sin(v[13+i*3][0]);

                double[][] Rz = new double[3][3];
                Rz[2][2] = 1;
                Rz[0][0] = Math.cos(v[14+i*3][0]);
                Rz[1][1] = Math.cos(v[14+i*3][0]);
                Rz[0][1] = Math.sin(v[14+i*3][0]);
                Rz[1][0] = -Math.sin(v[14+i*3][0]);

                // Combines the view's three angle rotations in the order Rz, Rx, Ry into one 3x3
                // rotation.
                double[][] Rxy = ArrayUtils.multiply(Rz,ArrayUtils.multiply(Rx,Ry,null,false,false,true),null,false,false,true);
                Rx = null;
                Ry = null;
                Rz = null;
                double[][] Kri = ArrayUtils.multiply(Rxy,rvKi,null,false,false,true);
                Rxy = null;
                // KKri is K·R·K⁻¹: it takes a pixel in this view to where the same ray falls after
                // the camera rotates about its centre with unchanged intrinsics.
                double[][] KKri = ArrayUtils.multiply(K,Kri,null,false,false,true);
                Kri = null;
                
                for (int j = 0; j < vc[i].length; j++)
                {
                    // distortion
                    double drx = ((vc[i][j][0] - v[4][0]));
                    double dry = ((vc[i][j][1] - v[5][0]));
                    // r is the distance from the distortion centre in units of maximumRadius; with
                    // maximumRadius 2.0, a point 1.0 from the centre has r = 0.5.
                    double r = Math.sqrt(drx*drx + dry*dry)/maximumRadius;
                    // Radial factor phi + k1·r + … + k6·r^6. With the default guesses and r = 0.5
                    // it is 1 + 1e-5·(0.5 - 0.25 + 0.125 - 0.0625 + 0.03125 - 0.015625) ≈
                    // 1.0000033.
                    double ad = distortion + v[6][0]*r + v[7][0]*r*r + v[8][0]*r*r*r + v[9][0]*r*r*r*r + v[10][0]*r*r*r*r*r + v[11][0]*r*r*r*r*r*r;
                    // Scales the observed point's offset from the centre by the factor, which
                    // gives the distorted point that the homography then maps.
                    point[0] = ad*(drx) + v[4][0];
                    point[1] = ad*(dry) + v[5][0];
                    
                    // The reference point gets its own factor ar at its own radius; the mapped
                    // point is divided by ar, so the model distorts on the view side and undoes it
                    // at the reference location.
                    drx = ((rc[i][j][0] - v[4][0]));
                    dry = ((rc[i][j][1] - v[5][0]));
                    r = Math.sqrt(drx*drx + dry*dry)/maximumRadius;
                    double ar = distortion + v[6][0]*r + v[7][0]*r*r + v[8][0]*r*r*r + v[9][0]*r*r*r*r + v[10][0]*r*r*r*r*r + v[11][0]*r*r*r*r*r*r;
                    // Maps the distorted observed point into the reference frame; buffer receives
                    // the x and y that HomographyMath.transformPoint produces.
                    HomographyMath.transformPoint(KKri,point,buffer);
                    // Removes the reference-side distortion by dividing the offset from the centre
                    // by ar and adding the centre back.
                    double vx = (buffer[0] - v[4][0])/ar + v[4][0];
                    double vy = (buffer[1] - v[5][0])/ar + v[5][0];
                    
                    // Residual = reference minus model, so a model point that lands 0.01 to the
                    // left of its reference gives +0.01 in the x row.
                    residuals[(i0+j)*2][0] = (rc[i][j][0] - vx);
                    residuals[(i0+j)*2 + 1][0] = (rc[i][j][1] - vy);
                }
                
                // i0 is the number of pairs in earlier views; for example, a first view of 5 pairs
                // puts pair 2 of view 1 at rows 14 and 15.
                i0 += vc[i].length;
                
                KKri = null;
            }
            
            if (this.isCancelled())
                return null;
            
            // jacobian matrix by central differences
            double[][] J = new double[m*2][numOfParameters];
            // J has the same row layout as residuals, with one column per parameter. Each entry is
            // d(model x or y)/d(parameter), taken by central differences; angle columns of other
            // views stay zero.
            i0 = 0;
            
            for (int i = 0; i < vc.length; i++)
            {
                if (this.isCancelled())
                    return null;
                
                double[][] K_,Rx,Ry,Rz,Rxy,Kri,KKri;
                // These matrices are reused for all points of a view; entries never assigned keep
                // their zero from allocation, and perturbed entries are reset at the top of each
                // point.
                K = new double[3][3];
                Rx = new double[3][3];
                Ry = new double[3][3];
                Rz = new double[3][3];
                
                for (int j = 0; j < vc[i].length; j++)
                {
                    // camera matrix
                    K[0][0] = v[0][0];
                    // K is rewritten for every point, which also undoes any entry the
                    // perturbations below could have left changed.
                    K[1][1] = v[1][0];
                    K[2][2] = 1; 
                    K[0][2] = v[2][0];
                    K[1][2] = v[3][0];
                    // K_ starts as the inverse of the unperturbed K; the intrinsic blocks replace
                    // it while perturbing and rebuild it from the restored K before the distortion
                    // blocks.
                    tKm = new SimpleMatrix(K);
                    tKm = tKm.invert();
                    K_ = null;
                    K_ = ArrayUtils.toArray(tKm);
                    tKm = null;
                    
                    // distorted + phi
                    double distortionPhi = 1.0 - v[6][0] - v[7][0] - v[8][0] - v[9][0] - v[10][0] - v[11][0];
                    
                    // rotation
                    Rx[0][0] = 1;
                    // Rebuilding all three rotations here also resets Rz, which the z-angle block
                    // leaves at angle minus epsi when the previous point ends.
                    Rx[1][1] = Math.cos(v[12+i*3][0]);
                    Rx[2][2] = Math.cos(v[12+i*3][0]);
                    Rx[1][2] = Math.sin(v[12+i*3][0]);
                    Rx[2][1] = -Math.sin(v[12+i*3][0]);

                    Ry[1][1] = 1;
                    Ry[0][0] = Math.cos(v[13+i*3][0]);
                    Ry[2][2] = Math.cos(v[13+i*3][0]);
                    Ry[0][2] = -Math.sin(v[13+i*3][0]);
                    Ry[2][0] = Math.sin(v[13+i*3][0]);

                    Rz[2][2] = 1;
                    Rz[0][0] = Math.cos(v[14+i*3][0]);
                    Rz[1][1] = Math.cos(v[14+i*3][0]);
                    Rz[0][1] = Math.sin(v[14+i*3][0]);
                    Rz[1][0] = -Math.sin(v[14+i*3][0]);

                    // Unperturbed rotation, reused by every intrinsic and distortion derivative of
                    // this point.
                    Rxy = ArrayUtils.multiply(Rz,ArrayUtils.multiply(Rx,Ry,null,false,false,true),null,false,false,true);
                    Kri = ArrayUtils.multiply(Rxy,K_,null,false,false,true);
                    KKri = ArrayUtils.multiply(K,Kri,null,false,false,true);
                    
                    // distortion
                    double drx = ((vc[i][j][0] - v[4][0]));
                    double dry = ((vc[i][j][1] - v[5][0]));
                    // point and ar depend only on the distortion parameters, so the four intrinsic
                    // blocks below share them and change only K.
                    double r = Math.sqrt(drx*drx + dry*dry)/maximumRadius;
                    double ad = distortionPhi + v[6][0]*r + v[7][0]*r*r + v[8][0]*r*r*r + v[9][0]*r*r*r*r + v[10][0]*r*r*r*r*r + v[11][0]*r*r*r*r*r*r;
                    point[0] = ad*(drx) + v[4][0];
                    point[1] = ad*(dry) + v[5][0];
                    
                    drx = ((rc[i][j][0] - v[4][0]));
                    dry = ((rc[i][j][1] - v[5][0]));
                    r = Math.sqrt(drx*drx + dry*dry)/maximumRadius;
                    double ar = distortionPhi + v[6][0]*r + v[7][0]*r*r + v[8][0]*r*r*r + v[9][0]*r*r*r*r + v[10][0]*r*r*r*r*r + v[11][0]*r*r*r*r*r*r;
                    
                    double[][] j2,j3,j4;
                    
                    // fx
                    double epsi;
                    // Step relative to the parameter; for example, scaled fx = 2.4 gives epsi =
                    // 2.4e-5.
                    epsi = v[0][0]*epsj;
                    // A parameter at exactly zero would give a zero step and a division by zero
                    // below, so it falls back to the absolute step 1e-5.
                    if (epsi == 0)
                        epsi = epsj/initialDistanceConstraint;
                    // Perturbing fx changes both K and K⁻¹, so the inverse must be rebuilt before
                    // forming the perturbed homography.
                    K[0][0] = v[0][0] + epsi; 
                    tKm = new SimpleMatrix(K);
                    tKm = tKm.invert();
                    K_ = null;
                    K_ = ArrayUtils.toArray(tKm);
                    tKm = null;
                    // Perturbed homography K·Rxy·K⁻¹; point and ar stay unchanged because fx does
                    // not enter the distortion model.
                    j2 = ArrayUtils.multiply(K,ArrayUtils.multiply(Rxy,K_,null,false,false,true),null,false,false,true);
                    HomographyMath.transformPoint(j2,point,buffer);
                    double vox = (buffer[0] - v[4][0])/ar + v[4][0];
                    double vox_y = (buffer[1] - v[5][0])/ar + v[5][0];
                    j2 = null;                    
                    
                    // Second evaluation at fx - epsi for the symmetric difference.
                    K[0][0] = v[0][0] - epsi;
                    tKm = new SimpleMatrix(K);
                    tKm = tKm.invert();
                    K_ = null;
                    K_ = ArrayUtils.toArray(tKm);
                    tKm = null;
                    j2 = ArrayUtils.multiply(K,ArrayUtils.multiply(Rxy,K_,null,false,false,true),null,false,false,true);
                    HomographyMath.transformPoint(j2,point,buffer);
                    double vox2 = (buffer[0] - v[4][0])/ar + v[4][0];
                    double vox2_y = (buffer[1] - v[5][0])/ar + v[5][0];
                    j2 = null;
                    // Restores fx before the next block; without this every later column would be
                    // taken at a shifted fx.
                    K[0][0] = v[0][0];
                    
                    // Central difference; for example, outputs 3.000120 and 3.000000 with epsi
                    // 2.4e-5 give (0.00012)/(4.8e-5) = 2.5.
                    J[(i0+j)*2][0] = (vox - vox2)/(2*epsi);
                    J[(i0+j)*2+1][0] = (vox_y - vox2_y)/(2*epsi);
                    
                    // fy
                    epsi = v[1][0]*epsj;
                    if (epsi == 0)
                        epsi = epsj/initialDistanceConstraint;
                    K[1][1] = v[1][0] + epsi;
                    tKm = new SimpleMatrix(K);
                    tKm = tKm.invert();
                    K_ = null;
                    K_ = ArrayUtils.toArray(tKm);
                    tKm = null;
                    j2 = ArrayUtils.multiply(K,ArrayUtils.multiply(Rxy,K_,null,false,false,true),null,false,false,true);
                    HomographyMath.transformPoint(j2,point,buffer);
                    double voy = (buffer[0] - v[4][0])/ar + v[4][0];
                    double voy_y = (buffer[1] - v[5][0])/ar + v[5][0];
                    j2 = null;                    

                    K[1][1] = v[1][0] - epsi;  
                    tKm = new SimpleMatrix(K);
                    tKm = tKm.invert();
                    K_ = null;
                    K_ = ArrayUtils.toArray(tKm);
                    tKm = null;
                    j2 = ArrayUtils.multiply(K,ArrayUtils.multiply(Rxy,K_,null,false,false,true),null,false,false,true);
                    HomographyMath.transformPoint(j2,point,buffer);
                    double voy2 = (buffer[0] - v[4][0])/ar + v[4][0];
                    double voy2_y = (buffer[1] - v[5][0])/ar + v[5][0];
                    j2 = null;
                    K[1][1] = v[1][0];
                    
                    J[(i0+j)*2][1] = (voy - voy2)/(2*epsi);
                    J[(i0+j)*2+1][1] = (voy_y - voy2_y)/(2*epsi);
                    
                    // ox
                    epsi = v[2][0]*epsj;
                    if (epsi == 0)
                        epsi = epsj/initialDistanceConstraint;
                    K[0][2] = v[2][0] + epsi;
                    tKm = new SimpleMatrix(K);
                    tKm = tKm.invert();
                    K_ = null;
                    K_ = ArrayUtils.toArray(tKm);
                    tKm = null;
                    j2 = ArrayUtils.multiply(K,ArrayUtils.multiply(Rxy,K_,null,false,false,true),null,false,false,true);
                    HomographyMath.transformPoint(j2,point,buffer);
                    double vax = (buffer[0] - v[4][0])/ar + v[4][0];
                    double vax_y = (buffer[1] - v[5][0])/ar + v[5][0];
                    j2 = null;

                    K[0][2] = v[2][0] - epsi; 
                    tKm = new SimpleMatrix(K);
                    tKm = tKm.invert();
                    K_ = null;
                    K_ = ArrayUtils.toArray(tKm);
                    tKm = null;
                    j2 = ArrayUtils.multiply(K,ArrayUtils.multiply(Rxy,K_,null,false,false,true),null,false,false,true);
                    HomographyMath.transformPoint(j2,point,buffer);
                    double vax2 = (buffer[0] - v[4][0])/ar + v[4][0];
                    double vax2_y = (buffer[1] - v[5][0])/ar + v[5][0];
                    j2 = null;
                    K[0][2] = v[2][0];
                    
                    J[(i0+j)*2][2] = (vax - vax2)/(2*epsi);
                    J[(i0+j)*2+1][2] = (vax_y - vax2_y)/(2*epsi);
                    
                    // oy
                    epsi = v[3][0]*epsj;
                    if (epsi == 0)
                        epsi = epsj/initialDistanceConstraint;
                    K[1][2] = v[3][0] + epsi;
                    tKm = new SimpleMatrix(K);
                    tKm = tKm.invert();
                    K_ = null;
                    K_ = ArrayUtils.toArray(tKm);
                    tKm = null;
                    j2 = ArrayUtils.multiply(K,ArrayUtils.multiply(Rxy,K_,null,false,false,true),null,false,false,true);
                    HomographyMath.transformPoint(j2,point,buffer);
                    double vay = (buffer[0] - v[4][0])/ar + v[4][0];
                    double vay_y = (buffer[1] - v[5][0])/ar + v[5][0];
                    j2 = null;  

                    K[1][2] = v[3][0] - epsi; 
                    tKm = new SimpleMatrix(K);
                    tKm = tKm.invert();
                    K_ = null;
                    K_ = ArrayUtils.toArray(tKm);
                    tKm = null;
                    j2 = ArrayUtils.multiply(K,ArrayUtils.multiply(Rxy,K_,null,false,false,true),null,false,false,true);
                    HomographyMath.transformPoint(j2,point,buffer);
                    double vay2 = (buffer[0] - v[4][0])/ar + v[4][0];
                    double vay2_y = (buffer[1] - v[5][0])/ar + v[5][0];
                    j2 = null;
                    // After this restore K is back at the current v, which the distortion and
                    // angle blocks depend on.
                    K[1][2] = v[3][0];
                    
                    J[(i0+j)*2][3] = (vay - vay2)/(2*epsi);
                    J[(i0+j)*2+1][3] = (vay_y - vay2_y)/(2*epsi);
                    
                    // distortion centre x
                    epsi = v[4][0]*epsj;
                    if (epsi == 0)
                        epsi = epsj/initialDistanceConstraint;
                    // Inverse of the restored K; j2 and K_ from here are the unperturbed
                    // homography and inverse used by the remaining blocks.
                    tKm = new SimpleMatrix(K);
                    tKm = tKm.invert();
                    K_ = null;
                    K_ = ArrayUtils.toArray(tKm);
                    tKm = null;
                    // unperturbed transform, also used for the distortion coefficients below
                    j2 = ArrayUtils.multiply(K,ArrayUtils.multiply(Rxy,K_,null,false,false,true),null,false,false,true);
                    
                    // Offsets are taken from the centre shifted by +epsi in x, with y unchanged.
                    double pox1_drx = (vc[i][j][0] - (v[4][0] + epsi));
                    double pox1_dry = (vc[i][j][1] - (v[5][0] + 0));
                    double pox1_r = Math.sqrt(pox1_drx*pox1_drx + pox1_dry*pox1_dry)/maximumRadius;
                    double pox1_ad = distortionPhi + v[6][0]*pox1_r + v[7][0]*pox1_r*pox1_r + v[8][0]*pox1_r*pox1_r*pox1_r + v[9][0]*pox1_r*pox1_r*pox1_r*pox1_r  + v[10][0]*pox1_r*pox1_r*pox1_r*pox1_r*pox1_r + v[11][0]*pox1_r*pox1_r*pox1_r*pox1_r*pox1_r*pox1_r;
                    point[0] = pox1_ad*(pox1_drx) + (v[4][0] + epsi);
                    point[1] = pox1_ad*(pox1_dry) + (v[5][0] + 0);
                    
                    pox1_drx = (rc[i][j][0] - (v[4][0] + epsi));
                    pox1_dry = (rc[i][j][1] - (v[5][0] + 0));
                    pox1_r = Math.sqrt(pox1_drx*pox1_drx + pox1_dry*pox1_dry)/maximumRadius;
                    // pox1_ad is reused to hold the reference-side factor at the shifted centre;
                    // the next lines divide by this value.
                    pox1_ad = distortionPhi + v[6][0]*pox1_r + v[7][0]*pox1_r*pox1_r + v[8][0]*pox1_r*pox1_r*pox1_r + v[9][0]*pox1_r*pox1_r*pox1_r*pox1_r  + v[10][0]*pox1_r*pox1_r*pox1_r*pox1_r*pox1_r + v[11][0]*pox1_r*pox1_r*pox1_r*pox1_r*pox1_r*pox1_r;
                    HomographyMath.transformPoint(j2,point,buffer);
                    // Undistortion also uses the shifted centre, so the whole model is evaluated
                    // consistently at centre x + epsi.
                    double pox1 = (buffer[0] - (v[4][0] + epsi))/pox1_ad + (v[4][0] + epsi);
                    double poy1 = (buffer[1] - (v[5][0] + 0))/pox1_ad + (v[5][0] + 0);
                    
                    // Same chain at centre x - epsi.
                    double poxp2_drx = (vc[i][j][0] - (v[4][0] - epsi));
                    double poxp2_dry = (vc[i][j][1] - (v[5][0] + 0));
                    double poxp2_r = Math.sqrt(poxp2_drx*poxp2_drx + poxp2_dry*poxp2_dry)/maximumRadius;
                    double poxp2_ad = distortionPhi + v[6][0]*poxp2_r + v[7][0]*poxp2_r*poxp2_r + v[8][0]*poxp2_r*poxp2_r*poxp2_r + v[9][0]*poxp2_r*poxp2_r*poxp2_r*poxp2_r  + v[10][0]*poxp2_r*poxp2_r*poxp2_r*poxp2_r*poxp2_r + v[11][0]*poxp2_r*poxp2_r*poxp2_r*poxp2_r*poxp2_r*poxp2_r;
                    point[0] = poxp2_ad*(poxp2_drx) + (v[4][0] - epsi);
                    point[1] = poxp2_ad*(poxp2_dry) + (v[5][0] + 0);
                    
                    poxp2_drx = (rc[i][j][0] - (v[4][0] - epsi));
                    poxp2_dry = (rc[i][j][1] - (v[5][0] + 0));
                    poxp2_r = Math.sqrt(poxp2_drx*poxp2_drx + poxp2_dry*poxp2_dry)/maximumRadius;
                    poxp2_ad = distortionPhi + v[6][0]*poxp2_r + v[7][0]*poxp2_r*poxp2_r + v[8][0]*poxp2_r*poxp2_r*poxp2_r + v[9][0]*poxp2_r*poxp2_r*poxp2_r*poxp2_r + v[10][0]*poxp2_r*poxp2_r*poxp2_r*poxp2_r*poxp2_r + v[11][0]*poxp2_r*poxp2_r*poxp2_r*poxp2_r*poxp2_r*poxp2_r;
                    HomographyMath.transformPoint(j2,point,buffer);
                    double poxp2 = (buffer[0] - (v[4][0] - epsi))/poxp2_ad + (v[4][0] - epsi);
                    double poyp2 = (buffer[1] - (v[5][0] + 0))/poxp2_ad + (v[5][0] + 0);
                    
                    // Column 4 gets the central difference of the two shifted-centre outputs.
                    J[(i0+j)*2][4] = (pox1 - poxp2)/(2*epsi);
                    J[(i0+j)*2+1][4] = (poy1 - poyp2)/(2*epsi);
                    
                    // distortion centre y
                    epsi = v[5][0]*epsj;
                    if (epsi == 0)
                        epsi = epsj/initialDistanceConstraint;
                    
                    double poy1_drx = (vc[i][j][0] - (v[4][0] + 0));
                    double poy1_dry = (vc[i][j][1] - (v[5][0] + epsi));
                    double poy1_r = Math.sqrt(poy1_drx*poy1_drx + poy1_dry*poy1_dry)/maximumRadius;
                    double poy1_ad = distortionPhi + v[6][0]*poy1_r + v[7][0]*poy1_r*poy1_r + v[8][0]*poy1_r*poy1_r*poy1_r + v[9][0]*poy1_r*poy1_r*poy1_r*poy1_r  + v[10][0]*poy1_r*poy1_r*poy1_r*poy1_r*poy1_r + v[11][0]*poy1_r*poy1_r*poy1_r*poy1_r*poy1_r*poy1_r;
                    point[0] = poy1_ad*(poy1_drx) + (v[4][0] + 0);
                    point[1] = poy1_ad*(poy1_dry) + (v[5][0] + epsi);
                    
                    poy1_drx = (rc[i][j][0] - (v[4][0] + 0));
                    poy1_dry = (rc[i][j][1] - (v[5][0] + epsi));
                    poy1_r = Math.sqrt(poy1_drx*poy1_drx + poy1_dry*poy1_dry)/maximumRadius;
                    poy1_ad = distortionPhi + v[6][0]*poy1_r + v[7][0]*poy1_r*poy1_r + v[8][0]*poy1_r*poy1_r*poy1_r + v[9][0]*poy1_r*poy1_r*poy1_r*poy1_r  + v[10][0]*poy1_r*poy1_r*poy1_r*poy1_r*poy1_r + v[11][0]*poy1_r*poy1_r*poy1_r*poy1_r*poy1_r*poy1_r;
                    HomographyMath.transformPoint(j2,point,buffer);
                    double pyx1 = (buffer[0] - (v[4][0] + 0))/poy1_ad + (v[4][0] + 0);
                    double pyy1 = (buffer[1] - (v[5][0] + epsi))/poy1_ad + (v[5][0] + epsi);
                    
                    double poyp2_drx = (vc[i][j][0] - (v[4][0] + 0));
                    double poyp2_dry = (vc[i][j][1] - (v[5][0] - epsi));
                    double poyp2_r = Math.sqrt(poyp2_drx*poyp2_drx + poyp2_dry*poyp2_dry)/maximumRadius;
                    double poyp2_ad = distortionPhi + v[6][0]*poyp2_r + v[7][0]*poyp2_r*poyp2_r + v[8][0]*poyp2_r*poyp2_r*poyp2_r + v[9][0]*poyp2_r*poyp2_r*poyp2_r*poyp2_r  + v[10][0]*poyp2_r*poyp2_r*poyp2_r*poyp2_r*poyp2_r + v[11][0]*poyp2_r*poyp2_r*poyp2_r*poyp2_r*poyp2_r*poyp2_r;
                    point[0] = poyp2_ad*(poyp2_drx) + (v[4][0] + 0);
                    point[1] = poyp2_ad*(poyp2_dry) + (v[5][0] - epsi);
                    
                    poyp2_drx = (rc[i][j][0] - (v[4][0] + 0));
                    poyp2_dry = (rc[i][j][1] - (v[5][0] - epsi));
                    poyp2_r = Math.sqrt(poyp2_drx*poyp2_drx + poyp2_dry*poyp2_dry)/maximumRadius;
                    poyp2_ad = distortionPhi + v[6][0]*poyp2_r + v[7][0]*poyp2_r*poyp2_r + v[8][0]*poyp2_r*poyp2_r*poyp2_r + v[9][0]*poyp2_r*poyp2_r*poyp2_r*poyp2_r + v[10][0]*poyp2_r*poyp2_r*poyp2_r*poyp2_r*poyp2_r + v[11][0]*poyp2_r*poyp2_r*poyp2_r*poyp2_r*poyp2_r*poyp2_r;
                    HomographyMath.transformPoint(j2,point,buffer);
                    double pyxp2 = (buffer[0] - (v[4][0] + 0))/poyp2_ad + (v[4][0] + 0);
                    double pyyp2 = (buffer[1] - (v[5][0] - epsi))/poyp2_ad + (v[5][0] - epsi);
                    
                    J[(i0+j)*2][5] = (pyx1 - pyxp2)/(2*epsi);
                    J[(i0+j)*2+1][5] = (pyy1 - pyyp2)/(2*epsi);
                    
                    // r coefficient
                    epsi = v[6][0]*epsj;
                    if (epsi == 0)
                        epsi = epsj/initialDistanceConstraint;
                    // Recomputing the constant keeps the factor at exactly 1 for r = 1 in the
                    // perturbed model too, so the derivative stays within the constrained family.
                    double pbd = 1.0 - (v[6][0] + epsi) - v[7][0] - v[8][0] - v[9][0] - v[10][0] - v[11][0];
                    
                    double p0_drx = (vc[i][j][0] - v[4][0]);
                    double p0_dry = (vc[i][j][1] - v[5][0]);
                    double p0_r = Math.sqrt(p0_drx*p0_drx + p0_dry*p0_dry)/maximumRadius;
                    // The observed-point factor with k1 + epsi; the homography j2 is unchanged.
                    double p0_ad = pbd + (v[6][0] + epsi)*p0_r + v[7][0]*p0_r*p0_r + v[8][0]*p0_r*p0_r*p0_r + v[9][0]*p0_r*p0_r*p0_r*p0_r  + v[10][0]*p0_r*p0_r*p0_r*p0_r*p0_r + v[11][0]*p0_r*p0_r*p0_r*p0_r*p0_r*p0_r;
                    point[0] = p0_ad*(p0_drx) + v[4][0];
                    point[1] = p0_ad*(p0_dry) + v[5][0];
                    
                    p0_drx = (rc[i][j][0] - v[4][0]);
                    p0_dry = (rc[i][j][1] - v[5][0]);
                    p0_r = Math.sqrt(p0_drx*p0_drx + p0_dry*p0_dry)/maximumRadius;
                    // The reference factor uses the same perturbed coefficients, so both sides of
                    // the model move together.
                    p0_ad = pbd + (v[6][0] + epsi)*p0_r + v[7][0]*p0_r*p0_r + v[8][0]*p0_r*p0_r*p0_r + v[9][0]*p0_r*p0_r*p0_r*p0_r  + v[10][0]*p0_r*p0_r*p0_r*p0_r*p0_r + v[11][0]*p0_r*p0_r*p0_r*p0_r*p0_r*p0_r;
                    HomographyMath.transformPoint(j2,point,buffer);
                    double p0x = (buffer[0] - v[4][0])/p0_ad + v[4][0];
                    double p0y = (buffer[1] - v[5][0])/p0_ad + v[5][0];
                    
                    // Minus-side evaluation with k1 - epsi and its matching constant term.
                    pbd = 1.0 - (v[6][0] - epsi) - v[7][0] - v[8][0] - v[9][0] - v[10][0] - v[11][0];
                    p0_drx = (vc[i][j][0] - v[4][0]);
                    p0_dry = (vc[i][j][1] - v[5][0]);
                    p0_r = Math.sqrt(p0_drx*p0_drx + p0_dry*p0_dry)/maximumRadius;
                    p0_ad = pbd + (v[6][0] - epsi)*p0_r + v[7][0]*p0_r*p0_r + v[8][0]*p0_r*p0_r*p0_r + v[9][0]*p0_r*p0_r*p0_r*p0_r  + v[10][0]*p0_r*p0_r*p0_r*p0_r*p0_r + v[11][0]*p0_r*p0_r*p0_r*p0_r*p0_r*p0_r;
                    point[0] = p0_ad*(p0_drx) + v[4][0];
                    point[1] = p0_ad*(p0_dry) + v[5][0];
                    
                    p0_drx = (rc[i][j][0] - v[4][0]);
                    p0_dry = (rc[i][j][1] - v[5][0]);
                    p0_r = Math.sqrt(p0_drx*p0_drx + p0_dry*p0_dry)/maximumRadius;
                    p0_ad = pbd + (v[6][0] - epsi)*p0_r + v[7][0]*p0_r*p0_r + v[8][0]*p0_r*p0_r*p0_r + v[9][0]*p0_r*p0_r*p0_r*p0_r  + v[10][0]*p0_r*p0_r*p0_r*p0_r*p0_r + v[11][0]*p0_r*p0_r*p0_r*p0_r*p0_r*p0_r;
                    HomographyMath.transformPoint(j2,point,buffer);
                    double p0mx = (buffer[0] - v[4][0])/p0_ad + v[4][0];
                    double p0my = (buffer[1] - v[5][0])/p0_ad + v[5][0];
                    
                    // Column 6 receives d(model)/d(k1) at this point.
                    J[(i0+j)*2][6] = (p0x - p0mx)/(2*epsi);
                    J[(i0+j)*2+1][6] = (p0y - p0my)/(2*epsi);
                    
                    // r^2 coefficient
                    epsi = v[7][0]*epsj;
                    if (epsi == 0)
                        epsi = epsj/initialDistanceConstraint;
                    pbd = 1.0 - v[6][0] - (v[7][0] + epsi) - v[8][0] - v[9][0] - v[10][0] - v[11][0];
                    
                    double p1_drx = (vc[i][j][0] - v[4][0]);
                    double p1_dry = (vc[i][j][1] - v[5][0]);
                    double p1_r = Math.sqrt(p1_drx*p1_drx + p1_dry*p1_dry)/maximumRadius;
                    double p1_ad = pbd + v[6][0]*p1_r + (v[7][0]+epsi)*p1_r*p1_r + v[8][0]*p1_r*p1_r*p1_r + v[9][0]*p1_r*p1_r*p1_r*p1_r  + v[10][0]*p1_r*p1_r*p1_r*p1_r*p1_r + v[11][0]*p1_r*p1_r*p1_r*p1_r*p1_r*p1_r;
                    point[0] = p1_ad*(p1_drx) + v[4][0];
                    point[1] = p1_ad*(p1_dry) + v[5][0];
                    
                    p1_drx = (rc[i][j][0] - v[4][0]);
                    p1_dry = (rc[i][j][1] - v[5][0]);
                    p1_r = Math.sqrt(p1_drx*p1_drx + p1_dry*p1_dry)/maximumRadius;
                    p1_ad = pbd + v[6][0]*p1_r + (v[7][0]+epsi)*p1_r*p1_r + v[8][0]*p1_r*p1_r*p1_r + v[9][0]*p1_r*p1_r*p1_r*p1_r  + v[10][0]*p1_r*p1_r*p1_r*p1_r*p1_r + v[11][0]*p1_r*p1_r*p1_r*p1_r*p1_r*p1_r;
                    HomographyMath.transformPoint(j2,point,buffer);
                    double p1x = (buffer[0] - v[4][0])/p1_ad + v[4][0];
                    double p1y = (buffer[1] - v[5][0])/p1_ad + v[5][0];
                    
                    pbd = 1.0 - v[6][0] - (v[7][0] - epsi) - v[8][0] - v[9][0] - v[10][0] - v[11][0];
                    p1_drx = (vc[i][j][0] - v[4][0]);
                    p1_dry = (vc[i][j][1] - v[5][0]);
                    p1_r = Math.sqrt(p1_drx*p1_drx + p1_dry*p1_dry)/maximumRadius;
                    p1_ad = pbd + v[6][0]*p1_r + (v[7][0]-epsi)*p1_r*p1_r + v[8][0]*p1_r*p1_r*p1_r + v[9][0]*p1_r*p1_r*p1_r*p1_r  + v[10][0]*p1_r*p1_r*p1_r*p1_r*p1_r + v[11][0]*p1_r*p1_r*p1_r*p1_r*p1_r*p1_r;
                    point[0] = p1_ad*(p1_drx) + v[4][0];
                    point[1] = p1_ad*(p1_dry) + v[5][0];
                    
                    p1_drx = (rc[i][j][0] - v[4][0]);
                    p1_dry = (rc[i][j][1] - v[5][0]);
                    p1_r = Math.sqrt(p1_drx*p1_drx + p1_dry*p1_dry)/maximumRadius;
                    p1_ad = pbd + v[6][0]*p1_r + (v[7][0]-epsi)*p1_r*p1_r + v[8][0]*p1_r*p1_r*p1_r + v[9][0]*p1_r*p1_r*p1_r*p1_r  + v[10][0]*p1_r*p1_r*p1_r*p1_r*p1_r + v[11][0]*p1_r*p1_r*p1_r*p1_r*p1_r*p1_r;
                    HomographyMath.transformPoint(j2,point,buffer);
                    double p1mx = (buffer[0] - v[4][0])/p1_ad + v[4][0];
                    double p1my = (buffer[1] - v[5][0])/p1_ad + v[5][0];
                    
                    J[(i0+j)*2][7] = (p1x - p1mx)/(2*epsi);
                    J[(i0+j)*2+1][7] = (p1y - p1my)/(2*epsi);
                    
                    // r^3 coefficient
                    epsi = v[8][0]*epsj;
                    if (epsi == 0)
                        epsi = epsj/initialDistanceConstraint;
                    pbd = 1.0 - v[6][0] - v[7][0] - (v[8][0] + epsi) - v[9][0] - v[10][0] - v[11][0];
                    
                    double p2_drx = (vc[i][j][0] - v[4][0]);
                    double p2_dry = (vc[i][j][1] - v[5][0]);
                    double p2_r = Math.sqrt(p2_drx*p2_drx + p2_dry*p2_dry)/maximumRadius;
                    double p2_ad = pbd + v[6][0]*p2_r + v[7][0]*p2_r*p2_r + (v[8][0] + epsi)*p2_r*p2_r*p2_r + v[9][0]*p2_r*p2_r*p2_r*p2_r  + v[10][0]*p2_r*p2_r*p2_r*p2_r*p2_r + v[11][0]*p2_r*p2_r*p2_r*p2_r*p2_r*p2_r;
                    point[0] = p2_ad*(p2_drx) + v[4][0];
                    point[1] = p2_ad*(p2_dry) + v[5][0];
                    
                    p2_drx = (rc[i][j][0] - v[4][0]);
                    p2_dry = (rc[i][j][1] - v[5][0]);
                    p2_r = Math.sqrt(p2_drx*p2_drx + p2_dry*p2_dry)/maximumRadius;
                    p2_ad = pbd + v[6][0]*p2_r + v[7][0]*p2_r*p2_r + (v[8][0] + epsi)*p2_r*p2_r*p2_r + v[9][0]*p2_r*p2_r*p2_r*p2_r  + v[10][0]*p2_r*p2_r*p2_r*p2_r*p2_r + v[11][0]*p2_r*p2_r*p2_r*p2_r*p2_r*p2_r;
                    HomographyMath.transformPoint(j2,point,buffer);
                    double p2x = (buffer[0] - v[4][0])/p2_ad + v[4][0];
                    double p2y = (buffer[1] - v[5][0])/p2_ad + v[5][0];
                    
                    pbd = 1.0 - v[6][0] - v[7][0] - (v[8][0] - epsi) - v[9][0] - v[10][0] - v[11][0];
                    p2_drx = (vc[i][j][0] - v[4][0]);
                    p2_dry = (vc[i][j][1] - v[5][0]);
                    p2_r = Math.sqrt(p2_drx*p2_drx + p2_dry*p2_dry)/maximumRadius;
                    p2_ad = pbd + v[6][0]*p2_r + v[7][0]*p2_r*p2_r + (v[8][0] - epsi)*p2_r*p2_r*p2_r + v[9][0]*p2_r*p2_r*p2_r*p2_r  + v[10][0]*p2_r*p2_r*p2_r*p2_r*p2_r + v[11][0]*p2_r*p2_r*p2_r*p2_r*p2_r*p2_r;
                    point[0] = p2_ad*(p2_drx) + v[4][0];
                    point[1] = p2_ad*(p2_dry) + v[5][0];
                    
                    p2_drx = (rc[i][j][0] - v[4][0]);
                    p2_dry = (rc[i][j][1] - v[5][0]);
                    p2_r = Math.sqrt(p2_drx*p2_drx + p2_dry*p2_dry)/maximumRadius;
                    p2_ad = pbd + v[6][0]*p2_r + v[7][0]*p2_r*p2_r + (v[8][0] - epsi)*p2_r*p2_r*p2_r + v[9][0]*p2_r*p2_r*p2_r*p2_r  + v[10][0]*p2_r*p2_r*p2_r*p2_r*p2_r + v[11][0]*p2_r*p2_r*p2_r*p2_r*p2_r*p2_r;
                    HomographyMath.transformPoint(j2,point,buffer);
                    double p2mx = (buffer[0] - v[4][0])/p2_ad + v[4][0];
                    double p2my = (buffer[1] - v[5][0])/p2_ad + v[5][0];
                    
                    J[(i0+j)*2][8] = (p2x - p2mx)/(2*epsi);
                    J[(i0+j)*2+1][8] = (p2y - p2my)/(2*epsi);
                    
                    // r^4 coefficient
                    epsi = v[9][0]*epsj;
                    if (epsi == 0)
                        epsi = epsj/initialDistanceConstraint;
                    pbd = 1.0 - v[6][0] - v[7][0] - v[8][0] - (v[9][0] + epsi) - v[10][0] - v[11][0];
                    
                    double p3_drx = (vc[i][j][0] - v[4][0]);
                    double p3_dry = (vc[i][j][1] - v[5][0]);
                    double p3_r = Math.sqrt(p3_drx*p3_drx + p3_dry*p3_dry)/maximumRadius;
                    double p3_ad = pbd + v[6][0]*p3_r + v[7][0]*p3_r*p3_r + v[8][0]*p3_r*p3_r*p3_r + (v[9][0] + epsi)*p3_r*p3_r*p3_r*p3_r  + v[10][0]*p3_r*p3_r*p3_r*p3_r*p3_r + v[11][0]*p3_r*p3_r*p3_r*p3_r*p3_r*p3_r;
                    point[0] = p3_ad*(p3_drx) + v[4][0];
                    point[1] = p3_ad*(p3_dry) + v[5][0];
                    
                    p3_drx = (rc[i][j][0] - v[4][0]);
                    p3_dry = (rc[i][j][1] - v[5][0]);
                    p3_r = Math.sqrt(p3_drx*p3_drx + p3_dry*p3_dry)/maximumRadius;
                    p3_ad = pbd + v[6][0]*p3_r + v[7][0]*p3_r*p3_r + v[8][0]*p3_r*p3_r*p3_r + (v[9][0] + epsi)*p3_r*p3_r*p3_r*p3_r  + v[10][0]*p3_r*p3_r*p3_r*p3_r*p3_r + v[11][0]*p3_r*p3_r*p3_r*p3_r*p3_r*p3_r;
                    HomographyMath.transformPoint(j2,point,buffer);
                    double p3x = (buffer[0] - v[4][0])/p3_ad + v[4][0];
                    double p3y = (buffer[1] - v[5][0])/p3_ad + v[5][0];
                    
                    pbd = 1.0 - v[6][0] - v[7][0] - v[8][0] - (v[9][0] - epsi) - v[10][0] - v[11][0];
                    p3_drx = (vc[i][j][0] - v[4][0]);
                    p3_dry = (vc[i][j][1] - v[5][0]);
                    p3_r = Math.sqrt(p3_drx*p3_drx + p3_dry*p3_dry)/maximumRadius;
                    p3_ad = pbd + v[6][0]*p3_r + v[7][0]*p3_r*p3_r + v[8][0]*p3_r*p3_r*p3_r + (v[9][0] - epsi)*p3_r*p3_r*p3_r*p3_r  + v[10][0]*p3_r*p3_r*p3_r*p3_r*p3_r + v[11][0]*p3_r*p3_r*p3_r*p3_r*p3_r*p3_r;
                    point[0] = p3_ad*(p3_drx) + v[4][0];
                    point[1] = p3_ad*(p3_dry) + v[5][0];
                    
                    p3_drx = (rc[i][j][0] - v[4][0]);
                    p3_dry = (rc[i][j][1] - v[5][0]);
                    p3_r = Math.sqrt(p3_drx*p3_drx + p3_dry*p3_dry)/maximumRadius;
                    p3_ad = pbd + v[6][0]*p3_r + v[7][0]*p3_r*p3_r + v[8][0]*p3_r*p3_r*p3_r + (v[9][0] - epsi)*p3_r*p3_r*p3_r*p3_r  + v[10][0]*p3_r*p3_r*p3_r*p3_r*p3_r + v[11][0]*p3_r*p3_r*p3_r*p3_r*p3_r*p3_r;
                    HomographyMath.transformPoint(j2,point,buffer);
                    double p3mx = (buffer[0] - v[4][0])/p3_ad + v[4][0];
                    double p3my = (buffer[1] - v[5][0])/p3_ad + v[5][0];
                    
                    J[(i0+j)*2][9] = (p3x - p3mx)/(2*epsi);
                    J[(i0+j)*2+1][9] = (p3y - p3my)/(2*epsi);
                    
                    // r^5 coefficient
                    epsi = v[10][0]*epsj;
                    if (epsi == 0)
                        epsi = epsj/initialDistanceConstraint;
                    pbd = 1.0 - v[6][0] - v[7][0] - v[8][0] - v[9][0] - (v[10][0] + epsi) - v[11][0];
                    
                    double p4_drx = (vc[i][j][0] - v[4][0]);
                    double p4_dry = (vc[i][j][1] - v[5][0]);
                    double p4_r = Math.sqrt(p4_drx*p4_drx + p4_dry*p4_dry)/maximumRadius;
                    double p4_ad = pbd + v[6][0]*p4_r + v[7][0]*p4_r*p4_r + v[8][0]*p4_r*p4_r*p4_r + v[9][0]*p4_r*p4_r*p4_r*p4_r  + (v[10][0] + epsi)*p4_r*p4_r*p4_r*p4_r*p4_r + v[11][0]*p4_r*p4_r*p4_r*p4_r*p4_r*p4_r;
                    point[0] = p4_ad*(p4_drx) + v[4][0];
                    point[1] = p4_ad*(p4_dry) + v[5][0];
                    
                    p4_drx = (rc[i][j][0] - v[4][0]);
                    p4_dry = (rc[i][j][1] - v[5][0]);
                    p4_r = Math.sqrt(p4_drx*p4_drx + p4_dry*p4_dry)/maximumRadius;
                    p4_ad = pbd + v[6][0]*p4_r + v[7][0]*p4_r*p4_r + v[8][0]*p4_r*p4_r*p4_r + v[9][0]*p4_r*p4_r*p4_r*p4_r  + (v[10][0] + epsi)*p4_r*p4_r*p4_r*p4_r*p4_r + v[11][0]*p4_r*p4_r*p4_r*p4_r*p4_r*p4_r;
                    HomographyMath.transformPoint(j2,point,buffer);
                    double p4x = (buffer[0] - v[4][0])/p4_ad + v[4][0];
                    double p4y = (buffer[1] - v[5][0])/p4_ad + v[5][0];
                    
                    pbd = 1.0 - v[6][0] - v[7][0] - v[8][0] - v[9][0] - (v[10][0] - epsi) - v[11][0];
                    p4_drx = (vc[i][j][0] - v[4][0]);
                    p4_dry = (vc[i][j][1] - v[5][0]);
                    p4_r = Math.sqrt(p4_drx*p4_drx + p4_dry*p4_dry)/maximumRadius;
                    p4_ad = pbd + v[6][0]*p4_r + v[7][0]*p4_r*p4_r + v[8][0]*p4_r*p4_r*p4_r + v[9][0]*p4_r*p4_r*p4_r*p4_r  + (v[10][0] - epsi)*p4_r*p4_r*p4_r*p4_r*p4_r + v[11][0]*p4_r*p4_r*p4_r*p4_r*p4_r*p4_r;
                    point[0] = p4_ad*(p4_drx) + v[4][0];
                    point[1] = p4_ad*(p4_dry) + v[5][0];
                    
                    p4_drx = (rc[i][j][0] - v[4][0]);
                    p4_dry = (rc[i][j][1] - v[5][0]);
                    p4_r = Math.sqrt(p4_drx*p4_drx + p4_dry*p4_dry)/maximumRadius;
                    p4_ad = pbd + v[6][0]*p4_r + v[7][0]*p4_r*p4_r + v[8][0]*p4_r*p4_r*p4_r + v[9][0]*p4_r*p4_r*p4_r*p4_r  + (v[10][0] - epsi)*p4_r*p4_r*p4_r*p4_r*p4_r + v[11][0]*p4_r*p4_r*p4_r*p4_r*p4_r*p4_r;
                    HomographyMath.transformPoint(j2,point,buffer);
                    double p4mx = (buffer[0] - v[4][0])/p4_ad + v[4][0];
                    double p4my = (buffer[1] - v[5][0])/p4_ad + v[5][0];
                    
                    J[(i0+j)*2][10] = (p4x - p4mx)/(2*epsi);
                    J[(i0+j)*2+1][10] = (p4y - p4my)/(2*epsi);
                    
                    // r^6 coefficient
                    epsi = v[11][0]*epsj;
                    if (epsi == 0)
                        epsi = epsj/initialDistanceConstraint;
                    pbd = 1.0 - v[6][0] - v[7][0] - v[8][0] - v[9][0] - v[10][0] - (v[11][0]+epsi);
                    
                    double p5_drx = (vc[i][j][0] - v[4][0]);
                    double p5_dry = (vc[i][j][1] - v[5][0]);
                    double p5_r = Math.sqrt(p5_drx*p5_drx + p5_dry*p5_dry)/maximumRadius;
                    double p5_ad = pbd + v[6][0]*p5_r + v[7][0]*p5_r*p5_r + v[8][0]*p5_r*p5_r*p5_r + v[9][0]*p5_r*p5_r*p5_r*p5_r  + v[10][0]*p5_r*p5_r*p5_r*p5_r*p5_r + (v[11][0] + epsi)*p5_r*p5_r*p5_r*p5_r*p5_r*p5_r;
                    point[0] = p5_ad*(p5_drx) + v[4][0];
                    point[1] = p5_ad*(p5_dry) + v[5][0];
                    
                    p5_drx = (rc[i][j][0] - v[4][0]);
                    p5_dry = (rc[i][j][1] - v[5][0]);
                    p5_r = Math.sqrt(p5_drx*p5_drx + p5_dry*p5_dry)/maximumRadius;
                    p5_ad = pbd + v[6][0]*p5_r + v[7][0]*p5_r*p5_r + v[8][0]*p5_r*p5_r*p5_r + v[9][0]*p5_r*p5_r*p5_r*p5_r  + v[10][0]*p5_r*p5_r*p5_r*p5_r*p5_r + (v[11][0] + epsi)*p5_r*p5_r*p5_r*p5_r*p5_r*p5_r;
                    HomographyMath.transformPoint(j2,point,buffer);
                    double p5x = (buffer[0] - v[4][0])/p5_ad + v[4][0];
                    double p5y = (buffer[1] - v[5][0])/p5_ad + v[5][0];
                    
                    pbd = 1.0 - v[6][0] - v[7][0] - v[8][0] - v[9][0] - v[10][0] - (v[11][0] - epsi);
                    p5_drx = (vc[i][j][0] - v[4][0]);
                    p5_dry = (vc[i][j][1] - v[5][0]);
                    p5_r = Math.sqrt(p5_drx*p5_drx + p5_dry*p5_dry)/maximumRadius;
                    p5_ad = pbd + v[6][0]*p5_r + v[7][0]*p5_r*p5_r + v[8][0]*p5_r*p5_r*p5_r + v[9][0]*p5_r*p5_r*p5_r*p5_r  + v[10][0]*p5_r*p5_r*p5_r*p5_r*p5_r + (v[11][0] - epsi)*p5_r*p5_r*p5_r*p5_r*p5_r*p5_r;
                    point[0] = p5_ad*(p5_drx) + v[4][0];
                    point[1] = p5_ad*(p5_dry) + v[5][0];
                    
                    p5_drx = (rc[i][j][0] - v[4][0]);
                    p5_dry = (rc[i][j][1] - v[5][0]);
                    p5_r = Math.sqrt(p5_drx*p5_drx + p5_dry*p5_dry)/maximumRadius;
                    p5_ad = pbd + v[6][0]*p5_r + v[7][0]*p5_r*p5_r + v[8][0]*p5_r*p5_r*p5_r + v[9][0]*p5_r*p5_r*p5_r*p5_r  + v[10][0]*p5_r*p5_r*p5_r*p5_r*p5_r + (v[11][0] - epsi)*p5_r*p5_r*p5_r*p5_r*p5_r*p5_r;
                    HomographyMath.transformPoint(j2,point,buffer);
                    double p5mx = (buffer[0] - v[4][0])/p5_ad + v[4][0];
                    double p5my = (buffer[1] - v[5][0])/p5_ad + v[5][0];
                    
                    J[(i0+j)*2][11] = (p5x - p5mx)/(2*epsi);
                    J[(i0+j)*2+1][11] = (p5y - p5my)/(2*epsi);
                    
                    // x rotation angle
                    epsi = v[12+i*3][0]*epsj;
                    // Angles at exactly zero use the absolute step 1e-5, which is typical for a
                    // view that starts unrotated.
                    if (epsi == 0)
                        epsi = epsj/initialDistanceConstraint;
                    // For the angle derivatives only the rotation changes, so the constant term
                    // returns to its unperturbed value.
                    pbd = 1.0 - v[6][0] - v[7][0] - v[8][0] - v[9][0] - v[10][0] - v[11][0];
                    
                    // Rx is perturbed in place; Ry and Rz keep their current, unperturbed values.
                    Rx[1][1] = Math.cos(v[12+i*3][0]+epsi);
                    Rx[2][2] = Math.cos(v[12+i*3][0]+epsi);
                    Rx[1][2] = Math.sin(v[12+i*3][0]+epsi);
                    Rx[2][1] = -Math.sin(v[12+i*3][0]+epsi);
                    
                    j3 = ArrayUtils.multiply(Rz,ArrayUtils.multiply(Rx,Ry,null,false,false,true),null,false,false,true);
                    // j4 uses K_, the unperturbed inverse built in the centre-x block, so only the
                    // angle differs from the base homography.
                    j4 = ArrayUtils.multiply(K,ArrayUtils.multiply(j3,K_,null,false,false,true),null,false,false,true);
                    
                    // the distorted point and the reference distortion factor are shared by all angle derivatives
                    double zdx1_drx = (vc[i][j][0] - v[4][0]);
                    // The unperturbed distorted point, computed once and shared by all six rotated
                    // evaluations of this point.
                    double zdx1_dry = (vc[i][j][1] - v[5][0]);
                    double zdx1_r = Math.sqrt(zdx1_drx*zdx1_drx + zdx1_dry*zdx1_dry)/maximumRadius;
                    double zdx1_ad = pbd + v[6][0]*zdx1_r + v[7][0]*zdx1_r*zdx1_r + v[8][0]*zdx1_r*zdx1_r*zdx1_r + v[9][0]*zdx1_r*zdx1_r*zdx1_r*zdx1_r  + v[10][0]*zdx1_r*zdx1_r*zdx1_r*zdx1_r*zdx1_r + v[11][0]*zdx1_r*zdx1_r*zdx1_r*zdx1_r*zdx1_r*zdx1_r;
                    point[0] = zdx1_ad*(zdx1_drx) + v[4][0];
                    point[1] = zdx1_ad*(zdx1_dry) + v[5][0];
                    
                    zdx1_drx = (rc[i][j][0] - v[4][0]);
                    zdx1_dry = (rc[i][j][1] - v[5][0]);
                    zdx1_r = Math.sqrt(zdx1_drx*zdx1_drx + zdx1_dry*zdx1_dry)/maximumRadius;
                    // zdx1_ad ends as the reference-side factor, used as the divisor for every
                    // angle evaluation of this point.
                    zdx1_ad = pbd + v[6][0]*zdx1_r + v[7][0]*zdx1_r*zdx1_r + v[8][0]*zdx1_r*zdx1_r*zdx1_r + v[9][0]*zdx1_r*zdx1_r*zdx1_r*zdx1_r  + v[10][0]*zdx1_r*zdx1_r*zdx1_r*zdx1_r*zdx1_r + v[11][0]*zdx1_r*zdx1_r*zdx1_r*zdx1_r*zdx1_r*zdx1_r;
                    HomographyMath.transformPoint(j4,point,buffer);
                    double zdx1 = (buffer[0] - v[4][0])/zdx1_ad + v[4][0];
                    double zdy1 = (buffer[1] - v[5][0])/zdx1_ad + v[5][0];
                    j4 = null;
                    
                    // Minus-side x angle.
                    Rx[1][1] = Math.cos(v[12+i*3][0]-epsi);
                    Rx[2][2] = Math.cos(v[12+i*3][0]-epsi);
                    Rx[1][2] = Math.sin(v[12+i*3][0]-epsi);
                    Rx[2][1] = -Math.sin(v[12+i*3][0]-epsi);
                    
                    j3 = ArrayUtils.multiply(Rz,ArrayUtils.multiply(Rx,Ry,null,false,false,true),null,false,false,true);
                    j4 = ArrayUtils.multiply(K,ArrayUtils.multiply(j3,K_,null,false,false,true),null,false,false,true);
                    
                    HomographyMath.transformPoint(j4,point,buffer);
                    double zdxp2 = (buffer[0] - v[4][0])/zdx1_ad + v[4][0];
                    double zdyp2 = (buffer[1] - v[5][0])/zdx1_ad + v[5][0];
                    j4 = null;
                    
                    // Angle columns are view-specific: view i writes only columns 12+3i to 14+3i,
                    // so other views' angle columns stay 0 in these rows.
                    J[(i0+j)*2][12 + i*3] = (zdx1 - zdxp2)/(2*epsi);
                    J[(i0+j)*2+1][12 + i*3] = (zdy1 - zdyp2)/(2*epsi);
                    
                    // y rotation angle
                    epsi = v[13+i*3][0]*epsj;
                    if (epsi == 0)
                        epsi = epsj/initialDistanceConstraint;
                    
                    // Rx goes back to the true angle before Ry is perturbed; otherwise the y
                    // column would include a leftover x offset.
                    Rx[1][1] = Math.cos(v[12+i*3][0]);
                    Rx[2][2] = Math.cos(v[12+i*3][0]);
                    Rx[1][2] = Math.sin(v[12+i*3][0]);
                    Rx[2][1] = -Math.sin(v[12+i*3][0]);
                    
                    // y angle plus epsi.
                    Ry[0][0] = Math.cos(v[13+i*3][0]+epsi);
                    Ry[2][2] = Math.cos(v[13+i*3][0]+epsi);
                    Ry[0][2] = -Math.sin(v[13+i*3][0]+epsi);
                    Ry[2][0] = Math.sin(v[13+i*3][0]+epsi);
                    
                    j3 = ArrayUtils.multiply(Rz,ArrayUtils.multiply(Rx,Ry,null,false,false,true),null,false,false,true);
                    j4 = ArrayUtils.multiply(K,ArrayUtils.multiply(j3,K_,null,false,false,true),null,false,false,true);
                    
                    HomographyMath.transformPoint(j4,point,buffer);
                    double zdx2 = (buffer[0] - v[4][0])/zdx1_ad + v[4][0];
                    double zdy2 = (buffer[1] - v[5][0])/zdx1_ad + v[5][0];
                    j4 = null;
                    
                    // y angle minus epsi.
                    Ry[0][0] = Math.cos(v[13+i*3][0]-epsi);
                    Ry[2][2] = Math.cos(v[13+i*3][0]-epsi);
                    Ry[0][2] = -Math.sin(v[13+i*3][0]-epsi);
                    Ry[2][0] = Math.sin(v[13+i*3][0]-epsi);
                    
                    j3 = ArrayUtils.multiply(Rz,ArrayUtils.multiply(Rx,Ry,null,false,false,true),null,false,false,true);
                    j4 = ArrayUtils.multiply(K,ArrayUtils.multiply(j3,K_,null,false,false,true),null,false,false,true);
                    
                    HomographyMath.transformPoint(j4,point,buffer);
                    double zdxp3 = (buffer[0] - v[4][0])/zdx1_ad + v[4][0];
                    double zdyp3 = (buffer[1] - v[5][0])/zdx1_ad + v[5][0];
                    j4 = null;
                    
                    J[(i0+j)*2][13 + i*3] = (zdx2 - zdxp3)/(2*epsi);
                    J[(i0+j)*2+1][13 + i*3] = (zdy2 - zdyp3)/(2*epsi);
                    
                    // z rotation angle
                    epsi = v[14+i*3][0]*epsj;
                    if (epsi == 0)
                        epsi = epsj/initialDistanceConstraint;
                    
                    // Ry is restored before the z angle is perturbed.
                    Ry[0][0] = Math.cos(v[13+i*3][0]);
                    Ry[2][2] = Math.cos(v[13+i*3][0]);
                    Ry[0][2] = -Math.sin(v[13+i*3][0]);
                    Ry[2][0] = Math.sin(v[13+i*3][0]);
                    
                    // z angle plus epsi.
                    Rz[0][0] = Math.cos(v[14+i*3][0]+epsi);
                    Rz[1][1] = Math.cos(v[14+i*3][0]+epsi);
                    Rz[0][1] = Math.sin(v[14+i*3][0]+epsi);
                    Rz[1][0] = -Math.sin(v[14+i*3][0]+epsi);
                    
                    j3 = ArrayUtils.multiply(Rz,ArrayUtils.multiply(Rx,Ry,null,false,false,true),null,false,false,true);
                    j4 = ArrayUtils.multiply(K,ArrayUtils.multiply(j3,K_,null,false,false,true),null,false,false,true);
                    
                    HomographyMath.transformPoint(j4,point,buffer);
                    double zdx3 = (buffer[0] - v[4][0])/zdx1_ad + v[4][0];
                    double zdy3 = (buffer[1] - v[5][0])/zdx1_ad + v[5][0];
                    j4 = null;
                    
                    // z angle minus epsi; Rz is left in this state and reset when the next point
                    // rebuilds the rotations.
                    Rz[0][0] = Math.cos(v[14+i*3][0]-epsi);
                    Rz[1][1] = Math.cos(v[14+i*3][0]-epsi);
                    Rz[0][1] = Math.sin(v[14+i*3][0]-epsi);
                    Rz[1][0] = -Math.sin(v[14+i*3][0]-epsi);
                    
                    j3 = ArrayUtils.multiply(Rz,ArrayUtils.multiply(Rx,Ry,null,false,false,true),null,false,false,true);
                    j4 = ArrayUtils.multiply(K,ArrayUtils.multiply(j3,K_,null,false,false,true),null,false,false,true);
                    
                    HomographyMath.transformPoint(j4,point,buffer);
                    double zdxp4 = (buffer[0] - v[4][0])/zdx1_ad + v[4][0];
                    double zdyp4 = (buffer[1] - v[5][0])/zdx1_ad + v[5][0];
                    j4 = null;
                    
                    // Last column for this point; the next point starts again at the camera
                    // matrix.
                    J[(i0+j)*2][14 + i*3] = (zdx3 - zdxp4)/(2*epsi);
                    J[(i0+j)*2+1][14 + i*3] = (zdy3 - zdyp4)/(2*epsi);
                    
                } // for (int j = 0; j < vc[i].length; j++)
                
                // Moves the row offset past this view's pairs, as in the residual loop, so both
                // arrays keep the same row layout.
                i0 += vc[i].length;
                
                // Releases the per-view matrices before the next view allocates its own.
                K_ = null;
                Rx = null;
                Ry = null;
                Rz = null;
                Rxy = null;
                Kri = null;
                KKri = null;
            } // for (int i = 0; i < vc.length; i++)
            
            // Checked after the most expensive part of the iteration.
            if (this.isCancelled())
                return null;
            
            // Transposed Jacobian, used for the gradient product below.
            double[][] JT = ArrayUtils.transpose(J);
            
            // gradient
            double[][] H = ArrayUtils.multiply(JT,residuals,null,false,false,true);
            
            // H = Jᵀ·residuals; since residual = reference - model, H is the negative gradient of
            // the half-squared-error cost. HIC is its row form and ED = Hᵀ·H.
            double[][] HIC = ArrayUtils.transpose(H);
            double[][] ED = ArrayUtils.multiply(HIC,H,null,false,false,true);
            // approximate Hessian built from the Jacobian
            V = ArrayUtils.multiply(J,null,JT,true,false,true);
            
            // Y = Hᵀ·V·H is the model's curvature along H, the denominator of the Cauchy step
            // length.
            Y = ArrayUtils.multiply(HIC,ArrayUtils.multiply(V,H,null,false,false,true),null,false,false,true);
            
            // steepest descent step
            double[][] ds = new double[v.length][1];
            for (int i = 0; i < v.length; i++)
            {
                // Cauchy step ds = -(|H|²/HᵀVH)·H. The later update v - ds then moves by +α·H,
                // down the cost along the steepest direction; for example, |H|² = 4 and HᵀVH = 8
                // give α = 0.5.
                ds[i][0] = -(ED[0][0]/Y[0][0])*H[i][0];
            }
            Y = null;
            
            // ld is the Cauchy step length, compared with the trust radius delta below.
            double ld = CalibrationMath.norm(ds);
            double[][] L = ArrayUtils.invert(V);
            newtonStepAvailable = true;
            // A null result from ArrayUtils.invert is taken to mean V has no inverse.
            if (L == null)
                newtonStepAvailable = false;
            
            // dogleg step within the trust region
            double[][] dnc = new double[v.length][1];
            
            if (newtonStepAvailable)
            {
                // dnc2 = -V⁻¹·H, so v - dnc2 = v + V⁻¹·H, the Gauss-Newton step of the same
                // quadratic model.
                double[][] dnc2 = ArrayUtils.multiply(L,H,null,false,false,true);
                
                for (int i = 0; i < v.length; i++)
                    dnc2[i][0] = -dnc2[i][0]; // force to be in negative Newton direction
                
                if (this.isCancelled())
                    return null;
                
                // When the Cauchy step is already longer than the radius, it is shortened onto the
                // boundary; for example, ld = 0.004 and delta = 0.001 give theta = 0.25.
                if (ld >= delta)
                {
                    double theta = delta/ld;
                    for (int i = 0; i < v.length; i++)
                        dnc[i][0] = theta*ds[i][0]; // set back length
                }
                else
                {
                    // Otherwise the step moves from the Cauchy point toward the Newton point along
                    // ccd = dnc2 - ds.
                    double[][] ccd = new double[v.length][1];
                    for (int i = 0; i < v.length; i++)
                        ccd[i][0] = dnc2[i][0] - ds[i][0];
                    // tau2 - 1 is the leftover radius divided by |ccd|, so the step length is at
                    // most ld + (delta - ld) = delta. For example, ld = 0.0004 and |ccd| = 0.0012
                    // give tau2 = 1.5, which goes halfway to the Newton step.
                    double tau2 = (delta - ld)/CalibrationMath.norm(ccd) + 1;
                    // tau2 = 2 makes dnc = ds + ccd = dnc2, the full Newton step, so the step
                    // never goes past the Newton point.
                    if (tau2 > 2)
                        tau2 = 2;
                    for (int i = 0; i < v.length; i++)
                    {
                        dnc[i][0] = ds[i][0] + (tau2-1)*ccd[i][0];
                    }
                    ccd = null;
                }
                
                dnc2 = null;
            }
            else
            {
                if (this.isCancelled())
                    return null;
                
                // Without a Newton step, only the steepest-descent direction is available.
                if (ld >= delta)
                {
                    double theta = delta/ld;
                    for (int i = 0; i < v.length; i++)
                        dnc[i][0] = theta*ds[i][0]; // set back length
                }
                else
                {
                    // A Cauchy step inside the radius is used in full.
                    double rho = 1.0;
                    for (int i = 0; i < v.length; i++)
                        dnc[i][0] = rho*ds[i][0];
                }
            }
            
            ds = null;

            JT = null;
            
            // predicted cost reduction of the step
            double[][] dncT = ArrayUtils.transpose(dnc);
            double[][] HTd = ArrayUtils.multiply(dncT,H,null,false,false,true);
            // Predicted drop of the half-squared cost for the update v - dnc under the quadratic
            // model: -dncᵀH - ½·dncᵀ·V·dnc.
            dm = -HTd[0][0] - 0.5*ArrayUtils.multiply(dncT,ArrayUtils.multiply(V,dnc,null,false,false,true),null,false,false,true)[0][0];
            V = null;
            HTd = null;
            
            // test costs
            double[][] vt = new double[v.length][v[0].length];
            for (int i = 0; i < dnc.length; i++)
            {
                // Trial parameters; subtraction matches the sign convention of ds and dnc2 above.
                vt[i][0] = v[i][0] - dnc[i][0];
            }
            
            if (this.isCancelled())
                return null;
            
            // ratio of actual to predicted cost reduction
            double reductionRatio = (this.computeResidualCost(vc,rc,v,maximumRadius) - this.computeResidualCost(vc,rc,vt,maximumRadius))/dm;
            // ρ = actual drop / predicted drop. ρ > 0.25 accepts the step, ρ > 0.75 also doubles
            // the radius, and anything else rejects it and halves the radius; for example, 0.8 of
            // the predicted drop accepts and doubles.
            if (reductionRatio > 0.25)
            {
                // RMS is recomputed only for an accepted step, so previousRms and rms compare
                // successive accepted states.
                rms = this.computeRmsError(vc,rc,vt,maximumRadius);
                if (reductionRatio > 0.75)
                    delta *= 2;
                // v now refers to the accepted array; later iterations derive everything from it.
                v = vt;
                vt = null;
                
                
                xc = v[4][0];
                double yc = v[5][0];
                // An accepted centre outside the box ends calibrate at once, without scaling back
                // or further iterations.
                if (xc < xmin | xc > xmax | yc < ymin | yc > ymax)
                {
                    ConsolePanel.writeLine("Multiple View Full Camera Calibration complex DDC: iteration " + iteration + " solution became unstable...");
                    // The failure result is a one-element array holding 99999 instead of a
                    // parameter vector, so a caller can tell it apart by its length.
                    double[] errv = new double[1];
                    errv[0] = 99999;
                    return errv;
                }
                // rms/pixelScale converts the scaled RMS back to pixels. For example, 0.0005 with pixelScale
                // 0.001 is 0.5 px.
                ConsolePanel.writeLine("Multiple View Full Camera Calibration complex DDC: iteration " + iteration + " RMS " + AstroPixelProcessor.decimalFormat.format(rms/pixelScale));
                
                // Stops when the RMS changed by less than 1e-7 relative to its new value. previousRms holds
                // the RMS from before this iteration.
                if (Math.abs((rms - previousRms)/rms) < epsrms)
                {
                    // Leaves the iteration loop and goes to the scale-back with the current v.
                    ConsolePanel.writeLine("Multiple View Full Camera Calibration complex DDC: iteration " + iteration + " convergence criterium reached");                    
                    break;
                    
                }
            }
            else
            {
                // A rejected step leaves v as it was; the next iteration rebuilds the same
                // residuals and Jacobian with a smaller radius.
                vt = null;
                ConsolePanel.writeLine("Multiple View Full Camera Calibration complex DDC: iteration " + iteration + " decreasing trust region size");
                delta /= 2;
                
                // From the start value 0.001 it takes 24 halvings in a row with no accepted step
                // in between (0.001/2²⁴ ≈ 6e-11) to fall below 1e-10.
                if (delta < 1E-10)
                {
                    ConsolePanel.writeLine("Multiple View Full Camera Calibration complex DDC: iteration " + iteration + " convergence criterium reached");                    
                    break;
                    
                }
                
            }
            
            // If no test breaks the loop, it runs 10000 iterations and v is scaled back as it
            // stands.
            dnc = null;
            
        } // for (int iteration = 0; iteration < maxIterations; iteration++)
        
        // scale back to pixel coordinates
        double[][] ccv = new double[v.length][1];
        // Lengths go back to pixels: fx, fy, the principal point and the distortion centre are
        // divided by pixelScale.
        ccv[0][0] = v[0][0]/pixelScale;
        ccv[1][0] = v[1][0]/pixelScale;
        ccv[2][0] = v[2][0]/pixelScale;
        ccv[3][0] = v[3][0]/pixelScale;
        ccv[4][0] = v[4][0]/pixelScale;
        ccv[5][0] = v[5][0]/pixelScale;
        // Coefficients multiply the unitless r, so they need no rescaling.
        ccv[6][0] = v[6][0];
        ccv[7][0] = v[7][0];
        ccv[8][0] = v[8][0];
        ccv[9][0] = v[9][0];
        ccv[10][0] = v[10][0];
        ccv[11][0] = v[11][0];
        // Dividing by pixelScale gives back distortionGuess[9], the pixel radius used to normalise
        // r.
        final double maximumRadius_final = maximumRadius/pixelScale;
        
        for (int i = 0; i < vc.length; i++)
        {
            // Angles are unitless and copy across unchanged.
            ccv[12+i*3][0] = v[12+i*3][0];
            ccv[13+i*3][0] = v[13+i*3][0];
            ccv[14+i*3][0] = v[14+i*3][0];
        }
        v = null;
        v = ccv;
        ccv = null;
        String xx = "";
        for (int ic = 0; ic < v.length; ic++)
        {
            xx += " " + v[ic][0];
        }
        
        // Evaluated on the original pixel points with pixel-unit parameters, so this RMS is in
        // pixels and matches the scaled RMS divided by pixelScale up to rounding.
        double finalRms = this.computeRmsError(this.observedPoints, this.referencePoints, v, maximumRadius_final);
        
        // Three extra slots after the parameters: constant term, radius and RMS.
        double[] errv = new double[v.length + 3];
        
        for (int i = 0; i < v.length; i++)
            errv[i] = v[i][0];
        // The constant term is recomputed from the final coefficients, so the factor at r = 1 is 1
        // for the returned model.
        errv[errv.length - 3] = 1.0 - v[6][0] - v[7][0] - v[8][0] - v[9][0] - v[10][0] - v[11][0];
        errv[errv.length - 2] = maximumRadius_final;
        errv[errv.length - 1] = finalRms;
        
        // Returned to doInBackground, which hands it to the SwingWorker as the task result.
        return errv;
    }

    /**
     * Root mean square point distance between the references and the modelled points, in the units
     * of the points and parameters passed in. maximumRadius must be in the same units.
     */
    private double computeRmsError(double[][][] vc, double[][][] rc, double[][] v, double maximumRadius)
    {
        // Sum of squared x and y errors over all pairs.
        double er = 0;
        double[][] K = new double[3][3];
        K[0][0] = v[0][0];
        K[1][1] = v[1][0];
        K[2][2] = 1;
        K[0][2] = v[2][0];
        K[1][2] = v[3][0];
        // K and its inverse are built once per call because the intrinsics are shared by all
        // views.
        SimpleMatrix tKm = new SimpleMatrix(K);
        tKm = tKm.invert();
        double[][] rvKi = ArrayUtils.toArray(tKm);
        tKm = null;
        double[] buffer = new double[2];
        
        double[] point = new double[2];
        
        // distorted + phi
        double distortionPhi = 1.0 - v[6][0] - v[7][0] - v[8][0] - v[9][0] - v[10][0] - v[11][0];
        
        // Counts pairs so that the mean is taken per pair rather than per coordinate.
        int pairCount = 0;
        
        // Each view gets its own rotation and homography from its angle triple at 12+3i.
        for (int i = 0; i < vc.length; i++)
        {
            double[][] Rx = new double[3][3];
            Rx[0][0] = 1;
            Rx[1][1] = Math.cos(v[12+i*3][0]);
            Rx[2][2] = Math.cos(v[12+i*3][0]);
            Rx[1][2] = Math.sin(v[12+i*3][0]);
            Rx[2][1] = -Math.sin(v[12+i*3][0]);
            
            double[][] Ry = new double[3][3];
            Ry[1][1] = 1;
            Ry[0][0] = Math.cos(v[13+i*3][0]);
            Ry[2][2] = Math.cos(v[13+i*3][0]);
            Ry[0][2] = -Math.sin(v[13+i*3][0]);
            Ry[2][0] = Math.sin(v[13+i*3][0]);
            
            double[][] Rz = new double[3][3];
            Rz[2][2] = 1;
            Rz[0][0] = Math.cos(v[14+i*3][0]);
            Rz[1][1] = Math.cos(v[14+i*3][0]);
            Rz[0][1] = Math.sin(v[14+i*3][0]);
            Rz[1][0] = -Math.sin(v[14+i*3][0]);
            
            double[][] Rxy = ArrayUtils.multiply(Rz,ArrayUtils.multiply(Rx,Ry,null,false,false,true),null,false,false,true);
            Rx = null;
            Ry = null;
            Rz = null;
            double[][] Kri = ArrayUtils.multiply(Rxy,rvKi,null,false,false,true);
            Rxy = null;
            double[][] KKri = ArrayUtils.multiply(K,Kri,null,false,false,true);
            Kri = null;
            
            for (int j = 0; j < vc[i].length; j++)
            {
                // distortion
                double drx = ((vc[i][j][0] - v[4][0]));
                double dry = ((vc[i][j][1] - v[5][0]));
                double r = Math.sqrt(drx*drx + dry*dry)/maximumRadius;
                // Same distort, map and undistort chain as the residual loop in calibrate; if
                // either changes, the other must match, or the reported RMS will not be the
                // quantity being minimised.
                double ad = distortionPhi + v[6][0]*r + v[7][0]*r*r + v[8][0]*r*r*r + v[9][0]*r*r*r*r + v[10][0]*r*r*r*r*r + v[11][0]*r*r*r*r*r*r;
                point[0] = ad*(drx) + v[4][0];
                point[1] = ad*(dry) + v[5][0];
                
                drx = ((rc[i][j][0] - v[4][0]));
                dry = ((rc[i][j][1] - v[5][0]));
                r = Math.sqrt(drx*drx + dry*dry)/maximumRadius;
                double ar = distortionPhi + v[6][0]*r + v[7][0]*r*r + v[8][0]*r*r*r + v[9][0]*r*r*r*r + v[10][0]*r*r*r*r*r + v[11][0]*r*r*r*r*r*r;
                HomographyMath.transformPoint(KKri,point,buffer);
                double vx = (buffer[0] - v[4][0])/ar + v[4][0];
                double vy = (buffer[1] - v[5][0])/ar + v[5][0];
                
                double ex = rc[i][j][0] - vx;
                double ey = rc[i][j][1] - vy;
                // Per-pair squared distance; for example, errors (0.3, 0) and (0, 0.4) add 0.09
                // and 0.16.
                er += ex*ex + ey*ey;
            }
            
            pairCount += vc[i].length;
            
            KKri = null;
        }
        
        K = null;
        rvKi = null;
        buffer = null;
        
        point = null;
        
        // Continuing the example: sqrt(0.25/2) ≈ 0.354. With zero pairs this is 0.0/0, which is
        // NaN, but calibrate returns early before that can happen.
        return Math.sqrt(er/pairCount);
    }
    
    /**
     * Half the sum of squared residuals over all pairs, using the same model as the residual loop;
     * calibrate compares it at v and at the trial vt to measure the actual cost drop.
     */
    private double computeResidualCost(double[][][] vc, double[][][] rc, double[][] v, double maximumRadius)
    {
        double[][] K = new double[3][3];
        K[0][0] = v[0][0];
        K[1][1] = v[1][0];
        K[2][2] = 1;
        K[0][2] = v[2][0];
        K[1][2] = v[3][0];
        SimpleMatrix tKm = new SimpleMatrix(K);
        tKm = tKm.invert();
        double[][] rvKi = ArrayUtils.toArray(tKm);
        tKm = null;
        double[] buffer = new double[2];
        
        double[] point = new double[2];
        
        // Constant term from the six coefficients, as elsewhere, so the factor is 1 at r = 1.
        double distortion = 1.0 - v[6][0] - v[7][0] - v[8][0] - v[9][0] - v[10][0] - v[11][0];
        double er = 0;
        
        for (int i = 0; i < vc.length; i++)
        {
            double[][] Rx = new double[3][3];
            Rx[0][0] = 1;
            Rx[1][1] = Math.cos(v[12+i*3][0]);
            Rx[2][2] = Math.cos(v[12+i*3][0]);
            Rx[1][2] = Math.sin(v[12+i*3][0]);
            Rx[2][1] = -Math.sin(v[12+i*3][0]);
            
            double[][] Ry = new double[3][3];
            Ry[1][1] = 1;
            Ry[0][0] = Math.cos(v[13+i*3][0]);
            Ry[2][2] = Math.cos(v[13+i*3][0]);
            Ry[0][2] = -Math.sin(v[13+i*3][0]);
            Ry[2][0] = Math.sin(v[13+i*3][0]);
            
            double[][] Rz = new double[3][3];
            Rz[2][2] = 1;
            Rz[0][0] = Math.cos(v[14+i*3][0]);
            Rz[1][1] = Math.cos(v[14+i*3][0]);
            Rz[0][1] = Math.sin(v[14+i*3][0]);
            Rz[1][0] = -Math.sin(v[14+i*3][0]);
            
            double[][] Rxy = ArrayUtils.multiply(Rz,ArrayUtils.multiply(Rx,Ry,null,false,false,true),null,false,false,true);
            Rx = null;
            Ry = null;
            Rz = null;
            double[][] Kri = ArrayUtils.multiply(Rxy,rvKi,null,false,false,true);
            Rxy = null;
            double[][] KKri = ArrayUtils.multiply(K,Kri,null,false,false,true);
            Kri = null;
            
            for (int j = 0; j < vc[i].length; j++)
            {
                // distortion
                double drx = ((vc[i][j][0] - v[4][0]));
                double dry = ((vc[i][j][1] - v[5][0]));
                double r = Math.sqrt(drx*drx + dry*dry)/maximumRadius;
                double ad = distortion + v[6][0]*r + v[7][0]*r*r + v[8][0]*r*r*r + v[9][0]*r*r*r*r + v[10][0]*r*r*r*r*r + v[11][0]*r*r*r*r*r*r;
                point[0] = ad*(drx) + v[4][0];
                point[1] = ad*(dry) + v[5][0];
                
                drx = ((rc[i][j][0] - v[4][0]));
                dry = ((rc[i][j][1] - v[5][0]));
                r = Math.sqrt(drx*drx + dry*dry)/maximumRadius;
                double ar = distortion + v[6][0]*r + v[7][0]*r*r + v[8][0]*r*r*r + v[9][0]*r*r*r*r + v[10][0]*r*r*r*r*r + v[11][0]*r*r*r*r*r*r;
                HomographyMath.transformPoint(KKri,point,buffer);
                double vx = (buffer[0] - v[4][0])/ar + v[4][0];
                double vy = (buffer[1] - v[5][0])/ar + v[5][0];
                
                double ex = rc[i][j][0] - vx;
                double ey = rc[i][j][1] - vy;
                // Accumulates without dividing by the pair count; for the two-pair example above
                // er reaches 0.25.
                er = er + ex*ex + ey*ey;
            }
            
            KKri = null;
        }
        
        K = null;
        rvKi = null;
        buffer = null;
        
        point = null;
        
        // Halving matches the ½ in the predicted drop dm, so the reduction ratio compares like
        // with like; the example gives 0.125.
        return er/2;
    }
    
    /**
     * SwingWorker runs done on the event dispatch thread after doInBackground returns or the task
     * is cancelled; the result stays available from the worker itself.
     */
    @Override
    public void done()
    {
        // Releases the point arrays and guesses; calibrate must not run again after this, since it
        // reads these fields.
        observedPoints = null;
        referencePoints = null;
        initialParams = null;
        distortionGuess = null;
    }
    
    /**
     * Runs on the SwingWorker's background thread; a null result means cancellation was seen.
     */
    @Override
    protected Object doInBackground() 
    {
        return this.calibrate();
    }

}
