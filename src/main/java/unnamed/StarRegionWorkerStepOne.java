package unnamed;

import java.util.ArrayList;
import java.util.Arrays;

import com.dalrivio.astropixelprocessor.ConsolePanel;

import javax.swing.SwingWorker;

/**
 * Worker (threaded) filling up star regions and collecting
 * the size histogram in the owning StarIdentifierWorker instance.
 * 
 */
class StarRegionWorkerStepOne extends SwingWorker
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
	public StarRegionWorkerStepOne(StarIdentifierWorker context, int startRow, int endRow)
	{
    // One instance scans rows startRow to endRow - 1 over the columns inside the border. It runs
    // once, since pixelIndices is dropped at the end.
    owner = context;
    this.startRow = startRow;
    this.endRow = endRow;
	}

	/**
	 * Do all the leg work here, at the worker level.
	 */
	protected Void scanRows()
	{
		int pixelIndex;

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
					// Every new region takes a label, and a dropped region gives it back, so the
					// counter ends at the number of kept regions.
					int regionLabel = owner.labelCounter.incrementAndGet();
          StarImageData.regionLabels[pixelIndex] = regionLabel; //write the regionlabel into the regionlabels bitmap
					// The seed is listed here, but regionSize counts only pixels added by
					// fillRegion, so n is regionSize + 1.
					pixelIndices.add(Integer.valueOf(pixelIndex));
					boolean stackOverflowProbablyPresent = false;
					regionSize = 0;

					try
					{
						// Deep recursion on a large bright area can overflow the stack. The region
						// is then dropped rather than the pass failing.
						this.fillRegion(pixelIndex, x, y, regionLabel);
					}
					catch (java.lang.StackOverflowError e)
					{
						ConsolePanel.writeLine("3) ANALYSE STARS: " + owner.context.imageName
								+ ": identifying star candidates: StackOverflowError probably due to large very bright structure in the data... ");
						stackOverflowProbablyPresent = true;
					}

					int n = pixelIndices.size();

					if (owner.context.isCcd)
					{
						int minRegionSize = 8;
						int maxRegionSize = 2000;

						// This keeps regionSize from 8 to 1999, which is 9 to 2000 pixels and fits
						// the 2001 size bins.
						if (regionSize < minRegionSize || regionSize >= maxRegionSize || stackOverflowProbablyPresent == true)
						{
              // wrong size or overflow: release the region
              for (int i=0; i<n; i++)
              {
                int a = (Integer) pixelIndices.get(i);
                StarImageData.regionLabels[a] = 0; 
              }
							owner.labelCounter.decrementAndGet(); // decrements the actually used counter variable
						}
						else
						{
              // throw out blobs whose fainter pixels average less than 4 times the noise

							float faintFluxSum = 0f;
							float[] sortedFlux = new float[n];

							// collect the flux of the region's pixels
							for (int m = 0; m < n; m++)
							{
								int a = (Integer) pixelIndices.get(m);
								sortedFlux[m] = StarImageData.pixelFlux[a];
							}

							Arrays.sort(sortedFlux); //sort n pixels

							// sum all but the 7 brightest pixels
							int limit = n - 7;

							// n is at least 9 here, so at least the 2 faintest pixels remain.
							for (int l = 0; l < limit; l++)
								faintFluxSum += sortedFlux[l];

							// Mean of the remaining pixels in noise units. Example: two pixels
							// summing to 8 with noiseSigma 1 give 4, which is kept.
							float cutoff = faintFluxSum / (n - 7.0f) / owner.context.noiseSigma;

							if (cutoff < 4)
							{
                //not bright enough, throw it out
								for (int i=0; i<n; i++)
								{
                  int a = (Integer) pixelIndices.get(i);
                  StarImageData.regionLabels[a] = 0; 
								}
								owner.labelCounter.decrementAndGet(); // decrements the actually used counter variable
							}
							else
							{
								// The bin index is the pixel count including the seed.
								owner.incrementSizeBin(pixelIndices.size());
							}
						}
					}
					else
					{
						// for all DSLR images...
						int minRegionSize = 3;
						int maxRegionSize = 2000;

						// regionSize 3 to 1999 means n is at least 4, so at least 2 pixels remain
						// for the mean below.
						if (regionSize < minRegionSize || regionSize >= maxRegionSize || stackOverflowProbablyPresent == true)
						{
              // wrong size or overflow: release the region
              for (int i=0; i<n; i++)
              {
                int a = (Integer) pixelIndices.get(i);
                StarImageData.regionLabels[a] = 0; 
              }
							owner.labelCounter.decrementAndGet(); // decrements the actually used counter variable
						}
						else
						{
              // throw out blobs whose fainter pixels average less than 4 times the noise

							float faintFluxSum = 0f;
							float[] sortedFlux = new float[n];

							// collect the flux of the region's pixels
							for (int m = 0; m < n; m++)
							{
								int a = (Integer) pixelIndices.get(m);
								sortedFlux[m] = StarImageData.pixelFlux[a];
							}

							Arrays.sort(sortedFlux); //sort n pixels

							// sum all but the 2 brightest pixels
							int limit = n - 2;

							for (int l = 0; l < limit; l++)
								faintFluxSum += sortedFlux[l];

							float cutoff = faintFluxSum / (n - 2.0f) / owner.context.noiseSigma;

							if (cutoff < 4)
							{
                //not bright enough, throw it out
								for (int i=0; i<n; i++)
								{
                  int a = (Integer) pixelIndices.get(i);
                  StarImageData.regionLabels[a] = 0; 
								}
								owner.labelCounter.decrementAndGet(); // decrements the actually used counter variable
							}
							else
							{
								owner.incrementSizeBin(pixelIndices.size());
							}
						}
					} // else [if (isCCD)]

					// The list is reused for the next region.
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
			// This is a four-connected fill. Neighbour indices are not bounds checked, so the mask
			// must be zero where a neighbour would fall outside the image. Recursion stops once
			// regionSize passes 2000, but checks already inside a frame still add, so the caller
			// rejects anything from 2000 up.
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
