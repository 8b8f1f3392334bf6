/*
 * Converts rows startRow up to endRow of a MonoDataBuffer's flat short samples into its
 * two-dimensional short array on a SwingWorker background thread, writing in place into the shared
 * buffer. doInBackground delegates to convertRows, and done passes any failure to
 * ModuleErrorDialog.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class ConvertMonoDataBufferShortWorker extends SwingWorker {

    private int startRow, endRow;
    final MonoDataBuffer buffer;

    public ConvertMonoDataBufferShortWorker(final MonoDataBuffer buffer, int startRow,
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

        // A float keeps the progress fraction from integer truncation; an empty range skips the
        // loop, so a zero here is never a divisor.
        final float rowCount = endRow - startRow; 

        for (row = startRow; row < endRow; row++) {

            // The source row is shifted by rowOffset past baseOffset, but shortData2D is indexed
            // by the unshifted row.
            firstSample = buffer.rowStride * (row + buffer.rowOffset) + buffer.baseOffset;

            // read each sample as unsigned, shift by the offset and rescale
            for (idx = 0; idx < buffer.columnCount; idx++) {
                buffer.shortData2D[row][idx] = (short) ((buffer.scale *
                        (buffer.shortData[firstSample + idx] & 0xffff) -
                        MonoDataBuffer.unsignedShortOffset) / buffer.scale);
            }

            // Progress spans 5..95: rows 4 to 8 at row 6 give 5 + 90*2/4 = 50.
            setProgress(5 + (int)(90f * (row - startRow) / rowCount));

        }

        setProgress(100);

        return null;
    }

     @Override
     public void done() {
         // get surfaces an exception thrown in convertRows as ExecutionException; cancellation and
         // interruption are ignored.
         try {
             get();
         } catch (InterruptedException ignore) {
         } catch (ExecutionException e) {
             ModuleErrorDialog.showModuleError(e, new String("ConvertMonoDataBufferShortWorker"));
         } catch (CancellationException ignore) {
         }
     }

     @Override
     protected Object doInBackground() {
         return convertRows();
     }
}
