package unnamed;

import javax.swing.SwingWorker;

/**
 * Scores the columns of one strip of the monochrome sample map of a CosmeticHotColumnCorrector.
 * A column's score is the median over the strip rows of its pixels, each taken in units of the
 * scale of its patch above the patch location, minus the median of the same medians of the
 * neighbouring columns within the owner's triangular kernel, so that a defective neighbour does not
 * shift it. Hot columns score high.
 */
class MonoColumnScanTask extends SwingWorker
{
	final CosmeticHotColumnCorrector owner;
	private int startY, endY, strip;
	private int columnStep, rowStep, columnOffset, rowOffset, columnCells, rowCells;
	private double[][] statistics;

	MonoColumnScanTask(CosmeticHotColumnCorrector owner, int startY, int endY, int strip, int columnStep,
			int rowStep, int columnOffset, int rowOffset, int columnCells, int rowCells, double[][] statistics)
	{
		this.owner = owner;
		this.startY = startY;
		this.endY = endY;
		this.strip = strip;
		this.columnStep = columnStep;
		this.rowStep = rowStep;
		this.columnOffset = columnOffset;
		this.rowOffset = rowOffset;
		this.columnCells = columnCells;
		this.rowCells = rowCells;
		this.statistics = statistics;
	}

	/**
	 * Index into the statistics table of the patch holding (x, y), clamped to the last cell like
	 * the hot pixel calibrators do.
	 */
	static int cellIndex(int x, int y, int columnStep, int rowStep, int columnOffset, int rowOffset,
			int columnCells, int rowCells)
	{
		int r = Math.max(0, Math.min(rowCells - 1, (y - rowOffset) / rowStep));
		int c = Math.max(0, Math.min(columnCells - 1, (x - columnOffset) / columnStep));
		return r * columnCells + c;
	}

	/**
	 * Writes the scores of columns [firstX, lastX) for rows [startY, endY) of data into
	 * scores[0][strip * width + x], with x in scores[1] and the strip in scores[2]. Neighbours are
	 * step columns apart (1 for mono, 2 for a Bayer mosaic, so they have the same colours); sign
	 * -1 makes cold (dark) columns score high. kernel holds the triangular weights sampled every
	 * 1 / kernelScale over [-kernelRadius, kernelRadius]; the neighbours of weight 0 do not count.
	 */
	static void scanColumns(double[] data, float[][] scores, int width, int startY, int endY, int strip,
			int firstX, int lastX, int step, int sign, double[] kernel, double kernelScale, int kernelRadius,
			int columnStep, int rowStep, int columnOffset, int rowOffset, int columnCells, int rowCells,
			double[][] statistics)
	{
		if (endY <= startY)
		{
			return;
		}
		double[] medians = new double[width];
		double[] column = new double[endY - startY];
		double[] neighbours = new double[2 * kernelRadius];
		for (int x = 0; x < width; x++)
		{
			for (int y = startY; y < endY; y++)
			{
				int k = cellIndex(x, y, columnStep, rowStep, columnOffset, rowOffset, columnCells, rowCells);
				double s = (statistics[3][k] > 0.d) ? statistics[3][k] : 1.d;
				column[y - startY] = (data[x + y * width] - statistics[2][k]) / s;
			}
			medians[x] = ArrayStatistics.medianOf(column, column.length);
		}
		for (int x = firstX; x < lastX; x++)
		{
			int n = 0;
			for (int d = -kernelRadius; d <= kernelRadius; d++)
			{
				int nx = x + d * step;
				if (d == 0 || nx < 0 || nx >= width)
				{
					continue;
				}
				if (kernel[(int) Math.round((d + kernelRadius) * kernelScale)] > 0.d)
				{
					neighbours[n++] = medians[nx];
				}
			}
			int slot = strip * width + x;
			scores[0][slot] = (float) (sign * (medians[x] - ArrayStatistics.medianOf(neighbours, n)));
			scores[1][slot] = x;
			scores[2][slot] = strip;
		}
	}

	@Override
	protected Object doInBackground()
	{
		scanColumns(owner.sampleMap, owner.scores, owner.width, startY, endY, strip, 1, owner.width - 1, 1, 1,
				owner.kernelMap, owner.kernelScale, owner.kernelRadius, columnStep, rowStep, columnOffset, rowOffset,
				columnCells, rowCells, statistics);
		return null;
	}
}
