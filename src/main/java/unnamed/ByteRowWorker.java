/*
 * Copies one band of the image at index 1 of a ByteLoader's sources into that loader's byte array,
 * for a half-open range of rows, so several workers can fill disjoint rows at once.
 */
package unnamed;

import java.awt.image.BufferedImage;

import javax.swing.SwingWorker;

class ByteRowWorker extends SwingWorker
{
    ByteRowWorker(ByteLoader owner, int startRow, int endRow)
    {
        super();
        this.owner = owner;

        this.startRow = startRow;
        this.endRow = endRow;

        if(this.endRow > owner.rowCount)
            this.endRow = owner.rowCount;
    }

    protected float[] copyRows()
    {
        int rowOffset;
        int x;

        for(int y = startRow; y < endRow; y++)
        {
            if(isCancelled() == true)
            {
                return null;
            }

            // Pixel (x, y) lands at x + y * width; with width 100, pixel (5, 2) goes to index 205.
            rowOffset = y * owner.width;

            // The byte cast keeps the low 8 bits, so a sample of 200 is stored as -56.
            for(x = 0; x < owner.width; x++)
                owner.data[x + rowOffset] = (byte)((BufferedImage)owner.sources[1]).getRaster().getSample(x, y, owner.band);
        }

        return null;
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
            ModuleErrorDialog.showModuleError(e, new String("LoadIntegrationLayerByteWorker"));
        }
        catch(java.util.concurrent.CancellationException e)
        {
        }
    }

    protected Object doInBackground()
    {
        return copyRows();
    }

    private int startRow, endRow;
    final ByteLoader owner;
}
