/*
 * Finds star candidate regions in a StarImageData image by running three passes of row-band
 * workers on the shared executor and deriving thresholds between the passes. The step-one bands
 * flood-fill mask pixels into regions and feed each kept region's pixel count to incrementSizeBin.
 * buildFwhmSamples, computeFwhmEstimates and refineSizeLimits then run in that order to turn this
 * size histogram into an FWHM estimate and a lower area limit in context. After the step-two
 * bands, the luminosity histogram is scanned to pick a kappa and a minimum flux. The step-three
 * bands use these to erase regions that are too small, too large or too faint, leaving the
 * candidate count. Before each pass the static regionLabels array is cleared and labelCounter
 * reset, because every pass labels from scratch.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.SwingWorker;

/**
 * Worker which identifies regions which might be stars.
 * 
 */
public class StarIdentifierWorker extends SwingWorker
{
	/**
	 * The owning instance.
	 */
	final StarImageData context;

	/**
	 * Object representing the shared label counter.
	 */
	AtomicInteger labelCounter;

	/**
	 * Histogram of the pixel areas of the accepted regions.
	 */
	private int[] sizeHistogram = new int[2001];

	/**
	 * The minimum of the FWHM samples.
	 */
	private float minFwhm;

	/**
	 * The median of the FWHM samples.
	 */
	private float medianFwhm;

	/**
	 * The spread of the FWHM samples around the median.
	 */
	private double fwhmSpread;

	/**
	 * The centre of the FWHM samples around the median.
	 */
	private double fwhmCenter;

	/**
	 * The FWHM samples array.
	 */
	private double[] fwhmSamples;

	/**
	 * The histogram starting point.
	 */
	private int histogramStart;

	/**
	 * The histogram of candidate luminosities.
	 */
	int[] luminosityHistogram = new int[30000];

	/**
	 * Construct a StarIdentifierWorker instance.
	 * 
	 * @param imageData The owning instance.
	 */
	public StarIdentifierWorker(StarImageData imageData)
	{
		this.context = imageData;
	}

	/**
	 * Build the FWHM samples
	 */
	private void buildFwhmSamples()
	{
		// Area bins are kept while sqrt(area) stays at or below this limit, so 20 admits regions
		// of up to 400 pixels and the wider 40 admits up to 1600; the square root of a region's
		// pixel count serves as its width sample.
		int sizeFWHMLimit = 20;
		int nInHistogram = 0;

		// On a new instance histogramStart is still 0 here, since refineSizeLimits only sets it
		// afterwards, so every bin from 0 upward counts.
		for (int i = histogramStart; i < sizeHistogram.length; i++)
		{
			if (Math.sqrt(i) <= sizeFWHMLimit)
				nInHistogram += sizeHistogram[i];
		}

		// With fewer than 32 regions of up to 400 pixels, the count is redone with the 1600-pixel
		// bound before the array is sized.
		if (nInHistogram < 32)
		{
			// not enough candidates found: widen the limit
			sizeFWHMLimit = 40;

			nInHistogram = 0;

			for (int i = histogramStart; i < sizeHistogram.length; i++)
			{
				if (Math.sqrt(i) <= sizeFWHMLimit)
					nInHistogram += sizeHistogram[i];
			}
		}

		// The array holds exactly nInHistogram entries because the fill loop below walks the same
		// bins with the same bound; a change to the bound must be made in both loops.
		fwhmSamples = new double[nInHistogram];
		int k = 0;

		for (int i = histogramStart; i < sizeHistogram.length; i++)
		{
			if (Math.sqrt(i) <= sizeFWHMLimit)
			{
				for (int j = 0; j < sizeHistogram[i]; j++)
				{
					fwhmSamples[k] = Math.sqrt(i);

					// pull samples below 8 further down, but not below 2
					if (fwhmSamples[k] < 8)
					{
						// Example: area 16 gives 4, lowered by (8-4)/4 = 1 to 3; area 49 gives 7,
						// lowered to 6.75; area 4 gives 2, lowered to 0.5 and then raised to 2
						// below.
						fwhmSamples[k] = fwhmSamples[k] - (8 - fwhmSamples[k]) / 4;

						if (fwhmSamples[k] < 2)
							fwhmSamples[k] = 2;
					}

					k++;
				}
			}
		}
	}

	/**
	 * Get what we can from the fwhm samples we derived.
	 */
	private void computeFwhmEstimates()
	{
		// Needs a non-empty fwhmSamples; identifyStars only calls this with at least 6 samples.
		minFwhm = (float) ArrayStatistics.min(fwhmSamples);
		medianFwhm = (float) ArrayStatistics.median(fwhmSamples);
		fwhmSpread = ArrayStatistics.spreadAround(fwhmSamples, medianFwhm, true);
		fwhmCenter = ArrayStatistics.centerAround(fwhmSamples, medianFwhm, true);

		// Narrow spread with the minimum well below the median. Example: median 4, spread 1,
		// centre 3, minimum 2: 1 < 1.5 and 2 < 2.5, so the estimate is 2.5, raised to the midpoint
		// 3; the uncertainty (2·1+3)/3 ≈ 1.67 is then capped at 0.25·3 = 0.75.
		if (fwhmSpread < 0.5 * fwhmCenter && minFwhm < medianFwhm - 1.5 * fwhmSpread)
		{
			// estimate at the median minus 1.5 spreads
			context.fwhmEstimate = (float) (medianFwhm - 1.5 * fwhmSpread);

			// but not below the midpoint of median and minimum
			if ((medianFwhm + minFwhm) / 2 > context.fwhmEstimate)
			{
				context.fwhmEstimate = (medianFwhm + minFwhm) / 2;
			}

			context.fwhmUncertainty = (float) ((2 * fwhmSpread + fwhmCenter) / 3);
		}
		else if (fwhmSpread >= fwhmCenter)
		{
			// Spread at least as large as the centre: the estimate leans towards the minimum, two
			// parts minimum to one part widened minimum, and is again never below the midpoint of
			// median and minimum.
			float width = (float) (minFwhm + (fwhmSpread - fwhmCenter) / 2);
			context.fwhmEstimate = (width + 2 * minFwhm) / 3;

			if ((medianFwhm + minFwhm) / 2 > context.fwhmEstimate)
				context.fwhmEstimate = (medianFwhm + minFwhm) / 2;

			context.fwhmUncertainty = (float) (0.25 * context.fwhmEstimate);
		}
		else
		{
			// Otherwise the midpoint of median and minimum is used directly.
			context.fwhmEstimate = (medianFwhm + minFwhm) / 2;
			context.fwhmUncertainty = (float) ((fwhmSpread + fwhmCenter) / 2);
		}

		// Whichever branch ran, the uncertainty ends at no more than a quarter of the estimate.
		if (context.fwhmUncertainty > 0.25 * context.fwhmEstimate)
			context.fwhmUncertainty = (float) (0.25 * context.fwhmEstimate);
	}

	/**
	 * Refine sizing limits.
	 */
	private void refineSizeLimits()
	{
		float SIZE_FWHM_LIMIT = 20;
		int n;

		if (context.fwhmEstimate >= 5)
		{
			// For an estimate of 5 or more this equals floor(5·fwhm), so 6 gives 30; below 5 it is
			// floor(fwhm³/5), so 3 gives 5. The result is an area bin, matching the size histogram
			// index.
			histogramStart = (int) Math.floor(5 / context.fwhmEstimate * Math.pow(context.fwhmEstimate, 2.0));
		}
		else
		{
			histogramStart = (int) Math.floor(context.fwhmEstimate / 5 * Math.pow(context.fwhmEstimate, 2.0));
		}

		// iteratively lower the size requirement until we get enough candidates.
		int minHistogramStart = (int) Math.floor(Math.pow(context.fwhmEstimate - context.fwhmEstimate / 2.0, 2.0)) + 1;
		// minHistogramStart, set just above, is one more than the area of a square half the
		// estimate wide: for an estimate of 3 that is floor(2.25)+1 = 3.
		boolean lowered = true;
		boolean enoughCandidates = false;

		// The start steps down one bin at a time until the regions at or above it reach
		// targetStarCount. Lowering stops at the detector floor (8 for CCD, 3 otherwise) or,
		// while the start is under 20, once it drops below minHistogramStart.
		while (!enoughCandidates && lowered)
		{
			n = 0;
			// Counts every accepted region whose area is at or above the current start; if the
			// start is 2001 or more this sums nothing and the start steps down one bin per pass.
			for (int i = histogramStart; i < sizeHistogram.length; i++)
				n += sizeHistogram[i];

			if (n < context.targetStarCount)
			{
				histogramStart--;

				if (context.isCcd)
				{
					if (histogramStart >= 8)
					{
						lowered = true;
					}
					else
					{
						lowered = false;
						histogramStart = 8;
					}
				}
				else
				{
					if (histogramStart >= 3)
					{
						lowered = true;
					}
					else
					{
						lowered = false;
						histogramStart = 3;
					}
				}

				// we don't grant a crazy small FWHM
				if (histogramStart < minHistogramStart && histogramStart < SIZE_FWHM_LIMIT)
					lowered = false;
			}
			else
			{
				enoughCandidates = true;
			}
		}

		// The first loop's result is kept as the reference for the second loop's stop rule.
		int lowerAreaLimit = histogramStart;

		// lower further until at least 64 regions remain
		enoughCandidates = false;
		lowered = true;

		while (!enoughCandidates && lowered)
		{
			n = 0;
			for (int i = histogramStart; i < sizeHistogram.length; i++)
				n += sizeHistogram[i];

			if (n < 64)
			{
				histogramStart--;

				if (context.isCcd)
				{
					if (histogramStart >= 8)
					{
						lowered = true;
					}
					else
					{
						lowered = false;
						histogramStart = 8;
					}
				}
				else
				{
					if (histogramStart >= 3)
					{
						lowered = true;
					}
					else
					{
						lowered = false;
						histogramStart = 3;
					}
				}

				// we don't grant a crazy small FWHM
				if (histogramStart < lowerAreaLimit * 0.5 && histogramStart < SIZE_FWHM_LIMIT)
				{
					// Reached when the start has fallen below half of lowerAreaLimit, for example
					// under 5 when the first loop ended at 10, while it is also still under 20.
					lowered = false;
				}
			}
			else
			{
				enoughCandidates = true;
			}
		}

		// The detector floor is applied once more, because an initial start already below it is
		// left unchanged when enough regions are counted at once; for an estimate of 2 the start
		// is floor(8/5) = 1 and is raised here to 3 or 8.
		if (context.isCcd)
		{
			if (histogramStart < 8)
				histogramStart = 8;
		}
		else
		{
			if (histogramStart < 3)
				histogramStart = 3;
		}
	}

	/**
	 * Identify stars.
	 * 
	 * @return true if successful, false otherwise.
	 */
	protected Boolean identifyStars()
	{
		ConsolePanel.writeLine("3) ANALYSE STARS: " + context.imageName + ": identifying star candidates...");

        int workerCount = AstroPixelProcessor.threadCount;
		// Rows inside the border on both sides are split between workers, and the first remainder
		// bands take one extra row. Example: 10 rows and 4 workers give bands of 3, 3, 2 and 2
		// rows.
		int height = context.height - context.border - context.border;
		int iSize = height / workerCount; // number of rows of pixels per thread
		int remainder = height % workerCount;
		int[][] rbounds = new int[workerCount][2];
        int parallel = 1; // number of row ranges actually used
        
		for (int m = 0; m < workerCount; m++)
        {
            if (m == 0)
                rbounds[m][0] = context.border;
            else
                rbounds[m][0] = rbounds[m-1][1];
                
            if (remainder > 0)
            {
                rbounds[m][1] = rbounds[m][0]+iSize+1;
                remainder--;
            }
            else
                rbounds[m][1] = rbounds[m][0]+iSize;
            
            // With fewer rows than workers the bands reach the bottom early, and parallel records
            // how many were made so only those get workers. Example: 3 rows and 8 workers stop
            // after 3 one-row bands.
            if (rbounds[m][1] == context.height-context.border)
            {
                parallel = m+1;
                break;
            }
        }   

		labelCounter = new AtomicInteger(0);
		int limit;

		sizeHistogram = new int[2001];
        // regionLabels is static and shared by every band of a pass; 0 means unlabelled, which the
        // workers test before claiming a pixel.
        StarImageData.regionLabels = new int[context.pixelCount];
        for (int i = 0; i < context.pixelCount; i++)
            StarImageData.regionLabels[i] = 0;
        labelCounter.set(0);

        StarRegionWorkerStepOne[] stepOneWorkers = new StarRegionWorkerStepOne[workerCount];

        // set up the worker threads
        for (int k=0; k < parallel; k++)
        {
            stepOneWorkers[k] = new StarRegionWorkerStepOne(this, rbounds[k][0], rbounds[k][1]);
            // All bands are submitted before any is awaited, so they run at the same time on the
            // shared executor.
            AstroPixelProcessor.executor.submit(stepOneWorkers[k]);
        }

        for (int k=0; k < parallel; k++)
        {
            // Polls every millisecond so a cancellation of this worker is noticed while a band is
            // still running; every unfinished band is then cancelled and null is returned.
            while (!stepOneWorkers[k].isDone())
            {
                try { Thread.sleep(1); } catch(InterruptedException e) {}

                if (isCancelled())
                {
                    if (stepOneWorkers != null)
                    {
                        for (int k2=0; k2 < stepOneWorkers.length; k2++)
                        {
                            if (stepOneWorkers[k2] != null)
                            {
                                if (!stepOneWorkers[k2].isDone())
                                    stepOneWorkers[k2].cancel(true);
                                stepOneWorkers[k2] = null;
                            }
                        }
                        stepOneWorkers = null;
                    }
                    return null;
                }
            }
            try
            {
                // get rethrows a band's failure as ExecutionException; that shows an error dialog
                // and cancels this worker, and the check below then ends the run.
                stepOneWorkers[k].get(); // allow exceptions to propagate
                stepOneWorkers[k] = null;
            }
            catch(InterruptedException ignore) { cancel(true); }
            catch(java.util.concurrent.ExecutionException errorCondition)
            {
                ModuleErrorDialog.showModuleError(errorCondition, new String("IdentifyStarsWorkerStepOneWorker"));
                cancel(true);
            }
            catch (java.util.concurrent.CancellationException killCondition)
            {
                cancel(true);
            }

            if (isCancelled())
            {
                if (stepOneWorkers != null)
                {
                    for (int k2=0; k2 < stepOneWorkers.length; k2++)
                    {
                        if (stepOneWorkers[k2] != null)
                        {
                            if (!stepOneWorkers[k2].isDone())
                                stepOneWorkers[k2].cancel(true);
                            stepOneWorkers[k2] = null;
                        }
                    }
                    stepOneWorkers = null;
                }
                return null;
            }
        }
        stepOneWorkers = null;
        limit = labelCounter.get();

		// estimate the FWHM from the size histogram
		buildFwhmSamples();

		// The minimum, median and spread need at least 6 samples; with 5 or fewer the image is
		// reported as failed.
		if (fwhmSamples.length <= 5)
			return false;

		computeFwhmEstimates();

		ConsolePanel.writeLine("3) ANALYSE STARS: " + context.imageName + ": identifying star candidates: initial FWHM estimate: "
				+ AstroPixelProcessor.decimalFormat.format(context.fwhmEstimate) + " +- "
				+ AstroPixelProcessor.decimalFormat.format(context.fwhmUncertainty) + " pixels");

		// Reads the FWHM estimate just stored in context, so it must follow computeFwhmEstimates.
		refineSizeLimits();

		fwhmSamples = null;
		sizeHistogram = null;

		// The area limit for the later passes is three quarters of the refined start, so 20 gives
		// 15.
		context.lowerAreaLimit = Math.round(0.75f * histogramStart);

		if (context.cosmicRayReducer)
		{
			if (histogramStart > 40)
			{
				context.lowerAreaLimit = Math.round(0.75f * histogramStart);
			}
			else if (histogramStart < 10)
			{
				context.lowerAreaLimit = context.cosmicRayMinArea;
			}
			else
			{
				// The factor falls linearly from 1.5 at a start of 10 to 0.75 at 40. Example: a
				// start of 20 gives 0.75 + 0.75·(2/3) = 1.25, so the limit is 25.
				float f = 0.75f + (0.75f * (1f - ((histogramStart - 10f) / 30f)));
				context.lowerAreaLimit = Math.round(f * histogramStart);
			}

			if (context.lowerAreaLimit < context.cosmicRayMinArea)
				context.lowerAreaLimit = context.cosmicRayMinArea;

			ConsolePanel.writeLine("3) ANALYSE STARS: " + context.imageName
					+ ": cosmic ray reducer : setting lower area-limit for star detection to : " + context.lowerAreaLimit);
		}

		// The detector floor comes last, so neither the cosmic ray setting nor rounding can leave
		// the limit below 8 for CCD images or 3 otherwise.
		if (context.isCcd)
		{
			if (context.lowerAreaLimit < 8)
				context.lowerAreaLimit = 8;
		}
		else
		{
			if (context.lowerAreaLimit < 3)
				context.lowerAreaLimit = 3;
		}

		float minSigma;

		// Labels from step one are cleared so step two labels every region afresh.
		for (int i = 0; i < context.pixelCount; i++)
            StarImageData.regionLabels[i] = 0;
        labelCounter.set(0);

        StarRegionWorkerStepTwo[] stepTwoWorkers = new StarRegionWorkerStepTwo[workerCount];

        // set up the worker threads
        for (int k=0; k < parallel; k++)
        {
            stepTwoWorkers[k] = new StarRegionWorkerStepTwo(this, rbounds[k][0], rbounds[k][1]);
            AstroPixelProcessor.executor.submit(stepTwoWorkers[k]);
        }

        for (int k=0; k < parallel; k++)
        {
            while (!stepTwoWorkers[k].isDone())
            {
                try { Thread.sleep(1); } catch(InterruptedException e) {}

                if (isCancelled())
                {
                    if (stepTwoWorkers != null)
                    {
                        for (int k2=0; k2 < stepTwoWorkers.length; k2++)
                        {
                            if (stepTwoWorkers[k2] != null)
                            {
                                if (!stepTwoWorkers[k2].isDone())
                                    stepTwoWorkers[k2].cancel(true);
                                stepTwoWorkers[k2] = null;
                            }
                        }
                        stepTwoWorkers = null;
                    }
                    return null;
                }
            }
            try
            {
                stepTwoWorkers[k].get(); // allow exceptions to propagate
                stepTwoWorkers[k] = null;
            }
            catch(InterruptedException ignore) { cancel(true); }
            catch(java.util.concurrent.ExecutionException errorCondition)
            {
                ModuleErrorDialog.showModuleError(errorCondition, new String("IdentifyStarsWorkerStepTwoWorker"));
                cancel(true);
            }
            catch (java.util.concurrent.CancellationException killCondition)
            {
                cancel(true);
            }

            if (isCancelled())
            {
                if (stepTwoWorkers != null)
                {
                    for (int k2=0; k2 < stepTwoWorkers.length; k2++)
                    {
                        if (stepTwoWorkers[k2] != null)
                        {
                            if (!stepTwoWorkers[k2].isDone())
                                stepTwoWorkers[k2].cancel(true);
                            stepTwoWorkers[k2] = null;
                        }
                    }
                    stepTwoWorkers = null;
                }
                return null;
            }
        }
        stepTwoWorkers = null;
		limit = labelCounter.get();

		// kappa test: find the luminosity level, counted down from the top of the
		// histogram, above which more than the target pixel count lies
		float kappa;
		// Bin i stands for kappa i / 10. Example: if the sum first exceeds targetStarCount at bin
		// 57, kappa is 5.7. If it never does down to bin 10, kappa stays 1.
		minSigma = 1;
		int tempSum = 0;

		// minSigma changes only when the loop breaks, so bin 10 is the lowest tested; with 30000
		// bins kappa can reach at most 2999.9. This class writes the bins only through
		// incrementLuminosityBin.
		for (int i = luminosityHistogram.length - 1; i >= 10 * minSigma; i--)
		{
			tempSum += luminosityHistogram[i];

			if (tempSum > context.targetStarCount)
			{
				kappa = (i / 10f);
				minSigma = kappa;

				break;
			}
		}

		luminosityHistogram = null;

		// Example: kappa 5.7 with noiseSigma 10 asks step three for a total region flux of at
		// least 57.
		float minFlux = minSigma * context.noiseSigma;

		ConsolePanel.writeLine("3) ANALYSE STARS: " + context.imageName + ": identifying star candidates: target noise level is at kappa "
				+ AstroPixelProcessor.kappaFormat.format(minSigma) + System.lineSeparator() + "3) ANALYSE STARS: " + context.imageName
				+ ": identifying star candidates: target luminosity of stars is " + FluxFormatter.format(minFlux, 10));

        // Step three labels from scratch and erases each rejected region from pixelMask as well as
        // from the labels.
        for (int i = 0; i < context.pixelCount; i++)
            StarImageData.regionLabels[i] = 0;
        labelCounter.set(0);

        StarRegionWorkerStepThree[] stepThreeWorkers = new StarRegionWorkerStepThree[workerCount];

        // set up the worker threads
        for (int k=0; k < parallel; k++)
        {
            stepThreeWorkers[k] = new StarRegionWorkerStepThree(this, rbounds[k][0], rbounds[k][1], minFlux);
            AstroPixelProcessor.executor.submit(stepThreeWorkers[k]);
        }

        for (int k=0; k < parallel; k++)
        {
            while (!stepThreeWorkers[k].isDone())
            {
                try { Thread.sleep(1); } catch(InterruptedException e) {}

                if (isCancelled())
                {
                    if (stepThreeWorkers != null)
                    {
                        for (int k2=0; k2 < stepThreeWorkers.length; k2++)
                        {
                            if (stepThreeWorkers[k2] != null)
                            {
                                if (!stepThreeWorkers[k2].isDone())
                                    stepThreeWorkers[k2].cancel(true);
                                stepThreeWorkers[k2] = null;
                            }
                        }
                        stepThreeWorkers = null;
                    }
                    return null;
                }
            }
            try
            {
                stepThreeWorkers[k].get(); // allow exceptions to propagate
                stepThreeWorkers[k] = null;
            }
            catch(InterruptedException ignore) { cancel(true); }
            catch(java.util.concurrent.ExecutionException errorCondition)
            {
                ModuleErrorDialog.showModuleError(errorCondition, new String("IdentifyStarsWorkerStepThreeWorker"));
                cancel(true);
            }
            catch (java.util.concurrent.CancellationException killCondition)
            {
                cancel(true);
            }

            if (isCancelled())
            {
                if (stepThreeWorkers != null)
                {
                    for (int k2=0; k2 < stepThreeWorkers.length; k2++)
                    {
                        if (stepThreeWorkers[k2] != null)
                        {
                            if (!stepThreeWorkers[k2].isDone())
                                stepThreeWorkers[k2].cancel(true);
                            stepThreeWorkers[k2] = null;
                        }
                    }
                    stepThreeWorkers = null;
                }
                return null;
            }
        }
        stepThreeWorkers = null;
		limit = labelCounter.get();

		// Step three claims and releases labels only inside its lock on regionLabels, so the
		// counter after it equals the number of kept regions, which hold labels 1 to that count.
		context.candidateCount = limit;

		// lowerAreaLimit is already an int, so this keeps its value before the floor of 2 is
		// applied.
		context.minPixelArea = (int) Math.floor((float) context.lowerAreaLimit);

		if (context.minPixelArea < 2)
			context.minPixelArea = 2; // require at least 2 pixel PSFs.

		context.initialCandidateCount = context.candidateCount;

		ConsolePanel.writeLine("3) ANALYSE STARS: " + context.imageName + ": identifying star candidates: initially identified "
				+ context.candidateCount + " of possible star candidates");

		// Fewer than 6 candidates counts as failure, though the counts above are already stored in
		// context.
		if (context.candidateCount < 6)
		{
			return false;
		}

		return true;
	}

	/**
	 * See if we succeeded.
	 */
	@Override
	public void done()
	{
		try
		{
			// propagate any exception that occurred; false (too few samples or candidates) is
			// reported by the caller.
			if (Boolean.TRUE.equals(get()))
				ConsolePanel.writeLine("3) ANALYSE STARS: " + context.imageName + ": identified star candidates successfully");
		}
		catch (java.lang.InterruptedException e)
		{
			ConsolePanel.writeLine("3) ANALYSE STARS: " + context.imageName + ": identifying star candidates was interrupted");
		}
		catch (java.util.concurrent.ExecutionException e)
		{
			ConsolePanel.writeLine("3) ANALYSE STARS: " + context.imageName + ": identifying star candidates encountered an execution exception");
			ModuleErrorDialog.showModuleError(e, new String("IdentifyStarsWorker"));
		}
		catch (java.util.concurrent.CancellationException e)
		{
			// get throws this whenever the worker was cancelled, which covers every null return
			// from identifyStars, since those happen only after cancellation.
			ConsolePanel.writeLine("3) ANALYSE STARS: " + context.imageName + ": identifying star candidates was cancelled");
		}
	}

	/**
	 * Increment the size bin for index i.
	 * 
	 * @param i the bin index
	 */
	final synchronized void incrementSizeBin(int i)
	{
		// Synchronized on this worker so concurrent bands cannot lose increments; step one passes
		// a region's pixel count, at most 2000, which fits the 2001 bins.
		sizeHistogram[i]++;
	}

	/**
	 * Increment the luminosity bin for index i.
	 * 
	 * @param i the bin index
	 */
	final synchronized void incrementLuminosityBin(int i)
	{
		// Uses the same lock as incrementSizeBin; the index must be below 30000.
		luminosityHistogram[i]++;
	}

    /**
     * Run it already.
     */
	@Override
	protected Object doInBackground()
	{
		// Yields true, false for too few samples or candidates, or null after cancellation; done
		// reads the result through get.
		return identifyStars();
	}
}
