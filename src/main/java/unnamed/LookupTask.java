package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Applies the lookup table to all image pixels in a single pass over
 * a range of rows.
 *
 */
class LookupTask extends SwingWorker {

    final ImageProcessor owner;
    int startRow, endRow;

    /**
     * Creates a lookup task for the specified rows.
     *
     * @param owner the image processor this task acts on
     * @param startRow the first row to process
     * @param endRow the exclusive end row of the range
     */
    public LookupTask(final ImageProcessor owner, int startRow, int endRow) {
        // startRow is inclusive and endRow exclusive. Neither is checked.
        this.owner = owner;
        this.startRow = startRow;
        this.endRow = endRow;
    }

    /**
     * Applies the lookup table to every channel/pixel in the row range.
     *
     * <p>All channels are transformed via the same lookup table.
     *
     * @return always {@code null}
     */
    protected Void process() {
        // Cancellation is checked only here. Once started, the whole range is finished.
        if (this.isCancelled()) {
            return null;
        } else {
            this.setProgress(1);
            double height = this.endRow - this.startRow;
            for (int y = this.startRow; y < this.endRow; ++y) {
                for (int x = 0; x < this.owner.width; ++x) {
                    for (int p = 0; p < this.owner.channels; ++p) { // lookup does not care about color
                        // The mask reads the short as unsigned 0..65535, so lookupTable needs
                        // 65536 entries. Results above 32767 are stored negative and read back
                        // through the same mask.
                        this.owner.pixels[p][y][x] = (short)this.owner.lookupTable[this.owner.pixels[p][y][x] & 65535];
                    }
                }
                // With 100 rows, row 49 gives 2 + 0.49 * 97 = 49.
                this.setProgress((int)(2.0D + (y - this.startRow) / height * 97.0D));
            }
            this.setProgress(100);
            return null;
        }
    }
    
    @Override
    public void done() {
        try {
            // Failures from process() are caught and dropped here.
            this.get();
        } catch (InterruptedException | ExecutionException | CancellationException ignore) {}
    }

    @Override
    protected Object doInBackground() {
        return process();
    }
}
