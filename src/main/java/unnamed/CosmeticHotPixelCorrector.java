/*
 * Detects hot pixels in one image and hands the resulting map to a BadPixelMapCorrector, returning
 * that worker's updated argument array. calibrateHotPixels reads the image from arguments[1]. A
 * single band takes the mono path on the raw samples. Several bands are first turned into a CFA
 * image by CfaImageCreator, and that path can be switched off through arguments[22]. Either path
 * estimates per-cell location and scale, packs them into a [4][cellCount] table, and splits the
 * rows into 32 strips. Calibrator workers scan the strips in parallel, reading pixelData and
 * writing hotPixelMap and correctedCount on this object. Each sub-worker is submitted to a pool
 * and polled every millisecond.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class CosmeticHotPixelCorrector extends SwingWorker {

    private Object[] arguments;
    private float sigma;
    /**
     * Static, so every corrector shares it; each run overwrites it with sigma before starting its
     * calibrators.
     */
    static float thresholdScale = 1.0f;  // number of scale units above the local location for a pixel to be a hot pixel candidate
    /**
     * width and height are set from the raster at the start of calibrateHotPixels. The calibrators
     * read them to index pixelData row by row.
     */
    int width;
    int height;
    private int pixelCount;
    private int bandCount;
    private int correctedCount;
    /**
     * Allocated per run with one entry per pixel, and dropped after correction.
     */
    byte[] hotPixelMap;  //  8 bit signed byte grid to keep track of hot pixels   
    /**
     * Band 0 samples in row-major order. They come from the input raster on the mono path and from
     * the CFA image on the multi-channel path.
     */
    double[] pixelData;

    /**
     * stdDevSigma becomes thresholdScale once detection starts.
     */
    public CosmeticHotPixelCorrector(Object[] arguments, float stdDevSigma) {
        this.arguments = arguments;
        this.sigma = stdDevSigma;
    }

    /**
     * Calibrator workers on pool threads call this for every flagged pixel, so the update is
     * synchronized on this corrector. The total is logged after correction.
     */
    synchronized final int incrementCorrectedCount() {
        correctedCount++;
        return correctedCount;
    }

    /**
     * Returns the corrector's updated argument array, or the unchanged array when multi-channel
     * correction is disabled. Returns null when detection is cancelled or interrupted.
     */
    protected Object[] calibrateHotPixels() {
        width = ((BufferedImage) arguments[1]).getRaster().getWidth();
        height = ((BufferedImage) arguments[1]).getRaster().getHeight();
        bandCount = ((BufferedImage) arguments[1]).getRaster().getNumBands();
        pixelCount = width * height;
        correctedCount = 0;
      
        int i = 0;

        if(bandCount == 1) {  //   Monochrome CCD Frame
            ConsolePanel.writeLine("2) CALIBRATE: Cosmetic Hot Pixel Correction: monochrome data");  

            // Every pixel starts at 0x7f, and the calibrators set 0xff on hot ones.
            hotPixelMap = new byte[pixelCount];  //  8 bit signed byte grid to keep track of hot pixels
            for (i = 0; i < pixelCount; i++) {
                hotPixelMap[i] = 0x7f;
            }

            int smallestCCDHeight = (int) (height / 32);
            int[][] patches = null;
            double[][] CCDChannelData = new double[1][1];

            int patchSize = 32;
            LocationAndScaleEstimateWorker locationWorker;
            pixelData = new double[pixelCount];
            ((BufferedImage) arguments[1]).getRaster().getSamples(0, 0, width, height, 0, pixelData);
         
            ConsolePanel.writeLine("2) CALIBRATE: Cosmetic Hot Pixel Correction: creating cosmetic Hot Pixel Map...");
            // Set before any calibrator is created, so every strip of this run uses this run's
            // sigma.
            thresholdScale = sigma;
            boolean useGlobal = false;
            String normalization = AstroPixelProcessor.normalizationOptions[1];
            String estimateMode = AstroPixelProcessor.estimateModes[0];

            // Builds the patch layout for 32-pixel patches. The full object array goes to the
            // estimator together with the patch list taken from its first entry.
            Object[] hotPixelObjects = PatchLayoutBuilder.createPatchLayout(width, height, patchSize, 0, useGlobal);
            patches = (int[][]) hotPixelObjects[0];
            locationWorker = new LocationAndScaleEstimateWorker(null, pixelData, normalization, estimateMode, true,
                    patchSize, width, height, false, 0, patches, useGlobal);
            locationWorker.setPatchLayout(hotPixelObjects);
            hotPixelObjects = null;
            // Polls every millisecond. An interrupt is ignored here, but cancelling this corrector
            // cancels the estimator and ends the run with null.
            AppPreferences.estimatorPool.submit(locationWorker);
            while (!locationWorker.isDone()) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException ex) {
                    // do nothing
                }
                if (isCancelled()) {
                    locationWorker.cancel(true);
                    locationWorker = null;
                    return null;
                }
            }
            try {
                // Any failure from the estimator cancels this corrector, and the check that
                // follows turns that into a null result.
                locationWorker.get();  // waits for the task to finish
            } catch (InterruptedException ex) {
                cancel(true);
            } catch (ExecutionException ex) {
                ModuleErrorDialog.showModuleError(ex, new String("LokationAndScaleEstimateWorker"));
                cancel(true);
            } catch (CancellationException ex) {
                cancel(true);
            }
            if (isCancelled()) {
                return null;
            }

            // Result layout: 0 is cell positions [cell][x, y]; 1 and 2 are per-channel location
            // and scale; 3 and 4 are the cell counts in x and y; 5 to 8 are the column and row
            // steps and offsets the calibrators use.
            Object results[] = locationWorker.getResults();
            int[][] CCDCellPositions = (int[][]) results[0];
            double[][] CCDChannelsLocation = (double[][]) results[1];
            double[][] CCDChannelsScale = (double[][]) results[2];
            patches = null;
            int cellXCount = ((Integer) results[3]).intValue();
            int cellYCount = ((Integer) results[4]).intValue();
            int columnStep = ((Integer) results[5]).intValue();
            int rowStep = ((Integer) results[6]).intValue();
            int columnOffset = ((Integer) results[7]).intValue();
            int rowOffset = ((Integer) results[8]).intValue();
            int cellCount = CCDCellPositions.length;
            
            // Packs each cell's x, y, and channel 0 location and scale into the table the
            // calibrators index by cell.
            double[][] cellData = new double[4][cellCount];
            for (int q = 0; q < cellCount; q++) {
                cellData[0][q] = CCDCellPositions[q][0];
                cellData[1][q] = CCDCellPositions[q][1];
                cellData[2][q] = CCDChannelsLocation[0][q];
                cellData[3][q] = CCDChannelsScale[0][q];
            }
            
            CCDCellPositions = null;
            CCDChannelsLocation = null;
            CCDChannelsScale = null;
            CCDChannelData = null;
            results = null;
            // The estimator's results are copied into cellData before it releases them.
            locationWorker.releaseResults();
            locationWorker = null;

            int detectionStripCount = 32;
            // Example: height 3200 gives segmentLength 100, so strip 0 covers rows 2 to 99 and
            // strip 31 covers rows 3100 to 3197 after the clamp. The last strip runs to the clamp,
            // so the rows past 32 full strips are scanned too; a height below 32 gives 0, and
            // strip 31 scans every row.
            int segmentLength = height / detectionStripCount;

            CosmeticHotPixelMonoCalibrator[] monoWorker = new CosmeticHotPixelMonoCalibrator[detectionStripCount];
            for (i = 0; i < detectionStripCount; i++) {
                int yStart = i * segmentLength;
                int yEnd = yStart + segmentLength;
                if (yStart < 2) {
                    yStart = 2;
                }
                if (yEnd > height - 2 || i == detectionStripCount - 1) {
                    yEnd = height - 2;
                }
                // Every strip shares cellData and only reads it.
                monoWorker[i] = new CosmeticHotPixelMonoCalibrator(this, yStart, yEnd, columnStep, rowStep,
                        columnOffset, rowOffset, cellXCount, cellYCount, cellData);
                AstroPixelProcessor.calibrationPool.submit(monoWorker[i]);
            }
            // Workers are awaited in strip order. Progress follows strip 0 only, scaled to 0 to
            // 60; for example, a strip progress of 50 gives (int) 30.05 = 30.
            for (i = 0; i < detectionStripCount; i++) {
                while (!monoWorker[i].isDone()) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException ex) {
                        if (monoWorker != null) {
                            for (int k = 0; k < detectionStripCount; k++) {
                                if (monoWorker[k] != null) {
                                    if (!monoWorker[k].isDone()) {
                                        monoWorker[k].cancel(true);
                                    }
                                    monoWorker[k] = null;
                                }
                            }
                            monoWorker = null;
                        }
                        return null;
                    }
                    if (i == 0) {
                        setProgress((int) (0.05 + 0.60 * monoWorker[i].getProgress()));
                    }
                }
                // get() surfaces a strip's failure. Any failure or cancellation cancels this
                // corrector, then the check below stops the remaining strips and returns null.
                try {
                    monoWorker[i].get();
                    monoWorker[i] = null;
                } catch (InterruptedException ex) {
                    cancel(true);
                } catch (ExecutionException ex) {
                    ModuleErrorDialog.showModuleError(ex, new String("CosmeticHotPixelMonoCalibrator"));
                    cancel(true);
                } catch (CancellationException ex) {
                    cancel(true);
                }
                if (isCancelled()) {
                    if (monoWorker != null) {
                        for (int k = 0; k < detectionStripCount; k++) {
                            if (monoWorker[k] != null) {
                                if (!monoWorker[k].isDone()) {
                                    monoWorker[k].cancel(true);
                                }
                                monoWorker[k] = null;
                            }
                        }
                        monoWorker = null;
                    }
                    return null;
                }
            }
            if (monoWorker != null) {
                for (int k = 0; k < detectionStripCount; k++) {
                    if (monoWorker[k] != null) {
                        if (!monoWorker[k].isDone()) {
                            monoWorker[k].cancel(true);
                        }
                        monoWorker[k] = null;
                    }
                }
                monoWorker = null;
            }

            cellData = null;
            hotPixelObjects = null;

        } else {   // multi-channel data

            // arguments[22] switches correction of multi-channel data: null counts as no, and any
            // value other than yes or no counts as yes.
            String cosmeticCorrected = "no";
            if (arguments[22] != null) {
                cosmeticCorrected = (String) arguments[22];
            }
            if (!(cosmeticCorrected.equals("no") || cosmeticCorrected.equals("yes"))) {
                cosmeticCorrected = "yes";  // default if string invalid.
            }
            if (cosmeticCorrected.equals("no")) {
                ConsolePanel.writeLine("2) CALIBRATE: Cosmetic Hot Pixel Correction:: Multi-Channel data -> Cosmetic Hot Pixel Correction: is Disabled !!!"
                        + System.lineSeparator() + "2) CALIBRATE: Cosmetic Hot Pixel Correction:: already debayered data will not be corrected...");
                setProgress(100);
                // Hands back the input unchanged, with progress at 100.
                return arguments;
            }

            ConsolePanel.writeLine("2) CALIBRATE: Cosmetic Hot Pixel Correction:: Bayer CFA data");

            BufferedImage cfaImage = null;
            // The CFA image is built on its own pool, and its band 0 supplies the samples scanned
            // below.
            CfaImageCreator cfaImageWorker = new CfaImageCreator((BufferedImage) arguments[1]);
            AppPreferences.cfaPool.submit(cfaImageWorker);
            while (!cfaImageWorker.isDone()) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException ex) {
                    cfaImageWorker.cancel(true);
                    cfaImageWorker = null;
                    return null;
                }
            }
            try {
                cfaImage = (BufferedImage) cfaImageWorker.get();
            } catch (InterruptedException ex) {
                cancel(true);
            } catch (ExecutionException ex) {
                ModuleErrorDialog.showModuleError(ex, new String("CFAImageCreator"));
                cancel(true);
            } catch (CancellationException ex) {
                cancel(true);
            }
            cfaImageWorker = null;
            if (isCancelled()) {
                return null;
            }

            pixelData = new double[pixelCount];
            cfaImage.getRaster().getSamples(0, 0, width, height, 0, pixelData);            
            cfaImage = null;

            hotPixelMap = new byte[pixelCount];  //  8 bit signed byte grid to keep track of hot pixels
            for (i = 0; i < pixelCount; i++) {
                hotPixelMap[i] = 0x7f;
            }

            int smallestCCDHeight = (int) (height / 32);
            int[][] patches = null;
            double[][] CCDChannelData = new double[1][1];

            int patchSize = 32;
            LocationAndScaleEstimateWorker locationWorker;
            ConsolePanel.writeLine("2) CALIBRATE: Cosmetic Hot Pixel Correction: creating cosmetic Hot Pixel Map...");
            thresholdScale = sigma;
            boolean useGlobal = false;
       
            String normalization = AstroPixelProcessor.normalizationOptions[1];
            String estimateMode = AstroPixelProcessor.estimateModes[0];

            Object[] hotPixelObjects = PatchLayoutBuilder.createPatchLayout(width, height, patchSize, 0, useGlobal);
            patches = (int[][]) hotPixelObjects[0];
            locationWorker = new LocationAndScaleEstimateWorker(null, pixelData, normalization, estimateMode, true,
                    patchSize, width, height, false, 0, patches, useGlobal);
            locationWorker.setPatchLayout(hotPixelObjects);
            hotPixelObjects = null;
            AppPreferences.estimatorPool.submit(locationWorker);
            while (!locationWorker.isDone()) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException ex) {
                    // do nothing
                }
                if (isCancelled()) {
                    locationWorker.cancel(true);
                    locationWorker = null;
                    return null;
                }
            }
            try {
                locationWorker.get();  // waits for the task to finish
            } catch (InterruptedException ex) {
                cancel(true);
            } catch (ExecutionException ex) {
                ModuleErrorDialog.showModuleError(ex, new String("LokationAndScaleEstimateWorker"));
                cancel(true);
            } catch (CancellationException ex) {
                cancel(true);
            }
            if (isCancelled()) {
                return null;
            }

            Object results[] = locationWorker.getResults();
            int[][] CCDCellPositions = (int[][]) results[0];
            double[][] CCDChannelsLocation = (double[][]) results[1];
            double[][] CCDChannelsScale = (double[][]) results[2];
            patches = null;
            int cellXCount = ((Integer) results[3]).intValue();
            int cellYCount = ((Integer) results[4]).intValue();
            int columnStep = ((Integer) results[5]).intValue();
            int rowStep = ((Integer) results[6]).intValue();
            int columnOffset = ((Integer) results[7]).intValue();
            int rowOffset = ((Integer) results[8]).intValue();
            int cellCount = CCDCellPositions.length;

            double[][] cellData = new double[4][cellCount];
            for (int q = 0; q < cellCount; q++) {
                cellData[0][q] = CCDCellPositions[q][0];
                cellData[1][q] = CCDCellPositions[q][1];               
                cellData[2][q] = CCDChannelsLocation[0][q];
                cellData[3][q] = CCDChannelsScale[0][q];
            }
            CCDCellPositions = null;
            CCDChannelsLocation = null;
            CCDChannelsScale = null;
            CCDChannelData = null;
            results = null;
            locationWorker.releaseResults();
            locationWorker = null;

            // Columns are scanned over [4, scanWidth), which keeps the x + 4 reads inside the
            // row. Width 6000 gives 5996, so the last x is 5995 and x + 4 is 5999. Odd widths lose
            // one more column.
            int scanWidth = width - 4;   
            if(width % 2 ==1){  // x dimension is an odd number
                scanWidth = width - 5;
            }
            // yEnd never exceeds scanHeight, which is at most height - 4, so the y + 4 reads stay
            // within the last row.
            int scanHeight = height - 4;
            if(height %2 == 1) {  // y dimension is an odd number
                scanHeight = height - 5;
            }
            int detectionStripCount = 32;
            // Strips divide scanHeight, not height, and the last strip runs to scanHeight. yStart
            // is raised to 4 so the y - 4 reads stay in the image.
            int segmentLength = scanHeight / detectionStripCount;

            // Height 4000 gives scanHeight 3996 and segmentLength 124. Strip 0 scans rows 4 to
            // 123, and strip 31 scans rows 3844 to 3995.
            CosmeticHotPixelCFACalibrator[] cfaWorker = new CosmeticHotPixelCFACalibrator[detectionStripCount];
            for (i = 0; i < detectionStripCount; i++) {
                int yStart = i * segmentLength;
                int yEnd = yStart + segmentLength;
                if (yStart < 4) {
                    yStart = 4;
                }
                if (yEnd > scanHeight || i == detectionStripCount - 1) {
                    yEnd = scanHeight;
                }
                // Same argument order as the mono call, with scanWidth added as the column
                // limit.
                cfaWorker[i] = new CosmeticHotPixelCFACalibrator(this, yStart, yEnd, scanWidth, columnStep,
                        rowStep, columnOffset, rowOffset, cellXCount, cellYCount, cellData);
                AstroPixelProcessor.calibrationPool.submit(cfaWorker[i]);
            }
            for (i = 0; i < detectionStripCount; i++) {
                while (!cfaWorker[i].isDone()) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException ex) {
                        if (cfaWorker != null) {
                            for (int k = 0; k < detectionStripCount; k++) {
                                if (cfaWorker[k] != null) {
                                    if (!cfaWorker[k].isDone()) {
                                        cfaWorker[k].cancel(true);
                                    }
                                    cfaWorker[k] = null;
                                }
                            }
                            cfaWorker = null;
                        }
                        return null;
                    }
                    if (i == 0) {
                        // Same mapping as the mono path: strip 0's progress scaled onto 0 to 60.
                        setProgress((int) (0.05 + 0.60 * cfaWorker[i].getProgress()));
                    }
                }
                try {
                    cfaWorker[i].get();
                    cfaWorker[i] = null;
                } catch (InterruptedException ex) {
                    cancel(true);
                } catch (ExecutionException ex) {
                    ModuleErrorDialog.showModuleError(ex, new String("CosmeticHotPixelCFACalibrator"));
                    cancel(true);
                } catch (CancellationException ex) {
                    cancel(true);
                }
                if (isCancelled()) {
                    if (cfaWorker != null) {
                        for (int k = 0; k < detectionStripCount; k++) {
                            if (cfaWorker[k] != null) {
                                if (!cfaWorker[k].isDone()) {
                                    cfaWorker[k].cancel(true);
                                }
                                cfaWorker[k] = null;
                            }
                        }
                        cfaWorker = null;
                    }
                    return null;
                }
            }
            if (cfaWorker != null) {
                for (int k = 0; k < detectionStripCount; k++) {
                    if (cfaWorker[k] != null) {
                        if (!cfaWorker[k].isDone()) {
                            cfaWorker[k].cancel(true);
                        }
                        cfaWorker[k] = null;
                    }
                }
                cfaWorker = null;
            }
            cellData = null;
            hotPixelObjects = null;

        } 

        // Both paths meet here. The corrector receives the current arguments and the finished map,
        // and its result replaces arguments.
        BadPixelMapCorrector correctorWorker = new BadPixelMapCorrector(arguments, null, hotPixelMap);
        AppPreferences.badPixelPool.submit(correctorWorker);
        // Progress maps the corrector's 0 to 100 onto 65 to 99; for example, 50 gives 82.
        // Cancelling this worker is forwarded to the corrector, but the loop still waits until the
        // corrector reports done.
        while (!correctorWorker.isDone()) {  
            try {
                Thread.sleep(1);
            } catch (InterruptedException ex) {
                cancel(true);
            }
            setProgress((int) (65 + 0.34 * correctorWorker.getProgress()));
            if (isCancelled()) {
                correctorWorker.cancel(true);
            }
        }
        // If get fails, arguments keeps the input array, which is still logged and returned below.
        try {
            arguments = (Object[]) correctorWorker.get(); // waits for task to finish
        } catch (InterruptedException ex) {
            cancel(true);
        } catch (ExecutionException ex) {
            ModuleErrorDialog.showModuleError(ex, new String("BadPixelMapCorrector"));
            cancel(true);
        } catch (CancellationException ex) {
            cancel(true);
        }
        correctorWorker = null;

        // correctedCount was reset at the start, so it holds only the flags set by this run's
        // strips.
        ConsolePanel.writeLine("2) CALIBRATE: Cosmetic Hot Pixel Correction: number of cosmetically corrected hot pixels: "
            + correctedCount);
        // The sample and map buffers are dropped, so a finished corrector holds no per-pixel data.
        pixelData = null;
        hotPixelMap = null;
        setProgress(100);

        return arguments;
    }

    /**
     * get() rethrows a failure of calibrateHotPixels as an ExecutionException, which is shown in
     * an error dialog. Interruption and cancellation are ignored.
     */
    @Override
    public void done() {
        try {
            get();  
        } catch (InterruptedException ex) {
        } catch (ExecutionException ex) {
            ModuleErrorDialog.showModuleError(ex, new String("CosmeticCorrectionHotPixelCorrector"));
        } catch (CancellationException ex) {
        }
    }

    /**
     * Runs the whole detection and correction on the worker thread and returns its argument array
     * or null.
     */
    @Override
    protected Object doInBackground() {
        return calibrateHotPixels();
    }

}
