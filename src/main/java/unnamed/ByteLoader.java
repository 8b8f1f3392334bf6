/*
 * Loads one band of a frame into a byte array by splitting rows [0, rowCount) into one range per
 * thread of the shared executor and running a ByteRowWorker on each range. The loader waits for
 * the workers in order, polling each until it is done. An interrupt, a worker failure or a
 * cancellation cancels every unfinished worker and makes the result null; otherwise the filled
 * data array is returned. done() reports a failure in a dialog and then drops the references to
 * data and sources.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import javax.swing.SwingWorker;

public class ByteLoader extends SwingWorker
{
    public ByteLoader(int rowCount, int width, int bands, int band, byte[] data, Object[] sources)
    {
        super();

        this.rowCount = rowCount;
        this.width = width;
        this.bands = bands;
        this.band = band;
        this.data = data;
        this.sources = sources;
    }

    protected byte[] loadData()
    {
        if(isCancelled() == true)
        {
            return null;
        }

        // one row range per worker thread
        int threadCount = AstroPixelProcessor.threadCount;
        // Adding 1 rounds the chunk up so the ranges cover every row: rowCount 10 with 4 threads
        // gives chunkSize 3 and ranges [0,3), [3,6), [6,9), [9,10). With rowCount 3 the last range
        // is [3,3) and does nothing.
        int chunkSize = (rowCount / threadCount) + 1;
        int[][] ranges = new int[threadCount][2];

        for(int i = 0; i < threadCount; i++)
        {
            ranges[i][0] = i * chunkSize;
            ranges[i][1] = (i * chunkSize) + chunkSize;

            if(ranges[i][1] > rowCount)
                ranges[i][1] = rowCount;
        }

        ByteRowWorker[] working = new ByteRowWorker[threadCount];

        for(int i = 0; i < threadCount; i++)
        {
            working[i] = new ByteRowWorker(this, ranges[i][0], ranges[i][1]);
            AstroPixelProcessor.executor.submit(working[i]);
        }

        for(int i = 0; i < threadCount; i++)
        {
            // Sleeps 1 ms between checks; if this thread is interrupted while waiting, all
            // unfinished workers are cancelled and null is returned.
            while(working[i].isDone() == false)
            {
                try
                {
                    Thread.sleep(1);
                }
                catch(java.lang.InterruptedException e)
                {
                    if(working != null)
                    {
                        for(int i2 = 0; i2 < threadCount; i2++)
                        {
                            if(working[i2] != null)
                            {
                                if(working[i2].isDone() == false)
                                    working[i2].cancel(true);

                                working[i2] = null;
                            }
                        }

                        working = null;
                    }

                    return null;
                }
            }

            try
            {
                // get rethrows a failure or cancellation of the worker, which cancels this loader
                // and leads to the cleanup below.
                working[i].get();
                working[i] = null;
            }
            catch(java.lang.InterruptedException e)
            {
                cancel(true);
            }
            catch(java.util.concurrent.ExecutionException e)
            {
                cancel(true);
            }
            catch(java.util.concurrent.CancellationException e)
            {
                cancel(true);
            }

            if(isCancelled() == true)
            {
                if(working != null)
                {
                    for(int i2 = 0; i2 < threadCount; i2++)
                    {
                        if(working[i2] != null)
                        {
                            if(working[i2].isDone() == false)
                                working[i2].cancel(true);

                            working[i2] = null;
                        }
                    }

                    working = null;
                }

                return null;
            }
        }

        working = null;

        return data;
    }

    public void done()
    {
        try
        {
            get();
        }
        catch (java.lang.InterruptedException e)
        {
        }
        catch (java.util.concurrent.ExecutionException e)
        {
            // A failed load is shown under the module name LoadIntegrationLayerByte; interruption
            // and cancellation pass silently.
            ModuleErrorDialog.showModuleError(e, new String("LoadIntegrationLayerByte"));
        }
        catch(java.util.concurrent.CancellationException e)
        {
        }

        // Runs after get, so the arrays are released whatever the outcome.
        data = null;
        sources = null;
    }

    protected Object doInBackground()
    {
        return loadData();
    }

    private int bands;
    int band, rowCount, width;
    byte[] data;
    Object[] sources;
}
