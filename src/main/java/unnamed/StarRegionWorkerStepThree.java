package unnamed;

import java.util.ArrayList;

import com.dalrivio.astropixelprocessor.ConsolePanel;

import javax.swing.SwingWorker;

/**
 * Worker (threaded) filling up star regions and removing
 * regions that are too small, too large or too faint.
 * 
 */
class StarRegionWorkerStepThree extends SwingWorker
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
   * Minimum total flux a region needs to be kept.
   */
  private float minFlux;

  /**
   * Construct worker responsible for the given image row range.
   * 
   * @param context The owning StarIdentifierWorker instance.
   * @param startRow the initial row to work on
   * @param endRow the ending row to work on
   * @param minFlux the minimum total flux of a kept region
   */
  public StarRegionWorkerStepThree(StarIdentifierWorker context, int startRow, int endRow, float minFlux)
  {
    owner = context;
    this.startRow = startRow;
    this.endRow = endRow;
    this.minFlux = minFlux;
  }

  /**
   * Do all the leg work here, at the worker level.
   */
  protected Void scanRows()
  {
    // The scan and fill match StarRegionWorkerStepOne, but a dropped region is erased from both
    // regionLabels and pixelMask, so afterwards the mask holds only kept regions.
    int pixelIndex;

    for (int y = startRow; y < endRow; y++)
    {
      int rowStart = owner.context.width * y;

      for (int x = owner.context.border; x < owner.context.width - owner.context.border; x++)
      {
        pixelIndex = x + rowStart;

        // an unlabelled mask pixel starts a new region. A region can reach into the rows of
        // another worker, so claiming, filling and keeping or erasing it run under one lock, and
        // the test is made again inside it.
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

          // regionSize excludes the seed, so a kept region has at least lowerAreaLimit + 1 pixels
          // and at most 2000.
          if (regionSize >= owner.context.lowerAreaLimit && regionSize < 2000 && stackOverflowProbablyPresent == false)
          {
            // keep large enough blobs of sufficient brightness
            float regionFlux = 0f;

            // total flux of the region
            for (int m = 0; m < n; m++)
            {
              int a = (Integer) pixelIndices.get(m);
              regionFlux += StarImageData.pixelFlux[a];
            }

            // minFlux is kappa times noiseSigma, compared with the sum over all region pixels.
            // Example: kappa 5.7 and noiseSigma 2 need a total of 11.4.
            if (regionFlux < minFlux)
            {
              for (int i=0; i<n; i++)
              {
                int a = (Integer) pixelIndices.get(i);
                StarImageData.regionLabels[a] = 0;
                // Clearing the mask too stops later scan positions in this pass from starting the
                // same region again.
                StarImageData.pixelMask[a] = 0;
              }
              owner.labelCounter.decrementAndGet(); // decrements the actually used counter variable
            }
          }
          else
          {
            for (int i=0; i<n; i++)
            {
              int a = (Integer) pixelIndices.get(i);
              StarImageData.regionLabels[a] = 0;
              StarImageData.pixelMask[a] = 0;
            }
            // The counter thus ends at the number of kept regions, which becomes the candidate
            // count.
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
      // Same four-connected fill as step one: recursion stops once regionSize passes 2000, and
      // neighbours are not bounds checked.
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
