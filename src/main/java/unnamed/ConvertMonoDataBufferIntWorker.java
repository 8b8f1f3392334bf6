/*
 * Converts rows startRow up to endRow of a MonoDataBuffer's flat int samples into its
 * two-dimensional int array on a SwingWorker background thread, writing in place into the shared
 * buffer. doInBackground delegates to convertRows, and done passes any failure to
 * ModuleErrorDialog.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class ConvertMonoDataBufferIntWorker extends SwingWorker {

    private int startRow, endRow;
    final MonoDataBuffer buffer;

    public ConvertMonoDataBufferIntWorker(final MonoDataBuffer buffer, int startRow,
            int endRow) {
        this.buffer = buffer;
        this.startRow = startRow;
        this.endRow = endRow;
    }

    protected Void convertRows() {

        if (isCancelled()) {
            return null;
        }

        int row, idx, firstSample;
        setProgress(1);

        // A float avoids integer truncation in the progress fraction; with an empty range the loop
        // never runs, so this is never divided by as zero.
        final float rowCount = endRow - startRow; 

        for (row = startRow; row < endRow; row++) {

            // The source row is shifted by rowOffset and starts past baseOffset, while the
            // destination uses the unshifted row index.
            firstSample = buffer.rowStride * (row + buffer.rowOffset) + buffer.baseOffset;

            // read each sample as unsigned, shift by the offset and rescale
            for (idx = 0; idx < buffer.columnCount; idx++) {
                buffer.intData2D[row][idx] = (int) ((buffer.scale *
                        (buffer.intData[firstSample + idx] & 0xffffffffl) -
                        MonoDataBuffer.unsignedIntOffset) / buffer.scale);
            }

            // Maps loop position onto 5..95, so rows 0 to 10 at row 5 give 5 + 90*5/10 = 50.
            setProgress(5 + (int)(90f * (row - startRow) / rowCount));

        }

        setProgress(100);

        return null;
    }

     @Override
     public void done() {
         // get rethrows an exception from convertRows wrapped in ExecutionException; cancellation
         // and interruption are dropped silently.
         try {
             get();
         } catch (InterruptedException ignore) {
         } catch (ExecutionException e) {
             ModuleErrorDialog.showModuleError(e, new String("ConvertMonoDataBufferIntWorker"));
         } catch (CancellationException ignore) {
         }
     }

     @Override
     protected Object doInBackground() {
         return convertRows();
     }
}
