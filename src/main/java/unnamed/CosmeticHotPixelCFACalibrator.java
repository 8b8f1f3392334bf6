/*
 * Scans one horizontal strip of a Bayer CFA image held by the owning CosmeticHotPixelCorrector and
 * flags hot pixels in the owner's shared hotPixelMap. The owner creates one instance per strip,
 * passes in the per-cell location and scale table, and submits it to a pool. doInBackground runs
 * detectBayerHotPixels, which reads owner.pixelData, owner.width and owner.thresholdScale. It
 * counts each flag through the owner's synchronized incrementCorrectedCount. Neighbours are
 * sampled two and four pixels away, so each comparison stays within one colour of the Bayer
 * pattern. done() shows any failure of the scan in an error dialog.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * This is a background helper class to detect hot pixels in Bayer CFA format
 * images.
 **/

class CosmeticHotPixelCFACalibrator extends SwingWorker {
 
    /**
     * Rows [startRow, endRow) are scanned. The owner keeps startRow at 4 or more and endRow at
     * height - 4 or less, so the reads four rows up and down stay inside pixelData.
     */
    private int startRow;
    private int endRow;
    /**
     * Exclusive upper bound for the column index; the scan starts at column 4, so the x - 4 reads
     * stay in the row.
     */
    private int columnLimit;
    /**
     * The steps and offsets map a pixel coordinate to its statistics cell. columnCells and
     * rowCells give the cell grid size used to clamp that index.
     */
    private int columnStep;
    private int columnOffset;
    private int rowStep;
    private int rowOffset;
    private int columnCells;
    private int rowCells;
    private double[][] statistics;
    /**
     * Shared corrector: the scan reads its pixelData, width and thresholdScale, and writes its
     * hotPixelMap and corrected count.
     */
    final CosmeticHotPixelCorrector owner;
    
     
    CosmeticHotPixelCFACalibrator(CosmeticHotPixelCorrector owner, int startRow, int endRow, int columnLimit,
            int columnStep, int rowStep, int columnOffset, int rowOffset, int columnCells, int rowCells,
            double[][] statistics) {  
        super();
        this.owner = owner;
        this.startRow = startRow;
        this.endRow = endRow;
        this.columnLimit = columnLimit;
        this.columnStep = columnStep;      
        this.rowStep = rowStep;
        this.columnOffset = columnOffset;
        this.rowOffset = rowOffset;
        this.columnCells = columnCells;
        this.rowCells = rowCells;
        this.statistics = statistics;  // [4][cellCount]: cell x, cell y, location, scale
    }

    /**
     * A pixel is flagged only when it passes three tests in turn. It must exceed its cell's
     * location by thresholdScale scales. One full group of four neighbours must lie below it. The
     * near and far medians must fit the local background. Progress is set to 1 at the start and to
     * 100 at the end, and the final step is skipped when cancelled. Cancellation is checked only
     * before and after the scan.
     */
    protected Void detectBayerHotPixels() {
        if(isCancelled()) {
            return null;
        }
        setProgress(1);
        
        int xk;
        int yk;
        int idPix;
        int idPixStart = 0;
        int cellCount = columnCells * rowCells;
        int rowCellIndex;
        int columnCellIndex;
        int cellIndex;
        double pixCndt = -1.0;
        float threshold, location, scale;
        double[] tonAutour = new double[8];  
        double[] tonAutourCFA = new double[8];
        int Largeur = owner.width;
        
        for (yk = startRow; yk < endRow; yk++) {   
            idPixStart = yk * Largeur;
            // Integer division maps the row to its cell row. For example, rowOffset 16, rowStep 32
            // and yk 100 give 84 / 32 = 2. Rows past the last cell are clamped to rowCells - 1.
            rowCellIndex = (yk - rowOffset) / rowStep;            
            if(rowCellIndex > (rowCells - 1)) {
                rowCellIndex = rowCells - 1;
            }          
            for (xk = 4; xk < columnLimit; xk++) {  
                idPix = xk + idPixStart;
                // Each value passes through a float cast, so comparisons run at float precision
                // against the float location and scale.
                pixCndt = (float) owner.pixelData[idPix]; 
                // same-colour CFA neighbours are two pixels apart
                tonAutour[0] = (float) owner.pixelData[idPix - 2]; // px-2,py
                tonAutour[1] = (float) owner.pixelData[idPix + 2]; // px+2,py
                // The two horizontal pairs are read for every pixel; the vertical and diagonal
                // reads happen only for pixels that pass the candidate test.
                tonAutourCFA[0] = (float) owner.pixelData[idPix - 4]; // px-4,py
                tonAutourCFA[1] = (float) owner.pixelData[idPix + 4]; // px+4,py
                
                columnCellIndex = (xk - columnOffset) / columnStep;
                if(columnCellIndex > (columnCells - 1)) {
                    columnCellIndex = (columnCells - 1);
                }
                // Row-major cell index, clamped to the last cell so the statistics lookup stays in
                // range.
                cellIndex = rowCellIndex * columnCells + columnCellIndex;   
                if(cellIndex > (cellCount - 1)) {
                    cellIndex = (cellCount - 1);
                }
                location = (float)statistics[2][cellIndex];
                scale = (float)statistics[3][cellIndex];
                
                // Candidate test: with location 1000, scale 50 and thresholdScale 3, the pixel
                // must exceed 1150.
                if(pixCndt > (location + owner.thresholdScale * scale)) {                    
                    tonAutour[2] = owner.pixelData[idPix - 2 * Largeur]; // px,py-2
                    tonAutour[3] = owner.pixelData[idPix + 2 * Largeur]; // px,py+2
                    tonAutour[4] = owner.pixelData[idPix - 2 * Largeur - 2]; // px-2,py-2  
                    tonAutour[5] = owner.pixelData[idPix - 2 * Largeur + 2]; // px+2,py-2
                    tonAutour[6] = owner.pixelData[idPix + 2 * Largeur - 2]; // px-2,py+2
                    tonAutour[7] = owner.pixelData[idPix + 2 * Largeur + 2]; // px+2,py+2
                    tonAutourCFA[2] = owner.pixelData[idPix - 4 * Largeur]; // px,py-4
                    tonAutourCFA[3] = owner.pixelData[idPix + 4 * Largeur]; // px,py+4
                    tonAutourCFA[4] = owner.pixelData[idPix - 4 * Largeur - 4]; // px-4,py-4
                    tonAutourCFA[5] = owner.pixelData[idPix - 4 * Largeur + 4]; // px+4,py-4
                    tonAutourCFA[6] = owner.pixelData[idPix + 4 * Largeur - 4]; // px-4,py+4
                    tonAutourCFA[7] = owner.pixelData[idPix + 4 * Largeur + 4]; // px+4,py+4
                    
                    // A candidate survives if any one group of four lies entirely below it: the
                    // cross at distance 2, the diagonals at distance 2, the cross at distance 4,
                    // or the diagonals at distance 4.
                    if ((tonAutour[0] < pixCndt && tonAutour[1] < pixCndt && tonAutour[2] < pixCndt && tonAutour[3] < pixCndt)
                            || (tonAutour[4] < pixCndt && tonAutour[5] < pixCndt && tonAutour[6] < pixCndt && tonAutour[7] < pixCndt)
                            || (tonAutourCFA[0] < pixCndt && tonAutourCFA[1] < pixCndt && tonAutourCFA[2] < pixCndt && tonAutourCFA[3] < pixCndt)
                            || (tonAutourCFA[4] < pixCndt && tonAutourCFA[5] < pixCndt && tonAutourCFA[6] < pixCndt && tonAutourCFA[7] < pixCndt)) {
                        // Continuing the example, threshold is 1000 + 55 = 1055. A nearMedian of
                        // 1050 and a farMedian of 1020 pass, since 1050 < 1122 and 1020 < 1055, so
                        // the pixel is counted and flagged.
                        threshold = location + 1.1f * scale;
                        double nearMedian = ArrayStatistics.median(tonAutour, false);
                        double farMedian = ArrayStatistics.median(tonAutourCFA, false);
                        if ((nearMedian < 1.1 * farMedian && farMedian < threshold)) {
                            owner.incrementCorrectedCount();
                            // 0xff marks a hot pixel; untouched entries keep the 0x7f the owner
                            // filled in. Strips cover disjoint rows, so each map entry is written
                            // by at most one worker.
                            owner.hotPixelMap[idPix] = (byte) 0xff;
                        }
                    }
                }
            }
        }   
        tonAutour = null;
        tonAutourCFA = null;
        pixCndt = 0.0;
        if(isCancelled()) {
            return null;
        }
        setProgress(100);
        return null;
    }

    /**
     * get() rethrows any failure from the scan as an ExecutionException, which is shown in an
     * error dialog. Interruption and cancellation are ignored here.
     */
    @Override
    public void done() {
        try {
            get();
        } catch (InterruptedException ignore) {} 
         catch (ExecutionException e) {
            ModuleErrorDialog.showModuleError(e, new String("CosmeticHotPixelCorrectionCFACalibratorWorker"));
        } catch (CancellationException ex) {
            
        }
    }

    /**
     * Runs on whichever pool thread executes this worker, while the owner polls isDone.
     */
    @Override
    protected Object doInBackground() {
        return detectBayerHotPixels();
    }
}
