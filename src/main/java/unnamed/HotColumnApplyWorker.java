package unnamed;

import javax.swing.SwingWorker;

/**
 * Replaces, in rows [startRow, endRow) of the monochrome samples of a
 * CosmeticColdColumnCorrector, every pixel marked -1 by the mean of its left and right neighbours.
 */
class HotColumnApplyWorker extends SwingWorker
{
	final CosmeticColdColumnCorrector owner;
	private int startRow, endRow;
	private int columnStep, rowStep, columnOffset, rowOffset, columnCells, rowCells;
	private double[][] statistics;

	HotColumnApplyWorker(CosmeticColdColumnCorrector owner, int startRow, int endRow, int columnStep, int rowStep,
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

	@Override
	protected Object doInBackground()
	{
		MonoColumnApplyTask.applyColumns(owner.sampleMap, owner.columnMap, (byte) -1, owner.width, startRow, endRow, 1, columnStep,
				rowStep, columnOffset, rowOffset, columnCells, rowCells, statistics);
		return null;
	}
}
