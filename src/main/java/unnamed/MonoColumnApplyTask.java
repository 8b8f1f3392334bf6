package unnamed;

import javax.swing.SwingWorker;

/**
 * Replaces, in rows [startRow, endRow) of the sample map of a CosmeticHotColumnCorrector, every
 * pixel that the column map marks -1 by the mean of its left and right neighbours.
 */
class MonoColumnApplyTask extends SwingWorker
{
	final CosmeticHotColumnCorrector owner;
	private int startRow, endRow;
	private int columnStep, rowStep, columnOffset, rowOffset, columnCells, rowCells;
	private double[][] statistics;

	MonoColumnApplyTask(CosmeticHotColumnCorrector owner, int startRow, int endRow, int columnStep, int rowStep,
			int columnOffset, int rowOffset, int columnCells, int rowCells, double[][] statistics)
	{
		this.owner = owner;
		this.startRow = startRow;
		this.endRow = endRow;
		this.columnStep = columnStep;
		this.rowStep = rowStep;
		this.columnOffset = columnOffset;
		this.rowOffset = rowOffset;
		this.columnCells = columnCells;
		this.rowCells = rowCells;
		this.statistics = statistics;
	}

	/**
	 * Replaces each pixel of rows [startRow, endRow) whose map byte equals code by the mean of the
	 * pixels step columns to its left and right that are inside the row and not marked; with none
	 * of them, by the location of its patch.
	 */
	static void applyColumns(double[] data, byte[] map, byte code, int width, int startRow, int endRow, int step,
			int columnStep, int rowStep, int columnOffset, int rowOffset, int columnCells, int rowCells,
			double[][] statistics)
	{
		for (int y = startRow; y < endRow; y++)
		{
			for (int x = 0; x < width; x++)
			{
				int i = x + y * width;
				if (map[i] != code)
				{
					continue;
				}
				double sum = 0.d;
				int n = 0;
				if (x - step >= 0 && map[i - step] != code)
				{
					sum += data[i - step];
					n++;
				}
				if (x + step < width && map[i + step] != code)
				{
					sum += data[i + step];
					n++;
				}
				data[i] = (n > 0) ? sum / n
						: statistics[2][MonoColumnScanTask.cellIndex(x, y, columnStep, rowStep, columnOffset, rowOffset,
								columnCells, rowCells)];
			}
		}
	}

	@Override
	protected Object doInBackground()
	{
		applyColumns(owner.sampleMap, owner.columnMap, (byte) -1, owner.width, startRow, endRow, 1, columnStep,
				rowStep, columnOffset, rowOffset, columnCells, rowCells, statistics);
		return null;
	}
}
