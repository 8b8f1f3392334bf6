package unnamed;

import java.util.ArrayList;

import com.dalrivio.astropixelprocessor.ConsolePanel;

import javax.swing.SwingWorker;

/**
 * Worker (threaded) filling up star regions and collecting
 * the luminosity histogram in the owning StarIdentifierWorker instance.
 * 
 */
class StarRegionWorkerStepTwo extends SwingWorker
{
  /**
   * Pixel area gleaned from flood fill.
   */
  private int regionSize;

  /**
   * Which (unaltered) image rows will be evaluated. 
   */
  private int startRow, endRow;

  /**
   * Pixel indices of the region currently being filled.
   */
  private ArrayList pixelIndices = new ArrayList();

  /**
   * Construct worker responsible for the given image row range.
   * 
   * @param context The owning StarIdentifierWorker instance.
   * @param startRow the initial row to work on
   * @param endRow the ending row to work on
   */
  public StarRegionWorkerStepTwo(StarIdentifierWorker context, int startRow, int endRow)
  {
    owner = context;
    this.startRow = startRow;
    this.endRow = endRow;
  }

  /**
   * Do all the leg work here, at the worker level.
   */
  protected Void scanRows()
  {
    // The scan and fill match StarRegionWorkerStepThree. Every region that passes the area test
    // of step three adds its total flux, in units of the noise sigma, to the luminosity
    // histogram, where bin i stands for kappa i / 10. Regions keep their labels, so each is
    // counted once; neither the labels nor pixelMask are pruned here.
    int pixelIndex;
    int lastBin = owner.luminosityHistogram.length - 1;

    for (int y = startRow; y < endRow; y++)
    {
      int rowStart = owner.context.width * y;

      for (int x = owner.context.border; x < owner.context.width - owner.context.border; x++)
      {
        pixelIndex = x + rowStart;

        // an unlabelled mask pixel starts a new region. A region can reach into the rows of
        // another worker, so it is claimed and filled under one lock, and the test is made
        // again inside it.
        if (StarImageData.pixelMask[pixelIndex] != 0 && StarImageData.regionLabels[pixelIndex] == 0)
        synchronized (StarImageData.regionLabels)
        {
          if (StarImageData.pixelMask[pixelIndex] == 0 || StarImageData.regionLabels[pixelIndex] != 0)
            continue;
          int regionLabel = owner.labelCounter.incrementAndGet();
          StarImageData.regionLabels[pixelIndex] = regionLabel; //write the regionlabel into the regionlabels bitmap
          pixelIndices.add(Integer.valueOf(pixelIndex));
          boolean stackOverflowProbablyPresent = false;
          regionSize = 0;

          try
          {
            this.fillRegion(pixelIndex, x, y, regionLabel);
          }
          catch (java.lang.StackOverflowError e)
          {
            ConsolePanel.writeLine("3) ANALYSE STARS: " + owner.context.imageName + ": identifying star candidates: " + "StackOverflowError probably due to large very bright structure in the data... ");
            stackOverflowProbablyPresent = true;
          }

          int n = pixelIndices.size();

          if (regionSize >= owner.context.lowerAreaLimit && regionSize < 2000 && stackOverflowProbablyPresent == false)
          {
            // total flux of the region
            float regionFlux = 0f;

            for (int m = 0; m < n; m++)
            {
              int a = (Integer) pixelIndices.get(m);
              regionFlux += StarImageData.pixelFlux[a];
            }

            // Example: a total of 11.4 with noiseSigma 2 is 5.7 sigma and lands in bin 57.
            int bin = (int) (10 * regionFlux / owner.context.noiseSigma);
            if (bin < 0)
              bin = 0;
            if (bin > lastBin)
              bin = lastBin;
            owner.incrementLuminosityBin(bin);
          }
          else
          {
            // not counted, but the labels stay so the region is not filled again in this pass
            owner.labelCounter.decrementAndGet(); // decrements the actually used counter variable
          }

          pixelIndices.clear();
        } // if (unlabelled mask pixel)
      } // for x

      // Cancellation is checked once per row, not per region.
      if (isCancelled())
        return null;
    } // for y

    pixelIndices = null;

    return null;
  } // scanRows

  /**
   * Recursive flood-fill.
   * 
   * @param pixelIndex the pixel index
   * @param x the pixel column
   * @param y the pixel row
   * @param label the region label to assign
   */
  private void fillRegion(int pixelIndex, int x, int y, int label)
  {
    //note we are recursively calling ourselves in here.

    if (! (regionSize > 2000 ))
    {
      // pixel above
      int neighbourIndex = pixelIndex - owner.context.width;
      if (StarImageData.pixelMask[neighbourIndex] != 0 && StarImageData.regionLabels[neighbourIndex] == 0)
      {
        regionSize++;
        pixelIndices.add(Integer.valueOf(neighbourIndex));
        StarImageData.regionLabels[neighbourIndex] = label;
        this.fillRegion(neighbourIndex, x, y - 1, label); // go up hence y-1
      }

      // pixel to the left
      neighbourIndex = pixelIndex - 1;
      if (StarImageData.pixelMask[neighbourIndex] != 0 && StarImageData.regionLabels[neighbourIndex] == 0)
      {
        regionSize++;
        pixelIndices.add(Integer.valueOf(neighbourIndex));
        StarImageData.regionLabels[neighbourIndex] = label;
        this.fillRegion(neighbourIndex, x - 1, y, label); // go to the left
      }

      // pixel to the right
      neighbourIndex = pixelIndex + 1;
      if (StarImageData.pixelMask[neighbourIndex] != 0 && StarImageData.regionLabels[neighbourIndex] == 0)
      {
        regionSize++;
        pixelIndices.add(Integer.valueOf(neighbourIndex));
        StarImageData.regionLabels[neighbourIndex] = label;
        this.fillRegion(neighbourIndex, x + 1, y, label); // go to the right
      }

      // pixel below
      neighbourIndex = pixelIndex + owner.context.width;
      if (StarImageData.pixelMask[neighbourIndex] != 0 && StarImageData.regionLabels[neighbourIndex] == 0)
      {
        regionSize++;
        pixelIndices.add(Integer.valueOf(neighbourIndex));
        StarImageData.regionLabels[neighbourIndex] = label;
        this.fillRegion(neighbourIndex, x, y + 1, label); // go further down
      }
    }
  } // fillRegion
  
  /**
   * Shortcut reference to sweeping instance.
   */
  final StarIdentifierWorker owner;
  
  /**
   * Run worker.
   */
  @Override
  protected Object doInBackground()
  {
    return scanRows();
  }
} // class
