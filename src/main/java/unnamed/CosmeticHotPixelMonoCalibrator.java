/*
 * Scans one horizontal strip of a monochrome image held by the owning CosmeticHotPixelCorrector
 * and flags hot pixels in its shared hotPixelMap. The owner creates one instance per strip with
 * the per-cell location and scale table and submits it to a pool. doInBackground runs
 * detectMonoHotPixels, which reads owner.pixelData, owner.width and owner.thresholdScale. It
 * counts each flag through the owner's synchronized incrementCorrectedCount. The test matches the
 * CFA calibrator's, but its neighbours sit one and two pixels away, since every pixel of a mono
 * frame belongs to the same channel. done() shows any failure of the scan in an error dialog.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * This is a background helper class to detect hot pixels in MONO format images.
 **/

class CosmeticHotPixelMonoCalibrator extends SwingWorker {
 
    /**
     * Rows [startRow, endRow) are scanned. The owner keeps startRow at 2 or more and endRow at
     * height - 2 or less, so the reads two rows up and down stay inside pixelData.
     */
    private int startRow;
    private int endRow;
    /**
     * The steps and offsets map a pixel coordinate to its statistics cell. columnCells and
     * rowCells bound the cell index.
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
    
    CosmeticHotPixelMonoCalibrator(CosmeticHotPixelCorrector owner, int startRow, int endRow, int columnStep, int rowStep,
            int columnOffset, int rowOffset, int columnCells, int rowCells, double[][] statistics) { 
        super();
        this.owner = owner;
        this.startRow = startRow;
        this.endRow = endRow;
        // Caps endRow at the image height.
        if(endRow > owner.height){
            this.endRow = owner.height;
        }
        this.columnStep = columnStep;
        this.rowStep = rowStep;
        this.columnOffset = columnOffset;
        this.rowOffset = rowOffset;
        this.columnCells = columnCells;
        this.rowCells = rowCells;
        this.statistics = statistics;  // [4][cellCount]: cell x, cell y, location, scale
    }
    
    /**
     * Flags a pixel only when three tests pass in turn. It must exceed its cell's location by
     * thresholdScale scales. One full group of four neighbours must lie below it. The near and far
     * medians must fit the local background. Progress is set to 1 at the start and to 100 at the
     * end, unless cancelled. Cancellation is checked only before and after the scan.
     */
    protected Void detectMonoHotPixels() {
        if(isCancelled()) {
            return null;
        }
        setProgress(1);
        
        int xk;
        int yk;
        int idPix; 
        int idPixDebut;        
        int cellCount = columnCells * rowCells;
        int rowCellIndex;
        int columnCellIndex;
        int cellIndex;
        double pixCndt = -1.0;
        float threshold,location,scale;
        double[] tonAutour = new double[8];  // for MONO version!
        double[] tonAutourCFA = new double[8];
        int Largeur = owner.width;
                          
            for (yk = startRow; yk < endRow; yk++) {   
                idPixDebut = yk * Largeur;
                // For example, rowOffset 16, rowStep 32 and yk 100 give cell row 84 / 32 = 2. A
                // row beyond the grid is clamped to rowCells - 1.
                rowCellIndex = (yk - rowOffset) / rowStep;
                if(rowCellIndex > (rowCells - 1)) {
                    rowCellIndex = rowCells - 1;
                }          
                // Columns run from 2 to width - 3, so the x - 2 and x + 2 reads stay in the row;
                // width 100 scans x from 2 to 97.
                for (xk = 2; xk < Largeur-2; xk++) {  
                    idPix = xk + idPixDebut;
                    // The horizontal pairs at distances one and two are read for every pixel. The
                    // vertical and diagonal neighbours are read only for candidates.
                    pixCndt = (float) owner.pixelData[idPix]; // px,py
                    tonAutour[0] = (float) owner.pixelData[idPix - 1]; // px-1,py
                    tonAutour[1] = (float) owner.pixelData[idPix + 1]; // px+1,py  
                    tonAutourCFA[0] = (float) owner.pixelData[idPix - 2]; // px-2,py
                    tonAutourCFA[1] = (float) owner.pixelData[idPix + 2]; // px+2,py
                    
                    columnCellIndex = (xk - columnOffset) / columnStep;
                    if(columnCellIndex > (columnCells - 1)) {
                        columnCellIndex = (columnCells - 1);
                    }
                    // Row-major cell index, clamped to the last cell.
                    cellIndex = rowCellIndex * columnCells + columnCellIndex;   
                    if(cellIndex > (cellCount - 1)) {
                        cellIndex = (cellCount - 1);
                    }
                    location = (float)statistics[2][cellIndex];
                    scale = (float)statistics[3][cellIndex];
         
                    // Candidate test: with location 1000, scale 50 and thresholdScale 3, the pixel
                    // must exceed 1150.
                    if (pixCndt > (location + owner.thresholdScale * scale)) { 
                        tonAutour[2] = owner.pixelData[idPix - Largeur]; // px,py-1
                        tonAutour[3] = owner.pixelData[idPix + Largeur]; // px,py+1

                        tonAutour[4] = owner.pixelData[idPix - Largeur - 1]; // px-1,py-1  
                        tonAutour[5] = owner.pixelData[idPix - Largeur + 1]; // px+1,py-1

                        tonAutour[6] = owner.pixelData[idPix + Largeur - 1]; // px-1,py+1 
                        tonAutour[7] = owner.pixelData[idPix + Largeur + 1]; // px+1,py+1 

                        tonAutourCFA[2] = owner.pixelData[idPix - 2 * Largeur]; // px,py-2
                        tonAutourCFA[3] = owner.pixelData[idPix + 2 * Largeur]; // px,py+2
                        tonAutourCFA[4] = owner.pixelData[idPix - 2 * Largeur - 2]; // px-2,py-2  
                        tonAutourCFA[5] = owner.pixelData[idPix - 2 * Largeur + 2]; // px+2,py-2
                        tonAutourCFA[6] = owner.pixelData[idPix + 2 * Largeur - 2]; // px-2,py+2
                        tonAutourCFA[7] = owner.pixelData[idPix + 2 * Largeur + 2]; // px+2,py+2

                        // A candidate survives if any group of four lies entirely below it: the
                        // cross at distance 1, the diagonals at distance 1, the cross at distance
                        // 2, or the diagonals at distance 2.
                        if ((tonAutour[0] < pixCndt && tonAutour[1] < pixCndt && tonAutour[2] < pixCndt && tonAutour[3] < pixCndt)
                                || (tonAutour[4] < pixCndt && tonAutour[5] < pixCndt && tonAutour[6] < pixCndt && tonAutour[7] < pixCndt)
                                || (tonAutourCFA[0] < pixCndt && tonAutourCFA[1] < pixCndt && tonAutourCFA[2] < pixCndt && tonAutourCFA[3] < pixCndt)
                                || (tonAutourCFA[4] < pixCndt && tonAutourCFA[5] < pixCndt && tonAutourCFA[6] < pixCndt && tonAutourCFA[7] < pixCndt)) { 
                            // Continuing the example, threshold is 1055. A nearMedian of 1050 and
                            // a farMedian of 1020 pass, since 1050 < 1122 and 1020 < 1055.
                            threshold = location + 1.1f * scale;
                            double nearMedian = ArrayStatistics.median(tonAutour, false);
                            double farMedian = ArrayStatistics.median(tonAutourCFA, false);
                            if((nearMedian < 1.1*farMedian) && (farMedian < threshold)){
                               owner.incrementCorrectedCount();
                               // 0xff marks a hot pixel over the owner's 0x7f default. Strips
                               // cover disjoint rows, so each entry is written by at most one
                               // worker.
                               owner.hotPixelMap[idPix] = (byte)0xff;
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
     * get() rethrows a failure of the scan as an ExecutionException, which is shown in an error
     * dialog. Interruption and cancellation are ignored.
     */
    @Override
    public void done() {
        try {
            get();
        } catch (InterruptedException ignore) {} 
         catch (ExecutionException e) {
            ModuleErrorDialog.showModuleError(e, new String("CosmeticHotPixelCorrectionCalibratorWorker"));
        } catch (CancellationException ex) {
            
        }
    }

    /**
     * Runs on the pool thread executing this worker, while the owner polls isDone.
     */
    @Override
    protected Object doInBackground() {
        return detectMonoHotPixels();
    }
}
