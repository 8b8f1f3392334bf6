/*
 * Finds hot columns in the image at inputs[1] and rewrites its samples as a SwingWorker. After a
 * location and scale estimate on 32-pixel patches, up to five passes have eight strip scan tasks
 * fill the score table, mark in columnMap the candidates above location plus thresholdFactor times
 * scale, then run apply tasks over sections and write sampleMap back. Single-band images use band
 * 0; multi-band images, unless inputs[22] is "no", are scanned as a CFA mosaic and the map is
 * applied to each band. Every task receives this instance, and each batch is awaited by polling
 * before the next step.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class CosmeticHotColumnCorrector extends SwingWorker
{
    /**
     * Kernel samples per pixel unit: with 1000, kernelMap index k stands for position
     * -kernelRadiusValue + k / 1000.
     */
    double kernelScale;
    /**
     * Candidate table of 3 rows by width * 8 entries; calibrate reads row 0 as the score, row 1 as
     * the column and row 2 as the strip index. It is reallocated every pass.
     */
    float[][] scores;
    /**
     * Number of score scales above the score location a candidate must reach; a larger factor
     * marks fewer column parts.
     */
    private float thresholdFactor;
    /**
     * width and height come from the raster of inputs[1]; kernelSize is odd and kernelRadius is
     * half of kernelSize - 1, so 25 and 12 for the fixed sigma of 12.
     */
    int width, height, kernelRadius, kernelSize;
    /**
     * bandCount chooses the single-band or CFA path; pixelCount, width * height, is the length of
     * sampleMap and columnMap.
     */
    private int bandCount, pixelCount;
    /**
     * kernelRadiusValue holds the same radius as kernelRadius but as a double, for the fractional
     * kernel positions.
     */
    private double kernelSigma, kernelRadiusValue;
    /**
     * sampleMap holds one band in row-major order, pixel (x, y) at x + y * width; it is set to
     * null between uses, and the CFA path relies on that null to rebuild the mosaic.
     */
    double[] kernelMap, sampleMap;
    /**
     * One byte per pixel: 127 means unmarked and -1 means the pixel lies on a marked hot column
     * part. Reset to 127 before every pass marks.
     */
    byte[] columnMap;

    /**
     * Index 1 holds the BufferedImage that is read and rewritten and index 22 the optional yes/no
     * color channel flag; the array itself is the worker's result.
     */
    private Object[] inputs;

    /**
     * Only stores the arguments; no pixel work runs until the worker executes and doInBackground
     * calls calibrate.
     */
    public CosmeticHotColumnCorrector(Object[] inputs, float thresholdFactor)
    {
        this.inputs = inputs;
        this.thresholdFactor = thresholdFactor;
    }

    /**
     * Fills kernelMap with a triangle of height sigma centred on 0, sampled every 1/kernelScale
     * across [-kernelRadiusValue, kernelRadiusValue]. kernelRadiusValue must be set before the
     * call, since it fixes both the length and the positions.
     */
    private void createSymmetricTriangularKernel(double sigma)
    {
        double kernelPosition;
        kernelScale = 1000;
        // With radius 12 and scale 1000: ceil(12 * 2 * 1000 + 1) = 24001 samples, one per
        // thousandth of a pixel plus the closing end point.
        kernelMap = new double[(int) Math.ceil((kernelRadiusValue * 2.0 * kernelScale) + 1)];

        for(int k = 0; k < kernelMap.length; k++)
        {
            kernelPosition = (-kernelRadiusValue) + ((double) k / kernelScale);

            // The strict comparison makes both ends, where the position's magnitude equals sigma,
            // exactly 0; at the centre the weight is sigma, 12.
            if(Math.abs(kernelPosition) < sigma)
            {
                kernelMap[k] = sigma - Math.abs(kernelPosition);
            } else {
                kernelMap[k] = 0;
            }
        }
    }

    // Cosmetic Hot Column Correction:
    protected Object[] calibrate()
    {
        // All image geometry is taken from inputs[1]; the CFA path later reads the same raster
        // band by band.
        width = ((BufferedImage) inputs[1]).getRaster().getWidth();
        height = ((BufferedImage) inputs[1]).getRaster().getHeight();
        bandCount = ((BufferedImage) inputs[1]).getRaster().getNumBands();

        pixelCount = (width * height);


        kernelSigma = 12.0;


        // ceil(2 * 12) = 24, which is even, so it becomes 25; the radius is then (25 - 1) / 2 =
        // 12. An odd size keeps a centre sample.
        kernelSize = (int) Math.ceil(2.0 * kernelSigma);
        if((kernelSize & 1) == 0) kernelSize++;
        kernelRadiusValue = (kernelSize - 1 ) / 2;
        kernelRadius = (kernelSize - 1 ) / 2;
        // Called only after kernelRadiusValue is set, since the kernel length depends on it.
        createSymmetricTriangularKernel(kernelSigma);

        // processors sets how many row sections, and so how many apply tasks, each apply step
        // uses.
        int processors = AstroPixelProcessor.threadCount;

        // The + 1 makes processors * stripHeight at least height; e.g. height 1000 and 8 threads
        // give 126, with the last section 882..1008 clamped to 1000 below.
        int stripHeight = (height / processors) + 1;

        int startY, endY;
        int[][] sections = new int[processors][2];


        for(int k = 0; k < processors; k++) // Create Source Image Section Heights Array:
        {
            sections[k][0] = k * stripHeight;

            sections[k][1] = ((k * stripHeight) + stripHeight);
            if(sections[k][1] > height) sections[k][1] = height;

        }


        // A single band is scanned and corrected directly; any other band count takes the CFA
        // path, which may return early when its flag is "no".
        if(bandCount == 1)
        {
            //***** Mono (1-Channel) Find Hot Columns: *****//

            ConsolePanel.writeLine("2) CALIBRATE: Cosmetic Hot Column Correction: monochrome data");

            columnMap = new byte[pixelCount]; // Init all to 127;
            for(int k = 0; k < pixelCount; k++)
            {
                columnMap[k] = 127;
            }

            // Band 0 as doubles, the input of the patch statistics estimate.
            sampleMap = new double[pixelCount];
            ((BufferedImage) inputs[1]).getRaster().getSamples(0, 0, width, height, 0, sampleMap); // b0

            ConsolePanel.writeLine("2) CALIBRATE: Cosmetic Correction: creating cosmetic Hot Pixel Map...");

            int pixelPatchDim, patchWidth, patchHeight, overlap;

            // Square 32 x 32 patches with no overlap and no single global patch; the same size
            // goes to the layout builder and the estimator.
            overlap = 0;
            pixelPatchDim = 32;
            patchWidth = pixelPatchDim;
            patchHeight = pixelPatchDim;

            int[][] locationsFromMap = null;
            double[][] locAndScale = null, statsArray = null;

            boolean useGlobal = false;

            String normalization = AstroPixelProcessor.normalizationOptions[1];

            String fastExact = AstroPixelProcessor.estimateModes[0];

            // Create the patch layout for the location and scale estimate:
            Object[] result;

            // result[0] holds one location per patch; the whole result is also handed to the
            // estimator through setPatchLayout.
            result = PatchLayoutBuilder.createPatchLayout(width, height, patchWidth, overlap, useGlobal);
            locationsFromMap = (int[][]) result[0];

            // The estimator is handed the sampleMap just filled; nothing here changes that array
            // until the estimator has finished.
            LocationAndScaleEstimateWorker estimator = new LocationAndScaleEstimateWorker(null, sampleMap, normalization, fastExact, true, patchHeight, width, height, false, 0, locationsFromMap, useGlobal);

            estimator.setPatchLayout(result);
            result = null;

            AppPreferences.locationScaleExecutor.submit(estimator);

            // An interrupt during the sleep is ignored here; the wait only ends when the estimator
            // is done or this worker is cancelled, which also cancels the estimator and returns
            // null.
            while(!estimator.isDone())
            {
                try{
                    Thread.sleep(1);
                } catch(InterruptedException e){}

                if(this.isCancelled())
                {
                    estimator.cancel(true);
                    estimator = null;
                    return null;
                }
            }

            try{
                // get() is called only to surface the estimator's failure: an execution error is
                // shown in a dialog, and every failure cancels this worker so the next check
                // returns null.
                estimator.get();
            } catch(InterruptedException e){
                this.cancel(true);
            } catch(ExecutionException e){
                ModuleErrorDialog.showModuleError(e, new String("LokationAndScaleEstimateWorker"));
                this.cancel(true);
            } catch(CancellationException e){
                this.cancel(true);
            }

            if(this.isCancelled()) return null;

            result = null;

            // Results by index: 0 patch locations, 1 location and scale rows, 2 statistics rows, 3
            // to 8 the patch grid counts, steps and offsets passed on to every task.
            result = estimator.getResults();

            locationsFromMap = (int[][]) result[0];


            locAndScale = (double[][]) result[1];
            statsArray = (double[][]) result[2];

            int patchesPerLine = (Integer) result[3];
            int patchLineCount = (Integer) result[4];
            int columnStep = (Integer) result[5];
            int rowStep = (Integer) result[6];
            int columnOffset = (Integer) result[7];
            int rowOffset = (Integer) result[8];


            int taskIndex;

            // One column per patch: row 0 x, row 1 y, row 2 locAndScale[0] and row 3
            // statsArray[0]; the tasks receive this copy, so the estimator results can be
            // released.
            double[][] patchStats = new double[4][locationsFromMap.length];

            for(int k = 0; k < patchStats[0].length; k++)
            {
                patchStats[0][k] = locationsFromMap[k][0];
                patchStats[1][k] = locationsFromMap[k][1];
                patchStats[2][k] = locAndScale[0][k];
                patchStats[3][k] = statsArray[0][k];
            }


            statsArray = null;
            locAndScale = null;
            locationsFromMap = null;
            estimator.releaseResults();


            float[][] coordinates;
            // Eight horizontal strips of height / 8 rows each; e.g. height 1000 gives 125-row
            // strips, and the marking window below is three strips tall.
            int stripCount = 8, stripHeightTwo = height / stripCount;

            // Up to 5 detection passes, stopping early when few hot column parts are found:
            for(int pass = 0; pass < 5; pass++)
            {
                scores = null;
                scores = new float[3][width * stripCount];

                // Reread band 0 each pass, since the previous pass's apply step wrote its samples
                // back to the raster and released sampleMap.
                sampleMap = null;
                sampleMap = new double[pixelCount];
                ((BufferedImage) inputs[1]).getRaster().getSamples(0, 0, width, height, 0, sampleMap); // b0

                MonoColumnScanTask[] scanTasks = null;
                scanTasks = new MonoColumnScanTask[stripCount];

                for(int k = 0; k < stripCount; k++)
                {
                    // Strip k covers rows from k * stripHeightTwo to the next strip, kept between
                    // row 2 and height - 2; e.g. height 1000: strip 0 gets 2 and 125, strip 7 gets
                    // 875 and 998.
                    startY = k * stripHeightTwo;
                    endY = startY + stripHeightTwo;

                    if(startY < 2) startY = 2; // <- Skip the first 2 rows.
                    if(endY > (height - 2)) endY = height - 2; // <- and the last 2 rows.

                    scanTasks[k] = new MonoColumnScanTask(this, startY, endY, k, columnStep, rowStep, columnOffset, rowOffset, patchesPerLine, patchLineCount, patchStats);
                    AstroPixelProcessor.taskExecutor.submit(scanTasks[k]);
                }

                // Check for all ColumnScore Detection Threads Stopped, so wait until all threads are done
                // with there current Calibration Task: -:
                for(taskIndex = 0; taskIndex < stripCount; taskIndex++)
                {
                    // Tasks are awaited in order, polling every millisecond; if this thread is
                    // interrupted, every task not yet finished is cancelled and calibrate returns
                    // null without writing the raster.
                    while(!scanTasks[taskIndex].isDone())
                    {
                        try{
                            Thread.sleep(1);
                        } catch(InterruptedException e){
                            if(scanTasks != null)
                            {
                                for(int k = 0; k < stripCount; k++)
                                {
                                    if(scanTasks[k] != null)
                                    {
                                        if(!scanTasks[k].isDone())
                                        {
                                            scanTasks[k].cancel(true);
                                        }

                                        scanTasks[k] = null;
                                    }
                                }

                                scanTasks = null;
                            }
                            return null;
                        }
                    }

                    try{
                        // A successful task's slot is cleared at once; any failure cancels this
                        // worker, and the check below then cancels the remaining tasks before
                        // returning null.
                        scanTasks[taskIndex].get();
                        scanTasks[taskIndex] = null;
                    } catch(InterruptedException e){
                        this.cancel(true);
                    } catch(ExecutionException e){
                        ModuleErrorDialog.showModuleError(e, new String("MonoColumnScanTask"));
                        this.cancel(true);
                    } catch(CancellationException e){
                        this.cancel(true);
                    }

                    if(this.isCancelled())
                    {

                        if(scanTasks != null)
                        {
                            for(int k = 0; k < stripCount; k++)
                            {
                                if(scanTasks[k] != null)
                                {
                                    if(!scanTasks[k].isDone())
                                    {
                                        scanTasks[k].cancel(true);
                                    }

                                    scanTasks[k] = null;
                                }
                            }

                            scanTasks = null;
                        }
                        return null;
                    }
                }

                if(scanTasks != null)
                {
                    for(int k = 0; k < stripCount; k++)
                    {
                        if(scanTasks[k] != null)
                        {
                            if(!scanTasks[k].isDone())
                            {
                                scanTasks[k].cancel(true);
                            }

                            scanTasks[k] = null;
                        }
                    }

                    scanTasks = null;
                }



                // Sort columns from highest score to lowest score:

                coordinates = ArrayUtils.transpose(scores);

                // transpose gives one 3-value entry per candidate, so sorting descending on value
                // 0 ranks candidates by score while each keeps its column and strip.
                Arrays.sort(coordinates, new FirstValueDescendingComparator(this)); // <- Highest Column Score to lowest...



                // Compute Target Threshold level:
                float location;
                float scale;
                float threshold;
                // Location and scale are taken over all width * 8 scores; e.g. location 10, scale
                // 2 and thresholdFactor 3 give a threshold of 16.
                location = ArrayStatistics.location(scores[0], true);

                scale = ArrayStatistics.scale(scores[0], location);

                threshold = location + (thresholdFactor * scale);

                ConsolePanel.writeLine("2) CALIBRATE: Cosmetic Correction: found hot column threshold...");


                // Counts marked column parts, one per candidate above the threshold, and decides
                // whether another pass follows.
                int npixCounter = 0;



                // Now write replacements to column map: the window covers 3 strips, centered on the strip of the column peak:
                int windowMaxHeight = stripHeightTwo * 3, startRow, targetColumn, index;

                // Marks from the previous pass are cleared, so each pass's map holds only the
                // candidates found in this pass's scores.
                for(int k = 0; k < pixelCount; k++)
                {
                    columnMap[k] = 127;
                }
                // Only the first width ranks are examined, so one pass marks at most width parts;
                // since the list is sorted, every candidate above the threshold lies in front.
                for(int rank = 0; rank < width; rank++)
                {
                    if(coordinates[rank][0] > threshold)
                    {
                        // The window starts one strip above the candidate's strip and spans three;
                        // e.g. strip 3 with 125-row strips gives rows 250..624, while strip 0
                        // starts at -125 and keeps only rows 0..249.
                        startRow = (Math.round(coordinates[rank][2]) - 1) * stripHeightTwo; // search window startRow.

                        endY = startRow + windowMaxHeight;

                        // Compute Hot Column Targeted Column:
                        targetColumn = Math.round(coordinates[rank][1]);

                        npixCounter++;


                        for(int row = startRow; row < endY; row++)
                        {


                            // Check in-bounds on y, fixed Row:
                            // Check for outside of source image:
                            if((row < 0) || (row >= height)) continue;


                            index = targetColumn + (row * width);


                            // A pixel is marked only when neither horizontal neighbour is already
                            // marked, so of two adjacent hot columns only the higher-ranked one,
                            // processed first, is marked in a given row.
                            if((columnMap[index - 1] != -1) && (columnMap[index + 1] != -1))
                            {

                                columnMap[index] = -1;

                            }



                        }
                    }
                }

                coordinates = null;



                ConsolePanel.writeLine("2) CALIBRATE: Cosmetic Correction: number of cosmetically corrected hot column parts: " + npixCounter);



                boolean goOn = true;

                // The needed count grows with each pass: 10, 100, 1000, 2500, 5000; e.g. 50 parts
                // in pass 1 fall short of 100 and end the loop.
                if(pass == 0)
                {
                    if(npixCounter < 10) goOn = false;
                } else if(pass == 1)
                {
                    if(npixCounter < 100) goOn = false;
                } else if(pass == 2)
                {
                    if(npixCounter < 1000) goOn = false;
                } else if(pass == 3)
                {
                    if(npixCounter < 2500) goOn = false;
                } else if(pass == 4)
                {
                    if(npixCounter < 5000) goOn = false;
                }


                scores = null;


                // Same stripHeight as at the start, but sections are kept between rows 2 and
                // height - 2; e.g. height 1000 and 8 threads: section 0 is 2..126 and section 7 is
                // 882..998.
                stripHeight = (height / processors) + 1;

                sections = new int[processors][2];


                for(int k = 0; k < processors; k++) // Create Source Image Section Heights Array:
                {
                    sections[k][0] = k * stripHeight;

                    sections[k][1] = ((k * stripHeight) + stripHeight);



                    if(sections[k][0] < 2) sections[k][0] = 2; // <- Skip the first 2 rows.
                    if(sections[k][1] > (height - 2)) sections[k][1] = height - 2; // <- and the last 2 rows.

                }


                ConsolePanel.writeLine("2) CALIBRATE: Cosmetic Correction: applying the cosmetic Hot Column Map...");

                MonoColumnApplyTask[] applyTasks = new MonoColumnApplyTask[processors];

                for(int k = 0; k < processors; k++)
                {

                    // Every apply task receives this instance with the current sampleMap and
                    // columnMap already set, plus the same patch grid and patchStats as the scan
                    // tasks.
                    applyTasks[k] = new MonoColumnApplyTask(this, sections[k][0], sections[k][1], columnStep, rowStep, columnOffset, rowOffset, patchesPerLine, patchLineCount, patchStats);
                    AstroPixelProcessor.taskExecutor.submit(applyTasks[k]);
                }

                // Check for all Column Correction Threads Stopped, so wait until all threads are done
                // with there current Task: -:
                for(taskIndex = 0; taskIndex < processors; taskIndex++)
                {
                    // Awaited in the same way as the scan tasks; an interrupt or failure returns
                    // null before sampleMap is written back.
                    while(!applyTasks[taskIndex].isDone())
                    {
                        try{
                            Thread.sleep(1);
                        } catch(InterruptedException e){
                            if(applyTasks != null)
                            {
                                for(int k = 0; k < processors; k++)
                                {
                                    if(applyTasks[k] != null)
                                    {
                                        if(!applyTasks[k].isDone())
                                        {
                                            applyTasks[k].cancel(true);
                                        }

                                        applyTasks[k] = null;
                                    }
                                }

                                applyTasks = null;
                            }
                            return null;
                        }
                    }

                    try{
                        applyTasks[taskIndex].get();
                        applyTasks[taskIndex] = null;
                    } catch(InterruptedException e){
                        this.cancel(true);
                    } catch(ExecutionException e){
                        ModuleErrorDialog.showModuleError(e, new String("MonoColumnApplyTask"));
                        this.cancel(true);
                    } catch(CancellationException e){
                        this.cancel(true);
                    }

                    if(this.isCancelled())
                    {

                        if(applyTasks != null)
                        {
                            for(int k = 0; k < processors; k++)
                            {
                                if(applyTasks[k] != null)
                                {
                                    if(!applyTasks[k].isDone())
                                    {
                                        applyTasks[k].cancel(true);
                                    }

                                    applyTasks[k] = null;
                                }
                            }

                            applyTasks = null;
                        }
                        return null;
                    }
                }

                applyTasks = null;


                ((BufferedImage) inputs[1]).getRaster().setSamples(0, 0, width, height, 0, sampleMap);
                // Released after the write-back; the next pass rereads band 0 from the raster.
                sampleMap = null;

                // Checked only here, so a stopping pass still applies its map before the loop
                // ends.
                if(goOn == false) break;

            }



            // End of Mono (1-Channel) Hot Column Correction.

        } else {
        //***** CFA Hot Column Correction: *****//

        String colorChannelFlag = "no";

        // inputs[22] must hold a String when set; null keeps the default "no", and any value other
        // than "no" or "yes" falls back to "yes" on the next line.
        if(inputs[22] != null) colorChannelFlag = (String) inputs[22];

        if(!colorChannelFlag.equals("no") && !colorChannelFlag.equals("yes")) colorChannelFlag = "yes";


        // With the flag "no", multi-band data is returned unchanged with progress at 100.
        if(colorChannelFlag.equals("no"))
        {
            ConsolePanel.writeLine("2) CALIBRATE: Cosmetic Hot Column Correction:: Multi-Channel data -> Cosmetic Hot Column Correction: is Disabled !!!" + System.lineSeparator() + "2) CALIBRATE: Cosmetic Hot Column Correction:: already debayered data will not be corrected...");
            this.setProgress(100);
            return inputs;
        }


        ConsolePanel.writeLine("2) CALIBRATE: Cosmetic Hot Column Correction: Bayer CFA data");
        BufferedImage cfaImage = null;


        // Create Bayer CFA image copy:
        CfaImageCreator cfaCreator = new CfaImageCreator((BufferedImage) inputs[1]);

        AppPreferences.imageCreatorExecutor.submit(cfaCreator);

        // Waits for the mosaic copy, polling every millisecond; an interrupt cancels the creator
        // and returns null.
        while(!cfaCreator.isDone())
        {
            try{
                Thread.sleep(1);
            } catch(InterruptedException e){
                cfaCreator.cancel(true);
                cfaCreator = null;
                return null;
            }

            // 0.01 * creator progress + 72 keeps this worker between 72 and 73; e.g. 50 gives
            // 72.5, stored as 72.
            this.setProgress((int)((0.01) * cfaCreator.getProgress() + 72.0));
        }

        try{
            // The mosaic image is the creator's result; any failure cancels this worker and the
            // following check returns null.
            cfaImage = (BufferedImage) cfaCreator.get();
        } catch(InterruptedException e){
            this.cancel(true);
        } catch(ExecutionException e){
            ModuleErrorDialog.showModuleError(e, new String("CFAImageCreator"));
            this.cancel(true);
        } catch(CancellationException e){
            this.cancel(true);
        }

        cfaCreator = null;

        if(this.isCancelled()) return null;

        // The estimate and the first scan pass both work on band 0 of the mosaic copy, not on the
        // bands of inputs[1].
        sampleMap = new double[pixelCount];
        cfaImage.getRaster().getSamples(0, 0, width, height, 0, sampleMap); // b0

        cfaImage = null;

        columnMap = new byte[pixelCount]; // Init all to 127;
        for(int k = 0; k < pixelCount; k++)
        {
            columnMap[k] = 127;
        }



        int pixelPatchDim, patchWidth, patchHeight, overlap;

        overlap = 0;
        pixelPatchDim = 32;
        patchWidth = pixelPatchDim;
        patchHeight = pixelPatchDim;

        int[][] locationsFromMap = null;


        double[][] locAndScale = null, statsArray = null;


        // Create the patch layout for the location and scale estimate:
        Object[] result;

        boolean useGlobal = false;
        String normalization = AstroPixelProcessor.normalizationOptions[1];

        String fastExact = AstroPixelProcessor.estimateModes[0];

        // Same 32-pixel patch layout and estimator settings as the single-band path, but on the
        // mosaic samples.
        result = PatchLayoutBuilder.createPatchLayout(width, height, patchWidth, overlap, useGlobal);
        locationsFromMap = (int[][]) result[0];

        LocationAndScaleEstimateWorker estimator = new LocationAndScaleEstimateWorker(null, sampleMap, normalization, fastExact, true, patchHeight, width, height, false, 0, locationsFromMap, useGlobal);

        estimator.setPatchLayout(result);
        result = null;

        AppPreferences.locationScaleExecutor.submit(estimator);


        // Polled as in the single-band path: interrupts are ignored and only cancellation of this
        // worker stops the wait.
        while(!estimator.isDone())
        {
            try{
                Thread.sleep(1);
            } catch(InterruptedException e){}

            if(this.isCancelled())
            {
                estimator.cancel(true);
                estimator = null;
                return null;
            }
        }

        try{
            estimator.get();
        } catch(InterruptedException e){
            this.cancel(true);
        } catch(ExecutionException e){
            ModuleErrorDialog.showModuleError(e, new String("LokationAndScaleEstimateWorker"));
            this.cancel(true);
        } catch(CancellationException e){
            this.cancel(true);
        }

        if(this.isCancelled()) return null;

        result = null;

        result = estimator.getResults();

        locationsFromMap = (int[][]) result[0];


        locAndScale = (double[][]) result[1];
        statsArray = (double[][]) result[2];

        int patchesPerLine = (Integer) result[3];
        int patchLineCount = (Integer) result[4];
        int columnStep = (Integer) result[5];
        int rowStep = (Integer) result[6];
        int columnOffset = (Integer) result[7];
        int rowOffset = (Integer) result[8];


        int taskIndex;

        float[][] coordinates;



        // Same patch table as the single-band path; it outlives the estimator, whose results are
        // released below.
        double[][] patchStats = new double[4][locationsFromMap.length];

        for(int k = 0; k < patchStats[0].length; k++)
        {
            patchStats[0][k] = locationsFromMap[k][0];
            patchStats[1][k] = locationsFromMap[k][1];
            patchStats[2][k] = locAndScale[0][k];
            patchStats[3][k] = statsArray[0][k];
        }


        statsArray = null;
        locAndScale = null;
        locationsFromMap = null;
        estimator.releaseResults();



        // Scan area without the image border, rounded down to an even size:
        int scanWidth = width - 4;
        // Four border pixels are dropped and an odd size loses one more, so the scan area is even:
        // width 4000 and 4001 both give 3996.
        if(width % 2 == 1) scanWidth = width - 5;
        int scanHeight = height - 4;
        if(height % 2 == 1) scanHeight = height - 5;


        int stripCount = 8, stripHeightTwo = height / stripCount;

        // Up to 5 detection passes, stopping early when few hot column parts are found:
        for(int pass = 0; pass < 5; pass++)
        {
            scores = null;
            scores = new float[3][width * stripCount];

            // The apply loop of the previous pass released sampleMap, so later passes scan a new
            // CFA copy of the corrected bands.
            if(sampleMap == null)
            {
                // Built synchronously with createMosaic, unlike the executor-based copy above,
                // from the bands written back in the previous pass.
                sampleMap = new double[pixelCount];
                new CfaImageCreator((BufferedImage) inputs[1]).createMosaic().getRaster().getSamples(0, 0, width, height, 0, sampleMap);
            }

            CfaColumnScanTask[] scanTasks = null;
            scanTasks = new CfaColumnScanTask[stripCount];

            for(int k = 0; k < stripCount; k++)
            {
                startY = k * stripHeightTwo;
                endY = startY + stripHeightTwo;

                // Rows 0..3 are skipped and scanHeight caps the end; e.g. height 1000: strip 0
                // gets 4 and 125, strip 7 gets 875 and 996.
                if(startY < 4) startY = 4; // <- Skip the first 4 rows.
                if(endY > scanHeight) endY = scanHeight; // <- and stay inside the scan area.


                // Unlike the single-band task, this one also gets scanWidth, the even scan width
                // computed above.
                scanTasks[k] = new CfaColumnScanTask(this, startY, endY, k, scanWidth, columnStep, rowStep, columnOffset, rowOffset, patchesPerLine, patchLineCount, patchStats);
                AstroPixelProcessor.taskExecutor.submit(scanTasks[k]);
            }

            // Check for all ColumnScore Detection Threads Stopped, so wait until all threads are done
            // with there current Task: -:
            for(taskIndex = 0; taskIndex < stripCount; taskIndex++)
            {
                while(!scanTasks[taskIndex].isDone())
                {
                    try{
                        Thread.sleep(1);
                    } catch(InterruptedException e){
                        if(scanTasks != null)
                        {
                            for(int k = 0; k < stripCount; k++)
                            {
                                if(scanTasks[k] != null)
                                {
                                    if(!scanTasks[k].isDone())
                                    {
                                        scanTasks[k].cancel(true);
                                    }

                                    scanTasks[k] = null;
                                }
                            }

                            scanTasks = null;
                        }
                        return null;
                    }
                }

                try{
                    scanTasks[taskIndex].get();
                    scanTasks[taskIndex] = null;
                } catch(InterruptedException e){
                    this.cancel(true);
                } catch(ExecutionException e){
                    ModuleErrorDialog.showModuleError(e, new String("CfaColumnScanTask"));
                    this.cancel(true);
                } catch(CancellationException e){
                    this.cancel(true);
                }

                if(this.isCancelled())
                {

                    if(scanTasks != null)
                    {
                        for(int k = 0; k < stripCount; k++)
                        {
                            if(scanTasks[k] != null)
                            {
                                if(!scanTasks[k].isDone())
                                {
                                    scanTasks[k].cancel(true);
                                }

                                scanTasks[k] = null;
                            }
                        }

                        scanTasks = null;
                    }
                    return null;
                }
            }

            if(scanTasks != null)
            {
                for(int k = 0; k < stripCount; k++)
                {
                    if(scanTasks[k] != null)
                    {
                        if(!scanTasks[k].isDone())
                        {
                            scanTasks[k].cancel(true);
                        }

                        scanTasks[k] = null;
                    }
                }

                scanTasks = null;
            }



            // Sort columns from highest score to lowest score:

            float threshold;



            coordinates = ArrayUtils.transpose(scores);

            Arrays.sort(coordinates, new FirstValueDescendingComparator(this)); // <- Highest Column Score to lowest...



            // Compute Target Threshold level:
            float location;
            float scale;
            location = ArrayStatistics.location(scores[0], true);
            scale = ArrayStatistics.scale(scores[0], location);

            // Threshold from location and scale of all width * 8 scores, as in the single-band
            // path; e.g. 10 + 3 * 2 = 16.
            threshold = location + (thresholdFactor * scale);

            ConsolePanel.writeLine("2) CALIBRATE: Cosmetic Correction: found hot column threshold...");

            int npixCounter = 0;



            // Now write replacements to column map: the window covers 3 strips, centered on the strip of the column peak:
            int windowMaxHeight = stripHeightTwo * 3, row, targetColumn, startRow, index;

            for(int k = 0; k < pixelCount; k++)
            {
                columnMap[k] = 127;
            }
            // Only the top width ranks are checked, so one pass marks at most width column parts.
            for(int rank = 0; rank < width; rank++)
            {
                if(coordinates[rank][0] > threshold)
                {
                    // Three-strip window starting one strip above the candidate's strip; rows
                    // outside 0..height-1 are skipped below.
                    startRow = (Math.round(coordinates[rank][2]) - 1) * stripHeightTwo; // search window startRow.
                    endY = startRow + windowMaxHeight;

                    // Compute Hot Column Targeted Column:
                    targetColumn = Math.round(coordinates[rank][1]);

                    npixCounter++;


                    for(row = startRow; row < endY; row++)
                    {


                        // Check in-bounds on y, fixed Row:
                        // Check for outside of source image:
                        if((row < 0) || (row >= height)) continue;


                        // Same row-major index as sampleMap; this one map is applied to every
                        // band.
                        index = targetColumn + (row * width);


                        // Adjacent columns are never both marked in one row; the higher-ranked
                        // candidate wins because it is processed first.
                        if((columnMap[index - 1] != -1) && (columnMap[index + 1] != -1))
                        {

                            columnMap[index] = -1;

                        }


                    } // <- End of Loop: 'row';

                }
            }



            coordinates = null;


            ConsolePanel.writeLine("2) CALIBRATE: Cosmetic Correction: number of cosmetically corrected hot column parts: " + npixCounter);



            boolean goOn = true;

            // Same per-pass limits as the single-band path: 10, 100, 1000, 2500, 5000 parts.
            if(pass == 0)
            {
                if(npixCounter < 10) goOn = false;
            } else if(pass == 1)
            {
                if(npixCounter < 100) goOn = false;
            } else if(pass == 2)
            {
                if(npixCounter < 1000) goOn = false;
            } else if(pass == 3)
            {
                if(npixCounter < 2500) goOn = false;
            } else if(pass == 4)
            {
                if(npixCounter < 5000) goOn = false;
            }



            scores = null;


            ConsolePanel.writeLine("2) CALIBRATE: Cosmetic Correction: applying the cosmetic Hot Column Map...");

            // Each band is read, handled with the same columnMap and written back in turn, so only
            // one band's samples are held at a time.
            for(int band = 0; band < bandCount; band++)
            {
                sampleMap = new double[pixelCount];
                ((BufferedImage) inputs[1]).getRaster().getSamples(0, 0, width, height, band, sampleMap);


                // Row sections are recomputed per band, identical each time; e.g. height 1000 and
                // 8 threads give 2..126 up to 882..998.
                stripHeight = (height / processors) + 1;

                sections = new int[processors][2];


                for(int k = 0; k < processors; k++) // Create Source Image Section Heights Array:
                {
                    sections[k][0] = k * stripHeight;

                    sections[k][1] = ((k * stripHeight) + stripHeight);



                    if(sections[k][0] < 2) sections[k][0] = 2; // <- Skip the first 2 rows.
                    if(sections[k][1] > (height - 2)) sections[k][1] = height - 2; // <- and the last 2 rows.

                }



                CfaColumnApplyTask[] applyTasks = new CfaColumnApplyTask[processors];

                for(int k = 0; k < processors; k++)
                {

                    applyTasks[k] = new CfaColumnApplyTask(this, sections[k][0], sections[k][1], columnStep, rowStep, columnOffset, rowOffset, patchesPerLine, patchLineCount, patchStats);
                    AstroPixelProcessor.taskExecutor.submit(applyTasks[k]);
                }

                // Check for all Column Correction Threads Stopped, so wait until all threads are done
                // with there current Task: -:
                for(taskIndex = 0; taskIndex < processors; taskIndex++)
                {
                    // Awaited as in the single-band apply step; an interrupt or failure returns
                    // null, which can leave earlier bands already written back.
                    while(!applyTasks[taskIndex].isDone())
                    {
                        try{
                            Thread.sleep(1);
                        } catch(InterruptedException e){
                            if(applyTasks != null)
                            {
                                for(int k = 0; k < processors; k++)
                                {
                                    if(applyTasks[k] != null)
                                    {
                                        if(!applyTasks[k].isDone())
                                        {
                                            applyTasks[k].cancel(true);
                                        }

                                        applyTasks[k] = null;
                                    }
                                }

                                applyTasks = null;
                            }
                            return null;
                        }
                    }

                    try{
                        applyTasks[taskIndex].get();
                        applyTasks[taskIndex] = null;
                    } catch(InterruptedException e){
                        this.cancel(true);
                    } catch(ExecutionException e){
                        ModuleErrorDialog.showModuleError(e, new String("CfaColumnApplyTask"));
                        this.cancel(true);
                    } catch(CancellationException e){
                        this.cancel(true);
                    }

                    if(this.isCancelled())
                    {

                        if(applyTasks != null)
                        {
                            for(int k = 0; k < processors; k++)
                            {
                                if(applyTasks[k] != null)
                                {
                                    if(!applyTasks[k].isDone())
                                    {
                                        applyTasks[k].cancel(true);
                                    }

                                    applyTasks[k] = null;
                                }
                            }

                            applyTasks = null;
                        }
                        return null;
                    }
                }

                applyTasks = null;


                ((BufferedImage) inputs[1]).getRaster().setSamples(0, 0, width, height, band, sampleMap);
                // Left null after the last band, which makes the next pass rebuild the mosaic from
                // the written-back bands.
                sampleMap = null;

            }


            // A pass below its limit still handles every band before the loop ends.
            if(goOn == false) break;

        }
        }

        scores = null;
        sampleMap = null;
        columnMap = null;

        kernelMap = null;

        this.setProgress(100);
        // The result sits in the raster of inputs[1], so the caller gets the same array back.
        return inputs;
    }


    /**
     * Runs on the event dispatch thread after calibrate ends; get() rethrows a failure from
     * calibrate, which is shown in a dialog, while interrupts and cancellation are ignored.
     */
    @Override
    public void done()
    {
        try
        {
            get();
        } catch(InterruptedException e){
        } catch(ExecutionException e){
            ModuleErrorDialog.showModuleError(e, new String("CosmeticCorrectionHotColumnCorrector"));
        } catch(CancellationException e){
        }
    }

    /**
     * Runs calibrate on the worker thread; its return value becomes the result that get()
     * delivers.
     */
    @Override
    protected Object doInBackground()
    {
        return calibrate();
    }
}
